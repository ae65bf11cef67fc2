/*
 * The engine's pure rules: reading the server's processing time and turning bytes over time into
 * Mbps.
 */
package speedtest.cloudflare;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CloudflareSpeedTesterTest {

    /**
     * Builds a connection that never touches the network and only returns the given header map;
     * the other overrides just satisfy the abstract class.
     */
    static HttpURLConnection withHeaders(final Map<String, List<String>> headers) throws IOException {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public Map<String, List<String>> getHeaderFields() { return headers; }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void serverTimingKeepsLargestParsableDur() throws IOException {
        Map<String, List<String>> h = new HashMap<String, List<String>>();
        // HttpURLConnection files the status line under a null key, so the parser must step past
        // that entry.
        h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        // The upper-case name checks that the header name is matched without regard to case;
        // "1.2.3" doesn't parse and is skipped, and the larger of 1.2 and 3.4 is kept.
        h.put("SERVER-TIMING", Arrays.asList("cfL4;dur=1.2, cfRequestDuration;dur=3.4", "x;dur=1.2.3"));
        // A dur= in any other header is ignored.
        h.put("Other", Collections.singletonList("dur=99"));
        assertEquals(3.4, CloudflareSpeedTester.parseServerTiming(withHeaders(h)), 0);

        h.remove("SERVER-TIMING");
        // Without a Server-Timing header the result is 0.
        assertEquals(0, CloudflareSpeedTester.parseServerTiming(withHeaders(h)), 0);
    }

    @Test
    public void mbpsFromBytesAndTime() {
        // 2,500,000 bytes × 8 = 20,000,000 bits over 1,000 ms, i.e. one second, gives 20 Mbps.
        assertEquals(20.0, CloudflareSpeedTester.computeMbps(2_500_000, 1_000), 1e-9);
        assertEquals(0, CloudflareSpeedTester.computeMbps(0, 1_000), 0);
        // Zero elapsed time yields 0 rather than a division by zero.
        assertEquals(0, CloudflareSpeedTester.computeMbps(2_500_000, 0), 0);
    }
}
