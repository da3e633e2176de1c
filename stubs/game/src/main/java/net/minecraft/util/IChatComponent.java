/*
 * Stand-in for the game: a chat message as Minecraft 1.8.9 passes it around.
 */
package net.minecraft.util;

public interface IChatComponent {
    /** The text without formatting codes. */
    String getUnformattedText();

    /** The text with its section-sign formatting codes. */
    String getFormattedText();
}
