/*
 * Loads two bundled tab-separated tables once, during class initialisation, into a slug-to-glyph
 * map, a glyph set and a per-group picker catalog, and then answers lookups from them. glyph turns
 * ":slug:" into its character. quick builds the six-item reaction row from usage counts, padded
 * with DEFAULTS. search ranks catalog entries against a query. Entry.custom wraps server rows for
 * custom emoji, and expandCustom swaps ":name:" tokens in text for values from a map the caller
 * supplies. The static collections are filled before any method can run and are not changed
 * afterwards.
 */
package neutron.core.features.senden;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SendenEmoji {
    /**
     * Picker tab labels. Position i matches position i of the catalog group-name list in the
     * static block, and that is how catalog rows are mapped to tabs.
     */
    static final String[] GROUPS = {
        "Smileys", "People", "Nature", "Food", "Travel", "Activities", "Objects", "Symbols", "Flags"
    };
    /**
     * Fallback reactions that quick appends after the most-used ones, so the row is full even
     * without usage history.
     */
    static final List<String> DEFAULTS = Arrays.asList(
        ":thumbs_up:", ":red_heart:", ":face_with_tears_of_joy:", ":face_with_open_mouth:",
        ":crying_face:", ":fire:");
    static final Map<String, String> SHORTCODES = new HashMap<>();
    static final Set<String> GLYPHS = new HashSet<>();
    static final Map<String, List<Entry>> GROUPED = new LinkedHashMap<>();
    /**
     * Custom emoji names are 2 to 10 lowercase letters, digits or underscores between colons;
     * expandCustom leaves longer or uppercase tokens untouched.
     */
    private static final Pattern NAME = Pattern.compile(":([a-z0-9_]{2,10}):");

    static final class Entry {
        final String value;
        final String glyph;
        final String name;
        /**
         * Name-level search terms: every shortcode alias, the slug and the lowercased display
         * name. A keyword match always ranks below a match on these.
         */
        final List<String> terms;
        final String[] keywords;

        Entry(String value, String glyph, String name, List<String> terms, String[] keywords) {
            this.value = value;
            this.glyph = glyph;
            this.name = name;
            this.terms = terms;
            this.keywords = keywords;
        }

        /**
         * Returns null instead of an entry when the id does not form a value matching
         * SendenMedia.EMOJI, when the name is empty, or when the row is flagged deleted. Custom
         * entries have no glyph, terms or keywords.
         */
        static Entry custom(Map<?, ?> row) {
            String id = SendenInbox.string(row, "id");
            String name = SendenInbox.string(row, "name");
            return SendenMedia.EMOJI.matcher("<:" + id + ">").matches() && !name.isEmpty()
                && !Boolean.TRUE.equals(row.get("deleted"))
                ? new Entry("<:" + id + ">", "", name, Collections.emptyList(), new String[0])
                : null;
        }
    }

    static {
        // Maps each glyph to every slug that points at it, so a catalog entry can be found by any
        // of its shortcodes.
        Map<String, List<String>> aliases = new HashMap<>();
        try (BufferedReader slugs = resource("emoji.tsv");
             BufferedReader catalog = resource("emoji-picker.tsv")) {
            String line;
            while ((line = slugs.readLine()) != null) {
                if (line.startsWith("#")) continue;
                // Each slug line is "slug<TAB>glyph". A later line with the same slug overwrites
                // the earlier glyph in SHORTCODES, but both slugs stay in aliases.
                String[] pair = line.split("\t");
                SHORTCODES.put(pair[0], pair[1]);
                GLYPHS.add(pair[1]);
                aliases.computeIfAbsent(pair[1], key -> new ArrayList<>()).add(pair[0]);
            }
            // Catalog group names, in the same order as GROUPS
            List<String> names = Arrays.asList(
                "Smileys & Emotion", "People & Body", "Animals & Nature", "Food & Drink",
                "Travel & Places", "Activities", "Objects", "Symbols", "Flags");
            for (String group : GROUPS) GROUPED.put(group, new ArrayList<>());
            while ((line = catalog.readLine()) != null) {
                if (line.startsWith("#")) continue;
                // Limit -1 keeps trailing empty columns, so a row with an empty keyword column
                // still has index 4, which yields a single empty keyword.
                String[] fields = line.split("\t", -1);
                List<String> terms = new ArrayList<>(
                    aliases.getOrDefault(fields[1], Collections.emptyList()));
                terms.add(fields[2]);
                terms.add(fields[3].toLowerCase(Locale.ROOT));
                // Catalog columns are group, glyph, slug, display name and pipe-separated
                // keywords. The entry's value is the slug wrapped in colons, e.g. slug fire gives
                // ":fire:".
                GROUPED.get(GROUPS[names.indexOf(fields[0])]).add(new Entry(
                    ":" + fields[2] + ":", fields[1], fields[3], terms,
                    fields[4].toLowerCase(Locale.ROOT).split("\\|")));
            }
        } catch (IOException failure) {
            // A missing or unreadable resource aborts class loading, so no method ever sees
            // half-filled tables.
            throw new ExceptionInInitializerError(failure);
        }
    }

    private static BufferedReader resource(String name) {
        return new BufferedReader(new InputStreamReader(
            SendenEmoji.class.getResourceAsStream("/neutron/senden/" + name),
            StandardCharsets.UTF_8));
    }

    /**
     * Only a colon-wrapped value longer than two characters is looked up. An unknown slug, "::" or
     * a raw glyph comes back unchanged: ":fire:" yields its glyph, while ":nope:" stays ":nope:".
     */
    static String glyph(String value) {
        return value.startsWith(":") && value.endsWith(":") && value.length() > 2
            ? SHORTCODES.getOrDefault(value.substring(1, value.length() - 1), value) : value;
    }

    /**
     * Keeps only String keys with Number counts and sorts them by count, highest first. It then
     * appends DEFAULTS, skips any value whose glyph is already taken, and stops at six. With usage
     * {":fire:"=9} the result is ":fire:" followed by the first five defaults; the default
     * ":fire:" is never reached.
     */
    static List<String> quick(Map<?, ?> usage) {
        List<String> values = new ArrayList<>();
        for (Object key : usage.keySet())
            if (key instanceof String && usage.get(key) instanceof Number) values.add((String) key);
        values.sort(Comparator.comparingLong((String key) -> ((Number) usage.get(key)).longValue()).reversed());
        values.addAll(DEFAULTS);
        Set<String> seen = new HashSet<>();
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (seen.add(glyph(value))) result.add(value);
            if (result.size() == 6) break;
        }
        return result;
    }

    /**
     * Returns 0 for an exact match, 1 for a prefix, 2 for a substring and 99 for no match. For
     * needle "fire": "fire" scores 0, "firework" 1, "campfire" 2.
     */
    private static int rank(String term, String needle) {
        return term.equals(needle) ? 0 : term.startsWith(needle) ? 1
            : term.contains(needle) ? 2 : 99;
    }

    static List<Entry> search(String needle) {
        // Buckets 0-2 match names and aliases, 3-5 match keywords
        List<List<Entry>> scores = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) scores.add(new ArrayList<>());
        for (List<Entry> entries : GROUPED.values()) {
            for (Entry entry : entries) {
                int best = 99;
                for (String term : entry.terms) best = Math.min(best, rank(term, needle));
                // Keywords are checked only when no name or alias matched, and their rank is
                // shifted by 3, so every name match outranks every keyword match.
                if (best > 2) for (String term : entry.keywords) best = Math.min(best, 3 + rank(term, needle));
                // Each entry goes into the one bucket of its best rank. Within a bucket, entries
                // keep catalog order: GROUPS order, then file order.
                if (best < 6) scores.get(best).add(entry);
            }
        }
        List<Entry> results = new ArrayList<>();
        for (List<Entry> group : scores) {
            // Buckets are drained in rank order until there are 80 results; the last bucket taken
            // is cut to the room left.
            results.addAll(group.subList(0, Math.min(80 - results.size(), group.size())));
            if (results.size() == 80) break;
        }
        return results;
    }

    /**
     * Replaces each ":name:" token that has a mapping with its value, quoted so "$" and "\" in the
     * value stay literal. Tokens without a mapping are copied through unchanged.
     */
    static String expandCustom(String text, Map<String, String> names) {
        Matcher matcher = NAME.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = names.get(matcher.group(1));
            if (value != null) matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
