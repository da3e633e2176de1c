/*
 * The lines of the stand-in sound device (SoundDevice). An output line counts the bytes written to
 * it as played at the pace of its format, keeping at most one buffer ahead of the clock, and prints
 * "[SOUND DEVICE] opened <line> <format>" when it opens, then "[SOUND DEVICE] <line> playing <format>
 * level <rms 0-1>" for each second of audio played and when it stops, and "[SOUND DEVICE] closed
 * <line>". A Clip plays its data the same way on a thread of its own. An input line reads silence
 * at the pace of its format.
 */
package neutron.stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

abstract class DeviceLine implements DataLine {
    private final SoundDevice.Device device;
    private final Line.Info info;
    private final String name;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    AudioFormat format;
    private int bufferSize;
    volatile boolean open, running;
    /** Bytes counted so far, and when byte 0 played (System.nanoTime). */
    long bytes;
    private long clock;
    /** Bytes and squared samples since the last report, and the last level measured. */
    private long unreported, samples;
    private double squares;
    private float level = AudioSystem.NOT_SPECIFIED;

    DeviceLine(SoundDevice.Device device, Line.Info info, String name) {
        this.device = device;
        this.info = info;
        this.name = name;
    }

    synchronized void openLine(AudioFormat wanted, int size) {
        if (open) return;
        format = wanted;
        bufferSize = size > 0 ? size : Math.max(frameSize(), (int) (byteRate() / 2));
        bytes = 0;
        clock = System.nanoTime();
        open = true;
        device.lines.add(this);
        print("opened " + name + " " + format);
        event(LineEvent.Type.OPEN);
    }

    int frameSize() {
        int size = format.getFrameSize();
        return size > 0 ? size : Math.max(1, format.getChannels() * ((format.getSampleSizeInBits() + 7) / 8));
    }

    double byteRate() {
        float rate = format.getFrameRate() > 0 ? format.getFrameRate() : format.getSampleRate();
        return frameSize() * (double) Math.max(1f, rate);
    }

    private long nanos(long count) {
        return (long) (count / byteRate() * 1e9);
    }

    /**
     * Counts the bytes as played and waits until all before the last buffer have played. A line
     * left without data falls behind the clock and starts again from now, as a sound card plays
     * silence meanwhile.
     */
    void pace(byte[] data, int offset, int length) {
        long now = System.nanoTime();
        synchronized (this) {
            if (clock + nanos(bytes) < now) clock = now - nanos(bytes);
            bytes += length;
            if (data != null) {
                measure(data, offset, length);
                unreported += length;
                if (unreported >= byteRate()) report();
            }
        }
        // Input is read as it comes in; output may be one buffer ahead.
        long wait = clock + nanos(bytes - (data == null ? 0 : bufferSize)) - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Adds the squares of 8- or 16-bit linear PCM samples, scaled to -1..1. */
    private void measure(byte[] data, int offset, int length) {
        int bits = format.getSampleSizeInBits();
        boolean signed = format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED, big = format.isBigEndian();
        if (data == null || (bits != 8 && bits != 16)) return;
        for (int i = offset; i + bits / 8 <= offset + length; i += bits / 8) {
            int sample = bits == 8 ? (signed ? data[i] : (data[i] & 0xFF) - 128) << 8
                    : big ? (data[i] << 8) | (data[i + 1] & 0xFF) : (data[i + 1] << 8) | (data[i] & 0xFF);
            if (!signed && bits == 16) sample = (sample & 0xFFFF) - 32768;
            squares += (sample / 32768.0) * (sample / 32768.0);
            samples++;
        }
    }

    /** Prints the format and level of what played since the last report. */
    synchronized void report() {
        if (unreported == 0) return;
        level = samples == 0 ? 0f : (float) Math.sqrt(squares / samples);
        print(name + " playing " + format + String.format(Locale.ROOT, " level %.3f", level));
        unreported = 0;
        samples = 0;
        squares = 0;
    }

    static void print(String text) {
        System.out.println("[SOUND DEVICE] " + text);
    }

    void event(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) listener.update(event);
    }

