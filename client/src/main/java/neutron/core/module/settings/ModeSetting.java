/*
 * One choice out of a fixed list, cycled with a button in the menu. Values outside the list are
 * refused, except that a stored choice differing only in case is taken as the listed spelling.
 */
package neutron.core.module.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A module setting that picks one of several named modes. */
public class ModeSetting extends Setting<String> {
    private final List<String> modes;

    /** A default that is not one of the modes falls back to the first mode. */
    public ModeSetting(String name, String[] modes, String defaultValue) {
        super(name, pick(modes, defaultValue) != null ? pick(modes, defaultValue) : modes[0]);
        this.modes = Collections.unmodifiableList(Arrays.asList(modes.clone()));
    }

    /** The modes in cycling order. */
    public List<String> getModes() {
        return modes;
    }

    /** Steps through the modes: a positive direction moves forward, a negative one back, wrapping. */
    public void cycle(int direction) {
        int size = modes.size();
        int index = modes.indexOf(get());
        int next = Math.floorMod(index + Integer.signum(direction), size);
        set(modes.get(next));
    }

    @Override
    protected String normalize(String candidate) {
        return pick(modes.toArray(new String[0]), candidate);
    }

    @Override
    protected String parse(Object json) {
        return json instanceof String ? (String) json : null;
    }

    private static String pick(String[] modes, String candidate) {
        if (candidate == null) return null;
        for (String mode : modes) if (mode.equals(candidate)) return mode;
        for (String mode : modes) if (mode.equalsIgnoreCase(candidate)) return mode;
        return null;
    }
}
