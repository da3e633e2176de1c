/*
 * Stand-in for the game: a plain-text chat message; section-sign codes in the text are kept for
 * drawing and stripped for the unformatted form. Appended siblings follow the text.
 */
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public class ChatComponentText implements IChatComponent {
    private final String text;
    private final List<IChatComponent> siblings = new ArrayList<>();

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String getUnformattedText() {
        StringBuilder out = new StringBuilder(text.replaceAll("\u00a7.", ""));
        for (IChatComponent sibling : siblings) out.append(sibling.getUnformattedText());
        return out.toString();
    }

    @Override
    public String getFormattedText() {
        StringBuilder out = new StringBuilder(text);
        for (IChatComponent sibling : siblings) out.append(sibling.getFormattedText());
        return out.toString();
    }

    /** The text of this component alone, without its siblings. */
    public String getChatComponentText_TextValue() { return text; }

    public List<IChatComponent> getSiblings() { return siblings; }

    @Override
    public IChatComponent appendSibling(IChatComponent component) {
        siblings.add(component);
        return this;
    }

    @Override
    public IChatComponent createCopy() {
        ChatComponentText copy = new ChatComponentText(text);
        for (IChatComponent sibling : siblings) copy.appendSibling(sibling.createCopy());
        return copy;
    }

    @Override
    public String toString() { return "TextComponent{text='" + text + "'}"; }
}
