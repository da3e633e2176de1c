/*
 * The look of a HUD module's boxes and text, kept as settings of the owning module: text colour,
 * background and border (colour, opacity, corner radius, thickness), padding, text shadow and text
 * alignment. Modules lay out with padX/padY/borderInset, draw backgrounds with plate and text with
 * label, and ask textX/textY where text goes (the module's own position unless the user picked an
 * alignment).
 *
 * Panel says which plate settings the style owns. STANDARD and COUNTER plates keep opacity in
 * percent, LEGACY_BYTE_COUNTER in 0-255 like older versions stored it, and CUSTOM modules draw and
 * configure their own plate, so the style registers only the Background switch for them.
 */
package neutron.core.module.hud;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** Plate, padding, shadow and alignment settings of a HUD module. */
public final class HudStyle {
    /** Which plate settings the style registers. */
    public enum Panel { STANDARD, CUSTOM, COUNTER, LEGACY_BYTE_COUNTER }

    private static final String[] ALIGNMENTS = {"Auto", "Left", "Center", "Right"};

    /** Text colour, 0xRRGGBB or 0xAARRGGBB as given. */
    public final ColorSetting color;
    public final Panel panel;
    private final BoolSetting background;
    private final ColorSetting backgroundColor;
    private final NumberSetting backgroundOpacity;
    private final NumberSetting radius;
    private final BoolSetting border;
    private final ColorSetting borderColor;
    private final NumberSetting borderOpacity;
    private final NumberSetting borderThickness;
    private final NumberSetting paddingX, paddingY;
    private final BoolSetting textShadow;
    private final ModeSetting alignment;
    /** 100 for percent opacity, 255 for byte opacity. */
    private final float opacityScale;

    /** With the background on by default. */
    public HudStyle(HudOverlayModule owner, int color, Panel panel, int padX, int padY, boolean textShadow) {
        this(owner, color, panel, padX, padY, textShadow, true);
    }

    HudStyle(HudOverlayModule owner, int color, Panel panel, int padX, int padY, boolean textShadow,
            boolean background) {
        this.panel = panel;
        this.color = owner.add(new ColorSetting("Color", color));
        this.background = owner.add(new BoolSetting("Background", background));
        boolean plate = panel != Panel.CUSTOM;
        boolean bytes = panel == Panel.LEGACY_BYTE_COUNTER;
        opacityScale = bytes ? 255f : 100f;
        backgroundColor = plate ? owner.add(new ColorSetting("Background Color", 0x000000)) : null;
        backgroundOpacity = plate ? owner.add(new NumberSetting("Background Opacity", 0, opacityScale, 1,
                bytes ? 96 : 38)) : null;
        radius = plate ? owner.add(new NumberSetting("Corner Radius", 0, 16, 1, 4)) : null;
        border = plate ? owner.add(new BoolSetting("Border", false)) : null;
        borderColor = plate ? owner.add(new ColorSetting("Border Color", 0xFFFFFF)) : null;
        borderOpacity = plate ? owner.add(new NumberSetting("Border Opacity", 0, opacityScale, 1,
                bytes ? 64 : 25)) : null;
        borderThickness = plate ? owner.add(new NumberSetting("Border Thickness", 1, 3, 1, 1)) : null;
        paddingX = owner.add(new NumberSetting("Padding X", 0, 32, 1, padX));
        paddingY = owner.add(new NumberSetting("Padding Y", 0, 32, 1, padY));
        this.textShadow = owner.add(new BoolSetting("Text Shadow", textShadow));
        alignment = owner.add(new ModeSetting("Text Alignment", ALIGNMENTS, "Auto"));
    }

    /** The text colour as ARGB; a colour given without alpha is opaque. */
    public int textColor() {
        return textColor(color.get());
    }

    /** Any colour as text draws it: one given without alpha is opaque, one with alpha kept. */
    public int textColor(int color) {
        return opaque(color);
    }

    /** The face of a renderer tier with this style's shadow choice. */
    public HudFont font(Renderer renderer, FontRenderer tier) {
        return new HudFont(tier, 1f, textShadow.isOn());
    }

    public float padX() {
        return paddingX.getFloat();
    }

