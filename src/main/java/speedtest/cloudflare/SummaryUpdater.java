/*
 * Replaces the ping text with the median of the latency samples and rebuilds the server info line
 * from the activity's stored label plus the formatted jitter, so running it again never stacks
 * jitter parts.
 */
package speedtest.cloudflare;

import com.nathnetwork.simbaofficialxc.R;
import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

/**
 * Shows the final median ping and the jitter in the activity.
 */
public final class SummaryUpdater implements Runnable {
    public final double pingMs;
    public final double jitterMs;
    public final CloudflareSpeedTester tester;

    public SummaryUpdater(CloudflareSpeedTester tester, double pingMs, double jitterMs) {
        this.tester = tester;
        this.pingMs = pingMs;
        this.jitterMs = jitterMs;
    }

    @Override
    public void run() {
        SpeedTestActivity a = (SpeedTestActivity) tester.host;
        // Overwrites the last live sample shown during the latency phase.
        a.pingText.setText(a.numberFormat.format(pingMs) + " ms");
        // The summary label's prefix plus the jitter part.
        a.serverInfoText.setText(a.serverLabel + "  \u2022  "
                + a.context.getString(R.string.speedtest_jitter, a.numberFormat.format(jitterMs)));
    }
}
