/*
 * Stand-in content server (not part of the app): the remote files, podcast feed and live stream
 * that the app's playlists name live on servers that can't be had here, so this small HTTP server
 * serves them on localhost instead. It serves the files under stubs/server/content, a live stream
 * at /stream (the content's stream.wav, sent over and over), and that stream's SHOUTcast v1
 * status page at /7.html, counted from the stream's real listeners.
 *
 * Run from the project's root: java stubs/server/StubServer.java [port]   (default 8089)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final long STREAM_SECONDS = 120;

    static final Path ROOT = Paths.get("stubs/server/content");
    static final AtomicInteger listeners = new AtomicInteger();
    static final Set<String> uniqueListeners = new HashSet<>();
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StubServer::serveFile);
        server.createContext("/stream", StubServer::serveStream);
        server.createContext("/7.html", StubServer::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on http://localhost:" + port + "/");
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, HttpURLConnection.HTTP_OK, contentType(file.toString()), Files.readAllBytes(file));
    }

    static void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(ROOT.resolve("stream.wav"));
        synchronized (StubServer.class) {
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        long end = System.currentTimeMillis() + STREAM_SECONDS * 1000;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            // Writes the whole file again and again for STREAM_SECONDS as fast as the client
            // reads, then ends; a SHOUTcast server paces a live stream to its bitrate and keeps it
            // open while its source lasts.
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    /**
     * SHOUTcast v1 status: current listeners, stream status, peak, max, unique listeners,
     * bitrate, song title.
     */
    static void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (StubServer.class) {
            // The second field, stream status, is always 1 here; a SHOUTcast v1 server gives 0
            // there when no source is connected.
            body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + ",Stand-in stream - stream.wav</body></html>";
        }
        send(exchange, HttpURLConnection.HTTP_OK, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
