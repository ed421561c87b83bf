// Stand-in for the IronSource ad mediation SDK: it is told when the activity resumes and pauses.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource
{
    public static void onResume(Activity activity)
    {
    }

    public static void onPause(Activity activity)
    {
    }
}
