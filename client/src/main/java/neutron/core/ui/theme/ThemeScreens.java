/*
 * The themed title screen's entry points into the menu: the actions its buttons and account chip
 * request, which ClickGui.titlePage turns into the page to open.
 */
package neutron.core.ui.theme;

/** Title-screen actions that open a menu page. */
public final class ThemeScreens {
    private ThemeScreens() {}

    /** What a title-screen control asks the menu to show. */
    public enum Action {
        /** The accounts button: the account switcher. */
        ACCOUNTS,
        /** The account chip next to the player name: also the account switcher. */
        CHIP,
        /** The wardrobe button: the Cosmetics page. */
        WARDROBE,
        /** The settings button: the Interface page. */
        SETTINGS
    }
}
