/*
 * Stand-in for the game: the sound file a sound event picked, with that file's own pitch and
 * volume (the stand-in has no sound files; every event has one entry at 1.0).
 */
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class SoundPoolEntry {
    private final ResourceLocation location;
    private double pitch;
    private double volume;
    private final boolean streamingSound;

    public SoundPoolEntry(ResourceLocation location, double pitch, double volume, boolean streaming) {
        this.location = location;
        this.pitch = pitch;
        this.volume = volume;
        this.streamingSound = streaming;
    }

    public ResourceLocation getSoundPoolEntryLocation() { return location; }

    public double getPitch() { return pitch; }

    public double getVolume() { return volume; }

    public boolean isStreamingSound() { return streamingSound; }
}
