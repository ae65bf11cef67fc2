/*
 * Runs a speed test in three phases and feeds each figure to the host activity. A worker thread
 * calls runLatencyPhase, then measureSpeed once for download and once for upload. measureSpeed
 * starts four TransferWorker loops that share one TransferState and samples their byte counter
 * every 200 ms. Every connection opens through openConnection, which registers it so
 * disconnectAll can break blocked reads on cancel or at phase end; closeConnection and
 * measureLatency unregister finished ones. UI updates go through postToUi, and the shared cancel
 * flag stops every loop.
 */
package speedtest.cloudflare;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tasks.TaskRunnable;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import info.ServerInfoRunnable;

/**
 * Cloudflare speed test engine.
 *
 * <p>Measures round-trip latency to Cloudflare's edge, then download and upload
 * throughput via parallel HTTP transfers to {@code speed.cloudflare.com}. UI
 * updates are posted to the main thread.
 */
public final class CloudflareSpeedTester {

    /** The speed server; the system property speedtest.base_url points it elsewhere. */
    static final String BASE_URL =
        System.getProperty("speedtest.base_url", "https://speed.cloudflare.com");
    /**
     * Worker count of each transfer phase and also the pool size, so all workers run at once.
     */
    private static final int NTHREAD = 4;
    /**
     * Upload body size, and also the middle rung of the download ladder.
     */
    static final int PARALLEL_PAYLOAD_LENGTH = 2_000_000;
    /** Payload-size ladder for a download (bytes): large → small. */
    public static final int[] PAYLOAD_SIZES =
        {5_000_000, PARALLEL_PAYLOAD_LENGTH, 1_000_000};
    /** Matches a {@code Server-Timing} "dur=" millisecond value. */
    public static final Pattern DUR =
        Pattern.compile("dur=([0-9.]+)");

    /** Executor running the parallel transfer phases; null between phases. */
    public volatile ExecutorService executor;
    public Thread thread;
    /**
     * Handler bound to the main looper; everything passed to postToUi goes through it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Cancellation flag read by all phases. */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /** Open connections, so they can be disconnected to unblock workers stuck in a read. */
    public final Set<HttpURLConnection> connections
        = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    public final ActivityHolder host;

    public CloudflareSpeedTester(ActivityHolder host) { this.host = host; }

    /** Posts {@code r} to the UI thread. */
    public void postToUi(Runnable r) {
        handler.post(new TaskRunnable(this, 18, r));
    }

    /** Closes every open connection so blocked reads return. */
    public void disconnectAll() {
        // The set is backed by a concurrent map, so iterating while workers still add or remove
        // connections does not throw; a failed disconnect is ignored so the rest are still closed.
        for (HttpURLConnection c : connections) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
        connections.clear();
    }

    /**
     * Latency phase: sequential probes for ping + jitter. Emits the ping callback
     * at the end. Returns {@code false} if the test was aborted.
     */
    public boolean runLatencyPhase() throws InterruptedException {
        final int samples = 10;
        List<Double> latencies = new ArrayList<Double>();
        try {
            // The first probe is a warm-up: its latency is discarded and only its location headers
            // are used, while its failure means the server is unreachable.
            LatencyResult first = measureLatency();
            // Surface the edge location indicators in the info box.
            final String colo = first.colo != null ? first.colo : "?";
            final String city = first.city != null ? first.city : "";
            final String country = first.country != null ? first.country : "";
            postToUi(new ServerInfoRunnable(this,
                    colo, city, country, 1));
        } catch (IOException e) {
            // Could not even reach Cloudflare.
            Log.w("CloudflareSpeedTest", "latency warm-up failed", e);
            // Mode 1 makes the activity report a failed connection; it is skipped after a cancel
            // so a stopped test shows no error.
            if (!cancelled.get()) postToUi(new SpeedTestRunnable(this, 1));
            return false;
        }

        // Up to ten samples, 50 ms apart; failed samples are skipped, so the list can hold
        // anywhere from zero to ten values.
        for (int i = 0; i < samples && !cancelled.get(); i++) {
            try {
                double l = measureLatency().latency;
                latencies.add(l);
                postToUi(new ResultUpdater(this, l, 0));
            } catch (IOException e) {
                // A single failed sample is tolerable; skip it.
            }
            // Throws InterruptedException when the worker thread is interrupted, which ends the
            // whole run in the caller.
            Thread.sleep(50);
        }

        if (cancelled.get()) return false;

        // Jitter = mean absolute difference between successive samples.
        double jitter = 0;
        // Example: samples of 20, 24 and 22 ms give differences of 4 and 2, so jitter is 6 / 2 = 3
        // ms; with one sample or none it stays 0.
        for (int i = 1; i < latencies.size(); i++) {
            jitter += Math.abs(latencies.get(i) - latencies.get(i - 1));
        }
        if (latencies.size() > 1) jitter /= (latencies.size() - 1);

        // Median ping.
        double ping = 0;
        if (!latencies.isEmpty()) {
            ArrayList<Double> sorted = new ArrayList<Double>(latencies);
            Collections.sort(sorted);
            // With ten samples mid is 5 and the median is the mean of sorted entries 4 and 5; with
            // nine it is entry 4; with none, ping stays 0.
            int mid = sorted.size() / 2;
            ping = (sorted.size() % 2 == 0)
                    ? (sorted.get(mid - 1) + sorted.get(mid)) / 2.0
                    : sorted.get(mid);
        }

        // Put the median ping and the jitter into the summary line.
        postToUi(new SummaryUpdater(this, ping, jitter));
        return true;
    }

