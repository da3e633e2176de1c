/*
 * Gives the portable panel the same toggle-sprint behavior, delegating key holding to a
 * ToggleSprintAccess port and flight speed to an optional FlyBoostAccess feature. enable acquires
 * both and calls apply, and configure re-applies settings only while the panel is enabled. disable
 * and detach release the hold, reset the multiplier and drop both references. draw lays out the
 * SprintReadout rows inside the panel box.
 */
package neutron.core.portable.features.s2z;

import java.util.List;
import java.util.Map;

import neutron.core.features.togglesprint.SprintReadout;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.FlyBoostAccess;
import neutron.spi.port.ToggleSprintAccess;

/** Portable toggle-sprint panel holding sprint and optional sneak through the port, with optional fly boost. */
final class ToggleSprintModule extends Panel {
    private final HudFormat format = new HudFormat(this, "{label}{value}", null);
    private final BoolSetting sneak = register(new BoolSetting("Toggle Sneak", false));
    private final BoolSetting show = register(new BoolSetting("Show Sneak", true));
    private final StringSetting sprintText =
        register(new StringSetting("Sprint Text", "[Sprinting (Toggled)]", 80));
    private final StringSetting sneakText =
        register(new StringSetting("Sneak Text", "[Sneaking (Toggled)]", 80));
    private final BoolSetting boost = register(new BoolSetting("Fly Boost", false));
    private final NumberSetting speed = register(new NumberSetting("Fly Boost Speed", 1.2D, 3.0D, 0.1D, 1.6D));

    private ToggleSprintAccess active;
    private FlyBoostAccess flight;

    ToggleSprintModule(VersionAdapter adapter) {
        super(adapter, "Toggle Sprint", HudLayout.Anchor.BOTTOM_LEFT, 24, -145, 33, 80, 0xFFFFFFFF,
            Panel.Style.STANDARD, ToggleSprintAccess.class);
    }

    /**
     * The fly boost settings are hidden when the adapter offers no FlyBoostAccess; every other
     * setting is always shown.
     */
    public boolean settingVisible(String key) {
        if (!boost.getName().equals(key) && !speed.getName().equals(key)) return true;
        return adapter.feature(FlyBoostAccess.class).isPresent();
    }

    @Override
    public void configure(Map<String, Object> settings) {
        super.configure(settings);
        // active is non-null only between enable and disable, so settings changed while disabled
        // take effect at the next enable.
        if (active != null) apply();
    }

    public void enable() {
        active = port(ToggleSprintAccess.class);
        flight = adapter.feature(FlyBoostAccess.class).orElse(null);
        apply();
    }

    private void apply() {
        // Sprint is always held and sneak follows its toggle. With boost off, the multiplier is
        // set back to 1.0.
        active.hold(true, sneak.isOn());
        if (flight != null) flight.flightMultiplier(boost.isOn() ? speed.getFloat() : 1.0F);
    }

    /**
     * The null checks let disable run before enable, or run twice, without touching the port.
     */
    public void disable() {
        if (active != null) active.hold(false, false);
        if (flight != null) flight.flightMultiplier(1.0F);
        flight = null;
        active = null;
    }

    public void detach() { disable(); }

    void draw(Canvas canvas, Frame frame) {
        List<SprintReadout.Row> rows = SprintReadout.rows(sneak.isOn(), show.isOn(), sprintText.get(), sneakText.get());
        HudFont font = font(canvas, UiFont.CAPTION);
        float width = placement.boxWidth(0.0F);
        // The height covers every row plus vertical padding at top and bottom.
        float height = lineHeight(font, rows.size()) + paddingY.getFloat() * 2;
        placed(canvas, frame, width, height, () -> {
            plate(canvas, width, height, false);
            // Text is inset by the padding, plus the border thickness when a border is drawn.
            // maxWidth removes that inset from both sides, and longer text is cut with an
            // ellipsis.
            float left = paddingX.getFloat() + (border.isOn() ? thickness.getFloat() : 0.0F);
            float top = paddingY.getFloat();
            float maxWidth = width - left * 2;
            for (int i = 0; i < rows.size(); i++) {
                SprintReadout.Row row = rows.get(i);
                // The Sneak row keeps the RGB and scales only alpha by 0.65: alpha 0xFF (255)
                // gives round(165.75) = 166.
                int color = i == 0 ? color() : Math.round(((color() >>> 24) * 0.65F)) << 24 | (color() & 0x00FFFFFF);
                // Rows are spaced by the font's draw height plus 2.
                format.draw(canvas, font, format.row("", row.text, "state", row.state).ellipsis(font, maxWidth),
                    left, top + i * (font.drawHeight + 2), color);
            }
        });
    }
}
