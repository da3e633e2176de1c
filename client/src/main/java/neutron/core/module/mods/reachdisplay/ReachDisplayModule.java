/*
 * Shows how far the local player's last melee hit reached: the distance from the player's eye to
 * the nearest point of the target's hitbox, as the server measures it. recordAttack runs from the
 * melee hook; hits by other entities are ignored. The reading clears after the clear delay or
 * when the world changes.
 */
package neutron.core.module.mods.reachdisplay;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** HUD readout of the last hit's reach. */
public final class ReachDisplayModule extends HudElement {
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;

    private final RenderAccess.Reach access;
    private final NumberSetting clearAfter = register(new NumberSetting("Clear After (s)", 0.5, 30.0, 0.5, 3.0));
    private final NumberSetting decimals = register(new NumberSetting("Decimals", 0, 3, 1, 2));
    private final HudFormat display = new HudFormat(this, style, "Reach", "{label} {value}{unit}",
            "{label} = prefix, {value} = distance in blocks, {unit} = \" blocks\"");
    private double lastReach = Double.NaN;
    private long lastHit;
    private Object lastWorld;

    public ReachDisplayModule(GameAccess game, RenderAccess.Reach access) {
        super(game, "Reach Display", "Shows the reach of your last hit.", Category.HUD, 88f, 55f,
                HudLayout.Anchor.TOP_RIGHT, -18f, 280f, -1);
        this.access = access;
    }

    public void recordAttack(Object attacker, Object target) {
        RenderAccess.Vec eye = access.localEye(attacker);
        RenderAccess.Box box = eye == null ? null : access.bounds(target);
        if (box == null) return;
        lastReach = reach(eye.x, eye.y, eye.z, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        lastHit = System.nanoTime();
        lastWorld = access.world();
    }

    @Override protected void onDisable() {
        lastReach = Double.NaN;
        lastWorld = null;
    }

    @Override protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        Object world = access.world();
        if (world == null) return;
        if (world != lastWorld
                || System.nanoTime() - lastHit >= (long) (clearAfter.getDouble() * NANOS_PER_SECOND)) {
            lastReach = Double.NaN;
        }
        String value = Double.isNaN(lastReach) ? "--"
                : String.format(Locale.ROOT, "%." + decimals.get().intValue() + "f", lastReach);
        drawSingleValue(r, width, height, boxWidth.getFloat(), display,
                Double.isNaN(lastReach) ? dimColor() : color(), display.lineWithUnit(value, " blocks"));
    }

    /** Distance from the point to the nearest point of the box; 0 inside it. */
    static double reach(double x, double y, double z, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        double dx = x - Math.max(minX, Math.min(maxX, x));
        double dy = y - Math.max(minY, Math.min(maxY, y));
        double dz = z - Math.max(minZ, Math.min(maxZ, z));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
