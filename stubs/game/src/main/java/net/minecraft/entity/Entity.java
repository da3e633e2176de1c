/*
 * Stand-in for the game: the base of everything that moves in the world of Minecraft 1.8.9, with
 * its position, previous position (for drawing between ticks), motion and view angles.
 */
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.util.BlockPos;
import net.minecraft.world.World;

public abstract class Entity {
    public World worldObj;
    public double prevPosX, prevPosY, prevPosZ;
    public double posX, posY, posZ;
    public double motionX, motionY, motionZ;
    public float rotationYaw, rotationPitch;
    public float prevRotationYaw, prevRotationPitch;
    public boolean onGround;
    public int ticksExisted;
    public float height = 1.8F;
    protected UUID entityUniqueID = UUID.randomUUID();

    protected Entity(World world) {
        this.worldObj = world;
    }

    public UUID getUniqueID() { return entityUniqueID; }

    public String getName() { return "entity." + getClass().getSimpleName() + ".name"; }

    public BlockPos getPosition() { return new BlockPos(posX, posY + 0.5, posZ); }

    public float getEyeHeight() { return height * 0.85F; }

    public void setPositionAndRotation(double x, double y, double z, float yaw, float pitch) {
        prevPosX = posX = x;
        prevPosY = posY = y;
        prevPosZ = posZ = z;
        prevRotationYaw = rotationYaw = yaw;
        prevRotationPitch = rotationPitch = pitch;
    }

    /** Turns by mouse deltas, as the game does: 0.15 degrees per unit, pitch kept within +-90. */
    public void setAngles(float yaw, float pitch) {
        rotationYaw += yaw * 0.15F;
        rotationPitch = Math.max(-90F, Math.min(90F, rotationPitch - pitch * 0.15F));
    }

    /** One tick: remembers where the entity was, for drawing between ticks. */
    public void onUpdate() {
        prevPosX = posX;
        prevPosY = posY;
        prevPosZ = posZ;
        prevRotationYaw = rotationYaw;
        prevRotationPitch = rotationPitch;
    }

    /** Moves by the given amounts; the feet stop on top of the ground. */
    public void moveEntity(double x, double y, double z) {
        posX += x;
        posZ += z;
        double floor = World.GROUND + 1;
        boolean overGround = Math.abs(posX) <= World.RADIUS + 0.5 && Math.abs(posZ) <= World.RADIUS + 0.5;
        if (overGround && posY >= floor && posY + y < floor) {
            posY = floor;
            motionY = 0;
            onGround = true;
        } else {
            posY += y;
            onGround = overGround && posY == floor;
        }
    }
}
