/*
 * Stand-in for the game: the "Direct Connect" screen of Minecraft 1.8.9: a server address typed
 * into a text box; "Done" points the game at that server (as the `connect` command does, no
 * traffic leaves the machine), "Cancel" goes back.
 */
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.multiplayer.ServerData;
import org.lwjgl.input.Keyboard;

public class GuiScreenServerList extends GuiScreen {
    private final GuiScreen lastScreen;
    private GuiTextField ipEdit;

    public GuiScreenServerList(GuiScreen parent) {
        this.lastScreen = parent;
    }

    @Override
    public void updateScreen() {
        ipEdit.updateCursorCounter();
    }

    @Override
    public void initGui() {
        Keyboard.enableRepeatEvents(true);
        buttonList.add(new GuiButton(0, width / 2 - 100, height / 4 + 96 + 12, "Done"));
        buttonList.add(new GuiButton(1, width / 2 - 100, height / 4 + 120 + 12, "Cancel"));
        String old = ipEdit == null ? "" : ipEdit.getText();
        ipEdit = new GuiTextField(2, fontRendererObj, width / 2 - 100, 116, 200, 20);
        ipEdit.setMaxStringLength(128);
        ipEdit.setFocused(true);
        ipEdit.setText(old);
    }

    @Override
    public void onGuiClosed() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 0) {
            // Minecraft's screen instead writes the address into the ServerData it was given and
            // reports the choice back to the previous screen through confirmClicked; this stub
            // connects straight away. It also leaves Done enabled when the box is empty, which
            // Minecraft does not.
            mc.setConnection(new ServerData("Minecraft Server", ipEdit.getText().trim(), false));
            mc.displayGuiScreen(null);
            mc.setIngameFocus();
        } else if (button.id == 1) {
            mc.displayGuiScreen(lastScreen);
        }
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        if (ipEdit.textboxKeyTyped(typedChar, keyCode)) return;
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) actionPerformed(buttonList.get(0));
        else super.keyTyped(typedChar, keyCode);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
        ipEdit.mouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Direct Connect", width / 2, 20, 0xFFFFFF);
        drawString(fontRendererObj, "Server Address", width / 2 - 100, 100, 0xA0A0A0);
        ipEdit.drawTextBox();
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
