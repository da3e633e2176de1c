/*
 * Runs the profiles page over a NamedProfiles store saved in a temp folder, with the live settings
 * kept as an in-memory map. Create, switch and delete requests are queued and only take effect on
 * tick or finish; after that, profiles() and status() show the outcome.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.NamedProfiles;

class ProfilesPageTest {
    @TempDir Path dir;
    /** The live settings as a document in memory. */
    private final Map<String, Object> document = new LinkedHashMap<>();

    private ProfilesPage page() throws Exception {
        Path config = dir.resolve("neutron.json");
        // restore replaces the whole map, so a switch shows up as the live values changing.
        // switching and flush do nothing here.
        NamedProfiles store = new NamedProfiles(config, new NamedProfiles.Runtime() {
            public Map<String, Object> current() {
                return document;
            }

            public void switching(boolean active) {}

            public void flush() {}

            public void restore(Map<String, Object> settings) {
                document.clear();
                document.putAll(settings);
            }
        });
        return new ProfilesPage(store, null);
    }

    private static NamedProfiles.Profile named(ProfilesPage page, String name) {
        // Looks up a profile by its exact, case-sensitive name, and throws if there is none.
        return page.profiles().stream().filter(p -> p.name.equals(name)).findFirst().orElseThrow();
    }

    private static void type(ProfilesPage page, String text) {
        page.startCreate();
        for (char c : text.toCharArray()) page.text(c);
        // The naming field must take Enter (28).
        assertTrue(page.key(28, false, false));
    }

    @Test
    void createSwitchAndDeleteRunOnTickAndReportFailures() throws Exception {
        document.put("value", 1);
        ProfilesPage page = page();
        page.open();
        // The first tick after open loads the list, with Default active.
        page.tick();
        assertTrue(named(page, "Default").active);

        type(page, "PvP");
        assertFalse(page.naming());
        // Naming has ended, but the new profile waits for the next tick.
        assertEquals(1, page.profiles().size());
        page.tick();
        assertEquals("Created PvP", page.status());
        NamedProfiles.Profile pvp = named(page, "PvP");
        assertFalse(pvp.active);

        // The live value moves to 2 first, so reading 1 afterwards shows that PvP's saved copy was
        // restored.
        document.put("value", 2);
        page.switchTo(pvp);
        page.tick();
        assertTrue(named(page, "PvP").active);
        assertEquals(1, ((Number) document.get("value")).intValue());
        // The active key holds the lower-case form of the name.
        assertEquals("pvp", document.get(NamedProfiles.ACTIVE_KEY));

        page.delete(named(page, "PvP"));
        page.tick();
        assertEquals("The active profile cannot be deleted", page.status());

        // Names clash ignoring case, so "default" is refused and the count stays at 2.
        type(page, "default");
        page.tick();
        assertEquals("A profile named Default exists", page.status());
        assertEquals(2, page.profiles().size());

        page.delete(named(page, "Default"));
        // finish runs the queued delete without a tick.
        page.finish();
        assertEquals(1, page.profiles().size());
    }

    @Test
    void escapeStopsNamingWithoutCreating() throws Exception {
        ProfilesPage page = page();
        page.open();
        page.startCreate();
        page.text('x');
        // Escape (1) ends naming and creates nothing; after that, other keys are not taken.
        assertTrue(page.key(1, false, false));
        page.tick();
        assertEquals(1, page.profiles().size());
        assertFalse(page.key(30, false, false));
    }
}
