/*
 * Stand-in for the game: the sound manager of Minecraft 1.8.9. It gives each played sound a
 * source id in the sound system, keeps the sound, its pool entry and its category while it plays,
 * works out its volume from the sound, the entry and the category's slider (getNormalizedVolume),
 * and updates the volumes every tick and when a slider moves. The sound system stands in for
 * paulscode's: a source is a short plain tone through javax.sound, silent where the machine has
 * no sound device, and it plays for as long as the tone lasts.
 */
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.player.EntityPlayer;

public class SoundManager {
    private final SoundHandler sndHandler;
    private final GameSettings options;
    private SoundManager.SoundSystemStarterThread sndSystem;
    private boolean loaded;
    private int playTime;
    private final Map<String, ISound> playingSounds = new HashMap<>();
    /** The same pairs as playingSounds, from sound to source id. */
    private final Map<ISound, String> invPlayingSounds = new HashMap<>();
    private final Map<ISound, SoundPoolEntry> playingSoundPoolEntries = new HashMap<>();
    private final Map<SoundCategory, List<String>> categorySounds = new HashMap<>();
    private final Map<String, Integer> playingSoundsStopTime = new HashMap<>();

    public SoundManager(SoundHandler handler, GameSettings settings) {
        this.sndHandler = handler;
        this.options = settings;
        for (SoundCategory category : SoundCategory.values()) categorySounds.put(category, new ArrayList<>());
    }

    /** Starts the sound system. */
    public void reloadSoundSystem() {
        unloadSoundSystem();
        sndSystem = new SoundManager.SoundSystemStarterThread();
        sndSystem.setMasterVolume(options.getSoundLevel(SoundCategory.MASTER));
        loaded = true;
    }

    public void unloadSoundSystem() {
        if (loaded) {
            stopAllSounds();
            sndSystem.cleanup();
            loaded = false;
        }
    }

    public void stopAllSounds() {
        if (!loaded) return;
        for (String id : playingSounds.keySet()) sndSystem.stop(id);
        playingSounds.clear();
        invPlayingSounds.clear();
        playingSoundPoolEntries.clear();
        playingSoundsStopTime.clear();
        for (List<String> ids : categorySounds.values()) ids.clear();
    }

    /** Where the listener's ears are, for how loud a placed sound is. */
    public void setListener(EntityPlayer player, float partialTicks) {
        if (!loaded || player == null) return;
        double x = player.prevPosX + (player.posX - player.prevPosX) * partialTicks;
        double y = player.prevPosY + (player.posY - player.prevPosY) * partialTicks + player.getEyeHeight();
        double z = player.prevPosZ + (player.posZ - player.prevPosZ) * partialTicks;
        sndSystem.setListenerPosition((float) x, (float) y, (float) z);
    }

    /** Once a tick: the volumes follow the sliders, and finished sounds are dropped. */
    public void updateAllSounds() {
        ++playTime;
        if (!loaded) return;
        for (Map.Entry<String, ISound> playing : new ArrayList<>(playingSounds.entrySet())) {
            String id = playing.getKey();
            ISound sound = playing.getValue();
            SoundCategory category = sndHandler.getSoundCategory(sound.getSoundLocation());
            float volume = this.getNormalizedVolume(sound, playingSoundPoolEntries.get(sound), category);
            sndSystem.setVolume(id, volume);
            if (!sndSystem.playing(id) && playingSoundsStopTime.get(id) <= playTime) {
                sndSystem.removeSource(id);
                playingSounds.remove(id);
                invPlayingSounds.remove(sound);
                playingSoundPoolEntries.remove(sound);
                playingSoundsStopTime.remove(id);
                categorySounds.get(category).remove(id);
            }
        }
    }

    public boolean isSoundPlaying(ISound sound) {
        if (!loaded) return false;
        String id = invPlayingSounds.get(sound);
        return id != null && (sndSystem.playing(id) || playingSoundsStopTime.containsKey(id)
                && playingSoundsStopTime.get(id) > playTime);
    }

    public void stopSound(ISound sound) {
        if (!loaded) return;
        String id = invPlayingSounds.get(sound);
        if (id != null) sndSystem.stop(id);
    }

    public void playSound(ISound sound) {
        if (!loaded) return;
        if (sndSystem.getMasterVolume() <= 0.0F) return;
        SoundCategory category = sndHandler.getSoundCategory(sound.getSoundLocation());
        SoundPoolEntry entry = new SoundPoolEntry(sound.getSoundLocation(), 1.0, 1.0, false);
        float volume = this.getNormalizedVolume(sound, entry, category);
        float pitch = (float) clamp(sound.getPitch() * entry.getPitch(), 0.5, 2.0);
        if (volume <= 0.0F) return;
        String id = UUID.randomUUID().toString();
        boolean placed = sound.getAttenuationType() != ISound.AttenuationType.NONE;
        sndSystem.newSource(id, placed, sound.getXPosF(), sound.getYPosF(), sound.getZPosF());
        sndSystem.setPitch(id, pitch);
        sndSystem.setVolume(id, volume);
        sndSystem.play(id);
        playingSoundsStopTime.put(id, playTime + 20);
        playingSounds.put(id, sound);
        invPlayingSounds.put(sound, id);
        playingSoundPoolEntries.put(sound, entry);
        categorySounds.get(category).add(id);
        System.out.printf(java.util.Locale.ROOT, "[SOUND] %s volume %.2f pitch %.2f%s%n", sound.getSoundLocation(),
                volume, pitch, placed ? String.format(java.util.Locale.ROOT, " at %.1f %.1f %.1f",
                        sound.getXPosF(), sound.getYPosF(), sound.getZPosF()) : "");
    }

