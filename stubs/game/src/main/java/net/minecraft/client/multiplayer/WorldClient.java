/*
 * Stand-in for the game: the client-side world.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class WorldClient extends World {
    public void tick() {
        updateEntities();
    }

    /** A sound at a place in the world, heard through the game's sound handler. */
    @Override
    public void playSound(double x, double y, double z, String soundName, float volume, float pitch) {
        Minecraft mc = Minecraft.getMinecraft();
        if (mc == null || mc.getSoundHandler() == null) return;
        mc.getSoundHandler().playSound(new PositionedSoundRecord(new ResourceLocation(soundName), volume, pitch,
                (float) x, (float) y, (float) z));
    }

    /** A particle at a place, through the game's effect renderer. */
    @Override
    public void spawnParticle(int particleId, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            int... parameters) {
        Minecraft.getMinecraft().effectRenderer.spawnEffectParticle(particleId, x, y, z, xSpeed, ySpeed, zSpeed, parameters);
    }
}
