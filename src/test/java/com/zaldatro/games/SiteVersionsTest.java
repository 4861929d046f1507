/*
 * Tests the app's site-version updates under Robolectric by serving a site folder over local
 * HTTPS, running MainActivity.checkForUpdates, waiting for the sync, then checking SiteCache's
 * state keys (pending, good, relaunch, active) and its manifest and blob folders. A synced version
 * is only pending until a home load puts it on trial, and finishing that page keeps it. A page
 * error, a lost renderer or the app dying mid-trial rolls back to the bundled set. The later tests
 * call SiteCache directly for path rules, the fallback to bundled files, manifest checks, giving
 * up on a version and pruning.
 */
package com.zaldatro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PageRequest;
import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public final class SiteVersionsTest {
    /**
     * Served page body; its UTF-8 byte count sets the declared sizes for the v3, v4 and v5
     * manifests.
     */
    private static final String NEW_PAGE = "<title>新版</title>";
    /**
     * A fixed lowercase hex value in the form parseFiles accepts; the tests also use its
     * upper-case form and copies with letters swapped.
     */
    private static final String NEW_HASH = "a5e3a3f7d3b1c0a9b8b1d43f3c6bd1b3c8b0d1d2b5f62fdca9dd7e1a4d6f41c4";

    /** Starts the app, then runs the periodic check against a stand-in serving the site folder. */
    private static Harness syncFrom(File site) throws Exception {
        Harness h = new Harness();
        HttpsServer server = Harness.serve(site);
        try {
            MainActivity.checkForUpdates(h.activity());
            // The server must outlive the sync: the finally block stops it with delay 0, which
            // closes open exchanges without waiting, so stopping before awaitSync returned would
            // cut off downloads.
            h.awaitSync();
            return h;
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds {"v":id,"files":{path:[hash,size]}} with no escaping, e.g.
     * manifest("v2","index.html","NOT-A-HASH",20) gives
     * {"v":"v2","files":{"index.html":["NOT-A-HASH",20]}}; callers rely on that to put raw
     * backslashes into the JSON.
     */
    private static String manifest(String id, String path, String hash, long size) {
        return "{\"v\":\"" + id + "\",\"files\":{\"" + path + "\":[\"" + hash + "\"," + size + "]}}";
    }

    @Test
    public void newVersionIsSyncedTriedAndKept() throws Exception {
        Harness h = syncFrom(new File("stubs/site"));
        // run(0) makes one pass of AppLauncher.run: the main looper idles 100 ms, so the toast
        // posted by the finished sync is shown.
        h.app.run(0);
        assertNull(h.activity().store.lastFailure);
        assertEquals("网站有新版本了，刷新后就能看到", ShadowToast.getTextOfLatestToast());
        SiteCache store = h.activity().store;
        // A synced version is only recorded as pending; it is not served until a home load.
        assertEquals("2026.09.01", store.getState("pending"));
        h.activity().webView.loadUrl("https://arcade.example/");
        // This pass renders the loaded URL (onPageStarted, the main-frame intercept,
        // onPageFinished), so the intercept switches to the pending version on trial and the
        // finished page marks it good and ends the trial.
        h.app.run(0);
        assertEquals("2026.09.01", store.activeSetId);
        assertEquals("2026.09.01", store.getState("good"));
        assertFalse(store.state.optBoolean("trial"));
        // A further pass runs work posted during the previous page; only after it is the WebView
        // cache expected to be cleared.
        h.app.run(0);
        assertTrue(shadowOf(h.activity().webView).wasClearCacheCalled());
        String body = new String(h.app.client().shouldInterceptRequest(h.activity().webView,
                new PageRequest("https://arcade.example/", true)).getData().readAllBytes(), "UTF-8");
        assertTrue(body.contains("<title>街机盒子 新版</title>"));
    }

    @Test
    public void pageErrorOnTrialRollsBackAndReloadsHome() throws Exception {
        Harness h = syncFrom(new File("stubs/site"));
        MainWebViewClient client = (MainWebViewClient) h.app.client();
        // A main-frame request starts the trial even though the page is not yet finished.
        client.shouldInterceptRequest(h.activity().webView, new PageRequest("https://arcade.example/games/", true));
        assertTrue(h.activity().store.state.optBoolean("trial"));
        client.onReceivedError(h.activity().webView, new PageRequest("https://arcade.example/games/", true),
                new WebResourceError() {
                    @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND; }
                    @Override public CharSequence getDescription() { return "gone"; }
                });
        // The error rolls back at once: the bundled set is active again and the failed version is
        // remembered under relaunch.
        assertEquals(h.activity().store.bundledSetId, h.activity().store.activeSetId);
        assertEquals("2026.09.01", h.activity().store.getState("relaunch"));
        // The home reload is posted, so it takes one looper pass before the URL, cleared history
        // and the cleared reset flag can be checked.
        h.app.run(0);
        assertEquals("https://arcade.example/", h.activity().webView.getUrl());
        assertTrue(shadowOf(h.activity().webView).wasClearHistoryCalled());
        assertFalse(MainActivity.isHomeResetPending(h.activity()));
    }

    @Test
    public void lostRendererOnTrialRollsBack() throws Exception {
        Harness h = syncFrom(new File("stubs/site"));
        MainActivity before = h.activity();
        MainWebViewClient client = (MainWebViewClient) h.app.client();
        client.shouldInterceptRequest(before.webView, new PageRequest("https://arcade.example/", true));
        // Returning true tells the WebView the app handled the lost renderer, so the process is
        // not killed.
        assertTrue(client.onRenderProcessGone(before.webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(before.store.bundledSetId, before.store.activeSetId);
        assertEquals("2026.09.01", before.store.getState("relaunch"));
    }

    @Test
    public void versionLeftOnTrialCountsAsACrashAtTheNextStart() throws Exception {
        Harness h = syncFrom(new File("stubs/site"));
        // Each round leaves the trial open and builds a fresh activity, as a restart would. Round
        // 1: hard becomes 1 and the version stays pending for another try. Round 2: hard becomes
        // 2, pending is cleared and the version is given up.
        for (int start = 1; start <= 2; start++) {
            // The page never finishes loading: the app dies with the new version on trial.
            h.app.client().shouldInterceptRequest(h.app.webView(), new PageRequest(MainActivity.HOME, true));
            assertTrue(h.activity().store.state.optBoolean("trial"));
            h.app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            SiteCache store = h.activity().store;
            assertEquals(start, store.state.getJSONObject("tries").getJSONObject("2026.09.01").getInt("hard"));
            assertEquals(store.bundledSetId, store.activeSetId);
            assertEquals(start == 1 ? "2026.09.01" : null, store.getState("pending"));
        }
        assertTrue(h.activity().store.isGivenUp("2026.09.01"));
    }

    @Test
    public void rollbackAtTheEndOfASyncKeepsTheNewVersion() throws Exception {
        Harness h = syncFrom(new File("stubs/site"));
        SiteCache store = h.activity().store;
        // Puts 2026.09.01 on trial so that a rollback can happen while the next sync runs.
        h.app.client().shouldInterceptRequest(h.app.webView(), new PageRequest(MainActivity.HOME, true));
        byte[] page = NEW_PAGE.getBytes("UTF-8");
        // A valid v3 set: the declared hash is the page's real SHA-256 digest and the size its
        // byte count.
        final File site = Harness.site("game/app-manifest.json", manifest("v3", "index.html",
                ApkUpdater.toHex(MessageDigest.getInstance("SHA-256").digest(page)), page.length), "index.html", NEW_PAGE);
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        HttpsServer server = Harness.serve(site);
        // The file is served only once the test lets it go.
        server.createContext("/index.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                new SiteServer(site).handle(exchange);
            }
        });
        try {
            MainActivity.checkForUpdates(h.activity());
            assertTrue(requested.await(15, TimeUnit.SECONDS));
            // The version on trial fails while the sync finishes: the rollback holds the store until the sync waits for it.
            synchronized (store) {
                release.countDown();
                // Succeeds once some thread is BLOCKED on a monitor with syncFromServer as its
                // innermost frame, i.e. the sync has finished downloading and waits for the store
                // lock held here.
                Harness.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                            if (thread.getKey().getState() == Thread.State.BLOCKED
                                    && thread.getValue()[0].getMethodName().equals("syncFromServer")) return true;
                        }
                        return false;
                    }
                });
                // True because a trial was active; the sync, unblocked after this, must still
                // record v3.
                assertTrue(store.rollbackIfTrial("page error", false));
            }
            h.awaitSync();
        } finally {
            server.stop(0);
        }
        assertEquals("v3", store.getState("pending"));
        // The new manifest is saved under its version id in setDir.
        assertTrue(new File(store.setDir, "v3.json").isFile());
    }

    @Test
    public void badManifestsAndFilesLeaveTheVersionInUse() throws Exception {
        // Each row is a file list for Harness.site, given as path and content pairs. v2 has a
        // malformed hash and v3 a path with "..". v4 declares one byte more than the served page.
        // v5 declares the page's exact size, yet the test still expects it to be rejected.
        String[][] sites = {
                {"game/app-manifest.json", manifest("v2", "index.html", "NOT-A-HASH", 20)},
                {"game/app-manifest.json", manifest("v3", "../index.html", NEW_HASH, 20)},
                {"game/app-manifest.json", manifest("v4", "index.html", NEW_HASH, NEW_PAGE.getBytes("UTF-8").length + 1), "index.html", NEW_PAGE},
                {"game/app-manifest.json", manifest("v5", "index.html", NEW_HASH, NEW_PAGE.getBytes("UTF-8").length), "index.html", NEW_PAGE},
        };
        for (String[] files : sites) {
            Harness h = syncFrom(Harness.site(files));
            SiteCache store = h.activity().store;
            // The failure text is passed as the assertion message, so a wrong reason shows in the
            // report.
            assertTrue(store.lastFailure, store.lastFailure.contains("bad entry") || store.lastFailure.contains("mismatch"));
            assertNull(store.getState("pending"));
            assertEquals(store.bundledSetId, store.activeSetId);
            // A rejected sync must not leave any downloaded blob behind.
            assertEquals(0, store.blobDir.list().length);
            // Tears the activity down before the next site gets a fresh Harness.
            h.controller.pause().stop().destroy();
        }
    }

    @Test
    public void pathRules() throws Exception {
        // Worked cases: "/" maps to index.html, a trailing slash appends index.html, a path
        // without one is kept, and a path lacking the leading slash or containing ".." maps to
        // null.
        assertEquals("index.html", SiteCache.toAssetPath("/"));
        assertEquals("games/index.html", SiteCache.toAssetPath("/games/"));
        assertEquals("games", SiteCache.toAssetPath("/games"));
        assertNull(SiteCache.toAssetPath("games/"));
        assertNull(SiteCache.toAssetPath("/a/../b"));
        SiteCache store = new Harness().activity().store;
        // A redirect is needed only for a folder named without its trailing slash; an unknown path
        // needs none.
        assertTrue(store.needsIndexRedirect("/games"));
        assertFalse(store.needsIndexRedirect("/games/"));
        assertFalse(store.needsIndexRedirect("/nothing"));
        assertNull(store.findResource("/nothing.html"));
        // Bundled files are found under the site/ asset prefix.
        assertEquals("site/games/index.html", store.findResource("/games/").assetPath);
    }

    @Test
    public void missingBlobFallsBackToTheBundledFile() throws Exception {
        SiteCache store = new Harness().activity().store;
        // A manifest and its blob written straight to disk, then made active.
        SiteCache.writeFileSync(new File(store.setDir, "v9.json"), manifest("v9", "index.html", NEW_HASH, 20).getBytes("UTF-8"));
        File blob = new File(store.blobDir, NEW_HASH);
        SiteCache.writeFileSync(blob, "x".getBytes("UTF-8"));
        store.putState("active", "v9");
        store.reloadActiveSet();
        // The blob is served as it is, though its one byte differs from the declared size of 20.
        assertEquals(blob, store.findResource("/").file);
        blob.delete();
        // Once the blob is gone, the lookup falls back to the bundled asset for the same path.
        assertEquals("site/index.html", store.findResource("/").assetPath);
    }

    @Test
    public void rejectedManifestEntries() throws Exception {
        // Rejected paths: a leading slash, "..", and a backslash (the Java literal gives a\\b.js
        // in the JSON, which parses to a\b.js).
        for (String path : new String[]{"/abs.html", "a..b.js", "a\\\\b.js"}) {
            try {
                SiteCache.parseFiles(new JSONObject(manifest("v", path, NEW_HASH, 1)));
                fail(path);
            } catch (IOException expected) {
            }
        }
        try {
            SiteCache.parseFiles(new JSONObject(manifest("v", "a.js", NEW_HASH.toUpperCase(), 1)));
            fail("upper-case hash");
        } catch (IOException expected) {
        }
    }

    @Test
    public void repeatedFailuresGiveAVersionUp() throws Exception {
        // Each failure rolls active back to good, so active is set to the version again before
        // every call. With false the third failure gives v2 up; with true the second gives v3 up.
        SiteCache store = new Harness().activity().store;
        store.putState("good", "v1");
        store.putState("active", "v2");
        store.recordLaunchOutcome(false);
        assertEquals("v2", store.getState("relaunch"));
        assertEquals("v1", store.getState("active"));
        store.putState("active", "v2");
        store.recordLaunchOutcome(false);
        assertFalse(store.isGivenUp("v2"));
        store.putState("active", "v2");
        store.recordLaunchOutcome(false);
        assertTrue(store.isGivenUp("v2"));
        store.putState("active", "v3");
        store.recordLaunchOutcome(true);
        store.putState("active", "v3");
        store.recordLaunchOutcome(true);
        assertTrue(store.isGivenUp("v3"));
    }

    @Test
    public void pruneKeepsOnlyWhatTheStateNames() throws Exception {
        SiteCache store = new Harness().activity().store;
        String kept = NEW_HASH;
        // Replacing letters keeps each value lowercase hex but gives three distinct blob names.
        String partial = NEW_HASH.replace('a', 'b');
        String dropped = NEW_HASH.replace('a', 'c');
        SiteCache.writeFileSync(new File(store.setDir, "v1.json"), manifest("v1", "a.js", kept, 1).getBytes("UTF-8"));
        SiteCache.writeFileSync(new File(store.setDir, "v2.part.json"), manifest("v2", "a.js", partial, 1).getBytes("UTF-8"));
        SiteCache.writeFileSync(new File(store.setDir, "v0.json"), manifest("v0", "a.js", dropped, 1).getBytes("UTF-8"));
        for (String hash : new String[]{kept, partial, dropped}) {
            SiteCache.writeFileSync(new File(store.blobDir, hash), new byte[1]);
        }
        SiteCache.writeFileSync(new File(store.tmpDir, "x.part"), new byte[1]);
        store.putState("good", "v1");
        store.putState("partial", "v2");
        // Expected result: blobs named by the good set (v1) and the partial set (v2.part.json)
        // stay, the unnamed v0 manifest and its blob go, and tmpDir is emptied.
        store.pruneUnused();
        assertTrue(new File(store.blobDir, kept).isFile());
        assertTrue(new File(store.blobDir, partial).isFile());
        assertFalse(new File(store.blobDir, dropped).exists());
        assertFalse(new File(store.setDir, "v0.json").exists());
        assertEquals(0, store.tmpDir.list().length);
    }
}
