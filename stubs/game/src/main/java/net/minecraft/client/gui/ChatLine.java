/*
 * Stand-in for the game: one line of chat with the HUD tick it arrived at.
 */
package net.minecraft.client.gui;

import net.minecraft.util.IChatComponent;

public class ChatLine {
    private final int updateCounterCreated;
    private final IChatComponent lineString;
    private final int chatLineID;

    public ChatLine(int updateCounter, IChatComponent line, int id) {
        this.updateCounterCreated = updateCounter;
        this.lineString = line;
        this.chatLineID = id;
    }

    public IChatComponent getChatComponent() { return lineString; }

    public int getUpdatedCounter() { return updateCounterCreated; }

    public int getChatLineID() { return chatLineID; }
}
