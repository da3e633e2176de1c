/*
 * Runs the same dynamic light logic through a DynamicLightAccess port instead of reflection.
 * enable registers a callback that reads the volatile snapshot, tick rebuilds that snapshot from
 * the sources the port collects, and replace asks the port to redraw the changed ranges.
 * configure, tick and disable share the world, fancy, radius and skipTicks fields without locking.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.DynamicLightAccess;

/** Portable dynamic lights that light blocks around moving light sources. */
final class PortableDynamicLights extends RenderFeature {
    private final DynamicLightAccess port;
    private volatile DynamicLightSnapshot snapshot = DynamicLightSnapshot.EMPTY;
    private Object world;
    private boolean fancy;
    private int radius = 7;
    private int skipTicks;

    PortableDynamicLights(DynamicLightAccess port) {
        super("Dynamic Lights", new Class[] { DynamicLightAccess.class });
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        // computeIfAbsent stores "Fast" into the map when the key is missing, so the settings map
        // must be mutable.
        fancy = "Fancy".equals(settings.computeIfAbsent("Quality", key -> "Fast"));
        radius = (int) number(settings, "Radius", 2.0, 8.0, 1.0, 7.0);
        skipTicks = 0;
    }

    @Override
    public void enable() {
        port.bind((x, y, z, brightness) -> snapshot.blockLight(x, y, z, brightness));
    }

    @Override
    public void tick() {
        Object current = port.world();
        if (current != world) {
            snapshot = DynamicLightSnapshot.EMPTY;
            world = current;
            skipTicks = 0;
        }
        // Same countdown as the module: Fast rebuilds on every fourth tick and Fancy rebuilds on
        // every tick.
        if (world == null || skipTicks-- > 0) return;
        skipTicks = fancy ? 0 : 3;

        DynamicLightSnapshot.Builder builder = new DynamicLightSnapshot.Builder(
                fancy, port.minY(), port.maxY());
        // Returning false stops collection once the builder is full.
        port.collect((x, y, z, level) -> {
            builder.source(x, y, z, level);
            return !builder.full();
        });
        if (!builder.matches(snapshot, radius))
            replace(builder.build(radius));
    }

    @Override
    public void disable() {
        // Unbinds first so light queries stop reading the snapshot before it is emptied.
        port.bind(null);
        if (world != null && world == port.world())
            replace(DynamicLightSnapshot.EMPTY);
        world = null;
        snapshot = DynamicLightSnapshot.EMPTY;
        skipTicks = 0;
    }

    private void replace(DynamicLightSnapshot next) {
        DynamicLightSnapshot previous = snapshot;
        snapshot = next;
        try {
            previous.dirtyDifferences(next, port::dirty);
            next.dirtyDifferences(previous, port::dirty);
        } catch (ReflectiveOperationException failure) {
            // The snapshot is already replaced when this is thrown; only the redraw of the changed
            // ranges is incomplete.
            throw new IllegalStateException("Could not invalidate light geometry", failure);
        }
    }
}
