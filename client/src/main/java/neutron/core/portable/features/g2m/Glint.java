/*
 * Portable form of the glint settings: each one is declared by name with a default, then apply
 * reads them with their ranges and hands the port a fixed Style snapshot. The same tint function
 * is passed to whichever foil hook the adapter offers, preferring FoilTintAccess over
 * FoilColorAccess. restore clears the style and both hooks.
 */
package neutron.core.portable.features.g2m;

import neutron.core.features.glintcolorizer.GlintColor;
import neutron.spi.VersionAdapter;
import neutron.spi.port.FoilColorAccess;
import neutron.spi.port.FoilTintAccess;
import neutron.spi.port.G2mGlint;

final class Glint extends VisualFeature<G2mGlint> {
    private final FoilColorAccess foil;
    private final FoilTintAccess tint;

    Glint(VersionAdapter adapter) {
        super("Glint Colorizer", adapter, G2mGlint.class);
        tint = adapter.feature(FoilTintAccess.class).orElse(null);
        // Only one hook is used: FoilColorAccess is looked up only when no FoilTintAccess exists.
        foil = tint == null ? adapter.feature(FoilColorAccess.class).orElse(null) : null;
        define("Show Glint", true);
        define("Override Item Glint", false);
        define("Item Glint Color", 0xFFFF8040);
        define("Override Armor Glint", false);
        define("Armor Glint Color", 0xFFFF8040);
        define("Chroma", false);
        define("Chroma Period (s)", 4);
        define("Glint Speed", 1);
        define("Glint Scale", 1);
    }

    void apply() {
        boolean visible = flag("Show Glint"), items = flag("Override Item Glint"), equipment =
                flag("Override Armor Glint"), chroma = flag("Chroma");
        int itemColor = color("Item Glint Color"), armorColor = color("Armor Glint Color");
        double period = number("Chroma Period (s)", 0.5, 15, 0.5),
                speed = number("Glint Speed", 0, 3, 0.05),
                scale = number("Glint Scale", 0.25, 3, 0.05);
        // Returns -1 when that kind of glint isn't overridden, a value no masked RGB result can
        // take, so callers fall back to vanilla.
        FoilTintAccess.Tint hue = (armor, nanos) -> (armor ? !equipment : !items) ? -1 : GlintColor.rgb(chroma, nanos, period,
                armor ? armorColor : itemColor);
        port.setStyle(new G2mGlint.Style() {
            public boolean visible() {
                return visible;
            }

            public double speed() {
                return speed;
            }

            public double scale() {
                return scale;
            }

            public int color(boolean armor, int vanilla, long nanos) {
                int rgb = hue.rgb(armor, nanos);
                // Keeps the vanilla alpha: vanilla 0xC0FFFFFF with rgb 0xFF8040 gives 0xC0FF8040.
                return rgb < 0 ? vanilla : (vanilla & 0xFF000000) | rgb;
            }
        });
        // The hooks get null when the glint is hidden or no override is on.
        FoilTintAccess.Tint active = visible && (items || equipment) ? hue : null;
        if (tint != null) tint.setFoilTint(active);
        if (foil != null) foil.setFoilColor(active == null ? null : active::rgb);
    }

    void restore() {
        // finally clears the foil hooks even if setStyle throws.
        try {
            port.setStyle(null);
        } finally {
            if (tint != null) tint.setFoilTint(null);
            if (foil != null) foil.setFoilColor(null);
        }
    }
}
