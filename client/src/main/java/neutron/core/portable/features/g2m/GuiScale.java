/*
 * Defines HUD and Menu Scale settings that default to 0. apply passes both values to the
 * G2mGuiScale port, and restore sets both back to 0.
 */
package neutron.core.portable.features.g2m;

import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mGuiScale;

final class GuiScale extends VisualFeature<G2mGuiScale> {
    GuiScale(VersionAdapter adapter) {
        super("GUI Scale", adapter, G2mGuiScale.class);
        define("HUD Scale", 0);
        define("Menu Scale", 0);
    }

    @Override
    void apply() {
        port.setScales(integer("HUD Scale", 0, 5), integer("Menu Scale", 0, 5));
    }

    @Override
    void restore() {
        port.setScales(0, 0);
    }
}
