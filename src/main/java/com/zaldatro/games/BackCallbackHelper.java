/*
 * Registers a BackInvokedListener with the given dispatcher at default priority, so the system
 * back gesture reaches MainActivity.
 */
package com.zaldatro.games;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
