/*
 * Drives the damage tint through the generic live-effect pipeline. It defines the same four named
 * settings with defaults, computes the vignette opacity from the input health fraction on each
 * run, and hands colour and opacity to the world overlay.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.render.DamageVignette;
import neutron.spi.VersionAdapter;

final class DamageTint extends PostModules.LiveEffect {
    DamageTint(VersionAdapter adapters) {
        super(adapters, "Damage Tint");
        define("Health Threshold (%)", 100);
        define("Vignette Color", 0xFFFF0000);
        define("Max Intensity", 1);
        define("Pulse When Critical", false);
    }

    @Override
    public void run() {
        // The range and step are given at each read, matching the module's slider settings.
        float opacity = DamageVignette.opacity(
                inputs.healthFraction(), number("Health Threshold (%)", 0, 100, 1),
                number("Max Intensity", 0, 1, 0.01), flag("Pulse When Critical"), System.nanoTime());
        // The overlay is always enabled here, even when opacity is zero.
        effects.overlayWorld(color("Vignette Color"), opacity, true);
    }

    @Override
    void clear() {
        // Disables the overlay and zeroes its colour and opacity.
        effects.overlayWorld(0, 0, false);
    }
}
