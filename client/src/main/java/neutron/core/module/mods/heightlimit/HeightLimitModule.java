/*
 * Shows a HUD warning when the player's feet are within a set number of blocks of a stored build
 * limit, and can draw a translucent square plane at that height around the player. The limit is
 * stored per server by BuildLimitSetting, which calls this class's server-address and directory
 * lookups. drawHud gets the remaining count from blocksRemaining. It then either passes a
 * custom-template line to drawValues or lays out a title row and a count-plus-unit row between
 * placement.begin and placement.end. drawPlane is a separate public entry point that turns world
 * coordinates into camera-relative ones before sending immediate-mode GL quads.
 */
package neutron.core.module.mods.heightlimit;

import java.io.File;
import java.nio.file.Path;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;
import neutron.core.world.BuildLimitSetting;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** World height-limit warning and render plane. */
public final class HeightLimitModule extends HudElement
{
    private final RenderAccess.HeightLimit access;
    private final RenderAccess.ChunkBorders positions;
    /**
     * The setting calls serverAddress and limitDirectory, so the stored limit follows the current
     * server; either lookup may return null.
     */
    private final BuildLimitSetting buildLimit = register(new BuildLimitSetting(this::serverAddress, this::limitDirectory));
    private final NumberSetting warningDistance = register(new NumberSetting("Warning Distance", 0, 64, 1, 8));
    private final BoolSetting hudWarning = register(new BoolSetting("HUD Warning", true));
    private final BoolSetting plane = register(new BoolSetting("Show Plane", false));
    private final NumberSetting renderRange = register(new NumberSetting("Render Range", 1, 8, 1, 4));
    private final ColorSetting planeColor = register(new ColorSetting("Plane Color", 0xFFFF55));
    /**
     * The default 0x48 is 72 of 255. The value becomes the alpha byte in argb, and a value of 0
     * makes drawPlane return early.
     */
    private final NumberSetting planeOpacity = register(new NumberSetting("Plane Opacity", 0, 255, 1, 0x48));
    private final BoolSetting autoColor = register(new BoolSetting("Auto Color Distance", true));
    private final ColorSetting titleColor = register(new ColorSetting("Title Color", 0xFFFF55));
    private final ColorSetting numberColor = register(new ColorSetting("Number Color", 0x55FF55));
    private final BoolSetting autoAlign = register(new BoolSetting("Auto Align", true));
    private final ModeSetting alignment = register(new ModeSetting("Alignment", new String[]{ "Left", "Center", "Right" }, "Center"));
    private final HudFormat display = new HudFormat(this, style, "", "{label} {value}",
        "{label} warning title, {value} distance message, {count} blocks left, {limit} build limit. Default puts the title above the distance.");

    public HeightLimitModule(GameAccess game, RenderAccess.HeightLimit access,
        RenderAccess.ChunkBorders positions)
    {
        super(game, "Height Limit", "Warns near the build ceiling. Set Build Limit while connected to save it for that server.",
            Category.WORLD, 50f, 75f, HudLayout.Anchor.BOTTOM, 0f, -90f, 0xFFFFFF,
            HudStyle.Panel.LEGACY_BYTE_COUNTER, 8, 5);
        this.access = access;
        this.positions = positions;
    }

    private String serverAddress()
    {
        // Returns null outside a world or in singleplayer. Otherwise it prefers the configured
        // address and falls back to access.remoteAddress() when that is null or blank.
        if (game == null || !game.isInWorld() || game.isSingleplayer()) return null;
        String configured = game.serverAddress();
        return configured != null && !configured.trim().isEmpty() ? configured : access.remoteAddress();
    }

    private Path limitDirectory()
    {
        File root = access.dataDirectory();
        // Null when there is no data directory; otherwise the path is the data directory plus
        // neutron/heightlimit.
        return root == null ? null : root.toPath().resolve("neutron").resolve("heightlimit");
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks)
    {
        if (!hudWarning.isOn() || !game.isInWorld()) return;

        // The setting's value is a boxed Double here, and intValue truncates it to whole blocks.
        int threshold = ((Double)warningDistance.get()).intValue();
        int remaining = blocksRemaining(buildLimit.get().intValue(), access.playerY(), threshold);
        // A negative result means the player is out of warning range or Y is not finite, so
        // nothing is drawn.
        if (remaining < 0) return;
        String count = Integer.toString(remaining);
        String unit = remaining == 1 ? " block remaining" : " blocks remaining";

        // A custom template gets count and limit as extra placeholders and is drawn entirely by
        // drawValues, which skips the fixed two-row layout below.
        if (!display.usesDefaultTemplate())
        {
            HudFormat.Line line = display.row("Height Limit", count + unit,
                "count", count, "limit", Integer.toString(buildLimit.get().intValue()));
            drawValues(r, width, height, r.caption, display, color(), line);
            return;
        }

        HudFont font = style.font(r, r.caption);
        String title = display.label("Height Limit");
        boolean withTitle = !title.isEmpty();
        float panelWidth = boxWidth.getFloat();
        float contentWidth = panelWidth - 2f * style.padX();
        title = font.ellipsis(title, contentWidth);
        count = font.ellipsis(count, contentWidth);
        // The unit only gets the width left after the count, so both pieces fit on one row.
        unit = font.ellipsis(unit, contentWidth - font.width(count));
        float countWidth = font.width(count);
        float messageWidth = countWidth + font.width(unit);
        float titleWidth = font.width(title);
        // Two rows when a title is shown, one otherwise, plus padding above and below.
        float panelHeight = lineHeight(font, withTitle ? 2 : 1) + 2f * style.padY();
        float align = textAlignment();

        // The mix fraction is remaining/threshold; threshold 8 and remaining 2 give 0.25.
        // Math.max(1, …) avoids dividing by zero when the threshold is 0, and remaining is then
        // always 0.
        int countColor = this.autoColor.isOn()
            ? Theme.mix(0xFFFF5555, 0xFF000000 | this.numberColor.get(), remaining / (float)Math.max(1, threshold))
            : this.numberColor.get();
        int unitColor = this.color();
        // A value color from the template overrides both the count and unit colors.
        if (this.display.separateValueColor()) countColor = unitColor = display.valueColor();

        // begin must be paired with end; the finally block runs end even if drawing throws.
        placement.begin(width, height, panelWidth, panelHeight);
        try
        {
            plate(r, panelWidth, panelHeight);
            if (withTitle)
            {
                // The free horizontal space is scaled by align (0 left, 0.5 centered, 1 right) and
                // rounded to whole pixels.
                float titleX = Math.round(this.style.padX() + (contentWidth - titleWidth) * align);
                label(r, font, title, titleX, this.style.padY(), this.titleColor.get());
            }
            float x = Math.round(this.style.padX() + (contentWidth - messageWidth) * align);
            // The message row sits one font draw height plus a 2 px gap below the title.
            float y = Math.round(this.style.padY()
                + (withTitle ? font.drawHeight + 2f : 0f));
            label(r, font, count, x, y, countColor);
            // The unit starts at the rounded count width, so the two colored pieces read as one
            // string.
            label(r, font, unit, x + Math.round(countWidth), y, unitColor);
        }
        finally { placement.end(); }
    }

