/*
 * Shows the current time of day on the HUD, using the system default time zone. Two registered
 * toggles choose between 24-hour and 12-hour format and whether seconds appear. Every draw reads
 * both toggles, asks ClockText for the time string, and passes it through the HudFormat to
 * drawSingleValue with the current box width and color.
 */
package neutron.core.module.hud;

import java.time.Clock;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.ClockText;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** A clock showing the local time of day. */
public final class ClockModule extends HudElement {

    private final HudFormat display = new HudFormat(this, "", "{label}{value}");
    /**
     * Both toggles start on, so a new element shows 24-hour time with seconds.
     */
    private final BoolSetting twentyFourHour = register(new BoolSetting("24 Hour", true));
    private final BoolSetting seconds = register(new BoolSetting("Seconds", true));

    private final ClockText clock = new ClockText(Clock.systemDefaultZone());

    public ClockModule(GameAccess game) {
        super(game, "Clock", "Shows the local time of day.", Category.HUD,
                88, 90, HudLayout.Anchor.BOTTOM_RIGHT, -18, -60, -1);
    }

    @Override
    protected void drawHud(Renderer r, int w, int h, float partialTicks) {
        drawSingleValue(r, w, h, boxWidth.getFloat(), display, color(),
                display.line(clock.time(twentyFourHour.isOn(), seconds.isOn())));
    }
}
