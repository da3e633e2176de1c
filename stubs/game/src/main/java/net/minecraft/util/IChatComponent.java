/*
 * Stand-in for the game: a chat message as Minecraft 1.8.9 passes it around.
 */
package net.minecraft.util;

public interface IChatComponent {
    /** The text without formatting codes. */
    String getUnformattedText();

    /** The text with its section-sign formatting codes. */
    String getFormattedText();

    /** Adds a component after this one's text (and its earlier siblings); returns this one. */
    IChatComponent appendSibling(IChatComponent component);

    /** A copy with copies of the siblings. */
    IChatComponent createCopy();
}
