package neutron.core.net.senden;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.config.Json;

/**
 * An account's local emoji picker and sound settings: on/off flags (blurMedia, the sound switches)
 * and emojiUsage, how often each emoji was picked, which orders the quick row.
 */
public final class SendenPickerSettings {
    /** Emoji counted at most; the least used one is dropped beyond this. */
    static final int MAX_EMOJI = 64;
    private final Path file;

    SendenPickerSettings(Path file) { this.file = file; }

    /**
     * Sets a flag when setting is not null and counts one use of usedEmoji when it is not null,
     * then returns all settings; with only nulls it just reads them.
     */
    public synchronized Map<String, Object> update(String setting, Boolean value, String usedEmoji) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        if (Files.exists(file)) for (Map.Entry<?, ?> entry : SendenSession.object(SendenSession.parse(Files.readString(file))).entrySet())
            all.put(String.valueOf(entry.getKey()), entry.getValue());
        if (setting == null && usedEmoji == null) return all;
        if (setting != null && !setting.equals("emojiUsage")) { if (value == null) all.remove(setting); else all.put(setting, value); }
        if (usedEmoji != null && !usedEmoji.isEmpty()) {
            Map<String, Object> usage = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : SendenSession.object(all.get("emojiUsage")).entrySet())
                if (entry.getValue() instanceof Number) usage.put(String.valueOf(entry.getKey()), ((Number) entry.getValue()).longValue());
            usage.put(usedEmoji, (usage.get(usedEmoji) instanceof Number ? ((Number) usage.get(usedEmoji)).longValue() : 0L) + 1L);
            while (usage.size() > MAX_EMOJI) {
                List<String> names = new ArrayList<>(usage.keySet());
                String least = names.get(0);
                for (String name : names) if (((Number) usage.get(name)).longValue() < ((Number) usage.get(least)).longValue() && !name.equals(usedEmoji)) least = name;
                usage.remove(least);
            }
            all.put("emojiUsage", usage);
        }
        SendenSession.writePrivate(file, Json.toJson(all));
        return all;
    }
}
