/*
 * Stand-in for the game: a layer a living-entity renderer draws over the entity's model
 * (armour, held item, cape, ...).
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.entity.EntityLivingBase;

public interface LayerRenderer<E extends EntityLivingBase> {
    void doRenderLayer(E entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch, float scale);

    boolean shouldCombineTextures();
}
