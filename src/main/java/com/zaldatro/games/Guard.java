/*
 * Loads the native library once, when the class initializes, and builds three static calls on top
 * of it: an integrity check of the installed APK, a SHA-256 digest of the signing certificate, and
 * a 64-character hex mark for request strings. The check and the digest are cached in static
 * fields on first use, so later calls return the same value without recomputing. Calls that need
 * native code test nativeLoaded first and fall back to an error or empty string instead of
 * throwing.
 */
package com.zaldatro.games;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

// native 库 libguard.so 的封装：APK 自检、签名摘要、握手标记。失败/不可用一律降级放行。
abstract class Guard {
    public static final boolean nativeLoaded;
    public static String inspectResult;
    public static String signatureDigest;

    static {
        boolean ok = false;
        try {
            // Any Throwable is caught, including UnsatisfiedLinkError when the library is absent,
            // so the class still initializes with nativeLoaded false.
            System.loadLibrary("guard");
            ok = true;
        } catch (Throwable t) {
            Log.w("ZaldatroApp", "guard: no native library: " + t);
        }
        nativeLoaded = ok;
    }

    // APK 签名证书的 SHA-256（十六进制），结果缓存；多套不同签名时返回 "mixed"，取不到返回空串。
    public static String getSignatureDigest(Context context) {
        if (signatureDigest != null) {
            return signatureDigest;
        }
        String d = "";
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] sigs;
            // From Android 9 the signing info gives the current signers; older releases only offer
            // the deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                sigs = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = info.signatures;
            }
            if (sigs != null && sigs.length > 0) {
                d = toHexString(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
                // 多证书时检查是否归一。
                for (Signature s : sigs) {
                    if (!d.equals(toHexString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())))) {
                        d = "mixed";
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // 取不到就降级成空串
            Log.w("ZaldatroApp", "guard: package manager", e);
        }
        // The empty result of a failed lookup is cached too, so the lookup is not retried for the
        // life of the process.
        signatureDigest = d;
        return d;
    }

    // 对以 "q|" 或 "a|" 开头的请求串由 native 计算 64 位十六进制标记；
    // 未加载、格式不对或出错 → 空串。
    public static String computeMark(Context context, String input) {
        // Inputs over 256 characters or without a q| or a| prefix never reach native code.
        if (!nativeLoaded || input == null || input.length() > 256 || !(input.startsWith("q|") || input.startsWith("a|"))) {
            return "";
        }
        try {
            String m = mark(context.getApplicationInfo().sourceDir, input);
            return m != null && m.length() == 64 ? m : "";
        } catch (Throwable t) {
            Log.w("ZaldatroApp", "guard: mark " + t);
            return "";
        }
    }

    // 执行完整性自检（进程级只查一次，结果缓存）。
    public static String getInspectResult(Context context) {
        if (inspectResult == null) {
            String r;
            if (!nativeLoaded) {
                r = "err:not loaded";
            } else {
                try {
                    r = inspect(context.getApplicationInfo().sourceDir);
                } catch (Throwable t) {
                    r = "err:" + t;
                }
            }
            // A null native result is stored as an error string, so the cache is still filled and
            // inspect is not called again.
            inspectResult = r == null ? "err:null" : r;
            Log.i("ZaldatroApp", "guard: " + inspectResult);
        }
        return inspectResult;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %02x gives two lowercase hex digits even for negative bytes,
            // so a 32-byte SHA-256 becomes 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static native String inspect(String sourcePath);
    private static native String mark(String sourcePath, String input);
}
