/*
 * Builds a world color adjustment from five settings each time apply runs, and draws the color
 * pass only while in a world and only when that adjustment reports itself active. The pass object
 * lives as long as the module, and onDisable releases it. Any runtime exception or linkage error
 * during apply turns the module off and prints the error to standard error.
 */
package neutron.core.module.mods.colorsaturation;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.WorldColorAdjustment;

/** Color Saturation module. */
public final class ColorSaturationModule extends Module {

    /**
     * Hue runs from 0 to 10 in steps of 0.1 with default 0; saturation, contrast and brightness
     * share that range but default to 5.
     */
    private final NumberSetting hue =
        register(new NumberSetting("Hue", 0.0, 10.0, 0.1, 0.0));
    private final NumberSetting saturation =
        register(new NumberSetting("Saturation", 0.0, 10.0, 0.1, 5.0));
    private final NumberSetting contrast =
        register(new NumberSetting("Contrast", 0.0, 10.0, 0.1, 5.0));
    private final NumberSetting brightness =
        register(new NumberSetting("Brightness", 0.0, 10.0, 0.1, 5.0));
    private final BoolSetting grayscale =
        register(new BoolSetting("Grayscale", false));
    private final WorldColorPass pass = new WorldColorPass();

    public ColorSaturationModule(GameAccess game) {
        super(game, "Color Saturation",
            "Adjust the colors of the world before the HUD is drawn",
            Category.RENDER);
    }

    /** Draws the color pass while in a world; any failure disables the module. */
    public void apply() {
        try {
            // Outside a world, nothing is built or drawn.
            if (!game.isInWorld()) {
                return;
            }
            WorldColorAdjustment adjustment =
                WorldColorAdjustment.fromSettings(
                    hue.getFloat(),
                    saturation.getFloat(),
                    contrast.getFloat(),
                    brightness.getFloat(),
                    grayscale.isOn()
                );
            // An inactive adjustment causes no draw call.
            if (adjustment.active()) {
                pass.draw(adjustment.saturation,
                    adjustment.contrast, adjustment.brightness,
                    adjustment.hueTurns);
            }
        } catch (RuntimeException | LinkageError error) {
            setEnabled(false);
            System.err.println("[Neutron] Color Saturation disabled: "
                + error);
        }
    }

    protected void onDisable() {
        pass.release();
    }
}
