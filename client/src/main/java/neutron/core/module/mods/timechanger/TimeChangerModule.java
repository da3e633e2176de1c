/*
 * This game-side module replaces the Overworld's celestial angle and can also replace its sky
 * horizon height. Callers pass in the vanilla value and the world. The SkyAccess bridge supplies
 * the surface provider and computes the angle, and a null provider leaves the vanilla value
 * unchanged. Visual time comes from a TimeCycle. It is reset when mode, time or passage changes,
 * or when the module is disabled, so the next frame restarts from the selected base time.
 */
package neutron.core.module.mods.timechanger;

import java.time.LocalTime;

import neutron.core.features.timechanger.TimeCycle;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;

public final class TimeChangerModule extends Module {
    private static final int TICKS_PER_DAY = 24_000;
    private static final String REAL_TIME = "Real Time";

    private final ModeSetting mode = register(new ModeSetting("Mode",
            new String[]{"Fixed", "Day", "Sunset", "Night", "Midnight", REAL_TIME}, "Fixed"));
    private final NumberSetting time = register(new NumberSetting("Time", 0.0, TICKS_PER_DAY, 1.0, 12_000.0));
    private final BoolSetting passage = register(new BoolSetting("Time Passage", false));
    private final NumberSetting speed = register(new NumberSetting("Speed", 0.0, 20.0, 1.0, 1.0));
    private final BoolSetting overrideHorizon = register(new BoolSetting("Override Horizon", false));
    private final NumberSetting horizon = register(new NumberSetting("Horizon Y", 0.0, 63.0, 1.0, 63.0));

    private final SkyAccess access;
    private final TimeCycle cycle = new TimeCycle();

    public TimeChangerModule(GameAccess game, SkyAccess access) {
        super(game, "Time Changer", "Customize the time and horizon of the client Overworld.", Category.WORLD);
        this.access = access;
        // Speed has no reset hook. Changing it keeps the current cycle position and only changes
        // the rate.
        mode.onChange(cycle::reset);
        time.onChange(cycle::reset);
        passage.onChange(cycle::reset);
    }

    public float celestialAngle(float vanilla, Object world) {
        Object provider = access.surfaceProvider(world);
        if (provider == null) return vanilla;
        // Real Time mode does not call the cycle, so the cycle's running state stays as it was.
        double ticks = REAL_TIME.equals(mode.get()) ? realTimeTicks(LocalTime.now()) : visualTicks(System.nanoTime());
        // The fractional part becomes the partial tick. For example, 6000.75 becomes time 6000
        // with partial 0.75.
        long whole = (long) ticks;
        return access.celestialAngle(provider, whole, (float) (ticks - whole));
    }

    public double skyHorizon(double vanilla, Object world) {
        // The override applies only where a surface provider exists, the same test that
        // celestialAngle uses.
        return overrideHorizon.isOn() && access.surfaceProvider(world) != null ? horizon.getDouble() : vanilla;
    }

    @Override
    protected void onDisable() {
        cycle.reset();
    }

    double visualTicks(long nanos) {
        return cycle.visualTicks(nanos, mode.get(), time.getDouble(), passage.isOn(), speed.getDouble());
    }

    static double realTimeTicks(LocalTime time) {
        return TimeCycle.realTimeTicks(time);
    }

    /** Bridge to the world's surface provider and its celestial angle. */
    public interface SkyAccess {
        Object surfaceProvider(Object world);
        float celestialAngle(Object provider, long time, float partialTick);
    }
}
