/*
 * Wraps two window calls: letting content lay out behind the system bars, and letting hidden bars
 * reappear temporarily when the user swipes.
 */
package com.zaldatro.games;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
