/*
 * Samples resource-pack sky and fog colors once per tick through reflection and lets render code
 * swap them into the game's color vectors. onTick rebuilds the CustomColorPack whenever the
 * identity of the resource generation object changes. It then stores an immutable Sample in a
 * volatile field. color() reads that snapshot without locking and returns the original vector
 * unless the sample still matches the world, provider and generation. Every lookup or reflection
 * failure clears the sample or returns the original, so colors fall back to the game's own values.
 */
package neutron.core.module.visual;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.portable.features.render.CustomColorPack;

/** Applies resource-pack sky and fog colors. */
public final class CustomColors extends Module {
    static final String NAME = "Custom Colors";

    private final Object minecraft;
    private final Mappings mappings;
    /**
     * Stays null when the module is disabled or reflection setup failed, and onTick then does
     * nothing.
     */
    private CustomColorAccess access;
    private CustomColorPack pack;
    private Object generation;
    /**
     * Volatile because color() reads it outside the lock that onTick and onDisable hold.
     */
    private volatile Sample sample;

    public CustomColors(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, NAME, "Use resource-pack sky and fog colors.", Category.RENDER);
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    @Override
    protected synchronized void onEnable() {
        if (minecraft == null || mappings == null) return;
        try {
            // Uses the game class's loader so that the mapped names resolve against the game's own
            // classes.
            access = new CustomColorAccess(minecraft.getClass().getClassLoader(), mappings);
            onTick();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            access = null;
        }
    }

    @Override
    protected synchronized void onDisable() {
        // Clearing the sample first makes any concurrent color() call return the original vector
        // right away.
        sample = null;
        access = null;
        generation = null;
        pack = null;
    }

    @Override
    public synchronized void onTick() {
        if (access == null) return;
        try {
            Object current = access.generation(minecraft);
            // Compares by identity, so a reload that yields a new generation object rebuilds the
            // pack even if the contents are the same.
            if (current != generation) {
                sample = null;
                pack = current == null ? null : new CustomColorPack(path -> access.open(current, path));
                generation = current;
            }
            sample = pack == null ? null : sample();
        } catch (Throwable ignored) {
            sample = null;
        }
    }

    private Sample sample() throws Throwable {
        // A pack that defines no colors at all skips every reflective world lookup.
        if (pack.sky == null && pack.fog == null && pack.netherFog < 0 && pack.endFog < 0) return null;
        Object world = access.world.get(minecraft);
        if (world == null) return null;
        Object provider = access.provider.get(world);
        int dimension = (int) access.dimension.invoke(provider);
        // Outside dimension 0, only a fixed fog applies: -1 uses netherFog, 1 uses endFog, and any
        // other id gives no sample.
        if (dimension != 0) {
            int fog = dimension == -1 ? pack.netherFog : dimension == 1 ? pack.endFog : -1;
            return fog < 0 ? null : new Sample(access, generation, world, provider, -1, -1, fog, true);
        }
        if (pack.sky == null && pack.fog == null) return null;
        Object camera = access.view.invoke(minecraft);
        if (camera == null) return null;
        // Builds a block position from the camera coordinates so the biome comes from the camera's
        // location.
        Object pos = access.blockPos.newInstance(access.x.getDouble(camera), access.y.getDouble(camera),
                access.z.getDouble(camera));
        Object biome = access.biome.invoke(world, pos);
        float temperature = (float) access.temperature.invoke(biome, pos);
        float rainfall = (float) access.rainfall.invoke(biome);
        int sky = pack.sky == null ? -1 : pack.sky.sample(temperature, rainfall);
        int fog = pack.fog == null ? -1 : pack.fog.sample(temperature, rainfall);
        // The biome's own sky color is fetched only when the pack overrides the sky, because only
        // sky blending needs it.
        int base = sky < 0 ? -1 : (int) access.baseSky.invoke(biome, temperature);
        return new Sample(access, generation, world, provider, sky, base, fog, false);
    }

    /**
     * For fog, the key is the provider, and for sky it is the world. A sample from any other world
     * or provider leaves the color untouched.
     */
    public Object color(Object worldOrProvider, Object original, boolean fog) {
        Sample snapshot = sample;
        if (snapshot == null || original == null
                || (fog ? snapshot.provider : snapshot.world) != worldOrProvider) return original;
        int target = fog ? snapshot.fog : snapshot.sky;
        if (target < 0) return original;
        try {
            CustomColorAccess access = snapshot.access;
            // Resources may have reloaded since the sample was taken, so the stale values are
            // dropped.
            if (access.generation(minecraft) != snapshot.generation) return original;
            double r = channel(target, 16);
            double g = channel(target, 8);
            double b = channel(target, 0);
            // Biome fog is scaled by the original vector divided by fixed constants. Nether and
            // End fog is used as it stands.
            if (fog && !snapshot.fixedFog) {
                r *= access.red.getDouble(original) / 0.7529411764705882;
                g *= access.green.getDouble(original) / 0.8470588235294118;
                b *= access.blue.getDouble(original);
            } else if (!fog) {
                double vr = access.red.getDouble(original);
                double vg = access.green.getDouble(original);
                double br = channel(snapshot.baseSky, 16);
                double bg = channel(snapshot.baseSky, 8);
                double weight = skyWeight(vr, vg, br, bg);
                r = vr + weight * (r - br);
                g = vg + weight * (g - bg);
                b = access.blue.getDouble(original) + weight * (b - channel(snapshot.baseSky, 0));
            }
            return access.vector.newInstance(clamp(r), clamp(g), clamp(b));
        } catch (Throwable ignored) {
            return original;
        }
    }

    /**
     * Example: red 0.6 and green 0.4 against base 0.8 and 0.4 gives 0.2 / 0.4 = 0.5. Equal base
     * red and green returns 0 to avoid dividing by zero.
     */
    static double skyWeight(double red, double green, double baseRed, double baseGreen) {
        if (baseRed == baseGreen) return 0;
        return clamp((red - green) / (baseRed - baseGreen));
    }

    private static double channel(int color, int shift) {
        // Example: 0x336699 with shift 16 gives 0x33 / 255 = 0.2.
        return (color >> shift & 0xFF) / 255.0;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * A value of -1 in sky, baseSky or fog means no override.
     */
    private static final class Sample {
        final CustomColorAccess access;
        final Object generation;
        final Object world;
        final Object provider;
        final int sky;
        final int baseSky;
        final int fog;
        final boolean fixedFog;

        Sample(CustomColorAccess access, Object generation, Object world, Object provider, int sky,
                int baseSky, int fog, boolean fixedFog) {
            this.access = access;
            this.generation = generation;
            this.world = world;
            this.provider = provider;
            this.sky = sky;
            this.baseSky = baseSky;
            this.fog = fog;
            this.fixedFog = fixedFog;
        }
    }
}
