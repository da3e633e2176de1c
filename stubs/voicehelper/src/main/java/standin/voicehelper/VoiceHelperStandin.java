/*
 * Stand-in for the voice helper JAR that the client's VoiceHelper downloads and runs in a child JVM
 * for a call (not the real helper). It speaks the helper protocol exactly as VoiceHelper writes and
 * reads it, and carries the call through the Senden stand-in's media relay (standin.senden.MediaRelay,
 * whose framing it repeats below) with the plain devices of Devices.
 *
 * Standard input (DataInputStream): url, token (UTF), canSpeak, muted, deafened (booleans), then
 * commands of one opcode byte: 1/2 microphone live/muted, 3/4 undeafened/deafened, 5 list devices,
 * 6/7/15 + index byte select microphone/speaker/camera, 8/9 + peer id (UTF) silence/unsilence a
 * peer, 10 + fps byte + bitrate int start sharing, 11 stop sharing, 12 + width, height (shorts) +
 * RGB rows one shared-screen frame, 13 + track id (UTF) watch a screen, 14 + boolean camera on/off,
 * 16 + count byte + track ids (UTF) the visible cameras.
 * Standard output: status lines (STARTED, READY, PEER, LEFT, MIC_MUTED, MIC_LIVE, DEAFENED,
 * UNDEAFENED, SPEAKERS, CAMERA, UNCAMERA, SHARE, UNSHARE, CAM_LIVE, CAM_OFF, SHARING,
 * SHARE_STOPPED, DEVICES, DEVICE, DEVICE_SELECTED, CAM_SELECTED, CALL_STATS, and one terminal line:
 * ROOM_ENDED, DISCONNECTED or VOICE_UNAVAILABLE), and CAMFRAME/FRAME lines each followed by the
 * frame's RGB rows. End of standard input leaves the call.
 */
package standin.voicehelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the URL, token and three start flags from standard input, then opens TLS to the relay,
 * accepting only a server certificate whose SHA-256 hex equals the token's fp claim, and sends the
 * token and its mute state. A daemon reader thread turns relay frames into output lines. On JOINED
 * it starts one clock thread for generated audio every 20 ms, camera frames and speaker changes
 * every 100 ms, and pings every 2 s. The main thread applies client commands under the object's
 * lock, and writes to stdout are serialised on that stream.
 */
public final class VoiceHelperStandin {
    // Relay frames, as standin.senden.MediaRelay defines them.
    static final int STATE = 1, AUDIO = 2, PUBLISH = 3, UNPUBLISH = 4, VIDEO = 5, SUBSCRIBE = 6, PING = 7, LEAVE = 8;
    static final int JOINED = 1, PEER = 2, LEFT = 3, PEER_STATE = 4, PEER_AUDIO = 5, TRACK = 6, UNTRACK = 7,
            PEER_VIDEO = 8, PONG = 9, ENDED = 10;
    static final int CAMERA_TRACK = 0, SCREEN_TRACK = 1;
    /** A peer counts as speaking for this long after a frame above SPEECH_LEVEL. */
    static final long SPEECH_HOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(400);
    static final int SPEECH_LEVEL = 300;

