/*
 * Action Bar: restyles the text above the hotbar (record and action messages). The game's draw is
 * hooked just before it runs: the module either hides the text, draws it itself with a shadow and
 * an opacity, and hands back an empty string so the game draws nothing more, or returns the text
 * untouched.
 */
package neutron.core.module.mods.actionbar;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class ActionBarModule extends Module {
    private final RenderAccess.ActionBar access;
    private final BoolSetting hide = register(new BoolSetting("Hide", false));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final NumberSetting opacity = register(new NumberSetting("Opacity", 0D, 1D, 0.05D, 1D));

    public ActionBarModule(GameAccess game, RenderAccess.ActionBar access) {
        super(game, "Action Bar", "Hide or restyle the action bar text", Category.HUD);
        this.access = access;
    }

    /** The text the game should still draw: empty when hidden or drawn here. */
    public String draw(Object font, String text, int x, int y, int color) {
        if (hide.isOn()) return "";
        if (!shadow.isOn() && opacity.getDouble() >= 1D) return text;
        int faded = faded(color, opacity.getFloat());
        if (faded != 0) access.drawText(font, text, x, y, faded, shadow.isOn());
        return "";
    }

    /**
     * The colour with its alpha scaled by opacity; an alpha of 0 counts as opaque, as the game's
     * font does. The game's font also draws any alpha below 4 opaque, so such a colour comes back
     * as 0, meaning "draw nothing".
     */
    public static int faded(int color, float opacity) {
        int alpha = color >>> 24;
        if (alpha == 0) alpha = 255;
        alpha = Math.round(alpha * Math.max(0F, Math.min(1F, opacity)));
        if (alpha < 4) return 0;
        return alpha << 24 | color & 0xFFFFFF;
    }
}
