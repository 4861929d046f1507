/*
 * Drives the app's self-update: checkForUpdate throttles and hands an ApkUpdateChecker to a
 * single-thread executor, and parseUpdateInfo validates an update description JSON.
 * showUpdateDialog asks the user, downloadApk streams and verifies the file, validateApk compares
 * it with the installed app, and onInstallResult reacts to the package installer's status intent.
 * The downloading, installing and activeDialog fields are shared across these steps and block a
 * new check while one is under way. A failed forced update posts an UpdateResultTask.
 */
package com.zaldatro.games;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APK self-update: checks the published update description, downloads and
 * verifies the APK, and reports the installer's result to the user.
 */
public final class ApkUpdater {
    /**
     * Matches exactly 64 lowercase hex digits, the length of a SHA-256 digest; parseUpdateInfo
     * lowercases the advertised hash first, so uppercase input still passes.
     */
    public static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");

    // Automatic checks run at most once per this interval.
    private static final long CHECK_INTERVAL_MS = 4L * 60 * 60 * 1000;
    // Upper bound accepted for the advertised APK size.
    private static final long MAX_APK_BYTES = 300L * 1024 * 1024;
    // Minimum gap between progress updates posted to the UI.
    private static final long PROGRESS_INTERVAL_MS = 120;

    public final MainActivity activity;
    public final Handler handler;
    public final String userAgent;
    public final SharedPreferences prefs;
    /**
     * One worker thread, so update checks submitted here run one after another, never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Set to stop a running download.
    public volatile boolean cancelled;
    /**
     * Last dialog created by showDialog; checkForUpdate returns early while it is still showing.
     */
    public AlertDialog activeDialog;
    /**
     * While true, checkForUpdate and showUpdateDialog both return early; onUpdateFailed and a
     * successful install result clear it.
     */
    public boolean downloading;
    /**
     * Read only by checkForUpdate here, where it blocks a new check.
     */
    public boolean installing;
    /**
     * Update handed to both button listeners when showInstallPermissionDialog builds its dialog.
     */
    public ApkUpdateInfo pendingInfo;
    /**
     * Read by onInstallResult; null means no update info is held, which changes how a forced
     * install failure is handled.
     */
    public ApkUpdateInfo installInfo;
    public File cachedApk;

    public ApkUpdater(MainActivity activity, Handler handler, String userAgent, SharedPreferences prefs) {
        this.activity = activity;
        this.handler = handler;
        this.userAgent = userAgent;
        this.prefs = prefs;
    }

    /**
     * manual skips only the interval throttle; the in-progress and open-dialog guards still apply
     * to it.
     */
    public final void checkForUpdate(boolean manual) {
        long now = System.currentTimeMillis();
        if (downloading || installing) return;
        if (activeDialog != null && activeDialog.isShowing()) return;
        // Example: last check at time T, an automatic call at T plus 3 h returns here, one at T
        // plus 5 h proceeds.
        if (!manual && now - prefs.getLong("apkCheckedAt", 0) < CHECK_INTERVAL_MS) return;
        // The timestamp is saved before the background check runs, so a check that later fails
        // still counts toward the 4-hour wait.
        prefs.edit().putLong("apkCheckedAt", now).apply();
        executor.execute(new ApkUpdateChecker(this, now));
    }

