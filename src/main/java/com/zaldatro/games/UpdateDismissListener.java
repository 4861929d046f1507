/*
 * Handles a dialog button by setting the updater's cancelled flag, whichever button was pressed;
 * it does nothing else.
 */
package com.zaldatro.games;

import android.content.DialogInterface;

public final class UpdateDismissListener implements DialogInterface.OnClickListener {
            public final ApkUpdater updater;

            public UpdateDismissListener(ApkUpdater updater) {
                this.updater = updater;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updater.cancelled = true;
            }
        }
