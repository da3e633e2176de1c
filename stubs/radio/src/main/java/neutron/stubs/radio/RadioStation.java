/*
 * Stands in for an internet radio station. It serves any path over HTTP on loopback as an endless
 * WAV stream (16-bit signed little-endian PCM, mono): a sine tone whose pitch and sample rate come
 * from the query (tone=Hz, default 440; rate=Hz, default 22050), computed sample by sample and sent
 * at playback pace, like a live station. The WAV header declares the longest possible length, as
 * streaming servers do. It counts the listeners connected right now. The port comes from the first
 * argument or the system property neutron.standin.radio.port (0 picks a free one); the stream URL
 * is printed on start, to be written into the Radio module's radio-url.txt.
 */
package neutron.stubs.radio;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RadioStation implements Closeable {
    /** Audio sent ahead of real time when a listener connects, so playback can start at once. */
    static final double LEAD_SECONDS = 0.5;
    /** Audio per write. */
    static final double CHUNK_SECONDS = 0.05;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();

    public RadioStation(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::stream);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "radio-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Listeners whose stream is open right now. */
    public int listeners() {
        return listeners.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void stream(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        double tone = number(query.get("tone"), 440, 20, 20000);
        int rate = (int) number(query.get("rate"), 22050, 8000, 96000);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        listeners.incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header(rate));
            long start = System.nanoTime();
            long sample = 0;
            int chunk = (int) (rate * CHUNK_SECONDS);
            byte[] buffer = new byte[chunk * 2];
            while (true) {
                for (int i = 0; i < chunk; i++, sample++) {
                    short value = (short) Math.round(12000 * Math.sin(2 * Math.PI * tone * sample / rate));
                    buffer[2 * i] = (byte) value;
                    buffer[2 * i + 1] = (byte) (value >> 8);
                }
                out.write(buffer);
                out.flush();
                // Keeps the stream LEAD_SECONDS ahead of the clock and no further.
                double ahead = (double) sample / rate - (System.nanoTime() - start) / 1e9;
                if (ahead > LEAD_SECONDS) Thread.sleep((long) ((ahead - LEAD_SECONDS) * 1000));
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener hung up; the stream ends here
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    /** A RIFF/WAVE header for mono 16-bit PCM whose sizes say "as long as can be". */
    static byte[] header(int rate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "RIFF");
        int32(out, 0xFFFFFFFF);
        ascii(out, "WAVE");
        ascii(out, "fmt ");
        int32(out, 16);
        int16(out, 1);
        int16(out, 1);
        int32(out, rate);
        int32(out, rate * 2);
        int16(out, 2);
        int16(out, 16);
        ascii(out, "data");
        int32(out, 0xFFFFFFFF);
        return out.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) out.write(c);
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value);
        int16(out, value >> 16);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(pair.substring(0, split), pair.substring(split + 1));
        }
        return values;
    }

    private static double number(String text, double fallback, double min, double max) {
        try {
            return text == null ? fallback : Math.max(min, Math.min(max, Double.parseDouble(text)));
        } catch (NumberFormatException notNumber) {
            return fallback;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0]
                : System.getProperty("neutron.standin.radio.port", "0"));
        RadioStation station = new RadioStation(port);
        System.out.println("Radio stand-in streaming on http://127.0.0.1:" + station.port() + "/station.wav");
        Thread.currentThread().join();
    }
}
