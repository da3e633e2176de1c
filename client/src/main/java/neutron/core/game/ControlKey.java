/*
 * A Neutron key that also appears in the game's Controls screen under the Neutron category. The
 * binding itself lives in Neutron's settings; the getter and setter let the Controls screen and
 * the menu share that one value.
 */
package neutron.core.game;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/** A named, rebindable key with its default code and the setting it is stored in. */
public final class ControlKey {
    /** The label in the Controls screen. */
    public final String name;
    /** The code "Reset" in the Controls screen goes back to. */
    public final int defaultCode;
    private final IntSupplier configured;
    private final IntConsumer store;

    public ControlKey(String name, int defaultCode, IntSupplier configured, IntConsumer store) {
        this.name = name;
        this.defaultCode = defaultCode;
        this.configured = configured;
        this.store = store;
    }

    /** The bound code (0 = none, mouse buttons as button - 100), as the setting holds it now. */
    public int configuredCode() {
        return configured.getAsInt();
    }

    /** Writes a code chosen in the Controls screen into the setting. */
    public void configure(int code) {
        store.accept(code);
    }
}