    private final OutputStream stdout = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 1 << 16);
    private final boolean canSpeak;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "helper-clock"); t.setDaemon(true); return t; });
    private DataOutputStream relay;
    private SSLSocket socket;
    private String self = "", selfName = "", selfProfile = "";
    private boolean muted, deafened, cameraOn, sharing, ready;
    private int mic, camera, shareFps = 30;
    private long samplesSent, cameraFrames, lastShareFrame, selfLoudAt;
    private long bytesSent, bytesReceived, audioBytesSent, videoBytesSent, windowReceived, pingMillis = -1;
    private final Map<String, Long> loudAt = new HashMap<>();
    private final Set<String> peers = new LinkedHashSet<>(), quiet = new LinkedHashSet<>();
    private final Map<String, Integer> remoteTracks = new LinkedHashMap<>();
    private Set<String> visible = Set.of(), lastSpeakers = Set.of();
    private String watching = "";

    private VoiceHelperStandin(boolean canSpeak, boolean muted, boolean deafened) {
        this.canSpeak = canSpeak; this.muted = muted; this.deafened = deafened;
    }

    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
        String url = in.readUTF(), token = in.readUTF();
        VoiceHelperStandin helper = new VoiceHelperStandin(in.readBoolean(), in.readBoolean(), in.readBoolean());
        helper.line("STARTED");
        try {
            helper.connect(url, token);
        } catch (IOException | RuntimeException failed) {
            helper.line("VOICE_UNAVAILABLE");
            System.exit(1);
        }
        try {
            for (int op; (op = in.read()) != -1; ) helper.command(op, in);
        } catch (IOException broken) {
            // The client went away; leave below.
        }
        helper.leave();
        System.exit(0);
    }

    // ---- relay -----------------------------------------------------------------------------

    /** Opens TLS to the relay, trusting only the certificate the token's fp claim names. */
    private void connect(String url, String token) throws IOException {
        URI uri = URI.create(url);
        if (!"wss".equals(uri.getScheme()) || uri.getHost() == null) throw new IOException("Not a relay address");
        Map<String, String> claims = claims(token);
        String fingerprint = claims.getOrDefault("fp", "");
        selfName = claims.getOrDefault("name", ""); selfProfile = claims.getOrDefault("profile", "");
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws java.security.cert.CertificateException { throw new java.security.cert.CertificateException("No client certificates"); }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws java.security.cert.CertificateException {
                    try {
                        if (chain.length == 0 || !fingerprint.equals(hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()))))
                            throw new java.security.cert.CertificateException("Relay certificate does not match the token");
                    } catch (java.security.NoSuchAlgorithmException impossible) { throw new java.security.cert.CertificateException(impossible); }
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            socket = (SSLSocket) tls.getSocketFactory().createSocket(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort());
        } catch (java.security.GeneralSecurityException e) { throw new IOException(e); }
        socket.setSoTimeout(20_000);
        socket.startHandshake();
        relay = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1 << 16));
        DataInputStream events = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 16));
        synchronized (this) {
            relay.writeUTF(token);
            sendState();
        }
        Thread reader = new Thread(() -> {
            String terminal = "DISCONNECTED";
            try { while (event(events)) { /* next */ } terminal = "ROOM_ENDED"; }
            catch (IOException lost) { /* reported below */ }
            line(terminal);
            System.exit(0);
        }, "helper-relay");
        reader.setDaemon(true);
        reader.start();
    }

    /** The token's claim lines; the relay checks its signature. */
    private static Map<String, String> claims(String token) {
        Map<String, String> claims = new HashMap<>();
        int dot = token.indexOf('.');
        String payload = new String(Base64.getUrlDecoder().decode(dot < 0 ? token : token.substring(0, dot)), StandardCharsets.UTF_8);
        for (String line : payload.split("\n")) { int eq = line.indexOf('='); if (eq > 0) claims.put(line.substring(0, eq), line.substring(eq + 1)); }
        return claims;
    }

    /** Handles one relay frame; false when the room ended. */
    private boolean event(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case JOINED -> {
                String id = in.readUTF();
                synchronized (this) { self = id; ready = true; }
                line("PEER " + id + " " + selfName + " 1" + (selfProfile.isEmpty() ? "" : " " + selfProfile));
                line("READY");
                clock.scheduleAtFixedRate(this::tick20, 0, 20, TimeUnit.MILLISECONDS);
                clock.scheduleAtFixedRate(this::tick100, 100, 100, TimeUnit.MILLISECONDS);
                clock.scheduleAtFixedRate(this::tick2s, 0, 2, TimeUnit.SECONDS);
            }
            case PEER -> {
                String id = in.readUTF(), name = in.readUTF(), profile = in.readUTF();
                synchronized (this) { peers.add(id); }
                line("PEER " + id + " " + name + " 0" + (profile.isEmpty() ? "" : " " + profile));
            }
            case LEFT -> {
                String id = in.readUTF();
                synchronized (this) { peers.remove(id); loudAt.remove(id); }
                line("LEFT " + id);
            }
            case PEER_STATE -> {
                String id = in.readUTF(); boolean peerMuted = in.readBoolean(), peerDeafened = in.readBoolean();
                line((peerMuted ? "MIC_MUTED " : "MIC_LIVE ") + id);
                line((peerDeafened ? "DEAFENED " : "UNDEAFENED ") + id);
            }
            case PEER_AUDIO -> {
                String id = in.readUTF();
                int length = in.readUnsignedShort();
                short[] samples = new short[length];
                for (int i = 0; i < length; i++) samples[i] = in.readShort();
                synchronized (this) {
                    bytesReceived += 2L * length; windowReceived += 2L * length;
                    // A silenced peer is not played, but its level still counts for the speakers.
                    if (Devices.level(samples) >= SPEECH_LEVEL) loudAt.put(id, System.nanoTime());
                }
            }
            case TRACK -> {
                int kind = in.readUnsignedByte(); String sid = in.readUTF(), owner = in.readUTF();
                synchronized (this) { if (owner.equals(self)) return true; remoteTracks.put(sid, kind); }
                line((kind == CAMERA_TRACK ? "CAMERA " : "SHARE ") + sid + " " + owner);
            }
            case UNTRACK -> {
                int kind = in.readUnsignedByte(); String sid = in.readUTF();
                synchronized (this) { if (remoteTracks.remove(sid) == null) return true; }
                line((kind == CAMERA_TRACK ? "UNCAMERA " : "UNSHARE ") + sid);
            }
            case PEER_VIDEO -> {
                String sid = in.readUTF();
                int width = in.readUnsignedShort(), height = in.readUnsignedShort();
                byte[] rgb = new byte[width * height * 3];
                in.readFully(rgb);
                Integer kind;
                synchronized (this) {
                    bytesReceived += rgb.length; windowReceived += rgb.length;
                    kind = remoteTracks.get(sid);
                    if (kind == null || (kind == CAMERA_TRACK ? !visible.contains(sid) : !watching.equals(sid))) return true;
                }
                frame((kind == CAMERA_TRACK ? "CAMFRAME " : "FRAME ") + sid + " " + width + " " + height, rgb);
            }
            case PONG -> { long sent = in.readLong(); synchronized (this) { pingMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sent); } }
            case ENDED -> { return false; }
            default -> throw new IOException("Unknown relay frame " + type);
        }
        return true;
    }

    private void send(RelayFrame frame) {
        if (relay == null) return;
        try { frame.write(relay); relay.flush(); bytesSent = relay.size(); }
        catch (IOException lost) { try { socket.close(); } catch (IOException ignored) { /* closing */ } }
    }
    @FunctionalInterface private interface RelayFrame { void write(DataOutputStream out) throws IOException; }

    private synchronized void sendState() {
        boolean micMuted = muted || deafened || !canSpeak;
        send(out -> { out.writeByte(STATE); out.writeBoolean(micMuted); out.writeBoolean(deafened); });
    }

    private synchronized void subscribe() {
        Set<String> ids = new LinkedHashSet<>(visible);
        if (!watching.isEmpty()) ids.add(watching);
        send(out -> { out.writeByte(SUBSCRIBE); out.writeShort(ids.size()); for (String id : ids) out.writeUTF(id); });
    }

    private synchronized void leave() { send(out -> out.writeByte(LEAVE)); }

    // ---- clock -----------------------------------------------------------------------------

    /** Every 20 ms: the microphone's next frame, while it is live. */
    private synchronized void tick20() {
        if (muted || deafened || !canSpeak) return;
        short[] samples = Devices.microphone(mic, samplesSent);
        samplesSent += samples.length;
        if (Devices.level(samples) >= SPEECH_LEVEL) selfLoudAt = System.nanoTime();
        audioBytesSent += 2L * samples.length;
        send(out -> { out.writeByte(AUDIO); out.writeShort(samples.length); for (short s : samples) out.writeShort(s); });
    }

    /** Every 100 ms: the camera's next frame and the speaker set when it changed. */
    private void tick100() {
        Set<String> speakers = new TreeSet<>();
        synchronized (this) {
            if (cameraOn) {
                byte[] rgb = Devices.camera(camera, cameraFrames++);
                videoBytesSent += rgb.length;
                send(out -> { out.writeByte(VIDEO); out.writeByte(CAMERA_TRACK); out.writeShort(Devices.CAMERA_WIDTH); out.writeShort(Devices.CAMERA_HEIGHT); out.write(rgb); });
            }
            long now = System.nanoTime();
            if (!muted && !deafened && canSpeak && now - selfLoudAt < SPEECH_HOLD_NANOS) speakers.add(self);
            for (Map.Entry<String, Long> e : loudAt.entrySet()) if (peers.contains(e.getKey()) && now - e.getValue() < SPEECH_HOLD_NANOS) speakers.add(e.getKey());
            if (speakers.equals(lastSpeakers)) return;
            lastSpeakers = speakers;
        }
        line(speakers.isEmpty() ? "SPEAKERS" : "SPEAKERS " + String.join(" ", speakers));
    }

    /** Every 2 s: a ping to the relay and the connection statistics of the last window. */
    private void tick2s() {
        String stats;
        synchronized (this) {
            long now = System.nanoTime();
            send(out -> { out.writeByte(PING); out.writeLong(now); });
            stats = "CALL_STATS " + pingMillis + " " + audioBytesSent * 8 / 2000 + " " + videoBytesSent * 8 / 2000 + " "
                    + windowReceived * 8 / 2000 + " " + bytesSent + " " + bytesReceived + " pcm " + Devices.RATE + " 1";
            audioBytesSent = videoBytesSent = windowReceived = 0;
        }
        line(stats);
    }

    // ---- commands --------------------------------------------------------------------------

    private void command(int op, DataInputStream in) throws IOException {
        switch (op) {
            case 1, 2 -> { synchronized (this) { muted = op == 2; } sendState(); line((op == 2 ? "MIC_MUTED " : "MIC_LIVE ") + self()); }
            case 3, 4 -> { synchronized (this) { deafened = op == 4; } sendState(); line((op == 4 ? "DEAFENED " : "UNDEAFENED ") + self()); }
            case 5 -> {
                line("DEVICES");
                device(Devices.MICROPHONE, Devices.MICROPHONES.toArray(new String[0]));
                device(Devices.SPEAKER, Devices.SPEAKERS.toArray(new String[0]));
                device(Devices.CAMERA, Devices.CAMERAS.toArray(new String[0]));
            }
            case 6 -> { int index = in.readUnsignedByte(); boolean ok = index < Devices.MICROPHONES.size(); synchronized (this) { if (ok) mic = index; } line(ok ? "DEVICE_SELECTED" : "DEVICE_UNAVAILABLE"); }
            case 7 -> { int index = in.readUnsignedByte(); line(index < Devices.SPEAKERS.size() ? "DEVICE_SELECTED" : "DEVICE_UNAVAILABLE"); }
            case 15 -> {
                int index = in.readUnsignedByte();
                if (index >= Devices.CAMERAS.size()) { line("DEVICE_UNAVAILABLE"); return; }
                boolean changed;
                synchronized (this) { changed = cameraOn && camera != index; camera = index; }
                if (changed) line("CAM_DEVICE_CHANGED");
                line("CAM_SELECTED");
            }
            case 8, 9 -> { String peer = in.readUTF(); synchronized (this) { if (op == 8) quiet.add(peer); else quiet.remove(peer); } }
            case 10 -> {
                int fps = in.readUnsignedByte(); in.readInt(); // the bitrate: frames go uncompressed
                synchronized (this) { shareFps = Math.max(1, fps); sharing = true; send(out -> { out.writeByte(PUBLISH); out.writeByte(SCREEN_TRACK); }); }
                line("SHARING");
            }
            case 11 -> {
                boolean was;
                synchronized (this) { was = sharing; sharing = false; if (was) send(out -> { out.writeByte(UNPUBLISH); out.writeByte(SCREEN_TRACK); }); }
                line("SHARE_STOPPED");
            }
            case 12 -> {
                int width = in.readUnsignedShort(), height = in.readUnsignedShort();
                byte[] rgb = new byte[width * height * 3];
                in.readFully(rgb);
                synchronized (this) {
                    long now = System.nanoTime();
                    if (!sharing || width == 0 || height == 0 || now - lastShareFrame < TimeUnit.SECONDS.toNanos(1) / shareFps) return;
                    lastShareFrame = now; videoBytesSent += rgb.length;
                    send(out -> { out.writeByte(VIDEO); out.writeByte(SCREEN_TRACK); out.writeShort(width); out.writeShort(height); out.write(rgb); });
                }
            }
            case 13 -> { String sid = in.readUTF(); synchronized (this) { watching = sid; } subscribe(); }
            case 14 -> {
                boolean on = in.readBoolean();
                synchronized (this) {
                    if (on == cameraOn) return;
                    cameraOn = on;
                    send(out -> { out.writeByte(on ? PUBLISH : UNPUBLISH); out.writeByte(CAMERA_TRACK); });
                }
                line(on ? "CAM_LIVE" : "CAM_OFF");
            }
            case 16 -> {
                int count = in.readUnsignedByte();
                Set<String> ids = new LinkedHashSet<>();
                for (int i = 0; i < count; i++) ids.add(in.readUTF());
                synchronized (this) { visible = ids; }
                subscribe();
            }
            default -> throw new IOException("Unknown command " + op);
        }
    }

    private synchronized String self() { return self; }

    private void device(int type, String... names) {
        for (int i = 0; i < names.length; i++)
            line("DEVICE " + type + " " + i + " " + Base64.getEncoder().encodeToString(names[i].getBytes(StandardCharsets.UTF_8)));
    }

    // ---- standard output -------------------------------------------------------------------

    private void line(String text) {
        synchronized (stdout) {
            try { stdout.write((text + "\n").getBytes(StandardCharsets.US_ASCII)); stdout.flush(); }
            catch (IOException gone) { System.exit(0); }
        }
    }

    private void frame(String header, byte[] rgb) {
        synchronized (stdout) {
            try { stdout.write((header + "\n").getBytes(StandardCharsets.US_ASCII)); stdout.write(rgb); stdout.flush(); }
            catch (IOException gone) { System.exit(0); }
        }
    }

    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
}
