/*
 * Stand-in for the game: what the camera can see, for leaving out what is out of view.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.util.AxisAlignedBB;

public interface ICamera {
    boolean isBoundingBoxInFrustum(AxisAlignedBB box);
}
