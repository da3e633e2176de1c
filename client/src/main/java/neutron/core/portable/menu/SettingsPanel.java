/*
 * The settings page of a module: its description, an example of its HUD element when that is not
 * on screen, and one row per setting grouped under collapsible section headings. Rows are
 * switches, sliders, mode pickers with a dropdown, text fields, colour editors (hue, saturation,
 * brightness) and key rows that capture the next key or mouse button. Rows whose visibility rule
 * does not hold for the page's current values are left out. Drawing rebuilds the click targets,
 * so presses are judged against the frame last drawn; every finished change is handed to persist.
 */
package neutron.core.portable.menu;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.text.TextClusters;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Editor for a list of settings rows. */
public final class SettingsPanel {
    /** Lets the panel report its overflow each frame and move the page's scroll. */
    public interface Scrolling {
        /** Reports the largest scroll offset and returns the offset to draw at. */
        float limit(float maximum);

        /** Moves the scroll to offset at once. */
        void jump(float offset);
    }

    static final float PAD = 12f;
    static final float GAP = 6f;
    static final float SECTION_H = 34f;
    static final float TOGGLE_H = 44f;
    static final float KEY_H = 44f;
    static final float MODE_H = 44f;
    static final float NUMBER_H = 62f;
    static final float TEXT_H = 72f;
    static final float COLOR_H = 136f;
    static final float PREVIEW_H = 120f;
    static final float OPTION_H = 24f;
    static final int OPTIONS_SHOWN = 6;
    /** How long a revealed row stays outlined. */
    static final long REVEAL_MILLIS = 1500L;
    private static final int KEY_ESCAPE = 1;
    private static final int KEY_RETURN = 28;
    private static final int KEY_NUMPADENTER = 156;
    private static final int KEY_UP = 200;
    private static final int KEY_DOWN = 208;

    private final Runnable persist;
    private List<MenuSetting<?>> rows = Collections.emptyList();
    private Set<String> collapsed = new HashSet<>();
    /** Click targets of the last frame, in drawing order. */
    private final List<Target> targets = new ArrayList<>();
    private MenuSetting<Integer> capturing;
    private Drag drag;
    private Editing editing;
    private Dropdown dropdown;
    /** Hue, saturation and brightness per colour row, kept so hue survives grey and black. */
    private final Map<MenuSetting<?>, Hsv> colors = new IdentityHashMap<>();
    private String pendingReveal;
    private String revealed;
    private long revealedUntil;

    /**
     * owner names the object whose rows are shown when a caller has one (the click GUI rebinds one
     * panel and passes null); the rows themselves carry everything the panel edits. persist runs
     * after every finished change.
     */
    public SettingsPanel(Object owner, Runnable persist) {
        this.persist = persist;
    }

    /**
     * Shows these rows. collapsed holds the names of collapsed sections and is changed in place,
     * so a caller that keeps the set per module keeps collapse state between visits. Any
     * interaction in progress is dropped.
     */
    public void bind(List<MenuSetting<?>> rows, Set<String> collapsed) {
        clearInteraction();
        this.rows = new ArrayList<>(rows);
        this.collapsed = collapsed;
        colors.clear();
        pendingReveal = null;
        revealed = null;
    }

    /** Drops key capture, drags, an open dropdown and a text edit (without saving it), and the targets. */
    public void clearInteraction() {
        capturing = null;
        drag = null;
        editing = null;
        dropdown = null;
        targets.clear();
    }

    /** True while a key row waits for a key or mouse button. */
    public boolean capturingKey() {
        return capturing != null;
    }

    /** True while a slider or colour channel is being dragged. */
    public boolean dragging() {
        return drag != null;
    }

    /** Forgets the click targets, for when the page moved under them. */
    public void invalidateTargets() {
        targets.clear();
    }

    /** Scrolls to the row with this key on the next frame, opening its section, and outlines it for a moment. */
    public void reveal(String settingKey) {
        for (MenuSetting<?> row : rows) {
            if (row.key.equals(settingKey)) collapsed.remove(row.section);
        }
        pendingReveal = settingKey;
    }

