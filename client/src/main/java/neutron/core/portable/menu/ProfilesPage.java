/*
 * The Profiles page: the named config profiles with the active one marked, and actions to create a
 * profile from the current settings, switch to one, rename one and delete an inactive one. Clicks
 * and keys only queue the store operations; tick runs them on the client thread (a switch restores
 * settings into the live modules), or a worker runs them when one is given. Failures show as a
 * status line; naming a profile takes typed text until Enter or Escape.
 */
package neutron.core.portable.menu;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import neutron.core.module.config.NamedProfiles;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Profile list and actions. */
public final class ProfilesPage {
    static final float HEADER = 44f;
    static final float ROW = 48f;
    static final float ROW_GAP = 8f;
    static final float NAMING = 52f;
    static final float STATUS = 26f;
    static final float BUTTON_H = 28f;
    private static final int KEY_ESCAPE = 1;
    private static final int KEY_RETURN = 28;
    private static final int KEY_NUMPADENTER = 156;

    /** An operation on the store and what to do on the page once it succeeded. */
    private interface Operation {
        String run() throws IOException;
    }

    private final NamedProfiles store;
    private final Executor worker;
    /** Operations waiting for tick, in request order. */
    private final Queue<Operation> queued = new ArrayDeque<>();
    private volatile List<NamedProfiles.Profile> profiles = Collections.emptyList();
    private volatile String status = "";
    /** The text being typed for a new profile or a rename, or null when not naming. */
    private TextBuffer naming;
    /** The id being renamed, or null for a new profile. */
    private String renaming;
    /** Whether an operation is queued or running; the actions wait meanwhile. */
    private volatile boolean busy;
    /** How many operations are queued or running; busy is updated with it under this page's lock. */
    private int pending;

    /**
     * Pages a store. worker runs the store operations; null runs them in tick on the thread that
     * ticks the page.
     */
    public ProfilesPage(NamedProfiles store, Executor worker) {
        this.store = store;
        this.worker = worker;
    }

    /** Runs the queued operations (or hands them to the worker). */
    public void tick() {
        Operation next;
        while ((next = queued.poll()) != null) {
            Operation operation = next;
            if (worker == null) perform(operation);
            else worker.execute(() -> perform(operation));
        }
    }

    /** Runs what is still queued, at shutdown, so a requested change is not lost. */
    public void finish() {
        Operation next;
        while ((next = queued.poll()) != null) perform(next);
    }

    /** Reloads the list when the menu opens, since a profile file may have changed meanwhile. */
    public void refreshOnOpen() {
        request(() -> null);
    }

    /** The page is being shown: naming stops, the status clears and the list reloads. */
    public void open() {
        naming = null;
        renaming = null;
        status = "";
        request(() -> null);
    }

    /** True while a profile name is being typed. */
    public boolean naming() {
        return naming != null;
    }

    /**
     * A key while naming: Enter creates or renames, Escape stops naming, editing keys edit the
     * name. Returns false for keys that should arrive as typed text instead.
     */
    public boolean key(int key, boolean control, boolean shift) {
        if (naming == null) return false;
        if (key == KEY_ESCAPE) {
            naming = null;
            renaming = null;
            return true;
        }
        if (key == KEY_RETURN || key == KEY_NUMPADENTER) {
            String name = naming.value();
            String id = renaming;
            naming = null;
            renaming = null;
            if (id == null) {
                request(() -> "Created " + store.create(name).name);
            } else {
                request(() -> {
                    store.rename(id, name);
                    return "Renamed to " + name.trim();
                });
            }
            return true;
        }
        return naming.key(key, control, shift);
    }

    /** A typed character of the name. */
    public void text(char character) {
        if (naming != null && character != 0 && !Character.isISOControl(character)) naming.type(character);
    }

    /** Starts naming a new profile. */
    void startCreate() {
        naming = new TextBuffer("", NamedProfiles.MAX_NAME_LENGTH, false);
        renaming = null;
    }

    /** Starts renaming a profile, with its name selected. */
    void startRename(NamedProfiles.Profile profile) {
        naming = new TextBuffer(profile.name, NamedProfiles.MAX_NAME_LENGTH, false);
        naming.selectAll();
        renaming = profile.id;
    }

    void switchTo(NamedProfiles.Profile profile) {
        request(() -> {
            store.switchTo(profile.id);
            return "Switched to " + profile.name;
        });
    }

