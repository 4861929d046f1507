/*
 * Fetches the update JSON with a minute-granular t query value, parses it with
 * ApkUpdater.parseUpdateInfo, and posts an UpdateResultTask with code 0 to the updater's handler.
 * A null parse result posts nothing. Any exception, from fetching or parsing, is only logged.
 */
package com.zaldatro.games;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public final class ApkUpdateChecker implements Runnable {
    public final ApkUpdater updater;
    public final long checkTimeMillis;

    public ApkUpdateChecker(ApkUpdater updater, long checkTimeMillis)
    {
      this.updater = updater;
      this.checkTimeMillis = checkTimeMillis;
    }

    @Override
    public final void run() {
      try {
        // t 按分钟取整
        String json = new String(updater.fetchBytes("https://arcade.example/download/apk-latest.json" +
            "?t=" + checkTimeMillis / 60000L), StandardCharsets.UTF_8);
        ApkUpdateInfo info = ApkUpdater.parseUpdateInfo(json);
        if (info == null) return;
        updater.handler.post(new UpdateResultTask(updater, info, 0));
      } catch (Exception e) {
        Log.i("ApkUpdater", "apk check: " + e);
      }
   }
 }
