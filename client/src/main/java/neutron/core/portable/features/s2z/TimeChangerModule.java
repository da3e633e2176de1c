/*
 * This is the port-based variant of the time changer. When enabled, it registers itself as the
 * SkyTimeAccess policy, which supplies ticks and the horizon. Settings arrive as a map through
 * configure instead of per-setting callbacks. The cycle reset on mode, time or passage changes is
 * therefore done by comparing values before and after the map is applied. The time math is
 * delegated to TimeCycle.
 */
package neutron.core.portable.features.s2z;

import java.time.LocalTime;
import java.util.Map;

import neutron.core.features.timechanger.TimeCycle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.SkyTimeAccess;

/** Time changer driven through the SkyTimeAccess port. */
final class TimeChangerModule extends Feature implements SkyTimeAccess.Policy {
    private static final int TICKS_PER_DAY = 24_000;
    private static final String REAL_TIME = "Real Time";

    private final ModeSetting mode = register(new ModeSetting("Mode",
            new String[]{"Fixed", "Day", "Sunset", "Night", "Midnight", REAL_TIME}, "Fixed"));
    private final NumberSetting time = register(new NumberSetting("Time", 0.0, TICKS_PER_DAY, 1.0, 12_000.0));
    private final BoolSetting passage = register(new BoolSetting("Time Passage", false));
    private final NumberSetting speed = register(new NumberSetting("Speed", 0.0, 20.0, 1.0, 1.0));
    private final BoolSetting overrideHorizon = register(new BoolSetting("Override Horizon", false));
    private final NumberSetting horizon = register(new NumberSetting("Horizon Y", 0.0, 63.0, 1.0, 63.0));

    private final TimeCycle cycle = new TimeCycle();

    TimeChangerModule(VersionAdapter adapter) {
        super(adapter, "Time Changer", new Class<?>[]{SkyTimeAccess.class});
    }

    /**
     * Snapshots the three values that define the cycle's base before the map is applied. A
     * configure call that changes only speed or horizon keeps the cycle running from its current
     * position.
     */
    @Override public void configure(Map<String, Object> settings) {
        String oldMode = mode.get();
        double oldTime = time.getDouble();
        boolean oldPassage = passage.isOn();
        super.configure(settings);
        if (!oldMode.equals(mode.get()) || oldTime != time.getDouble() || oldPassage != passage.isOn()) {
            cycle.reset();
        }
    }

    public void enable() { port(SkyTimeAccess.class).policy(this); }

    /**
     * Clearing the policy removes this module from the port. The reset makes a later enable
     * restart from the base time.
     */
    public void disable() {
        port(SkyTimeAccess.class).policy(null);
        cycle.reset();
    }

    @Override public double ticks() {
        return REAL_TIME.equals(mode.get()) ? realTimeTicks(LocalTime.now()) : visualTicks(System.nanoTime());
    }

    @Override public double horizon(double vanilla) {
        // Unlike the game-side module, this makes no world or surface-provider check.
        return overrideHorizon.isOn() ? horizon.getDouble() : vanilla;
    }

    double visualTicks(long nanos) {
        return cycle.visualTicks(nanos, mode.get(), time.getDouble(), passage.isOn(), speed.getDouble());
    }

    static double realTimeTicks(LocalTime time) {
        return TimeCycle.realTimeTicks(time);
    }

}