    void delete(NamedProfiles.Profile profile) {
        request(() -> {
            store.delete(profile.id);
            return "Deleted " + profile.name;
        });
    }

    List<NamedProfiles.Profile> profiles() {
        return profiles;
    }

    String status() {
        return status;
    }

    private void request(Operation operation) {
        synchronized (this) {
            pending++;
            busy = true;
        }
        queued.add(operation);
    }

    /** Runs one operation and reloads the list; a failure's message becomes the status. */
    private void perform(Operation operation) {
        try {
            String done = operation.run();
            if (done != null) status = done;
        } catch (IOException | RuntimeException failure) {
            String message = failure.getMessage();
            status = message == null || message.isEmpty() ? failure.getClass().getSimpleName() : message;
        }
        try {
            profiles = store.list();
        } catch (IOException | RuntimeException failure) {
            profiles = Collections.emptyList();
            status = "Profiles could not be read: " + failure.getMessage();
        }
        synchronized (this) {
            busy = --pending > 0;
        }
    }

    /** Height of the page's content. */
    public float height() {
        return HEADER + (naming != null ? NAMING : 0f) + profiles.size() * (ROW + ROW_GAP) + STATUS;
    }

    /**
     * Draws the page in body scrolled by scroll and registers each button's rectangle and action
     * through hit.
     */
    public void draw(UiFrame frame, UiTheme theme, PixelRect body, float scroll, float mouseX, float mouseY,
                     BiConsumer<PixelRect, Runnable> hit) {
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            frame.textCenteredY(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION,
                    "Each profile keeps its own copy of every setting.", body.width - 140f), body.x, y + 16f,
                    MenuControls.DIM);
            PixelRect create = new PixelRect(body.x + body.width - 130f, y + 2f, 130f, BUTTON_H);
            MenuControls.action(frame, theme, false, "New profile", create, naming != null && renaming == null,
                    mouseX, mouseY);
            hit.accept(create, this::startCreate);
            y += HEADER;
            if (naming != null) {
                PixelRect field = new PixelRect(body.x, y, body.width, 32f);
                MenuControls.fieldSurface(frame.canvas, theme, false, field, true);
                MenuControls.inputText(frame, theme, field, naming.value(),
                        renaming == null ? "Name the new profile, then press Enter" : "New name, then press Enter",
                        naming, text -> text, 1);
                y += NAMING;
            }
            for (NamedProfiles.Profile profile : profiles) {
                PixelRect row = new PixelRect(body.x, y, body.width, ROW);
                frame.tile(row, theme);
                String label = profile.active ? profile.name + "  \u00b7  Active" : profile.name;
                float buttons = profile.active ? 90f : 3f * 90f;
                frame.textCenteredY(UiFont.SEMIBOLD, frame.ellipsis(UiFont.SEMIBOLD, label, row.width - buttons - 24f),
                        row.x + 12f, row.y + ROW / 2f, profile.active ? theme.accent : theme.text);
                float bx = row.x + row.width - 12f - 82f;
                float by = row.y + (ROW - BUTTON_H) / 2f;
                PixelRect rename = new PixelRect(bx, by, 82f, BUTTON_H);
                MenuControls.action(frame, theme, false, "Rename", rename, false, mouseX, mouseY);
                hit.accept(rename, () -> startRename(profile));
                if (!profile.active) {
                    bx -= 90f;
                    button(frame, theme, "Delete", new PixelRect(bx, by, 82f, BUTTON_H), mouseX, mouseY, hit,
                            () -> delete(profile));
                    bx -= 90f;
                    button(frame, theme, "Switch", new PixelRect(bx, by, 82f, BUTTON_H), mouseX, mouseY, hit,
                            () -> switchTo(profile));
                }
                y += ROW + ROW_GAP;
            }
            String line = busy ? "Working\u2026" : status;
            frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, line, body.width), body.x, y + 4f, MenuControls.DIM);
        });
    }

    /** A button of a store operation; it does nothing while another operation is pending. */
    private void button(UiFrame frame, UiTheme theme, String label, PixelRect bounds, float mouseX, float mouseY,
                        BiConsumer<PixelRect, Runnable> hit, Runnable action) {
        MenuControls.action(frame, theme, false, label, bounds, false, mouseX, mouseY);
        hit.accept(bounds, () -> {
            if (!busy) action.run();
        });
    }
}
