/*
 * The six outer skin layers of the 1.8 player model. GameTransformer finds each layer's draw by the
 * field named Mappings.Member.MODEL_<name> and passes the ordinal to Bridge.drawSkinLayer, which the
 * 3D skins module uses to index its toggles and caches.
 */
package neutron.core.cosmetics.skin;

/**
 * Declaration order is the ordinal passed by the skin-layer hooks and the order of the 3D skins
 * part toggles, so constants must not be reordered.
 */
public enum SkinPart {
    HAT,
    JACKET,
    LEFT_SLEEVE,
    RIGHT_SLEEVE,
    LEFT_PANTS,
    RIGHT_PANTS;

    /** True for the arm layers, the only ones that have a slim variant and a first-person draw. */
    public boolean sleeve() {
        return this == LEFT_SLEEVE || this == RIGHT_SLEEVE;
    }
}
