/*
 * The tab-list renderer calls these hooks: header and footer pass through or become null, heads
 * and background are filtered, and the ping column is widened and drawn as numbers. Ping uses the
 * font from pingAccess unless Neutron Font is on and the supplier set by neutronFontSource yields
 * a font. renderScaled wraps the whole list in a modelview transform and re-enters rendering
 * through scaleAccess. When either access object is null, its features do nothing here.
 */
package neutron.core.module.mods.tab;

import java.util.List;
import java.util.function.Supplier;

import neutron.core.features.tab.TabStyle;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.opengl.GL11;

public final class TabModule extends Module {
    private static final int VANILLA_ALPHA = 128;
    private static final int RIGHT_INSET = 2;
    private static final int PING_GAP = 3;
    private static final int TOP = 10;

    private final BoolSetting numericPing = register(new BoolSetting("Numeric Ping", true));
    private final BoolSetting neutronFont = register(TabStyle.neutronFont());
    private final BoolSetting dynamicPingColor = register(new BoolSetting("Dynamic Ping Color", true));
    private final BoolSetting pingShadow = register(new BoolSetting("Ping Shadow", false));
    private final BoolSetting hidePing = register(new BoolSetting("Hide Ping", false));
    private final ColorSetting pingColor = register(new ColorSetting("Ping Color", 0x00FFFFFF));
    private final ColorSetting lowPingColor = register(new ColorSetting("Low Ping Color", 0x0055FF55));
    private final ColorSetting mediumPingColor = register(new ColorSetting("Medium Ping Color", 0x00FFFF55));
    private final ColorSetting highPingColor = register(new ColorSetting("High Ping Color", 0x00FF5555));
    private final ColorSetting extremePingColor = register(new ColorSetting("Extreme Ping Color", 0x00AA0000));
    private final NumberSetting opacity = register(new NumberSetting("Background Opacity", 0, 255, 1, VANILLA_ALPHA));
    private final BoolSetting hideHeader = register(new BoolSetting("Hide Header", false));
    private final BoolSetting hideFooter = register(new BoolSetting("Hide Footer", false));
    private final BoolSetting showHeads = register(new BoolSetting("Show Player Heads", true));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1.0));
    private final RenderAccess.TabPing pingAccess;
    private final RenderAccess.TabScale scaleAccess;
    /**
     * The default supplier yields null, so the pingAccess font is used until neutronFontSource
     * installs a real source.
     */
    private Supplier<FontRenderer> fontSource = () -> null;
    /**
     * True only while renderScaled is inside scaleAccess.render, so a nested call from that render
     * returns false instead of scaling twice.
     */
    private boolean renderingScaled;

    public TabModule(final GameAccess game, final RenderAccess.TabPing pingAccess,
        final RenderAccess.TabScale scaleAccess) {
        super(game, "Tab", "Customize Minecraft's player list and latency display.", Category.RENDER);
        this.pingAccess = pingAccess;
        this.scaleAccess = scaleAccess;
    }

    public Object header(final Object component) {
        return hideHeader.isOn() ? null : component;
    }

    public Object footer(final Object component) {
        return hideFooter.isOn() ? null : component;
    }

    public boolean heads(final boolean vanilla) {
        return vanilla && showHeads.isOn();
    }

    public int background(final int vanilla) {
        return withOpacity(vanilla, (int) opacity.getDouble());
    }

    static int withOpacity(final int color, final int opacity) {
        return TabStyle.background(color, opacity);
    }

    public int pingWidth(final int vanilla, final List<?> players) {
        if (hidePing.isOn()) {
            // With ping hidden the column shrinks to just the gap, and drawPing then draws
            // nothing.
            return PING_GAP;
        }
        if (pingAccess == null || !numericPing.isOn()) {
            return vanilla;
        }
        final var font = pingAccess.font();
        final var custom = neutronFont.isOn() ? fontSource.get() : null;
        var widest = 0;
        for (final var player : players) {
            final var latency = pingText(pingAccess.latency(player));
            // Each row is measured with the same font drawPing will use; the Neutron width is
            // rounded up so the column is not narrower than the drawn text, e.g. a bundled width
            // of 25 becomes ceil(16.67) = 17.
            widest = Math.max(widest, custom == null ? pingAccess.width(font, latency) : (int) Math.ceil(pingWidth(custom, latency)));
        }
        // Widest text plus gap and inset, never narrower than vanilla: a widest text of 18 gives
        // 18 + 3 + 2 = 23.
        return Math.max(vanilla, widest + PING_GAP + RIGHT_INSET);
    }

    /**
     * Returns true when the ping cell was handled here, including the hidden case where nothing is
     * drawn, and false when nothing was done.
     */
    public boolean drawPing(final int columnWidth, final int x, final int y, final Object player) {
        if (hidePing.isOn()) {
            return true;
        }
        if (pingAccess == null || !numericPing.isOn()) {
            return false;
        }
        final var font = pingAccess.font();
        final var latency = pingAccess.latency(player);
        final var latencyText = pingText(latency);
        final var right = x + columnWidth - RIGHT_INSET;
        // The bound 2D texture is captured before any drawing, so the finally block can pass it to
        // restoreTextState even if drawing throws.
        final var boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            final var custom = neutronFont.isOn() ? fontSource.get() : null;
            if (custom == null) {
                pingAccess.draw(font, latencyText, right - pingAccess.width(font, latencyText), y, color(latency), pingShadow.isOn());
            } else {
                drawNeutronPing(custom, latencyText, right, y, color(latency));
            }
            return true;
        } finally {
            pingAccess.restoreTextState(boundTexture);
        }
    }

    public void neutronFontSource(final Supplier<FontRenderer> source) {
        fontSource = source;
    }

    private static float pingWidth(final FontRenderer font, final String text) {
        // The bundled font is measured at size 12 and shrunk to PING_SIZE by 8/12; this has to
        // match the glScalef in drawNeutronPing, or layout and drawing disagree.
        return font.bundledWidth(text) * TabStyle.PING_SIZE / 12F;
    }

    private void drawNeutronPing(final FontRenderer font, final String text, final float right,
        final float y, final int color) {
        final var scale = TabStyle.PING_SIZE / 12F;
        final var program = GlStateGuard.beginUntextured();
        GL11.glPushMatrix();
        try {
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The translation is in screen pixels before scaling and places the text's left edge
            // so its right edge lands on right; y + 4.5 is the vertical center given to the
            // centered draw.
            GL11.glTranslatef(right - pingWidth(font, text), y + 4.5F, 0F);
            GL11.glScalef(scale, scale, 1F);
            if (pingShadow.isOn()) {
                // The shadow is drawn first so it sits underneath, offset by 1/scale units, which
                // after the 8/12 scale is exactly one screen pixel.
                font.drawBundledCenteredY(text, 1F / scale, 1F / scale, 0x66000000);
            }
            font.drawBundledCenteredY(text, 0F, 0F, color);
        } finally {
            GL11.glPopMatrix();
            GlStateGuard.end(program);
        }
    }

    static String pingText(final int latency) {
        return TabStyle.pingText(latency);
    }

    int color(final int latency) {
        return TabStyle.pingColor(latency, dynamicPingColor.isOn(), pingColor.get(),
            lowPingColor.get(), mediumPingColor.get(), highPingColor.get(), extremePingColor.get());
    }

    public boolean renderScaled(final Object batch, final int width, final Object board, final Object objective) {
        final var factor = scale.getFloat();
        // Factor 1 needs no transform; with a null scaleAccess, or when already inside a scaled
        // render, the method does nothing and returns false.
        if (scaleAccess == null || factor == 1F || renderingScaled) {
            return false;
        }
        // Scaling up narrows the layout so the enlarged list still spans the same width; scaling
        // down keeps the full width.
        final var layoutWidth = scaledLayoutWidth(width, factor);
        // The caller's matrix mode is saved because the transform goes on the modelview stack
        // while render runs in the caller's own mode.
        final var matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        renderingScaled = true;
        try {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            try {
                // Scales about (width/2, TOP): with width 400 and factor 1.5, layoutWidth 267 has
                // its center 133 mapped to 200, and the top row stays at y 10.
                GL11.glTranslatef(width / 2, TOP, 0F);
                GL11.glScalef(factor, factor, 1F);
                GL11.glTranslatef(-(layoutWidth / 2), -TOP, 0F);
                GL11.glMatrixMode(matrixMode);
                scaleAccess.render(batch, layoutWidth, board, objective);
            } finally {
                // The pop has to happen on the modelview stack, so the mode is switched back
                // before glPopMatrix, whatever mode render left set.
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPopMatrix();
            }
        } finally {
            GL11.glMatrixMode(matrixMode);
            renderingScaled = false;
        }
        return true;
    }

    static int scaledLayoutWidth(final int width, final float factor) {
        // Factors below 1 clamp to 1, so width 400 gives 400 at 0.5 and round(266.67) = 267 at
        // 1.5.
        return Math.round(width / Math.max(1F, factor));
    }
}
