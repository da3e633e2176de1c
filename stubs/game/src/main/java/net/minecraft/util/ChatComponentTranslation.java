/*
 * Stand-in for the game: a chat message given by a translation key and its arguments. The
 * stand-in knows the English text of the few keys it sends; another key shows as itself.
 */
package net.minecraft.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatComponentTranslation implements IChatComponent {
    private static final Map<String, String> ENGLISH = new HashMap<>();
    static {
        ENGLISH.put("screenshot.success", "Saved screenshot as %s");
        ENGLISH.put("screenshot.failure", "Couldn't save screenshot: %s");
    }
    private final String key;
    private final Object[] formatArgs;
    private final List<IChatComponent> siblings = new ArrayList<>();

    public ChatComponentTranslation(String translationKey, Object... args) {
        this.key = translationKey;
        this.formatArgs = args;
    }

    public String getKey() { return key; }

    public Object[] getFormatArgs() { return formatArgs; }

    @Override
    public String getUnformattedText() { return getFormattedText().replaceAll("\u00a7.", ""); }

    @Override
    public String getFormattedText() {
        StringBuilder out = new StringBuilder(String.format(ENGLISH.getOrDefault(key, key), formatArgs));
        for (IChatComponent sibling : siblings) out.append(sibling.getFormattedText());
        return out.toString();
    }

    @Override
    public IChatComponent appendSibling(IChatComponent component) {
        siblings.add(component);
        return this;
    }

    @Override
    public IChatComponent createCopy() {
        // Reuses the same argument array, where the game copies the arguments and copies each chat
        // component among them with createCopy.
        ChatComponentTranslation copy = new ChatComponentTranslation(key, formatArgs);
        for (IChatComponent sibling : siblings) copy.appendSibling(sibling.createCopy());
        return copy;
    }
}
