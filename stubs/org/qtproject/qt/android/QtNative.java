// Stand-in for Qt's Java runtime (the host of this project): it only hands out the activity that
// the host (the example or a test) set.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtNative
{
    private static Activity sActivity;

    public static Activity activity()
    {
        return sActivity;
    }

    public static void setActivity(Activity activity)
    {
        sActivity = activity;
    }
}
