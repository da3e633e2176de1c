/*
 * The look of the menu (and, through MenuPaint, of the vanilla screens): colours, opacities,
 * corner radius, scale, font family and which vanilla widgets get restyled. Every value is a
 * setting, so config files, profiles and the Interface page read and write them like any other.
 * A preset fills all style settings at once; changing one afterwards makes the style "Custom"
 * while base() keeps the preset it started from, and base() also decides the classic layout.
 * Surfaces (tile, border, scrim, window) are a colour plus an opacity in percent, the same shape
 * as MenuBlurModule's per-screen backgrounds.
 */
package neutron.core.ui.theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiTheme;

/** Menu colours, shape, scale, font and restyled widgets, with presets. */
public final class MenuStyle {
    /** The name preset() reports once a preset's values have been changed. */
    public static final String CUSTOM = "Custom";
    public static final String MODERN = "Modern";
    public static final String CLASSIC = "Classic";

    /** A colour with an opacity in percent. */
    public static final class Surface {
        public final ColorSetting color;
        public final NumberSetting opacity;

        Surface(String name, int rgb, double opacityPercent) {
            color = new ColorSetting(name + " Color", rgb & 0x00ffffff);
            opacity = new NumberSetting(name + " Opacity (%)", 0.0, 100.0, 1.0, opacityPercent);
        }

        /** The colour with its alpha from the opacity: 50% gives alpha 128. */
        public int argb() {
            int alpha = Math.round(opacity.getFloat() * 255f / 100f);
            return (Math.max(0, Math.min(255, alpha)) << 24) | (color.get() & 0x00ffffff);
        }

        void set(int rgb, double opacityPercent) {
            color.set(rgb & 0x00ffffff);
            opacity.set(opacityPercent);
        }
    }

    public final ColorSetting accent = new ColorSetting("Accent Color", Theme.DEFAULT_ACCENT);
    public final ColorSetting text = new ColorSetting("Text Color", 0xfff1f3f7);
    public final Surface tile = new Surface("Tile", 0x1b1e25, 88);
    public final Surface border = new Surface("Border", 0xffffff, 8);
    public final Surface window = new Surface("Window", 0x0f1116, 94);
    public final Surface scrim = new Surface("Scrim", 0x000000, 45);
    public final NumberSetting tileRadius = new NumberSetting("Tile Radius", 0.0, 16.0, 1.0, 8.0);
    /** Manual menu scale factor, used while autoScale is off. */
    public final NumberSetting scale = new NumberSetting("Scale", 0.5, 2.0, 0.05, 1.0);
    public final BoolSetting autoScale = new BoolSetting("Auto Scale", true);
    /** The text family: "Neutron" (bundled), "Minecraft" (game font) or an installed family. */
    public final StringSetting family = new StringSetting("Font Family", "Neutron", 64);
    public final BoolSetting buttons = new BoolSetting("Style Buttons", true);
    public final BoolSetting font = new BoolSetting("Style Button Font", true);
    public final BoolSetting backgrounds = new BoolSetting("Style Backgrounds", true);
    public final BoolSetting lists = new BoolSetting("Style Lists", true);
    public final BoolSetting fields = new BoolSetting("Style Text Fields", true);
    /** Not a style value: saved by Config on its own and shown first on the Interface page. */
    public final BoolSetting reopenModuleSettings = new BoolSetting("Reopen Last Page", false);
    /** Mirrored into the Menu Blur module (its enabled state). */
    public final BoolSetting blurEnabled = new BoolSetting("Blur ClickGUI", false);

    /** The settings that make up a style, in Interface page order; saved and loaded by name. */
    public final List<Setting<?>> settings;
    /** Settings copied by name into the Menu Blur module when the style is applied. */
    public final List<Setting<?>> blurSettings;

    private final NumberSetting blurStrength = new NumberSetting("Blur Strength", 0.0, 20.0, 1.0, 4.0);
    private final NumberSetting blurFade = new NumberSetting("Fade In (ms)", 0.0, 1000.0, 10.0, 150.0);

    /** Values of each preset, applied in this order by selectPreset. */
    private static final Map<String, Preset> PRESETS = new LinkedHashMap<>();

    static {
        PRESETS.put(MODERN, new Preset(Theme.DEFAULT_ACCENT, 0xfff1f3f7, 0x1b1e25, 88, 0xffffff, 8,
                0x0f1116, 94, 0x000000, 45, 8, "tile-name", false, 4));
        PRESETS.put(CLASSIC, new Preset(Theme.accentAt(4f), 0xffffffff, 0x202020, 100, 0xffffff, 12,
                0x101010, 100, 0x000000, 60, 2, "regular", false, 0));
        PRESETS.put("Glass", new Preset(Theme.accentAt(190f), 0xffffffff, 0x262a33, 55, 0xffffff, 14,
                0x14171d, 60, 0x000000, 25, 12, "tile-name", true, 8));
        PRESETS.put("Midnight", new Preset(Theme.accentAt(268f), 0xffe8e6f5, 0x17152a, 92, 0x9b8cff, 14,
                0x0c0b18, 96, 0x05040d, 55, 10, "bold", false, 4));
    }