    private float textAlignment()
    {
        // With auto align on, the text follows the horizontal component of the panel's current
        // anchor.
        if (this.autoAlign.isOn()) return placement.anchor().x;
        switch (this.alignment.get())
        {
            case "Left": return 0f;
            case "Right": return 1f;
            // Any mode other than Left or Right falls back to centered.
            default: return 0.5f;
        }
    }

    /**
     * Compares the limit with the floored feet Y. With limit 256 and threshold 8: Y 250.7 gives 6;
     * Y 258 gives a difference of -2, which is within range and clamps to 0; Y 200 gives 56, which
     * is past the threshold and returns -1.
     */
    static int blocksRemaining(int limit, double feetY, int threshold)
    {
        if (!Double.isFinite(feetY)) return -1;
        double difference = limit - Math.floor(feetY);
        return Math.abs(difference) > threshold ? -1 : (int)Math.max(0, difference);
    }

    /** Draws the build-limit plane around the player, relative to the camera. */
    public void drawPlane(float partialTicks)
    {
        // Skips drawing when there is no position source, the plane is off, it is fully
        // transparent, or the player is not in a world.
        if (this.positions == null || !this.plane.isOn() || this.planeOpacity.getDouble() == 0
            || !this.game.isInWorld())
        {
            return;
        }

        RenderAccess.Vec player = this.positions.playerPosition();
        RenderAccess.Vec camera = this.positions.cameraPosition(partialTicks);
        if (player == null || camera == null) return;

        int range = ((Double)this.renderRange.get()).intValue();
        int color = argb(this.planeColor, this.planeOpacity);
        // Subtracting the camera position gives camera-relative coordinates. x and z are floored
        // first, so the plane snaps to the corner of the block the player is in.
        double y = this.buildLimit.getDouble() - camera.y;
        double x = Math.floor(player.x) - camera.x;
        double z = Math.floor(player.z) - camera.z;
        drawPlaneAt(x, y, z, range, color);
    }

    /**
     * Draws one horizontal quad from x-range to x+range+1 on each axis, covering 2·range+1 blocks
     * per side; range 4 gives a 9×9 square centered on the player's block.
     */
    private static void drawPlaneAt(double x, double y, double z, int range, int color)
    {
        // The value returned here must be passed to GlStateGuard.end, which the outer finally
        // does.
        int program = GlStateGuard.beginUntextured();
        try
        {
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Depth testing stays on so terrain hides the plane, but depth writes are off so the
            // plane does not block later draws.
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // The alpha factors ZERO and ONE keep the destination alpha unchanged while RGB blends
            // normally.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ZERO, GL11.GL_ONE);
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
            // The negative offset pulls the plane toward the camera to avoid z-fighting with block
            // faces at the same height.
            GL11.glPolygonOffset(-1f, -1f);
            // Unpacks ARGB into RGBA bytes; the unsigned shift reads the top byte as alpha.
            GL11.glColor4ub((byte)(color >> 16), (byte)(color >> 8), (byte)color, (byte)(color >>> 24));
            GL11.glBegin(GL11.GL_QUADS);
            try
            {
                GL11.glVertex3d(x - range, y, z - range);
                GL11.glVertex3d(x - range, y, z + range + 1);
                GL11.glVertex3d(x + range + 1, y, z + range + 1);
                GL11.glVertex3d(x + range + 1, y, z - range);
            }
            finally { GL11.glEnd(); }
        }
        finally { GlStateGuard.end(program); }
    }

    /**
     * Puts the opacity in the top byte over the low 24 color bits; opacity 0x48 with color
     * 0xFFFF55 gives 0x48FFFF55.
     */
    private static int argb(ColorSetting color, NumberSetting opacity)
    {
        return ((Double)opacity.get()).intValue() << 24 | color.get() & 0xFFFFFF;
    }
}
