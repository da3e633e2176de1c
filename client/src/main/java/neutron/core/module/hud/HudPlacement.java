/*
 * Where one HUD element sits: an anchor on the screen's 3x3 grid, an offset from it, a scale and
 * whether it is shown. These are settings of the owning module ("Anchor", "Offset X", "Offset Y",
 * "Scale" and, without a toggle, "Visible"; prefixed with the placement's name when it has one), so
 * they are saved and restored with the module's other settings. begin pushes a GL transform that
 * moves the origin to the element's top-left corner and scales it, so the element draws in its own
 * units between begin and end; begin also records the on-screen rectangle the editor measures.
 *
 * A layout saved by an older version ("legacy") cannot be placed until the screen and element
 * sizes are known, so migrate only keeps it pending; the next begin converts it through the
 * caller's LegacyLayout, moves the placement there and tells the owner a migration happened. Until
 * then the owner writes the legacy values back on save (savePending), so they are not lost.
 */
package neutron.core.module.hud;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.Renderer;

import org.lwjgl.opengl.GL11;

/** One anchored, scalable, hideable position of a HUD module. */
public final class HudPlacement {
    /** Offsets beyond this many pixels from the anchor are clamped. */
    static final float OFFSET_LIMIT = 8192f;
    static final double MIN_SCALE = 0.5, MAX_SCALE = 3.0, SCALE_STEP = 0.05;
    /** Where begin draws while the owner paints another placement's example. */
    private static final float AWAY = -100000f;

    /** Shown to the user (editor tooltip, details pane): the given name, or the module's name. */
    public final String name;
    private final HudOverlayModule owner;
    private final HudLayout.Anchor defaultAnchor;
    private final float defaultX, defaultY;
    private final ModeSetting anchor;
    private final NumberSetting offsetX, offsetY, scale;
    private final BoolSetting visibility;

    /** The last rectangle begin placed, and whether it was placed in the owner's current frame. */
    private HudLayout.Bounds bounds;
    private boolean drawn;
    /** The last unscaled element size and screen size begin saw; 0 before the first draw. */
    private float localWidth, localHeight;
    private int screenWidth, screenHeight;

    private Map<String, Object> pendingLegacy;
    private LegacyLayout pendingLayout;

    /** Converts a layout saved by an older version into a rectangle and an anchor. */
    public interface LegacyLayout {
        /** The on-screen rectangle of a width x height element (already scaled) on this screen. */
        HudLayout.Bounds bounds(int screenWidth, int screenHeight, float width, float height);

        /** The anchor to keep the rectangle under. */
        HudLayout.Anchor anchor(HudLayout.Bounds bounds, int screenWidth, int screenHeight);
    }

    HudPlacement(HudOverlayModule owner, String name, HudLayout.Anchor anchor, float offsetX, float offsetY,
            BoolSetting toggle) {
        this.owner = owner;
        this.name = name == null ? owner.getName() : name;
        this.defaultAnchor = anchor;
        this.defaultX = offsetX;
        this.defaultY = offsetY;
        String prefix = name == null ? "" : name + " ";
        String[] labels = new String[HudLayout.Anchor.values().length];
        for (HudLayout.Anchor each : HudLayout.Anchor.values()) labels[each.ordinal()] = each.label();
        this.anchor = owner.add(new ModeSetting(prefix + "Anchor", labels, anchor.label()));
        this.offsetX = owner.add(new NumberSetting(prefix + "Offset X", -OFFSET_LIMIT, OFFSET_LIMIT, 1, offsetX));
        this.offsetY = owner.add(new NumberSetting(prefix + "Offset Y", -OFFSET_LIMIT, OFFSET_LIMIT, 1, offsetY));
        this.scale = owner.add(new NumberSetting(prefix + "Scale", MIN_SCALE, MAX_SCALE, SCALE_STEP, 1.0));
        this.visibility = toggle != null ? toggle : owner.add(new BoolSetting(prefix + "Visible", true));
    }

    public HudLayout.Anchor anchor() {
        return HudLayout.Anchor.fromLabel(anchor.get(), defaultAnchor);
    }

    public float offsetX() {
        return offsetX.getFloat();
    }

    public float offsetY() {
        return offsetY.getFloat();
    }

    public NumberSetting scale() {
        return scale;
    }

    /** Shown; a placement tied to a module toggle is shown while the toggle is on. */
    public boolean visible() {
        return visibility.isOn();
    }

    public void setVisible(boolean visible) {
        visibility.set(visible);
    }

    /**
     * The on-screen rectangle of the last draw, or null when the placement was not drawn in its
     * module's latest frame or the module is off.
     */
    public HudLayout.Bounds bounds() {
        return drawn && owner.isEnabled() ? bounds : null;
    }

    /** An example of this placement to show where it is not drawn live, or null. */
    public HudPreview example(Renderer renderer) {
        return owner.example(renderer, this);
    }

