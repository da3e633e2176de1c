/*
 * While the player is in a world on Hypixel with a SkyBlock sidebar, this element parses the
 * sidebar rows through SkyblockText and draws the enabled fields as a panel. It also exposes
 * hideChat so the chat pipeline can drop cooldown and blocked-teleport messages. Both paths use
 * skyblockObjective as their gate. The sidebar accessor and the component-to-text function are
 * injected. Drawing either hands the rows to a custom template through display, or lays out
 * colored label, separator and value segments itself.
 */
package neutron.core.module.mods.skyblock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import neutron.core.features.skyblock.SkyblockText;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.Renderer;

/**
 * Shows selected Hypixel SkyBlock sidebar fields as a HUD panel and can hide selected
 * chat messages. The line filtering lives in {@link SkyblockText}.
 */
public final class SkyblockModule extends HudElement {
    /**
     * This is drawn between each label and its value in the default layout, and it takes its color
     * from separatorColor.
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

    /**
     * When this template is left at its default, drawHud uses its own segmented layout instead of
     * drawValues.
     */
    private final HudFormat display = new HudFormat(this, style, "", "{label}: {value}",
            "Each sidebar row: {label} field label, {name} original field name, {value} field contents.");
    private final RenderAccess.Skyblock sidebar;
    /**
     * Turns a chat component into a string. When it is null, hideChat never drops anything.
     */
    private final Function<Object, String> chatText;

    public SkyblockModule(GameAccess game, RenderAccess.Skyblock sidebar, Function<Object, String> chatText) {
        super(game, "Skyblock", "Shows Hypixel SkyBlock sidebar details and can hide selected chat messages.", Category.HUD, 4f, 36f,
                HudLayout.Anchor.TOP_LEFT, 24f, 248f, 0xFFAA00);
        this.sidebar = sidebar;
        this.chatText = chatText;
    }

    /** The scoreboard sidebar while actually playing on SkyBlock, else null. */
    private Object skyblockObjective() {
        // The cheap world and address checks run first, so the sidebar is not queried outside a
        // world or off Hypixel.
        if (!game.isInWorld() || !SkyblockText.isHypixel(game.serverAddress())) return null;
        Object objective = sidebar.objective();
        return objective != null && SkyblockText.isSkyblock(sidebar.title(objective)) ? objective : null;
    }

    /** Returns true when the chat message should be dropped. */
    public boolean hideChat(Object component) {
        // The conditions short-circuit in a set order: null inputs, both toggles off, then the
        // text match, and only then the scoreboard gate. This way the sidebar lookup runs only for
        // messages that would otherwise be hidden.
        return chatText != null && component != null && (hideCooldown.isOn() || hideObstruction.isOn())
                && SkyblockText.hideChat(chatText.apply(component), hideCooldown.isOn(), hideObstruction.isOn())
                && skyblockObjective() != null;
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        Object objective = skyblockObjective();
        if (objective == null) return;
        // The parsed map is mutable, so the disabled fields are removed from it directly below.
        Map<SkyblockText.Field, String> rows = SkyblockText.parse(sidebar.visibleRows(objective));
        if (!showPurse.isOn()) rows.remove(SkyblockText.Field.PURSE);
        if (!showBits.isOn()) rows.remove(SkyblockText.Field.BITS);
        if (!showLocation.isOn()) rows.remove(SkyblockText.Field.LOCATION);
        if (!showDate.isOn()) rows.remove(SkyblockText.Field.DATE);
        // With nothing left to show, no plate is drawn.
        if (rows.isEmpty()) return;
        if (!display.usesDefaultTemplate()) {
            // For a custom template, each row supplies its label and value plus an extra "name"
            // placeholder holding the field's label. The rows are then rendered by the shared
            // drawValues.
            HudFormat.Line[] lines = new HudFormat.Line[rows.size()];
            int i = 0;
            for (Map.Entry<SkyblockText.Field, String> row : rows.entrySet()) {
                String name = row.getKey().label;
                lines[i++] = display.row(name, row.getValue(), "name", name);
            }
            drawValues(r, width, height, r.value, display, color(), lines);
            return;
        }
        HudFont font = style.font(r, r.value);

        float panelWidth = boxWidth.getFloat();
        // The height is the block height for the row count plus padding at the top and bottom.
        float panelHeight = lineHeight(font, rows.size()) + 2f * style.padY();
        placement.begin(width, height, panelWidth, panelHeight);
        // The finally block makes sure placement.end runs even if drawing throws, so the begin/end
        // pair stays balanced.
        try {
            plate(r, panelWidth, panelHeight);
            float y = style.padY();
            for (Map.Entry<SkyblockText.Field, String> row : rows.entrySet()) {
                // If display.label returns an empty string, the separator segment is empty too, so
                // the value starts at the left padding.
                String subject = display.label(row.getKey().label);
                float x = style.padX();
                // The label, separator and value segments are fitted into the inner panel width,
                // measured with the current font's widths.
                List<String> parts = HudText.ellipsis(Arrays.asList(subject,
                        subject.isEmpty() ? "" : SEPARATOR, row.getValue()),
                        font::width, panelWidth - 2f * style.padX());
                for (int i = 0; i < parts.size(); i++) {
                    // The color is chosen by segment index. Segment 1 takes the separator color,
                    // and segment 2 takes the value color only when the format asks for a separate
                    // one. Everything else uses the module color. With the defaults, "Purse", ": "
                    // and the amount are drawn in the module color, 0xFFFFFF and 0xAAAAAA.
                    int ink = i == 1 ? separatorColor.get()
                            : i == 2 && display.separateValueColor() ? valueColor.get() : color();
                    label(r, font, parts.get(i), x, y, ink);
                    // Advancing by the measured width makes the segments sit flush against each
                    // other.
                    x += font.width(parts.get(i));
                }
                // Each row moves down by the font's draw height plus a 2-pixel gap.
                y += font.drawHeight + 2f;
            }
        } finally {
            placement.end();
        }
    }
}
