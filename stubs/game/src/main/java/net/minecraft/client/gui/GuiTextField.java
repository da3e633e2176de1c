/*
 * Stand-in for the game: a one-line text box of Minecraft 1.8.9 (server address, chat, signs).
 * Clicking it focuses it; typed characters go in at the cursor, Backspace and Delete remove,
 * Left/Right/Home/End move the cursor, and the text scrolls sideways to keep the cursor in view.
 */
package net.minecraft.client.gui;

import org.lwjgl.input.Keyboard;

public class GuiTextField extends Gui {
    private final int id;
    private final FontRenderer fontRendererInstance;
    public int xPosition;
    public int yPosition;
    private final int width;
    private final int height;
    private String text = "";
    private int maxStringLength = 32;
    private int cursorCounter;
    private boolean enableBackgroundDrawing = true;
    private boolean isFocused;
    private boolean isEnabled = true;
    /** The first character shown. */
    private int lineScrollOffset;
    private int cursorPosition;
    private int enabledColor = 0xE0E0E0;
    private boolean visible = true;

    public GuiTextField(int componentId, FontRenderer fontrendererObj, int x, int y, int width, int height) {
        this.id = componentId;
        this.fontRendererInstance = fontrendererObj;
        this.xPosition = x;
        this.yPosition = y;
        this.width = width;
        this.height = height;
    }

    public void updateCursorCounter() { ++cursorCounter; }

    public void setText(String value) {
        text = value.length() > maxStringLength ? value.substring(0, maxStringLength) : value;
        setCursorPosition(text.length());
    }

    public String getText() { return text; }

    public int getId() { return id; }

    /** Puts the text in at the cursor, leaving out what the game does not allow and what does not fit. */
    public void writeText(String typed) {
        StringBuilder allowed = new StringBuilder();
        for (char c : typed.toCharArray()) {
            if (c >= ' ' && c != 127 && c != '\u00a7') allowed.append(c);
        }
        int room = maxStringLength - text.length();
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        text = text.substring(0, cursorPosition) + inserted + text.substring(cursorPosition);
        setCursorPosition(cursorPosition + inserted.length());
    }

    /** Removes characters after (positive) or before (negative) the cursor. */
    public void deleteFromCursor(int count) {
        int from = Math.max(0, Math.min(cursorPosition, cursorPosition + count));
        int to = Math.min(text.length(), Math.max(cursorPosition, cursorPosition + count));
        text = text.substring(0, from) + text.substring(to);
        setCursorPosition(from);
    }

    public void setCursorPosition(int position) {
        cursorPosition = Math.max(0, Math.min(text.length(), position));
        if (lineScrollOffset > cursorPosition) lineScrollOffset = cursorPosition;
        while (fontRendererInstance.getStringWidth(text.substring(lineScrollOffset, cursorPosition)) > getWidth()) {
            ++lineScrollOffset;
        }
    }

    public int getCursorPosition() { return cursorPosition; }

    /** A key while the box has focus; true when the box used it. */
    public boolean textboxKeyTyped(char typedChar, int keyCode) {
        if (!isFocused) return false;
        // This stub has no selection, clipboard or word keys; Minecraft's box also takes Ctrl+A,
        // C, V and X, extends a selection with Shift, and works by whole words with Ctrl held.
        switch (keyCode) {
            case Keyboard.KEY_BACK:
                if (isEnabled) deleteFromCursor(-1);
                return true;
            case Keyboard.KEY_DELETE:
                if (isEnabled) deleteFromCursor(1);
                return true;
            case Keyboard.KEY_LEFT:
                setCursorPosition(cursorPosition - 1);
                return true;
            case Keyboard.KEY_RIGHT:
                setCursorPosition(cursorPosition + 1);
                return true;
            case Keyboard.KEY_HOME:
                setCursorPosition(0);
                return true;
            case Keyboard.KEY_END:
                setCursorPosition(text.length());
                return true;
            default:
                if (typedChar >= ' ' && typedChar != 127 && typedChar != '\u00a7') {
                    if (isEnabled) writeText(Character.toString(typedChar));
                    return true;
                }
                return false;
        }
    }

    public void mouseClicked(int mouseX, int mouseY, int mouseButton) {
        boolean inside = mouseX >= xPosition && mouseX < xPosition + width && mouseY >= yPosition && mouseY < yPosition + height;
        // Any click sets focus here; Minecraft skips this when the box has been set so that it
        // cannot lose focus.
        setFocused(inside);
        if (isFocused && inside && mouseButton == 0) {
            int offset = mouseX - xPosition - (enableBackgroundDrawing ? 4 : 0);
            String shown = text.substring(lineScrollOffset);
            int position = 0;
            while (position < shown.length() && fontRendererInstance.getStringWidth(shown.substring(0, position + 1)) <= offset) {
                ++position;
            }
            setCursorPosition(lineScrollOffset + position);
        }
    }

    /** The box, the visible part of the text and, blinking, the cursor. */
    public void drawTextBox() {
        if (!getVisible()) return;
        if (enableBackgroundDrawing) {
            drawRect(xPosition - 1, yPosition - 1, xPosition + width + 1, yPosition + height + 1, 0xFFA0A0A0);
            drawRect(xPosition, yPosition, xPosition + width, yPosition + height, 0xFF000000);
        }
        int left = enableBackgroundDrawing ? xPosition + 4 : xPosition;
        int top = enableBackgroundDrawing ? yPosition + (height - 8) / 2 : yPosition;
        String shown = text.substring(lineScrollOffset);
        while (fontRendererInstance.getStringWidth(shown) > getWidth()) shown = shown.substring(0, shown.length() - 1);
        // The text has one colour whether the box is enabled or not; Minecraft draws a disabled
        // box's text in a grey disabled colour.
        fontRendererInstance.drawStringWithShadow(shown, left, top, enabledColor);
        if (isFocused && cursorCounter / 6 % 2 == 0) {
            int cursorX = left + fontRendererInstance.getStringWidth(shown.substring(0, Math.min(shown.length(), cursorPosition - lineScrollOffset)));
            // This stub always draws a thin bar; Minecraft draws an underscore instead when the
            // cursor sits at the end of text that is still below its greatest length.
            drawRect(cursorX, top - 1, cursorX + 1, top + 9, 0xFFD0D0D0);
        }
    }

    public void setMaxStringLength(int length) {
        maxStringLength = length;
        if (text.length() > length) text = text.substring(0, length);
    }

    public int getMaxStringLength() { return maxStringLength; }

    public boolean getEnableBackgroundDrawing() { return enableBackgroundDrawing; }

    public void setEnableBackgroundDrawing(boolean enable) { enableBackgroundDrawing = enable; }

    public void setTextColor(int color) { enabledColor = color; }

    public void setFocused(boolean focused) {
        if (focused && !isFocused) cursorCounter = 0;
        isFocused = focused;
    }

    public boolean isFocused() { return isFocused; }

    public void setEnabled(boolean enabled) { isEnabled = enabled; }

    /** The width the text has inside the box. */
    public int getWidth() { return enableBackgroundDrawing ? width - 8 : width; }

    public boolean getVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
