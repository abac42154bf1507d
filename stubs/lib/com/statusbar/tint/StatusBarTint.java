// Stand-in for the status bar tint library (com.statusbar.tint), which is not served: sets the
// window's status bar colour where the platform has one (Android 5.0 and later).
package com.statusbar.tint;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarTint {
    public static void setColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
