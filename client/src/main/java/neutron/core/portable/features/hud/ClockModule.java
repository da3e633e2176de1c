/*
 * Draws the local time of day as one HUD value, using either a Clock the caller supplies or the
 * system default zone. ClockText turns that clock's time into the text, and HudFormat lays it out
 * for drawSingleValue.
 */
package neutron.core.portable.features.hud;

import java.time.Clock;

import neutron.core.ui.hud.ClockText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** A clock showing the local time of day. */
public final class ClockModule extends HudModule {

    private final HudFormat display = new HudFormat(this, "", "{label}{value}");
    private final ClockText clock;

    public ClockModule(GameAccess game) {
        this(game, Clock.systemDefaultZone());
    }

    public ClockModule(GameAccess game, Clock clock) {
        super(game, "Clock", "Bottom Right", -18, -60, 88, 90);
        this.clock = new ClockText(clock);
    }

    @Override
    void draw(Canvas r, Frame frame) {
        // Both flags are looked up by name on every draw, with true passed as each one's default.
        drawSingleValue(r, frame, display, color(),
                display.line(clock.time(flag("24 Hour", true), flag("Seconds", true))));
    }
}