    @Override
    public void start() {
        if (!open || running) return;
        running = true;
        event(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        report();
        event(LineEvent.Type.STOP);
    }

    @Override
    public void close() {
        if (!open) return;
        stop();
        open = false;
        device.lines.remove(this);
        print("closed " + name);
        event(LineEvent.Type.CLOSE);
    }

    @Override
    public void drain() {
        long wait;
        while (open && (wait = clock + nanos(bytes) - System.nanoTime()) > 0) {
            try {
                Thread.sleep(Math.max(1, wait / 1_000_000));
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        bytes = Math.min(bytes, played());
    }

    /** Bytes the clock has reached, at most all that were counted. */
    synchronized long played() {
        return Math.min(bytes, (long) ((System.nanoTime() - clock) / 1e9 * byteRate()));
    }

    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferSize; }
    @Override public int available() { return open ? (int) Math.max(0, bufferSize - (bytes - played())) : 0; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { return open ? played() / frameSize() : 0; }
    @Override public long getMicrosecondPosition() { return open ? (long) (played() / byteRate() * 1e6) : 0; }
    @Override public float getLevel() { return level; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public void open() { openLine(new AudioFormat(44100f, 16, 2, true, false), 0); }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }

    /** The output line a stream is written to. */
    static final class Output extends DeviceLine implements SourceDataLine {
        Output(SoundDevice.Device device, Line.Info info) { super(device, info, "SourceDataLine"); }
        @Override public void open(AudioFormat format, int size) { openLine(format, size); }
        @Override public void open(AudioFormat format) { openLine(format, 0); }

        @Override
        public int write(byte[] data, int offset, int length) {
            if (!open) return 0;
            int whole = length - length % frameSize();
            pace(data, offset, whole);
            return whole;
        }
    }

    /** The input line: silence. */
    static final class Input extends DeviceLine implements TargetDataLine {
        Input(SoundDevice.Device device, Line.Info info) { super(device, info, "TargetDataLine"); }
        @Override public void open(AudioFormat format, int size) { openLine(format, size); }
        @Override public void open(AudioFormat format) { openLine(format, 0); }

        @Override
        public int read(byte[] data, int offset, int length) {
            if (!open) return 0;
            int whole = length - length % frameSize();
            boolean unsigned8 = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED && format.getSampleSizeInBits() == 8;
            java.util.Arrays.fill(data, offset, offset + whole, unsigned8 ? (byte) 0x80 : 0);
            pace(null, offset, whole);
            return whole;
        }
    }

    /** A clip: its data plays from start() to its end (or stop()) on a thread of its own. */
    static final class ClipLine extends DeviceLine implements Clip {
        private byte[] audio = new byte[0];
        private volatile int position, loops;
        private Thread player;

        ClipLine(SoundDevice.Device device, Line.Info info) { super(device, info, "Clip"); }

        @Override
        public void open(AudioFormat format, byte[] data, int offset, int length) {
            audio = java.util.Arrays.copyOfRange(data, offset, offset + length);
            openLine(format, 0);
        }

        @Override
        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            stream.transferTo(data);
            open(stream.getFormat(), data.toByteArray(), 0, data.size());
        }

        @Override
        public void start() {
            if (!open || running) return;
            super.start();
            Thread thread = new Thread(this::play, "stand-in sound device clip");
            thread.setDaemon(true);
            player = thread;
            thread.start();
        }

        /** Plays from the position in 10 ms pieces, looping as asked, then stops by itself. */
        private void play() {
            int piece = Math.max(frameSize(), (int) (byteRate() / 100) / frameSize() * frameSize());
            while (running && player == Thread.currentThread()) {
                if (position >= audio.length) {
                    if (loops == 0) break;
                    if (loops > 0) loops--;
                    position = 0;
                }
                int length = Math.min(piece, audio.length - position);
                pace(audio, position, length);
                position += length;
            }
            if (player == Thread.currentThread()) {
                drain();
                stop();
            }
        }

        @Override public void loop(int count) { loops = count; start(); }
        @Override public int getFrameLength() { return open ? audio.length / frameSize() : AudioSystem.NOT_SPECIFIED; }
        @Override public long getMicrosecondLength() { return open ? (long) (audio.length / byteRate() * 1e6) : AudioSystem.NOT_SPECIFIED; }
        @Override public void setFramePosition(int frames) { position = Math.max(0, Math.min(audio.length, frames * frameSize())); }
        @Override public void setMicrosecondPosition(long microseconds) { setFramePosition((int) (microseconds * byteRate() / 1e6 / frameSize())); }
        @Override public void setLoopPoints(int start, int end) { }
        @Override public int getFramePosition() { return open ? position / frameSize() : 0; }
        @Override public long getLongFramePosition() { return getFramePosition(); }
    }
}
