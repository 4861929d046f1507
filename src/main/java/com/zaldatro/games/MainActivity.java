/*
 * Hosts the site in a full-screen WebView whose pages are answered from locally saved site
 * versions, and ties that WebView to the store, the APK updater and the page script. onCreate
 * restores the per-path full-screen table from preferences, settles the version state under the
 * store's lock, builds the view tree, and then queues its start-up work on the main handler. Most
 * behaviour lives in static helpers that take the activity as an argument, so posted tasks and
 * listeners can reach its fields. The store is shared with the background sync thread, so every
 * read-and-write of its state holds the store's monitor.
 */
package com.zaldatro.games;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

// 全屏 WebView：网站页面由本地保存的网页版本提供。
public final class MainActivity extends Activity {
    /**
     * Start page, used when no saved URL exists and after a rollback; isHome compares against
     * exactly this string, trailing slash included.
     */
    public static final String HOME = "https://arcade.example/";
    /**
     * Action of intents that report a package-install result; checked on a fresh start in onCreate
     * and on redelivery in onNewIntent.
     */
    public static final String INSTALL_STATUS = "com.zaldatro.games.INSTALL_STATUS";

    public Handler handler;
    public SharedPreferences prefs;
    public SiteCache store;
    public WebView webView;
    public ApkUpdater updater;
    public Native nativeBridge;
    public LinearLayout buttonBar;
    public Button refreshButton;
    /** 站点同步的后台线程，一次只跑一个 */
    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Last submitted sync; checkForUpdates submits a new SiteSyncTask only when this is null or
     * done, so syncs never overlap.
     */
    public Future<?> siteSync;
    /** 页面路径 -> 是否全屏 */
    public final HashMap<String, Boolean> pathSettings = new HashMap<String, Boolean>();
    /**
     * Wall-clock time of the last saveRuntimeState call, in milliseconds.
     */
    public long lastStateSaveTime;
    /**
     * Set only by reloadAfterRollback and cleared through clearHomeResetPending.
     */
    public boolean homeResetPending;
    /** 第一次返回后两秒内再按就退出 */
    public boolean exitArmed;
    /** 重建前的页面和滚动位置 */
    public String savedUrl;
    public int savedScrollY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        try {
            // Entries are copied one by one, so a value that is not a boolean stops the loop with
            // the earlier paths kept; a missing key yields the empty object.
            JSONObject saved = new JSONObject(prefs.getString("pathSettings", "{}"));
            for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String path = it.next();
                pathSettings.put(path, saved.getBoolean(path));
            }
        } catch (Exception e) {
            Log.w("ZaldatroApp", "path settings: " + e);
        }
        store = new SiteCache(this);
        // The lock is taken after reloadActiveSet because a sync started later runs on
        // syncExecutor and also locks the store.
        store.reloadActiveSet();
        synchronized (store) {
            // 上次运行结束时版本还在试用：算一次崩溃，退回 good 版本
            store.rollbackIfTrial("ended on trial", true);
            // 待重启的版本再试一次
            String relaunch = store.getState("relaunch");
            // A relaunch is promoted only when nothing is pending yet, and saveState makes the
            // move survive another crash.
            if (relaunch != null && store.getState("pending") == null) {
                store.putState("pending", relaunch);
                store.putState("relaunch", null);
                store.saveState();
            }
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        nativeBridge = new Native(this);
        // Page scripts see this bridge as the global Native object; its answers come back through
        // window.app.
        webView.addJavascriptInterface(nativeBridge, "Native");

        buttonBar = new LinearLayout(this);
        Button search = new Button(this);
        search.setText("搜索");
        search.setOnClickListener(new ClickDispatcher(this, 0));
        refreshButton = new Button(this);
        refreshButton.setText("刷新");
        refreshButton.setOnClickListener(new ClickDispatcher(this, 1));
        Button check = new Button(this);
        check.setText("检查更新");
        // Shares code 1 with the refresh button; onMenuClick tells the two apart by comparing the
        // view with refreshButton.
        check.setOnClickListener(new ClickDispatcher(this, 1));
        buttonBar.addView(search);
        buttonBar.addView(refreshButton);
        buttonBar.addView(check);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttonBar);
        // Height 0 with weight 1 gives the WebView all the space left under the button bar.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // From Android R on, the root no longer fits system windows by itself; its listener pads
        // it by the system bar insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableFitsSystemWindows(getWindow());
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        }

        // The WebView's user agent is kept on the updater, and SiteSyncTask reuses it for its own
        // requests.
        updater = new ApkUpdater(this, handler, settings.getUserAgentString(), prefs);
        // A recreated activity keeps its page and scroll offset for openHostedPage and
        // onPageLoaded; an install result is handled only on a fresh start, since a saved state
        // means the intent was already seen.
        if (savedInstanceState != null) {
            savedUrl = savedInstanceState.getString("url");
            savedScrollY = savedInstanceState.getInt("scrollY");
        } else if (INSTALL_STATUS.equals(getIntent().getAction())) {
            updater.onInstallResult(getIntent());
        }
        // Start-up work runs after onCreate returns, in the order posted.
        handler.post(new ActionDispatcher(this, 4));
        handler.post(new ActionDispatcher(this, 2));
        handler.post(new PeriodicUpdateCheck(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (INSTALL_STATUS.equals(intent.getAction())) {
            // 安装已结束（要用户确认时 onInstallResult 会再开始）
            updater.installing = false;
            // onInstallResult may set installing again when the installer still needs the user to
            // confirm.
            updater.onInstallResult(intent);
        } else {
            handler.post(new NativeCallTask(nativeBridge, 2));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(new NativeCallTask(nativeBridge, 0));
        // 从「允许安装应用」设置回来
        if (updater.installing && updater.pendingInfo != null) {
            updater.installing = false;
            if (getPackageManager().canRequestPackageInstalls()) {
                handler.post(new InstallPromptTask(updater, null, updater.pendingInfo, updater.cachedApk));
                updater.pendingInfo = null;
            } else {
                updater.showInstallPermissionDialog(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.post(new NativeCallTask(nativeBridge, 1));
        // Persists the per-path table on each pause, so later changes to it are written at the
        // next pause.
        saveRuntimeState(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", webView.getUrl());
        outState.putInt("scrollY", webView.getScrollY());
    }

    @Override
    protected void onDestroy() {
        // Drops queued and delayed posts such as the exit reset; shutdown lets a running sync
        // finish but takes no new task.
        handler.removeCallbacksAndMessages(null);
        syncExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBackInvoked(this);
    }

    // ---- 页面与网页版本 ----

    public static void openHostedPage(MainActivity activity) {
        // savedUrl is set only for a recreated activity, so a fresh start opens HOME.
        activity.webView.loadUrl(activity.savedUrl != null ? activity.savedUrl : HOME);
    }

    public static void refresh(MainActivity activity) {
        activity.webView.reload();
    }

    public static void restoreScrollPosition(MainActivity activity) {
        activity.webView.scrollTo(0, activity.savedScrollY);
        // Clearing savedUrl stops a later load of the same URL from scrolling again.
        activity.savedUrl = null;
    }

    public static void showRefreshToast(MainActivity activity) {
        Toast.makeText(activity, "网站有新版本了，刷新后就能看到", Toast.LENGTH_LONG).show();
    }

    /** 待激活版本已生效：不再用 WebView 缓存里旧版本的文件 */
    public static void runPendingAction(MainActivity activity) {
        // false clears only WebView's in-memory cache and leaves its disk files.
        activity.webView.clearCache(false);
    }

    public static void checkForUpdates(MainActivity activity) {
        activity.updater.checkForUpdate(false);
        if (activity.siteSync == null || activity.siteSync.isDone()) {
            activity.siteSync = activity.syncExecutor.submit(new SiteSyncTask(activity));
        }
    }

    public static void onPageLoaded(MainActivity activity, String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        // Pages from other hosts neither confirm a trial version nor get a message port.
        if (uri == null || !isOwnHost(uri.getHost())) return;
        SiteCache store = activity.store;
        // 试用中的版本能打开页面：留下它
        synchronized (store) {
            // A trial version that loads one own-host page becomes the good version; if the app
            // ends before that, onCreate rolls it back on the next start.
            if (store.state.optBoolean("trial")) {
                store.putState("good", store.getState("active"));
                store.putState("trial", Boolean.FALSE);
                store.saveState();
            }
        }
        // Each load gets a fresh channel: port 0 is answered by WebMessageBridge and port 1 goes
        // to the page, addressed to the site's origin only.
        WebMessagePort[] ports = activity.webView.createWebMessageChannel();
        ports[0].setWebMessageCallback(new WebMessageBridge(activity));
        activity.webView.postWebMessage(new WebMessage("mark", new WebMessagePort[]{ports[1]}), Uri.parse("https://arcade.example"));
        // Only the page that was showing before recreation has its scroll offset put back.
        if (url.equals(activity.savedUrl)) {
            activity.handler.post(new ActionDispatcher(activity, 5));
        }
    }

    public static boolean isRollbackDisabled(MainActivity activity) {
        // Returns true for debuggable builds, where the debuggable flag is set in the application
        // info.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void reloadAfterRollback(MainActivity activity) {
        activity.homeResetPending = true;
        activity.webView.loadUrl(HOME);
    }

    public static boolean isHomeResetPending(MainActivity activity) {
        return activity.homeResetPending;
    }

    public static void clearHomeResetPending(MainActivity activity) {
        activity.homeResetPending = false;
    }

    public static boolean isOwnHost(String host) {
        return "arcade.example".equals(host);
    }

    public static boolean isHome(String url) {
        return HOME.equals(url);
    }

    public static SiteCache getStore(MainActivity activity) {
        return activity.store;
    }

    public static Handler getHandler(MainActivity activity) {
        return activity.handler;
    }

    public static Uri indexRedirectUri(MainActivity activity, Uri uri) {
        // Appends a slash to the path and keeps the query, so /games?x=1 becomes /games/?x=1.
        return uri.buildUpon().path(uri.getPath() + "/").build();
    }

    public static void openExternal(MainActivity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // Without a handler for the link the user gets a short toast instead of a crash.
            Toast.makeText(activity, "没有能打开这个链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static WebResourceResponse assetResponse(InputStream in) {
        // Every response made here is labelled JavaScript in UTF-8, whatever the stream holds.
        return new WebResourceResponse("application/javascript", "UTF-8", in);
    }

    public static WebResourceResponse serveEntry(MainActivity activity, SiteResource entry, String path, boolean mainFrame) {
        InputStream in;
        try {
            in = entry.assetPath != null ? activity.getAssets().open(entry.assetPath) : new FileInputStream(entry.file);
        } catch (IOException e) {
            Log.w("ZaldatroApp", "serve " + path, e);
            // A null response lets WebView fetch the URL itself.
            return null;
        }
        // The MIME type is guessed from the name, falling back to octet-stream.
        String mime = URLConnection.guessContentTypeFromName(SiteCache.toAssetPath(path));
        HashMap<String, String> headers = new HashMap<String, String>();
        // Only main-frame documents get no-store, so WebView never keeps an old version's page;
        // subresources carry no Cache-Control header.
        if (mainFrame) headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", 200, "OK", headers, in);
    }

    // ---- 窗口 ----

    public static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        // Insets of (0, 40, 0, 60) give the root 40 px top and 60 px bottom padding, and CONSUMED
        // stops them reaching the children.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }

    public static HashMap<String, Boolean> getPathSettings(MainActivity activity) {
        return activity.pathSettings;
    }

    /** TRUE：隐藏系统栏和按钮栏；其他值都显示 */
    @SuppressWarnings("deprecation")
    public static void applyPathSetting(MainActivity activity, Boolean setting) {
        // null and FALSE both mean windowed.
        boolean full = Boolean.TRUE.equals(setting);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (full) {
                WindowInsetsHelper.setSwipeBarsBehavior(controller);
                controller.hide(WindowInsets.Type.systemBars());
            } else {
                controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            // Before Android R the legacy flags hide status and navigation bars with sticky
            // immersive mode; 0 shows them again.
            activity.getWindow().getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        }
        activity.buttonBar.setVisibility(full ? View.GONE : View.VISIBLE);
    }

    public static void saveRuntimeState(MainActivity activity) {
        // The map becomes a JSON object of path to boolean, the same form onCreate reads back;
        // apply writes it asynchronously.
        activity.prefs.edit().putString("pathSettings", new JSONObject(activity.pathSettings).toString()).apply();
        activity.lastStateSaveTime = System.currentTimeMillis();
    }

    public static long getLastStateSaveTime(MainActivity activity) {
        return activity.lastStateSaveTime;
    }

    /** 页面经 Native.post 发来的消息 */
    public static void handleMessage(MainActivity activity, String message) {
        if ("fullscreen".equals(message) || "windowed".equals(message)) {
            Uri uri = Uri.parse(String.valueOf(activity.webView.getUrl()));
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            Boolean full = Boolean.valueOf("fullscreen".equals(message));
            activity.pathSettings.put(path, full);
            applyPathSetting(activity, full);
        } else {
            Log.i("ZaldatroApp", "page message: " + message);
        }
    }

    // ---- 返回与按钮栏 ----

    public static void bindBackGesture(MainActivity activity) {
        // Android 13 and later deliver back through the dispatcher callback; older releases reach
        // handleBackInvoked through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackHelper.registerBackCallback(activity.getOnBackInvokedDispatcher(), new BackInvokedListener(activity));
        }
    }

    public static void handleBackInvoked(MainActivity activity) {
        // History comes first; only at its start does back count toward leaving.
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else if (activity.exitArmed) {
            activity.finish();
        } else {
            activity.exitArmed = true;
            Toast.makeText(activity, "再按一次退出", Toast.LENGTH_SHORT).show();
            // The delayed task ends the two-second window: a second press inside it calls finish,
            // and after it a press only shows the toast again.
            activity.handler.postDelayed(new ActionDispatcher(activity, 3), 2000);
        }
    }

    public static void endNavigationGesture(MainActivity activity) {
        activity.exitArmed = false;
    }

    public static void onSearchClick(MainActivity activity, View view) {
        activity.webView.loadUrl("https://arcade.example/search/");
    }

    public static void onMenuClick(MainActivity activity, View view) {
        // The refresh goes through the handler rather than reloading at once; any other menu view
        // starts a manual update check.
        if (view == activity.refreshButton) {
            activity.handler.post(new ActionDispatcher(activity, 0));
        } else {
            activity.updater.checkForUpdate(true);
        }
    }

    // 页面脚本的 Native 对象；回答经 shim 的 result / error 交回页面。
    public static final class Native {
        /**
         * The owning activity; its handler carries each answer to the main thread before the
         * WebView is touched.
         */
        public final MainActivity activity;

        public Native(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on WebView's JavaScript thread, so it never touches the WebView itself; the answer
         * is "id\nvalue", queued as a result (0) or an error (1), and unknown names and thrown
         * exceptions both end up as errors.
         */
        @JavascriptInterface
        public void call(String id, String name) {
            try {
                String value;
                if ("deviceInfo".equals(name)) {
                    value = DeviceInfo.getDeviceInfoJson(activity);
                } else if ("inspect".equals(name)) {
                    value = Guard.getInspectResult(activity);
                } else if ("signature".equals(name)) {
                    value = Guard.getSignatureDigest(activity);
                } else {
                    activity.handler.post(new NativeDispatchTask(this, id + "\n" + "unknown call: " + name, 1));
                    return;
                }
                activity.handler.post(new NativeDispatchTask(this, id + "\n" + value, 0));
            } catch (Exception e) {
                activity.handler.post(new NativeDispatchTask(this, id + "\n" + name + " failed: " + e, 1));
            }
        }

        @JavascriptInterface
        public void post(String message) {
            // Page messages are passed on through the main handler, since this also runs off the
            // main thread.
            activity.handler.post(new NativeDispatchTask(activity, message, 2));
        }

        public static void deliverResult(Native nativeBridge, String text) {
            // quote turns the text into a JavaScript string literal, so id "3" and value {...}
            // become window.app.result("3\n{...}") with the newline escaped.
            evaluate(nativeBridge, "window.app.result(" + JSONObject.quote(text) + ")");
        }

        public static void deliverError(Native nativeBridge, String text) {
            evaluate(nativeBridge, "window.app.error(" + JSONObject.quote(text) + ")");
        }

        public static void notifyShown(Native nativeBridge) {
            // Guarded by window.app, so a page without the shim gets no script error.
            evaluate(nativeBridge, "window.app && window.app.event(\"shown\")");
        }

        public static void notifyHidden(Native nativeBridge) {
            evaluate(nativeBridge, "window.app && window.app.event(\"hidden\")");
        }

        public static void notifyReset(Native nativeBridge) {
            evaluate(nativeBridge, "window.app && window.app.event(\"reset\")");
        }

        public static void evaluate(Native nativeBridge, String script) {
            nativeBridge.activity.webView.evaluateJavascript(script, null);
        }
    }
}
