/*
 * Checks ArmorText.row, which fills the Armor Status format {label}{gap}{value} so the gap pads
 * the value out to the cell width, measured one unit per character, and ArmorText.durability.
 */
package neutron.core.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import neutron.core.module.Category;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.ui.render.Renderer;

class ArmorTextTest {
    /** The Armor Status format, measured one unit per character. */
    private static HudFormat format() {
        // An anonymous module with an empty drawHud, needed only as the format's owner.
        HudOverlayModule owner = new HudOverlayModule(null, "Armor Status", "", Category.HUD) {
            @Override
            protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {}
        };
        return new HudFormat(owner, null, "", "{label}{gap}{value}", "");
    }

    @Test
    void theGapPushesTheDurabilityToTheRightEdgeOfTheCell() {
        HudFormat format = format();
        // Width 20: the label's 14 characters and the value's 3 leave a gap of 3 spaces.
        HudFormat.Line line = ArmorText.row(format, 0, "Diamond Helmet", ArmorText.durability(363, 363),
                true, true, 20, row -> (float) row.text().length());
        assertEquals("Diamond Helmet   363", line.text());
        // A cell too narrow keeps one space; the caller shortens the line.
        assertEquals("Diamond Helmet 363", ArmorText.row(format, 0, "Diamond Helmet", "363",
                true, true, 10, row -> (float) row.text().length()).text());
    }

    @Test
    void emptySlotsAndHiddenPartsLeaveNoGap() {
        HudFormat format = format();
        // Slot 3 with no item name takes the label Boots, and 5 + 3 spaces + 2 fills the width of
        // 10.
        assertEquals("Boots   --", ArmorText.row(format, 3, "", "--", true, true, 10,
                row -> (float) row.text().length()).text());
        // Clearing the first flag drops the label and its gap, leaving only the value.
        assertEquals("363", ArmorText.row(format, 0, "Diamond Helmet", "363", false, true, 20,
                row -> (float) row.text().length()).text());
        // Zero of zero durability gives an empty value.
        assertEquals("", ArmorText.durability(0, 0));
    }
}