    /** The sound's volume times its entry's, times its category's slider; 0 to 1. */
    private float getNormalizedVolume(ISound sound, SoundPoolEntry entry, SoundCategory category) {
        double entryVolume = entry == null ? 1.0 : entry.getVolume();
        return (float) clamp(sound.getVolume() * entryVolume * getSoundCategoryVolume(category), 0.0, 1.0);
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }

    /** A category's slider; MASTER counts once, in the sound system's master volume. */
    private float getSoundCategoryVolume(SoundCategory category) {
        return category != null && category != SoundCategory.MASTER ? options.getSoundLevel(category) : 1.0F;
    }

    /** A slider moved: MASTER sets the master volume, others the volume of their playing sounds. */
    public void setSoundCategoryVolume(SoundCategory category, float volume) {
        if (!loaded) return;
        if (category == SoundCategory.MASTER) {
            sndSystem.setMasterVolume(volume);
            return;
        }
        for (String id : new ArrayList<>(categorySounds.get(category))) {
            ISound sound = playingSounds.get(id);
            float normalized = this.getNormalizedVolume(sound, playingSoundPoolEntries.get(sound), category);
            if (normalized <= 0.0F) this.stopSound(sound);
            else sndSystem.setVolume(id, normalized);
        }
    }

    /**
     * The sound system's sources: each plays a short tone (pitch 1 is A4) on a thread of its own,
     * as loud as its volume, the master volume and, for a placed source, its distance to the
     * listener (silent beyond 16 blocks) make it. Without a sound device it stays silent.
     */
    public static class SoundSystemStarterThread {
        private static final float TONE_SECONDS = 0.3F;
        private static final float RATE = 22050F;
        private static boolean deviceMissing;
        private final Map<String, Source> sources = new HashMap<>();
        private volatile float masterVolume = 1.0F;
        private volatile float listenerX;
        private volatile float listenerY;
        private volatile float listenerZ;

        private static final class Source {
            final boolean placed;
            final float x;
            final float y;
            final float z;
            volatile float volume;
            volatile float pitch = 1.0F;
            volatile boolean stopped;
            volatile long endMillis;

            Source(boolean placed, float x, float y, float z) {
                this.placed = placed;
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }

        public void newSource(String id, boolean placed, float x, float y, float z) {
            sources.put(id, new Source(placed, x, y, z));
        }

        public void setPitch(String id, float pitch) {
            Source source = sources.get(id);
            if (source != null) source.pitch = pitch;
        }

        public void setVolume(String id, float volume) {
            Source source = sources.get(id);
            if (source != null) source.volume = volume;
        }

        /** The volume a source was last given, or -1 for none. */
        public float getVolume(String id) {
            Source source = sources.get(id);
            return source == null ? -1F : source.volume;
        }

        public void setMasterVolume(float volume) { masterVolume = volume; }

        public float getMasterVolume() { return masterVolume; }

        public void setListenerPosition(float x, float y, float z) {
            listenerX = x;
            listenerY = y;
            listenerZ = z;
        }

        public boolean playing(String id) {
            Source source = sources.get(id);
            return source != null && !source.stopped && System.currentTimeMillis() < source.endMillis;
        }

        public void stop(String id) {
            Source source = sources.get(id);
            if (source != null) source.stopped = true;
        }

        public void removeSource(String id) {
            stop(id);
            sources.remove(id);
        }

        public void cleanup() {
            for (Source source : sources.values()) source.stopped = true;
            sources.clear();
        }

        public void play(String id) {
            Source source = sources.get(id);
            if (source == null) return;
            source.endMillis = System.currentTimeMillis() + (long) (TONE_SECONDS * 1000);
            if (deviceMissing) return;
            Thread tone = new Thread(() -> tone(source), "stand-in sound");
            tone.setDaemon(true);
            tone.start();
        }

        private float gain(Source source) {
            float gain = source.volume * masterVolume;
            if (source.placed) {
                double distance = Math.sqrt((source.x - listenerX) * (source.x - listenerX)
                        + (source.y - listenerY) * (source.y - listenerY) + (source.z - listenerZ) * (source.z - listenerZ));
                gain *= (float) Math.max(0.0, 1.0 - distance / 16.0);
            }
            return Math.max(0F, Math.min(1F, gain));
        }

        /** Writes the tone in 10 ms pieces, so a changed volume or a stop is heard at once. */
        private void tone(Source source) {
            AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                int total = (int) (RATE * TONE_SECONDS);
                int piece = (int) (RATE / 100);
                byte[] buffer = new byte[piece * 2];
                double frequency = 440.0 * source.pitch;
                for (int start = 0; start < total && !source.stopped; start += piece) {
                    float gain = gain(source) * 0.3F;
                    for (int i = 0; i < piece; i++) {
                        int n = start + i;
                        double fade = Math.min(1.0, (total - n) / (RATE * 0.05));
                        short sample = (short) (Math.sin(2 * Math.PI * frequency * n / RATE) * gain * fade * Short.MAX_VALUE);
                        buffer[2 * i] = (byte) sample;
                        buffer[2 * i + 1] = (byte) (sample >> 8);
                    }
                    line.write(buffer, 0, buffer.length);
                }
                line.drain();
            } catch (Exception | LinkageError unavailable) {
                if (!deviceMissing) System.out.println("Sound device unavailable, sounds are silent: " + unavailable);
                deviceMissing = true;
            }
        }
    }
}
