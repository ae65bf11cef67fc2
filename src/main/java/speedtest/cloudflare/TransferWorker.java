/*
 * Either runs one of the parallel transfer loops of a speed phase or tells the activity that a
 * phase was rate-limited. A transfer loop repeatedly opens a connection through the tester, moves
 * one payload and adds every byte to the shared TransferState counter that the measuring thread
 * samples. It stops when either the phase's or the tester's cancel flag is set. Non-200 replies go
 * to the tester's error handler and failed I/O to its short pause. Every connection is released
 * through closeConnection and kept for reuse only after a fully completed exchange.
 */
package speedtest.cloudflare;

import android.util.Log;

import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Worker-thread Runnable carried out by {@link CloudflareSpeedTester}.
 */
public final class TransferWorker implements Runnable {
    /**
     * 0 = runs one parallel transfer worker, 1 = reports a rate-limited
     * download, any other value = reports a rate-limited upload.
     */
    public final int mode;
    public final TransferState state;
    public final CloudflareSpeedTester tester;

    public TransferWorker(CloudflareSpeedTester tester, TransferState state, int mode) {
        this.mode = mode;
        this.tester = tester;
        this.state = state;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final TransferState s = state;
                if (s.download) {
                    byte[] buf = new byte[65536];
                    while (!s.cancelled.get() && !tester.cancelled.get()) {
                        // The payload index is re-read from the shared ladder on every request, so
                        // a step-down made by any worker applies to every worker's next download;
                        // index 0 asks for 5,000,000 bytes.
                        int payloadIndex = s.payloadIndex.get();
                        HttpURLConnection httpConnection = null;
                        boolean reuse = false;
                        try {
                            httpConnection = tester.openConnection(CloudflareSpeedTester.BASE_URL
                                    + "/__down?bytes=" + CloudflareSpeedTester.PAYLOAD_SIZES[payloadIndex]);
                            int rc = httpConnection.getResponseCode(); // sends the GET
                            if (rc != 200) {
                                // The handler may step the ladder, stop the phase or pause;
                                // continue then re-checks the flags, and reuse stays false so the
                                // connection is dropped.
                                tester.handleHttpError(s, httpConnection, rc, payloadIndex);
                                continue;
                            }
                            // Drain the payload successively.
                            InputStream in = httpConnection.getInputStream();
                            while (!s.cancelled.get()) {
                                int read = in.read(buf);
                                if (read == -1) break;
                                // Counted per read rather than per response, so the sampler sees
                                // progress inside a large payload.
                                s.bytesTransferred.addAndGet(read);
                            }
                            // A read loop left because of cancellation has not consumed the whole
                            // body, so the connection is not marked for reuse and closeConnection
                            // disconnects it.
                            if (!s.cancelled.get()) {
                                in.close();
                                reuse = true;
                            }
                        } catch (IOException e) {
                            // Failures after cancellation usually come from disconnectAll breaking
                            // this read, so they are not logged.
                            if (!s.cancelled.get()) {
                                Log.w("CloudflareSpeedTest", "download failed", e);
                            }
                            tester.pauseBriefly(s);
                        } finally {
                            tester.closeConnection(httpConnection, reuse);
                        }
                    }
                } else {
                    byte[] buf = new byte[65536];
                    while (!s.cancelled.get() && !tester.cancelled.get()) {
                        HttpURLConnection httpConnection = null;
                        boolean reuse = false;
                        try {
                            httpConnection = tester.openConnection(CloudflareSpeedTester.BASE_URL + "/__up");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setDoOutput(true);
                            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                            // Stream the body in chunks.
                            httpConnection.setFixedLengthStreamingMode(CloudflareSpeedTester.PARALLEL_PAYLOAD_LENGTH);
                            OutputStream out = httpConnection.getOutputStream();
                            // With the 65,536-byte buffer the 2,000,000-byte body goes out as 30
                            // full chunks and a final chunk of 33,920 bytes.
                            int remaining = CloudflareSpeedTester.PARALLEL_PAYLOAD_LENGTH;
                            while (remaining > 0 && !s.cancelled.get()) {
                                int n = Math.min(buf.length, remaining);
                                out.write(buf, 0, n);
                                // Counted when handed to the stream, so the live upload rate
                                // follows what this worker has written.
                                s.bytesTransferred.addAndGet(n);
                                remaining -= n;
                            }
                            if (s.cancelled.get()) {
                                // Stopped mid-body: drop the connection and end this worker.
                                return;
                            }
                            out.close();
                            int rc = httpConnection.getResponseCode();
                            if (rc != 200) {
                                // Uploads pass -1 as the payload index, so a 403 or 429 here stops
                                // the phase instead of stepping a ladder.
                                tester.handleHttpError(s, httpConnection, rc, -1);
                                continue;
                            }
                            // Drain the (small) response fully.
                            InputStream in = httpConnection.getInputStream();
                            byte[] resp = new byte[1024];
                            try {
                                while (in.read(resp) != -1) {
                                    // drain
                                }
                            } finally {
                                in.close();
                            }
                            // clean exchange -> keepalive
                            reuse = true;
                        } catch (IOException e) {
                            if (!s.cancelled.get()) {
                                Log.w("CloudflareSpeedTest", "upload failed", e);
                            }
                            tester.pauseBriefly(s);
                        } finally {
                            tester.closeConnection(httpConnection, reuse);
                        }
                    }
                }
                return;
            }
            case 1:
                SpeedTestActivity act = (SpeedTestActivity) tester.host;
                // True marks the download direction; the activity gets the wait the error handler
                // recorded, which is -1 when the header was absent or not a whole number.
                act.onRateLimited(state.retryAfter, true);
                return;
            default:
                SpeedTestActivity uact = (SpeedTestActivity) tester.host;
                // Same report for the upload direction.
                uact.onRateLimited(state.retryAfter, false);
        }
    }
}
