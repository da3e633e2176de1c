/*
 * Exercises the HUD editor's dragging, snapping and scroll scaling on ClockModule placements built
 * with a null argument, using an 800x600 screen size passed in explicitly. A Move follows one
 * entry through update calls, which take the pointer position, the screen size and a flag that
 * turns snapping off. snap takes the dragged bounds, the other elements' bounds and the screen
 * size, and records the guide lines it snapped to in the x and y lists.
 */
package neutron.core.ui.clickgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.module.hud.ClockModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudLayout.Bounds;

class HudElementsTest {
    @Test
    void draggingSnapsToAnotherElementAndReanchorsToTheScreenThird() {
        HudPlacement clock = new ClockModule(null).placements().get(0);
        HudPlacement other = new ClockModule(null).placements().get(0);
        HudElements elements = new HudElements();
        HudElements.Entry moving = new HudElements.Entry(clock, new Bounds(700, 560, 80, 20), null);
        elements.entries.add(moving);
        elements.entries.add(new HudElements.Entry(other, new Bounds(100, 100, 80, 20), null));

        // The pointer grabs the moving element at 740,570, inside its 700..780 by 560..580 bounds;
        // each update shifts the bounds by the pointer's offset from that point, so the drop lands
        // at 104,123 before snapping.
        HudElements.Move move = new HudElements.Move(moving, 740, 570);
        move.update(elements, 741, 571, 800, 600, false);
        assertFalse(move.moved, "a one-pixel wobble is not a move");
        // Dropped 4 px right of the other element's left edge and 3 px below its bottom.
        move.update(elements, 740 - 596, 570 - 437, 800, 600, false);
        assertTrue(move.moved);
        assertEquals(100, move.bounds.x);
        assertEquals(120, move.bounds.y);
        // The drop at 100,120 lies in the left and top thirds of 800x600, so the placement is
        // re-anchored top-left and place gives back the same position.
        assertSame(HudLayout.Anchor.TOP_LEFT, clock.anchor());
        assertEquals(100, clock.place(800, 600, 80, 20).x);
        assertEquals(120, clock.place(800, 600, 80, 20).y);

        // With snapping off the drop point is kept.
        move.update(elements, 740 - 596, 570 - 437, 800, 600, true);
        assertEquals(104, move.bounds.x);
        assertEquals(123, move.bounds.y);
    }

    @Test
    void snapPicksTheClosestLineWithinReachOnEachAxis() {
        List<Float> xs = new ArrayList<>(), ys = new ArrayList<>();
        // Centre 403 is 3 from the screen's centre line; the bottom edge 596 is 4 from 600.
        Bounds snapped = HudElements.snap(new Bounds(353, 576, 100, 20), Collections.emptyList(), 800, 600, xs, ys);
        assertEquals(350, snapped.x);
        assertEquals(580, snapped.y);
        assertEquals(Arrays.asList(400f), xs);
        assertEquals(Arrays.asList(600f), ys);

        xs.clear();
        ys.clear();
        // 7 px away is out of reach; an edge 2 px away beats a centre 5 px away.
        Bounds other = new Bounds(200, 300, 50, 50);
        Bounds free = HudElements.snap(new Bounds(257, 200, 10, 10), Collections.singletonList(other), 800, 600, xs, ys);
        assertEquals(257, free.x);
        // Left edge 202 is 2 from the other's left edge 200; the centre 220 is 5 from its centre 225.
        Bounds edge = HudElements.snap(new Bounds(202, 200, 36, 10), Collections.singletonList(other), 800, 600, xs, ys);
        assertEquals(200, edge.x);
    }

    @Test
    void scrollScaleStepsAndReportsNoChangeAtTheEnds() {
        HudPlacement clock = new ClockModule(null).placements().get(0);
        // One notch adds 0.05 to the default 1.0; three notches down from 1.05 end at 1.0.
        assertTrue(HudElements.scrollScale(clock, 1));
        assertEquals(1.05, clock.scale().getDouble(), 1e-9);
        assertTrue(HudElements.scrollScale(clock, -3));
        assertEquals(1.0, clock.scale().getDouble(), 1e-9);
        clock.scale().set(clock.scale().getMax());
        // At the maximum a further notch, like a scroll of zero notches, reports no change by
        // returning false.
        assertFalse(HudElements.scrollScale(clock, 1));
        assertFalse(HudElements.scrollScale(clock, 0));
    }
}
