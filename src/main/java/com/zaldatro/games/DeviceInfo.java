/*
 * Produces a JSON string with three short hashed identifiers: one from the ANDROID_ID setting, one
 * from the MediaDrm device-unique-id property of the DRM scheme named by WIDEVINE_UUID, and one
 * from a '|'-joined hardware and build fingerprint. Each source is read inside its own catch-all,
 * so a failure leaves only that field empty. The result is built once and kept in cachedJson;
 * getDeviceInfoJson is synchronized so concurrent first calls do not both build it. Only
 * 16-character salted SHA-256 prefixes enter the JSON.
 */
package com.zaldatro.games;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

// Builds a cached JSON of hashed device identifiers (adid, wvid, nsum).
public abstract class DeviceInfo {
    public static final UUID WIDEVINE_UUID =
            UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /**
     * Null until the first build; once set it is returned unchanged, even when some fields came
     * out empty.
     */
    public static String cachedJson;

    public static synchronized String getDeviceInfoJson(Context context) {
        if (cachedJson != null) return cachedJson;
        String adid = "";
        String wvid = "";
        String nsum = "";
        Context applicationContext = context.getApplicationContext();
        try {
            String androidId = Settings.Secure.getString(
                    applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                // A null or empty ANDROID_ID leaves adid empty instead of hashing nothing but the
                // prefix.
                adid = hashPrefix("example-adid-v1:", androidId);
            }
        } catch (Throwable ignored) {
        }
        try {
            MediaDrm drm = null;
            try {
                drm = new MediaDrm(WIDEVINE_UUID);
                // The raw id is hex-encoded and then hashed with its own prefix, so the JSON holds
                // 16 hex characters rather than the id.
                byte[] deviceId = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                if (deviceId != null) wvid = toHex(deviceId);
            } finally {
                // release runs even when the property read throws, and its own failure is
                // swallowed so wvid still gets hashed.
                try {
                    if (drm != null) drm.release();
                } catch (Throwable ignored) {
                }
            }
            if (!wvid.isEmpty()) wvid = hashPrefix("example-wvid-v1:", wvid);
        } catch (Throwable ignored) {
        }
        try {
            nsum = hashPrefix("example-nsum-v1:", collectDeviceFingerprint(applicationContext));
        } catch (Throwable ignored) {
        }
        try {
            cachedJson = new JSONObject()
                    .put("adid", adid)
                    .put("wvid", wvid)
                    .put("nsum", nsum)
                    .toString();
        } catch (Throwable ignored) {
            // Fallback: the values are hex, so plain quoting is enough
            cachedJson = "{\"adid\":\"" + adid + "\",\"wvid\":\"" + wvid + "\",\"nsum\":\"" + nsum + "\"}";
        }
        return cachedJson;
    }

    // First 16 hex characters of SHA-256(prefix + value).
    public static String hashPrefix(String prefix, String value)
            throws NoSuchAlgorithmException {
        // Each field uses a different prefix, so the same input gives different hashes in
        // different fields; 16 hex characters keep 64 of the 256 digest bits.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((prefix + value).getBytes(StandardCharsets.UTF_8));
        return toHex(digest).substring(0, 16);
    }

    // Joins hardware and build properties with '|'; any value that cannot be read is empty.
    public static String collectDeviceFingerprint(Context context) {
        // Part order is fixed: six Build strings, screen size, dpi, core count, primary ABI, RAM,
        // storage, sensors; reordering changes nsum for every device.
        ArrayList<String> parts = new ArrayList<>();
        parts.add(Build.MANUFACTURER);
        parts.add(Build.BRAND);
        parts.add(Build.MODEL);
        parts.add(Build.BOARD);
        parts.add(Build.HARDWARE);
        parts.add(Build.FINGERPRINT);

        String screenSize = "";
        String dpi = "";
        try {
            WindowManager windowManager = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            // Sides are sorted so rotation does not change the value; a 2400 by 1080 landscape
            // screen still gives 1080x2400.
            screenSize = Math.min(metrics.widthPixels, metrics.heightPixels) + "x"
                    + Math.max(metrics.widthPixels, metrics.heightPixels);
            dpi = String.valueOf(metrics.densityDpi);
        } catch (Throwable ignored) {
        }
        parts.add(screenSize);
        parts.add(dpi);

        String cores = "";
        try {
            cores = String.valueOf(Runtime.getRuntime().availableProcessors());
        } catch (Throwable ignored) {
        }
        parts.add(cores);

        String abi = "";
        try {
            if (Build.SUPPORTED_ABIS.length > 0) abi = Build.SUPPORTED_ABIS[0];
        } catch (Throwable ignored) {
        }
        parts.add(abi);

        // Total RAM in units of 256 MB
        String ramQuarterGb = "";
        try {
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            if (memoryInfo.totalMem > 0) {
                // Rounding absorbs small reporting differences; e.g. 7,700,000,000 bytes divided
                // by 268,435,456 is about 28.7, giving 29.
                ramQuarterGb = String.valueOf(Math.round(memoryInfo.totalMem / (1024d * 1024 * 1024 / 4)));
            }
        } catch (Throwable ignored) {
        }
        parts.add(ramQuarterGb);

        // Total size of the data partition in GB
        String storageGb = "";
        try {
            long totalBytes = new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
            if (totalBytes > 0) {
                // e.g. 119,000,000,000 bytes divided by 1,073,741,824 is about 110.8, giving 111.
                storageGb = String.valueOf(Math.round(totalBytes / (1024d * 1024 * 1024)));
            }
        } catch (Throwable ignored) {
        }
        parts.add(storageGb);

        // Sorted sensor names and vendors, joined with ';'
        String sensors = "";
        try {
            SensorManager sensorManager = (SensorManager)
                    context.getSystemService(Context.SENSOR_SERVICE);
            ArrayList<String> sensorParts = new ArrayList<>();
            // Name and vendor are joined without a separator, and sorting makes the result
            // independent of the order the list comes back in.
            for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                sensorParts.add(sensor.getName() + sensor.getVendor());
            }
            Collections.sort(sensorParts);
            StringBuilder sensorJoined = new StringBuilder();
            for (String sensorPart : sensorParts) {
                if (sensorJoined.length() > 0) sensorJoined.append(';');
                sensorJoined.append(sensorPart);
            }
            sensors = sensorJoined.toString();
        } catch (Throwable ignored) {
        }
        parts.add(sensors);

        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) joined.append('|');
            String part = parts.get(i);
            // A null Build field becomes an empty segment, so the 13 parts always give 12
            // separators.
            joined.append(part == null ? "" : part);
        }
        return joined.toString();
    }

    /**
     * Lowercase hex via forDigit; masking with 0xf handles negative bytes, e.g. -1 becomes ff,
     * matching ApkUpdater.toHex output.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16));
            out.append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

}
