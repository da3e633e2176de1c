/*
 * Drives a Probe module that logs its onEnable and onDisable calls, using it through a
 * ModuleManager: key dispatch, direct toggles, suspension, a failing enable and package
 * reconciliation. consumePreferenceChanges reports whether a preference changed since its last
 * call. Each test calls it once after setup, so only the later steps count.
 */
package neutron.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import neutron.core.module.settings.NumberSetting;

import org.junit.jupiter.api.Test;

/** Enabling and disabling through Module, its lifecycle and the manager. */
class ModuleTest {

    static final class Probe extends Module {
        final List<String> calls = new ArrayList<>();
        /**
         * Registering the setting with the module is what makes its later change at set(4.0) count
         * as a preference change.
         */
        final NumberSetting size = register(new NumberSetting("Size", 1, 5, 1, 3));
        boolean failEnable;

        Probe(String name) {
            super(null, name, "Test module", Category.MISC);
        }

        @Override protected void onEnable() {
            // When failEnable is set, onEnable throws before logging, so a refused enable leaves
            // no "enable" entry in calls.
            if (failEnable) throw new IllegalStateException("no context");
            calls.add("enable");
        }

        @Override protected void onDisable() {
            calls.add("disable");
        }
    }

    @Test
    void togglingRunsTheCallbacksAndReportsPreferenceChanges() {
        ModuleManager manager = new ModuleManager(null);
        Probe probe = new Probe("Probe");
        manager.register(probe);
        probe.setKeybind(42);
        manager.consumePreferenceChanges();

        // Returns true because 42 is Probe's keybind, and the press enables the module.
        assertTrue(manager.dispatchKeyPressed(42));
        assertTrue(probe.isEnabled());
        assertTrue(manager.consumePreferenceChanges());
        probe.size.set(4.0);
        assertTrue(manager.consumePreferenceChanges(), "a setting change is a preference change");

        // Suspension turns the module off at runtime but keeps the enabled request, so lifting it
        // turns the module back on.
        probe.setSuspended(true);
        assertFalse(probe.isEnabled());
        assertTrue(probe.isConfiguredEnabled(), "the request survives the suspension");
        probe.setSuspended(false);
        probe.toggle();
        // Trace: the key press enables, the suspension disables, lifting the suspension enables
        // again, and toggle disables, which gives four calls.
        assertEquals(List.of("enable", "disable", "enable", "disable"), probe.calls);
    }

    @Test
    void aFailingEnableIsLoggedForTheUserButThrownForAProfile() {
        ModuleManager manager = new ModuleManager(null);
        Probe probe = new Probe("Probe");
        probe.failEnable = true;
        manager.register(probe);
        manager.consumePreferenceChanges();
        // setEnabled does not throw even though onEnable does; the module simply stays off.
        probe.setEnabled(true);
        assertFalse(probe.isConfiguredEnabled());
        assertFalse(manager.consumePreferenceChanges(), "a refused request is no change");
        // applyEnabledPreference passes the same failure on to its caller instead.
        assertThrows(IllegalStateException.class, () -> probe.applyEnabledPreference(true));
    }

    @Test
    void hiddenModulesAreSkippedUntilTheirPackageIsInstalled() {
        ModuleManager manager = new ModuleManager(null);
        Probe ping = new Probe("Ping");
        ping.setEnabled(true);
        manager.register(ping);
        // With only Clock installed, Ping is hidden. It is switched off, and get("ping") finds
        // nothing.
        manager.reconcileOfficialPackages(Set.of("Clock"));
        assertFalse(ping.isEnabled());
        assertEquals(null, manager.get("ping"));
        // Once Ping's package is installed, the module comes back and its earlier enabled request
        // applies again.
        manager.reconcileOfficialPackages(Set.of("Ping"));
        assertTrue(ping.isEnabled());
        assertEquals(ping, manager.get("ping"));
    }
}
