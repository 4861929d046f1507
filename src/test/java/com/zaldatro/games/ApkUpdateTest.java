package com.zaldatro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class ApkUpdateTest {
    /**
     * Deliberately not an installable package, so a download whose size and hash match still fails
     * later at the package check.
     */
    private static final String APK = "not really an apk";
    private static final String APK_HASH = "ed8d7d8e41e8f0e92458f5dc65c73fc2bd9d99f4c3cfb69cf51c8d1b7fd7c56e";

    /**
     * Builds an update description for versionCode 472200 whose URL, sha256 and size are set by
     * the caller; extra is placed just before the closing brace to add fields.
     */
    private static String latest(String extra, String sha, int size) {
        return "{\"versionCode\":472200,\"versionName\":\"2.0\",\"url\":\"https://arcade.example/download/app.apk\","
                + "\"sha256\":\"" + sha + "\",\"size\":" + size + ",\"notes\":\"新关卡\"" + extra + "}";
    }

    private static ApkUpdateInfo info(String json) throws Exception {
        return ApkUpdater.parseUpdateInfo(json);
    }

    private static void awaitToast(final String text) throws Exception {
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void updateIsOfferedDownloadedAndChecked() throws Exception {
        // The real digest and length of APK make the size and hash checks pass, so the toast seen
        // can only come from the package check.
        String sha = ApkUpdater.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(APK.getBytes("UTF-8")));
        HttpsServer server = Harness.serve(Harness.site("download/apk-latest.json", latest("", sha, APK.length()),
                "download/app.apk", APK));
        try {
            Harness h = new Harness();
            // Harness start-up runs the periodic check against this server, so the offer dialog
            // appears without any click.
            Harness.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return h.activity().updater.activeDialog != null;
                }
            });
            AlertDialog offer = h.activity().updater.activeDialog;
            assertEquals("有新版本 2.0", shadowOf(offer).getTitle().toString());
            assertEquals("新关卡", shadowOf(offer).getMessage().toString());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitToast("下载的不是安装包，已放弃");
            // After the refusal the updater is no longer marked as downloading, so another
            // download may start.
            assertFalse(h.activity().updater.downloading);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void wrongSizeOrHashIsRefused() throws Exception {
        HttpsServer server = Harness.serve(Harness.site("download/app.apk", APK));
        try {
            Harness h = new Harness();
            ApkUpdater updater = h.activity().updater;
            File target = new File(h.activity().getFilesDir(), "u.apk");
            // One entry is one byte short of the true length and the other has the true length;
            // both must end with the same refusal.
            for (ApkUpdateInfo info : new ApkUpdateInfo[]{info(latest("", APK_HASH, APK.length() - 1)),
                    info(latest("", APK_HASH, APK.length()))}) {
                new DownloadTask(updater, target, info, new android.widget.ProgressBar(h.activity()),
                        new android.widget.TextView(h.activity())).run();
                h.app.run(0);
                assertEquals("下载的安装包校验不对，已放弃", ShadowToast.getTextOfLatestToast());
                // Neither the final file nor its .part file may be left behind.
                assertFalse(target.exists());
                assertFalse(new File(target.getPath() + ".part").exists());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void skipLastsTheDayButNotForForcedVersions() throws Exception {
        Harness h = new Harness();
        ApkUpdater updater = h.activity().updater;
        ApkUpdateInfo info = info(latest("", APK_HASH, 10));
        updater.showUpdateDialog(info);
        updater.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.app.run(0);
        // After a skip, showing the same version again must keep the same dialog instead of making
        // a new one.
        AlertDialog skipped = updater.activeDialog;
        updater.showUpdateDialog(info);
        assertEquals(skipped, updater.activeDialog);
        info.forced = true;
        updater.showUpdateDialog(info);
        assertTrue(updater.activeDialog != skipped);
        // A forced version gets a new dialog with no skip button.
        assertFalse(updater.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        // A forced version comes back after a failure.
        updater.onUpdateFailed(info, "更新没装上");
        AlertDialog forced = updater.activeDialog;
        h.app.run(2);
        // After the failure and a launcher step, the forced version is offered in a new dialog.
        assertTrue(updater.activeDialog != forced);
    }

    @Test
    public void updateDescriptionRules() throws Exception {
        // Text that is not JSON and a description with versionCode 472131 both give null rather
        // than an exception.
        assertNull(info("not json"));
        assertNull(info(latest("", APK_HASH, 10).replace("472200", "472131")));
        assertFalse(info(latest("", APK_HASH, 10)).forced);
        // Either minRequired reaching the offered code or required:true marks the version as
        // forced.
        assertTrue(info(latest(",\"minRequired\":472200", APK_HASH, 10)).forced);
        assertTrue(info(latest(",\"required\":true", APK_HASH, 10)).forced);
        // A plain http URL, a sha256 of the wrong length, a size of 0 and a missing size must each
        // throw IOException or JSONException.
        String[] bad = {latest("", APK_HASH, 10).replace("https://", "http://"), latest("", "abc", 10),
                latest("", APK_HASH, 0), latest("", APK_HASH, 10).replace(",\"size\":10", "")};
        for (String json : bad) {
            try {
                info(json);
                fail(json);
            } catch (IOException | JSONException expected) {
            }
        }
    }

    @Test
    public void failedInstallAbandonsItsSession() throws Exception {
        Harness h = new Harness();
        shadowOf(h.activity().getPackageManager()).setCanRequestPackageInstalls(true);
        // The APK is gone by the time the session copies it.
        h.activity().handler.post(new InstallPromptTask(h.activity().updater, null, info(latest("", APK_HASH, 10)),
                new File(h.activity().getFilesDir(), "gone.apk")));
        awaitToast("更新没装上");
        // The session opened for the missing file must be abandoned, leaving the installer with no
        // sessions.
        assertTrue(h.activity().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void installPermissionThenInstallerStatus() throws Exception {
        Harness h = new Harness();
        ApkUpdater updater = h.activity().updater;
        ApkUpdateInfo info = info(latest("", APK_HASH, 10));
        File apk = new File(h.activity().getFilesDir(), "u.apk");
        SiteCache.writeFileSync(apk, APK.getBytes("UTF-8"));
        h.activity().handler.post(new InstallPromptTask(updater, null, info, apk));
        h.app.run(0);
        // Without install permission the prompt asks for it; its positive button opens the
        // unknown-sources settings screen.
        assertEquals("需要允许安装", shadowOf(updater.activeDialog).getTitle().toString());
        updater.activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Resuming while permission is still off shows the retry dialog, whose positive button
        // reads "再试一次".
        h.controller.pause().resume();
        assertEquals("还没有打开「允许安装」", shadowOf(updater.activeDialog).getTitle().toString());
        assertEquals("再试一次", updater.activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        updater.activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.app.run(0);
        shadowOf(h.activity().getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission granted, resuming queues the install and clears pendingInfo.
        h.controller.pause().resume();
        h.app.run(0);
        assertEquals("正在安装新版本…", ShadowToast.getTextOfLatestToast());
        assertNull(updater.pendingInfo);

        Intent status = new Intent(h.activity(), MainActivity.class).setAction("com.zaldatro.games.INSTALL_STATUS");
        // Status intents reach the running activity through onNewIntent; success and abort each
        // show their own toast.
        h.controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("新版本装好了", ShadowToast.getTextOfLatestToast());
        h.controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("已取消更新", ShadowToast.getTextOfLatestToast());
        // The install has ended: a manual check offers the newer version again.
        HttpsServer server = Harness.serve(Harness.site("download/apk-latest.json", latest("", APK_HASH, 10)));
        try {
            // Child 2 of the button bar is the update-check button; since the install has ended, a
            // manual check offers version 2.0 again.
            h.activity().buttonBar.getChildAt(2).performClick();
            Harness.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return updater.activeDialog.isShowing();
                }
            });
            assertEquals("有新版本 2.0", shadowOf(updater.activeDialog).getTitle().toString());
        } finally {
            server.stop(0);
        }
    }
}
