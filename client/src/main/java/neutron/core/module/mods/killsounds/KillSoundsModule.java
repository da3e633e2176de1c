/*
 * Plays a sound when a living target the local player recently hit dies. recordAttack (melee
 * hook) remembers each struck target with the time; onTick (tick hook) checks the remembered
 * targets and plays the chosen sound once for each that is dying, then forgets it. A target not
 * hit again within the kill window, or gone from the world, is forgotten without a sound. Sounds
 * still playing are stopped when the module turns off.
 */
package neutron.core.module.mods.killsounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;

/** Kill confirmation sound for melee kills. */
public final class KillSoundsModule extends Module {
    /** Sound choices and the game sound events they play. */
    static final String[] SOUNDS = {"Experience", "Level Up", "Pling", "Hit", "Anvil"};
    private static final String[] EVENTS = {"random.orb", "random.levelup", "note.pling",
            "random.successful_hit", "random.anvil_land"};
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;

    private final RenderAccess.KillSounds access;
    private final ModeSetting sound = register(new ModeSetting("Sound", SOUNDS, "Experience"));
    private final NumberSetting volume = register(new NumberSetting("Volume", 0.0, 1.0, 0.05, 1.0));
    private final NumberSetting pitch = register(new NumberSetting("Pitch", 0.5, 2.0, 0.05, 1.0));
    private final NumberSetting window = register(new NumberSetting("Kill Window (s)", 0.5, 10.0, 0.5, 3.0));
    private final Kills kills = new Kills();
    private Object world;

    public KillSoundsModule(GameAccess game, RenderAccess.KillSounds access) {
        super(game, "Kill Sounds", "Plays a sound when a target you hit dies.", Category.MISC);
        this.access = access;
    }

    public void recordAttack(Object attacker, Object target) {
        Object player = access.player();
        Object level = access.world();
        if (player == null || attacker != player || target == player
                || !access.isLivingInWorld(target, level)) return;
        if (level != world) {
            kills.clear();
            world = level;
        }
        kills.hit(target, System.nanoTime());
    }

    @Override public void onTick() {
        long now = System.nanoTime();
        access.pruneSounds(now);
        Object level = access.world();
        if (level != world) {
            kills.clear();
            world = level;
        }
        if (level == null) return;
        long windowNanos = (long) (window.getDouble() * NANOS_PER_SECOND);
        int died = kills.dying(now, windowNanos,
                target -> !access.isLivingInWorld(target, level), access::isDying).size();
        for (int i = 0; i < died; i++) {
            access.play(event(sound.get()), volume.getFloat(), pitch.getFloat(), now);
        }
    }

    @Override protected void onDisable() {
        kills.clear();
        world = null;
        if (access != null) access.stopSounds();
    }

    /** The sound event of a choice; unknown choices play the first. */
    static String event(String choice) {
        for (int i = 0; i < SOUNDS.length; i++) if (SOUNDS[i].equals(choice)) return EVENTS[i];
        return EVENTS[0];
    }

    /** Struck targets awaiting their death, in hit order, apart from the game. */
    static final class Kills {
        private final Map<Object, Long> struck = new LinkedHashMap<>();

        void hit(Object target, long now) {
            struck.remove(target);
            struck.put(target, now);
        }

        /**
         * Removes and returns the targets that are dying; targets gone (by gone) or last hit
         * windowNanos or longer ago are dropped without counting.
         */
        List<Object> dying(long now, long windowNanos, Predicate<Object> gone, Predicate<Object> isDying) {
            List<Object> died = new ArrayList<>();
            for (Iterator<Map.Entry<Object, Long>> it = struck.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Object, Long> entry = it.next();
                Object target = entry.getKey();
                if (gone.test(target)) {
                    it.remove();
                } else if (isDying.test(target)) {
                    died.add(target);
                    it.remove();
                } else if (now - entry.getValue() >= windowNanos) {
                    it.remove();
                }
            }
            return died;
        }

        void clear() {
            struck.clear();
        }
    }
}
