/*
 * Stand-in for the game: the player model, a humanoid of the 64x64 skin layout with the skin's
 * outer layer over each part (jacket, sleeves, trouser legs; the hat is the headwear), posed with
 * the part under it. Slim skins have arms three pixels wide.
 */
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public class ModelPlayer extends ModelBiped {
    public ModelRenderer bipedLeftArmwear;
    public ModelRenderer bipedRightArmwear;
    public ModelRenderer bipedLeftLegwear;
    public ModelRenderer bipedRightLegwear;
    public ModelRenderer bipedBodyWear;
    private final boolean smallArms;

    public ModelPlayer(float modelSize, boolean smallArms) {
        super(modelSize, 64, 64);
        this.smallArms = smallArms;
        int arm = smallArms ? 3 : 4;
        bipedRightArm = new ModelRenderer(this, 40, 16);
        bipedRightArm.addBox(-arm + 1.0F, -2.0F, -2.0F, arm, 12, 4, modelSize);
        bipedRightArm.setRotationPoint(-5.0F, 2.0F, 0.0F);
        bipedRightArmwear = new ModelRenderer(this, 40, 32);
        bipedRightArmwear.addBox(-arm + 1.0F, -2.0F, -2.0F, arm, 12, 4, modelSize + 0.25F);
        bipedRightArmwear.setRotationPoint(-5.0F, 2.0F, 0.0F);
        bipedLeftArm = new ModelRenderer(this, 32, 48);
        bipedLeftArm.addBox(-1.0F, -2.0F, -2.0F, arm, 12, 4, modelSize);
        bipedLeftArm.setRotationPoint(5.0F, 2.0F, 0.0F);
        bipedLeftArmwear = new ModelRenderer(this, 48, 48);
        bipedLeftArmwear.addBox(-1.0F, -2.0F, -2.0F, arm, 12, 4, modelSize + 0.25F);
        bipedLeftArmwear.setRotationPoint(5.0F, 2.0F, 0.0F);
        bipedLeftLeg = new ModelRenderer(this, 16, 48);
        bipedLeftLeg.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize);
        bipedLeftLeg.setRotationPoint(1.9F, 12.0F, 0.0F);
        bipedLeftLegwear = new ModelRenderer(this, 0, 48);
        bipedLeftLegwear.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize + 0.25F);
        bipedLeftLegwear.setRotationPoint(1.9F, 12.0F, 0.0F);
        bipedRightLegwear = new ModelRenderer(this, 0, 32);
        bipedRightLegwear.addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, modelSize + 0.25F);
        bipedRightLegwear.setRotationPoint(-1.9F, 12.0F, 0.0F);
        bipedBodyWear = new ModelRenderer(this, 16, 32);
        bipedBodyWear.addBox(-4.0F, 0.0F, -2.0F, 8, 12, 4, modelSize + 0.25F);
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale) {
        super.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        bipedLeftLegwear.render(scale);
        bipedRightLegwear.render(scale);
        bipedLeftArmwear.render(scale);
        bipedRightArmwear.render(scale);
        bipedBodyWear.render(scale);
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale, Entity entity) {
        super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        copyPose(bipedLeftLeg, bipedLeftLegwear);
        copyPose(bipedRightLeg, bipedRightLegwear);
        copyPose(bipedLeftArm, bipedLeftArmwear);
        copyPose(bipedRightArm, bipedRightArmwear);
        copyPose(bipedBody, bipedBodyWear);
    }

    /** The first-person right arm with its sleeve. */
    public void renderRightArm() {
        bipedRightArm.render(0.0625F);
        bipedRightArmwear.render(0.0625F);
    }

    /** The first-person left arm with its sleeve. */
    public void renderLeftArm() {
        bipedLeftArm.render(0.0625F);
        bipedLeftArmwear.render(0.0625F);
    }

    private static void copyPose(ModelRenderer from, ModelRenderer to) {
        to.rotateAngleX = from.rotateAngleX;
        to.rotateAngleY = from.rotateAngleY;
        to.rotateAngleZ = from.rotateAngleZ;
        to.rotationPointX = from.rotationPointX;
        to.rotationPointY = from.rotationPointY;
        to.rotationPointZ = from.rotationPointZ;
    }
}
