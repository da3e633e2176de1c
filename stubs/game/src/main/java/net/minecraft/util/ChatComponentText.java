/*
 * Stand-in for the game: a plain-text chat message; section-sign codes in the text are kept for
 * drawing and stripped for the unformatted form.
 */
package net.minecraft.util;

public class ChatComponentText implements IChatComponent {
    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String getUnformattedText() { return text.replaceAll("\u00a7.", ""); }

    @Override
    public String getFormattedText() { return text; }

    @Override
    public String toString() { return "TextComponent{text='" + text + "'}"; }
}
