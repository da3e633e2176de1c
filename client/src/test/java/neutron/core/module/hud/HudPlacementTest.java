/*
 * Tests how HudPlacement turns legacy layout keys into anchored positions, using ClockModule and
 * FpsModule. loadLegacyLayout keeps X/Y percentages or a Position as pending. Until applyPending
 * is called with the screen and element sizes, savePendingLayout writes those keys back out. After
 * applyPending, consumeLayoutMigration is true exactly once. A saved Anchor key cancels migration.
 * place turns anchor, offsets and scale into on-screen bounds. move rebases onto another anchor,
 * and resetPosition restores the default.
 */
package neutron.core.module.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import neutron.core.module.ModuleManager;
import neutron.core.module.demo.FpsModule;
import neutron.core.module.demo.HudModule;
import neutron.core.module.demo.KeystrokesModule;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.theme.Theme;

class HudPlacementTest {
    @Test
    void clockMigratesItsLegacyPercentPositionOnTheFirstDraw() {
        ClockModule clock = new ClockModule(null);
        HudPlacement placement = clock.placements().get(0);
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("X", 100.0);
        saved.put("Y", 0.0);
        clock.loadLegacyLayout(saved);

        // Config learns the legacy keys from the pending layout before anything is drawn.
        Map<String, Object> pending = new LinkedHashMap<>();
        // Before the first draw the pending layout echoes the legacy keys unchanged, so a save
        // keeps them.
        clock.savePendingLayout(pending);
        assertEquals(saved, pending);
        // Nothing has migrated yet, because applyPending has not run.
        assertFalse(clock.consumeLayoutMigration());

        // What begin does once the sizes are known: x 100% of 800 - 96 is the right edge.
        placement.applyPending(800, 600, 96, 20);
        assertSame(HudLayout.Anchor.TOP_RIGHT, placement.anchor());
        HudLayout.Bounds at = placement.place(800, 600, 96, 20);
        assertEquals(704, at.x);
        assertEquals(0, at.y);
        // It stays at the right edge of a wider screen.
        assertEquals(1184, placement.place(1280, 720, 96, 20).x);
        // Reports the migration once, then stays false.
        assertTrue(clock.consumeLayoutMigration());
        assertFalse(clock.consumeLayoutMigration());

        Map<String, Object> after = new LinkedHashMap<>();
        clock.savePendingLayout(after);
        // After migration nothing is left pending to write.
        assertTrue(after.isEmpty());
    }

    @Test
    void aSaveBeforeTheFirstDrawWritesTheLegacyValuesInsteadOfTheDefaults() {
        ClockModule clock = new ClockModule(null);
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("X", 10.0);
        clock.loadLegacyLayout(saved);
        // Config writes every setting, then the pending layout.
        Map<String, Object> written = new LinkedHashMap<>();
        clock.getSettings().forEach(s -> written.put(s.getName(), s.toJson()));
        clock.savePendingLayout(written);
        // Once the pending layout is written, neither Anchor nor Offset X is left. The next load
        // therefore sees only legacy keys and migrates again.
        assertFalse(written.containsKey("Anchor"));
        assertFalse(written.containsKey("Offset X"));
        assertEquals(10.0, written.get("X"));

        // So the next start migrates again; the missing Y takes the module's legacy 90%.
        ClockModule next = new ClockModule(null);
        next.loadLegacyLayout(written);
        HudPlacement placement = next.placements().get(0);
        placement.applyPending(800, 600, 100, 20);
        HudLayout.Bounds at = placement.place(800, 600, 100, 20);
        // X 10% of 800 - 100 gives 70. The missing Y takes 90% of 600 - 20, which is 522, and the
        // resulting anchor is BOTTOM_LEFT.
        assertEquals(70, at.x);
        assertEquals(522, at.y);
        assertSame(HudLayout.Anchor.BOTTOM_LEFT, placement.anchor());
    }

    @Test
    void fpsMigratesASavedCornerBelowTheWatermarkSharingIt() {
        ModuleManager modules = new ModuleManager(null);
        HudModule hud = new HudModule(null, modules, new Theme());
        FpsModule fps = new FpsModule(null, hud, new KeystrokesModule(null));
        // The HUD module is switched on so its watermark occupies the top-left corner that FPS is
        // saved into.
        hud.setEnabled(true);
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("Position", "Top Left");
        fps.loadLegacyLayout(saved);

        HudPlacement placement = fps.placements().get(0);
        placement.applyPending(800, 600, 90, 19);
        // 10 from the edge, and 10 + the 31-high watermark + 4 below the top.
        assertSame(HudLayout.Anchor.TOP_LEFT, placement.anchor());
        HudLayout.Bounds at = placement.place(800, 600, 90, 19);
        assertEquals(10, at.x);
        assertEquals(45, at.y);
        assertTrue(fps.consumeLayoutMigration());
    }

    @Test
    void aSavedAnchoredLayoutWinsOverLegacyKeys() {
        ClockModule clock = new ClockModule(null);
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("Anchor", "Top Left");
        saved.put("X", 50.0);
        clock.loadLegacyLayout(saved);
        // An Anchor key marks the layout as already anchored, so the legacy X is not migrated.
        assertFalse(clock.placements().get(0).migrationPending());
    }

    @Test
    void movingUnderAnotherAnchorKeepsThePlaceAndResetRestoresTheDefault() {
        ClockModule clock = new ClockModule(null);
        HudPlacement placement = clock.placements().get(0);
        HudLayout.Bounds before = placement.place(800, 600, 96, 20);
        // Moving onto TOP_LEFT with the current bounds recomputes the offsets, so x and y stay the
        // same.
        placement.move(HudLayout.Anchor.TOP_LEFT, before, 800, 600);
        assertSame(HudLayout.Anchor.TOP_LEFT, placement.anchor());
        assertEquals(before.x, placement.place(800, 600, 96, 20).x);
        assertEquals(before.y, placement.place(800, 600, 96, 20).y);
        placement.scale().set(2.0);
        // Scaled twice as large, still clamped onto the screen.
        assertEquals(192, placement.place(800, 600, 96, 20).width);
        placement.resetPosition();
        assertSame(HudLayout.Anchor.BOTTOM_RIGHT, placement.anchor());
        // The default is BOTTOM_RIGHT with an X offset of -18.
        assertEquals(-18f, placement.offsetX());
    }
}
