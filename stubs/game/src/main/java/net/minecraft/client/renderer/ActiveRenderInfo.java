/*
 * Stand-in for the game: where the camera is this frame, relative to the view entity's
 * (interpolated) feet; EntityRenderer updates it once the camera is set up, before the world is
 * drawn.
 */
package net.minecraft.client.renderer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

public final class ActiveRenderInfo {
    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);
    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer OBJECTCOORDS = BufferUtils.createFloatBuffer(3);
    private static Vec3 position = new Vec3(0, 0, 0);
    private static float rotationX;
    private static float rotationXZ;
    private static float rotationZ;
    private static float rotationYZ;
    private static float rotationXY;

    private ActiveRenderInfo() {
    }

    public static Vec3 getPosition() { return position; }

    public static float getRotationX() { return rotationX; }

    public static float getRotationXZ() { return rotationXZ; }

    public static float getRotationZ() { return rotationZ; }

    public static float getRotationYZ() { return rotationYZ; }

    public static float getRotationXY() { return rotationXY; }

    /** The block the camera is inside (air above the ground). */
    public static Block getBlockAtEntityViewpoint(World world, Entity entity, float partialTicks) {
        Vec3 eyes = entity.getPositionEyes(partialTicks);
        return world.getBlockState(new BlockPos(eyes.xCoord, eyes.yCoord, eyes.zCoord)).getBlock();
    }

    /**
     * Finds the camera from the GL matrices: the near plane's middle, unprojected; and the axes
     * that particle billboards are drawn along so they face the camera, from the player's view
     * angles (turned round for the front view).
     */
    public static void updateRenderInfo(EntityPlayer player, boolean reversed) {
        float yaw = player.rotationYaw * (float) Math.PI / 180F, pitch = player.rotationPitch * (float) Math.PI / 180F;
        float turn = reversed ? -1F : 1F;
        rotationX = MathHelper.cos(yaw) * turn;
        rotationZ = MathHelper.sin(yaw) * turn;
        rotationYZ = -rotationZ * MathHelper.sin(pitch);
        rotationXY = rotationX * MathHelper.sin(pitch);
        rotationXZ = MathHelper.cos(pitch);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);
        GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);
        GLU.gluUnProject((VIEWPORT.get(0) + VIEWPORT.get(2)) / 2F, (VIEWPORT.get(1) + VIEWPORT.get(3)) / 2F, 0,
                MODELVIEW, PROJECTION, VIEWPORT, OBJECTCOORDS);
        position = new Vec3(OBJECTCOORDS.get(0), OBJECTCOORDS.get(1), OBJECTCOORDS.get(2));
    }
}
