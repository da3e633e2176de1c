/*
 * Block Overlay: replaces the thin black selection outline of the block under the crosshair with
 * one of the user's colour and width, optionally with a translucent fill of the faces. The world
 * renderer asks draw() before its own outline; true means the module drew and vanilla skips its
 * outline. Nothing is drawn (and vanilla keeps its outline) for any pass but the first, and when
 * no block is targeted.
 */
package neutron.core.module.render;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.opengl.GL11;

final class BlockOverlayModule extends Module {
    private final RenderAccess.BlockOutline access;
    private final ColorSetting outline;
    private final NumberSetting width;
    private final BoolSetting fill;
    private final ColorSetting fillColor;

    BlockOverlayModule(GameAccess game, RenderAccess.BlockOutline access) {
        super(game, "Block Overlay", "Colour the outline of the block you look at", Category.RENDER);
        this.access = access;
        this.outline = register(new ColorSetting("Outline Color", 0xFF000000));
        this.width = register(new NumberSetting("Line Width", 1D, 10D, 0.5D, 2D));
        this.fill = register(new BoolSetting("Fill", false));
        this.fillColor = register(new ColorSetting("Fill Color", 0x40FFFFFF));
    }

    boolean draw(Object player, Object hit, int pass, float partialTicks) {
        if (pass != 0) return false;
        RenderAccess.Box box = access.selection(player, hit, partialTicks);
        if (box == null) return false;
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDepthMask(false);
            if (fill.isOn()) {
                color(fillColor.get());
                GL11.glDisable(GL11.GL_CULL_FACE);
                faces(box);
            }
            color(outline.get());
            GL11.glLineWidth(width.getFloat());
            edges(box);
        } finally {
            GlStateGuard.end(program);
        }
        return true;
    }

    /** ARGB with a zero alpha counts as opaque, so a plain RGB value is usable as is. */
    private static void color(int argb) {
        int alpha = argb >>> 24 == 0 ? 0xFF : argb >>> 24;
        GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) alpha);
    }

    private static void edges(RenderAccess.Box b) {
        GL11.glBegin(GL11.GL_LINES);
        for (double y : new double[] { b.minY, b.maxY }) {
            line(b.minX, y, b.minZ, b.maxX, y, b.minZ);
            line(b.maxX, y, b.minZ, b.maxX, y, b.maxZ);
            line(b.maxX, y, b.maxZ, b.minX, y, b.maxZ);
            line(b.minX, y, b.maxZ, b.minX, y, b.minZ);
        }
        for (double x : new double[] { b.minX, b.maxX }) {
            for (double z : new double[] { b.minZ, b.maxZ }) {
                line(x, b.minY, z, x, b.maxY, z);
            }
        }
        GL11.glEnd();
    }

    private static void line(double x1, double y1, double z1, double x2, double y2, double z2) {
        GL11.glVertex3d(x1, y1, z1);
        GL11.glVertex3d(x2, y2, z2);
    }

    private static void faces(RenderAccess.Box b) {
        GL11.glBegin(GL11.GL_QUADS);
        quad(b.minX, b.minY, b.minZ, b.maxX, b.minY, b.minZ, b.maxX, b.minY, b.maxZ, b.minX, b.minY, b.maxZ);
        quad(b.minX, b.maxY, b.minZ, b.minX, b.maxY, b.maxZ, b.maxX, b.maxY, b.maxZ, b.maxX, b.maxY, b.minZ);
        quad(b.minX, b.minY, b.minZ, b.minX, b.maxY, b.minZ, b.maxX, b.maxY, b.minZ, b.maxX, b.minY, b.minZ);
        quad(b.minX, b.minY, b.maxZ, b.maxX, b.minY, b.maxZ, b.maxX, b.maxY, b.maxZ, b.minX, b.maxY, b.maxZ);
        quad(b.minX, b.minY, b.minZ, b.minX, b.minY, b.maxZ, b.minX, b.maxY, b.maxZ, b.minX, b.maxY, b.minZ);
        quad(b.maxX, b.minY, b.minZ, b.maxX, b.maxY, b.minZ, b.maxX, b.maxY, b.maxZ, b.maxX, b.minY, b.maxZ);
        GL11.glEnd();
    }

    private static void quad(double... v) {
        for (int i = 0; i < 12; i += 3) GL11.glVertex3d(v[i], v[i + 1], v[i + 2]);
    }
}
