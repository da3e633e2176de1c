/*
 * Passes the Delay number to the port's capDelay on every tick; the constructor defines that Delay
 * entry before any tick reads it.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.UseDelayAccess;

/** Caps the port's use delay at the configured value each tick. */
final class FastUse extends Feature {
    private final UseDelayAccess port;

    FastUse(UseDelayAccess port) {
        super("Fast Use", UseDelayAccess.class);
        this.port = port;
        define("Delay", 0);
    }

    @Override
    public void tick() {
        port.capDelay((int) number("Delay", 0, 4, 1));
    }
}
