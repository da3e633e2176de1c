/*
 * Labels each visible primed TNT with the seconds left on its fuse, drawn above the block and
 * facing the camera. The colour runs from green at a full 4-second fuse to red at the end when
 * Color by Time is on.
 */
package neutron.core.module.mods.tntcountdown;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.waypoints.WaypointRenderer;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.GameText;

/** Fuse countdown labels over primed TNT. */
public final class TntCountdownModule extends Module {
    /** The game's default fuse, in ticks. */
    static final int FULL_FUSE = 80;

    private final RenderAccess.TntCountdown access;
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 3.0, 0.1, 1.0));
    private final BoolSetting colorByTime = register(new BoolSetting("Color by Time", true));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));

    public TntCountdownModule(GameAccess game, RenderAccess.TntCountdown access) {
        super(game, "TNT Countdown", "Shows the time left before primed TNT explodes.", Category.RENDER);
        this.access = access;
    }

    public void draw(float partialTicks) {
        GameText text = game.gameText();
        if (text == null) return;
        access.forEach(partialTicks, (feet, height, fuse) -> WaypointRenderer.label(text,
                feet.x, feet.y + height + 0.5, feet.z, seconds(fuse),
                colorByTime.isOn() ? color(fuse) : 0xFFFFFFFF, scale.getFloat(), shadow.isOn(),
                0x80000000, 0, 1f, 0f));
    }

    /** Ticks as seconds with one decimal, never below 0. */
    static String seconds(int fuse) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0, fuse) / 20.0);
    }

    /** Green at a full fuse through yellow to red at 0. */
    static int color(int fuse) {
        float left = Math.max(0f, Math.min(1f, fuse / (float) FULL_FUSE));
        int red = (int) (255 * Math.min(1f, 2f * (1f - left)));
        int green = (int) (255 * Math.min(1f, 2f * left));
        return 0xFF000000 | red << 16 | green << 8 | 0x40;
    }
}
