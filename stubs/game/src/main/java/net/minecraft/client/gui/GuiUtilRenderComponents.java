/*
 * Stand-in for the game: splits a chat message into lines that fit a width in the game font,
 * breaking at spaces where it can; each line keeps the colour codes in force where it starts.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

public final class GuiUtilRenderComponents {
    private GuiUtilRenderComponents() {
    }

    public static List<IChatComponent> splitText(IChatComponent component, int width, FontRenderer font,
            boolean trimSpace, boolean forceTextColor) {
        List<IChatComponent> lines = new ArrayList<>();
        String rest = component.getFormattedText();
        String carried = "";
        while (true) {
            String line = carried + rest;
            if (font.getStringWidth(line) <= width || line.length() <= 1) {
                lines.add(new ChatComponentText(line));
                return lines;
            }
            int cut = 1;
            while (cut < rest.length() && font.getStringWidth(carried + rest.substring(0, cut + 1)) <= width) cut++;
            int space = rest.lastIndexOf(' ', cut);
            if (space > 0) cut = space;
            String head = rest.substring(0, cut);
            lines.add(new ChatComponentText(carried + head));
            carried = colours(carried + head);
            rest = rest.substring(cut);
            if (rest.startsWith(" ")) rest = rest.substring(1);
        }
    }

    /** The last colour code in the text and any format codes after it, to carry into the next line. */
    private static String colours(String text) {
        String kept = "";
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != '\u00a7') continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if ("0123456789abcdefr".indexOf(code) >= 0) kept = "";
            kept += "\u00a7" + code;
        }
        return kept;
    }
}
