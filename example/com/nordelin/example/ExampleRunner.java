package com.nordelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The host's part, and no more: Robolectric stands for the device. It starts the publisher's
 * activity, decodes any media as eight seconds of video, makes the window visible as the window
 * manager would, and runs the main looper until the ad completes or fails. The ad server is
 * reached through -Dhttp.proxyHost/-Dhttp.proxyPort; -Dpub picks the pub id.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublisherActivity.class)
                .putExtra(PublisherActivity.EXTRA_PUB_ID, System.getProperty("pub", "demo"));
        PublisherActivity activity = Robolectric.buildActivity(PublisherActivity.class, intent).setup().get();
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);

        long deadline = System.currentTimeMillis() + 60000;
        while (!activity.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Lets the last tracking requests go out.
        Thread.sleep(500);
        System.out.println(activity.done ? "[example] done" : "[example] timed out");
    }
}
