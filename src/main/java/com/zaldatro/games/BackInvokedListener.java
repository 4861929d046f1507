/*
 * Adapts the platform back-invoked callback to a static MainActivity method, passing along the
 * activity given at construction.
 */
package com.zaldatro.games;

import android.window.OnBackInvokedCallback;

// Forwards system back gestures to MainActivity.
public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity target) {
        this.activity = target;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity.handleBackInvoked(activity);
    }
}
