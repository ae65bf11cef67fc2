/*
 * The speed-test screen's run, unreachable server, rate limit, stop and failure report, run by the
 * activity against the stand-in speed server from stubs/, plus the HTTP error rules that the rate
 * limit rests on.
 */
package com.nathnetwork.simbaofficialxc.speedtest;

import static com.nathnetwork.simbaofficialxc.speedtest.SpeedTestStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nathnetwork.simbaofficialxc.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import speedtest.cloudflare.CloudflareSpeedTester;
import speedtest.cloudflare.TransferState;
import speedtest.cloudflare.TransferWorker;
import stubs.SpeedServer;
import tasks.TaskRunnable;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
    /**
     * One server is shared by every test in the class, because the engine reads its address only
     * once; resetServer puts its settings back before each test.
     */
    static final SpeedServer server;

    static {
        // Set before the engine's class is loaded, which reads the setting once.
        try {
            // Port 0 lets the system pick a free port, and url() reports the port that was
            // actually bound.
            server = new SpeedServer(0);
        } catch (IOException e) {
            // A checked exception can't leave a static initializer, so it is wrapped; the class
            // then fails to load and every test errors.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("speedtest.base_url", server.url());
    }

    @Before
    public void resetServer() {
        // Removes the size limit and the request budget, and restarts the count so a budget
        // applies from this test's first request.
        server.largestDownload = Long.MAX_VALUE;
        server.requestBudget = Integer.MAX_VALUE;
        server.requests.set(0);
    }

    static SpeedTestActivity runToEnd() throws InterruptedException {
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // statusText only gets text from the finish, connection-failed or failure callbacks, so
        // non-empty text marks the end of the run; meanwhile idleUntil runs the updates the
        // workers post.
        idleUntil(() -> a.statusText.length() > 0);
        return a;
    }

    @Test
    public void runShowsLocationPingSpeedsAndFinish() throws InterruptedException {
        SpeedTestActivity a = runToEnd();
        assertEquals(a.getString(R.string.speedtest_finished), a.statusText.getText().toString());

        List<Double> pings = a.pingChart.values;
        // The chart holds 10 samples, and the ping text shows their median: with an even count,
        // the mean of sorted indices 4 and 5, e.g. 2.0 and 3.0 give "2.5 ms".
        assertEquals(10, pings.size());
        List<Double> sorted = new ArrayList<Double>(pings);
        Collections.sort(sorted);
        assertEquals(a.numberFormat.format((sorted.get(4) + sorted.get(5)) / 2) + " ms",
                a.pingText.getText().toString());
        double jitter = 0;
        // Jitter is the mean absolute change between consecutive pings in arrival order, which is
        // 9 steps for 10 pings: e.g. 1, 3, 2 gives (2 + 1) / 2 = 1.5.
        for (int i = 1; i < pings.size(); i++) jitter += Math.abs(pings.get(i) - pings.get(i - 1));
        // The location comes from the server's colo, city and country headers, and the summary
        // appends two spaces, a bullet, two spaces and the jitter.
        assertEquals("LCL, Loopback, ZZ  \u2022  Jitter " + a.numberFormat.format(jitter / 9) + " ms",
                a.serverInfoText.getText().toString());

        assertFalse(a.downloadChart.values.isEmpty());
        assertFalse(a.uploadChart.values.isEmpty());
        // DecimalFormat("0.0") follows the default locale, so the decimal separator may be a dot
        // or a comma, with exactly one digit after it.
        assertTrue(a.downloadText.getText().toString().matches("\\d+[.,]\\d Mbps"));
        assertTrue(a.uploadText.getText().toString().matches("\\d+[.,]\\d Mbps"));
    }

    @Test
    public void failedFirstProbeReportsConnectionFailure() throws InterruptedException {
        // With a zero budget the first latency probe already gets 429, so the run ends as a
        // connection failure and no ping is charted.
        server.requestBudget = 0;
        SpeedTestActivity a = runToEnd();
        assertEquals(a.getString(R.string.speedtest_connection_failed), a.statusText.getText().toString());
        assertTrue(a.pingChart.values.isEmpty());
    }

    @Test
    public void rateLimitedPhaseShowsNoticeAndUploadStillRuns() throws InterruptedException {
        // Every download size is refused with 403 and no Retry-After: the ladder runs out.
        server.largestDownload = 0;
        SpeedTestActivity a = runToEnd();
        assertEquals(a.getString(R.string.speedtest_rate_limited), a.downloadText.getText().toString());
        assertTrue(a.uploadText.getText().toString().matches("\\d+[.,]\\d Mbps"));
        // A refused phase does not stop the run: the upload still runs, and the run ends with the
        // normal finish status.
        assertEquals(a.getString(R.string.speedtest_finished), a.statusText.getText().toString());

        // The budget covers the 11 latency probes; every transfer then gets 429 with Retry-After.
        // Upload bytes count as they are written, so the upload still shows a figure.
        resetServer();
        // resetServer clears the first run's request count, so this budget of 11 counts only the
        // second run's requests.
        server.requestBudget = 11;
        a = runToEnd();
        // 30 is the server's default Retry-After.
        String notice = a.getString(R.string.speedtest_rate_limited_retry, 30);
        assertEquals(notice, a.downloadText.getText().toString());
        assertTrue(a.uploadText.getText().toString().matches("\\d+[.,]\\d Mbps"));
        assertEquals(a.getString(R.string.speedtest_finished), a.statusText.getText().toString());

        // An upload stopped before any byte moved is reported the same way.
        TransferState up = new TransferState(false);
        up.retryAfter = 30;
        // The test asserts without idling the looper afterwards, so the notice must already be on
        // screen when run returns.
        new TransferWorker(a.tester, up, 2).run();
        assertEquals(notice, a.uploadText.getText().toString());
    }

    @Test
    public void leavingTheScreenStopsTheTest() throws InterruptedException {
        ActivityController<SpeedTestActivity> c =
                Robolectric.buildActivity(SpeedTestActivity.class).setup();
        SpeedTestActivity a = c.get();
        // Waiting for the first download sample means the screen is left in the middle of the
        // download phase.
        idleUntil(() -> !a.downloadChart.values.isEmpty());
        // Driving the lifecycle to destroy runs onDestroy, which sets the cancel flag, interrupts
        // the worker and disconnects open connections.
        c.pause().stop().destroy();
        assertTrue(a.tester.cancelled.get());
        // The join is bounded, so a worker that ignores the cancellation fails on isAlive instead
        // of hanging the test.
        a.tester.thread.join(5000);
        assertFalse(a.tester.thread.isAlive());
        assertTrue(a.tester.connections.isEmpty());

        String download = a.downloadText.getText().toString();
        int samples = a.downloadChart.values.size() + a.uploadChart.values.size();
        // Updates that workers posted before they stopped are now run, but TaskRunnable drops them
        // because of the flag, so the text, the sample counts and the empty status stay as they
        // were.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(download, a.downloadText.getText().toString());
        assertEquals(samples, a.downloadChart.values.size() + a.uploadChart.values.size());
        assertEquals("", a.statusText.getText().toString());
    }

    @Test
    public void failureInTheRunIsShown() throws InterruptedException {
        server.requestBudget = 0;
        // The run has already ended here, so the failure report must replace the status the run
        // left behind.
        SpeedTestActivity a = runToEnd();
        // Mode 17 hands the exception to onTestFailed, which puts its message into the status
        // text.
        a.tester.postToUi(new TaskRunnable(a.tester, 17, new IllegalStateException("boom")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.speedtest_failed, "boom"), a.statusText.getText().toString());
    }

    @Test
    public void httpErrorsStepTheLadderStopThePhaseOrRetry() throws IOException {
        // No host is needed, because handleHttpError is called directly and nothing is shown on a
        // screen.
        CloudflareSpeedTester t = new CloudflareSpeedTester(null);
        server.largestDownload = 0;
        // The budget is checked before the size limit: the first request counts within the budget
        // and gets 403 for bytes=1; the second is over the budget and gets 429 with Retry-After,
        // even though its size is allowed.
        server.requestBudget = 1;
        HttpURLConnection forbidden = (HttpURLConnection) new URL(server.url() + "/__down?bytes=1").openConnection();
        assertEquals(403, forbidden.getResponseCode());
        HttpURLConnection limited = (HttpURLConnection) new URL(server.url() + "/__down?bytes=0").openConnection();
        assertEquals(429, limited.getResponseCode());

        // A burst of failures at one rung moves the download ladder a single step.
        TransferState down = new TransferState(true);
        t.handleHttpError(down, limited, 429, 0);
        t.handleHttpError(down, limited, 429, 0);
        // Both failures give rung 0, so the index moves from 0 to 1 once rather than to 2, and the
        // phase goes on.
        assertEquals(1, down.payloadIndex.get());
        assertFalse(down.rateLimited);
        assertFalse(down.cancelled.get());

        // On the last rung the phase stops with the server's wait.
        t.handleHttpError(down, limited, 429, 2);
        assertTrue(down.rateLimited);
        // The wait is the Retry-After header that the server set on the 429 reply.
        assertEquals(30, down.retryAfter);
        assertTrue(down.cancelled.get());

        // An upload has no ladder; without Retry-After the wait is unknown.
        TransferState up = new TransferState(false);
        t.handleHttpError(up, forbidden, 403, -1);
        assertTrue(up.rateLimited);
        // The 403 reply has no Retry-After header.
        assertEquals(-1, up.retryAfter);

        // Any other status only pauses before the retry.
        TransferState other = new TransferState(true);
        // This connection does carry a Retry-After header, so it is the status, not the header,
        // that decides between stopping and retrying.
        t.handleHttpError(other, limited, 500, 0);
        assertEquals(0, other.payloadIndex.get());
        assertFalse(other.rateLimited);
        assertFalse(other.cancelled.get());
    }
}
