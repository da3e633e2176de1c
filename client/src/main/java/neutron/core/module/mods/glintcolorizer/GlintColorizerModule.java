/*
 * Holds the glint settings and answers hooks that rendering code calls with vanilla values:
 * whether to hide the glint, the item colour, the texture scale and the animation time or speed.
 * Item colours are returned by itemColor, while the armor colour is pushed out through the
 * ArmorColor callback. Each applyArmorColor call should be paired with restoreArmorColor, which
 * puts back the default armor tint only if an override was actually pushed. Disabling the module
 * runs that restore. Chroma and its period feed both tints through rgb, which reads the clock on
 * every call.
 */
package neutron.core.module.mods.glintcolorizer;

import java.util.Collections;

import neutron.core.features.glintcolorizer.GlintColor;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.SettingDescriptor;

/**
 * Settings module for the enchantment glint on items and worn armor.
 */
public final class GlintColorizerModule extends Module {
    private static final int RGB_MASK = 0x00FFFFFF;
    /** Intensity applied to the default armor glint color. */
    private static final float VANILLA_ARMOR_INTENSITY = 0.76F;
    private final BoolSetting showGlint = register(new BoolSetting("Show Glint", true));
    private final BoolSetting overrideItem = register(new BoolSetting("Override Item Glint", false));
    private final ColorSetting itemColor = register(new ColorSetting("Item Glint Color", 0xFF8040));
    private final BoolSetting overrideArmor = register(new BoolSetting("Override Armor Glint", false));
    private final ColorSetting armorColor = register(new ColorSetting("Armor Glint Color", 0xFF8040));
    private final BoolSetting chroma = register(new BoolSetting("Chroma", false));
    private final NumberSetting chromaPeriod = register(new NumberSetting("Chroma Period (s)", 0.5, 15.0, 0.5, 4.0));
    private final NumberSetting speed = register(new NumberSetting("Glint Speed", 0.0, 3.0, 0.05, 1.0));
    private final NumberSetting scale = register(new NumberSetting("Glint Scale", 0.25, 3.0, 0.05, 1.0));

    private final ArmorColor armorTint;
    /**
     * Set only after an override tint was pushed, so restoring leaves the callback untouched when
     * nothing was changed.
     */
    private boolean armorTintApplied;

    public GlintColorizerModule(GameAccess game, ArmorColor armorTint) {
        super(game, "Glint Colorizer", "Customize the enchantment glint on items and worn armor.",
                Category.RENDER);
        this.armorTint = armorTint;
        // Each colour picker is shown only while its override toggle is on.
        itemColor.describe(colorHelp("Tint for enchanted items.", new SettingDescriptor.Visibility(
                overrideItem.getName(), true)));
        armorColor.describe(colorHelp("Tint for worn enchanted armor.", new SettingDescriptor.Visibility(
                overrideArmor.getName(), true)));
        chroma.describe(colorHelp("Cycle the configured item and armor tints through the color spectrum.", null));
        chromaPeriod.describe(colorHelp("Time for one full color cycle.", new SettingDescriptor.Visibility(
                chroma.getName(), true)));
    }

    private static SettingDescriptor.Presentation colorHelp(
            String description,
            SettingDescriptor.Visibility visibleWhen
    ) {
        return new SettingDescriptor.Presentation("", description, "Appearance",
                Collections.<String>emptyList(), visibleWhen);
    }

    public boolean hideGlint() {
        return !showGlint.isOn();
    }

    public int itemColor(int vanilla) {
        // Keeps the vanilla alpha byte and replaces the low 24 bits: vanilla 0x80FFFFFF with
        // colour 0xFF8040 gives 0x80FF8040.
        return overrideItem.isOn() ? (vanilla & ~RGB_MASK) | (rgb(itemColor) & RGB_MASK) : vanilla;
    }

    public void applyArmorColor() {
        // A null callback disables armor tinting entirely, and armorTintApplied then stays false,
        // so restoreArmorColor never calls it.
        if (armorTint == null || !overrideArmor.isOn()) {
            return;
        }
        int rgb = rgb(armorColor);
        armorTintApplied = true;
        // Channels are scaled to 0..1: 0xFF8040 gives red 1.0, green about 0.502 and blue about
        // 0.251.
        armorTint.set(
                ((rgb >>> 16) & 0xFF) / 255.0F,
                ((rgb >>> 8) & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F,
                1.0F
        );
    }

    public void restoreArmorColor() {
        if (!armorTintApplied) {
            return;
        }
        // Default armor glint: 0.5, 0.25 and 0.8 scaled by 0.76, giving 0.38, 0.19 and 0.608.
        armorTint.set(
                0.5F * VANILLA_ARMOR_INTENSITY,
                0.25F * VANILLA_ARMOR_INTENSITY,
                0.8F * VANILLA_ARMOR_INTENSITY,
                1.0F
        );
        armorTintApplied = false;
    }

    @Override
    protected void onDisable() {
        restoreArmorColor();
    }

    public float textureScale(float vanilla) {
        return vanilla * scale.getFloat();
    }

    public long itemTime(long vanilla) {
        double multiplier = speed.getDouble();
        // At 1.0 the vanilla time is returned exactly, without a round trip through double; speed
        // 0.5 turns 1000 into 500.
        return multiplier == 1.0 ? vanilla : Math.round(vanilla * multiplier);
    }

    public float armorSpeed(float vanilla) {
        return vanilla * speed.getFloat();
    }

    private int rgb(ColorSetting setting) {
        // System.nanoTime is read on each call, so chroma tints advance from frame to frame.
        return GlintColor.rgb(
                chroma.isOn(),
                System.nanoTime(),
                chromaPeriod.getDouble(),
                setting.get()
        );
    }

    /** Sets the RGBA color used for equipped-armor glint. */
    @FunctionalInterface
    public interface ArmorColor {
        void set(float red, float green, float blue, float alpha);
    }
}
