/*
 * Stand-in for the game: the ways an item is shown (in the hand, on the ground, in the GUI).
 */
package net.minecraft.client.renderer.block.model;

public class ItemCameraTransforms {
    public enum TransformType {
        NONE, THIRD_PERSON, FIRST_PERSON, HEAD, GUI, GROUND, FIXED
    }
}
