/*
 * Stand-in for the game: the base of every menu of Minecraft 1.8.9. While a screen is open it
 * takes the mouse and keyboard events (handleInput), turns them into mouseClicked, mouseReleased
 * and keyTyped in scaled coordinates, and draws its buttons. Escape closes it.
 */
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemStack;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class GuiScreen extends Gui {
    protected Minecraft mc;
    public int width;
    public int height;
    protected List<GuiButton> buttonList = new ArrayList<>();
    public boolean allowUserInput;
    protected FontRenderer fontRendererObj;
    private GuiButton selectedButton;
    private int eventButton;

    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton button : buttonList) button.drawButton(mc, mouseX, mouseY);
    }

    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            mc.displayGuiScreen(null);
            if (mc.currentScreen == null) mc.setIngameFocus();
        }
    }

    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) return;
        for (GuiButton button : new ArrayList<>(buttonList)) {
            if (button.mousePressed(mc, mouseX, mouseY)) {
                selectedButton = button;
                button.playPressSound(mc.getSoundHandler());
                actionPerformed(button);
            }
        }
    }

    protected void mouseReleased(int mouseX, int mouseY, int state) {
        if (selectedButton != null && state == 0) {
            selectedButton.mouseReleased(mouseX, mouseY);
            selectedButton = null;
        }
    }

    protected void actionPerformed(GuiButton button) throws IOException {
    }

    /** Called when the screen opens and whenever the window changes size. */
    public void setWorldAndResolution(Minecraft mc, int width, int height) {
        this.mc = mc;
        this.fontRendererObj = mc.fontRendererObj;
        this.width = width;
        this.height = height;
        buttonList.clear();
        initGui();
    }

    public void initGui() {
    }

    public void handleInput() throws IOException {
        if (Mouse.isCreated()) {
            while (Mouse.next()) handleMouseInput();
        }
        if (Keyboard.isCreated()) {
            while (Keyboard.next()) handleKeyboardInput();
        }
    }

    /**
     * Only presses and releases reach the screen here; the game also calls mouseClickMove while a
     * button is held, which this stub does not have.
     */
    public void handleMouseInput() throws IOException {
        int x = Mouse.getEventX() * width / mc.displayWidth;
        int y = height - Mouse.getEventY() * height / mc.displayHeight - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            mouseClicked(x, y, eventButton);
        } else if (button != -1) {
            eventButton = -1;
            mouseReleased(x, y, button);
        }
    }

    public void handleKeyboardInput() throws IOException {
        // The game then calls mc.dispatchKeypresses, so keys such as screenshot and fullscreen
        // work in menus; this stub does not.
        if (Keyboard.getEventKeyState()) keyTyped(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    public void updateScreen() {
    }

    public void onGuiClosed() {
    }

    public void drawDefaultBackground() {
        drawWorldBackground(0);
    }

    /** In a world a dark veil over it; without one the tiled backdrop. */
    public void drawWorldBackground(int tint) {
        if (mc.theWorld != null) drawGradientRect(0, 0, width, height, 0xC0101010, 0xD0101010);
        else drawBackground(tint);
    }

    /** The tiled backdrop over the whole screen, shifted down by tint tiles. */
    public void drawBackground(int tint) {
        Tessellator tessellator = Tessellator.getInstance();
        WorldRenderer worldRenderer = tessellator.getWorldRenderer();
        mc.getTextureManager().bindTexture(optionsBackground);
        worldRenderer.begin(GL11.GL_QUADS, DefaultVertexFormats.POSITION_TEX_COLOR);
        backdrop(worldRenderer, 0, 0, width, height, tint * 32, 64, 255);
        tessellator.draw();
    }

    public boolean doesGuiPauseGame() { return true; }

    /** The stack's tooltip: its name, and its durability when it wears. */
    protected void renderToolTip(ItemStack stack, int x, int y) {
        List<String> lines = new ArrayList<>();
        lines.add(stack.getDisplayName());
        for (String line : stack.getLore()) lines.add("\u00a75\u00a7o" + line);
        // The durability line shows whenever the item can wear; in the game the tooltip comes from
        // getTooltip, with the name coloured by rarity, and durability shows only with advanced
        // tooltips.
        if (stack.getMaxDamage() > 0) {
            lines.add("\u00a77Durability: " + (stack.getMaxDamage() - stack.getItemDamage()) + " / " + stack.getMaxDamage());
        }
        this.drawHoveringText(lines, x, y);
    }

    /** Text lines in a dark box with a purple rim beside the mouse, kept inside the screen. */
    protected void drawHoveringText(List<String> textLines, int x, int y) {
        if (textLines.isEmpty()) return;
        int width = 0;
        for (String line : textLines) width = Math.max(width, fontRendererObj.getStringWidth(line));
        int left = x + 12;
        int top = y - 12;
        int height = 8 + (textLines.size() > 1 ? 2 + (textLines.size() - 1) * 10 : 0);
        if (left + width > this.width) left -= 28 + width;
        if (top + height + 6 > this.height) top = this.height - height - 6;
        zLevel = 300.0F;
        drawGradientRect(left - 3, top - 4, left + width + 3, top + height + 4, 0xF0100010, 0xF0100010);
        drawGradientRect(left - 3, top - 3, left + width + 3, top + height + 3, 0x505000FF, 0x5028007F);
        drawGradientRect(left - 2, top - 2, left + width + 2, top + height + 2, 0xF0100010, 0xF0100010);
        for (int i = 0; i < textLines.size(); i++) {
            fontRendererObj.drawStringWithShadow(textLines.get(i), left, top, -1);
            top += i == 0 ? 12 : 10;
        }
        zLevel = 0.0F;
    }

    public void onResize(Minecraft mc, int width, int height) {
        setWorldAndResolution(mc, width, height);
    }
}