    /**
     * A mouse press in canvas units. During key capture any button ends it: a row that accepts
     * mouse buttons is bound to it (button - 100), any other row keeps its key. An open dropdown
     * takes the press: an option is picked, a press elsewhere only closes it. Otherwise the target
     * under the pointer acts; a press on no target commits an open text edit and returns false.
     */
    public boolean press(float x, float y, int button) {
        if (capturing != null) {
            if (capturing.allowsMouse() && button >= 0 && button < 100) {
                capture(button - 100);
            } else {
                capturing = null;
            }
            return true;
        }
        if (dropdown != null) {
            Dropdown open = dropdown;
            dropdown = null;
            int option = open.option(x, y);
            if (option >= 0 && button == 0) {
                if (open.row.set(open.choices.get(option))) persist.run();
            }
            targets.clear();
            return true;
        }
        for (Target target : targets) {
            if (!target.bounds.contains(x, y)) continue;
            if (target.text != null) {
                if (button != 0) return true;
                if (editing == null || editing.row != target.text) {
                    finishEdit(true);
                    editing = new Editing(target.text);
                }
                editing.place(target.canvas, x - target.bounds.x, target.bounds.width);
                return true;
            }
            finishEdit(true);
            if (target.drag != null && button == 0) {
                drag = target.drag;
                drag.update(x);
                return true;
            }
            Runnable action = button == 0 ? target.left : button == 1 ? target.right : null;
            if (action != null) action.run();
            return true;
        }
        finishEdit(true);
        return false;
    }

    /** Ends a drag at pointer x and saves; false when nothing was dragged. */
    public boolean release(float x, int button) {
        if (drag == null || button != 0) return false;
        drag.update(x);
        drag = null;
        persist.run();
        return true;
    }

    /** Scrolls an open dropdown under the pointer; false when there is none there. */
    public boolean scrollOptions(float x, float y, int delta) {
        if (dropdown == null || !dropdown.bounds.contains(x, y) || delta == 0) return false;
        dropdown.first = Math.max(0, Math.min(dropdown.first - Integer.signum(delta),
                dropdown.choices.size() - OPTIONS_SHOWN));
        targets.clear();
        return true;
    }

    /**
     * A typed key. Key capture binds it (Escape clears the binding to 0, a key without a code is
     * stored as character + 256); a text edit takes editing keys and characters, with Escape
     * dropping and Enter committing the edit; an open dropdown moves with the arrows, picks with
     * Enter and closes with Escape. Returns false when the panel did not use the key.
     */
    public boolean key(int key, boolean repeat, boolean control, boolean shift, char character) {
        if (capturing != null) {
            if (!repeat) capture(key == KEY_ESCAPE ? 0 : key == 0 ? character + 256 : key);
            return true;
        }
        if (editing != null) {
            if (key == KEY_ESCAPE) {
                editing = null;
            } else if (key == KEY_RETURN || key == KEY_NUMPADENTER) {
                finishEdit(false);
            } else {
                String before = editing.buffer.value();
                if (!editing.buffer.key(key, control, shift) && !control && character != 0
                        && !Character.isISOControl(character)) {
                    editing.buffer.type(character);
                }
                if (!before.equals(editing.buffer.value())) editing.invalid = false;
            }
            return true;
        }
        if (dropdown != null) {
            if (key == KEY_ESCAPE) {
                dropdown = null;
            } else if (key == KEY_UP || key == KEY_DOWN) {
                int size = dropdown.choices.size();
                dropdown.highlight = Math.floorMod(dropdown.highlight + (key == KEY_UP ? -1 : 1), size);
                dropdown.first = Math.max(0, Math.min(dropdown.first, dropdown.highlight));
                dropdown.first = Math.max(dropdown.first, dropdown.highlight - OPTIONS_SHOWN + 1);
            } else if (key == KEY_RETURN || key == KEY_NUMPADENTER) {
                Dropdown open = dropdown;
                dropdown = null;
                if (open.row.set(open.choices.get(open.highlight))) persist.run();
            }
            targets.clear();
            return true;
        }
        return false;
    }

    private void capture(int code) {
        MenuSetting<Integer> row = capturing;
        capturing = null;
        if (row.set(code)) persist.run();
    }

