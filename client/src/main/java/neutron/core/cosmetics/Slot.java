/*
 * The wardrobe's slots in tab order. key is the slot's name in outfit maps, in the published
 * catalog and on the wire to the badges service.
 */
package neutron.core.cosmetics;

import java.util.Locale;

/** A place on the player that holds one cosmetic. */
public enum Slot {
    CAPE, SHIELD, PET, HEAD, FACE, WINGS;

    /** Lower-case name, e.g. "cape". */
    public final String key = name().toLowerCase(Locale.ROOT);

    /** The slot with the given key, or null for an unknown one. */
    public static Slot byKey(String key) {
        for (Slot slot : values()) if (slot.key.equals(key)) return slot;
        return null;
    }
}
