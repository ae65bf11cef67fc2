/*
 * Per-direction state shared by the four transfer workers, the measuring loop and the error
 * handler: the byte counter, the stop flag, the download payload ladder index and the rate-limit
 * outcome.
 */
package speedtest.cloudflare;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared state for one direction's parallel-transfer phase. The rate-limit
 * fields are written by the worker threads but read by the measuring thread,
 * hence volatile.
 */
public final class TransferState {
    public final boolean download;
    public final AtomicLong bytesTransferred = new AtomicLong();
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Index into the download payload ladder; it only moves forward, one step at a time.
     */
    public final AtomicInteger payloadIndex = new AtomicInteger(0);
    public volatile boolean rateLimited = false;
    public volatile int retryAfter = -1;

    public TransferState(boolean download) { this.download = download; }
}
