/*
 * Writes one measured value into the activity's ping, download or upload text, formatted with the
 * activity's number format and suffixed with its unit. The live modes also append the value to the
 * matching chart. The final modes only replace the text, so the chart keeps its last live sample.
 */
package speedtest.cloudflare;

import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

/**
 * Posts a measured value to the activity's result views.
 */
public final class ResultUpdater implements Runnable {
    /**
     * 0 = live ping sample, 1 = live download speed, 2 = live upload speed
     * (each also fed to its chart), 3 = final download figure, any other
     * value = final upload figure.
     */
    public final int mode;
    public final double value;
    public final CloudflareSpeedTester tester;

    public ResultUpdater(CloudflareSpeedTester tester, double value, int mode) {
        this.mode = mode;
        this.tester = tester;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            // Sent once per latency sample; the summary later overwrites this text with the
            // median.
            case 0:
                SpeedTestActivity pa = (SpeedTestActivity) tester.host;
                pa.pingText.setText(pa.numberFormat.format(value) + " ms");
                pa.pingChart.addValue(value);
                return;
            case 1:
                SpeedTestActivity da = (SpeedTestActivity) tester.host;
                da.downloadText.setText(da.numberFormat.format(value) + " Mbps");
                da.downloadChart.addValue(value);
                return;
            case 2:
                SpeedTestActivity ua = (SpeedTestActivity) tester.host;
                ua.uploadText.setText(ua.numberFormat.format(value) + " Mbps");
                ua.uploadChart.addValue(value);
                return;
            // The final figure is the ramp-free or average rate from measureSpeed, so it can
            // differ from the last live window value shown just before it.
            case 3:
                SpeedTestActivity fda = (SpeedTestActivity) tester.host;
                fda.downloadText.setText(fda.numberFormat.format(value) + " Mbps");
                return;
            default:
                SpeedTestActivity fua = (SpeedTestActivity) tester.host;
                fua.uploadText.setText(fua.numberFormat.format(value) + " Mbps");
        }
    }
}
