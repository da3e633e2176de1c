/*
 * Base of every module that draws on the HUD. It owns the module's placements (each an anchored,
 * scalable, hideable position with its settings, see HudPlacement), the Background Width setting
 * most layouts size their box from, the migration of layouts saved by older versions, and the
 * example previews the menu and the HUD editor show for placements that are not drawn live.
 * onRenderHud starts a frame for every placement and calls drawHud while at least one placement is
 * shown; drawHud draws each placement between its begin and end.
 */
package neutron.core.module.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.Renderer;

/** A module with one or more placed HUD elements. */
public abstract class HudOverlayModule extends Module {
    static final double MIN_WIDTH = 20, MAX_WIDTH = 400;

    /** The width, in the element's own units, that box layouts draw at. */
    protected final NumberSetting boxWidth;

    private final List<HudPlacement> placements = new ArrayList<>();
    /** Null unless the module registered a Static Width switch. */
    private BoolSetting staticWidth;
    private boolean layoutMigrated;
    /** The placement whose example is being painted, or null while drawing live. */
    private HudPlacement previewing;

    protected HudOverlayModule(GameAccess game, String name, String description, Category category) {
        super(game, name, description, category);
        boxWidth = register(new NumberSetting("Background Width", MIN_WIDTH, MAX_WIDTH, 1, defaultWidth(name)));
    }

    /** Draws every shown placement, each between its begin and end, in screen pixels. */
    protected abstract void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks);

    /**
     * Adds a placement; its settings are registered on this module, named after it when a name is
     * given. With a toggle, the placement is shown while the toggle is on and hiding it turns the
     * toggle off; without one it gets its own Visible setting.
     */
    protected HudPlacement addPlacement(String name, HudLayout.Anchor anchor, float offsetX, float offsetY,
            BoolSetting toggle) {
        HudPlacement placement = new HudPlacement(this, name, anchor, offsetX, offsetY, toggle);
        placements.add(placement);
        return placement;
    }

    /** The module's placements in the order they were added. */
    public List<HudPlacement> placements() {
        return Collections.unmodifiableList(placements);
    }

    /** Registers a setting on behalf of this module's placements, style and formats. */
    final <T extends Setting<?>> T add(T setting) {
        return register(setting);
    }

    /**
     * Adds the Static Width switch: on, measured layouts draw at Background Width; off, they take
     * the width of their content.
     */
    protected void registerStaticWidth(boolean on) {
        if (staticWidth == null) staticWidth = register(new BoolSetting("Static Width", on));
    }

    /** Whether measured layouts use Background Width; false for modules without the switch. */
    boolean staticWidth() {
        return staticWidth != null && staticWidth.isOn();
    }

    /**
     * Nothing is drawn while every placement is hidden. Each placement forgets its last rectangle
     * first, so one that is not drawn this frame reports no bounds.
     */
    @Override
    public void onRenderHud(Renderer renderer, int width, int height, float partialTicks) {
        boolean shown = false;
        for (HudPlacement placement : placements) {
            placement.frame();
            shown |= placement.visible();
        }
        if (shown) drawHud(renderer, width, height, partialTicks);
    }

    /**
     * An example of the placement for where it is not drawn live: by default the module's own
     * drawing of just that placement, at the size it last had. Null for a placement never drawn.
     * Modules with sample content override this.
     */
    public HudPreview example(Renderer renderer, HudPlacement placement) {
        float[] size = placement.lastSize();
        if (size == null) return null;
        return new HudPreview(size[0], size[1], () -> {
            HudPlacement previous = previewing;
            previewing = placement;
            try {
                drawHud(renderer, (int) size[2], (int) size[3], 0f);
            } finally {
                previewing = previous;
            }
        });
    }

    HudPlacement previewing() {
        return previewing;
    }

    /**
     * Reads a layout saved by an older version out of the saved settings, after the current
     * settings were restored from them. The base module knows no older layout, so it only drops
     * anything pending; modules that had one override this and call HudPlacement.migrate.
     */
    public void loadLegacyLayout(Map<String, Object> settings) {
        for (HudPlacement placement : placements) placement.migrate(settings, null, null);
    }

    /**
     * Writes legacy layout values that are still waiting to be migrated into the saved settings,
     * so a save before the first draw keeps them.
     */
    public void savePendingLayout(Map<String, Object> settings) {
        for (HudPlacement placement : placements) placement.savePending(settings);
    }

    /** Whether a placement migrated a legacy layout since the last call; clears the flag. */
    public boolean consumeLayoutMigration() {
        boolean migrated = layoutMigrated;
        layoutMigrated = false;
        return migrated;
    }

    void layoutMigrated() {
        layoutMigrated = true;
    }

    /** Background Width's default for the built-in HUD modules; 120 for any other. */
    private static double defaultWidth(String name) {
        if (name == null) return 120;
        switch (name) {
            case "HUD": return 144;
            case "Keystrokes": return 114;
            case "FPS": case "CPS": case "Ping": return 90;
            case "Clock": return 96;
            case "Compass": return 100;
            case "Memory": return 150;
            case "Coordinates": return 160;
            case "Reach Display": case "Playtime": case "Height Limit": return 150;
            case "Toggle Sprint": case "Server Address": case "Armor Status": case "Stopwatch": case "Cooldowns": return 170;
            case "Potion Effects": case "Saturation": case "Item Counter": case "Knockback Trainer": return 190;
            case "Horse Stats": case "WAILA": return 200;
            default: return 120;
        }
    }
}
