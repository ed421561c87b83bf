/*
 * Drives the history list of MainActivity: copying a calculation, recalling and inserting stored
 * entries, swipe-to-delete of one row and the delete-all dialog, checking both the screen and the
 * CalDB keys.
 */
package com.brivovio.calculator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends ActivityTest
{
    @Test
    public void copyPutsTheCalculationOnTheClipboard()
    {
        launch();
        press(R.id.btn2, R.id.btnAdd, R.id.btn2, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the display form with its result, not the token form.
        assertEquals("2+2 = 4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.mm_copy), ShadowToast.getTextOfLatestToast());

        press(R.id.btnDelete, R.id.btnCopy);
        // With the display cleared there is nothing to copy, so the result field shows the error
        // text.
        assertEquals(activity.getString(R.string.mm_something_error), result());
    }

    @Test
    public void entriesAreRecalledInsertedAndDeleted()
    {
        storeTwoCalculations();
        launch();
        ListView history = activity.findViewById(R.id.calc_listview);
        // Tapping a row while the display is empty loads that entry's expression and result; row 0
        // holds the first stored id.
        history.performItemClick(null, 0, 0);
        idle();
        assertEquals("1+2", display());
        assertEquals("3", result());
        press(R.id.btn00);
        // btn00 adds two zeros at the end: 1+200 = 201.
        assertEquals("1+200", display());
        assertEquals("201", result());

        press(R.id.btnDelete, R.id.btn5, R.id.btnAdd);
        history.performItemClick(null, 1, 0);
        idle();
        // After an operator, tapping a row inserts that entry's result in parentheses: 5+(42) =
        // 47.
        assertEquals("5+(42)", display());
        assertEquals("47", result());

        // swipe the visible row sideways, then tap its "delete"
        int position = history.getFirstVisiblePosition();
        // The first visible row is the one swiped, so its position decides which stored id is
        // expected to vanish.
        View row = history.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A drag from x 300 to x 100 across the row's middle reveals its second child, the delete
        // label.
        history.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, y, 0));
        history.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        history.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
        TextView delete = (TextView) ((ViewGroup) history.getChildAt(0)).getChildAt(1);
        assertEquals("delete", delete.getText().toString());
        delete.performClick();
        idle();

        assertEquals(1, history.getAdapter().getCount());
        String deletedId = position == 0 ? "1000001" : "1000002";
        assertFalse(calDB().getString("CalcListSeq", "").contains(deletedId));
        // Deleting a row drops its id from CalcListSeq and removes all three of its keys.
        assertFalse(calDB().contains("C" + deletedId) || calDB().contains("CC" + deletedId) || calDB().contains("R" + deletedId));
    }

    @Test
    public void deleteAllClearsHistoryButKeepsTheSettings()
    {
        storeTwoCalculations();
        calDB().edit().putInt("DecimalNo", 4).commit();
        launch();
        ListView history = activity.findViewById(R.id.calc_listview);
        press(R.id.btn5, R.id.ibDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The clicked flag is picked up by posted work, so the looper advances 200 ms before the
        // list is checked; Cancel keeps both rows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, history.getAdapter().getCount());

        press(R.id.ibDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, history.getAdapter().getCount());
        assertEquals("", display());
        // OK empties the list, the display and the CalcListSeq key, while DecimalNo keeps its
        // stored 4.
        assertFalse(calDB().contains("CalcListSeq"));
        assertEquals(4, calDB().getInt("DecimalNo", 2));
    }
}
