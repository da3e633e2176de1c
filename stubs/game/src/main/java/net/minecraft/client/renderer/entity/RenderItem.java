/*
 * Stand-in for the game: draws item stacks as GUI icons: a 16 by 16 square in a colour of the
 * item's name (a smaller inner square for blocks).
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Gui;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

public class RenderItem {
    public void renderItemAndEffectIntoGUI(ItemStack stack, int x, int y) {
        if (stack == null || stack.getItem() == null) return;
        int rgb = 0xFF000000 | 0x404040 + (stack.getDisplayName().hashCode() & 0xBFBFBF);
        if (stack.getItem() instanceof ItemBlock) {
            Gui.drawRect(x + 1, y + 1, x + 15, y + 15, 0xFF202020);
            Gui.drawRect(x + 2, y + 2, x + 14, y + 14, rgb);
        } else {
            Gui.drawRect(x + 6, y + 1, x + 10, y + 15, rgb);
            Gui.drawRect(x + 3, y + 10, x + 13, y + 12, rgb);
        }
        // The glint: a purple sheen over a shimmering stack.
        if (stack.hasEffect()) Gui.drawRect(x, y, x + 16, y + 16, 0x60A040FF);
    }
}
