/*
 * Stand-in for the game: what the player may do (flying) and how fast.
 */
package net.minecraft.entity.player;

public class PlayerCapabilities {
    public boolean disableDamage;
    public boolean isFlying;
    public boolean allowFlying = true;
    public boolean isCreativeMode;
    private float flySpeed = 0.05F;
    private float walkSpeed = 0.1F;

    public float getFlySpeed() { return flySpeed; }

    public void setFlySpeed(float speed) { this.flySpeed = speed; }

    public float getWalkSpeed() { return walkSpeed; }
}