    public final void onInstallResult(Intent result) {
        // A result without a status extra is treated as STATUS_FAILURE.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        Log.i("GameApk", "install status " + status + " "
                + result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        // Pending user action launches the system confirmation and returns; if the confirmation
        // intent is missing or cannot be started, control falls through and the status is handled
        // as a failure below.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    activity.startActivity(confirm);
                    return;
                } catch (Exception e) {
                    Log.w("GameApk", "confirm", e);
                }
            }
        }
        ApkUpdateInfo info = installInfo;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            downloading = false;
            Toast.makeText(activity, "新版本装好了", Toast.LENGTH_SHORT).show();
            return;
        }
        if (info == null && result.getBooleanExtra("apkForced", false)) {
            // A forced install without its update info left: check again right away
            downloading = false;
            checkForUpdate(true);
            return;
        }
        // Remaining statuses map to a message: aborted means the user cancelled, conflict or
        // incompatible means the package does not fit the installed one, anything else gets a
        // generic failure text.
        String message;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            message = "已取消更新";
        } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            message = "安装包和现在的不匹配，没有安装";
        } else {
            message = "更新没装上";
        }
        onUpdateFailed(info, message);
    }

    // 判断出新版本之后的弹窗处理
    public final void showUpdateDialog(ApkUpdateInfo info) {
        if (activity.isFinishing() || downloading) return;
        // A non-forced update is suppressed only when the user skipped this exact versionCode on
        // the same calendar day, compared as a yyyyMMdd string; the next day, or for a newer
        // version, the dialog shows again.
        if (!info.forced) {
            if (prefs.getInt("apkSkipped", -1) == info.versionCode
                    && new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
                    .equals(prefs.getString("apkSkippedDay", ""))) {
                return;
            }
        }
        // Empty notes get a default text; a forced update appends a notice, becomes non-cancelable
        // and has no negative button, so the update button is the only way out.
        String notes = info.releaseNotes.isEmpty() ? "修了一些问题，玩起来更顺。" : info.releaseNotes;
        if (info.forced) notes += "\n\n这一版必须更新后才能继续玩。";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("有新版本 " + info.versionName)
                .setMessage(notes)
                .setCancelable(!info.forced)
                .setPositiveButton("更新", new UpdateDialogClickListener(this, info, 2));
        if (!info.forced) {
            builder.setNegativeButton("以后再说", new UpdateDialogClickListener(this, info, 3));
        }
        showDialog(builder);
    }

    /**
     * returning switches title and button text for a repeat prompt after the user came back
     * without granting permission; both buttons carry pendingInfo as it is when the dialog is
     * built.
     */
    public final void showInstallPermissionDialog(boolean returning) {
        ApkUpdateInfo info = pendingInfo;
        showDialog(new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(returning ? "还没有打开「允许安装」" : "需要允许安装")
                .setMessage("接下来会打开系统设置，请把「允许安装应用」(或「允许来自此来源的应用」) 的开关打开，然后返回这里，就会自动继续更新。")
                .setCancelable(false)
                .setPositiveButton(returning ? "再试一次" : "去打开", new UpdateDialogClickListener(this, info, 0))
                .setNegativeButton("取消", new UpdateDialogClickListener(this, info, 1)));
    }

    /**
     * Nothing is shown once the activity is finishing; touches outside never dismiss the dialog,
     * though the back key still can when the builder was cancelable.
     */
    public final void showDialog(AlertDialog.Builder builder) {
        if (activity.isFinishing()) return;
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(false);
        activeDialog.show();
    }

    /**
     * Clears downloading so a later check can start, shows the message, and for a forced update
     * posts an UpdateResultTask with code 2 after 1200 ms.
     */
    public final void onUpdateFailed(ApkUpdateInfo info, String message) {
        downloading = false;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        if (info != null && info.forced) {
            handler.postDelayed(new UpdateResultTask(this, info, 2), 1200);
        }
    }

    /**
     * Reads a small response fully into memory; a non-200 status or a body over 65,536 bytes
     * becomes an IOException, and the connection is disconnected either way.
     */
    public final byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        byte[] content;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            content = SiteCache.readAll(connection.getInputStream());
            if (content.length > 64 * 1024) {
                throw new IOException("too big");
            }
        } finally {
            connection.disconnect();
        }
        return content;
    }

    /**
     * Sets an 8 s connect and 20 s read timeout and turns off the client cache, with the two
     * no-cache headers asking the same of servers in between; callers disconnect the connection
     * themselves.
     */
    public final HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters that match
     * SHA256_HEX; %02x prints a negative byte as its unsigned value, e.g. -1 gives ff.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * Streams the file through SHA-256 in 64 KB chunks and returns the lowercase hex digest, in
     * the same form as ApkUpdateInfo.sha256.
     */
    public static String sha256File(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return toHex(digest.digest());
    }

    // Returns null when the JSON cannot be parsed or the offered version is not newer
    // than this build (472131).
    public static ApkUpdateInfo parseUpdateInfo(String json) throws IOException, JSONException {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
        ApkUpdateInfo info = new ApkUpdateInfo();
        // versionCode, url, sha256 and size are required and throw JSONException when absent;
        // versionName falls back to the version code as text, notes to empty, minRequired to 0.
        info.versionCode = object.getInt("versionCode");
        info.versionName = object.optString("versionName", String.valueOf(info.versionCode));
        info.downloadUrl = object.getString("url");
        info.sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
        info.sizeBytes = object.getLong("size");
        info.releaseNotes = object.optString("notes", "");
        info.minimumVersion = object.optInt("minRequired", 0);
        // A malformed description (url not https, hash not 64 hex digits, size outside 1 byte to
        // 300 MiB) throws IOException even when its version is old; only a well-formed one can
        // return null for not being newer.
        if (info.downloadUrl.startsWith("https://") && SHA256_HEX.matcher(info.sha256).matches()
                && info.sizeBytes > 0 && info.sizeBytes <= MAX_APK_BYTES) {
            if (info.versionCode <= 472131) {
                return null;
            }
            // Forced when the JSON says required or minRequired is above 472131; e.g. minRequired
            // 472200 forces the update even with required false.
            info.forced = object.optBoolean("required", false) || 472131 < info.minimumVersion;
            return info;
        }
        throw new IOException("bad apk-latest.json");
    }

    /**
     * Returns null when the downloaded APK is acceptable, otherwise a user-facing reason; on API
     * 28 and later it reads signing certificates, on earlier versions the signatures field.
     */
    public final String validateApk(File apk)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo remote = pm.getPackageArchiveInfo(apk.getPath(), flags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        if (remote == null) return "下载的不是安装包，已放弃";
        long remoteVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? remote.getLongVersionCode() : remote.versionCode;
        if (!activity.getPackageName().equals(remote.packageName)
                || remoteVersion <= 472131) {
            return "安装包不对，已放弃";
        }
        // Signers are compared as sets of SHA-256 hashes of each certificate; a non-empty set must
        // equal the installed app's set exactly, so one extra or missing certificate also fails.
        HashSet<String> remoteSignatures = signatureHashes(remote);
        HashSet<String> installedSignatures = signatureHashes(
                pm.getPackageInfo(activity.getPackageName(), flags));
        if (remoteSignatures.isEmpty()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return "安装包没有签名，已放弃";
        }
        if (!remoteSignatures.isEmpty() && !remoteSignatures.equals(installedSignatures)) {
            return "安装包的签名和现在的不一样，已拒绝";
        }
        return null;
    }

    // Downloads into "<target>.part", checks size and SHA-256, then renames it to target.
    public final void downloadApk(ApkUpdateInfo info, File target, ProgressBar bar, TextView status)
            throws IOException, NoSuchAlgorithmException {
        File part = new File(target.getPath() + ".part");
        // A v= parameter built from the first 12 hex characters of the expected hash is added,
        // joined with & when the URL already has a query and with ? otherwise.
        HttpURLConnection connection = openConnection(info.downloadUrl
                + (info.downloadUrl.contains("?") ? "&" : "?")
                + "v=" + info.sha256.substring(0, 12));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                long lastProgress = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // cancelled is checked once per buffer, so a stop takes effect at the next
                    // read that returns data.
                    if (cancelled) {
                        throw new DownloadCancelledException();
                    }
                    total += n;
                    // Stops as soon as more bytes arrive than advertised; a shorter body is caught
                    // by the exact-size check after the loop.
                    if (total > info.sizeBytes) {
                        throw new BadDownloadException();
                    }
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    long now = System.currentTimeMillis();
                    if (now - lastProgress > PROGRESS_INTERVAL_MS) {
                        handler.post(new ProgressUpdateTask(bar, total, info, status));
                        lastProgress = now;
                    }
                }
            }
            // Both the byte count and the digest must match exactly; only then is the part file
            // renamed onto target.
            if (total != info.sizeBytes || !toHex(digest.digest()).equals(info.sha256)) {
                throw new BadDownloadException();
            }
            if (!part.renameTo(target)) {
                throw new IOException("rename");
            }
        } finally {
            connection.disconnect();
            // Runs on every path; after a successful rename the part file no longer exists, and on
            // failure the partial download is removed.
            part.delete();
        }
    }

    /**
     * Collects the lowercase SHA-256 hex of each signer certificate; with no signing data the set
     * is empty, and identical certificates collapse into one entry.
     */
    @SuppressWarnings("deprecation")
    public static HashSet<String> signatureHashes(PackageInfo info)
            throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null
                    ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        HashSet<String> hashes = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                hashes.add(toHex(MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())));
            }
        }
        return hashes;
    }
}
