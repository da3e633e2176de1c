/*
 * Stand-in for the game: how a model is moved and scaled in one way of showing it (on the ground, ...).
 */
package net.minecraft.client.renderer.block.model;

import org.lwjgl.util.vector.Vector3f;

public class ItemTransformVec3f {
    public static final ItemTransformVec3f DEFAULT = new ItemTransformVec3f(new Vector3f(), new Vector3f(1F, 1F, 1F));
    public final Vector3f rotation = new Vector3f();
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransformVec3f(Vector3f translation, Vector3f scale) {
        this.translation = translation;
        this.scale = scale;
    }
}
