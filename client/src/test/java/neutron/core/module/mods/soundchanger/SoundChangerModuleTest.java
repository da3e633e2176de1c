/*
 * Tests how SoundChangerModule sorts sound event names into groups and scales a sound's volume by
 * its group's percent setting. It uses a fake that answers event names and category volumes and
 * takes back the changed sounds.
 */
package neutron.core.module.mods.soundchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Volume by sound group, and putting changed sounds back when turned off. */
class SoundChangerModuleTest {

    /** Sounds are their event names here; the category is a plain object. */
    private static final class FakeSounds implements SoundChangerModule.VolumeAccess {
        /**
         * Collects every sound-to-category pair handed to restoreVolumes.
         */
        final Map<Object, Object> restored = new HashMap<>();

        @Override
        public String soundEvent(Object sound) {
            return (String) sound;
        }

        @Override
        public float categoryVolume(Object manager, Object category) {
            // The "muted" category reads as silent, and any other category is full volume.
            return "muted".equals(category) ? 0F : 1F;
        }

        @Override
        public void restoreVolumes(Object manager, Map<Object, Object> categories) {
            restored.putAll(categories);
        }
    }

    @Test
    void eventNamesFallIntoGroups() {
        // The rain event also contains "ambient." yet lands in WEATHER.
        assertEquals(SoundChangerModule.Group.WEATHER, SoundChangerModule.group("minecraft:ambient.weather.rain"));
        assertEquals(SoundChangerModule.Group.AMBIENT, SoundChangerModule.group("minecraft:ambient.cave.cave"));
        assertEquals(SoundChangerModule.Group.MOBS, SoundChangerModule.group("mob.zombie.say"));
        assertEquals(SoundChangerModule.Group.NOTE_BLOCKS, SoundChangerModule.group("minecraft:note.harp"));
        assertEquals(SoundChangerModule.Group.OTHER, SoundChangerModule.group("minecraft:random.explode"));
        assertEquals(SoundChangerModule.Group.OTHER, SoundChangerModule.group(null));
    }

    @Test
    void groupVolumeScalesWhileOnAndChangedSoundsAreRestoredWhenOff() {
        FakeSounds sounds = new FakeSounds();
        SoundChangerModule module = new SoundChangerModule(null, sounds);
        // Settings are percents: Mobs at 50 halves a mob sound, and Music at 200 doubles music.
        module.getSetting("Mobs").fromJson(50);
        module.getSetting("Music").fromJson(200);
        assertEquals(0.8F, module.soundVolume(0.8F, "manager", "mob.cow.say", "neutral"), "off: vanilla");
        module.setEnabled(true);
        // 0.8 × 50% = 0.4.
        assertEquals(0.4F, module.soundVolume(0.8F, "manager", "mob.cow.say", "neutral"), 1e-6F);
        // 0.7 × 200% = 1.4, capped at 1.
        assertEquals(1F, module.soundVolume(0.7F, "manager", "music.game", "music"), "kept within 0..1");
        // The muted category keeps the music sound at 0.
        assertEquals(0F, module.soundVolume(0F, "manager", "music.menu", "muted"));
        assertEquals(0.6F, module.soundVolume(0.6F, "manager", "dig.stone", "block"), "unchanged group");
        module.setEnabled(false);
        assertEquals(0.8F, module.soundVolume(0.8F, "manager", "mob.cow.say", "neutral"));
        // Only sounds from scaled groups are handed back with their categories; dig.stone, whose
        // group was left alone, is not.
        assertEquals(Map.of("mob.cow.say", "neutral", "music.game", "music", "music.menu", "muted"), sounds.restored);
    }
}