    /**
     * One latency round-trip. Returns the measured latency (RTT minus server
     * processing) plus Cloudflare's edge indicators from response headers.
     */
    public LatencyResult measureLatency() throws IOException {
        HttpURLConnection conn = openConnection(BASE_URL + "/__down?bytes=0");
        boolean reuse = false;
        try {
            // Timing brackets only getResponseCode, which sends the request and waits for the
            // status line, so draining the body is excluded.
            long t0 = System.nanoTime();
            int rc = conn.getResponseCode();
            long t1 = System.nanoTime();
            double hotLatencyMs = (t1 - t0) / 1_000_000.0;
            // A non-200 reply becomes an IOException, so runLatencyPhase treats it like a network
            // failure.
            if (rc != 200) throw new IOException("HTTP " + rc);
            // Drain the (empty) body so the connection can be reused.
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[1024];
            try {
                while (in.read(buf) != -1) {
                    // drain
                }
            } finally {
                in.close();
            }
            // clean exchange -> keepalive
            reuse = true;
            double processingMs = parseServerTiming(conn);
            LatencyResult r = new LatencyResult();
            // Example: a measured 30 ms with a server timing of 2.5 ms gives 27.5 ms; the 0.1 ms
            // floor keeps the value positive when the timing exceeds the measured round trip.
            r.latency = Math.max(hotLatencyMs - processingMs, 0.1);
            r.colo = conn.getHeaderField("colo");
            r.city = conn.getHeaderField("city");
            r.country = conn.getHeaderField("country");
            return r;
        } finally {
            // A clean exchange is only unregistered, so the connection stays available for
            // keep-alive reuse; a non-200 reply or a timeout disconnects it.
            closeConnection(conn, reuse);
        }
    }

