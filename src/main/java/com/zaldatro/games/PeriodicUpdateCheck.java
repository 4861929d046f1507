package com.zaldatro.games;

// Runs the periodic check and reschedules itself every 30 minutes.
public final class PeriodicUpdateCheck implements Runnable {
    public final MainActivity activity;

    public PeriodicUpdateCheck(MainActivity target) {
        this.activity = target;
    }

    @Override
    public final void run() {
        MainActivity.checkForUpdates(activity);
        // Reposts itself after 1,800,000 ms whatever the check did. The loop continues until it is
        // removed from the handler.
        MainActivity.getHandler(activity).postDelayed(this, 1800000);
    }
}
