/*
 * The emotes of the wheel, in wheel order (clockwise from the top). Each is a short animation of
 * the head, arms and legs given as rotation angles in radians per part over time. sample blends
 * it in over the first 0.2 seconds and out over the last 0.2, so limbs move smoothly from and back
 * to the game's own pose; looping emotes repeat their motion until their duration ends.
 */
package neutron.core.portable.emotes;

/** A player animation. */
public enum Emote {
    WAVE("wave", "Wave", 3.0),
    CLAP("clap", "Clap", 3.0),
    SALUTE("salute", "Salute", 2.5),
    DAB("dab", "Dab", 2.0),
    SHRUG("shrug", "Shrug", 2.0),
    FACEPALM("facepalm", "Facepalm", 2.5),
    CHEER("cheer", "Cheer", 3.0),
    POINT("point", "Point", 2.5);

    /** Seconds spent blending in at the start and out at the end. */
    static final double BLEND = 0.2;

    public final String id;
    public final String label;
    public final long durationNanos;

    Emote(String id, String label, double seconds) {
        this.id = id;
        this.label = label;
        this.durationNanos = (long) (seconds * 1_000_000_000L);
    }

    /** The emote with the id, or null. */
    public static Emote byId(String id) {
        for (Emote emote : values()) if (emote.id.equals(id)) return emote;
        return null;
    }

    /** Part order in Pose.angles. */
    public enum Part { HEAD, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }

    /** Angles (x, y, z in radians) per part, and how strongly they replace the game's pose. */
    public static final class Pose {
        /** angles[part.ordinal()] = {x, y, z}; null where the emote leaves the part alone. */
        public final float[][] angles = new float[Part.values().length][];
        /** 0 = the game's pose, 1 = the emote's. */
        public final float weight;

        Pose(float weight) {
            this.weight = weight;
        }

        void set(Part part, double x, double y, double z) {
            angles[part.ordinal()] = new float[]{(float) x, (float) y, (float) z};
        }
    }

    /**
     * Blend weight at a time since the start: rising linearly to 1 over BLEND, 1 in between,
     * falling to 0 at the end; 0 before the start and from the end on.
     */
    public float weight(long elapsedNanos) {
        if (elapsedNanos < 0 || elapsedNanos >= durationNanos) return 0f;
        double t = elapsedNanos / 1e9, left = (durationNanos - elapsedNanos) / 1e9;
        return (float) Math.min(1.0, Math.min(t, left) / BLEND);
    }

    /** The pose at a time since the start. */
    public Pose sample(long elapsedNanos) {
        Pose pose = new Pose(weight(elapsedNanos));
        double t = Math.max(0, elapsedNanos) / 1e9;
        double swing = Math.sin(t * Math.PI * 4);
        switch (this) {
            case WAVE:
                pose.set(Part.RIGHT_ARM, Math.PI, 0, 0.3 + 0.35 * swing);
                break;
            case CLAP: {
                double open = 0.35 + 0.3 * Math.abs(Math.sin(t * Math.PI * 3));
                pose.set(Part.RIGHT_ARM, -1.3, -open, 0);
                pose.set(Part.LEFT_ARM, -1.3, open, 0);
                break;
            }
            case SALUTE:
                pose.set(Part.RIGHT_ARM, -2.4, -0.5, 0.6);
                pose.set(Part.HEAD, 0, 0, 0);
                break;
            case DAB:
                pose.set(Part.HEAD, 0.6, -0.6, 0);
                pose.set(Part.RIGHT_ARM, -2.2, 0, -0.6);
                pose.set(Part.LEFT_ARM, -1.4, 0.9, 0);
                break;
            case SHRUG: {
                double lift = 0.3 + 0.1 * Math.sin(t * Math.PI * 2);
                pose.set(Part.RIGHT_ARM, -0.5, 0, lift + 0.6);
                pose.set(Part.LEFT_ARM, -0.5, 0, -lift - 0.6);
                pose.set(Part.HEAD, 0, 0, 0.2);
                break;
            }
            case FACEPALM:
                pose.set(Part.HEAD, 0.5, 0, 0);
                pose.set(Part.RIGHT_ARM, -2.0, 0.5, 0);
                break;
            case CHEER:
                pose.set(Part.RIGHT_ARM, Math.PI, 0, 0.4 + 0.2 * swing);
                pose.set(Part.LEFT_ARM, Math.PI, 0, -0.4 - 0.2 * swing);
                pose.set(Part.HEAD, -0.3, 0, 0);
                break;
            case POINT:
                pose.set(Part.RIGHT_ARM, -1.57, -0.1, 0);
                break;
            default:
                break;
        }
        return pose;
    }
}
