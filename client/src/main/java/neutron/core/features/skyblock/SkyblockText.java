/*
 * Strips Minecraft formatting from text and classifies what remains: whether a server address is
 * Hypixel, whether a scoreboard title reads as SkyBlock, which sidebar rows hold purse, bits,
 * location or date, and which chat lines are ability-cooldown or blocked-teleport notices. Every
 * public check first runs its input through plain, so callers can pass raw colored strings. The
 * class is stateless and cannot be instantiated, and the compiled patterns are shared constants.
 */
package neutron.core.features.skyblock;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure Hypixel SkyBlock text classification and field parsing. */
public final class SkyblockText {
    /**
     * Must match the whole trimmed address: optional subdomains, an optional trailing dot and an
     * optional port of up to five digits. For example, "mc.hypixel.net:25565" matches, while
     * "hypixel.network" does not.
     */
    private static final Pattern HYPIXEL =
            Pattern.compile("(?:[a-z0-9-]+\\.)*hypixel\\.net\\.?(?::[0-9]{1,5})?", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts "SKYBLOCK" on its own, or followed by one or more spaces and any text, in any letter
     * case.
     */
    private static final Pattern TITLE =
            Pattern.compile("SKYBLOCK(?: +.+)?", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a section-sign code (a color or style code) or any Unicode format-category
     * character, such as a zero-width character.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]|\\p{Cf}");
    /**
     * "Piggy" is accepted as a second label for the purse. The value is everything after the colon
     * and any spaces.
     */
    private static final Pattern LABEL =
            Pattern.compile("(Purse|Piggy|Bits|Location|Date): *(.+)", Pattern.CASE_INSENSITIVE);
    /**
     * Catches date rows that have no "Date:" label, such as "Early Spring 3rd".
     */
    private static final Pattern SEASON_DATE = Pattern.compile(
            "(?:Early |Late )?(?:Spring|Summer|Autumn|Winter) [0-9]{1,2}(?:st|nd|rd|th)"
                    , Pattern.CASE_INSENSITIVE);
    /**
     * Matches the message with or without a duration, as in "This ability is on cooldown for
     * 2.5s.". The match is case-sensitive and needs the final period.
     */
    private static final Pattern COOLDOWN = Pattern.compile(
            "This ability is on cooldown(?: for [0-9]+(?:\\.[0-9]+)?s)?\\.");

    private SkyblockText() {}

    public static boolean isHypixel(String address) {
        // Returns false for null. The address is trimmed so that surrounding whitespace does not
        // fail the full match.
        return address != null && HYPIXEL.matcher(address.trim()).matches();
    }

    public static boolean isSkyblock(String title) {
        return TITLE.matcher(plain(title)).matches();
    }

    /**
     * The first row wins for each field because of putIfAbsent, so a "Purse" row keeps priority
     * over a later "Piggy" row. The EnumMap iterates in declaration order (PURSE, BITS, LOCATION,
     * DATE), whatever the row order. The returned map is mutable, and callers remove entries from
     * it.
     */
    public static Map<Field, String> parse(List<String> rows) {
        Map<Field, String> values = new EnumMap<Field, String>(Field.class);
        for (String row : rows) {
            String line = plain(row);
            Matcher labeled = LABEL.matcher(line);
            if (labeled.matches()) {
                Field field = Field.fromLabel(labeled.group(1));
                values.putIfAbsent(field, labeled.group(2));
            } else if (line.startsWith("\u23E3") && line.length() > 1) {
                values.putIfAbsent(Field.LOCATION, line.substring(1).trim());
            } else if (SEASON_DATE.matcher(line).matches()) {
                values.putIfAbsent(Field.DATE, line);
            }
        }
        return values;
    }

    public static boolean hideChat(String message, boolean hideCooldown, boolean hideObstruction) {
        String line = plain(message);
        return (hideCooldown && COOLDOWN.matcher(line).matches())
                || (hideObstruction && "There are blocks in the way!".equals(line));
    }

    /**
     * Null becomes the empty string. No-break spaces are turned into plain spaces so that patterns
     * with literal spaces still match.
     */
    private static String plain(String text) {
        return text == null ? ""
                : FORMATTING.matcher(text).replaceAll("").replace('\u00A0', ' ').replace('\u202F', ' ').trim();
    }

    public enum Field {
        PURSE("Purse"), BITS("Bits"), LOCATION("Location"), DATE("Date");
        public final String label;

        Field(String label) {
            this.label = label;
        }

        /**
         * valueOf cannot fail here, because LABEL admits only these five labels. Locale.ROOT keeps
         * the upper-casing independent of the locale.
         */
        private static Field fromLabel(String label) {
            if ("Piggy".equalsIgnoreCase(label)) {
                return PURSE;
            }
            return Field.valueOf(label.toUpperCase(Locale.ROOT));
        }
    }
}
