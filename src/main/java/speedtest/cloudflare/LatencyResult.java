/*
 * Holds one latency probe's adjusted round trip and the edge location headers it returned.
 */
package speedtest.cloudflare;

/**
 * One latency-endpoint probe result.
 */
public final class LatencyResult {
    /** Round-trip latency in ms (server processing removed). */
    public double latency;
    public String colo;
    public String city;
    public String country;
}
