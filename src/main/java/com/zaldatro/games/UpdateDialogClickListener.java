/*
 * One listener class serves several dialog buttons, chosen by the action code it is built with.
 * Code 0 opens the system screen for allowing this package to install apps, code 1 drops cachedApk
 * and reports a cancellation, and code 2 starts the download. Any other code records the skipped
 * version code and the day in prefs. For code 2, the listener prepares files/apk/ with only the
 * target file kept, shows a non-cancelable progress dialog and queues a DownloadTask on the
 * updater's executor, handing it the progress bar and text to update.
 */
package com.zaldatro.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ApkUpdater updater;
    public final ApkUpdateInfo info;

    public UpdateDialogClickListener(ApkUpdater updater, ApkUpdateInfo info, int action) {
      this.action=action;
      this.updater = updater;
      this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      switch (this.action){
        case 0:
          MainActivity activity = updater.activity;
          // Set before launching and reset in the catch, so it stays true only when the settings
          // screen actually opened.
          updater.installing = true;
          try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
          } catch (Exception e) {
            updater.installing = false;
            updater.onUpdateFailed(info, "打不开系统设置，请在设置里允许「街机盒子」安装应用");
          }
          break;
        case 1:
          updater.cachedApk = null;
          updater.onUpdateFailed(info, "已取消更新");
          break;
        case 2:
          updater.downloading = true;
          updater.installInfo = info;
          File apk = new File(updater.activity.getFilesDir(), "apk");
          apk.mkdirs();
          // Named by versionCode: versionCode 57 gives arcade-box-57.apk, and an existing file
          // with that exact name is kept.
          File file = new File(apk, "arcade-box-" + info.versionCode + ".apk");
          File[] old = apk.listFiles();   // 只留这一个
          if (old != null) for (File f : old) if (!f.equals(file)) f.delete();
          LinearLayout box = new LinearLayout(updater.activity);
          box.setOrientation(LinearLayout.VERTICAL);
          // 22 dp is converted to pixels for the screen density; the top padding is half that and
          // the bottom padding is zero.
          int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
              updater.activity.getResources().getDisplayMetrics());
          box.setPadding(pad, pad / 2, pad, 0);
          ProgressBar bar = new ProgressBar(updater.activity, null, android.R.attr.progressBarStyleHorizontal);
          // Gives the bar a range of 1000 steps for whatever progress DownloadTask reports.
          bar.setMax(1000);
          TextView percent = new TextView(updater.activity);
          percent.setText("准备下载…");
          box.addView(bar);
          box.addView(percent);

          // Reset before the new task is queued, so a value left over from an earlier cancel does
          // not carry over.
          updater.cancelled = false;
          updater.showDialog(new AlertDialog.Builder(updater.activity, android.R.style.Theme_Material_Dialog_Alert)
              .setTitle("正在下载新版本 " + info.versionName).setView(box).setCancelable(false)
              .setNegativeButton("取消", new UpdateDismissListener(updater)));
          updater.executor.execute(new DownloadTask(updater, file, info,  bar,  percent));
          break;
        default:
          // The day is formatted as yyyyMMdd with Locale.US so the digits stay ASCII. apply()
          // writes to disk asynchronously.
          updater.prefs.edit().putInt("apkSkipped", info.versionCode)
              .putString("apkSkippedDay", new SimpleDateFormat("yyyyMMdd",
                  Locale.US).format(new Date())).apply();
          break;
      }

    }
  }
