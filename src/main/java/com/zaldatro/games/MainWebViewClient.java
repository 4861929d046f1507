/*
 * Routes the WebView's traffic between the app's local site cache and the network. Main-frame
 * navigations to an own https host are rewritten to an index address or loaded in place when
 * cached; every other main-frame navigation, apart from in-page schemes, opens outside the app.
 * GET requests to own hosts are answered from assets or the cache where possible. The first
 * main-frame request after a version is staged promotes it to the active version on trial. A
 * renderer crash or a main-frame load error rolls back a trial version unless rollback is
 * disabled.
 */
package com.zaldatro.games;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public final class MainWebViewClient extends WebViewClient {
        public final MainActivity activity;

        public MainWebViewClient(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Navigations in subframes are never intercepted and load normally.
            if (!request.isForMainFrame()) {
                return false;
            }
            Uri uri = request.getUrl();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            // These schemes load inside the WebView without any host check.
            if (scheme.equals("about") || scheme.equals("blob") || scheme.equals("data") || scheme.equals("javascript")) {
                return false;
            }
            // 自己的域：需要重定向就改地址加载；缓存命中就让 WebView 直接加载。
            if (scheme.equals("https") && MainActivity.isOwnHost(uri.getHost())) {
                // A missing or empty path becomes "/" here and in shouldInterceptRequest, so the
                // root always uses the same cache key.
                String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
                if (MainActivity.getStore(activity).needsIndexRedirect(path)) {
                    // Loading the rewritten URL and returning true replaces this navigation, so
                    // the original address never loads.
                    view.loadUrl(MainActivity.indexRedirectUri(activity, uri).toString());
                    return true;
                }
                if (MainActivity.getStore(activity).findResource(path) != null) {
                    return false;
                }
            }
            // Own-host pages that are neither redirected nor cached end up here too, along with
            // all other hosts and schemes; returning true keeps the WebView from loading them.
            MainActivity.openExternal(activity, uri);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (!"https".equals(uri.getScheme()) || !MainActivity.isOwnHost(uri.getHost())) {
                return null;
            }
            // Only GET is served locally; POST and other methods always go to the network.
            if (!"GET".equalsIgnoreCase(request.getMethod())) {
                return null;
            }
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            // 待激活版本：在主框架请求上提交为当前版本（进入试用）。
            if (request.isForMainFrame()) {
                SiteCache store = MainActivity.getStore(activity);
                boolean hasPending;
                // The first read is a quick test under the lock. The block that writes repeats the
                // read because another request thread may have promoted or cleared the pending
                // version in between.
                synchronized (store) {
                    hasPending = store.getState("pending") != null;
                }
                if (hasPending) {
                    boolean activated;
                    synchronized (store) {
                        String pending = store.getState("pending");
                        activated = pending != null && !store.isGivenUp(pending);
                        if (activated) {
                            // If the version being replaced was still on trial, a launch outcome
                            // of false is recorded for it before the switch.
                            if (store.state.optBoolean("trial")) {
                                store.recordLaunchOutcome(false);
                            }
                            // Active, trial and pending all change before a single saveState, and
                            // the active set is reloaded only after the new state is stored.
                            store.putState("active", pending);
                            store.putState("trial", Boolean.TRUE);
                            store.putState("pending", null);
                            store.saveState();
                            store.reloadActiveSet();
                        }
                    }
                    if (activated) {
                        // Action 6 is posted only once the lock is released and only when this
                        // request did the promotion.
                        MainActivity.getHandler(activity).post(new ActionDispatcher(activity, 6));
                    }
                }
            }
            // 页面脚本由本地 assets 提供。
            if (path.equals("/__app/shim.js")) {
                try {
                    return MainActivity.assetResponse(activity.getAssets().open("app/shim.js"));
                } catch (IOException e) {
                    return null;
                }
            }
            // notice.json 从不走本地缓存。
            if (path.equals("/game/fight/notice.json")) {
                return null;
            }
            SiteResource entry = MainActivity.getStore(activity).findResource(path);
            if (entry == null) {
                return null; // 未缓存：走网络
            }
            return MainActivity.serveEntry(activity, entry, path, request.isForMainFrame());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Uri uri = url == null ? null : Uri.parse(url);
            if (uri != null && MainActivity.isOwnHost(uri.getHost())) {
                MainActivity.applyPathSetting(activity, MainActivity.getPathSettings(activity).get(uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath()));
            }
            // 距上次保存超过两分钟就保存一次运行时状态。
            if (System.currentTimeMillis() - MainActivity.getLastStateSaveTime(activity) > 120000L) {
                MainActivity.saveRuntimeState(activity);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (MainActivity.isHomeResetPending(activity) && MainActivity.isHome(url)) {
                MainActivity.clearHomeResetPending(activity);
                view.clearHistory(); // 回到首页后清空历史。
            }
            MainActivity.onPageLoaded(activity, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.e("ZaldatroApp", "renderer gone, crash=" + detail.didCrash());
            if (!MainActivity.isRollbackDisabled(activity)) {
                MainActivity.getStore(activity).rollbackIfTrial("renderer gone", false);
            }
            // Returning true tells the WebView that the app handled the loss, so the process is
            // not killed; the dead WebView cannot be reused, so the activity is recreated.
            activity.recreate();
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame() && MainActivity.isOwnHost(request.getUrl().getHost()) && !MainActivity.isRollbackDisabled(activity)) {
                // The page is reloaded only when rollbackIfTrial reports that a trial version was
                // rolled back; otherwise the error is left to the WebView.
                if (MainActivity.getStore(activity).rollbackIfTrial("page error " + error.getErrorCode(), false)) {
                    MainActivity.reloadAfterRollback(activity);
                }
            }
        }
    }
