/*
 * Main-thread Runnable that calls the speed-test activity when a test run ends.
 */
package actions;

import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

import speedtest.cloudflare.ActivityHolder;

/**
 * Calls back into the activity that hosts a speed test.
 */
public final class ActivityCallRunnable implements Runnable {
    /**
     * 4 = tells the activity that the test finished.
     */
    public final int mode;
    public final ActivityHolder host;

    public ActivityCallRunnable(int mode, ActivityHolder host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 4:
                ((SpeedTestActivity) host).onTestFinished();
                return;
        }
    }
}