    public float padY() {
        return paddingY.getFloat();
    }

    /** How far the border reaches into the box: its thickness while shown, else 0. */
    public float borderInset() {
        return border != null && border.isOn() ? borderThickness.getFloat() : 0f;
    }

    public float radius() {
        return radius == null ? 0f : radius.getFloat();
    }

    /** Whether the box shows a background or a border. */
    public boolean framed() {
        return background.isOn() || (border != null && border.isOn());
    }

    public boolean centerHorizontal() {
        return "Center".equals(alignment.get());
    }

    public boolean centerVertical() {
        return centerHorizontal();
    }

    /** Draws a number from x, optically centred on centerY, in the style's shadow. */
    public void centeredNumber(HudFont font, String text, float x, float centerY, int color) {
        font.drawCenteredNumber(text, x, centerY, opaque(color));
    }

    /** The background colour with its opacity, or 0 when the background is off or custom. */
    public int fill() {
        if (backgroundColor == null || !background.isOn()) return 0;
        return withOpacity(backgroundColor.get(), backgroundOpacity.getFloat() / opacityScale);
    }

    /** Draws the background and border of a box, faded by alpha. */
    public void plate(Renderer renderer, float x, float y, float w, float h, float alpha) {
        plate(renderer, x, y, w, h, alpha, 0, 0f);
    }

    /**
     * Draws a box whose background is blended toward an opaque accent by press (0 to 1), as a
     * pressed key shows. A box with the background off still fills with the accent while pressed.
     */
    public void plate(Renderer renderer, float x, float y, float w, float h, float alpha, int accent, float press) {
        if (panel == Panel.CUSTOM || w <= 0f || h <= 0f) return;
        int fill = fill();
        if (press > 0f) fill = Theme.mix(fill == 0 ? (accent & 0x00FFFFFF) : fill, opaque(accent), press);
        if ((fill >>> 24) != 0) renderer.rounded(x, y, w, h, radius(), Theme.fade(fill, alpha));
        if (border.isOn()) {
            int ring = withOpacity(borderColor.get(), borderOpacity.getFloat() / opacityScale);
            renderer.ring(x, y, w, h, radius(), borderThickness.getFloat(), Theme.fade(ring, alpha));
        }
    }

    /** Draws one run of text in a colour, faded by alpha. */
    public void label(Renderer renderer, HudFont font, String text, float x, float y, int color, float alpha) {
        font.draw(renderer, text, x, y, Theme.fade(opaque(color), alpha));
    }

    /**
     * A plate for modules that draw their own (CUSTOM panels), at x 0 and y: the fill inset by the
     * border thickness (inset) so it does not show through a translucent border, and the border as
     * a ring of that thickness around it. A colour with zero alpha is not drawn.
     */
    public static void insetPlate(Renderer renderer, float y, float width, float height, float radius, float inset,
            int fill, int border) {
        if (width <= 0f || height <= 0f) return;
        if ((fill >>> 24) != 0 && width > 2f * inset && height > 2f * inset) {
            renderer.rounded(inset, y + inset, width - 2f * inset, height - 2f * inset,
                    Math.max(0f, radius - inset), fill);
        }
        if (inset > 0f && (border >>> 24) != 0) renderer.ring(0f, y, width, height, radius, inset, border);
    }

    /**
     * Left edge of textWidth wide text in the box from x, w wide: the fallback under Auto,
     * else left, centred or right inside the padding and border.
     */
    public float textX(float x, float w, float textWidth, float fallback) {
        float inset = padX() + borderInset();
        switch (alignment.get()) {
            case "Left": return x + inset;
            case "Center": return x + (w - textWidth) / 2f;
            case "Right": return x + w - inset - textWidth;
            default: return fallback;
        }
    }

    /** Top of textHeight tall text in the box from y, h tall: centred when centring, else the fallback. */
    public float textY(float y, float h, float textHeight, float fallback) {
        return centerVertical() ? y + (h - textHeight) / 2f : fallback;
    }

    /** A colour without alpha bits made opaque; one with alpha kept. */
    static int opaque(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    private static int withOpacity(int rgb, float opacity) {
        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
        return alpha << 24 | (rgb & 0x00FFFFFF);
    }
}
