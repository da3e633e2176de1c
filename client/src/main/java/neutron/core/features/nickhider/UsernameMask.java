/*
 * Replaces whole-token, case-insensitive occurrences of a username in a string with a nickname and
 * keeps section-sign format codes where they were. replace copies the text without its
 * two-character codes, records in source where each visible character came from, matches on that
 * copy, then maps every match back onto the original text. Codes that fall inside a matched name
 * are re-emitted after the nickname, so the styling that follows the name does not change.
 */
package neutron.core.features.nickhider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiled username mask. Token boundaries stop substring accidents.
 * Matches are rewritten without disturbing surrounding formatting.
 */
public final class UsernameMask {
    public final String username;
    private final Pattern token;

    public UsernameMask(String username) {
        this.username = username;
        this.token = Pattern.compile(
            "(?<![a-z0-9_])" + Pattern.quote(username) + "(?![a-z0-9_])",
            Pattern.CASE_INSENSITIVE);
    }

    public String replace(String text, String nickname) {
        // The visible text is never longer than text, so a string shorter than the name cannot
        // contain it.
        if (text == null || text.length() < username.length()) return text;
        String visible = text;
        int[] source = null;
        if (text.indexOf('\u00a7') >= 0) {
            source = new int[text.length()];
            StringBuilder visibleText = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                if (formatCodeAt(text, i)) { i++; continue; }
                source[visibleText.length()] = i;
                visibleText.append(text.charAt(i));
            }
            visible = visibleText.toString();
        }
        Matcher matches = token.matcher(visible);
        if (!matches.find()) return text;
        StringBuilder result = new StringBuilder(text.length());
        int cursor = 0;
        do {
            int start = source == null ? matches.start() : source[matches.start()];
            // The end is mapped through the last matched character, because matches.end() can
            // equal the array's used length; for "§aSteve", source starts [2,3,4,5,6], so a match
            // 0..5 maps to 2..7.
            int end = source == null ? matches.end() : source[matches.end() - 1] + 1;
            result.append(text, cursor, start).append(nickname);
            if (source != null) {
                for (int i = start; i < end; i++) {
                    if (formatCodeAt(text, i)) {
                        result.append(text, i, i + 2);
                        i++;
                    }
                }
            }
            cursor = end;
        } while (matches.find());
        return result.append(text, cursor, text.length()).toString();
    }

    private static boolean formatCodeAt(String text, int index) {
        return text.charAt(index) == '\u00a7' && index + 1 < text.length();
    }
}
