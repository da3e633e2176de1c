/*
 * Formats a health label through HealthDisplay with the bar number fixed to "None", passing every
 * other argument through unchanged.
 */
package neutron.core.features.healthindicator;

import neutron.spi.port.HealthIndicatorAccess;

/** Health-indicator label formatting without a bar number. */
public final class HealthLabel {
    private HealthLabel() {}

    public static HealthIndicatorAccess.Label format(String style, float health, float maximum,
            float absorption, boolean colour, float scale) {
        return neutron.core.render.health.HealthDisplay.format(
                style, "None", health, maximum, absorption, colour, scale);
    }
}
