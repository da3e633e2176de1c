/*
 * Marks the blocks near the player where hostile mobs can spawn, with a cross on the spot: red
 * where they can spawn now, yellow where only the sky's light keeps them away until night (shown
 * when sky light is told apart). onTick rescans the area every few ticks with LightOverlayScan;
 * draw paints the last scan made in the current world.
 */
package neutron.core.module.mods.lightoverlay;

import java.util.Collections;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.world.LightOverlayScan;

import org.lwjgl.opengl.GL11;

/** Spawnable-block overlay. */
public final class LightOverlayModule extends Module {
    /** Ticks between scans. */
    static final int SCAN_INTERVAL = 10;
    /** Blocks above and below the player that are scanned. */
    static final int HEIGHT = 12;

    private final RenderAccess.LightOverlay access;
    private final NumberSetting range = register(new NumberSetting("Range", 4, 32, 1, 16));
    private final BoolSetting skyLight = register(new BoolSetting("Show Night Spawns", true));
    private final ColorSetting nowColor = register(new ColorSetting("Spawn Color", 0xFF3333));
    private final ColorSetting nightColor = register(new ColorSetting("Night Spawn Color", 0xFFDD33));
    private List<LightOverlayScan.Spot> spots = Collections.emptyList();
    private Object world;
    private int ticks;

    public LightOverlayModule(GameAccess game, RenderAccess.LightOverlay access) {
        super(game, "Light Overlay", "Marks blocks where mobs can spawn.", Category.WORLD);
        this.access = access;
    }

    @Override public void onTick() {
        Object level = access.world();
        RenderAccess.Vec player = access.playerPosition();
        if (level != world || level == null || player == null) {
            world = level;
            spots = Collections.emptyList();
            ticks = 0;
            if (level == null || player == null) return;
        }
        if (ticks-- > 0) return;
        ticks = SCAN_INTERVAL - 1;
        spots = LightOverlayScan.scan(access.chunks(level, skyLight.isOn()),
                (int) Math.floor(player.x), (int) Math.floor(player.y), (int) Math.floor(player.z),
                range.get().intValue(), HEIGHT);
    }

    @Override protected void onDisable() {
        spots = Collections.emptyList();
        world = null;
        ticks = 0;
    }

    public void draw(float partialTicks) {
        if (spots.isEmpty() || access.world() != world) return;
        RenderAccess.Vec camera = access.cameraPosition(partialTicks);
        if (camera == null) return;
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDepthMask(false);
            GL11.glLineWidth(2f);
            GL11.glBegin(GL11.GL_LINES);
            try {
                for (LightOverlayScan.Spot spot : spots) {
                    int rgb = spot.danger == LightOverlayScan.Danger.NOW ? nowColor.get() : nightColor.get();
                    GL11.glColor4f((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 0.9f);
                    double x = spot.x - camera.x, y = spot.y + 0.02 - camera.y, z = spot.z - camera.z;
                    GL11.glVertex3d(x + 0.1, y, z + 0.1);
                    GL11.glVertex3d(x + 0.9, y, z + 0.9);
                    GL11.glVertex3d(x + 0.9, y, z + 0.1);
                    GL11.glVertex3d(x + 0.1, y, z + 0.9);
                }
            } finally {
                GL11.glEnd();
            }
        } finally {
            GlStateGuard.end(program);
        }
    }
}
