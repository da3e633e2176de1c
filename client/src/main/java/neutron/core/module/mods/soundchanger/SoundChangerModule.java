/*
 * Sound Changer: scales the volume of game sounds by group. The sound manager's volume hook hands
 * soundVolume() the volume vanilla computed for a sound (already including the game's category
 * slider); the module looks up the sound's event name, picks its group slider and returns the
 * scaled volume. Sounds it changed are remembered, so that turning the module off puts the ones
 * still playing back to the volume the game computes for them.
 */
package neutron.core.module.mods.soundchanger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

public final class SoundChangerModule extends Module {

    /** What the module needs from the game's sound manager. */
    public interface VolumeAccess {
        /** The sound's event name, for example "minecraft:mob.zombie.say"; null when it has none. */
        String soundEvent(Object sound);

        /** The game's own slider value for a sound category. */
        float categoryVolume(Object manager, Object category);

        /** Sets each still playing sound back to the volume the manager computes for it. */
        void restoreVolumes(Object manager, Map<Object, Object> categories);
    }

    /**
     * The groups, each with the event-name prefixes it covers (after the namespace). The first
     * group whose prefix matches wins, so "ambient.weather" is checked before "ambient".
     */
    enum Group {
        MUSIC("Music", "music."),
        RECORDS("Records", "records."),
        NOTE_BLOCKS("Note Blocks", "note."),
        WEATHER("Weather", "ambient.weather."),
        AMBIENT("Ambient", "ambient."),
        BLOCKS("Blocks", "dig.", "step.", "tile.", "liquid.", "fire.", "portal.", "minecart."),
        MOBS("Mobs", "mob."),
        PLAYERS("Players", "game.", "damage."),
        OTHER("Other");

        final String label;
        final String[] prefixes;

        Group(String label, String... prefixes) {
            this.label = label;
            this.prefixes = prefixes;
        }
    }

    private final VolumeAccess access;
    private final Map<Group, NumberSetting> volumes = new LinkedHashMap<>();
    /** Sounds this module changed, with their categories; weak so finished sounds drop out. */
    private final Map<Object, Object> changed = new WeakHashMap<>();

    public SoundChangerModule(GameAccess game, VolumeAccess access) {
        super(game, "Sound Changer", "Change the volume of groups of game sounds", Category.MISC);
        this.access = access;
        for (Group group : Group.values()) {
            volumes.put(group, register(new NumberSetting(group.label, 0D, 200D, 5D, 100D)));
        }
    }

    /**
     * The group of an event name. The namespace ("minecraft:") is ignored; a null or unknown name
     * is OTHER.
     */
    static Group group(String event) {
        if (event == null) return Group.OTHER;
        String path = event.substring(event.indexOf(':') + 1);
        for (Group group : Group.values()) {
            for (String prefix : group.prefixes) {
                if (path.startsWith(prefix)) return group;
            }
        }
        return Group.OTHER;
    }

    /**
     * Vanilla's volume scaled by a percentage, kept within 0..1 as the game's own volume is. A
     * muted category (slider at zero) stays silent whatever the percentage.
     */
    static float scaled(float vanilla, float categoryVolume, double percent) {
        if (categoryVolume <= 0F) return 0F;
        return (float) Math.max(0D, Math.min(1D, vanilla * percent / 100D));
    }

    /**
     * Called for every volume the sound manager computes, also while the module is off: then the
     * sounds it changed are restored once and vanilla's volume is returned.
     */
    public float soundVolume(float vanilla, Object manager, Object sound, Object category) {
        if (!isEnabled()) {
            if (!changed.isEmpty()) {
                Map<Object, Object> restore = new LinkedHashMap<>(changed);
                changed.clear();
                access.restoreVolumes(manager, restore);
            }
            return vanilla;
        }
        double percent = volumes.get(group(access.soundEvent(sound))).getDouble();
        if (percent == 100D) return vanilla;
        changed.put(sound, category);
        return scaled(vanilla, access.categoryVolume(manager, category), percent);
    }
}
