/*
 * Stand-in for the game: a sound of Minecraft 1.8.9 as the sound handler plays it: its event
 * (e.g. minecraft:mob.zombie.hurt), volume, pitch, position and whether it fades with distance.
 */
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public interface ISound {
    ResourceLocation getSoundLocation();

    boolean canRepeat();

    int getRepeatDelay();

    float getVolume();

    float getPitch();

    float getXPosF();

    float getYPosF();

    float getZPosF();

    ISound.AttenuationType getAttenuationType();

    /** NONE: heard the same everywhere (menus, the UI); LINEAR: fades with distance. */
    enum AttenuationType {
        NONE(0),
        LINEAR(2);

        private final int type;

        AttenuationType(int type) { this.type = type; }

        public int getTypeInt() { return type; }
    }
}
