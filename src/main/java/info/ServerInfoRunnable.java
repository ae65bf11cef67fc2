/*
 * Shows the location of the speed server that answered the first latency probe. The label is kept
 * in the activity, so the summary can later rebuild the line with the jitter appended.
 */
package info;

import com.nathnetwork.simbaofficialxc.speedtest.SpeedTestActivity;

import speedtest.cloudflare.CloudflareSpeedTester;

/**
 * Posts the server location to the activity's info line.
 */
public final class ServerInfoRunnable implements Runnable {
    /**
     * 1 = stores the location label and shows it.
     */
    public final int mode;
    public final CloudflareSpeedTester tester;
    public final String colo;
    public final String city;
    public final String country;

    public ServerInfoRunnable(CloudflareSpeedTester tester, String colo, String city,
            String country, int mode) {
        this.mode = mode;
        this.tester = tester;
        this.colo = colo;
        this.city = city;
        this.country = country;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                SpeedTestActivity a = (SpeedTestActivity) tester.host;
                // Example: FRA, Frankfurt, DE; empty parts are left out.
                StringBuilder label = new StringBuilder();
                for (String part : new String[]{colo, city, country}) {
                    if (part.isEmpty()) continue;
                    if (label.length() > 0) label.append(", ");
                    label.append(part);
                }
                a.serverLabel = label.toString();
                a.serverInfoText.setText(a.serverLabel);
                return;
        }
    }
}
