/*
 * Stand-in for the game: the ways an item is shown (in the hand, on the ground, in the GUI).
 */
package net.minecraft.client.renderer.block.model;

public class ItemCameraTransforms {
    /** On the ground (dropped items). */
    public final ItemTransformVec3f ground;

    public ItemCameraTransforms() {
        this(ItemTransformVec3f.DEFAULT);
    }

    public ItemCameraTransforms(ItemTransformVec3f ground) {
        this.ground = ground;
    }

    public enum TransformType {
        NONE, THIRD_PERSON, FIRST_PERSON, HEAD, GUI, GROUND, FIXED
    }
}
