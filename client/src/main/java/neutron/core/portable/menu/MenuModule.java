/*
 * Wording the menu uses for modules it lists but cannot run on this game version.
 */
package neutron.core.portable.menu;

/** Text for unavailable modules. */
public final class MenuModule {
    private MenuModule() {}

    /**
     * The card and row message of a module that cannot run: the game version, then the reason when
     * one is known ("Not available on 1.8.9: Missing game feature PING").
     */
    public static String unavailableOn(String version, String reason) {
        String head = "Not available on " + version;
        return reason == null || reason.trim().isEmpty() ? head : head + ": " + reason.trim();
    }
}