    /**
     * Commits the open edit. A refused value keeps the field open and marked invalid after Enter,
     * and is dropped when the user clicked away; an accepted change is saved.
     */
    private void finishEdit(boolean clickedAway) {
        if (editing == null) return;
        String before = editing.row.get();
        if (editing.row.set(editing.buffer.value())) {
            boolean changed = !String.valueOf(before).equals(editing.row.get());
            editing = null;
            if (changed) persist.run();
        } else if (clickedAway) {
            editing = null;
        } else {
            editing.invalid = true;
        }
    }

    /** The current value of the bound row with this key, for visibility rules; null when there is none. */
    private Object lookup(String key) {
        for (MenuSetting<?> row : rows) {
            if (row.key.equals(key)) return row.get();
        }
        return null;
    }

    /** What the page shows, in order: section headings and the visible rows of open sections. */
    List<Object> layout() {
        Function<String, Object> values = this::lookup;
        List<Object> items = new ArrayList<>();
        String section = "";
        for (MenuSetting<?> row : rows) {
            if (!row.visible(values)) continue;
            if (!row.section.equals(section)) {
                section = row.section;
                if (!section.isEmpty()) items.add(section);
            }
            if (section.isEmpty() || !collapsed.contains(section)) items.add(row);
        }
        return items;
    }

    static float height(Object item) {
        if (item instanceof String) return SECTION_H;
        switch (((MenuSetting<?>) item).kind) {
            case NUMBER:
                return NUMBER_H;
            case TEXT:
                return TEXT_H;
            case COLOR:
                return COLOR_H;
            case KEY:
                return KEY_H;
            case MODE:
                return MODE_H;
            default:
                return TOGGLE_H;
        }
    }

    /**
     * Draws the page in body: the wrapped description, the HUD example (when given) and the rows,
     * scrolled by what scrolling returns for the content's overflow. A pending reveal jumps the
     * scroll to its row first. An open dropdown is drawn over the rows.
     */
    public void draw(UiFrame frame, UiTheme theme, PixelRect body, String description, boolean classic, int onAccent,
                     float mouseX, float mouseY, float e, Scrolling scrolling, HudPreview example) {
        targets.clear();
        if (drag != null) drag.update(mouseX);
        Canvas canvas = frame.canvas;
        List<String> lines = wrap(canvas, UiFont.CAPTION, description == null ? "" : description, body.width);
        float lineHeight = canvas.lineHeight(UiFont.CAPTION.face, UiFont.CAPTION.size) + 3f;
        float header = lines.isEmpty() ? 0f : lines.size() * lineHeight + 10f;
        if (example != null) header += PREVIEW_H + 10f;
        List<Object> items = layout();
        float content = header;
        float revealAt = -1f;
        for (Object item : items) {
            if (pendingReveal != null && item instanceof MenuSetting && ((MenuSetting<?>) item).key.equals(pendingReveal)) {
                revealAt = content;
            }
            content += height(item) + GAP;
        }
        float maximum = content - body.height;
        float offset = scrolling.limit(maximum);
        if (pendingReveal != null) {
            if (revealAt >= 0f) {
                offset = Math.max(0f, Math.min(revealAt - 8f, Math.max(0f, maximum)));
                scrolling.jump(offset);
                revealed = pendingReveal;
                revealedUntil = System.currentTimeMillis() + REVEAL_MILLIS;
            }
            pendingReveal = null;
        }
        float scrolled = offset;
        boolean pointerInBody = body.contains(mouseX, mouseY);
        float mx = pointerInBody && dropdown == null ? mouseX : -10000f;
        float my = pointerInBody && dropdown == null ? mouseY : -10000f;
        frame.clipped(body, () -> {
            float y = body.y - scrolled;
            for (String line : lines) {
                frame.text(UiFont.CAPTION, line, body.x, y, Theme.fade(MenuControls.DIM, e));
                y += lineHeight;
            }
            if (!lines.isEmpty()) y += 10f;
            if (example != null) {
                drawExample(frame, theme, classic, new PixelRect(body.x, y, body.width, PREVIEW_H), example, e);
                y += PREVIEW_H + 10f;
            }
            for (Object item : items) {
                float h = height(item);
                if (y < body.y + body.height && y + h > body.y) {
                    PixelRect row = new PixelRect(body.x, y, body.width, h);
                    if (item instanceof String) drawSection(frame, theme, body, (String) item, row, mx, my, e);
                    else drawRow(frame, theme, body, classic, onAccent, (MenuSetting<?>) item, row, mx, my, e);
                }
                y += h + GAP;
            }
        });
        if (dropdown != null) drawDropdown(frame, theme, body, mouseX, mouseY, e);
    }

