/*
 * Draws the keystroke overlay through GL and a Renderer: each frame it samples keyboard and mouse
 * state, builds a formatted line and an eased press value per key, sizes a KeystrokesLayout from
 * the font height and the grid width, and draws every box between placement.begin and end. Press
 * values live in one AnimState keyed by key name, so the same name must be used every frame for
 * easing to continue. drawKey blends plate and text colour by that value and keeps text inside its
 * box by scaling a single glyph or ellipsising longer text.
 */
package neutron.core.module.demo;

import neutron.core.features.keystrokes.KeystrokesLayout;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * WASD movement and optional LMB/RMB display. Formatting lives in {@link HudFormat}
 * in per-key slots and can reference {@code {key}} and {@code {state}}.
 */
public final class KeystrokesModule extends HudOverlayModule {

    private static final int KEY_SIZE = 36;
    private static final int GAP = 3;
    private static final int MOUSE_HEIGHT = 28;

    private final BoolSetting showMouse = register(new BoolSetting("Show Mouse", true));

    private final HudPlacement placement = addPlacement(null,
            HudLayout.Anchor.BOTTOM_LEFT, 10f, -10f, null);
    private final HudStyle style = new HudStyle(this, 0xFFFFFFFF, HudStyle.Panel.STANDARD,
            9, 5, false);
    private final HudFormat format = new HudFormat(this, style, "", "{label}{value}",
            "Each key: {label} = prefix, {value} or {key} = W/A/S/D/LMB/RMB, {state} = down/up");
    private final AnimState presses = new AnimState();

    public KeystrokesModule(GameAccess game) {
        super(game, "Keystrokes", "Shows pressed movement keys and mouse buttons.", Category.RENDER);
    }

    int overlayHeight() {
        // Built from the fixed constants rather than from a KeystrokesLayout, and yields 0
        // whenever the module is disabled.
        return isEnabled() ? KEY_SIZE * 2 + 3 + (showMouse.isOn() ? 3 + MOUSE_HEIGHT : 0) : 0;
    }

    @Override
    protected void drawHud(Renderer r, int screenW, int screenH, float partialTicks) {
        // Runs before any key(...) call, so every approach this frame follows the update.
        presses.update();

        Key[] keys = {
                key("W", Keyboard.isKeyDown(Keyboard.KEY_W)),
                key("A", Keyboard.isKeyDown(Keyboard.KEY_A)),
                key("S", Keyboard.isKeyDown(Keyboard.KEY_S)),
                key("D", Keyboard.isKeyDown(Keyboard.KEY_D)) };

        HudFont keyFont = style.font(r, r.value);
        // One text line plus vertical padding and border inset on both sides; mouse boxes use this
        // height directly, while key boxes get 8 more from the layout.
        float mouseBoxHeight = keyFont.drawHeight + 2f * (style.padY() + style.borderInset());
        int gridWidth = boxWidth.get().intValue();
        Key lmb = null;
        Key rmb = null;
        // Mouse buttons are only sampled and animated when shown; lmb being non-null then tells
        // both the layout and the draw step that the mouse row exists.
        if (showMouse.isOn()) {
            lmb = key("LMB", Mouse.isButtonDown(0));
            rmb = key("RMB", Mouse.isButtonDown(1));
        }

        KeystrokesLayout grid = new KeystrokesLayout(gridWidth, mouseBoxHeight, lmb != null);
        // Boxes are drawn in grid-local coordinates and placed by the anchor over a gridWidth by
        // grid.height area; the finally block makes sure end runs even if drawing throws.
        placement.begin(screenW, screenH, gridWidth, grid.height);
        try {
            for (int i = 0; i < keys.length; i++) {
                drawKey(r, keyFont, keys[i], grid.x(i), grid.y(i), grid.itemWidth(i), grid.itemHeight(i));
            }

            if (lmb != null) {
                drawKey(r, keyFont, lmb, grid.x(4), grid.y(4), grid.itemWidth(4), grid.itemHeight(4));
                drawKey(r, keyFont, rmb, grid.x(5), grid.y(5), grid.itemWidth(5), grid.itemHeight(5));
            }
        } finally {
            placement.end();
        }
    }

    private Key key(String name, boolean down) {
        HudFormat.Line line = format.row("", name, new String[] {
                "key", name, "state", down ? "down" : "up" });
        // Target is 1 when down and 0 when up, approached at rate 40 under the key's own name, so
        // each key eases independently.
        return new Key(line, presses.approach(name, down ? 1f : 0f, 40f));
    }

    /** Draw one key box and its line, colors interpolated by press progress. */
    private void drawKey(Renderer r, HudFont font, Key key, float x, float y, float w, float h) {
        style.plate(r, x, y, w, h, 1.0f, r.theme.accent(), key.press);
        // press 0 keeps the configured colour, 1 gives the theme's onAccent colour, and values
        // between blend the two.
        int color = Theme.mix(style.color.get(), r.theme.onAccent(), key.press);
        float contentPadX = style.borderInset() + style.padX();
        float contentWidth = w - 2f * style.borderInset();
        HudFormat.Line line = key.line;
        String only = line.text();
        // Counts code points rather than chars, so a glyph stored as a surrogate pair still counts
        // as one.
        if (only.codePointCount(0, only.length()) == 1) {
            // A single key glyph must stay inside its own cap. Scale the rendered line
            // only when the glyph cannot fit; a one-character label such as A remains
            // centered and never collides with the key border.
            float rawWidth = line.width(font);
            if (rawWidth > contentWidth) {
                // Content 20 and raw 25 give scale 0.8; drawing at minus half the raw width and
                // height around the translated centre keeps the glyph centred after scaling.
                float scale = contentWidth / rawWidth;
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(x + w / 2f, y + h / 2f, 0f);
                    GL11.glScalef(scale, scale, 1f);
                    format.draw(r, font, line,
                            -rawWidth / 2f, -font.drawHeight / 2f, color);
                } finally {
                    GL11.glPopMatrix();
                }
                // Skips the normal placement below, which would position the unscaled width.
                return;
            }
        } else {
            // A user can still choose a wider format; never let that value escape the
            // key border or collide with another key.
            line = line.ellipsis(font, contentWidth - 2f * style.padX());
        }
        float textWidth = line.width(font);
        // The left-padded x and the vertically centred y are passed as fallback positions for the
        // style's own alignment.
        float tx = style.textX(x, w, textWidth, x + contentPadX);
        float ty = style.textY(y, h, font.drawHeight, y + (h - font.drawHeight) / 2f);
        format.draw(r, font, line, tx, ty, color);
    }

    /** One key's formatting state for the current frame. */
    private static final class Key {
        final HudFormat.Line line;
        final float press;

        Key(HudFormat.Line line, float press) {
            this.line = line;
            this.press = press;
        }
    }
}
