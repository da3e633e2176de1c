/*
 * Draws the keystroke overlay through the Canvas and Frame interfaces: each frame it reads
 * settings, builds a KeystrokesLayout, derives a time-based smoothing factor, rebuilds cached
 * lines only if formatting changed, and draws four or six keys inside placement.draw. NAMES,
 * BINDINGS, presses, lines and singleGlyph are parallel arrays indexed like the layout. Lines are
 * pre-formatted for both up and down states, and press values ease per key with exponential
 * smoothing that does not depend on frame rate.
 */
package neutron.core.portable.features.hud;

import java.util.Arrays;

import neutron.core.features.keystrokes.KeystrokesLayout;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.InputBackend;

public final class KeystrokesModule extends HudModule {
    private static final String[] NAMES = { "W", "A", "S", "D", "LMB", "RMB" };
    /**
     * Passed to input.down in the same order as NAMES.
     */
    private static final int[] BINDINGS = { 17, 30, 31, 32, -100, -99 };

    private final InputBackend input;
    private final HudFormat format = new HudFormat(this, "", "{label}{value}");
    /**
     * NaN marks a key never drawn, so its first frame jumps straight to the target instead of
     * easing from 0.
     */
    private final float[] presses = new float[BINDINGS.length];
    /**
     * The first index is 0 for up and 1 for down; the second follows NAMES.
     */
    private final HudFormat.Line[][] lines = new HudFormat.Line[2][BINDINGS.length];
    private final boolean[][] singleGlyph = new boolean[2][BINDINGS.length];
    private String cachedTemplate;
    private String cachedLabel;
    private boolean cachedFlip;
    private boolean cachedSplit;
    private int resolutionCount;
    private long lastFrame = System.nanoTime();

    public KeystrokesModule(GameAccess game, InputBackend input) {
        super(game, "Keystrokes", "Bottom Left", 10, -10);
        this.input = input;
        Arrays.fill(presses, Float.NaN);
    }

    @Override float padX() { return number("Padding X", 0, 32, 1, 9); }
    @Override boolean defaultTextShadow() { return false; }

    @Override void draw(Canvas canvas, Frame frame) {
        HudFont font = font(canvas, UiFont.VALUE);
        float width = number("Background Width", HudWidth.minimum("Keystrokes"), 320, 1, HudWidth.defaultValue("Keystrokes"));
        float height = font.drawHeight + 2f * (padY() + borderInset());
        // Show Mouse: when off, WASD still lays out as the classic 3x2 (S flanked
        // by A and D). When on, mouse appends below it.
        boolean mouse = flag("Show Mouse", true);
        KeystrokesLayout grid = new KeystrokesLayout(width, height, mouse);
        long now = System.nanoTime();
        // Capped at 0.1 s so a stalled frame gives a bounded smoothing step.
        float dt = Math.min(0.1f, (now - lastFrame) * 1e-9f);
        lastFrame = now;
        // Fraction of the remaining distance covered this frame: at dt 0.0167 it is about 0.49,
        // and at the 0.1 cap it is about 0.98.
        float smooth = 1f - (float) Math.exp(-40f * dt);
        refreshLabels();
        placement.draw(canvas, frame, width, grid.height, () -> {
            for (int i = 0, count = mouse ? 6 : 4; i < count; ++i) {
                drawKey(canvas, font, i, grid.x(i), grid.y(i), grid.itemWidth(i), grid.itemHeight(i), smooth);
            }
        });
    }

    private void refreshLabels() {
        // With Show Label off, only the value is shown.
        String template = flag("Show Label", true) ? format.template() : "{value}";
        String label = format.label("");
        boolean split = format.separateValueColor();
        boolean flip = flag("Flip Label and Value", false);
        // All four inputs must match the cache, otherwise all twelve lines are rebuilt.
        if (template.equals(cachedTemplate) && label.equals(cachedLabel)
                && split == cachedSplit && flip == cachedFlip) return;
        for (int pressed = 0; pressed < lines.length; ++pressed)
            for (int i = 0; i < NAMES.length; ++i) {
                String key = NAMES[i];
                HudFormat.Line line = format.formatted(template, label, key, split,
                        new String[] { "key", key, "state", pressed == 0 ? "up" : "down" });
                // Counts every line produced, twelve per rebuild.
                ++resolutionCount;
                lines[pressed][i] = line;
                String text = line.text();
                // Stored with the line so drawing avoids counting code points every frame.
                singleGlyph[pressed][i] = text.codePointCount(0, text.length()) == 1;
            }
        cachedTemplate = template;
        cachedLabel = label;
        cachedSplit = split;
        cachedFlip = flip;
    }

    int resolutionCount() { return resolutionCount; }

    private void drawKey(Canvas canvas, HudFont font, int index, float x, float y,
            float width, float height, float smooth) {
        boolean down = input.down(BINDINGS[index]);
        float target = down ? 1f : 0f;
        float previous = presses[index];
        // Moves the stored value toward the target by the smoothing fraction, e.g. 0.2 toward 1
        // with 0.5 gives 0.6.
        float press = Float.isNaN(previous) ? target : previous + (target - previous) * smooth;
        // Snaps the last tiny step, e.g. 0.9995 toward 1 becomes 1, so the value settles exactly.
        if (Math.abs(target - press) < 0.001f) press = target;
        presses[index] = press;
        plate(canvas, x, y, width, height, press);
        // Selects the line formatted for the current state, with "down" or "up" in {state}.
        int state = down ? 1 : 0;
        HudFormat.Line line = lines[state][index];
        float contentWidth = width - 2f * borderInset();
        if (singleGlyph[state][index]) {
            float scaledWidth = line.width(font);
            if (scaledWidth > contentWidth)
                font = font.scaled(contentWidth / scaledWidth);
        } else
            line = line.ellipsis(font, contentWidth - 2f * padX());
        format.draw(canvas, font, line,
                textX(x, width, line.width(font), x + borderInset() + padX()),
                textY(y, height, font.drawHeight, y + (height - font.drawHeight) / 2f),
                HudColors.mix(color(), pressedForeground(accent()), press));
    }

    /** Dark or white text, whichever contrasts more with the accent. */
    private static int pressedForeground(int rgb) {
        // Weighted luminance of the accent after each channel is linearised.
        double accent = 0.2126 * linear(rgb >> 16) + 0.7152 * linear(rgb >> 8)
                + 0.0722 * linear(rgb);
        // Compares the accent's contrast against dark 0x10 grey text with its contrast against
        // white, whose luminance 1 gives 1.05; ties choose dark text.
        return (accent + 0.05) / (linear(0x10) + 0.05) >= 1.05 / (accent + 0.05)
                ? 0xFF101010 : 0xFFFFFFFF;
    }

    private static double linear(int channel) {
        // Masks to the low byte, so callers can pass a shifted colour unmasked.
        double value = (channel & 0xFF) / 255.0;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
