/*
 * Holds a gamma override scope from the port while enabled, refreshes it each tick, and runs it on
 * disable to undo the override.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.OwnedGammaAccess;

final class Fullbright extends Feature {
    private final OwnedGammaAccess port;
    private OwnedGammaAccess.Scope restore;

    Fullbright(OwnedGammaAccess port) {
        super("Fullbright", OwnedGammaAccess.class);
        this.port = port;
        define("Gamma", 100);
    }

    private double brightness() {
        // Treats the setting as a percentage of maxRenderGamma: 50 with a maximum of 16.0 gives
        // 8.0.
        return number("Gamma", 1.0, 100.0, 1.0) * port.maxRenderGamma() / 100.0d;
    }

    @Override
    public void enable() {
        // Skipped when a scope is already held, so no second override stacks.
        if (restore == null) restore = port.overrideGamma(brightness());
    }

    @Override
    public void tick() {
        if (restore != null) restore.update(brightness());
    }

    @Override
    public void disable() {
        if (restore != null) {
            restore.run();
            restore = null;
        }
    }
}
