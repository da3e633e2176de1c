/*
 * Paints themed replacements for menu parts with fixed-function OpenGL: `draw` saves the GL state,
 * sets up blended 2D drawing with depth off and no shader, then sends part 1 to `label` and every
 * other part to `surface`. GUI coordinates are turned into pixels by undoing the GUI scale on the
 * matrix, and the stack pushes are undone in reverse order on every exit. A large font is cached
 * between calls and rebuilt only when the scale or face changes, so `dispose` must be called to
 * free it.
 */
package neutron.core.module.mods.vanillastyle;

import java.nio.FloatBuffer;

import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

public final class MenuPaint {
    /**
     * Shared by every instance and refilled on each `label` call, so labels must be drawn from one
     * thread at a time.
     */
    private static final FloatBuffer MODEL = BufferUtils.createFloatBuffer(16);
    private FontRenderer largeFont;
    private int largeFontScale;
    private String largeFontFace;

    public void draw(Renderer r, MenuStyle style, int guiScale, int part, int x, int y, int w, int h,
                     int state, String label, float hover) {
        // A GUI scale of 0 or less is treated as 1, so the divisions by `scale` below never divide
        // by zero.
        int scale = Math.max(1, guiScale);
        // Save the bound shader program, because `glPushAttrib` does not save it; it is rebound in
        // the `finally` block.
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_TEXTURE_BIT | GL11.GL_TRANSFORM_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try {
            // Turn off texturing on unit 1 so a texture left bound there by earlier drawing cannot
            // modulate the menu colours.
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL20.glUseProgram(0);
            // Part 1 is the button label and keeps GUI coordinates, because `label` does its own
            // scaling; the texture matrix is reset so font glyph coordinates are not changed by
            // leftover texture transforms.
            if (part == 1) {
                GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
                GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
                GL11.glDisable(GL11.GL_TEXTURE_GEN_R);
                GL11.glDisable(GL11.GL_TEXTURE_GEN_Q);
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPushMatrix();
                try {
                    GL11.glLoadIdentity();
                    label(r, style, scale, x, y, label, state, hover);
                } finally {
                    // `label` leaves the projection matrix current, so the texture matrix mode is
                    // selected again before popping.
                    GL11.glMatrixMode(GL11.GL_TEXTURE);
                    GL11.glPopMatrix();
                }
            } else {
                // Undo the GUI scale so `surface` works in whole pixels, with coordinates passed
                // through `MenuPart.pixels` at the same scale.
                GL11.glScalef(1.0f / scale, 1.0f / scale, 1.0f);
                surface(r, style, part, MenuPart.pixels(x, scale), MenuPart.pixels(y, scale),
                        MenuPart.pixels(w, scale), MenuPart.pixels(h, scale), scale, state, hover);
            }
        } finally {
            // Select modelview before popping, because either branch may leave another matrix mode
            // current.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL20.glUseProgram(program);
            GL11.glPopAttrib();
        }
    }

