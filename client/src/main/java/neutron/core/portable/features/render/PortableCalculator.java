/*
 * Render feature that mirrors its enable and disable calls onto the calculator port's enabled
 * flag, passing TextFieldCalculator to the base as its port type.
 */
package neutron.core.portable.features.render;

import neutron.spi.port.TextFieldCalculator;

/** Portable text-field preview that toggles the calculator port. */
final class PortableCalculator extends RenderFeature {

    private final TextFieldCalculator port;

    PortableCalculator(TextFieldCalculator port) {
        super("Text Field Calculator", new Class[]{TextFieldCalculator.class});
        this.port = port;
    }

    @Override public void enable() { port.setEnabled(true); }
    @Override public void disable() { port.setEnabled(false); }
}
