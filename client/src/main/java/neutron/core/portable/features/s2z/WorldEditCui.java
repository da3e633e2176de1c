/*
 * Shows a WorldEdit selection through port interfaces instead of direct GL calls. enable must run
 * before tick, because it fetches the CuiFeed and WorldOverlay ports that tick uses. Each tick
 * drains queued messages into the CuiSelection. It republishes the whole geometry under the
 * feature name only when new messages or a settings change marked it dirty. disable resets the
 * feed, withdraws the overlay and drops the ports.
 */
package neutron.core.portable.features.s2z;

import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.portable.features.worldedit.CuiFeed;
import neutron.core.portable.features.worldedit.CuiGeometry;
import neutron.core.portable.features.worldedit.CuiSelection;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WorldOverlay;

final class WorldEditCui extends Feature {
    private static final String NAME = "WorldEdit CUI";

    private final CuiSelection selection = new CuiSelection();
    private final CuiGeometry geometry = new CuiGeometry(selection);
    private final ColorSetting first = register(new ColorSetting("Position One Color", 0x0000FF));
    private final ColorSetting second = register(new ColorSetting("Position Two Color", 0xFF0000));
    private final ColorSetting outline = register(new ColorSetting("Outline Color", 0x00FF00));
    private final BoolSetting grid = register(new BoolSetting("Grid", true));

    private CuiFeed feed;
    private WorldOverlay overlay;
    /**
     * Set by incoming messages and by configure, so an unchanged selection is not rebuilt on every
     * tick.
     */
    private boolean dirty;

    WorldEditCui(VersionAdapter adapter) {
        super(adapter, NAME, CuiFeed.class, WorldOverlay.class);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        super.configure(settings);
        dirty = true;
    }

    @Override
    public void enable() {
        feed = port(CuiFeed.class);
        overlay = port(WorldOverlay.class);
        // This first tick publishes whatever the feed already holds, along with any dirty flag
        // left by configure.
        tick();
    }

    @Override
    public void tick() {
        feed.drain(message -> {
            selection.accept(message);
            dirty = true;
        });
        if (!dirty) {
            return;
        }
        overlay.publish(NAME, target -> {
            if (grid.isOn()) {
                int color = outline.get();
                // The grid color is the outline with each channel scaled to 45% and alpha forced
                // opaque. For example, 0x00FF00 becomes 0xFF007300, since 255 × 0.45 = 114.75
                // rounds to 115.
                int dim = 0xFF000000
                        | dim(color >> 16) << 16
                        | dim(color >> 8) << 8
                        | dim(color);
                geometry.grid(lines(target, dim));
            }
            geometry.outline(lines(target, outline.get()));
            geometry.marker(0, lines(target, first.get()));
            geometry.marker(1, lines(target, second.get()));
        });
        // The flag is cleared only after publish returns, so an exception leaves it set and a
        // later tick tries again.
        dirty = false;
    }

    /**
     * Masks to the low byte first, so callers can pass an unmasked shifted color.
     */
    private static int dim(int value) {
        return Math.round((value & 0xFF) * 0.45F);
    }

    private static CuiGeometry.Lines lines(WorldOverlay.Geometry target, int color) {
        // Every segment is drawn with width 1.0 in the single color captured here.
        return (x, y, z, ex, ey, ez) -> target.line(x, y, z, ex, ey, ez, color, 1.0F);
    }

    @Override
    public void disable() {
        // The finally withdraws the overlay, clears the selection and drops both ports even if
        // resetting the feed throws.
        try {
            if (feed != null) {
                feed.reset();
            }
        } finally {
            if (overlay != null) {
                overlay.clear(NAME);
            }
            selection.clear();
            feed = null;
            overlay = null;
        }
    }

    @Override
    public void detach() {
        disable();
    }
}
