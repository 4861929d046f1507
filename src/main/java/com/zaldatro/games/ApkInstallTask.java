/*
 * Streams a downloaded APK into a PackageInstaller session that updates this same app. It then
 * commits the session with a PendingIntent back to MainActivity, and that intent carries the
 * update's version code and forced flag. The system reports the install outcome later through that
 * intent, not through this method. A failure while creating, filling or committing the session is
 * logged and turned into an UpdateResultTask with action 1, posted on the updater's handler.
 */
package com.zaldatro.games;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ApkInstallTask implements Runnable {
            public final ApkUpdater updater;
            public final File apkFile;
            public final ApkUpdateInfo info;

            public ApkInstallTask(ApkUpdater updater, File apkFile, ApkUpdateInfo info) {
                this.updater = updater;
                this.apkFile = apkFile;
                this.info = info;
            }

            @Override
            public void run() {
                Context context = updater.activity;
                try {
                    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Ties the session to this app's own package name, so the installer only
                    // accepts an APK for this package.
                    params.setAppPackageName(context.getPackageName());
                    params.setSize(apkFile.length());
                    int sessionId = installer.createSession(params);
                    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                        try (InputStream in = new FileInputStream(apkFile);
                             OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                            byte[] buf = new byte[65536];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                            }
                            // fsync flushes the written bytes to storage before the stream closes
                            // and the session is committed.
                            session.fsync(out);
                        }
                        // On Android 12 and later the intent must be mutable, because the
                        // installer adds its status extras to it when it fires.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                        // The session id doubles as the request code, so each session gets a
                        // distinct PendingIntent instead of FLAG_UPDATE_CURRENT overwriting
                        // another session's extras.
                        PendingIntent pending = PendingIntent.getActivity(context, sessionId,
                                new Intent(context, MainActivity.class)
                                        .setAction("com.zaldatro.games.INSTALL_STATUS")
                                        .putExtra("apkCode", info.versionCode)
                                        .putExtra("apkForced", info.forced),
                                flags);
                        session.commit(pending.getIntentSender());
                    } catch (Exception e) {
                        // A failed copy or commit leaves no session behind with the installer.
                        installer.abandonSession(sessionId);
                        throw e;
                    }
                } catch (Exception e) {
                    Log.w("ZaldatroApk", "install", e);
                    updater.handler.post(new UpdateResultTask(updater, info, 1));
                }
            }
        }
