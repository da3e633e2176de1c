/*
 * The fade-in of Menu Blur: opacity 0 while no eligible screen is open, rising linearly to 1 over
 * the fade time once one opens. Moving straight from one eligible screen to another keeps the
 * opacity reached, so the blur does not flicker; closing the screen (a null screen) drops it at
 * once, and the next screen fades in again.
 */
package neutron.core.render;

/** Tracks when the current eligible screen appeared. */
public final class MenuBlurFade {
    /** System.nanoTime of the frame the current run of eligible screens began; valid while shown. */
    private long start;
    private boolean shown;

    /**
     * The blur opacity for this frame: screen is the eligible open screen or null, now is
     * System.nanoTime, fadeMs the fade-in length (0 or less shows the blur at once).
     */
    public float opacity(Object screen, long now, long fadeMs) {
        if (screen == null) {
            shown = false;
            return 0F;
        }
        if (!shown) {
            shown = true;
            start = now;
        }
        if (fadeMs <= 0L) return 1F;
        double elapsed = (now - start) / 1.0E6;
        return (float) Math.max(0D, Math.min(1D, elapsed / fadeMs));
    }

    /** Forgets the current screen, so the next one fades in from 0. */
    public void reset() {
        shown = false;
    }
}
