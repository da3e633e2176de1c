/*
 * Stands in for a sound device, which this machine does not have: a Java Sound MixerProvider
 * (registered in META-INF/services, so AudioSystem finds it on the class path of the program that
 * plays) with one mixer. Its output lines (SourceDataLine, Clip) take audio at the pace of its
 * format, as a sound card does, and print what they play to standard output; its input lines
 * (TargetDataLine) give silence at that pace. The lines are DeviceLine's.
 */
package neutron.stubs.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Serves one shared Device to Java Sound for a null request or its own info, and throws for any
 * other. Device offers SourceDataLine, Clip and TargetDataLine in signed or unsigned PCM of either
 * byte order. Each getLine builds a new DeviceLine of the matching kind. The entries kept in lines
 * are reported as source lines unless they are inputs.
 */
public final class SoundDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "neutron stand-in",
            "Plays into standard output, records silence", "1.0") { };
    private static final Mixer MIXER = new Device();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("Not this device: " + info);
    }

    /** The mixer: linear PCM of any rate, size and channel count, in and out. */
    static final class Device implements Mixer {
        private static final int ANY = AudioSystem.NOT_SPECIFIED;
        private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true)};
        private final Line.Info[] sources = {new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY),
            new DataLine.Info(Clip.class, FORMATS, ANY, ANY)};
        private final Line.Info[] targets = {new DataLine.Info(TargetDataLine.class, FORMATS, ANY, ANY)};
        final List<DeviceLine> lines = new CopyOnWriteArrayList<>();

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return sources.clone(); }
        @Override public Line.Info[] getTargetLineInfo() { return targets.clone(); }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return matching(sources, info); }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return matching(targets, info); }

        private static Line.Info[] matching(Line.Info[] offered, Line.Info wanted) {
            List<Line.Info> out = new ArrayList<>();
            for (Line.Info info : offered) if (wanted.matches(info)) out.add(info);
            return out.toArray(new Line.Info[0]);
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return matching(sources, info).length + matching(targets, info).length > 0;
        }

        @Override
        public Line getLine(Line.Info info) {
            Line.Info[] source = matching(sources, info), target = matching(targets, info);
            if (source.length + target.length == 0) throw new IllegalArgumentException("Not supported: " + info);
            Line.Info offered = source.length > 0 ? source[0] : target[0];
            if (offered.getLineClass() == Clip.class) return new DeviceLine.ClipLine(this, offered);
            return offered.getLineClass() == SourceDataLine.class ? new DeviceLine.Output(this, offered) : new DeviceLine.Input(this, offered);
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }

        @Override
        public Line[] getSourceLines() {
            List<Line> out = new ArrayList<>();
            for (DeviceLine line : lines) if (!(line instanceof DeviceLine.Input)) out.add(line);
            return out.toArray(new Line[0]);
        }

        @Override
        public Line[] getTargetLines() {
            List<Line> out = new ArrayList<>();
            for (DeviceLine line : lines) if (line instanceof DeviceLine.Input) out.add(line);
            return out.toArray(new Line[0]);
        }

        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronisation"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronisation"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        /**
         * Reports open even before open() and after close(), both of which do nothing here, unlike
         * a Java Sound mixer, which stays closed until it is opened.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped and never receive OPEN or CLOSE events, unlike a Java Sound mixer.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
