/*
 * Runs on the updater's handler after a download attempt. It closes the active dialog, then either
 * reports the error, asks for install permission, or starts the install. Only the last path sets
 * installing and hands the APK to ApkInstallTask on the executor.
 */
package com.zaldatro.games;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

public final class InstallPromptTask implements Runnable {
        public final ApkUpdater updater;
        public final String message;
        public final ApkUpdateInfo info;
        public final File apkFile;

        public InstallPromptTask(ApkUpdater updater, String message, ApkUpdateInfo info, File apkFile) {
            this.updater = updater;
            this.message = message;
            this.info = info;
            this.apkFile = apkFile;
        }

        @Override
        public void run() {
            Context act = updater.activity;
            Dialog dialog = updater.activeDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (message != null) {
                updater.onUpdateFailed(info, message);
                return;
            }
            // From Android 8 the app needs the unknown-sources grant to install; the info and file
            // are kept on the updater as pendingInfo and cachedApk before the permission dialog is
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
                updater.pendingInfo = info;
                updater.cachedApk = apkFile;
                updater.showInstallPermissionDialog(false);
                return;
            }
            updater.installing = true;
            Toast.makeText(act, "正在安装新版本…", Toast.LENGTH_SHORT).show();
            updater.executor.execute(new ApkInstallTask(updater, apkFile, info));
        }
    }
