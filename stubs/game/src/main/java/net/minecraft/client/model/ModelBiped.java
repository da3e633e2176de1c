/*
 * Stand-in for the game: the humanoid model; its head turns with the entity's view (the parts the
 * stand-in poses; the rest of the body stays upright). The limbs carry the poses others give them,
 * such as an emote's; the stand-in draws the body as one box.
 */
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public class ModelBiped extends ModelBase {
    public ModelRenderer bipedHead = new ModelRenderer(this);
    public ModelRenderer bipedRightArm = new ModelRenderer(this);
    public ModelRenderer bipedLeftArm = new ModelRenderer(this);
    public ModelRenderer bipedRightLeg = new ModelRenderer(this);
    public ModelRenderer bipedLeftLeg = new ModelRenderer(this);

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale, Entity entity) {
        bipedHead.rotateAngleY = netHeadYaw / (180F / (float) Math.PI);
        bipedHead.rotateAngleX = headPitch / (180F / (float) Math.PI);
    }
}
