/*
 * Base for the activity tests: it launches MainActivity under Robolectric, clicks views by id,
 * reads the display and result fields, and seeds the CalDB preferences from which the app loads
 * its history.
 */
package com.brivovio.calculator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// starts MainActivity as Robolectric does and presses its keys
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest
{
    MainActivity activity;

    static SharedPreferences calDB()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CalDB", Context.MODE_PRIVATE);
    }

    // two calculations, stored as the app stores them
    static void storeTwoCalculations()
    {
        // Ids are listed comma-terminated in CalcListSeq, with the highest in MaxCalcSeq; each id
        // has a CC key (operator tokens such as a and c), a C key (display text) and an R key
        // (result).
        calDB().edit().putString("CalcListSeq", "1000001,1000002,").putInt("MaxCalcSeq", 1000002)
                .putString("CC1000001", "1a2 = 3").putString("C1000001", "1+2 = 3").putString("R1000001", "3")
                .putString("CC1000002", "7c6 = 42").putString("C1000002", "7×6 = 42").putString("R1000002", "42")
                .commit();
    }

    static void idle()
    {
        shadowOf(getMainLooper()).idle();
    }

    MainActivity launch()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the activity posted to the main looper during start-up before a test
        // inspects it.
        idle();
        return activity;
    }

    void press(int... ids)
    {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            // Idling after each click lets posted work settle before the next key, so the results
            // match a real key sequence.
            idle();
        }
    }

    String display()
    {
        return ((TextView) activity.findViewById(R.id.textDisplay)).getText().toString();
    }

    String result()
    {
        return ((TextView) activity.findViewById(R.id.textResult)).getText().toString();
    }
}
