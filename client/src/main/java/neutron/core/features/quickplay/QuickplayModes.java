/*
 * Turns the lines of the Quickplay mode file into menu entries. load takes the lines
 * FileDefaults.loadLines returns for the file and DEFAULTS, passes each through parse, and keeps
 * the rows parse accepts in file order. Both Quickplay menus call load off the game thread, show
 * each entry's label and send its command.
 */
package neutron.core.features.quickplay;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neutron.core.module.config.FileDefaults;

/** Parses the editable Quickplay mode list. */
public final class QuickplayModes {
    public static final String FILE_NAME = "quickplay.txt";
    private static final int CHAT_LIMIT = 100;
    /**
     * Sample content in the accepted form: comment lines start with '#', every other row is label
     * = /command.
     */
    private static final List<String> DEFAULTS = Arrays.asList(
            "# Quickplay menu. Add one label = /command per line.",
            "# Close and reopen Quickplay to load your changes.",
            "Bed Wars Solo = /play bedwars_eight_one",
            "Bed Wars Doubles = /play bedwars_eight_two",
            "Bed Wars Threes = /play bedwars_four_three",
            "Bed Wars Fours = /play bedwars_four_four",
            "SkyWars Solo Normal = /play skywars_solo_normal",
            "SkyWars Solo Insane = /play skywars_solo_insane",
            "Classic Duel = /play duels_classic_duel",
            "Murder Mystery Classic = /play murder_classic");

    /** One menu row and its command, including the leading slash. */
    public static final class Entry {
        public final String label;
        public final String command;

        Entry(String label, String command) {
            this.label = label;
            this.command = command;
        }
    }

    private QuickplayModes() {
    }

    /** Loads the valid entries from the file, using the default lines through FileDefaults. */
    public static List<Entry> load(Path file) throws IOException {
        List<Entry> entries = new ArrayList<>();
        // A line that parse rejects is skipped rather than failing the load, so one bad row never
        // empties the menu.
        for (String line : FileDefaults.loadLines(file, DEFAULTS)) {
            Entry entry = parse(line);
            if (entry != null) entries.add(entry);
        }
        return entries;
    }

    /**
     * Returns null for any line to skip. The split is at the first '=', so a command may itself
     * contain '='; for example "Classic Duel = /play duels_classic_duel" gives label "Classic
     * Duel" and command "/play duels_classic_duel".
     */
    private static Entry parse(String line) {
        String trimmed = line.trim();
        int separator = trimmed.indexOf('=');
        if (trimmed.startsWith("#") || separator < 0) return null;
        String label = trimmed.substring(0, separator).trim();
        String command = trimmed.substring(separator + 1).trim();
        // The command must be 2 to CHAT_LIMIT (100) characters including the slash, with text
        // directly after the slash, so "/" and "/ play" are both dropped; an empty label is
        // dropped too.
        if (label.isEmpty() || !command.startsWith("/")
                || command.length() > CHAT_LIMIT || command.length() < 2
                || Character.isWhitespace(command.charAt(1))) return null;
        // Control characters are rejected in both the label and the command.
        if (label.chars().anyMatch(Character::isISOControl)
                || command.chars().anyMatch(Character::isISOControl)) return null;
        return new Entry(label, command);
    }
}
