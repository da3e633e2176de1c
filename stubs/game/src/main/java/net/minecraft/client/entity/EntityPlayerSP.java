/*
 * Stand-in for the game: the local player. Each tick it moves from the movement key bindings
 * (walk, sprint, sneak, jump; up and down while flying) in the direction it faces.
 */
package net.minecraft.client.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;

public class EntityPlayerSP extends AbstractClientPlayer {
    protected Minecraft mc;
    /** The connection the player plays over. */
    public NetHandlerPlayClient sendQueue;
    private boolean sprinting;
    private boolean sneaking;

    public EntityPlayerSP(Minecraft mc, World world, String name) {
        super(world, name);
        this.mc = mc;
    }

    /**
     * Sends a chat line or command to the server. The stand-in's server answers a chat line by
     * sending it back to everyone as "<name> text"; commands are only logged.
     */
    public void sendChatMessage(String message) {
        System.out.println("[SEND] " + message);
        if (!message.startsWith("/")) {
            mc.addScheduledTask(() -> mc.ingameGUI.getChatGUI().printChatMessage(
                    new ChatComponentText("<" + getName() + "> " + message)));
        }
    }

    public boolean isSprinting() { return sprinting; }

    /** The sprint boost of the movement speed, as the game's modifier. */
    private static final java.util.UUID SPRINTING_SPEED_BOOST = java.util.UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
        net.minecraft.entity.ai.attributes.IAttributeInstance speed =
                getEntityAttribute(net.minecraft.entity.SharedMonsterAttributes.movementSpeed);
        net.minecraft.entity.ai.attributes.AttributeModifier boost = speed.getModifier(SPRINTING_SPEED_BOOST);
        if (boost != null) speed.removeModifier(boost);
        if (sprinting) {
            speed.applyModifier(new net.minecraft.entity.ai.attributes.AttributeModifier(SPRINTING_SPEED_BOOST,
                    "Sprinting speed boost", 0.3, 2));
        }
    }

    public boolean isSneaking() { return sneaking; }

    @Override
    public void onLivingUpdate() {
        GameSettings settings = mc.gameSettings;
        // Keys count only while the game has the input (no screen open).
        boolean input = mc.currentScreen == null;
        float forward = 0, strafe = 0;
        if (input && settings.keyBindForward.isKeyDown()) forward++;
        if (input && settings.keyBindBack.isKeyDown()) forward--;
        if (input && settings.keyBindLeft.isKeyDown()) strafe++;
        if (input && settings.keyBindRight.isKeyDown()) strafe--;
        sneaking = input && settings.keyBindSneak.isKeyDown();
        if (forward <= 0 || sneaking) {
            if (sprinting) setSprinting(false);
        } else if (input && settings.keyBindSprint.isKeyDown() && !sprinting) {
            setSprinting(true);
        }
        // Walking speed follows the movement speed attribute (sprinting, speed effects).
        double walk = 0.215 * getEntityAttribute(net.minecraft.entity.SharedMonsterAttributes.movementSpeed).getAttributeValue()
                / capabilities.getWalkSpeed();
        double speed = capabilities.isFlying ? capabilities.getFlySpeed() * 10 : walk;
        if (sprinting && capabilities.isFlying) speed *= 1.3;
        if (sneaking && !capabilities.isFlying) speed *= 0.3;
        double length = Math.sqrt(forward * forward + strafe * strafe);
        if (length > 0) {
            forward /= length;
            strafe /= length;
        }
        double yaw = Math.toRadians(rotationYaw);
        double dx = (strafe * Math.cos(yaw) - forward * Math.sin(yaw)) * speed;
        double dz = (forward * Math.cos(yaw) + strafe * Math.sin(yaw)) * speed;
        boolean jump = input && settings.keyBindJump.isKeyDown();
        if (capabilities.isFlying) {
            motionY = (jump ? 0.375 : 0) - (sneaking ? 0.375 : 0);
        } else {
            if (jump && onGround) motionY = 0.42;
            else motionY = (motionY - 0.08) * 0.98;
        }
        moveEntity(dx, motionY, dz);
        if (onGround) capabilities.isFlying = false;
        // Fell off the edge of the world: back to the spawn point.
        if (posY < -32) setPositionAndRotation(0.5, World.GROUND + 1, 0.5, rotationYaw, rotationPitch);
    }

    @Override
    public void onCriticalHit(net.minecraft.entity.Entity target) {
        mc.effectRenderer.emitParticleAtEntity(target, 9);
    }

    @Override
    public void onEnchantmentCritical(net.minecraft.entity.Entity target) {
        mc.effectRenderer.emitParticleAtEntity(target, 10);
    }
}
