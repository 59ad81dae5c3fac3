/*
 * Prepares each Robolectric test with a local ad server on a free port. The server serves a fresh
 * copy of the sample documents from a temporary folder, and the proxy system properties route the
 * SDK's http requests for any host to it. The SDK runs in a visible activity, and each listener
 * callback is recorded as a short string in events. Tests wait for conditions by driving the main
 * looper while background threads work. Subclasses create managers with newAdManager, may add
 * documents before loading, and check traffic with requested or requestCount.
 */
package com.nordelin.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewRootImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import adserver.AdServer;

/**
 * Runs the ad server stand-in on a copy of its sample documents, reached through the proxy
 * settings, and hosts the SDK in an activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestBase {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Recreated empty for each test, so documents written by one test never reach another.
     */
    protected File documents;
    protected AdServer server;
    protected Activity activity;
    /**
     * Synchronized, so it can be read and appended to from more than one thread.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        documents = temporaryFolder.newFolder("documents");
        Path samples = Paths.get("stubs/adserver/documents");
        // Files.walk lists a directory before its contents, so each folder is created before files
        // are copied into it.
        try (Stream<Path> files = Files.walk(samples)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // For example, stubs/adserver/documents/demo.xml becomes documents/demo.xml.
                Path target = documents.toPath().resolve(samples.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // Port 0 lets the system pick a free port, and getPort reads back the one chosen.
        server = new AdServer(0, documents);
        // The properties must be set before the SDK opens any connection, so this runs before the
        // activity is built.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        activity = show(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * The window manager's part: it tells a started activity's window that it is visible.
     */
    protected static <T extends Activity> T show(T activity) {
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Runs the main-thread work queued by the visibility change before the activity is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void writeDocument(String name, String content) throws Exception {
        Files.write(new File(documents, name).toPath(), content.getBytes("UTF-8"));
    }

    protected AdManager newAdManager(String pubId) {
        AdManager adManager = new AdManager(activity, pubId);
        adManager.setAdListener(new RecordingListener());
        return adManager;
    }

    /**
     * Runs the main looper, moving its clock on by step each round, while background tasks work.
     */
    protected void runUntil(Callable<Boolean> condition, Duration step) throws Exception {
        // Wall-clock limit of 20 s, independent of the looper clock that idleFor advances.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; events: " + events + "; requests: " + server.requests());
            }
            // Moves the looper clock on by step and runs whatever falls due; Duration.ZERO only
            // runs work that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // Real sleep, giving background threads such as network requests time to finish
            // between rounds.
            Thread.sleep(20);
        }
    }

    protected void runUntilEvent(String event) throws Exception {
        runUntil(() -> events.contains(event), Duration.ofMillis(50));
    }

    /**
     * Counts each recorded URL that contains part as a substring; for example, two hits on
     * /track/inview give 2.
     */
    protected int requestCount(String part) {
        int count = 0;
        for (String request : server.requests()) {
            count += request.contains(part) ? 1 : 0;
        }
        return count;
    }

    protected boolean requested(String part) {
        return requestCount(part) > 0;
    }

    /**
     * Each callback appends one lowercase name, which runUntilEvent matches exactly.
     */
    protected class RecordingListener implements AdListener {
        @Override public void onReadyToPlayAd() { events.add("ready"); }
        @Override public void onPlayingAd() { events.add("playing"); }
        @Override public void onCompletionAd() { events.add("completion"); }
        @Override public void onClickAd() { events.add("click"); }
        @Override public void onUnmuteAd() { events.add("unmute"); }
        @Override public void onMuteAd() { events.add("mute"); }
        @Override public void onCloseAd() { events.add("close"); }
        @Override public void onReplayAd() { events.add("replay"); }
        /**
         * For example, failed:NO_AD.
         */
        @Override public void onFailedToPlayAd(ErrorCode error) { events.add("failed:" + error.name()); }
        @Override public void onStartAd() { events.add("start"); }
    }
}
