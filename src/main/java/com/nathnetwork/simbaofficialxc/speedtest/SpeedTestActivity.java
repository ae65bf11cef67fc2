/*
 * The speed-test screen. Opening it starts a test run on the tester's worker thread; the engine's
 * runnables write the server location, the ping, download and upload figures and their charts into
 * the public views below, and call back here when the run finishes, fails, is rate-limited or
 * can't reach the server. Leaving the screen cancels the run.
 */
package com.nathnetwork.simbaofficialxc.speedtest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.nathnetwork.simbaofficialxc.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import speedtest.cloudflare.ActivityHolder;
import speedtest.cloudflare.CloudflareSpeedTester;
import speedtest.cloudflare.SpeedTestRunnable;

/**
 * Runs a speed test and shows its results.
 */
public class SpeedTestActivity extends Activity implements ActivityHolder {
    public TextView serverInfoText;
    public TextView pingText;
    public TextView downloadText;
    public TextView uploadText;
    public TextView statusText;
    public SpeedChartView pingChart;
    public SpeedChartView downloadChart;
    public SpeedChartView uploadChart;
    public final NumberFormat numberFormat = new DecimalFormat("0.0");
    /** Server location shown in the info line; the summary appends the jitter to it. */
    public String serverLabel = "";
    public Context context;
    public CloudflareSpeedTester tester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        context = this;
        serverInfoText = findViewById(R.id.serverInfoText);
        pingText = findViewById(R.id.pingText);
        downloadText = findViewById(R.id.downloadText);
        uploadText = findViewById(R.id.uploadText);
        statusText = findViewById(R.id.statusText);
        pingChart = findViewById(R.id.pingChart);
        downloadChart = findViewById(R.id.downloadChart);
        uploadChart = findViewById(R.id.uploadChart);

        tester = new CloudflareSpeedTester(this);
        tester.thread = new Thread(new SpeedTestRunnable(tester, 0));
        tester.thread.start();
    }

    @Override
    protected void onDestroy() {
        // The flag stops every phase, the interrupt ends sleeps and waits, and disconnectAll breaks
        // reads blocked on sockets.
        tester.cancelled.set(true);
        tester.thread.interrupt();
        tester.disconnectAll();
        super.onDestroy();
    }

    /** A phase was stopped by a 403 or 429 before any byte moved; -1 means no known wait. */
    public void onRateLimited(int retryAfter, boolean download) {
        TextView v = download ? downloadText : uploadText;
        v.setText(retryAfter == -1 ? getString(R.string.speedtest_rate_limited)
                : getString(R.string.speedtest_rate_limited_retry, retryAfter));
    }

    public void onConnectionFailed() {
        statusText.setText(R.string.speedtest_connection_failed);
    }

    public void onTestFinished() {
        statusText.setText(R.string.speedtest_finished);
    }

    public void onTestFailed(Exception e) {
        statusText.setText(getString(R.string.speedtest_failed, String.valueOf(e.getMessage())));
    }
}
