/*
 * Stand-in for the game: the model a living-entity renderer poses every frame.
 */
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public abstract class ModelBase {
    /** Poses the parts for the entity: limbs from the walk, the head from the view. None by default. */
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale, Entity entity) {
    }
}
