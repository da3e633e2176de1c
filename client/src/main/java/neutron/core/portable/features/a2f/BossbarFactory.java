/*
 * Registers the portable Bossbar feature, building one for each BossFeed port.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.BossFeed;

public final class BossbarFactory extends A2fFeatures.Factory<BossFeed> {
    public BossbarFactory() {
        super("Bossbar", BossFeed.class, (p, v) -> new Bossbar(p), null);
    }
}
