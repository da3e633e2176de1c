/*
 * Builds a FastUse feature from a use-delay port and ignores the adapter argument it is given.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.UseDelayAccess;

/** Shortens the right-click delay for placing blocks and using items. */
public final class FastUseFactory extends A2fFeatures.Factory<UseDelayAccess> {
    public FastUseFactory() {
        super("Fast Use", UseDelayAccess.class, (port, adapter) -> new FastUse(port), null);
    }
}
