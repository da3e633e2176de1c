/*
 * Colour maths for the UI and the live accent colour. The static helpers work on packed ARGB ints
 * (fade multiplies alpha, alpha replaces it, mix interpolates every channel); accent colours come
 * from one palette of hues at a fixed saturation and brightness (accentAt), which is also what the
 * hue strip shows. An instance carries the accent setting the menu and HUD draw with; NeutronUi
 * keeps it equal to the menu style's accent.
 */
package neutron.core.ui.theme;

import java.awt.Color;

import neutron.core.module.settings.ColorSetting;

/** ARGB helpers and the accent colour. */
public final class Theme {
    /** Saturation and brightness of the accent palette. */
    static final float ACCENT_SATURATION = 0.68f;
    static final float ACCENT_BRIGHTNESS = 0.96f;
    /** Default accent: the palette's blue. */
    static final int DEFAULT_ACCENT = accentAt(217f);

    private final ColorSetting accent = new ColorSetting("Accent Color", DEFAULT_ACCENT);

    /** The accent setting; HudModule registers it so the HUD shares the menu accent. */
    public ColorSetting accentSetting() { return accent; }

    /** The accent, always opaque. */
    public int accent() { return accent.get() | 0xff000000; }

    /** Black or white, whichever reads better on the accent. */
    public int onAccent() {
        int color = accent();
        float luminance = 0.2126f * r(color) + 0.7152f * g(color) + 0.0722f * b(color);
        return luminance > 0.62f ? 0xff111318 : 0xffffffff;
    }

    /** The accent at a quarter opacity, for selected cells and buttons. */
    public int accentSoft() { return alpha(accent(), 0.25f); }

    /**
     * Called when theme presets own the menu style: the accent then comes from the preset's style
     * accent, which NeutronUi copies into accentSetting() on load and on every change, so the
     * value loaded for this setting is replaced and nothing else needs to change here.
     */
    public void usePresetAccent() {
        // The copy happens in NeutronUi right after this call.
    }

    // Colour maths.

    /** Multiplies the alpha by amount (clamped to 0..1): fade(0x80FFFFFF, 0.5) = 0x40FFFFFF. */
    public static int fade(int argb, float amount) {
        int alpha = Math.round((argb >>> 24) * clamp01(amount));
        return (alpha << 24) | (argb & 0x00ffffff);
    }

    /** Replaces the alpha with amount (clamped to 0..1): alpha(0x112233, 1) = 0xFF112233. */
    public static int alpha(int argb, float amount) {
        return (Math.round(clamp01(amount) * 255f) << 24) | (argb & 0x00ffffff);
    }

    /** Interpolates every channel, alpha too, from a (t = 0) to b (t = 1); t is clamped. */
    public static int mix(int a, int b, float t) {
        float f = clamp01(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff, cb = (b >>> shift) & 0xff;
            out |= (Math.round(ca + (cb - ca) * f) & 0xff) << shift;
        }
        return out;
    }

    /** The palette colour at a hue in degrees (any value; it wraps), opaque. */
    public static int accentAt(float hueDegrees) {
        return hsv(hueDegrees, ACCENT_SATURATION, ACCENT_BRIGHTNESS);
    }

    /** Opaque colour from hue in degrees (wrapping), saturation and value 0..1 (clamped). */
    public static int hsv(float hueDegrees, float saturation, float value) {
        float hue = (float) (((hueDegrees % 360.0) + 360.0) % 360.0) / 360f;
        return Color.HSBtoRGB(hue, clamp01(saturation), clamp01(value)) | 0xff000000;
    }

    /** The palette colour that cycles once round the hues every period seconds. */
    public static int cyclingHue(long nanos, double periodSeconds) {
        if (!(periodSeconds > 0.0)) return accentAt(0f);
        double turns = nanos / 1e9 / periodSeconds;
        return accentAt((float) ((turns - Math.floor(turns)) * 360.0));
    }

    public static float clamp01(float value) {
        return value > 1f ? 1f : value > 0f ? value : 0f;
    }

    public static float r(int argb) { return ((argb >> 16) & 0xff) / 255f; }

    public static float g(int argb) { return ((argb >> 8) & 0xff) / 255f; }

    public static float b(int argb) { return (argb & 0xff) / 255f; }

    public static float a(int argb) { return (argb >>> 24) / 255f; }
}
