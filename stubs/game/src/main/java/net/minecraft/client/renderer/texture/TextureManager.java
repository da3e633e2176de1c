/*
 * Stand-in for the game: the texture manager, reloaded with the resource packs. The stand-in has
 * none of the game's art: the textures it knows (skins, armour, the item sprite, the glint) are
 * plain placeholder images, made the first time they are asked for; any other name binds GL's
 * default (blank) texture.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.item.ItemArmor;
import net.minecraft.util.ResourceLocation;
import standin.Placeholders;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> mapTextureObjects = new HashMap<>();

    public void onResourceManagerReload(IResourceManager resourceManager) {
    }

    /** Binds the texture of that name, or GL's default (blank) one for a name it does not know. */
    public void bindTexture(ResourceLocation resource) {
        AbstractTexture texture = getTexture(resource);
        GlStateManager.bindTexture(texture == null ? 0 : texture.getGlTextureId());
    }

    public boolean loadTexture(ResourceLocation resource, AbstractTexture texture) {
        texture.loadTexture();
        mapTextureObjects.put(resource, texture);
        return true;
    }

    /** The texture of that name, the placeholders made when first asked for; null for an unknown name. */
    public AbstractTexture getTexture(ResourceLocation resource) {
        AbstractTexture texture = mapTextureObjects.get(resource);
        if (texture == null) {
            String path = resource.getResourcePath();
            if (path.equals("textures/entity/steve.png")) texture = new SimpleTexture(Placeholders.skin(0x00A8A8));
            else if (path.equals("textures/entity/alex.png")) texture = new SimpleTexture(Placeholders.skin(0x58A040));
            else if (path.equals("textures/misc/enchanted_item_glint.png")) texture = new SimpleTexture(Placeholders.glint());
            else if (path.equals("textures/atlas/blocks.png")) texture = new SimpleTexture(Placeholders.itemSprite());
            else if (path.equals("textures/misc/white.png")) texture = new SimpleTexture(Placeholders.white());
            else if (path.startsWith("textures/models/armor/")) {
                for (ItemArmor.ArmorMaterial material : ItemArmor.ArmorMaterial.values()) {
                    if (path.startsWith("textures/models/armor/" + material.getName() + "_")) {
                        texture = new SimpleTexture(Placeholders.armor(material.getColor()));
                    }
                }
            }
            if (texture != null) loadTexture(resource, texture);
        }
        return texture;
    }
}
