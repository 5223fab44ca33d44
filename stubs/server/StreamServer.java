package com.velvevan.songs.lasthits;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stream server the app's playlist points at, on localhost only. It serves the
 * files in stubs/media under /music/, a live stream at /live that loops radio_tone.wav, the .pls
 * link /radio.pls that names that stream, and the stream's statistics page /7.html, computed from
 * what it serves. Start from the project root: java stubs/server/StreamServer.java [port] [max]
 */
public class StreamServer {
    static final String STREAM_FILE = "radio_tone.wav";

    private final HttpServer server;
    private final Path media;
    private final int maxListeners;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Map<String, Integer> listenersByAddress = new ConcurrentHashMap<>();

    public StreamServer(int port, Path media, int maxListeners) throws IOException {
        this.media = media;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/music/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/radio.pls", this::servePlaylist);
        server.createContext("/7.html", this::serveStatistics);
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8573);
        int max = (args.length > 1 ? Integer.parseInt(args[1]) : 100);
        Path media = Paths.get("stubs/media").toAbsolutePath();

        new StreamServer(port, media, max).start();
        System.out.println("Stream server on http://localhost:" + port + "/ serving " + media.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/music/".length());
        Path file = media.resolve(name);

        if (name.contains("/") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/wav", Files.readAllBytes(file));
        }
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/live\nTitle1=" + title() + "\nLength1=-1\nVersion=2\n";

        send(exchange, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
    }

    /** Loops the stream file, without its header after the first pass, until the listener leaves. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(media.resolve(STREAM_FILE));
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();

        // Listeners are counted here but maxListeners is only reported on /7.html, so this stub
        // never turns a listener away past the maximum, unlike a SHOUTcast server, which refuses
        // new listeners once MAXLISTENERS is reached.
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        listenersByAddress.merge(address, 1, Integer::sum);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio);
            while (true) {
                out.write(audio, 44, audio.length - 44);
                out.flush();
                Thread.sleep(1000L * (audio.length - 44) / byteRate(audio));
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
            listenersByAddress.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private void serveStatistics(HttpExchange exchange) throws IOException {
        int bitrate = byteRate(Files.readAllBytes(media.resolve(STREAM_FILE))) * 8 / 1000;
        // STREAMSTATUS is always 1 in this stub, whereas a SHOUTcast server reports 0 while no
        // source is connected. SONGTITLE is always the stream file's name rather than the title
        // the source sends.
        String body = listeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + listenersByAddress.size() + "," + bitrate + "," + title();

        send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String title() {
        return STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
    }

    /** The WAV header's byte rate, little-endian at offset 28. */
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }
}
