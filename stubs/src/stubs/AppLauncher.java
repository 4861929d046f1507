// Stand-in for Android's launcher and the WebView's renderer, which Robolectric (the host here) lacks.
// It starts MainActivity with the launcher's intent, hands each URL that the app loads to the app's own
// MainWebViewClient, follows the URLs given as link taps, and prints what a user would see.
// Run: mvn -q test -Dtest=AppLauncher -Dlaunch.urls="https://arcade.example/games" -Dlaunch.seconds=3
//      (-Dlaunch.site=stubs/site also serves that folder as https://arcade.example through SiteServer)
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsServer;
import com.zaldatro.games.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class AppLauncher {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    public MainActivity activity;
    private int reloads;
    private int backs;
    private int toasts;
    private int dialogs;

    @Test
    public void launch() throws Exception {
        String site = System.getProperty("launch.site", "");
        HttpsServer server = site.isEmpty() ? null : SiteServer.start(new File(site),
                System.getProperty("stub.keystore"), System.getProperty("stub.pass"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.zaldatro.games", MainActivity.class.getName());
            activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            long seconds = Long.parseLong(System.getProperty("launch.seconds", "3"));
            run(seconds);
            for (String url : System.getProperty("launch.urls", "").trim().split("\\s+")) {
                if (url.isEmpty()) continue;
                System.out.println("tap: " + url);
                if (!client().shouldOverrideUrlLoading(webView(), new PageRequest(url, true))) {
                    webView().loadUrl(url);
                }
                run(seconds);
            }
        } finally {
            if (server != null) server.stop(0);
        }
    }

    public WebView webView() {
        return activity.webView;
    }

    public WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** Runs the main looper for the given seconds, rendering what the app loads and printing what it shows. */
    public void run(long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowWebView web = shadowOf(webView());
            String loaded = web.getLastLoadedUrl();
            if (loaded != null) {
                // Taken, so that the next load of the same URL is seen too.
                ReflectionHelpers.setField(web, "lastUrl", null);
                web.pushEntryToHistory(loaded);
                render(loaded);
            } else if (web.getReloadInvocations() != reloads || web.getGoBackInvocations() != backs) {
                render(webView().getUrl());
            }
            reloads = web.getReloadInvocations();
            backs = web.getGoBackInvocations();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("intent: " + started.getAction() + " " + started.getData());
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogs < shown.size(); dialogs++) {
                if (shown.get(dialogs) instanceof AlertDialog) {
                    AlertDialog dialog = (AlertDialog) shown.get(dialogs);
                    System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** What the WebView does for one page: the client's callbacks and the main-frame request. */
    public void render(String url) throws Exception {
        WebViewClient client = client();
        client.onPageStarted(webView(), url, null);
        WebResourceResponse response = client.shouldInterceptRequest(webView(), new PageRequest(url, true));
        if (response == null) {
            System.out.println("page: " + url + " (not served by the app: from the network)");
        } else {
            String body = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
            Matcher title = TITLE.matcher(body);
            System.out.println("page: " + url + " [" + response.getMimeType() + "] "
                    + (title.find() ? title.group(1) : "(no title)"));
        }
        client.onPageFinished(webView(), url);
    }
}
