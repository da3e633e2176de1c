/*
 * Stand-in for the game: the chat formatting codes of Minecraft 1.8.9 (section sign plus code);
 * the sixteen colours carry their colour index 0-15, the other codes -1.
 */
package net.minecraft.util;

public enum EnumChatFormatting {
    BLACK('0', 0), DARK_BLUE('1', 1), DARK_GREEN('2', 2), DARK_AQUA('3', 3), DARK_RED('4', 4),
    DARK_PURPLE('5', 5), GOLD('6', 6), GRAY('7', 7), DARK_GRAY('8', 8), BLUE('9', 9), GREEN('a', 10),
    AQUA('b', 11), RED('c', 12), LIGHT_PURPLE('d', 13), YELLOW('e', 14), WHITE('f', 15),
    OBFUSCATED('k', -1), BOLD('l', -1), STRIKETHROUGH('m', -1), UNDERLINE('n', -1), ITALIC('o', -1),
    RESET('r', -1);

    private final char formattingCode;
    private final int colorIndex;
    private final String controlString;

    EnumChatFormatting(char code, int colorIndex) {
        this.formattingCode = code;
        this.colorIndex = colorIndex;
        this.controlString = "\u00a7" + code;
    }

    public int getColorIndex() { return colorIndex; }

    public boolean isColor() { return colorIndex >= 0; }

    public String getFriendlyName() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** The formatting by its lower-case name (red, dark_blue, ...), or null. */
    public static EnumChatFormatting getValueByName(String name) {
        if (name == null) return null;
        for (EnumChatFormatting format : values()) {
            if (format.getFriendlyName().equals(name.toLowerCase(java.util.Locale.ROOT))) return format;
        }
        return null;
    }

    @Override
    public String toString() { return controlString; }
}
