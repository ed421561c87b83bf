/*
 * Resolves the app's launcher intent to MainActivity and starts it with that intent over two
 * seeded calculations. It then checks the first screen: keypad and action bar shown, the default
 * decimal label, the history rows and the ad banner.
 */
package com.brivovio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherStartsTheCalculatorWithItsHistory()
    {
        ActivityTest.storeTwoCalculations();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // Fails unless MainActivity is the activity the launcher intent resolves to.
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        ActivityTest.idle();

        assertTrue(activity.findViewById(R.id.btn7).isShown());
        assertTrue(activity.getSupportActionBar().isShowing());
        // With no DecimalNo stored, the label shows two places.
        assertEquals("D.P2", ((Button) activity.findViewById(R.id.btnDecimal1)).getText().toString());
        ListView history = activity.findViewById(R.id.calc_listview);
        assertEquals(2, history.getAdapter().getCount());
        // Row 1 shows the display text of the second stored entry.
        assertEquals("7×6 = 42", ((TextView) history.getAdapter().getView(1, null, history)
                .findViewById(R.id.toptext)).getText().toString());
        // Nothing is stored as paid, so the banner stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
