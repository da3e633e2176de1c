/*
 * Defines the same five settings as the module version and sends the resulting saturation and
 * color matrix to a WorldPostEffects port. The port is taken on enable and dropped on disable. A
 * non-null port marks the feature as enabled.
 */
package neutron.core.portable.features.g2m2;

import java.util.Map;

import neutron.core.render.WorldColorAdjustment;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WorldPostEffects;

/** Color Saturation — applies the world color matrix through the post-effects port. */
final class ColorSaturation extends Feature {

    private WorldPostEffects effects;

    ColorSaturation(VersionAdapter adapter) {
        super(adapter, "Color Saturation", new Class[]{WorldPostEffects.class});
        define("Hue", 0);
        define("Saturation", 5);
        define("Contrast", 5);
        define("Brightness", 5);
        define("Grayscale", false);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        super.configure(settings);
        // While disabled, new settings are only stored and take effect on the next enable.
        if (effects != null) {
            apply();
        }
    }

    public void enable() {
        effects = port(WorldPostEffects.class);
        apply();
    }

    private void apply() {
        // Each number is read with the same 0 to 10 range and 0.1 step as the module's settings.
        WorldColorAdjustment adjustment = WorldColorAdjustment.fromSettings(
            number("Hue", 0, 10, 0.1),
            number("Saturation", 0, 10, 0.1),
            number("Contrast", 0, 10, 0.1),
            number("Brightness", 0, 10, 0.1),
            flag("Grayscale")
        );
        effects.colorWorld(adjustment.saturation, adjustment.matrix());
    }

    public void disable() {
        if (effects != null) {
            // Saturation 1 and a null matrix are sent before the port is dropped.
            effects.colorWorld(1f, null);
        }
        effects = null;
    }

    public void detach() {
        disable();
    }
}
