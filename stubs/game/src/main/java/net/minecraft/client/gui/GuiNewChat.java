/*
 * Stand-in for the game: the chat box of the HUD. New lines go on top of the list; the HUD shows
 * the newest ten, each for 200 ticks (fading out over the last 20), newest at the bottom. Each
 * message is kept (chatLines) and wrapped to the chat width into drawn lines (drawnChatLines);
 * while the chat screen is open twenty lines show and the wheel or Page Up/Down scroll them.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.IChatComponent;

public class GuiNewChat extends Gui {
    private final Minecraft mc;
    private final List<String> sentMessages = new ArrayList<>();
    private final List<ChatLine> chatLines = new ArrayList<>();
    private final List<ChatLine> drawnChatLines = new ArrayList<>();
    private int scrollPos;
    private boolean isScrolled;

    public GuiNewChat(Minecraft mc) {
        this.mc = mc;
    }

    /** Draws the recent lines upward from the chat's bottom left (the HUD translates to 48 above the bottom). */
    public void drawChat(int updateCounter) {
        boolean open = getChatOpen();
        float scale = getChatScale();
        int width = (int) Math.ceil(getChatWidth() / scale);
        GlStateManager.pushMatrix();
        GlStateManager.translate(2.0F, 20.0F, 0.0F);
        GlStateManager.scale(scale, scale, 1.0F);
        for (int i = 0; i + scrollPos < drawnChatLines.size() && i < getLineCount(); i++) {
            ChatLine line = drawnChatLines.get(i + scrollPos);
            int age = updateCounter - line.getUpdatedCounter();
            if (age >= 200 && !open) continue;
            double left = Math.max(0, Math.min(1, (200 - age) / 20.0));
            int alpha = open ? 255 : (int) (255 * left * left);
            if (alpha <= 3) continue;
            int y = -i * 9;
            drawRect(0, y - 9, width + 4, y, alpha / 2 << 24);
            mc.fontRendererObj.drawStringWithShadow(line.getChatComponent().getFormattedText(), 0, y - 8,
                    0xFFFFFF + (alpha << 24));
        }
        GlStateManager.popMatrix();
    }

    public void printChatMessage(IChatComponent component) {
        printChatMessageWithOptionalDeletion(component, 0);
    }

    public void printChatMessageWithOptionalDeletion(IChatComponent component, int id) {
        setChatLine(component, id, mc.ingameGUI.getUpdateCounter(), false);
        System.out.println("[CHAT] " + component.getUnformattedText());
    }

    /** Wraps the message into drawn lines; unless displayOnly it is also kept as a message. */
    private void setChatLine(IChatComponent component, int id, int updateCounter, boolean displayOnly) {
        if (id != 0) deleteChatLine(id);
        int width = (int) Math.floor(getChatWidth() / getChatScale());
        List<IChatComponent> lines = GuiUtilRenderComponents.splitText(component, width, mc.fontRendererObj, false, false);
        boolean open = getChatOpen();
        for (IChatComponent line : lines) {
            if (open && scrollPos > 0) {
                isScrolled = true;
                scroll(1);
            }
            drawnChatLines.add(0, new ChatLine(updateCounter, line, id));
        }
        while (drawnChatLines.size() > 100) drawnChatLines.remove(drawnChatLines.size() - 1);
        if (!displayOnly) {
            chatLines.add(0, new ChatLine(updateCounter, component, id));
            while (chatLines.size() > 100) chatLines.remove(chatLines.size() - 1);
        }
    }

    /** Wraps all kept messages again (after the width or scale changed). */
    public void refreshChat() {
        drawnChatLines.clear();
        resetScroll();
        for (int i = chatLines.size() - 1; i >= 0; i--) {
            ChatLine line = chatLines.get(i);
            setChatLine(line.getChatComponent(), line.getChatLineID(), line.getUpdatedCounter(), true);
        }
    }

    public List<String> getSentMessages() { return sentMessages; }

    /** Remembers a line the player sent, for Up and Down in the chat screen. */
    public void addToSentMessages(String message) {
        if (sentMessages.isEmpty() || !sentMessages.get(sentMessages.size() - 1).equals(message)) sentMessages.add(message);
    }

    public void resetScroll() {
        scrollPos = 0;
        isScrolled = false;
    }

    /** Scrolls by that many lines (up is positive), within the drawn lines. */
    public void scroll(int amount) {
        scrollPos += amount;
        int max = drawnChatLines.size();
        if (scrollPos > max - getLineCount()) scrollPos = max - getLineCount();
        if (scrollPos <= 0) {
            scrollPos = 0;
            isScrolled = false;
        }
    }

    /**
     * The message under the mouse (window pixels, y from the bottom) while the chat screen is
     * open, or null.
     */
    public IChatComponent getChatComponent(int mouseX, int mouseY) {
        if (!getChatOpen()) return null;
        ScaledResolution resolution = new ScaledResolution(mc);
        int factor = resolution.getScaleFactor();
        float scale = getChatScale();
        int x = (int) Math.floor((mouseX / factor - 3) / scale);
        int y = (int) Math.floor((mouseY / factor - 27) / scale);
        if (x < 0 || y < 0) return null;
        int count = Math.min(getLineCount(), drawnChatLines.size());
        if (x > Math.floor(getChatWidth() / scale) || y >= mc.fontRendererObj.FONT_HEIGHT * count + count) return null;
        int index = y / mc.fontRendererObj.FONT_HEIGHT + scrollPos;
        if (index < 0 || index >= drawnChatLines.size()) return null;
        ChatLine line = drawnChatLines.get(index);
        return x <= mc.fontRendererObj.getStringWidth(line.getChatComponent().getFormattedText()) ? line.getChatComponent() : null;
    }

    public boolean getChatOpen() { return mc.currentScreen instanceof GuiChat; }

    public float getChatScale() { return mc.gameSettings.chatScale; }

    /** Lines shown: twenty while the chat screen is open, else ten. */
    public int getLineCount() { return getChatOpen() ? 20 : 10; }

    public void deleteChatLine(int id) {
        chatLines.removeIf(line -> line.getChatLineID() == id);
        drawnChatLines.removeIf(line -> line.getChatLineID() == id);
    }

    public void clearChatMessages() {
        chatLines.clear();
        drawnChatLines.clear();
        sentMessages.clear();
    }

    public int getChatWidth() { return (int) Math.floor(mc.gameSettings.chatWidth * 280.0F + 40.0F); }
}