    private String preset = MODERN;
    private Runnable presetListener;
    private String base = MODERN;
    private String buttonFace = "tile-name";

    public MenuStyle() {
        settings = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
                accent, text,
                tile.color, tile.opacity, border.color, border.opacity,
                window.color, window.opacity, scrim.color, scrim.opacity,
                tileRadius, autoScale, scale, family,
                buttons, font, backgrounds, lists, fields)));
        blurSettings = Collections.unmodifiableList(Arrays.asList(blurStrength, blurFade));
    }

    /** The preset names, in the order the Interface page lists them. */
    public static List<String> presets() {
        return Collections.unmodifiableList(new ArrayList<>(PRESETS.keySet()));
    }

    /** The selected preset, or CUSTOM after a change. */
    public String preset() { return preset; }

    /** The preset the current values started from. */
    public String base() { return base; }

    /**
     * Restores the names stored in a config file without touching values (the settings load
     * theirs next). Unknown bases fall back to Modern; an unknown preset becomes Custom.
     */
    public void restorePreset(Object storedPreset, Object storedBase) {
        base = storedBase instanceof String && PRESETS.containsKey(storedBase) ? (String) storedBase : MODERN;
        if (storedPreset instanceof String && PRESETS.containsKey(storedPreset)) {
            preset = (String) storedPreset;
            base = preset;
        } else {
            preset = storedPreset == null && !(storedBase instanceof String) ? base : CUSTOM;
        }
        buttonFace = PRESETS.get(base).buttonFace;
    }

    /**
     * Applies a preset's values to every style setting and the theme's accent; an unknown name
     * changes nothing.
     */
    public void selectPreset(String name, Theme theme) {
        Preset values = PRESETS.get(name);
        if (values == null) return;
        values.apply(this);
        if (theme != null) theme.accentSetting().set(values.accent);
        preset = name;
        base = name;
        buttonFace = values.buttonFace;
        if (presetListener != null) presetListener.run();
    }

    /** Runs after every preset choice, so the preset's blur and font reach their modules at once. */
    public void onPreset(Runnable listener) { presetListener = listener; }

    /** Records that a style value now differs from the preset. */
    public void markCustom() { preset = CUSTOM; }

    /** The classic menu layout: the Classic preset and styles made from it. */
    public boolean isClassic() { return CLASSIC.equals(base); }

    /** The resolved colours and radii for drawing with the given accent. */
    public UiTheme theme(int accentColor) {
        float radius = tileRadius.getFloat();
        return new UiTheme(accentColor | 0xff000000, text.get() | 0xff000000, tile.argb(),
                border.argb(), window.argb(), scrim.argb(), radius,
                isClassic() ? radius : radius + 4f);
    }

    /** Corner radius of a vanilla button heightGui units tall: half the tile radius, at most a pill. */
    public float buttonRadius(float heightGui) {
        float radius = isClassic() ? Math.min(2f, tileRadius.getFloat()) : tileRadius.getFloat() * 0.5f;
        return Math.max(0f, Math.min(radius, heightGui / 2f));
    }

    /** The face vanilla button labels are drawn with. */
    public UiFont buttonFont() {
        switch (buttonFace) {
            case "regular":
                return UiFont.CAPTION;
            case "tile-name":
                return new UiFont("tile-name", 16f);
            default:
                return UiFont.BRAND;
        }
    }

    /** One preset's values. */
    private static final class Preset {
        final int accent, text, tile, border, window, scrim;
        final double tileOpacity, borderOpacity, windowOpacity, scrimOpacity, radius, blur;
        final String buttonFace;
        final boolean blurred;

        Preset(int accent, int text, int tile, double tileOpacity, int border, double borderOpacity,
               int window, double windowOpacity, int scrim, double scrimOpacity, double radius,
               String buttonFace, boolean blurred, double blur) {
            this.accent = accent;
            this.text = text;
            this.tile = tile;
            this.tileOpacity = tileOpacity;
            this.border = border;
            this.borderOpacity = borderOpacity;
            this.window = window;
            this.windowOpacity = windowOpacity;
            this.scrim = scrim;
            this.scrimOpacity = scrimOpacity;
            this.radius = radius;
            this.buttonFace = buttonFace;
            this.blurred = blurred;
            this.blur = blur;
        }

        void apply(MenuStyle style) {
            style.accent.set(accent);
            style.text.set(text);
            style.tile.set(tile, tileOpacity);
            style.border.set(border, borderOpacity);
            style.window.set(window, windowOpacity);
            style.scrim.set(scrim, scrimOpacity);
            style.tileRadius.set(radius);
            style.blurEnabled.set(blurred);
            style.blurStrength.set(blur);
        }
    }
}
