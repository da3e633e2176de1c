/*
 * Stand-in for the game: the chat box of the HUD. New lines go on top of the list; the HUD shows
 * the newest ten, each for 200 ticks (fading out over the last 20), newest at the bottom.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;

public class GuiNewChat extends Gui {
    private final Minecraft mc;
    private final List<ChatLine> chatLines = new ArrayList<>();

    public GuiNewChat(Minecraft mc) {
        this.mc = mc;
    }

    /** Draws the recent lines upward from y = 0 (the HUD translates to the chat's bottom left). */
    public void drawChat(int updateCounter) {
        int shown = 0;
        for (int i = 0; i < chatLines.size() && shown < 10; i++) {
            ChatLine line = chatLines.get(i);
            int age = updateCounter - line.getUpdatedCounter();
            if (age >= 200) continue;
            double left = Math.max(0, Math.min(1, (200 - age) / 20.0));
            int alpha = (int) (255 * left * left);
            if (alpha <= 3) continue;
            int y = -shown * 9;
            drawRect(0, y - 9, getChatWidth() + 4, y, alpha / 2 << 24);
            mc.fontRendererObj.drawStringWithShadow(line.getChatComponent().getFormattedText(), 0, y - 8,
                    0xFFFFFF + (alpha << 24));
            shown++;
        }
    }

    public void printChatMessage(IChatComponent component) {
        printChatMessageWithOptionalDeletion(component, 0);
    }

    public void printChatMessageWithOptionalDeletion(IChatComponent component, int id) {
        if (id != 0) deleteChatLine(id);
        chatLines.add(0, new ChatLine(mc.ingameGUI.getUpdateCounter(), component, id));
        while (chatLines.size() > 100) chatLines.remove(chatLines.size() - 1);
        System.out.println("[CHAT] " + component.getUnformattedText());
    }

    public void deleteChatLine(int id) {
        chatLines.removeIf(line -> line.getChatLineID() == id);
    }

    public void clearChatMessages() {
        chatLines.clear();
    }

    public int getChatWidth() { return 320; }
}
