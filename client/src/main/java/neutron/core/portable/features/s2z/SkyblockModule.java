/*
 * A panel that reads the title and rows through the HypixelSidebar port and shows the same purse,
 * bits, location and date layout when the player is in a world on Hypixel with a SkyBlock title.
 * Chat hiding works by registering a predicate with the adapter's DisplayChatFilter feature on
 * enable and clearing it on disable. As a result, filtering applies only while the module is
 * enabled. If the adapter has no such feature, only the panel works.
 */
package neutron.core.portable.features.s2z;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import neutron.core.features.skyblock.SkyblockText;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.DisplayChatFilter;
import neutron.spi.port.HypixelSidebar;

final class SkyblockModule extends Panel {

    /**
     * This is drawn between each label and its value in the default layout, colored by
     * separatorColor.
     */
    private static final String SEPARATOR = ": ";

    private final BoolSetting showPurse = register(new BoolSetting("Show Purse", true));
    private final BoolSetting showBits = register(new BoolSetting("Show Bits", true));
    private final BoolSetting showLocation = register(new BoolSetting("Show Location", true));
    private final BoolSetting showDate = register(new BoolSetting("Show Date", true));
    private final ColorSetting separatorColor = register(new ColorSetting("Separator Color", 0xFFFFFF));
    private final ColorSetting valueColor = register(new ColorSetting("Value Color", 0xAAAAAA));

    private final BoolSetting hideCooldown = register(new BoolSetting("Hide Ability Cooldown Messages", false));
    private final BoolSetting hideObstruction = register(new BoolSetting("Hide Blocked Teleport Messages", false));

    SkyblockModule(VersionAdapter adapter) {
        super(adapter, "Skyblock", HudLayout.Anchor.TOP_LEFT, 24, 248, 4, 36, 0xFFFFAA00,
                Panel.Style.STANDARD, HypixelSidebar.class);
    }

    /**
     * valueColor is already set here: field initializers run in textual order right after
     * super(...) returns, no matter where the constructor appears in the class.
     */
    private final HudFormat display = new HudFormat(this, "{label}: {value}", valueColor);

    /**
     * Unlike the objective-based check, this one reads the title straight from the port, without a
     * null-objective step.
     */
    private boolean skyblock() {
        return game.isInWorld() && SkyblockText.isHypixel(game.serverAddress())
                && SkyblockText.isSkyblock(port(HypixelSidebar.class).title());
    }

    @Override
    public void enable() {
        // The text match runs before skyblock(), so the sidebar is read only for candidate
        // messages. The toggles are read on every call, so changing them takes effect without
        // re-enabling the module.
        adapter.feature(DisplayChatFilter.class).ifPresent(filter -> filter.hideWhen(text ->
                SkyblockText.hideChat(text, hideCooldown.isOn(), hideObstruction.isOn()) && skyblock()));
    }

    @Override
    public void disable() {
        // Calls hideWhen with null in place of the predicate that enable registered.
        adapter.feature(DisplayChatFilter.class).ifPresent(filter -> filter.hideWhen(null));
    }

    @Override
    void draw(Canvas r, Frame frame) {
        if (!skyblock()) return;
        // As in parse, rows arrive in enum order in a mutable map, which lets the disabled fields
        // be removed below.
        Map<SkyblockText.Field, String> rows = SkyblockText.parse(port(HypixelSidebar.class).rows());
        if (!showPurse.isOn()) rows.remove(SkyblockText.Field.PURSE);
        if (!showBits.isOn()) rows.remove(SkyblockText.Field.BITS);
        if (!showLocation.isOn()) rows.remove(SkyblockText.Field.LOCATION);
        if (!showDate.isOn()) rows.remove(SkyblockText.Field.DATE);
        if (rows.isEmpty()) return;
        if (!display.usesDefaultTemplate()) {
            // For a custom template, each row passes its label, its value and a "name" placeholder
            // holding the field label to drawValues.
            HudFormat.Line[] lines = new HudFormat.Line[rows.size()];
            int i = 0;
            for (Map.Entry<SkyblockText.Field, String> row : rows.entrySet()) {
                String name = row.getKey().label;
                lines[i++] = display.row(name, row.getValue(), "name", name);
            }
            drawValues(r, frame, display, color(), lines);
            return;
        }
        HudFont font = font(r, UiFont.VALUE);

        float panelWidth = placement.boxWidth(0);
        // The height is the block height for the row count plus padding at the top and bottom.
        float panelHeight = lineHeight(font, rows.size()) + 2 * paddingY.getFloat();
        // The drawing runs inside placed, which positions the panel using the computed width and
        // height.
        placed(r, frame, panelWidth, panelHeight, () -> {
            plate(r, panelWidth, panelHeight, false);
            float y = paddingY.getFloat();
            for (Map.Entry<SkyblockText.Field, String> row : rows.entrySet()) {
                // An empty label also empties the separator, so the value starts at the left
                // padding.
                String subject = display.label(row.getKey().label);
                float x = paddingX.getFloat();
                // The three segments are fitted into the width left after the horizontal padding
                // on both sides.
                List<String> parts = HudText.ellipsis(Arrays.asList(subject, subject.isEmpty() ? "" : SEPARATOR,
                                row.getValue()), font::width,
                        panelWidth - 2 * paddingX.getFloat());
                for (int i = 0; i < parts.size(); i++) {
                    // Segment 1 takes the separator color. Segment 2 takes the value color only
                    // when the format asks for a separate one, and everything else uses the module
                    // color.
                    int ink = i == 1 ? separatorColor.get()
                            : i == 2 && display.separateValueColor() ? valueColor.get() : color();
                    label(r, font, parts.get(i), x, y, ink);
                    x += font.width(parts.get(i));
                }
                // Each row moves down by the font's draw height plus a 2-pixel gap.
                y += font.drawHeight + 2;
            }
        });
    }
}
