/*
 * STAND-IN for the speed server that the engine talks to (CloudflareSpeedTester.BASE_URL), which
 * these machines can't reach. It serves the two endpoints the engine uses, on 127.0.0.1 only:
 * GET /__down?bytes=N sends N bytes with colo, city and country headers and a Server-Timing dur=
 * of its own handling time in ms; POST /__up reads the whole body and answers 200. Two settings
 * make the real server's limits happen here: downloads larger than largestDownload get 403, and
 * past requestBudget requests every request gets 429 with a Retry-After header.
 *
 * Run alone: java stubs/SpeedServer.java PORT [largestDownload=N] [requestBudget=N]
 *     [retryAfter=S] [colo=X] [city=X] [country=X]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loopback stand-in speed server.
 */
public final class SpeedServer {
    public volatile long largestDownload = Long.MAX_VALUE;
    public volatile int requestBudget = Integer.MAX_VALUE;
    public volatile int retryAfter = 30;
    public volatile String colo = "LCL";
    public volatile String city = "Loopback";
    public volatile String country = "ZZ";
    /** Requests answered so far, counted against requestBudget. */
    public final AtomicInteger requests = new AtomicInteger();
    public final HttpServer server;

    public SpeedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/__down", this::handle);
        server.createContext("/__up", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        long t0 = System.nanoTime();
        try (InputStream in = ex.getRequestBody()) {
            // The whole body is read first, so an upload always gets to see the reply.
            byte[] buf = new byte[65536];
            while (in.read(buf) != -1) {
                // drain
            }
        }
        if (requests.incrementAndGet() > requestBudget) {
            ex.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
            ex.sendResponseHeaders(429, -1);
            ex.close();
            return;
        }
        long bytes = 0;
        if (ex.getRequestURI().getPath().equals("/__down")) {
            String query = ex.getRequestURI().getQuery();
            bytes = Long.parseLong(query == null ? "0" : query.replaceFirst("^.*bytes=(\\d+).*$", "$1"));
            if (bytes > largestDownload) {
                ex.sendResponseHeaders(403, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("colo", colo);
            ex.getResponseHeaders().set("city", city);
            ex.getResponseHeaders().set("country", country);
        }
        ex.getResponseHeaders().set("Server-Timing",
                String.format(Locale.ROOT, "cfRequestDuration;dur=%.3f", (System.nanoTime() - t0) / 1e6));
        ex.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] chunk = new byte[65536];
            for (long left = bytes; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        SpeedServer s = new SpeedServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            switch (kv[0]) {
                case "largestDownload": s.largestDownload = Long.parseLong(kv[1]); break;
                case "requestBudget": s.requestBudget = Integer.parseInt(kv[1]); break;
                case "retryAfter": s.retryAfter = Integer.parseInt(kv[1]); break;
                case "colo": s.colo = kv[1]; break;
                case "city": s.city = kv[1]; break;
                case "country": s.country = kv[1]; break;
                default: throw new IllegalArgumentException("unknown setting " + args[i]);
            }
        }
        System.out.println("Stand-in speed server on " + s.url());
    }
}
