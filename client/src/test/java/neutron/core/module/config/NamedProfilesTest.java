/*
 * Tests NamedProfiles against Live, a Runtime with one string value, the document that value is
 * written into, and a log of switching calls. Switching saves the outgoing settings, restores the
 * incoming profile's settings, and writes the active profile to the main file. Profile names are
 * checked for uniqueness, length and blanks, and a failed restore rolls back to the outgoing
 * settings. Deleted profiles lose their file under profiles/.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Named profiles: create, rename, switch and delete against a live runtime. */
class NamedProfilesTest {
    @TempDir Path dir;

    /** Stands for Config: one live value, the document it is written into, and a switching log. */
    private static final class Live implements NamedProfiles.Runtime {
        final Map<String, Object> document = new LinkedHashMap<>();
        String value = "a";
        boolean failNextRestore;
        final List<String> events = new ArrayList<>();

        /**
         * Writes the current value into the same map on every call, so after a switch the document
         * reflects what was saved last.
         */
        @Override public Map<String, Object> current() {
            document.put("value", value);
            return document;
        }
        @Override public void switching(boolean active) { events.add(active ? "start" : "end"); }
        @Override public void flush() { events.add("flush"); }
        /**
         * Fails exactly once, after leaving a half-applied value behind, so the caller's rollback
         * can be observed. A document without "value" restores "default".
         */
        @Override public void restore(Map<String, Object> settings) throws IOException {
            if (failNextRestore) {
                failNextRestore = false;
                value = "half-applied";
                throw new IOException("module declined");
            }
            value = settings.containsKey("value") ? (String) settings.get("value") : "default";
        }
    }

    @Test
    void switchingSavesTheOutgoingProfileAndRestoresTheIncomingOne() throws Exception {
        Path file = dir.resolve("config.json");
        Live live = new Live();
        NamedProfiles profiles = new NamedProfiles(file, live);
        assertEquals(NamedProfiles.DEFAULT_ID, profiles.activeId());

        // Surrounding spaces are trimmed from the name. The id is lower case with spaces turned
        // into hyphens, so "  PvP Setup " gives name "PvP Setup" and id "pvp-setup".
        NamedProfiles.Profile pvp = profiles.create("  PvP Setup ");
        assertEquals("pvp-setup", pvp.id);
        assertEquals("PvP Setup", pvp.name);
        live.value = "b";
        // The outgoing value "b" stays with the default profile, and the new profile restores "a",
        // the value current when it was created.
        profiles.switchTo(pvp.id);
        assertEquals("a", live.value, "the new profile holds the settings it was created with");
        assertEquals("pvp-setup", NamedProfiles.activeId(live.document));
        assertEquals(live.document, Json.parse(Files.readString(file)), "the main file holds the active profile");
        // One switch logs switching(true), then flush, then switching(false).
        assertEquals(List.of("start", "flush", "end"), live.events);

        profiles.switchTo(NamedProfiles.DEFAULT_ID);
        assertEquals("b", live.value, "the default profile kept its edit");
        List<String> names = new ArrayList<>();
        for (NamedProfiles.Profile profile : profiles.list()) names.add(profile.name + (profile.active ? "*" : ""));
        // The list puts Default first, and only the active profile is marked.
        assertEquals(List.of("Default*", "PvP Setup"), names);
    }

    @Test
    void aFailedRestoreRollsBackToTheOutgoingSettings() throws Exception {
        Live live = new Live();
        NamedProfiles profiles = new NamedProfiles(dir.resolve("config.json"), live);
        NamedProfiles.Profile other = profiles.create("Other");
        live.value = "mine";
        live.failNextRestore = true;
        // The failed restore is undone by a second restore. That one succeeds because the flag
        // clears itself.
        assertThrows(IOException.class, () -> profiles.switchTo(other.id));
        assertEquals("mine", live.value);
        assertEquals(NamedProfiles.DEFAULT_ID, profiles.activeId());
        // switching(false) is logged even when the switch throws.
        assertEquals("end", live.events.get(live.events.size() - 1), "switching always ends");
    }

    @Test
    void namesAreCheckedAndTheActiveProfileStays() throws Exception {
        Live live = new Live();
        NamedProfiles profiles = new NamedProfiles(dir.resolve("config.json"), live);
        NamedProfiles.Profile one = profiles.create("Bedwars");
        // "bedwars" clashes with "Bedwars" because names are compared ignoring case.
        assertThrows(IllegalArgumentException.class, () -> profiles.create("bedwars"), "names are unique ignoring case");
        assertThrows(IllegalArgumentException.class, () -> profiles.create(" "));
        // A name of 33 characters is too long.
        assertThrows(IllegalArgumentException.class, () -> profiles.create("x".repeat(33)));
        // "Bedwars!" is a different name, but its id would be "bedwars", which is taken, so it
        // becomes "bedwars-2".
        assertEquals("bedwars-2", profiles.create("Bedwars!").id);
        profiles.rename(one.id, "Bed Wars");
        // Renaming may not produce a name that clashes, ignoring case, with another profile; here
        // that is "Bed Wars".
        assertThrows(IllegalArgumentException.class, () -> profiles.rename("bedwars-2", "bed wars"));
        // The default profile cannot be deleted.
        assertThrows(IllegalStateException.class, () -> profiles.delete(NamedProfiles.DEFAULT_ID));
        profiles.delete(one.id);
        assertFalse(Files.exists(dir.resolve("profiles").resolve(one.id + ".json")));
        assertThrows(IllegalArgumentException.class, () -> profiles.switchTo(one.id));
        assertTrue(profiles.list().stream().noneMatch(p -> p.id.equals(one.id)));
    }

    @Test
    void theActiveIdComesFromTheDocument() {
        // A null document gives null, and a document without a "profile" key gives "default".
        assertEquals(null, NamedProfiles.activeId(null));
        Map<String, Object> document = new LinkedHashMap<>();
        assertEquals("default", NamedProfiles.activeId(document));
        document.put("profile", "../escape");
        // A profile value with path parts is refused and falls back to "default".
        assertEquals("default", NamedProfiles.activeId(document), "never a path");
        document.put("profile", "pvp");
        assertEquals("pvp", NamedProfiles.activeId(document));
    }
}
