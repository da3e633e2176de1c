/*
 * Stand-in for the game: the resource packs screen of Minecraft 1.8.9, reached from Options. The
 * packs found in <gameDir>/resourcepacks that are not in use are listed on the left, the selected
 * ones on the right (the one applied on top first); a click on a row moves it across. "Done"
 * selects the right-hand packs, saves the options and goes back.
 */
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.ResourcePackListEntry;
import net.minecraft.client.resources.ResourcePackListEntryFound;
import net.minecraft.client.resources.ResourcePackRepository;

public class GuiScreenResourcePacks extends GuiScreen {
    private final GuiScreen parentScreen;
    private List<ResourcePackListEntry> availableResourcePacks;
    private List<ResourcePackListEntry> selectedResourcePacks;
    private GuiResourcePackList availableResourcePacksList;
    private GuiResourcePackList selectedResourcePacksList;
    private boolean changed;

    public GuiScreenResourcePacks(GuiScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    @Override
    public void initGui() {
        // Only Done is added in this stub; Minecraft also places an "Open resource pack folder"
        // button (id 2) beside it, which opens the resourcepacks folder.
        buttonList.add(new GuiButton(1, width / 2 + 4, height - 48, 150, 20, "Done"));
        if (!changed) {
            availableResourcePacks = new ArrayList<>();
            selectedResourcePacks = new ArrayList<>();
            ResourcePackRepository repository = mc.getResourcePackRepository();
            repository.updateRepositoryEntriesAll();
            List<ResourcePackRepository.Entry> selected = repository.getRepositoryEntries();
            for (ResourcePackRepository.Entry entry : repository.getRepositoryEntriesAll()) {
                if (!selected.contains(entry)) availableResourcePacks.add(new ResourcePackListEntryFound(this, entry));
            }
            // Minecraft also appends a row for the built-in default pack at the bottom of the
            // selected list; this stub lists only packs found in the repository.
            for (ResourcePackRepository.Entry entry : selected) selectedResourcePacks.add(0, new ResourcePackListEntryFound(this, entry));
        }
        availableResourcePacksList = new GuiResourcePackList(mc, 200, height, availableResourcePacks, "Available Resource Packs");
        availableResourcePacksList.setSlotXBoundsFromLeft(width / 2 - 4 - 200);
        selectedResourcePacksList = new GuiResourcePackList(mc, 200, height, selectedResourcePacks, "Selected Resource Packs");
        selectedResourcePacksList.setSlotXBoundsFromLeft(width / 2 + 4);
    }

    public boolean hasResourcePackEntry(ResourcePackListEntry entry) { return selectedResourcePacks.contains(entry); }

    public List<ResourcePackListEntry> getAvailableResourcePacks() { return availableResourcePacks; }

    public List<ResourcePackListEntry> getSelectedResourcePacks() { return selectedResourcePacks; }

    public void markChanged() { changed = true; }

    @Override
    public void handleMouseInput() throws IOException {
        super.handleMouseInput();
        availableResourcePacksList.handleMouseInput();
        selectedResourcePacksList.handleMouseInput();
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id != 1) return;
        if (changed) {
            List<ResourcePackRepository.Entry> chosen = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (ResourcePackListEntry row : selectedResourcePacks) {
                ResourcePackRepository.Entry entry = ((ResourcePackListEntryFound) row).func_148318_i();
                chosen.add(entry);
                names.add(entry.getResourcePackName());
            }
            Collections.reverse(chosen);
            Collections.reverse(names);
            // Nothing is reloaded in this stub; after saving the options, Minecraft also refreshes
            // the game's resources so the chosen packs take effect at once.
            mc.getResourcePackRepository().setRepositories(chosen);
            mc.gameSettings.resourcePacks = names;
            mc.gameSettings.saveOptions();
        }
        mc.displayGuiScreen(parentScreen);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
        if (!availableResourcePacksList.mouseClicked(mouseX, mouseY, mouseButton)) {
            selectedResourcePacksList.mouseClicked(mouseX, mouseY, mouseButton);
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawBackground(0);
        availableResourcePacksList.drawScreen(mouseX, mouseY, partialTicks);
        selectedResourcePacksList.drawScreen(mouseX, mouseY, partialTicks);
        drawCenteredString(fontRendererObj, "Select Resource Packs", width / 2, 16, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
