/*
 * Stand-in for the game: the row of a pack found in the resourcepacks folder, in the resource
 * packs screen of Minecraft 1.8.9.
 */
package net.minecraft.client.resources;

import net.minecraft.client.gui.GuiScreenResourcePacks;

public class ResourcePackListEntryFound extends ResourcePackListEntry {
    private final ResourcePackRepository.Entry entry;

    public ResourcePackListEntryFound(GuiScreenResourcePacks resourcePacksGUI, ResourcePackRepository.Entry entry) {
        super(resourcePacksGUI);
        this.entry = entry;
    }

    @Override
    protected String packName() { return entry.getResourcePackName(); }

    @Override
    protected String packDescription() { return entry.getTexturePackDescription(); }

    /** The pack this row stands for. */
    public ResourcePackRepository.Entry func_148318_i() { return entry; }
}
