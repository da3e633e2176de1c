/*
 * Stand-in for the game: the armour layer of humanoids, on biped models grown by 1 (0.5 for the
 * leggings).
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.entity.RendererLivingEntity;

/**
 * Draws humanoid armour on biped models grown by 0.5 for leggings and 1 otherwise, showing each
 * slot's covered parts.
 */
public class LayerBipedArmor extends LayerArmorBase<ModelBiped> {
    public LayerBipedArmor(RendererLivingEntity<?> renderer) {
        super(renderer);
    }

    @Override
    protected void initArmor() {
        this.modelLeggings = new ModelBiped(0.5F);
        this.modelArmor = new ModelBiped(1.0F);
    }

    @Override
    protected void setModelPartVisible(ModelBiped model, int armorSlot) {
        model.bipedHead.showModel = armorSlot == 4;
        model.bipedHeadwear.showModel = armorSlot == 4;
        model.bipedBody.showModel = armorSlot == 3 || armorSlot == 2;
        model.bipedRightArm.showModel = armorSlot == 3;
        model.bipedLeftArm.showModel = armorSlot == 3;
        model.bipedRightLeg.showModel = armorSlot == 2 || armorSlot == 1;
        model.bipedLeftLeg.showModel = armorSlot == 2 || armorSlot == 1;
    }
}
