/*
 * Main-thread Runnable of a speed test: runs what the tester posts to the UI, or hands an
 * exception from the test run to the activity. Nothing reaches the screen once the test is
 * cancelled.
 */
package tasks;

import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

import speedtest.cloudflare.CloudflareSpeedTester;

/**
 * UI-thread Runnable posted by {@link CloudflareSpeedTester}.
 */
public final class TaskRunnable implements Runnable {
    /**
     * 17 = reports the exception {@code arg} to the activity, any other value = runs the
     * Runnable {@code arg}.
     */
    public final int mode;
    public final CloudflareSpeedTester owner;
    public final Object arg;

    public TaskRunnable(CloudflareSpeedTester owner, int mode, Object arg) {
        this.mode = mode;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (mode) {
            case 17:
                ((SpeedTestActivity) owner.host).onTestFailed((Exception) arg);
                return;
            default:
                // Updates still queued when the screen is left are dropped.
                if (!owner.cancelled.get()) ((Runnable) arg).run();
        }
    }
}
