/*
 * Fetches the update APK, or reuses a copy already on disk whose size and SHA-256 match the update
 * info, and then validates it. Every outcome is reduced to one error string, null meaning success,
 * which is handed to the handler inside an InstallPromptTask.
 */
package com.zaldatro.games;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class DownloadTask implements Runnable {
        public final ApkUpdater updater;
        public final File apkFile;
        public final ApkUpdateInfo info;
        public final ProgressBar progressBar;
        public final TextView statusView;

        public DownloadTask(ApkUpdater updater, File apkFile, ApkUpdateInfo info, ProgressBar progressBar, TextView statusView) {
            this.updater = updater;
            this.apkFile = apkFile;
            this.info = info;
            this.progressBar = progressBar;
            this.statusView = statusView;
        }

        @Override
        public void run() {
            String error;
            try {
                // 已下好且大小、哈希都对得上就跳过下载。
                if (apkFile.isFile() && apkFile.length() == info.sizeBytes && ApkUpdater.sha256File(apkFile).equals(info.sha256)) {
                    error = updater.validateApk(apkFile);
                } else {
                    updater.downloadApk(info, apkFile, progressBar, statusView);
                    error = updater.validateApk(apkFile);
                }
                // 校验没过就删掉。
                if (error != null) {
                    // Only a failed validation deletes the file in this method; cancellation and
                    // download exceptions skip this step and leave the file as it is.
                    apkFile.delete();
                }
            } catch (DownloadCancelledException e) {
                error = "已取消更新";
            } catch (BadDownloadException e) {
                error = "下载的安装包校验不对，已放弃";
            } catch (Exception e) { // 其他失败：不删文件。
                Log.w("ZaldatroApk", "download", e);
                error = "更新下载失败，请检查网络后再试";
            }
            // A null error tells InstallPromptTask to go ahead with installing apkFile; any other
            // value is shown as the failure message.
            updater.handler.post(new InstallPromptTask(updater, error, info, apkFile));
        }
    }
