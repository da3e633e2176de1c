/*
 * Gives an item's pitch: a fixed 90 degrees when grounded, otherwise ticks times speed times 18,
 * wrapped below 360.
 */
package neutron.core.features.itemphysics;

public final class ItemPitch {
    private ItemPitch() {
    }

    public static float degrees(boolean grounded, double ticks, double speed) {
        return grounded ? 90f : (float) (((ticks * speed) * 18) % 360);
    }
}
