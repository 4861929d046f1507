/*
 * Shows download progress: the bar is set in thousandths of the full size, and the text shows
 * downloaded against total megabytes.
 */
package com.zaldatro.games;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class ProgressUpdateTask implements Runnable {
            public final ProgressBar progressBar;
            public final long downloaded;
            public final ApkUpdateInfo info;
            public final TextView statusView;

            public ProgressUpdateTask(ProgressBar progressBar, long downloaded, ApkUpdateInfo info, TextView statusView) {
                this.progressBar = progressBar;
                this.downloaded = downloaded;
                this.info = info;
                this.statusView = statusView;
            }

            @Override
            public void run() {
                // Multiplying before dividing keeps the fraction in long arithmetic: 2621440 of
                // 5242880 bytes gives 2621440000 / 5242880 = 500.
                progressBar.setProgress((int) (downloaded * 1000 / info.sizeBytes));
                // Bytes are shown in MiB: 5242880 bytes shows as 5.0.
                statusView.setText(String.format(Locale.US, "%.1f / %.1f MB", downloaded / (1024d * 1024), info.sizeBytes / (1024d * 1024)));
            }
        }
