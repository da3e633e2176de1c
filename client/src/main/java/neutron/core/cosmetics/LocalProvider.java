/*
 * Equipment for the local player only: the wardrobe, when the player is the local one and the
 * wardrobe is enabled.
 */
package neutron.core.cosmetics;

/** The wardrobe dresses the local player and nobody else. */
final class LocalProvider implements CosmeticsProvider {
    private final CosmeticsModule wardrobe;

    LocalProvider(CosmeticsModule wardrobe) {
        this.wardrobe = wardrobe;
    }

    @Override
    public CosmeticsModule equipment(Object local, Object player) {
        return local != null && player == local && wardrobe.isEnabled() ? wardrobe : null;
    }
}