    private void drawExample(UiFrame frame, UiTheme theme, boolean classic, PixelRect area, HudPreview example, float e) {
        plate(frame.canvas, theme, classic, area, e);
        frame.text(UiFont.CAPTION, "Example", area.x + PAD, area.y + 6f, Theme.fade(MenuControls.DIM, e));
        float boxW = area.width - 2f * PAD;
        float boxH = area.height - 34f;
        float fit = Math.min(boxW / Math.max(1f, example.width), boxH / Math.max(1f, example.height));
        fit = Math.min(fit, 2f);
        float w = example.width * fit;
        float h = example.height * fit;
        example.draw(frame.canvas, area.x + (area.width - w) / 2f, area.y + 26f + (boxH - h) / 2f, w, h);
    }

    private void drawSection(UiFrame frame, UiTheme theme, PixelRect body, String section, PixelRect row, float mx,
                             float my, float e) {
        boolean closed = collapsed.contains(section);
        boolean hover = row.contains(mx, my);
        frame.textCenteredY(UiFont.SEMIBOLD, frame.ellipsis(UiFont.SEMIBOLD, section, row.width - 40f), row.x + 2f,
                row.y + row.height / 2f, Theme.fade(hover ? theme.accent : theme.text, e));
        frame.textCenteredY(UiFont.LABEL, closed ? "\u25b8" : "\u25be", row.x + row.width - 18f, row.y + row.height / 2f,
                Theme.fade(MenuControls.DIM, e));
        frame.canvas.rect(row.x, row.y + row.height - 1f, row.width, 1f, Theme.fade(theme.border, e));
        addTarget(body, row, () -> {
            if (!collapsed.remove(section)) collapsed.add(section);
        }, null);
    }

    private static void plate(Canvas canvas, UiTheme theme, boolean classic, PixelRect row, float e) {
        float radius = classic ? theme.tileRadius : 6f;
        canvas.rounded(row.x, row.y, row.width, row.height, radius, Theme.fade(classic ? theme.tile : 0xff202020, e));
        canvas.ring(row.x, row.y, row.width, row.height, radius, 1f,
                Theme.fade(classic ? theme.border : MenuControls.MODERN_BORDER, e));
    }

