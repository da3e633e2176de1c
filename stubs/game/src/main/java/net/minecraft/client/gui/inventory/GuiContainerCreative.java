/*
 * Stand-in for the game: the creative inventory (the inventory key in creative mode): every item
 * the game knows, with its variants, in a grid of nine by five that the mouse wheel scrolls, above
 * the hotbar. Two tabs above the panel: "Items", and "Search", where typing filters the items by
 * name and tooltips also name the tab the item belongs to. Clicking an item takes a full stack of
 * it on the mouse; clicking a hotbar slot puts the stack there (and takes what was in it),
 * clicking the grid with a stack throws it away.
 */
package net.minecraft.client.gui.inventory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.InventoryEffectRenderer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import org.lwjgl.input.Mouse;

public class GuiContainerCreative extends InventoryEffectRenderer {
    private static final int COLUMNS = 9, ROWS = 5;
    private static final String[] TABS = {"Items", "Search"};
    private static final int SEARCH = 1;
    private final List<ItemStack> itemList = new ArrayList<>();
    private int selectedTabIndex;
    private GuiTextField searchField;
    /** The first row of the list the grid shows. */
    private int currentScroll;

    public GuiContainerCreative(EntityPlayer player) {
        this.allowUserInput = true;
        this.xSize = 195;
        this.ySize = 136;
        for (int i = 0; i < COLUMNS * ROWS; i++) inventorySlots.add(new ListSlot(i, 9 + i % COLUMNS * 18, 18 + i / COLUMNS * 18));
        for (int slot = 0; slot < 9; slot++) inventorySlots.add(new Slot(player.inventory, slot, 9 + slot * 18, 112));
    }

    /** One place of the grid, showing the list's item at that place in the scrolled list. */
    private final class ListSlot extends Slot {
        private final int place;

        ListSlot(int place, int x, int y) {
            super(null, -1, x, y);
            this.place = place;
        }

        @Override
        public ItemStack getStack() {
            int index = currentScroll * COLUMNS + place;
            return index < itemList.size() ? itemList.get(index) : null;
        }

        @Override
        public void putStack(ItemStack stack) {
        }
    }

    @Override
    public void initGui() {
        super.initGui();
        String search = searchField == null ? "" : searchField.getText();
        searchField = new GuiTextField(0, fontRendererObj, guiLeft + 82, guiTop + 6, 89, 9);
        searchField.setEnableBackgroundDrawing(false);
        searchField.setVisible(selectedTabIndex == SEARCH);
        searchField.setFocused(selectedTabIndex == SEARCH);
        searchField.setText(search);
        updateItemList();
    }

    /** The items of the tab: all, or in the search tab those whose name holds the search text. */
    private void updateItemList() {
        List<ItemStack> all = new ArrayList<>();
        for (Item item : Item.itemRegistry) item.getSubItems(all);
        itemList.clear();
        String search = selectedTabIndex == SEARCH ? searchField.getText().toLowerCase(java.util.Locale.ROOT) : "";
        for (ItemStack stack : all) {
            if (stack.getDisplayName().toLowerCase(java.util.Locale.ROOT).contains(search)) itemList.add(stack);
        }
        currentScroll = 0;
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        if (selectedTabIndex == SEARCH && keyCode != org.lwjgl.input.Keyboard.KEY_ESCAPE && searchField.textboxKeyTyped(typedChar, keyCode)) {
            updateItemList();
        } else {
            super.keyTyped(typedChar, keyCode);
        }
    }

    private int rows() { return (itemList.size() + COLUMNS - 1) / COLUMNS; }

    @Override
    public void handleMouseInput() throws IOException {
        super.handleMouseInput();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && rows() > ROWS) currentScroll = Math.max(0, Math.min(rows() - ROWS, currentScroll - Integer.signum(wheel)));
    }

    @Override
    protected void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY) {
        drawRect(guiLeft, guiTop, guiLeft + xSize, guiTop + ySize, 0xFFC6C6C6);
        for (int tab = 0; tab < TABS.length; tab++) {
            drawRect(guiLeft + tab * 50, guiTop - 16, guiLeft + tab * 50 + 48, guiTop, tab == selectedTabIndex ? 0xFFC6C6C6 : 0xFF8B8B8B);
            fontRendererObj.drawString(TABS[tab], guiLeft + tab * 50 + 6, guiTop - 12, 0x404040);
        }
        fontRendererObj.drawString(TABS[selectedTabIndex], guiLeft + 8, guiTop + 6, 0x404040);
        if (selectedTabIndex == SEARCH) {
            drawRect(guiLeft + 80, guiTop + 4, guiLeft + 173, guiTop + 15, 0xFF000000);
            searchField.drawTextBox();
        }
        for (Slot slot : inventorySlots) drawSlot(slot.getStack(), guiLeft + slot.xDisplayPosition, guiTop + slot.yDisplayPosition);
        // The scroll bar beside the grid.
        int bar = ROWS * 18 - 15, top = guiTop + 18 + (rows() > ROWS ? bar * currentScroll / (rows() - ROWS) : 0);
        drawRect(guiLeft + 175, guiTop + 18, guiLeft + 187, guiTop + 18 + ROWS * 18, 0xFF8B8B8B);
        drawRect(guiLeft + 175, top, guiLeft + 187, top + 15, rows() > ROWS ? 0xFFEEEEEE : 0xFFA0A0A0);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
        InventoryPlayer inventory = mc.thePlayer.inventory;
        for (int tab = 0; tab < TABS.length; tab++) {
            if (mouseX >= guiLeft + tab * 50 && mouseX < guiLeft + tab * 50 + 48 && mouseY >= guiTop - 16 && mouseY < guiTop) {
                selectedTabIndex = tab;
                searchField.setVisible(tab == SEARCH);
                searchField.setFocused(tab == SEARCH);
                updateItemList();
            }
        }
        for (Slot slot : inventorySlots) {
            int x = guiLeft + slot.xDisplayPosition, y = guiTop + slot.yDisplayPosition;
            if (mouseX < x || mouseX >= x + 16 || mouseY < y || mouseY >= y + 16) continue;
            ItemStack held = inventory.getItemStack();
            if (slot instanceof ListSlot) {
                ItemStack item = slot.getStack();
                inventory.setItemStack(held == null && item != null
                        ? new ItemStack(item.getItem(), item.getItem().getItemStackLimit(), item.getMetadata()) : null);
            } else {
                inventory.setItemStack(slot.getStack());
                slot.putStack(held);
            }
        }
    }

    /** In the search tab the tooltip also names the item's tab; the other tab's is the game's usual one. */
    @Override
    protected void renderToolTip(ItemStack stack, int x, int y) {
        if (selectedTabIndex == SEARCH) {
            List<String> lines = new ArrayList<>();
            lines.add(stack.getDisplayName());
            for (String line : stack.getLore()) lines.add("\u00a75\u00a7o" + line);
            lines.add("\u00a79" + TABS[0]);
            this.drawHoveringText(lines, x, y);
        } else {
            super.renderToolTip(stack, x, y);
        }
    }
}
