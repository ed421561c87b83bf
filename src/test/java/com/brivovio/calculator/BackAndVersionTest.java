/*
 * Checks how MainActivity's back key exits, the review prompt on exit, the quiet start-up version
 * check and daysBetween.
 */
package com.brivovio.calculator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BackAndVersionTest extends ActivityTest
{
    @Test
    public void secondBackExitsAndTheFirstIsForgottenAfterThreeSeconds()
    {
        launch();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.ma_backagain), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Advancing the looper three seconds clears the first back press, so the next press shows
        // the toast again instead of exiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dueReviewIsAskedBeforeExit()
    {
        // An AppCommentDate long past makes the review due, and showReviewPrompt is set directly,
        // so the second back press asks before finishing.
        calDB().edit().putString("AppCommentDate", "01.Jan.2020 10:00:00").commit();
        launch();
        MainActivity.showReviewPrompt = true;
        activity.onBackPressed();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ma_reviewexit), shadowOf(dialog).getMessage().toString());
        // Accepting starts a view intent for app_url, saves currentDate as AppCommentDate and
        // still finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.app_url), intent.getDataString());
        assertEquals(MainActivity.currentDate, calDB().getString("AppCommentDate", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineVersionCheckStaysQuiet() throws InterruptedException
    {
        launch();
        // Sleeping and idling twenty times gives the background version check about a second to
        // finish and post anything it has.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        press(R.id.btn1, R.id.btnAdd, R.id.btn1);
        assertEquals("2", result());
        // daysBetween takes the later date first: 17 Dec to 17 Jan is 31 days, and one more day
        // gives 32.
        assertEquals(31, activity.daysBetween("17.Jan.2026 10:00:00", "17.Dec.2025 10:00:00"));
        assertEquals(32, activity.daysBetween("18.Jan.2026 10:00:00", "17.Dec.2025 10:00:00"));
    }
}
