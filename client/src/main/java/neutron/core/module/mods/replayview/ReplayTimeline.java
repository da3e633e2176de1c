/*
 * The Replay Viewer's clock over a loaded replay: which frames the client has been given and what
 * replay time it shows. Playing hands over every frame whose time has come; seeking forward does
 * the same up to the target at once. The client cannot undo packets, so seeking back starts the
 * client over (Sink.restart) and hands over every frame from the beginning up to the target.
 */
package neutron.core.module.mods.replayview;

import java.util.List;

import neutron.core.replay.ReplayFile;

final class ReplayTimeline {
    /** Where the frames go: the playback connection. */
    interface Sink {
        /** Drops the replay world, so the frames can be given again from the start. */
        void restart() throws Exception;

        void deliver(byte[] frame) throws Exception;
    }

    /** Speeds the speed button steps through. */
    static final double[] SPEEDS = {0.25, 0.5, 1, 2, 4};

    private final List<ReplayFile.Frame> frames;
    private final int duration;
    private final Sink sink;
    /** Index of the next frame to hand over. */
    private int next;
    private double time;
    private boolean paused;
    private double speed = 1;

    ReplayTimeline(List<ReplayFile.Frame> frames, int duration, Sink sink) {
        this.frames = frames;
        this.duration = Math.max(duration, frames.isEmpty() ? 0 : frames.get(frames.size() - 1).time);
        this.sink = sink;
    }

    /** Hands over the frames at time 0: the join and the world it starts in. */
    void begin() throws Exception {
        deliverUntil(0);
    }

    /** Moves the clock on by elapsed real milliseconds, at the current speed, unless paused. */
    void advance(double elapsed) throws Exception {
        if (paused || elapsed <= 0) return;
        time = Math.min(duration, time + elapsed * speed);
        deliverUntil(time);
    }

    /** Jumps to a replay time, clamped to the replay. */
    void seek(double target) throws Exception {
        target = Math.max(0, Math.min(duration, target));
        if (target < time) {
            sink.restart();
            next = 0;
        }
        time = target;
        deliverUntil(target);
    }

    private void deliverUntil(double until) throws Exception {
        while (next < frames.size() && frames.get(next).time <= until) {
            // Counted before delivery, so a frame the client refuses is not given twice.
            ReplayFile.Frame frame = frames.get(next++);
            sink.deliver(frame.data);
        }
    }

    double time() { return time; }

    int duration() { return duration; }

    /** Frames handed over so far. */
    int delivered() { return next; }

    boolean ended() { return time >= duration && next >= frames.size(); }

    boolean paused() { return paused; }

    void paused(boolean paused) { this.paused = paused; }

    double speed() { return speed; }

    /** The next speed in SPEEDS, back to the slowest after the fastest. */
    void nextSpeed() {
        for (int i = 0; i < SPEEDS.length; i++) {
            if (SPEEDS[i] > speed) {
                speed = SPEEDS[i];
                return;
            }
        }
        speed = SPEEDS[0];
    }
}
