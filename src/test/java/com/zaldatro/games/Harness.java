package com.zaldatro.games;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AppLauncher;
import stubs.SiteServer;

// Starts the app as its launcher does, with the WebView's stand-in playing the renderer.
final class Harness {
    final ActivityController<MainActivity> controller;
    final AppLauncher app = new AppLauncher();

    Harness() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.activity = controller.get();
        app.run(0);
        // The first periodic check starts a site sync; let it end before a test looks at the store.
        awaitSync();
    }

    void awaitSync() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.activity.siteSync.isDone();
            }
        });
    }

    MainActivity activity() {
        return app.activity;
    }

    /** A site folder for the site server's stand-in: path, content, path, content… */
    static File site(String... files) throws Exception {
        File root = java.nio.file.Files.createTempDirectory("site").toFile();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(root, files[i]);
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), files[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return root;
    }

    static HttpsServer serve(File folder) throws Exception {
        return SiteServer.start(folder, System.getProperty("stub.keystore"), System.getProperty("stub.pass"));
    }

    /** Runs the main looper until done says so; background threads work meanwhile. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
