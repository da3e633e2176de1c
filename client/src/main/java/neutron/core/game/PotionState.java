/*
 * One active potion effect as GameAccess.potions() reports it: the game's numeric effect id, the
 * amplifier (0 is level I) and the remaining duration in ticks.
 */
package neutron.core.game;

/** An active potion effect. */
public final class PotionState {
    public final int id;
    /** 0 for level I, 1 for level II, ... */
    public final int amplifier;
    /** Remaining ticks; 20 ticks make a second. */
    public final int duration;

    public PotionState(int id, int amplifier, int duration) {
        this.id = id;
        this.amplifier = amplifier;
        this.duration = duration;
    }
}
