/*
 * Auto Text Actions: answers chat messages automatically. The rules live in a plain text file,
 * neutron/auto-text-actions.txt under the game's data directory, one rule a line written as
 * "trigger -> reply"; blank lines and lines starting with # are skipped. The file is re-read when
 * it changes, and written with an explanatory header when it does not exist yet. Every chat
 * message the server sends is matched against the rules; the first match sends its reply as the
 * player, unless that rule already fired within the cooldown (which also stops two clients from
 * answering each other forever).
 */
package neutron.core.module.mods.autotextactions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

public final class AutoTextActionsModule extends Module {
    static final String FILE = "auto-text-actions.txt";
    private static final String HEADER = "# Auto Text Actions: one rule a line, written as  trigger -> reply\n"
            + "# A trigger matches when the chat message contains it (case and colours ignored).\n"
            + "# A trigger written as /regex/ is a regular expression; its groups fill $1, $2, ... in the reply.\n"
            + "# Example:  has invited you to join their party -> /party accept\n";

    /**
     * One rule. pattern is null for a plain trigger, which is kept in lower case.
     */
    static final class Rule {
        final String trigger;
        final Pattern pattern;
        final String reply;

        Rule(String trigger, Pattern pattern, String reply) {
            this.trigger = trigger;
            this.pattern = pattern;
            this.reply = reply;
        }

        /** The reply for a message (plain text, colour codes removed), or null when it does not match. */
        String answer(String message) {
            if (pattern == null) {
                return message.toLowerCase(Locale.ROOT).contains(trigger) ? reply : null;
            }
            Matcher matcher = pattern.matcher(message);
            if (!matcher.find()) return null;
            String out = reply;
            for (int group = matcher.groupCount(); group >= 1; group--) {
                String value = matcher.group(group);
                out = out.replace("$" + group, value == null ? "" : value);
            }
            return out;
        }
    }

    private final RenderAccess.AutoTextActions access;
    /** At least a second, so a reply that matches its own rule cannot echo back and forth at once. */
    private final NumberSetting cooldown = register(new NumberSetting("Cooldown (s)", 1D, 30D, 1D, 3D));
    private List<Rule> rules = new ArrayList<>();
    private long loadedModified = -1L;
    /** When each rule (by its line) last fired, in System.currentTimeMillis. */
    private final Map<Rule, Long> fired = new HashMap<>();

    public AutoTextActionsModule(GameAccess game, RenderAccess.AutoTextActions access) {
        super(game, "Auto Text Actions", "Send replies when chat messages match your rules", Category.MISC);
        this.access = access;
    }

    /**
     * Reads rules from the file's lines. A line without "->", with an empty trigger or reply, or
     * with a broken regular expression is skipped.
     */
    static List<Rule> parse(List<String> lines) {
        List<Rule> rules = new ArrayList<>();
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) continue;
            int arrow = text.indexOf("->");
            if (arrow < 0) continue;
            String trigger = text.substring(0, arrow).trim();
            String reply = text.substring(arrow + 2).trim();
            if (trigger.isEmpty() || reply.isEmpty()) continue;
            if (trigger.length() > 2 && trigger.startsWith("/") && trigger.endsWith("/")) {
                try {
                    rules.add(new Rule(trigger, Pattern.compile(trigger.substring(1, trigger.length() - 1),
                            Pattern.CASE_INSENSITIVE), reply));
                } catch (PatternSyntaxException broken) {
                    // A rule that does not compile never fires.
                }
            } else {
                rules.add(new Rule(trigger.toLowerCase(Locale.ROOT), null, reply));
            }
        }
        return rules;
    }

    /** Text with the game's formatting codes (§ and the following character) removed. */
    static String plain(String text) {
        return text == null ? "" : text.replaceAll("§.?", "");
    }

    /**
     * The first rule matching the message that is not cooling down (fired less than cooldown ago),
     * or null. The rule is then marked as fired at now.
     */
    static Rule select(List<Rule> rules, Map<Rule, Long> fired, String message, long now, long cooldownMillis) {
        for (Rule rule : rules) {
            if (rule.answer(message) == null) continue;
            Long last = fired.get(rule);
            if (last != null && now - last < cooldownMillis) continue;
            fired.put(rule, now);
            return rule;
        }
        return null;
    }

    /** Called with every chat component the server sends, before it is shown. */
    public void onChat(Object component) {
        reload();
        if (rules.isEmpty()) return;
        String message = plain(access.plainText(component));
        Rule rule = select(rules, fired, message, System.currentTimeMillis(), cooldown.get().longValue() * 1000L);
        if (rule != null) access.send(rule.answer(message));
    }

    @Override
    protected void onEnable() {
        File file = file();
        if (file != null && !file.exists()) {
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), HEADER.getBytes(StandardCharsets.UTF_8));
            } catch (IOException unwritable) {
                System.err.println("[Neutron] Auto Text Actions could not create " + file + ": " + unwritable);
            }
        }
        loadedModified = -1L;
    }

    private File file() {
        File directory = access == null ? null : access.dataDirectory();
        return directory == null ? null : new File(new File(directory, "neutron"), FILE);
    }

    /** Re-reads the rules when the file's modification time changed; a missing file means no rules. */
    private void reload() {
        File file = file();
        long modified = file == null ? 0L : file.lastModified();
        if (modified == loadedModified) return;
        loadedModified = modified;
        fired.clear();
        try {
            rules = modified == 0L ? new ArrayList<>()
                    : parse(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            rules = new ArrayList<>();
        }
    }
}
