/*
 * Stand-in for the game: one of the two lists of the resource packs screen of Minecraft 1.8.9
 * (the available packs, or the selected ones, top first), with its heading. Its rows are what
 * getList gives.
 */
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackListEntry;

public class GuiResourcePackList extends GuiSlot {
    private final List<ResourcePackListEntry> entries;
    private final String heading;

    public GuiResourcePackList(Minecraft mc, int width, int height, List<ResourcePackListEntry> entries, String heading) {
        super(mc, width, height, 48, height - 51, 36);
        this.entries = entries;
        this.heading = heading;
    }

    public List<ResourcePackListEntry> getList() {
        return entries;
    }

    @Override
    protected int getSize() {
        return getList().size();
    }

    @Override
    public int getListWidth() {
        return width;
    }

    @Override
    protected void elementClicked(int slotIndex, boolean isDoubleClick, int mouseX, int mouseY) {
        getList().get(slotIndex).mousePressed(slotIndex, mouseX, mouseY, 0, mouseX - left, mouseY - top);
    }

    @Override
    protected void drawSlot(int slotIndex, int x, int y, int slotHeight, int mouseX, int mouseY) {
        getList().get(slotIndex).drawEntry(slotIndex, x, y, getListWidth(), slotHeight, mouseX, mouseY, false);
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        super.drawScreen(mouseX, mouseY, partialTicks);
        mc.fontRendererObj.drawStringWithShadow("\u00a7n" + heading, left + width / 2 - mc.fontRendererObj.getStringWidth(heading) / 2, top - 12, 0xFFFFFF);
    }
}
