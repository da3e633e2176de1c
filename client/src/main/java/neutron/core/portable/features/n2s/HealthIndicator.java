/*
 * Exposes the health-indicator settings as a policy that the access uses only while the feature is
 * enabled. Enable registers this object and disable clears it with null. The settings have the
 * same names and defaults as the module's, and accepts and label apply them the same way.
 */
package neutron.core.portable.features.n2s;

import neutron.spi.port.HealthIndicatorAccess;

/** Registers the health-label formatting policy with the access while enabled. */
final class HealthIndicator extends Feature implements HealthIndicatorAccess.Policy {
    private final HealthIndicatorAccess access;
    HealthIndicator(HealthIndicatorAccess access) {
        super("Health Indicator", HealthIndicatorAccess.class);
        this.access = access;
        define("Display Style", "Game Hearts");
        define("Bar Number", "None");
        define("Show For", "Players");
        define("Hide Own", true);
        define("Color by Health", true);
        define("Scale", 1);
        define("Show Absorption", true);
    }
    public void enable() { access.policy(this); }
    public void disable() { access.policy(null); }

    /**
     * Own actors fail when Hide Own is on. Non-players pass only when Show For is "Players and
     * Mobs".
     */
    public boolean accepts(boolean player, boolean own) {
        return (!own || !on("Hide Own"))
                && (player || "Players and Mobs".equals(string("Show For")));
    }

    /**
     * The scale is read within 0.5 to 2.0 in 0.05 steps, the same range the module uses.
     */
    public HealthIndicatorAccess.Label label(float health, float max, float absorption) {
        return neutron.core.render.health.HealthDisplay.format(
                string("Display Style"), string("Bar Number"), health, max,
                on("Show Absorption") ? absorption : 0.0F, on("Color by Health"),
                number("Scale", 0.5, 2.0, 0.05));
    }
}