    @SuppressWarnings("unchecked")
    private void drawRow(UiFrame frame, UiTheme theme, PixelRect body, boolean classic, int onAccent,
                         MenuSetting<?> setting, PixelRect row, float mx, float my, float e) {
        Canvas canvas = frame.canvas;
        plate(canvas, theme, classic, row, e);
        if (setting.key.equals(revealed) && System.currentTimeMillis() < revealedUntil) {
            canvas.ring(row.x, row.y, row.width, row.height, classic ? theme.tileRadius : 6f, 2f,
                    Theme.fade(theme.accent, e));
        }
        float left = row.x + PAD;
        float width = row.width - 2f * PAD;
        switch (setting.kind) {
            case TOGGLE: {
                MenuSetting<Boolean> toggle = (MenuSetting<Boolean>) setting;
                boolean on = Boolean.TRUE.equals(toggle.get());
                label(frame, theme, setting.label, left, row.y, width - ModuleGrid.SWITCH_W - 10f, row.height, e);
                ModuleGrid.toggle(canvas, theme, classic, onAccent, left + width - ModuleGrid.SWITCH_W,
                        row.y + (row.height - ModuleGrid.SWITCH_H) / 2f, on ? 1f : 0f, e);
                addTarget(body, row, () -> {
                    if (toggle.set(!on)) persist.run();
                }, null);
                break;
            }
            case KEY: {
                MenuSetting<Integer> key = (MenuSetting<Integer>) setting;
                boolean waiting = capturing == key;
                String value = waiting ? (key.allowsMouse() ? "Press key or button" : "Press a key")
                        : key.keyName(key.get() == null ? 0 : key.get());
                PixelRect button = button(frame, value, left, row.y, width, row.height);
                label(frame, theme, setting.label, left, row.y, button.x - left - 10f, row.height, e);
                MenuControls.action(frame, theme, classic, value, button, waiting, mx, my);
                addTarget(body, button, () -> {
                    finishEdit(true);
                    dropdown = null;
                    capturing = key;
                }, () -> {
                    if (key.set(key.defaultValue())) persist.run();
                });
                break;
            }
            case MODE: {
                MenuSetting<String> mode = (MenuSetting<String>) setting;
                String current = mode.get() == null || mode.get().isEmpty() ? "None" : mode.get();
                PixelRect button = button(frame, current + "  \u25be", left, row.y, width, row.height);
                label(frame, theme, setting.label, left, row.y, button.x - left - 10f, row.height, e);
                boolean open = dropdown != null && dropdown.row == mode;
                MenuControls.action(frame, theme, classic, current + "  \u25be", button, open, mx, my);
                addTarget(body, button, () -> openDropdown(mode, button), () -> cycle(mode, 1));
                break;
            }
            case NUMBER: {
                MenuSetting<Double> number = (MenuSetting<Double>) setting;
                double value = number.get() == null ? number.min() : number.get();
                String shown = format(value);
                String display = frame.ellipsis(UiFont.VALUE, shown, width * 0.55f);
                float valueWidth = canvas.textWidth(UiFont.VALUE.face, UiFont.VALUE.size, display);
                label(frame, theme, setting.label, left, row.y + 2f, width - valueWidth - 8f, 32f, e);
                frame.textCenteredY(UiFont.VALUE, display, left + width - valueWidth, row.y + 18f,
                        Theme.fade(MenuControls.DIM, e));
                float fraction = fraction(number);
                slider(canvas, theme, left, row.y + 44f, width, fraction, e);
                // The value follows the drag; release saves it.
                Drag slide = new Drag(left, width, f -> number.set(valueAt(number, f)));
                addDrag(body, new PixelRect(left - 7f, row.y + 33f, width + 14f, 22f), slide, () -> {
                    if (number.set(number.defaultValue())) persist.run();
                });
                break;
            }
            case TEXT: {
                MenuSetting<String> text = (MenuSetting<String>) setting;
                boolean focused = editing != null && editing.row == text;
                boolean invalid = focused && editing.invalid;
                label(frame, theme, invalid ? setting.label + " \u00b7 Invalid value" : setting.label, left, row.y + 4f,
                        width, 28f, e);
                PixelRect field = new PixelRect(left, row.y + 34f, width, 30f);
                MenuControls.fieldSurface(canvas, theme, classic, field, focused);
                if (invalid) canvas.ring(field.x, field.y, field.width, field.height, 6f, 1f, 0xffff5555);
                UnaryOperator<String> display = text.secret() ? SettingsPanel::mask : UnaryOperator.identity();
                String value = focused ? editing.buffer.value() : text.get() == null ? "" : text.get();
                MenuControls.inputText(frame, theme, field, display.apply(value), text.placeholder(),
                        focused ? editing.buffer : null, display, 1);
                Target target = new Target(clip(body, field), null, null, null);
                target.text = text;
                target.canvas = canvas;
                if (target.bounds != null) targets.add(target);
                break;
            }
            case COLOR:
                drawColor(frame, theme, body, (MenuSetting<Integer>) setting, left, row.y, width, e);
                break;
            default:
                break;
        }
    }

