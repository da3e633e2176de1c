/*
 * Stand-in for the game: the sound handler of Minecraft 1.8.9, which the game and the mods play,
 * stop and query sounds through. The stand-in has no sounds.json: an event's category follows
 * from its name (mob.zombie.* hostile, mob.cow.* neutral, dig.* and step.* blocks, ...).
 */
package net.minecraft.client.audio;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

public class SoundHandler {
    private static final String[] NEUTRAL = {"mob.cow", "mob.pig", "mob.sheep", "mob.chicken", "mob.horse",
            "mob.wolf", "mob.cat", "mob.bat", "mob.villager", "game.neutral"};
    private final SoundManager sndManager;

    public SoundHandler(GameSettings settings) {
        this.sndManager = new SoundManager(this, settings);
        this.sndManager.reloadSoundSystem();
    }

    /** The category of a sound event, from the start of its name. */
    public SoundCategory getSoundCategory(ResourceLocation event) {
        String path = event.getResourcePath();
        for (String neutral : NEUTRAL) {
            if (path.startsWith(neutral)) return SoundCategory.ANIMALS;
        }
        if (path.startsWith("mob.") || path.startsWith("game.hostile.")) return SoundCategory.MOBS;
        if (path.startsWith("dig.") || path.startsWith("step.") || path.startsWith("tile.") || path.startsWith("fire.")
                || path.startsWith("game.tnt.")) return SoundCategory.BLOCKS;
        if (path.startsWith("ambient.weather.")) return SoundCategory.WEATHER;
        if (path.startsWith("ambient.")) return SoundCategory.AMBIENT;
        if (path.startsWith("music.")) return SoundCategory.MUSIC;
        if (path.startsWith("records.")) return SoundCategory.RECORDS;
        if (path.startsWith("game.player.") || path.startsWith("random.")) return SoundCategory.PLAYERS;
        return SoundCategory.MASTER;
    }

    public void playSound(ISound sound) { sndManager.playSound(sound); }

    public void stopSound(ISound sound) { sndManager.stopSound(sound); }

    public boolean isSoundPlaying(ISound sound) { return sndManager.isSoundPlaying(sound); }

    public void stopSounds() { sndManager.stopAllSounds(); }

    public void unloadSounds() { sndManager.unloadSoundSystem(); }

    /** Once a tick. */
    public void update() { sndManager.updateAllSounds(); }

    public void setListener(EntityPlayer player, float partialTicks) { sndManager.setListener(player, partialTicks); }

    /** A volume slider moved (GameSettings keeps the value). */
    public void setSoundLevel(SoundCategory category, float volume) {
        if (category == SoundCategory.MASTER && volume <= 0.0F) stopSounds();
        sndManager.setSoundCategoryVolume(category, volume);
    }
}