    /** Extracts server processing time (ms) from {@code Server-Timing} headers. */
    public static double parseServerTiming(HttpURLConnection conn) {
        // Header names are matched case-insensitively, and the status line's null key is skipped.
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) return 0;
        double total = 0;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("server-timing")) continue;
            for (String v : e.getValue()) {
                Matcher m = DUR.matcher(v);
                while (m.find()) {
                    try {
                        // Keeps the largest dur value, not the sum: dur=1.2 and dur=3.4 give 3.4;
                        // unparsable values are skipped, and no match at all gives 0.
                        total = Math.max(total, Double.parseDouble(m.group(1)));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return total;
    }

    /**
     * Parallel transfer phase (download or upload). Launches {@code NTHREAD}
     * workers until either 10 s have elapsed or 250e6 payload bytes have moved,
     * then returns the measured Mbps, or -1 if the phase was rate-limited before
     * any bytes moved.
     */
    public double measureSpeed(TransferState state)
            throws InterruptedException {
        // A fresh pool per phase, because the previous one was shut down in its finally block.
        ExecutorService exec = Executors.newFixedThreadPool(NTHREAD);
        this.executor = exec;

        // If already cancelled, abort without starting workers or a sample loop.
        if (this.cancelled.get()) {
            exec.shutdownNow();
            // Returns 0 rather than -1, so the caller's cancel check handles this case instead of
            // the rate-limit path.
            return 0;
        }

        for (int i = 0; i < NTHREAD; i++) {
            exec.execute(new TransferWorker(this, state, 0));
        }

        final long startTime = System.currentTimeMillis();
        final long maxDuration = 10_000;          // 10-second limit (per direction)
        final long maxBytes = 250_000_000L;

        // First sample taken after the 1.5 s ramp, for the ramp-free figure (see below).
        long measFirstTime = -1, measFirstBytes = 0;

        // Instantaneous throughput over a 1-second window; each sample's Mbps is
        // posted to the live speed display.
        List<long[]> samples = new ArrayList<long[]>();
        // Seeds the window with the start point, so the very first 200 ms sample already yields a
        // rate.
        samples.add(new long[]{startTime, 0});

        try {
            while (!this.cancelled.get() && !state.cancelled.get()) {
                Thread.sleep(200);
                long now = System.currentTimeMillis();
                long total = state.bytesTransferred.get();
                // Past the ramp: remember the first sample of the steady phase.
                if (measFirstTime < 0 && now - startTime >= 1_500) {
                    measFirstTime = now; measFirstBytes = total;
                }
                samples.add(new long[]{now, total});

                // Keep only the last 1 000 ms of samples. Retain at least two
                // points so the delta stays meaningful even on a very slow link
                // where fewer than five 200 ms samples have been collected.
                while (samples.size() > 2 && now - samples.get(0)[0] > 1_000) {
                    samples.remove(0);
                }

                // Example: window points at 1,000 and 2,000 ms holding 10,000,000 and 12,500,000
                // bytes give 2,500,000 bytes over 1,000 ms, which is 20 Mbps.
                long[] first = samples.get(0);
                long bytesDelta = total - first[1];
                long timeDelta = now - first[0];
                double mbps = computeMbps(bytesDelta, timeDelta);
                if (state.download) {
                    postToUi(new ResultUpdater(this, mbps, 1));
                } else {
                    postToUi(new ResultUpdater(this, mbps, 2));
                }

                // Exit on either the 10 s limit OR the byte budget.
                if (now - startTime >= maxDuration || total >= maxBytes) {
                    break;
                }
            }
        } finally {
            // The order matters: the stop flag ends the worker loops, shutdownNow interrupts
            // sleeping workers, disconnectAll breaks reads blocked on sockets, and only then is
            // the 2 s wait for termination likely to succeed.
            state.cancelled.set(true);
            exec.shutdownNow();
            disconnectAll();
            exec.awaitTermination(2, TimeUnit.SECONDS);
            this.executor = null;
        }

        long finishTime = System.currentTimeMillis();
        long elapsedMs = finishTime - startTime;
        long totalBytes = state.bytesTransferred.get();
        Log.d("CloudflareSpeedTest",
            (state.download ? "download" : "upload") + " bytes=" + totalBytes
            + " ms=" + elapsedMs + " rateLimited=" + state.rateLimited);
        // Nothing transferred and we were rate-limited => throughput unmeasurable.
        if (totalBytes == 0L && state.rateLimited) return -1.0;
        // Ramp-free steady-state rate when data moved after the ramp; otherwise the plain average.
        if (measFirstTime >= 0 && finishTime > measFirstTime && totalBytes > measFirstBytes) {
            // Example: a first steady sample at 1,600 ms with 4,000,000 bytes and a finish at
            // 10,000 ms with 25,000,000 bytes give 21,000,000 bytes over 8,400 ms, which is 20
            // Mbps.
            return computeMbps(totalBytes - measFirstBytes, finishTime - measFirstTime);
        }
        // Used when the phase ended inside the 1.5 s ramp or nothing moved after it; with no bytes
        // at all the result is 0.
        return computeMbps(totalBytes, elapsedMs);
    }

    /** Mbps for {@code bytes} per {@code elapsedMs}. */
    public static double computeMbps(long bytes, long elapsedMs) {
        // Zero or negative inputs give 0, which also avoids dividing by zero.
        if (bytes <= 0 || elapsedMs <= 0) return 0;
        double bitsPerSecond = bytes * 8.0 / (elapsedMs / 1000.0);
        return bitsPerSecond / 1_000_000.0;
    }

    /** Sleeps 500 ms (abortable) before retrying a failed transfer. */
    public void pauseBriefly(TransferState s) {
        if (s.cancelled.get() || this.cancelled.get()) return;
        try {
            // Workers pausing here are interrupted by shutdownNow at phase end, which cuts the
            // pause short.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and stops the phase, so the worker's loop ends instead
            // of retrying.
            Thread.currentThread().interrupt();
            s.cancelled.set(true);
        }
    }

    /**
     * Unregisters a finished connection. It is disconnected unless
     * {@code cleanExchange}, in which case it is left for keep-alive reuse.
     */
    public void closeConnection(HttpURLConnection c, boolean cleanExchange) {
        if (c == null) return;
        // Unregistered in every case, so disconnectAll no longer touches a connection that may be
        // reused.
        connections.remove(c);
        if (!cleanExchange) {
            c.disconnect();
        }
    }

    /**
     * Reacts to a non-200 response. A rate-limit (429) or forbidden (403) response
     * steps a download down the payload ladder where possible; otherwise the
     * phase is stopped and the Retry-After value recorded. Other non-200 codes
     * just back off briefly and retry.
     */
    public void handleHttpError(TransferState s, HttpURLConnection c, int rc,
            int failedPayloadIndex) {
        final String dir = s.download ? "download" : "upload";
        if (rc == 429 || rc == 403) {
            final String retryAfter = c.getHeaderField("Retry-After");
            int wait = -1;
            if (retryAfter != null) {
                // Only a whole number of seconds is read; any other Retry-After form leaves wait
                // at -1.
                try { wait = Integer.parseInt(retryAfter.trim()); } catch (NumberFormatException ignored) {}
            }
            // Step the download payload down the fixed ladder instead of stopping;
            // uploads keep their fixed body size.
            if (s.download && failedPayloadIndex >= 0 && failedPayloadIndex < PAYLOAD_SIZES.length - 1) {
                // Several workers can fail at the same rung together; compareAndSet lets only the
                // first move the index, so one burst advances it a single step and the others just
                // retry at the new size. Example: a 429 at index 0 moves the ladder to 2,000,000
                // bytes.
                if (s.payloadIndex.compareAndSet(failedPayloadIndex, failedPayloadIndex + 1)) {
                    Log.w("CloudflareSpeedTest", dir + " HTTP " + rc + " for "
                            + PAYLOAD_SIZES[failedPayloadIndex] + " bytes; switching to "
                            + PAYLOAD_SIZES[failedPayloadIndex + 1]);
                }
                return;
            }
            if (!s.rateLimited) {
                Log.w("CloudflareSpeedTest", dir + " HTTP " + rc
                        + " (Retry-After=" + wait + "s); stopping phase");
            }
            // retryAfter is written before the volatile rateLimited flag, so any thread that sees
            // rateLimited set also sees this wait value.
            s.retryAfter = wait;
            s.rateLimited = true;
            s.cancelled.set(true); // stop workers so the phase ends
        } else {
            Log.w("CloudflareSpeedTest", dir + " HTTP " + rc);
            pauseBriefly(s);
        }
    }

    // ------------------------------------------------------------------
    // Shared networking helpers
    // ------------------------------------------------------------------

    /** Opens and configures a connection, registering it for cancel-time disconnect. */
    public HttpURLConnection openConnection(String url) throws IOException {
        // Refusing new connections after a cancel makes retry loops fail fast into their catch
        // blocks.
        if (cancelled.get()) throw new IOException("cancelled");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);
        // Explicit: avoid gzip interference with a precisely drained body.
        conn.setRequestProperty("Accept-Encoding", "identity");
        // Registered before any request is sent, so disconnectAll can reach a connection blocked
        // in connect or read.
        connections.add(conn);
        return conn;
    }

}