    private void drawColor(UiFrame frame, UiTheme theme, PixelRect body, MenuSetting<Integer> color, float left,
                           float top, float width, float e) {
        Canvas canvas = frame.canvas;
        int rgb = color.get() == null ? 0 : color.get();
        Hsv hsv = colors.get(color);
        if (hsv == null || hsv.rgb != rgb) {
            hsv = new Hsv(rgb);
            colors.put(color, hsv);
        }
        Hsv editor = hsv;
        String value = String.format(Locale.ROOT, "#%06X", rgb & 0xffffff);
        float valueWidth = canvas.textWidth(UiFont.VALUE.face, UiFont.VALUE.size, value);
        canvas.rounded(left + width - 14f, top + 11f, 14f, 14f, 4f, Theme.fade(rgb | 0xff000000, e));
        canvas.ring(left + width - 14f, top + 11f, 14f, 14f, 4f, 1f, Theme.fade(MenuControls.MODERN_BORDER, e));
        label(frame, theme, color.label, left, top + 2f, width - valueWidth - 30f, 32f, e);
        frame.textCenteredY(UiFont.VALUE, value, left + width - 22f - valueWidth, top + 18f, Theme.fade(MenuControls.DIM, e));
        float railX = left + 7f;
        float railW = width - 14f;
        canvas.hueStrip(railX, top + 44f, railW, 12f, Math.round(e * 255f));
        knob(canvas, theme, railX + railW * editor.h, top + 50f, Theme.hsv(editor.h * 360f, 1f, 1f), e);
        addDrag(body, new PixelRect(railX - 7f, top + 39f, railW + 14f, 22f),
                new Drag(railX, railW, f -> editor.set(color, 0, f)), null);
        float labels = 80f;
        label(frame, theme, "Saturation", left, top + 72f, labels, 28f, e);
        label(frame, theme, "Brightness", left, top + 102f, labels, 28f, e);
        slider(canvas, theme, left + labels, top + 86f, width - labels - 7f, editor.s, e);
        slider(canvas, theme, left + labels, top + 116f, width - labels - 7f, editor.v, e);
        addDrag(body, new PixelRect(left + labels - 7f, top + 75f, width - labels + 7f, 22f),
                new Drag(left + labels, width - labels - 7f, f -> editor.set(color, 1, f)), null);
        addDrag(body, new PixelRect(left + labels - 7f, top + 105f, width - labels + 7f, 22f),
                new Drag(left + labels, width - labels - 7f, f -> editor.set(color, 2, f)), null);
    }

