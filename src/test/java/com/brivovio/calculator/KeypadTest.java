/*
 * Presses keypad buttons on a launched MainActivity and checks the display text and the live
 * result. The cases cover number grouping and decimal limits, operator precedence and implied
 * multiplication, equals and history storage, deletes at the cursor and the decimal-places panel.
 */
package com.brivovio.calculator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;

public class KeypadTest extends ActivityTest
{
    @Test
    public void numbersGetSeparatorsAndAtMostSevenDecimals()
    {
        launch();
        press(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
        assertEquals("1,234", display());
        assertEquals("1,234", result());
        // Eight digits are typed after the point, and only seven stay in the display.
        press(R.id.btnDelete, R.id.btn0, R.id.btnDot, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
                R.id.btn6, R.id.btn7, R.id.btn8);
        assertEquals("0.1234567", display());
    }

    @Test
    public void operatorsFollowPrecedenceAndImpliedMultiplication()
    {
        launch();
        press(R.id.btn2, R.id.btnAdd, R.id.btn3, R.id.btnMul, R.id.btn4);
        assertEquals("14", result());
        // 50% is 0.5, and 2^10 = 1024 comes back grouped as 1,024.
        press(R.id.btnDelete, R.id.btn5, R.id.btn0, R.id.btnPer);
        assertEquals("0.5", result());
        press(R.id.btnDelete, R.id.btn2, R.id.btnPow, R.id.btn1, R.id.btn0);
        assertEquals("1,024", result());
        // 2π with the default two places: 6.283… rounds to 6.28.
        press(R.id.btnDelete, R.id.btn2, R.id.btnPi);
        assertEquals("6.28", result());
        press(R.id.btnDelete, R.id.btnParenthesisL, R.id.btn1, R.id.btnAdd, R.id.btn2, R.id.btnParenthesisR,
                R.id.btnMul, R.id.btn3);
        assertEquals("9", result());
        // An unclosed parenthesis still evaluates: (1+2 gives 3.
        press(R.id.btnDelete, R.id.btnParenthesisL, R.id.btn1, R.id.btnAdd, R.id.btn2);
        assertEquals("3", result());
        // A × is put between ) and (, and with an unmatched ) the result stays empty.
        press(R.id.btnDelete, R.id.btn9, R.id.btnParenthesisR, R.id.btnParenthesisL, R.id.btn2);
        assertEquals("9)×(2", display());
        assertEquals("", result());
    }

    @Test
    public void everyPercentAndPiBeforeANumberMultipliesIt()
    {
        launch();
        EditText field = activity.findViewById(R.id.textDisplay);
        press(R.id.btn1, R.id.btnPer, R.id.btn2, R.id.btnAdd, R.id.btn3, R.id.btnPer, R.id.btn4);
        // The display reads 1%×2+3%×4; cursor 8 sits after the second ×, which btnDel removes. 3%4
        // still multiplies, so 0.02 + 0.12 = 0.14.
        field.setSelection(8);
        press(R.id.btnDel);
        assertEquals("1%×2+3%4", display());
        assertEquals("0.14", result());
        press(R.id.btnDelete, R.id.btnPi, R.id.btn2, R.id.btnAdd, R.id.btnPi, R.id.btn2);
        // Likewise π×2+π×2 loses its second × at cursor 6, and π2 still gives 2π, so 4π ≈ 12.57.
        field.setSelection(6);
        press(R.id.btnDel);
        assertEquals("π×2+π2", display());
        assertEquals("12.57", result());
    }

    @Test
    public void equalsStoresTheCalculationAndContinuesWithItsResult()
    {
        launch();
        press(R.id.btn7, R.id.btnMul, R.id.btn6, R.id.btnEql);
        assertEquals("42", result());
        assertEquals("42", display());
        ListView history = activity.findViewById(R.id.calc_listview);
        assertEquals(1, history.getAdapter().getCount());
        // The first stored calculation gets id 1000001 and is saved in display form.
        assertEquals("7×6 = 42", calDB().getString("C1000001", ""));

        press(R.id.btnDelete, R.id.btn5, R.id.btnAdd, R.id.btnEql);
        // An expression ending in an operator gives the error text, and nothing is added to the
        // history.
        assertEquals(activity.getString(R.string.mm_something_error), result());
        assertEquals(1, history.getAdapter().getCount());

        press(R.id.btnDelete, R.id.btn2, R.id.btnSub, R.id.btn5, R.id.btnEql, R.id.btnEql);
        assertEquals("-3", result());
        press(R.id.btnDel);
        // After equals the display holds the result, so one delete leaves only the minus of -3.
        assertEquals("-", display());
    }

    @Test
    public void deletesWorkAtTheTappedCursor()
    {
        launch();
        EditText field = activity.findViewById(R.id.textDisplay);
        assertFalse(field.getShowSoftInputOnFocus());
        assertNull(field.startActionMode(null, ActionMode.TYPE_FLOATING));

        press(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btnAdd, R.id.btn4, R.id.btn5, R.id.btn6);
        // In 123+456 the cursor after 3 makes btnDel remove the 3; btnDelF at cursor 1 then
        // removes the character after it, the 2.
        field.setSelection(3);
        press(R.id.btnDel);
        assertEquals("12+456", display());
        assertEquals("468", result());
        field.setSelection(1);
        press(R.id.btnDelF);
        assertEquals("1+456", display());
        assertEquals("457", result());
        press(R.id.btnDelete);
        assertEquals("", display());
        assertEquals("", result());

        press(R.id.btn0, R.id.btnDot, R.id.btn5);
        field.setSelection(1);
        // Deleting the point from 0.5 leaves 5, not 05.
        press(R.id.btnDelF);
        assertEquals("5", display());
        press(R.id.btnDelete, R.id.btnDot);
        field.setSelection(1);
        press(R.id.btnDiv);
        // A lone point shows as 0., so ÷ at cursor 1 lands between the 0 and the point.
        assertEquals("0÷.", display());
        press(R.id.btnDelete, R.id.btnDot);
        field.setSelection(1);
        press(R.id.btnDot, R.id.btn5);
        assertEquals("5.", display());
    }

    @Test
    public void decimalPlacesPanelSetsAndStoresThePlaces()
    {
        launch();
        press(R.id.btn1, R.id.btnDiv, R.id.btn3, R.id.btnDecimal1, R.id.btnD4);
        // D4 on the panel sets four places at once and stores DecimalNo 4.
        assertEquals("0.3333", result());
        assertEquals(4, calDB().getInt("DecimalNo", 2));
        press(R.id.btn9);
        // While the panel is open, digit keys do not reach the display.
        assertEquals("1÷3", display());

        press(R.id.btnClose);
        // After closing, the looper advances 200 ms before keys are pressed again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        press(R.id.btnAdd, R.id.btn1);
        // 1÷3+1 = 1.3333 keeps four places, and the panel button's label shows them.
        assertEquals("1.3333", result());
        assertEquals("D.P4", ((Button) activity.findViewById(R.id.btnDecimal1)).getText().toString());
    }
}
