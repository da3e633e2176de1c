/*
 * Stand-in for the game: what the crosshair points at: a block (with the side hit), an entity, or
 * nothing.
 */
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class MovingObjectPosition {
    public enum MovingObjectType {
        MISS, BLOCK, ENTITY
    }

    private BlockPos blockPos;
    public MovingObjectType typeOfHit;
    public EnumFacing sideHit;
    public Vec3 hitVec;
    public Entity entityHit;

    public MovingObjectPosition(Vec3 hitVec, EnumFacing side, BlockPos pos) {
        this(MovingObjectType.BLOCK, hitVec, side, pos);
    }

    public MovingObjectPosition(MovingObjectType type, Vec3 hitVec, EnumFacing side, BlockPos pos) {
        this.typeOfHit = type;
        this.hitVec = hitVec;
        this.sideHit = side;
        this.blockPos = pos;
    }

    public MovingObjectPosition(Entity entity, Vec3 hitVec) {
        this.typeOfHit = MovingObjectType.ENTITY;
        this.entityHit = entity;
        this.hitVec = hitVec;
    }

    public BlockPos getBlockPos() { return blockPos; }

    @Override
    public String toString() {
        return "HitResult{type=" + typeOfHit + ", blockpos=" + blockPos + ", f=" + sideHit + ", pos=" + hitVec + ", entity=" + entityHit + "}";
    }
}
