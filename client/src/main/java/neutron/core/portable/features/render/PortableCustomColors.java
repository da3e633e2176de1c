/*
 * Applies the same pack colors through a version port rather than reflection. Each tick rebuilds
 * the pack when the port's generation object changes, samples the climate, and pushes one sky and
 * one fog value to the port, where -1 means no override. Disabling resets both values.
 */
package neutron.core.portable.features.render;

import java.io.InputStream;

import neutron.spi.port.WorldColorAccess;

/** Resource-pack sky, fog, and dimension color overrides through the version port. */
final class PortableCustomColors extends RenderFeature {
    private final WorldColorAccess port;
    private Object generation;
    private CustomColorPack pack;

    PortableCustomColors(WorldColorAccess port) {
        super("Custom Colors", WorldColorAccess.class);
        this.port = port;
    }

    @Override public void enable() {
        tick();
    }

    @Override public void tick() {
        Object resources = port.generation();
        if (resources != generation) {
            generation = resources;
            pack = resources == null ? null : new CustomColorPack(path -> {
                // Tries the optifine location first: "mcpatcher/x" becomes "minecraft:optifine/x".
                // If that yields null, it falls back to the unchanged path.
                InputStream modern = port.open(resources, "minecraft:" + path.replace("mcpatcher/", "optifine/"));
                return modern != null ? modern : port.open(resources, "minecraft:" + path);
            });
        }
        // Without a pack or a climate, both values stay -1, which clears any override on the port.
        WorldColorAccess.Climate climate = pack == null ? null : port.climate();
        int sky = -1;
        int fog = -1;
        if (climate != null) {
            switch (climate.dimension) {
                case OVERWORLD:
                    if (pack.sky != null) sky = pack.sky.sample(climate.temperature, climate.rainfall);
                    if (pack.fog != null) fog = pack.fog.sample(climate.temperature, climate.rainfall);
                    break;
                case NETHER:
                    // The pack value goes to the port unchanged, including negative values.
                    fog = pack.netherFog;
                    break;
                case END:
                    fog = pack.endFog;
                    break;
                default:
                    break;
            }
        }
        port.colors(sky, fog);
    }

    @Override public void disable() {
        port.colors(-1, -1);
        pack = null;
        generation = null;
    }
}
