package neutron.core.module.mods.scrollabletooltips;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** How far a tooltip can be scrolled and how the wheel moves it. */
class ScrollableTooltipsModuleTest {

    @Test
    void aTooltipMovesOnlyAsFarAsItsHiddenPartAndByOneLinePerNotch() {
        // 30 lines are 8 + 2 + 29 * 10 = 300 high; on a 240 high screen the game pushes the box
        // up to 240 - 300 - 6 = -66, so it may move down 70 (to 4 below the top) and not up.
        int tall = ScrollableTooltipsModule.tooltipHeight(30);
        assertEquals(300, tall);
        int top = 240 - tall - 6;
        assertEquals(70, ScrollableTooltipsModule.overflowStart(top));
        assertEquals(0, ScrollableTooltipsModule.overflowEnd(top, tall, 240));
        assertEquals(8, ScrollableTooltipsModule.tooltipHeight(1));
        int offset = ScrollableTooltipsModule.scroll(0, 120);
        assertEquals(10, offset);
        assertEquals(0, ScrollableTooltipsModule.clamp(ScrollableTooltipsModule.scroll(0, -120), 0, 70));
        int far = 0;
        for (int i = 0; i < 10; i++) far = ScrollableTooltipsModule.clamp(ScrollableTooltipsModule.scroll(far, 1), 0, 70);
        assertEquals(70, far);
        // A box fitting on screen has nothing to scroll.
        assertEquals(0, ScrollableTooltipsModule.overflowStart(20) + ScrollableTooltipsModule.overflowEnd(20, 40, 240));
    }
}
