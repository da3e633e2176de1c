/*
 * The user's interface scale in percent, applied on top of the automatic menu scale (menu window,
 * Senden panel, HUD editor chrome). Saved in the config's gui section under "interfaceScale".
 */
package neutron.core.portable.ui;

import java.util.Map;

import neutron.core.module.settings.NumberSetting;

/** Interface scale percentage and the editor chrome scale it implies. */
public final class InterfaceScale {
    /** Config key in the gui section. */
    static final String KEY = "interfaceScale";
    /** Framebuffer height at which the editor chrome is drawn at the plain factor. */
    private static final float REFERENCE_HEIGHT = 540f;
    private static final float REFERENCE_WIDTH = 960f;

    public final NumberSetting percent = new NumberSetting("Interface Scale", 50.0, 200.0, 5.0, 100.0);

    /** The percentage as a factor: 125% gives 1.25. */
    public float factor() {
        return percent.getFloat() / 100f;
    }

    /** Reads the stored percentage; a missing or invalid value keeps the current one. */
    public void load(Map<String, Object> gui) {
        if (gui != null) percent.fromJson(gui.get(KEY));
    }

    public void save(Map<String, Object> gui) {
        gui.put(KEY, percent.toJson());
    }

    /**
     * Scale of the HUD editor chrome in a width by height framebuffer: the factor times how many
     * 960x540 screens fit (at least 1), so a 1920x1080 framebuffer at 100% gives 2.
     */
    public static float editor(float factor, int width, int height) {
        float screens = Math.min(width / REFERENCE_WIDTH, height / REFERENCE_HEIGHT);
        return Math.max(0.25f, factor) * Math.max(1f, screens);
    }
}
