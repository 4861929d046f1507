package com.zaldatro.games;

import android.util.Log;

// Brings the site's newest version down in the background; posts the refresh toast once it is ready.
public final class SiteSyncTask implements Runnable {
    public final MainActivity activity;

    public SiteSyncTask(MainActivity target) {
        this.activity = target;
    }

    @Override
    public final void run() {
        SiteCache store = activity.store;
        try {
            // Runs on the same thread as the sync, so it never clears a sync's tmp/ under it.
            synchronized (store) {
                store.pruneUnused();
            }
            if (store.syncFromServer("https://arcade.example", activity.updater.userAgent)) {
                activity.handler.post(new ActionDispatcher(activity, 1));
            }
        } catch (Exception e) {
            store.lastFailure = String.valueOf(e);
            Log.w("SiteCache", "sync: " + e);
        }
    }
}
