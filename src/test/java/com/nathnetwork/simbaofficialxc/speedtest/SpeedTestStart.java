/*
 * The app's start here: opens SpeedTestActivity under Robolectric, its host on these machines,
 * against the speed server that -Dspeedtest.base_url names, runs the main looper until the test
 * run ends and prints the screen. Not part of the test suite:
 * mvn test -Dtest=SpeedTestStart -Dspeedtest.base_url=http://127.0.0.1:8080
 */
package com.nathnetwork.simbaofficialxc.speedtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestStart {

    /** Runs what the workers post to the main looper until {@code done} holds; fails after 60 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws InterruptedException {
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        idleUntil(() -> a.statusText.length() > 0);
        System.out.println(a.serverInfoText.getText() + "\nPing " + a.pingText.getText()
                + "\nDownload " + a.downloadText.getText() + "\nUpload " + a.uploadText.getText()
                + "\n" + a.statusText.getText());
    }
}
