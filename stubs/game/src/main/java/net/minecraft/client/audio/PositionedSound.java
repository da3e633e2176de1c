/*
 * Stand-in for the game: the plain fields behind a sound of Minecraft 1.8.9.
 */
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public abstract class PositionedSound implements ISound {
    protected final ResourceLocation positionedSoundLocation;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected float xPosF;
    protected float yPosF;
    protected float zPosF;
    protected boolean repeat;
    protected int repeatDelay;
    protected ISound.AttenuationType attenuationType = ISound.AttenuationType.LINEAR;

    protected PositionedSound(ResourceLocation soundResource) {
        this.positionedSoundLocation = soundResource;
    }

    @Override public ResourceLocation getSoundLocation() { return positionedSoundLocation; }

    @Override public boolean canRepeat() { return repeat; }

    @Override public int getRepeatDelay() { return repeatDelay; }

    @Override public float getVolume() { return volume; }

    @Override public float getPitch() { return pitch; }

    @Override public float getXPosF() { return xPosF; }

    @Override public float getYPosF() { return yPosF; }

    @Override public float getZPosF() { return zPosF; }

    @Override public ISound.AttenuationType getAttenuationType() { return attenuationType; }
}
