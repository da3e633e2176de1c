/*
 * Stand-in for the game: the model a living-entity renderer poses and draws every frame, its
 * parts textured from one texture of textureWidth by textureHeight pixels.
 */
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public abstract class ModelBase {
    public int textureWidth = 64;
    public int textureHeight = 32;

    /** Poses the parts for the entity: limbs from the walk, the head from the view. None by default. */
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale, Entity entity) {
    }

    /** Poses the model and draws its parts, one pixel being scale long. Nothing by default. */
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale) {
    }
}
