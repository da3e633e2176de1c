/*
 * Stand-in for the game: an active potion effect (id, remaining ticks, amplifier).
 */
package net.minecraft.potion;

public class PotionEffect {
    private final int potionID;
    private int duration;
    private final int amplifier;

    public PotionEffect(int id, int duration, int amplifier) {
        this.potionID = id;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public int getPotionID() { return potionID; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    /** Counts one tick down; false once the effect has run out. */
    public boolean onUpdate() {
        return --duration > 0;
    }

    @Override
    public String toString() { return "potion " + potionID + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