    private void drawDropdown(UiFrame frame, UiTheme theme, PixelRect body, float mx, float my, float e) {
        Dropdown open = dropdown;
        Canvas canvas = frame.canvas;
        int shown = Math.min(OPTIONS_SHOWN, open.choices.size());
        float height = shown * OPTION_H + 8f;
        float top = open.anchor.y + open.anchor.height + 4f;
        // Opens upward when there is no room under the button.
        if (top + height > body.y + body.height && open.anchor.y - height - 4f >= body.y) {
            top = open.anchor.y - height - 4f;
        }
        open.bounds = new PixelRect(open.anchor.x, top, open.anchor.width, height);
        canvas.shadow(open.bounds.x, open.bounds.y, open.bounds.width, open.bounds.height, 7f, 0.4f * e);
        canvas.rounded(open.bounds.x, open.bounds.y, open.bounds.width, open.bounds.height, 7f, Theme.fade(0xff101010, e));
        canvas.ring(open.bounds.x, open.bounds.y, open.bounds.width, open.bounds.height, 7f, 1f, Theme.fade(theme.border, e));
        String current = open.row.get();
        for (int i = 0; i < shown; i++) {
            int index = open.first + i;
            String choice = open.choices.get(index);
            float y = top + 4f + i * OPTION_H;
            PixelRect option = new PixelRect(open.bounds.x + 4f, y, open.bounds.width - 8f, OPTION_H);
            boolean active = choice.equals(current);
            if (index == open.highlight || option.contains(mx, my)) {
                canvas.rounded(option.x, option.y, option.width, option.height, 4f, Theme.fade(0x13ffffff, e));
            }
            frame.textCenteredY(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, choice.isEmpty() ? "None" : choice,
                    option.width - 16f), option.x + 8f, option.y + OPTION_H / 2f, Theme.fade(active ? theme.accent : theme.text, e));
        }
    }

    private void openDropdown(MenuSetting<String> mode, PixelRect anchor) {
        List<String> choices = mode.choices();
        if (choices.isEmpty()) return;
        finishEdit(true);
        Dropdown open = new Dropdown(mode, anchor, choices);
        int current = Math.max(0, choices.indexOf(mode.get()));
        open.highlight = current;
        open.first = Math.max(0, Math.min(current - OPTIONS_SHOWN / 2, choices.size() - OPTIONS_SHOWN));
        open.bounds = new PixelRect(anchor.x, anchor.y + anchor.height + 4f, anchor.width,
                Math.min(OPTIONS_SHOWN, choices.size()) * OPTION_H + 8f);
        dropdown = open;
    }

    /** Moves a mode row to the next (1) or previous (-1) choice and saves. */
    private void cycle(MenuSetting<String> mode, int direction) {
        List<String> choices = mode.choices();
        if (choices.isEmpty()) return;
        int index = Math.floorMod(choices.indexOf(mode.get()) + direction, choices.size());
        if (mode.set(choices.get(index))) persist.run();
    }

    private PixelRect button(UiFrame frame, String value, float left, float top, float width, float height) {
        float w = Math.min(width * 0.58f, Math.max(78f, frame.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, value) + 24f));
        return new PixelRect(left + width - w, top + (height - 28f) / 2f, w, 28f);
    }

    private static void label(UiFrame frame, UiTheme theme, String text, float x, float y, float width, float height,
                              float e) {
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, text, Math.max(0f, width)), x, y + height / 2f,
                Theme.fade(theme.text, e));
    }

    private static void slider(Canvas canvas, UiTheme theme, float left, float cy, float width, float fraction, float e) {
        float filled = width * Theme.clamp01(fraction);
        canvas.rounded(left, cy - 2f, width, 4f, 999f, Theme.fade(0x24ffffff, e));
        if (filled > 0f) canvas.rounded(left, cy - 2f, filled, 4f, 999f, Theme.fade(theme.accent, e));
        knob(canvas, theme, left + filled, cy, theme.accent, e);
    }

    private static void knob(Canvas canvas, UiTheme theme, float cx, float cy, int color, float e) {
        canvas.rounded(cx - 7f, cy - 7f, 14f, 14f, 999f, Theme.fade(color | 0xff000000, e));
        canvas.ring(cx - 7f, cy - 7f, 14f, 14f, 999f, 2f, Theme.fade(theme.text, e));
    }

    private void addTarget(PixelRect body, PixelRect bounds, Runnable left, Runnable right) {
        PixelRect clipped = clip(body, bounds);
        if (clipped != null) targets.add(new Target(clipped, left, right, null));
    }

    private void addDrag(PixelRect body, PixelRect bounds, Drag drag, Runnable right) {
        PixelRect clipped = clip(body, bounds);
        if (clipped != null) targets.add(new Target(clipped, null, right, drag));
    }

    /** The part of bounds inside body vertically, or null when none is. */
    private static PixelRect clip(PixelRect body, PixelRect bounds) {
        float top = Math.max(bounds.y, body.y);
        float bottom = Math.min(bounds.y + bounds.height, body.y + body.height);
        return top < bottom ? new PixelRect(bounds.x, top, bounds.width, bottom - top) : null;
    }

    /** A slider's position as 0..1; 0 for a range without width. */
    static float fraction(MenuSetting<Double> number) {
        double span = number.max() - number.min();
        if (!(span > 0)) return 0f;
        double value = number.get() == null ? number.min() : number.get();
        return Theme.clamp01((float) ((value - number.min()) / span));
    }

    /** The value at slider position f, snapped to the row's step from its minimum. */
    static double valueAt(MenuSetting<Double> number, float f) {
        double value = number.min() + (number.max() - number.min()) * Theme.clamp01(f);
        if (number.step() > 0) {
            value = number.min() + Math.round((value - number.min()) / number.step()) * number.step();
        }
        return Math.max(number.min(), Math.min(number.max(), value));
    }

    /** 16 significant digits without trailing zeros: 0.30000000000000004 shows as 0.3 and 2.0 as 2. */
    static String format(double value) {
        return Double.isFinite(value)
                ? BigDecimal.valueOf(value).round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString()
                : Double.toString(value);
    }

    private static String mask(String text) {
        char[] stars = new char[text.length()];
        Arrays.fill(stars, '*');
        return new String(stars);
    }

    /** Greedy word wrap at spaces; a word wider than the width keeps a line of its own. */
    static List<String> wrap(Canvas canvas, UiFont font, String text, float width) {
        List<String> lines = new ArrayList<>();
        if (text.trim().isEmpty()) return lines;
        String line = "";
        for (String word : text.trim().split(" +")) {
            String next = line.isEmpty() ? word : line + ' ' + word;
            if (!line.isEmpty() && canvas.textWidth(font.face, font.size, next) > width) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        lines.add(line);
        return lines;
    }

    /** A click target of the last frame. */
    private static final class Target {
        final PixelRect bounds;
        final Runnable left;
        final Runnable right;
        final Drag drag;
        MenuSetting<String> text;
        Canvas canvas;

        Target(PixelRect bounds, Runnable left, Runnable right, Drag drag) {
            this.bounds = bounds;
            this.left = left;
            this.right = right;
            this.drag = drag;
        }
    }

    /** A horizontal drag over a rail: the pointer's position along it as 0..1. */
    private static final class Drag {
        final float x;
        final float width;
        final FractionUpdate update;

        Drag(float x, float width, FractionUpdate update) {
            this.x = x;
            this.width = width;
            this.update = update;
        }

        void update(float pointerX) {
            update.set(width > 0f ? Theme.clamp01((pointerX - x) / width) : 0f);
        }
    }

    /** Receives a slider position from 0 to 1. */
    private interface FractionUpdate {
        void set(float fraction);
    }

    /** A text row being edited. */
    private static final class Editing {
        final MenuSetting<String> row;
        final TextBuffer buffer;
        boolean invalid;

        Editing(MenuSetting<String> row) {
            this.row = row;
            String value = row.get() == null ? "" : row.get();
            this.buffer = new TextBuffer(value, Math.max(value.length(), row.maxLength()), row.secret());
        }

        /**
         * Puts the caret at the last cluster boundary left of offset units into a field of the
         * given width. The field shows the text scrolled left as far as MenuControls.inputText
         * scrolls it for the current caret, so that scroll is added back.
         */
        void place(Canvas canvas, float offset, float fieldWidth) {
            UiFont font = UiFont.BODY;
            String value = buffer.value();
            UnaryOperator<String> display = row.secret() ? SettingsPanel::mask : UnaryOperator.identity();
            float advance = canvas.textWidth(font.face, font.size, display.apply(value.substring(0, buffer.caret())));
            float scroll = Math.max(0f, advance - (fieldWidth - 2f * MenuControls.FIELD_PAD - 2f));
            float inner = offset - MenuControls.FIELD_PAD + scroll;
            int end = TextClusters.fittingEnd(value, stop ->
                    canvas.textWidth(font.face, font.size, display.apply(value.substring(0, stop))) <= inner);
            buffer.move(end, false);
        }
    }

    /** An open mode dropdown. */
    private static final class Dropdown {
        final MenuSetting<String> row;
        final PixelRect anchor;
        final List<String> choices;
        PixelRect bounds;
        int first;
        int highlight;

        Dropdown(MenuSetting<String> row, PixelRect anchor, List<String> choices) {
            this.row = row;
            this.anchor = anchor;
            this.choices = new ArrayList<>(choices);
        }

        /** The choice under the point, or -1. */
        int option(float x, float y) {
            if (bounds == null || !bounds.contains(x, y)) return -1;
            int index = first + (int) ((y - bounds.y - 4f) / OPTION_H);
            return index >= first && index < Math.min(choices.size(), first + OPTIONS_SHOWN) ? index : -1;
        }
    }

    /** Hue, saturation and brightness of a colour row, and the colour last written. */
    private static final class Hsv {
        float h;
        float s;
        float v;
        int rgb;

        Hsv(int rgb) {
            this.rgb = rgb;
            float[] hsb = java.awt.Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, null);
            h = hsb[0];
            s = hsb[1];
            v = hsb[2];
        }

        /** Changes one channel and writes the colour, keeping the row's alpha byte. */
        void set(MenuSetting<Integer> row, int channel, float value) {
            if (channel == 0) h = Math.min(value, 0.9999f);
            else if (channel == 1) s = value;
            else v = value;
            int next = (rgb & 0xff000000) | (Theme.hsv(h * 360f, s, v) & 0xffffff);
            if (row.set(next)) rgb = row.get() == null ? next : row.get();
        }
    }
}
