/*
 * Per-wearer drawing state, filled once per draw: the clock (time, dt), what PlayerInputs sampled
 * from the player (movement, sneaking, blocking, head turn), the appearance chosen by the wardrobe
 * or the remote outfit (cape style, intensity, tint, pet placement) and the texture binder the
 * renderers bind through. follow and cloth are the two small simulations that keep state between
 * draws: the pet's lagging position and the wavy cape's points. Units are model pixels (1/16
 * block), with y pointing down as in the player model.
 */
package neutron.core.cosmetics;

import java.util.Map;

/** Mutable state of one wearer's cosmetics for the current draw. */
public final class Frame {
    /** Binds a texture by cosmetic id or resource name; false when it is not available. */
    public interface Texture {
        boolean bind(String id);
    }

    public Texture texture;
    /** Stacked animation frames of the texture bound last. */
    public int frames = 1;
    /** Seconds on the draw clock; 0 until the first draw. */
    public double time;
    /** Seconds since this frame's previous draw. */
    public double dt;
    /** The remote outfit map the appearance was built from, compared by reference. */
    public Map<String, String> lastOutfit;

    public boolean blocking;
    public boolean wavy;
    public boolean sneaking;
    /** Scales every movement response of the cape, 0 for none. */
    public float intensity = 1f;
    /** Forward speed (backward is negative), upward speed, walking stride and sideways speed. */
    public float forward, lift, stride, side;
    /** Points of the wavy cape minus one. */
    public int segments = 16;
    public float petSize = 0.5f;
    /** Where the pet rests relative to the body: beside the left shoulder. */
    public float petX = 10f, petY = -4f, petZ = 0f;
    /** Tint as 0xRRGGBB for renderers that colour their model. */
    public int tint = 0xFFFFFF;
    /** Head turn relative to the body and head pitch, in degrees. */
    public float headYaw, headPitch;

    public final Follow follow = new Follow();
    public final Cloth cloth = new Cloth();

    /**
     * The pet's position. It eases toward (petX, petY, petZ) with a half-life of about 0.12 s, and
     * bobs slowly up and down, so quick turns leave the pet trailing behind.
     */
    public static final class Follow {
        public float x, y, z;
        private boolean placed;

        public void update(Frame frame) {
            float bob = (float) Math.sin(frame.time * 2.0) * 1.5f;
            float tx = frame.petX, ty = frame.petY + bob, tz = frame.petZ;
            if (!placed || frame.dt <= 0 || frame.dt > 1) {
                // First update, or a long pause: jump straight to the rest position.
                x = tx; y = ty; z = tz;
                placed = true;
                return;
            }
            float k = (float) (1 - Math.exp(-frame.dt * 6.0));
            x += (tx - x) * k;
            y += (ty - y) * k;
            z += (tz - z) * k;
        }
    }

    /**
     * Points 0..segments of a 16-pixel cape hanging from the neck. The cape leans back as
     * RigidCape does (6 degrees, more when sneaking or moving) and a wave runs down it whose
     * size follows stride and intensity; the angle is eased between draws so the cloth swings.
     */
    public static final class Cloth {
        private static final int MAX = 33;
        private final float[] px = new float[MAX], py = new float[MAX], pz = new float[MAX];
        private float lean = Float.NaN;

        public void update(Frame frame) {
            int segments = Math.max(4, Math.min(32, frame.segments));
            float target = 6 + (frame.sneaking ? 25 : 0)
                    + frame.intensity * (12f * Math.max(0, frame.forward) + 5f * frame.lift + 2f * frame.stride);
            target = Math.max(3f, Math.min(75f, target));
            if (Float.isNaN(lean) || frame.dt <= 0 || frame.dt > 1) lean = target;
            else lean += (target - lean) * (float) (1 - Math.exp(-frame.dt * 8.0));
            float length = 16f / segments;
            float amplitude = (4f + 10f * Math.abs(frame.forward)) * frame.intensity;
            float x = 0, y = 0, z = 0;
            px[0] = 0; py[0] = 0; pz[0] = 0;
            for (int i = 1; i <= segments; i++) {
                float along = (float) i / segments;
                // The wave grows toward the free end and travels down the cape over time.
                double angle = Math.toRadians(lean + amplitude * along * Math.sin(frame.time * 6.0 - along * 4.0));
                y += length * (float) Math.cos(angle);
                z += length * (float) Math.sin(angle);
                x = frame.side * frame.intensity * along * 1.5f;
                px[i] = x; py[i] = y; pz[i] = z;
            }
        }

        public float x(int i) { return px[Math.max(0, Math.min(MAX - 1, i))]; }
        public float y(int i) { return py[Math.max(0, Math.min(MAX - 1, i))]; }
        public float z(int i) { return pz[Math.max(0, Math.min(MAX - 1, i))]; }
    }
}