    /**
     * The on-screen rectangle of a width x height element: its size times the scale, resolved
     * from the anchor and offsets, kept on the screen and snapped to whole pixels.
     */
    public HudLayout.Bounds place(int screenWidth, int screenHeight, float width, float height) {
        float s = scale.getFloat();
        HudLayout.Bounds b = HudLayout.resolve(anchor(), offsetX.getFloat(), offsetY.getFloat(),
                screenWidth, screenHeight, width * s, height * s).onScreen(screenWidth, screenHeight);
        return b.at(Math.round(b.x), Math.round(b.y));
    }

    /**
     * Stores the anchor and the offsets that put an element at the rectangle under that anchor,
     * so it keeps its place on this screen and follows the anchor when the screen size changes.
     */
    public void move(HudLayout.Anchor to, HudLayout.Bounds at, int screenWidth, int screenHeight) {
        float[] offsets = HudLayout.offsets(to, at, screenWidth, screenHeight);
        anchor.set(to.label());
        offsetX.set((double) offsets[0]);
        offsetY.set((double) offsets[1]);
    }

    /** Back to the anchor and offsets the module was built with; the scale is kept. */
    public void resetPosition() {
        anchor.set(defaultAnchor.label());
        offsetX.set((double) defaultX);
        offsetY.set((double) defaultY);
    }

    /**
     * Starts drawing a width x height element (its own units): applies a pending legacy layout,
     * records the on-screen rectangle and pushes the transform to it. Must be paired with end.
     */
    public void begin(int screenWidth, int screenHeight, float width, float height) {
        this.localWidth = width;
        this.localHeight = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        GL11.glPushMatrix();
        HudPlacement previewing = owner.previewing();
        if (previewing != null) {
            // The example canvas already transforms to the preview spot; other placements of the
            // same module draw far off screen so only this one shows.
            if (previewing != this) GL11.glTranslatef(AWAY, AWAY, 0f);
            return;
        }
        applyPending(screenWidth, screenHeight, width, height);
        HudLayout.Bounds b = place(screenWidth, screenHeight, width, height);
        bounds = b;
        drawn = true;
        float s = scale.getFloat();
        GL11.glTranslatef(b.x, b.y, 0f);
        GL11.glScalef(s, s, 1f);
    }

    /** The same as begin, for an element whose width was measured from its content. */
    public void beginMeasured(int screenWidth, int screenHeight, float width, float height) {
        begin(screenWidth, screenHeight, width, height);
    }

    public void end() {
        GL11.glPopMatrix();
    }

    /**
     * The box width to lay out in: the module's Background Width while its Static Width switch is
     * on, else the fallback (always for modules without the switch).
     */
    public float boxWidth(double fallback) {
        return owner.staticWidth() ? owner.boxWidth.getFloat() : (float) fallback;
    }

    /** The width to draw a measured element at: the static box width when on, else the measured one. */
    public float layoutWidth(float measured) {
        return owner.staticWidth() ? owner.boxWidth.getFloat() : measured;
    }

    /**
     * Takes a layout saved by an older version. Nothing happens when there are no legacy values,
     * or when the saved settings already hold this placement's own anchor or offsets (that layout
     * is newer and was already restored). Otherwise the legacy values wait for the next begin.
     */
    public void migrate(Map<String, Object> settings, Map<String, Object> legacy, LegacyLayout layout) {
        pendingLegacy = null;
        pendingLayout = null;
        if (legacy == null || legacy.isEmpty() || layout == null) return;
        for (String key : layoutKeys()) if (settings.containsKey(key)) return;
        pendingLegacy = new LinkedHashMap<>(legacy);
        pendingLayout = layout;
    }

    /** Whether a legacy layout is waiting for the next draw. */
    public boolean migrationPending() {
        return pendingLegacy != null;
    }

    /**
     * Writes a still-pending legacy layout back into saved settings, in place of this placement's
     * own anchor and offsets, so the next start migrates it again.
     */
    void savePending(Map<String, Object> settings) {
        if (pendingLegacy == null) return;
        settings.keySet().removeAll(layoutKeys());
        settings.putAll(pendingLegacy);
    }

    /** Converts a pending legacy layout now that the sizes are known. */
    void applyPending(int screenWidth, int screenHeight, float width, float height) {
        if (pendingLegacy == null) return;
        LegacyLayout layout = pendingLayout;
        pendingLegacy = null;
        pendingLayout = null;
        float s = scale.getFloat();
        HudLayout.Bounds b = layout.bounds(screenWidth, screenHeight, width * s, height * s);
        move(layout.anchor(b, screenWidth, screenHeight), b, screenWidth, screenHeight);
        owner.layoutMigrated();
    }

    /** Starts a frame of the owning module: nothing is drawn until begin runs. */
    void frame() {
        drawn = false;
    }

    /** The unscaled size and screen of the last draw: {width, height, screenWidth, screenHeight}. */
    float[] lastSize() {
        return localWidth > 0f && localHeight > 0f
                ? new float[] {localWidth, localHeight, screenWidth, screenHeight} : null;
    }

    private List<String> layoutKeys() {
        return Arrays.asList(anchor.getName(), offsetX.getName(), offsetY.getName());
    }
}
