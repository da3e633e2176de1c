/*
 * The substitute chat the Chat module draws in place of the game's own: a second chat GUI whose
 * drawn lines are rebuilt from the original chat's messages (or from the module's longer history),
 * with timestamps in front and repeated messages compacted into one line with a count. The game's
 * draw and click hooks are pointed at gui; original is the game chat the view stands for.
 */
package neutron.core.module.mods.chat;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neutron.core.game.RenderAccess;

final class ChatView {
    /** Messages the game itself keeps; the view shows no more than this without Longer History. */
    static final int VANILLA_LIMIT = 100;
    /** Messages kept with Longer History on. */
    static final int HISTORY_LIMIT = 1000;

    /**
     * Everything a rebuild depends on besides the messages. Width is in unscaled units; window is
     * the compaction window in milliseconds (0: any distance); timestamps is null when they are
     * off; timestampStyle holds the formatting codes put in front of the stamp.
     */
    record Layout(int width, Object font, boolean colours, boolean history, boolean compact,
            long window, boolean ignoreBlank, boolean ignoreBreak, DateTimeFormatter timestamps,
            String timestampStyle, boolean brackets) {
    }

    /** One message: the game's chat line, its plain text and when it arrived (-1: unknown). */
    private static final class Entry {
        final Object line;
        final String text;
        final long time;

        Entry(Object line, String text, long time) {
            this.line = line;
            this.text = text;
            this.time = time;
        }
    }

    final Object gui;
    final Object original;
    float scale = 1F;

    private final RenderAccess.Chat access;
    private final boolean trackHistory;
    /** Newest first, like the game's own list; only kept while tracking history. */
    private final List<Entry> history = new ArrayList<>();
    private Layout layout;
    private boolean dirty = true;
    /** For untracked views: the original's list as last seen, to notice new messages. */
    private int seenSize = -1;
    private Object seenFirst;

    ChatView(RenderAccess.Chat access, Object original, boolean trackHistory) {
        this.access = access;
        this.original = original;
        this.trackHistory = trackHistory;
        this.gui = access.newView();
        if (trackHistory) {
            // Messages already in the game chat have no known arrival time and get no stamp.
            for (Object line : access.messages(original)) {
                history.add(new Entry(line, access.plain(access.content(line)), -1L));
            }
        }
    }

    /** Takes the scale and layout for this frame and rebuilds the drawn lines when needed. */
    void update(float scale, Layout next) {
        this.scale = scale;
        if (!next.equals(layout)) {
            layout = next;
            dirty = true;
        }
        if (!trackHistory) {
            List<?> messages = access.messages(original);
            Object first = messages.isEmpty() ? null : messages.get(0);
            if (messages.size() != seenSize || first != seenFirst) {
                seenSize = messages.size();
                seenFirst = first;
                dirty = true;
            }
        }
        if (dirty) rebuild();
    }

    /** Records the message the game just added to the original chat, arrived at millis. */
    void added(long millis) {
        List<?> messages = access.messages(original);
        if (messages.isEmpty()) return;
        Object line = messages.get(0);
        history.add(0, new Entry(line, access.plain(access.content(line)), millis));
        while (history.size() > HISTORY_LIMIT) history.remove(history.size() - 1);
        dirty = true;
    }

    /** Drops every message with the given line id, as the game did in the original. */
    void deleted(int id) {
        history.removeIf(entry -> access.id(entry.line) == id);
        dirty = true;
    }

    void clear() {
        history.clear();
        access.drawn(gui).clear();
        dirty = true;
    }

    /** The view is no longer drawn: its lines and scroll go, and the next update rebuilds. */
    void leave() {
        access.drawn(gui).clear();
        access.position(gui, 0);
        dirty = true;
    }

    private void rebuild() {
        dirty = false;
        List<Entry> source = new ArrayList<>();
        if (trackHistory) {
            source.addAll(history);
        } else {
            for (Object line : access.messages(original)) {
                source.add(new Entry(line, access.plain(access.content(line)), -1L));
            }
        }
        int limit = layout.history() ? HISTORY_LIMIT : VANILLA_LIMIT;
        if (source.size() > limit) source = source.subList(0, limit);
        List<Object> drawn = new ArrayList<>();
        Iterator<Entry> newestFirst = source.iterator();
        Entry pending = newestFirst.hasNext() ? newestFirst.next() : null;
        while (pending != null) {
            // Older copies of the same message fold into the newest one, which carries the count.
            Entry shown = pending;
            int count = 1;
            pending = null;
            while (newestFirst.hasNext()) {
                Entry older = newestFirst.next();
                if (layout.compact() && repeats(shown.text, older.text, shown.time, older.time,
                        layout.window(), layout.ignoreBlank(), layout.ignoreBreak())) {
                    count++;
                } else {
                    pending = older;
                    break;
                }
            }
            String prefix = layout.timestamps() == null || shown.time < 0 ? ""
                    : stamp(layout.timestamps(), shown.time, layout.timestampStyle(),
                            layout.brackets(), layout.colours());
            access.wrap(drawn, shown.line, layout.width(), prefix, suffix(count, layout.colours()));
        }
        List<Object> target = access.drawn(gui);
        target.clear();
        target.addAll(drawn);
        // Keeps the scroll inside the new line count and marks the view scrolled when it is.
        access.position(gui, access.position(gui));
        access.markScrolled(gui);
    }

    /**
     * The stamp in front of a message, for example "§7§o[12:05] §r". Without chat colours the
     * style codes are left out and the stamp is plain.
     */
    static String stamp(DateTimeFormatter format, long millis, String style, boolean brackets,
            boolean colours) {
        String time = format.format(Instant.ofEpochMilli(millis));
        String text = brackets ? "[" + time + "]" : time;
        return colours ? style + text + " §r" : text + " ";
    }

    /** " (x3)" after a message shown three times; nothing for a single one. */
    static String suffix(int count, boolean colours) {
        if (count < 2) return "";
        return colours ? " §7(x" + count + ")" : " (x" + count + ")";
    }

    /**
     * Whether an older message folds into a newer one: the same plain text, arrived within the
     * window (0 or an unknown time: any distance), unless it is a blank line or a separator line
     * and those are excluded.
     */
    static boolean repeats(String newer, String older, long newerTime, long olderTime,
            long window, boolean ignoreBlank, boolean ignoreBreak) {
        if (!newer.equals(older)) return false;
        if (ignoreBlank && newer.trim().isEmpty()) return false;
        if (ignoreBreak && separator(newer)) return false;
        return window <= 0 || newerTime < 0 || olderTime < 0 || newerTime - olderTime <= window;
    }

    /**
     * A separator line: at least four characters, all of them the same drawing character (dashes,
     * equals signs, bars, underscores and the like), spaces aside.
     */
    static boolean separator(String text) {
        String line = text.replace(" ", "");
        if (line.length() < 4 || Character.isLetterOrDigit(line.charAt(0))) return false;
        for (int i = 1; i < line.length(); i++) {
            if (line.charAt(i) != line.charAt(0)) return false;
        }
        return true;
    }
}
