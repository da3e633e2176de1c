/*
 * Hit Color: the colour and strength of the tint a hurt entity flashes with, instead of vanilla's
 * fixed 30% red. The living renderer hands tint() the colour buffer it is about to upload and
 * whether the entity is hurt; the module answers with its own buffer while on. colorArmor() lets
 * the tint reach worn armour as well, as it did in older versions.
 */
package neutron.core.module.mods.hitcolor;

import java.nio.FloatBuffer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;

public final class HitColorModule extends Module {
    private final ColorSetting color;
    private final NumberSetting opacity;
    private final BoolSetting armor;
    private final FloatBuffer buffer = BufferUtils.createFloatBuffer(4);

    public HitColorModule(GameAccess game) {
        super(game, "Hit Color", "Change the colour hurt entities flash with", Category.RENDER);
        this.color = register(new ColorSetting("Color", 0xFF0000));
        this.opacity = register(new NumberSetting("Opacity", 0D, 100D, 1D, 30D));
        this.armor = register(new BoolSetting("Color Armor", false));
    }

    /** RGB of the colour and the opacity percentage as the four floats GL takes, each 0..1. */
    static float[] components(int rgb, double opacityPercent) {
        float alpha = (float) (Math.max(0D, Math.min(100D, opacityPercent)) / 100D);
        return new float[] { ((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F, alpha };
    }

    public boolean colorArmor() {
        return armor.isOn();
    }

    /** The module's tint for a hurt entity while on; vanilla's buffer in every other case. */
    public FloatBuffer tint(FloatBuffer vanilla, boolean hurt) {
        if (!hurt || !isEnabled()) return vanilla;
        buffer.clear();
        buffer.put(components(color.get(), opacity.getDouble()));
        buffer.flip();
        return buffer;
    }
}
