/*
 * Wraps one static MainActivity call as a Runnable so it can be posted and run later; the integer
 * chosen at construction decides which call run makes, and the activity is passed through
 * unchanged.
 */
package com.zaldatro.games;

// Runs one of MainActivity's posted actions, chosen by kind.
public final class ActionDispatcher implements Runnable {
    public final int action;

    public final MainActivity activity;

    public ActionDispatcher(MainActivity target, int action) {
        this.action = action;
        this.activity = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.refresh(activity);
                return;
            case 1:
                MainActivity.showRefreshToast(activity);
                return;
            case 2:
                MainActivity.openHostedPage(activity);
                return;
            case 3:
                MainActivity.endNavigationGesture(activity);
                return;
            case 4:
                MainActivity.bindBackGesture(activity);
                return;
            case 5:
                MainActivity.restoreScrollPosition(activity);
                return;
            // Any kind outside 0 to 5, including negative values, falls through to
            // runPendingAction rather than being rejected.
            default:
                MainActivity.runPendingAction(activity);
                return;
        }
    }
}
