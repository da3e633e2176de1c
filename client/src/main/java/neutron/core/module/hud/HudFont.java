/*
 * A HUD text face: one of the renderer's font tiers at a scale, with the element's text-shadow
 * choice. Widths and heights are in the element's units, so a font scaled to 0.8 measures and
 * draws 0.8 times as large; scaled text is drawn under a GL scale about its top-left corner.
 */
package neutron.core.module.hud;

import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;

import org.lwjgl.opengl.GL11;

/** A font tier, scale and shadow policy for HUD text. */
public final class HudFont {
    /** Height of one line of text at this scale. */
    public final float drawHeight;
    private final FontRenderer tier;
    private final float scale;
    private final boolean shadow;

    public HudFont(FontRenderer tier, float scale, boolean shadow) {
        this.tier = tier;
        this.scale = scale;
        this.shadow = shadow;
        this.drawHeight = tier.drawHeight * scale;
    }

    public float width(String text) {
        return text == null || text.isEmpty() ? 0f : tier.width(text) * scale;
    }

    /** The text shortened with an ellipsis to fit the width. */
    public String ellipsis(String text, float width) {
        return HudText.ellipsis(text, this::width, width);
    }

    /** The same face at factor times this size. */
    public HudFont scaled(float factor) {
        return new HudFont(tier, scale * factor, shadow);
    }

    /** Whether the game's own text renderer draws this face. */
    public boolean usesGameText() {
        return tier.usesGameText();
    }

    public boolean shadow() {
        return shadow;
    }

    /** Draws one colour with the top-left of the line at (x, y). */
    public void draw(Renderer renderer, String text, float x, float y, int argb) {
        draw(renderer, text, x, y, argb, 0);
    }

    /** Draws shaded from one colour to another along the line; an end colour of 0 draws one colour. */
    public void draw(Renderer renderer, String text, float x, float y, int from, int to) {
        if (text == null || text.isEmpty()) return;
        if (scale == 1f) {
            tier.draw(text, x, y, from, to, shadow);
            return;
        }
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, y, 0f);
            GL11.glScalef(scale, scale, 1f);
            tier.draw(text, 0f, 0f, from, to, shadow);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Draws digits from x, optically centred on centerY (numbers have no descenders). */
    public void drawCenteredNumber(String text, float x, float centerY, int argb) {
        if (text == null || text.isEmpty()) return;
        if (scale == 1f) {
            tier.drawCenteredNumberY(text, x, centerY, argb, shadow);
            return;
        }
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, centerY, 0f);
            GL11.glScalef(scale, scale, 1f);
            tier.drawCenteredNumberY(text, 0f, 0f, argb, shadow);
        } finally {
            GL11.glPopMatrix();
        }
    }
}
