/*
 * The rules for whose cosmetics are drawn and what a slot shows. The local player's outfit shows
 * while the wardrobe is enabled; another player's shows only when the badges side allows it and
 * that player published an outfit. "none" or an empty id leaves a slot empty, and the "custom"
 * cape (a file on this machine) only ever shows on the local player.
 */
package neutron.core.features.cosmetics;

import java.util.Map;

import neutron.core.cosmetics.Slot;

/** Pure decisions of the cosmetics runtime. */
public final class CosmeticsPolicy {
    private CosmeticsPolicy() {}

    /**
     * Whether a player's cosmetics may be drawn at all: there must be a local player and the
     * player must be loaded; the local player then needs the wardrobe enabled, anyone else the
     * remote permission.
     */
    public static boolean eligible(boolean hasLocal, boolean loaded, boolean isLocal, boolean wardrobeEnabled,
                                   boolean remoteAllowed) {
        return hasLocal && loaded && (isLocal ? wardrobeEnabled : remoteAllowed);
    }

    /** True when a remote outfit fills at least one slot. */
    public static boolean hasRemoteOutfit(Map<String, String> outfit) {
        if (outfit == null) return false;
        for (Slot slot : Slot.values()) {
            if (item(slot, outfit.get(slot.key), false) != null) return true;
        }
        return false;
    }

    /** The id a slot shows, or null for an empty slot. */
    public static String item(Slot slot, String id, boolean local) {
        if (id == null || id.isEmpty() || "none".equals(id)) return null;
        if ("custom".equals(id) && (!local || slot != Slot.CAPE)) return null;
        return id;
    }
}
