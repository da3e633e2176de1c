/*
 * Stand-in for the game: the base of everything that moves in the world of Minecraft 1.8.9, with
 * its position, previous position (for drawing between ticks), motion and view angles, its box
 * (width by height, standing on its position) and an optional custom name.
 */
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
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
    public float width = 0.6F;
    /** Where the entity was at the start of the tick; the world's entity renderers interpolate from it. */
    public double lastTickPosX, lastTickPosY, lastTickPosZ;
    public boolean isDead;
    /** The entity riding this one and the one this one rides, or null. */
    public Entity riddenByEntity;
    public Entity ridingEntity;
    protected UUID entityUniqueID = UUID.randomUUID();
    private static int nextEntityID;
    private int entityId = nextEntityID++;
    /** Moves through blocks (the replay camera). */
    public boolean noClip;
    private String customNameTag = "";
    private boolean invisible;
    protected final DataWatcher dataWatcher = new DataWatcher(this);

    protected Entity(World world) {
        this.worldObj = world;
    }

    public UUID getUniqueID() { return entityUniqueID; }

    public DataWatcher getDataWatcher() { return dataWatcher; }

    /** A watched value came from the server. */
    public void onDataWatcherUpdate(int dataID) {
    }

    public String getName() { return "entity." + getClass().getSimpleName() + ".name"; }

    public BlockPos getPosition() { return new BlockPos(posX, posY + 0.5, posZ); }

    public float getEyeHeight() { return height * 0.85F; }

    /** Whether the entity is on fire; nothing in the stand-in's world burns. */
    public boolean isBurning() { return false; }

    public int getEntityId() { return entityId; }

    public void setEntityId(int id) { entityId = id; }

    /** The motion the server sets. */
    public void setVelocity(double x, double y, double z) {
        motionX = x;
        motionY = y;
        motionZ = z;
    }

    public AxisAlignedBB getEntityBoundingBox() {
        return new AxisAlignedBB(posX - width / 2, posY, posZ - width / 2, posX + width / 2, posY + height, posZ + width / 2);
    }

    /** Drawn when within 64 blocks (times the box size) of the viewer. */
    public boolean isInRangeToRender3d(double x, double y, double z) {
        double dx = posX - x, dy = posY - y, dz = posZ - z;
        return isInRangeToRenderDist(dx * dx + dy * dy + dz * dz);
    }

    public boolean isInRangeToRenderDist(double distanceSq) {
        double size = Math.max(1.0, (width + height) / 2) * 64;
        return distanceSq < size * size;
    }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isInvisibleToPlayer(EntityPlayer player) { return isInvisible(); }

    public boolean isSneaking() { return false; }

    public boolean isSprinting() { return false; }

    public float getDistanceToEntity(Entity other) { return (float) Math.sqrt(getDistanceSqToEntity(other)); }

    public double getDistanceSqToEntity(Entity other) {
        double dx = posX - other.posX, dy = posY - other.posY, dz = posZ - other.posZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLook(float partialTicks) {
        float pitch = prevRotationPitch + (rotationPitch - prevRotationPitch) * partialTicks;
        float yaw = prevRotationYaw + (rotationYaw - prevRotationYaw) * partialTicks;
        float cosYaw = MathHelper.cos(-yaw * 0.017453292F - (float) Math.PI);
        float sinYaw = MathHelper.sin(-yaw * 0.017453292F - (float) Math.PI);
        float cosPitch = -MathHelper.cos(-pitch * 0.017453292F);
        float sinPitch = MathHelper.sin(-pitch * 0.017453292F);
        return new Vec3(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch);
    }

    public Vec3 getLookVec() { return getLook(1F); }

    public Vec3 getPositionEyes(float partialTicks) {
        return new Vec3(prevPosX + (posX - prevPosX) * partialTicks, prevPosY + (posY - prevPosY) * partialTicks + getEyeHeight(),
                prevPosZ + (posZ - prevPosZ) * partialTicks);
    }

    /** The block the entity looks at within the distance, or null. */
    public MovingObjectPosition rayTrace(double distance, float partialTicks) {
        Vec3 eyes = getPositionEyes(partialTicks);
        Vec3 look = getLook(partialTicks);
        return worldObj.rayTraceBlocks(eyes, eyes.addVector(look.xCoord * distance, look.yCoord * distance,
                look.zCoord * distance), false, false, true);
    }

    public Vec3 getPositionVector() { return new Vec3(posX, posY, posZ); }

    public String getCustomNameTag() { return customNameTag; }

    public void setCustomNameTag(String name) { this.customNameTag = name == null ? "" : name; }

    public boolean hasCustomName() { return !customNameTag.isEmpty(); }

    /** The custom name if there is one, else the name. */
    public IChatComponent getDisplayName() { return new ChatComponentText(hasCustomName() ? customNameTag : getName()); }

    public void setDead() { isDead = true; }

    public void setPosition(double x, double y, double z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void setPositionAndRotation(double x, double y, double z, float yaw, float pitch) {
        lastTickPosX = x;
        lastTickPosY = y;
        lastTickPosZ = z;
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
        lastTickPosX = posX;
        lastTickPosY = posY;
        lastTickPosZ = posZ;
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
        if (noClip) {
            posY += y;
            return;
        }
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