    private void label(Renderer r, MenuStyle style, int scale, int centerX, int vanillaTop,
                       String label, int state, float hover) {
        MODEL.clear();
        // Move the current modelview into the projection matrix and then reset modelview to
        // identity. The label transform then starts from the same place while its own scale and
        // translate stay separate and can be thrown away.
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODEL);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        try {
            GL11.glMultMatrix(MODEL);
            GL11.glScalef(1.0f / scale, 1.0f / scale, 1.0f);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();
            // The text anchor is the button's horizontal centre and 4 GUI units below its top.
            GL11.glTranslatef(MenuPart.pixels(centerX, scale), MenuPart.pixels(vanillaTop + 4, scale), 0.0f);
            float textScale = scale * 0.8f;
            String role = style.buttonFont().face;
            FontRenderer font;
            String face;
            switch (role) {
                case "tile-name":
                    font = r.semibold;
                    face = "Figtree-SemiBold";
                    break;
                case "regular":
                    font = r.caption;
                    face = "Figtree-Regular";
                    break;
                default:
                    font = r.brand;
                    face = "Figtree-ExtraBold";
                    break;
            }
            // Past 4x, scaling a normal-size font would blur it, so the font is rendered at the
            // target size instead. At scale 6, textScale is 4.8 and the font is built at 62 and 91
            // (13 and 19 times 4.8, rounded). At scale 5, textScale is exactly 4.0 and the GL
            // scale path is used.
            if (textScale > 4f) {
                if (largeFontScale != scale || !face.equals(largeFontFace)) {
                    dispose();
                    largeFont = new FontRenderer(face, Math.round(13f * textScale), Math.round(19f * textScale));
                    largeFontScale = scale;
                    largeFontFace = face;
                }
                largeFont.inheritFamily(font, role);
                font = largeFont;
            } else {
                // The brand font is drawn a little smaller: at scale 2 the factor is 1.6 × 13/14 ≈
                // 1.49, while the other fonts use 1.6.
                float factor = font == r.brand ? (textScale * 13f / 14f) : textScale;
                GL11.glScalef(factor, factor, 1.0f);
            }
            // When bit 0 of state is clear the label is a flat grey. Otherwise the hover fraction
            // is scaled by 0.35 and used as the mix weight between text and accent.
            int color = (state & 1) == 0 ? 0xffaaaaaa
                    : Theme.mix(style.text.get(), style.accent.get(), hover * 0.35f);
            r.textCentered(font, label, 0f, 0f, 0f, 0f, color);
        } finally {
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
        }
    }

    private static void surface(Renderer r, MenuStyle style, int part, int x, int y, int w, int h,
                                int scale, int state, float hover) {
        int accent = style.accent.get();
        int tile = style.tile.argb();
        int window = style.window.argb();
        // The button radius is worked out from the height in GUI units and the tile radius is
        // halved; both are then converted to pixels.
        float radius = (part == 0 ? style.buttonRadius(h / (float) scale)
                : style.tileRadius.getFloat() * 0.5f) * scale;
        switch (part) {
            case 0:
                int base = (state & 1) == 0 ? Theme.fade(tile, 0.55f) : tile;
                r.rounded(x, y, w, h, radius, Theme.mix(base, accent, hover * 0.13f));
                r.ring(x, y, w, h, radius, Math.max(1f, scale * 0.6f),
                        Theme.mix(style.border.argb(), accent, hover * 0.8f));
                break;
            case 2:
                // Draws an accent bar 2 scaled units tall whose top sits 4 scaled units above the
                // bottom edge.
                r.rounded(x, y + h - 4 * scale, w, 2 * scale, scale, accent);
                break;
            case 3:
                // For parts 3 to 7, `w` and `h` act as right and bottom edges, so the width and
                // height are found by subtracting `x` and `y`.
                r.rect(x, y, w - x, h - y, style.scrim.argb());
                break;
            case 4:
            case 6:
                // The window colour's alpha is used as the weight between a near-black colour and
                // the opaque window colour.
                r.rect(x, y, w - x, h - y, Theme.mix(0xff101010, window | 0xff000000, Theme.a(window)));
                break;
            case 5:
                r.rect(x, y, w - x, h - y, tile);
                break;
            case 7:
                r.rounded(x, y, w - x, h - y, radius, tile);
                r.ring(x, y, w - x, h - y, radius, Math.max(1f, scale * 0.6f),
                        state != 0 ? accent : style.border.argb());
                break;
            // Part 1 never reaches here, because `draw` sends it to `label`.
            default:
                throw new IllegalArgumentException("Unknown menu part " + part);
        }
    }

    public void dispose() {
        if (largeFont != null) {
            largeFont.dispose();
            largeFont = null;
            // Resetting the scale to 0 makes the next large label rebuild the font, since `scale`
            // is always at least 1.
            largeFontScale = 0;
        }
    }
}
