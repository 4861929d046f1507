/*
 * Robolectric tests of MainActivity driven through Harness: how pages are served and redirected,
 * where foreign links go, back handling, the button bar, recreation, window insets, the Native
 * bridge, the mark port and per-path full screen. Each test builds its own Harness, which starts
 * the activity and waits for the first site sync before the test begins. Requests are made with
 * PageRequest and handed straight to the WebViewClient, while a ShadowWebView records loads,
 * reloads and evaluated scripts.
 */
package com.zaldatro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.PageRequest;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {

    /**
     * Reads the whole response stream as UTF-8 text.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startShowsTheBundledHomePage() throws Exception {
        Harness h = new Harness();
        assertEquals("https://arcade.example/", h.activity().webView.getUrl());
        WebResourceResponse home = h.app.client().shouldInterceptRequest(h.activity().webView,
                new PageRequest("https://arcade.example/", true));
        assertEquals("text/html", home.getMimeType());
        // The home page is requested as the main frame, so it must carry no-store, and it comes
        // from the bundled version.
        assertEquals("no-store", home.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(home).contains("<title>街机盒子</title>"));
    }

    @Test
    public void browsingServesTheActiveVersionAndRedirectsDirectories() throws Exception {
        Harness h = new Harness();
        MainWebViewClient client = (MainWebViewClient) h.app.client();
        // A directory path without a slash is overridden and reloaded with the slash, and the
        // query is kept.
        assertTrue(client.shouldOverrideUrlLoading(h.activity().webView, new PageRequest("https://arcade.example/games?x=1", true)));
        assertEquals("https://arcade.example/games/?x=1", shadowOf(h.activity().webView).getLastLoadedUrl());
        // With the slash already present the load goes ahead unchanged.
        assertFalse(client.shouldOverrideUrlLoading(h.activity().webView, new PageRequest("https://arcade.example/games/", true)));
        WebResourceResponse shim = client.shouldInterceptRequest(h.activity().webView, new PageRequest("https://arcade.example/__app/shim.js", false));
        assertEquals("application/javascript", shim.getMimeType());
        assertTrue(body(shim).contains("window.app"));
        WebResourceResponse page = client.shouldInterceptRequest(h.activity().webView, new PageRequest("https://arcade.example/search/", false));
        // The same page requested as a subresource gets no Cache-Control header.
        assertNull(page.getResponseHeaders().get("Cache-Control"));
        // A path the active version does not hold gets null, so WebView fetches it itself.
        assertNull(client.shouldInterceptRequest(h.activity().webView, new PageRequest("https://arcade.example/game/fight/notice.json", false)));
    }

    @Test
    public void linksThatNoVersionHoldsOpenInAnotherApp() throws Exception {
        Harness h = new Harness();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both a foreign host and an own-host path that no version holds are handed to another app
        // with ACTION_VIEW.
        for (String url : new String[]{"https://example.org/", "https://arcade.example/nowhere.html"}) {
            assertTrue(h.app.client().shouldOverrideUrlLoading(h.activity().webView, new PageRequest(url, true)));
            Intent started = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    @Test
    public void backGoesBackThenPressTwiceToLeave() throws Exception {
        // Turns on the back-callback dispatcher, so the test's back presses reach the callback
        // registered by bindBackGesture.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Harness h = new Harness();
        MainActivity activity = h.activity();
        Runnable back = new Runnable() {
            @Override
            public void run() {
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
            }
        };
        activity.webView.loadUrl("https://arcade.example/games/");
        h.app.run(0);
        back.run();
        h.app.run(0);
        // The first back press goes back in history to the home page.
        assertEquals("https://arcade.example/", activity.webView.getUrl());
        back.run();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms, past the 2000 ms window, disarms the exit, so the next press only shows
        // a toast again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back.run();
        assertFalse(activity.isFinishing());
        // Two toasts: one from the first press at the history's start and one from the press after
        // the window ran out.
        assertEquals(2, ShadowToast.shownToastCount());
        back.run();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonBarSearchesRefreshesAndChecksForUpdates() throws Exception {
        Harness h = new Harness();
        MainActivity activity = h.activity();
        ShadowWebView web = shadowOf(activity.webView);
        activity.buttonBar.getChildAt(0).performClick();
        assertEquals("https://arcade.example/search/", web.getLastLoadedUrl());
        h.app.run(0);
        activity.refreshButton.performClick();
        h.app.run(0);
        assertEquals(1, web.getReloadInvocations());
        // The start-up check has already stored a check time; the 5 ms sleep makes the manual
        // check's time strictly larger.
        long checked = activity.prefs.getLong("apkCheckedAt", 0);
        assertTrue(checked > 0);
        Thread.sleep(5);
        Button check = (Button) activity.buttonBar.getChildAt(2);
        assertEquals("检查更新", check.getText().toString());
        check.performClick();
        assertTrue(activity.prefs.getLong("apkCheckedAt", 0) > checked);
    }

    @Test
    public void recreatedActivityReopensThePageAtItsPosition() throws Exception {
        Harness h = new Harness();
        h.activity().webView.loadUrl("https://arcade.example/games/");
        h.app.run(0);
        h.activity().webView.scrollTo(0, 300);
        // Recreation makes a new activity, so the launcher must be pointed at it; two runs let the
        // page load and then the scroll restore happen.
        h.controller.recreate();
        h.app.activity = h.controller.get();
        h.app.run(0);
        h.app.run(0);
        assertEquals("https://arcade.example/games/", h.activity().webView.getUrl());
        assertEquals(300, h.activity().webView.getScrollY());
    }

    @Test
    public void windowInsetsPadTheContent() throws Exception {
        Harness h = new Harness();
        View root = (View) h.activity().webView.getParent();
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 60)).build();
        // The root consumes the insets and is padded 40 px at the top and 60 px at the bottom.
        assertTrue(root.dispatchApplyWindowInsets(insets).isConsumed());
        assertEquals(40, root.getPaddingTop());
        assertEquals(60, root.getPaddingBottom());
    }

    @Test
    public void pageCallsAreAnsweredThroughTheShim() throws Exception {
        Harness h = new Harness();
        ShadowWebView web = shadowOf(h.activity().webView);
        MainActivity.Native bridge = (MainActivity.Native) web.getJavascriptInterface("Native");
        bridge.call("3", "deviceInfo");
        h.app.run(0);
        String result = web.getLastEvaluatedJavascript();
        // The answer is the call id, a newline and device JSON containing the keys adid and nsum,
        // passed to window.app.result.
        assertTrue(result, result.startsWith("window.app.result(\"3\\n{") && result.contains("adid") && result.contains("nsum"));
        bridge.call("4", "nope");
        h.app.run(0);
        assertTrue(web.getLastEvaluatedJavascript().startsWith("window.app.error(\"4\\nunknown call"));
        // Pausing and resuming each send an event to the page, hidden and then shown.
        h.controller.pause();
        h.app.run(0);
        assertTrue(web.getLastEvaluatedJavascript().contains("\"hidden\""));
        h.controller.resume();
        h.app.run(0);
        assertTrue(web.getLastEvaluatedJavascript().contains("\"shown\""));
    }

    @Test
    public void markPortAnswersWellFormedMessagesOnly() throws Exception {
        Harness h = new Harness();
        RoboWebMessagePort[] ports = shadowOf(h.activity().webView).getCreatedPorts().get(0);
        RoboWebMessagePort page = ports[1];
        // Only the first message is answered; the one without a newline and the one with a
        // 13-digit id get no reply.
        page.postMessage(new WebMessage("7\nq|x"));
        page.postMessage(new WebMessage("no separator"));
        page.postMessage(new WebMessage("1234567890123\nq|x"));
        // Guard's native library is not here: its fallback answers with an empty mark.
        assertEquals(1, page.getReceivedMessages().size());
        assertEquals("7\n", page.getReceivedMessages().get(0));
    }

    @Test
    public void fullScreenIsKeptPerPathAcrossRestarts() throws Exception {
        Harness h = new Harness();
        MainActivity.Native bridge = (MainActivity.Native) shadowOf(h.activity().webView).getJavascriptInterface("Native");
        // The full-screen request is stored under the home page's path and hides the button bar at
        // once.
        bridge.post("fullscreen");
        h.app.run(0);
        assertEquals(View.GONE, h.activity().buttonBar.getVisibility());
        h.controller.pause().stop().destroy();
        Harness again = new Harness();
        // After destroy a new activity reads the saved table, so the home page opens full screen
        // again.
        assertEquals(View.GONE, again.activity().buttonBar.getVisibility());
        again.activity().webView.loadUrl("https://arcade.example/games/");
        again.app.run(0);
        // /games/ has no entry, so the bar shows again there.
        assertEquals(View.VISIBLE, again.activity().buttonBar.getVisibility());
    }
}
