/*
 * Drives a full test run on a worker thread, or reports an unreachable server. The full run chains
 * the tester's latency phase, a download phase and an upload phase in that order. After each phase
 * it checks the tester's shared cancel flag, so no result reaches the activity once the run is
 * cancelled. Each direction's outcome is posted through the tester's UI poster.
 */
package speedtest.cloudflare;

import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

import tasks.TaskRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

import actions.ActivityCallRunnable;

/**
 * Worker-thread Runnable carried out by {@link CloudflareSpeedTester}.
 */
public final class SpeedTestRunnable implements Runnable {
    /**
     * 0 = runs the whole test (latency, download, upload), any other value =
     * tells the activity that the server could not be reached.
     */
    public final int mode;
    public final CloudflareSpeedTester tester;

    public SpeedTestRunnable(CloudflareSpeedTester tester, int mode) {
        this.mode = mode;
        this.tester = tester;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final CloudflareSpeedTester t = tester;
                final AtomicBoolean cancelled = t.cancelled;
                try {
                    if (!t.runLatencyPhase()) return;

                    TransferState download = new TransferState(true);
                    double dlMbps = t.measureSpeed(download);
                    if (cancelled.get()) return;
                    // measureSpeed returns a negative value only when the phase was rate-limited
                    // before any byte moved, so the rate-limit notice replaces the figure; the
                    // upload phase still runs afterwards.
                    if (dlMbps < 0) {
                        t.postToUi(new TransferWorker(t, download, 1));
                    } else {
                        t.postToUi(new ResultUpdater(t, dlMbps, 3));
                    }

                    TransferState upload = new TransferState(false);
                    double ulMbps = t.measureSpeed(upload);
                    if (cancelled.get()) return;
                    if (ulMbps < 0) {
                        t.postToUi(new TransferWorker(t, upload, 2));
                    } else {
                        t.postToUi(new ResultUpdater(t, ulMbps, 4));
                    }

                    t.postToUi(new ActivityCallRunnable(4, t.host));
                } catch (InterruptedException ignored) {
                    // interrupted; nothing to report
                } catch (Exception e) {
                    // Failures after a cancel are expected, because connections are torn down
                    // under the workers, so they are not reported.
                    if (!cancelled.get())
                        t.postToUi(new TaskRunnable(t, 17, e));
                } finally {
                    // Runs on every exit, including the early returns, so every connection still
                    // registered by any phase is disconnected.
                    t.disconnectAll();
                }
                return;
            }
            // Reached when the latency phase posts mode 1 after its first probe fails.
            default:
                ((SpeedTestActivity) tester.host).onConnectionFailed();
        }
    }
}
