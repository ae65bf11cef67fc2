/*
 * The screen that a CloudflareSpeedTester reports to. Every runnable that touches the screen casts
 * the tester's host to SpeedTestActivity, which implements this type.
 */
package speedtest.cloudflare;

/**
 * Host of a {@link CloudflareSpeedTester}.
 */
public interface ActivityHolder {
}
