/*
 * Runs an update outcome posted to the updater's handler. Action 1 reports a failed install, and
 * every other action opens the update dialog again with the same info.
 */
package com.zaldatro.games;

public final class UpdateResultTask implements Runnable {
            public final int action;
            public final ApkUpdater updater;
            public final ApkUpdateInfo info;

            public UpdateResultTask(ApkUpdater updater, ApkUpdateInfo info, int action) {
                this.action = action;
                this.updater = updater;
                this.info = info;
            }

            @Override
            public void run() {
                switch (action) {
                    case 0:
                        updater.showUpdateDialog(info);
                        return;
                    case 1:
                        updater.onUpdateFailed(info, "更新没装上");
                        return;
                    // The default matches case 0, so any value other than 1 shows the dialog.
                    default:
                        updater.showUpdateDialog(info);
                }
            }
        }
