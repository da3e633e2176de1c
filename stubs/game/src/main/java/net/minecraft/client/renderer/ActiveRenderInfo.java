/*
 * Stand-in for the game: where the camera is this frame, relative to the view entity's
 * (interpolated) feet; EntityRenderer sets it before the world is drawn.
 */
package net.minecraft.client.renderer;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public final class ActiveRenderInfo {
    private static Vec3 position = new Vec3(0, 0, 0);

    private ActiveRenderInfo() {
    }

    public static Vec3 getPosition() { return position; }

    /** The block the camera is inside (air above the ground). */
    public static Block getBlockAtEntityViewpoint(World world, Entity entity, float partialTicks) {
        Vec3 eyes = entity.getPositionEyes(partialTicks);
        return world.getBlockState(new BlockPos(eyes.xCoord, eyes.yCoord, eyes.zCoord)).getBlock();
    }

    static void setPosition(Vec3 offset) { position = offset; }
}
