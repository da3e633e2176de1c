/*
 * Stand-in for the game: the chat screen (T, or / to start a command): a text field to type into
 * at the bottom; Enter sends it, Up and Down walk the lines sent before, Page Up/Down and the wheel
 * scroll the chat.
 */
package net.minecraft.client.gui;

import java.io.IOException;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiChat extends GuiScreen {
    private String defaultInputFieldText = "";
    protected GuiTextField inputField;
    private int sentHistoryCursor = -1;

    public GuiChat() {
    }

    public GuiChat(String defaultText) {
        this.defaultInputFieldText = defaultText;
    }

    @Override
    public void initGui() {
        Keyboard.enableRepeatEvents(true);
        sentHistoryCursor = mc.ingameGUI.getChatGUI().getSentMessages().size();
        inputField = new GuiTextField(0, fontRendererObj, 4, height - 12, width - 4, 12);
        inputField.setMaxStringLength(100);
        inputField.setEnableBackgroundDrawing(false);
        inputField.setFocused(true);
        inputField.setText(defaultInputFieldText);
    }

    @Override
    public void updateScreen() {
        inputField.updateCursorCounter();
    }

    @Override
    public void onGuiClosed() {
        Keyboard.enableRepeatEvents(false);
        mc.ingameGUI.getChatGUI().resetScroll();
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            mc.displayGuiScreen(null);
        } else if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            String text = inputField.getText().trim();
            if (!text.isEmpty()) sendChatMessage(text);
            mc.displayGuiScreen(null);
        } else if (keyCode == Keyboard.KEY_UP) {
            getSentHistory(-1);
        } else if (keyCode == Keyboard.KEY_DOWN) {
            getSentHistory(1);
        } else if (keyCode == Keyboard.KEY_PRIOR) {
            mc.ingameGUI.getChatGUI().scroll(mc.ingameGUI.getChatGUI().getLineCount() - 1);
        } else if (keyCode == Keyboard.KEY_NEXT) {
            mc.ingameGUI.getChatGUI().scroll(-mc.ingameGUI.getChatGUI().getLineCount() + 1);
        } else {
            // Tab also lands in the text field here. In the game, Tab completes the word being
            // typed with player names and commands from the server.
            inputField.textboxKeyTyped(typedChar, keyCode);
        }
    }

    @Override
    public void handleMouseInput() throws IOException {
        super.handleMouseInput();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            wheel = wheel > 0 ? 1 : -1;
            if (!Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) && !Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) wheel *= 7;
            mc.ingameGUI.getChatGUI().scroll(wheel);
        }
    }

    /** Steps through the lines sent before; past the newest the line is empty again. */
    public void getSentHistory(int step) {
        java.util.List<String> sent = mc.ingameGUI.getChatGUI().getSentMessages();
        int cursor = Math.max(0, Math.min(sent.size(), sentHistoryCursor + step));
        if (cursor == sentHistoryCursor) return;
        sentHistoryCursor = cursor;
        // Stepping back past the newest line empties the field here. The game instead restores the
        // text that was being typed before Up was first pressed.
        inputField.setText(cursor == sent.size() ? "" : sent.get(cursor));
    }

    public void sendChatMessage(String message) {
        mc.ingameGUI.getChatGUI().addToSentMessages(message);
        mc.thePlayer.sendChatMessage(message);
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawRect(2, height - 14, width - 2, height - 2, Integer.MIN_VALUE);
        inputField.drawTextBox();
        super.drawScreen(mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean doesGuiPauseGame() { return false; }
}
