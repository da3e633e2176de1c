/*
 * The developer block at the end of the Interface page: where the config file is, which profile is
 * active, and a Save now action that reports whether the save worked. Its actions can be reached
 * with the keyboard: Tab and Shift+Tab move the focus, Enter or Space runs the focused action,
 * Escape drops the focus, and the page scrolls to keep the focused action in view.
 */
package neutron.core.portable.menu;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import neutron.core.module.config.SaveResult;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

/** Config location, profile id and a manual save with its result. */
public final class DeveloperSettings {
    static final float HEADING = 28f;
    static final float LINE = 22f;
    static final float BUTTON_H = 30f;
    static final float BUTTON_W = 120f;
    private static final int KEY_ESCAPE = 1;
    private static final int KEY_TAB = 15;
    private static final int KEY_RETURN = 28;
    private static final int KEY_SPACE = 57;
    private static final int KEY_NUMPADENTER = 156;

    private Path preferences;
    private Supplier<String> profileId = () -> null;
    private Supplier<CompletableFuture<SaveResult>> saver;
    /** The running save, or null. */
    private CompletableFuture<SaveResult> saving;
    private volatile String status = "";
    /** Index of the focused action, or -1. */
    private int focus = -1;
    private boolean revealFocus;
    /** Top and height of each action, relative to the block's top, from the last layout. */
    private final List<float[]> actionSpans = new ArrayList<>();
    /** Where the block started within the page's content on the last draw. */
    private float blockTop;

    /** The config file shown in the block. */
    public void preferences(Path file) {
        preferences = file;
    }

    /** Supplies the active profile's id. */
    public void profileId(Supplier<String> id) {
        profileId = id == null ? () -> null : id;
    }

    /** Supplies a manual save that reports its result; without one the Save now action is not offered. */
    public void resultSaver(Supplier<CompletableFuture<SaveResult>> saver) {
        this.saver = saver;
    }

    /** Drops the keyboard focus. */
    public void unfocus() {
        focus = -1;
        revealFocus = false;
    }

    /** The labels of the actions, in focus order. */
    List<String> actions() {
        List<String> labels = new ArrayList<>();
        if (saver != null) labels.add("Save now");
        return labels;
    }

    /** Runs an action by label. */
    void run(String label) {
        if ("Save now".equals(label)) save();
    }

    /**
     * Starts a manual save unless one is running; the status line shows "Saving…" and then the
     * result. A save that throws or fails reports its error.
     */
    void save() {
        if (saver == null || saving != null && !saving.isDone()) return;
        status = "Saving\u2026";
        CompletableFuture<SaveResult> started;
        try {
            started = saver.get();
        } catch (RuntimeException failure) {
            status = describe(SaveResult.failure(failure));
            return;
        }
        saving = started;
        started.whenComplete((result, failure) -> status = failure != null ? describe(SaveResult.failure(failure))
                : result == null ? "Not saved" : describe(result));
    }

    private static String describe(SaveResult result) {
        return result.saved ? "Saved" : "Not saved: " + result.message;
    }

    String status() {
        return status;
    }

    int focus() {
        return focus;
    }

    /**
     * A key on the Interface page: Tab moves the focus forward (Shift+Tab back, wrapping), Enter
     * or Space runs the focused action, Escape drops the focus. Returns false for keys it does
     * not use, and for Enter, Space and Escape while nothing is focused.
     */
    public boolean key(int key, boolean shift) {
        List<String> labels = actions();
        if (key == KEY_TAB && !labels.isEmpty()) {
            focus = focus < 0 ? (shift ? labels.size() - 1 : 0) : Math.floorMod(focus + (shift ? -1 : 1), labels.size());
            revealFocus = true;
            return true;
        }
        if (focus < 0 || focus >= labels.size()) return false;
        if (key == KEY_RETURN || key == KEY_NUMPADENTER || key == KEY_SPACE) {
            run(labels.get(focus));
            return true;
        }
        if (key == KEY_ESCAPE) {
            unfocus();
            return true;
        }
        return false;
    }

    /**
     * The scroll offset that shows the focused action after a keyboard move (kept at least 8
     * units inside the body and no further than max), or position when nothing needs revealing.
     */
    public float revealOffset(float position, float max, PixelRect body) {
        if (!revealFocus || focus < 0 || focus >= actionSpans.size()) return position;
        revealFocus = false;
        float top = blockTop + actionSpans.get(focus)[0];
        float bottom = top + actionSpans.get(focus)[1];
        float offset = position;
        if (top - 8f < offset) offset = top - 8f;
        else if (bottom + 8f > offset + body.height) offset = bottom + 8f - body.height;
        return Math.max(0f, Math.min(offset, Math.max(0f, max)));
    }

    /** Height of the block. */
    float height() {
        return HEADING + 2f * LINE + 6f + (actions().isEmpty() ? 0f : BUTTON_H + 8f) + LINE;
    }

    /**
     * Draws the block at (x, top) in the given width; contentTop is the block's top within the
     * page's content, kept for revealOffset. Actions go through the page's controls.
     */
    void draw(UiFrame frame, float x, float top, float contentTop, float width, int text, int dim,
              InterfacePage.Controls<?> controls) {
        blockTop = contentTop;
        frame.textCenteredY(UiFont.SEMIBOLD, "Developer", x, top + HEADING / 2f, text);
        float y = top + HEADING;
        String path = preferences == null ? "None" : preferences.toAbsolutePath().toString();
        frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, "Config file: " + path, width), x, y, dim);
        y += LINE;
        String id = profileId.get();
        frame.text(UiFont.CAPTION, "Profile id: " + (id == null ? "Not loaded" : id), x, y, dim);
        y += LINE + 6f;
        actionSpans.clear();
        List<String> labels = actions();
        float bx = x;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            actionSpans.add(new float[] {y - top, BUTTON_H});
            controls.action(label, new PixelRect(bx, y, BUTTON_W, BUTTON_H), i == focus, () -> run(label));
            bx += BUTTON_W + 8f;
        }
        if (!labels.isEmpty()) y += BUTTON_H + 8f;
        frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, status, width), x, y, dim);
    }
}
