/*
 * Stand-in for the game: a row of the resource packs screen's lists in Minecraft 1.8.9: the pack's
 * icon (a plain square here), name and description. A click moves it to the other list.
 */
package net.minecraft.client.resources;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreenResourcePacks;

public abstract class ResourcePackListEntry {
    protected final Minecraft mc;
    protected final GuiScreenResourcePacks resourcePacksGUI;

    protected ResourcePackListEntry(GuiScreenResourcePacks resourcePacksGUI) {
        this.resourcePacksGUI = resourcePacksGUI;
        this.mc = Minecraft.getMinecraft();
    }

    protected abstract String packName();

    protected abstract String packDescription();

    public void drawEntry(int slotIndex, int x, int y, int listWidth, int slotHeight, int mouseX, int mouseY, boolean isSelected) {
        Gui.drawRect(x, y, x + 32, y + 32, 0xFF8B8B8B);
        mc.fontRendererObj.drawStringWithShadow(packName(), x + 32 + 2, y + 1, 0xFFFFFF);
        mc.fontRendererObj.drawStringWithShadow(packDescription().split("\n")[0], x + 32 + 2, y + 12, 0x808080);
    }

    /** A click moves the pack from one list to the other. */
    public boolean mousePressed(int slotIndex, int mouseX, int mouseY, int button, int relativeX, int relativeY) {
        resourcePacksGUI.markChanged();
        boolean selected = resourcePacksGUI.hasResourcePackEntry(this);
        (selected ? resourcePacksGUI.getSelectedResourcePacks() : resourcePacksGUI.getAvailableResourcePacks()).remove(this);
        (selected ? resourcePacksGUI.getAvailableResourcePacks() : resourcePacksGUI.getSelectedResourcePacks()).add(0, this);
        return true;
    }
}
