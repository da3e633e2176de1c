/*
 * Titles: hides or restyles the large title and the subtitle under it. Like Action Bar, the game's
 * draw is hooked just before it runs; the module draws the text itself (shadow and opacity from
 * its settings) and returns an empty string, or returns an empty string to hide it.
 */
package neutron.core.module.mods.titles;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.actionbar.ActionBarModule;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class TitlesModule extends Module {
    private final RenderAccess.Titles access;
    private final BoolSetting hideTitle = register(new BoolSetting("Hide Title", false));
    private final BoolSetting hideSubtitle = register(new BoolSetting("Hide Subtitle", false));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final NumberSetting opacity = register(new NumberSetting("Opacity", 0D, 1D, 0.05D, 1D));

    public TitlesModule(GameAccess game, RenderAccess.Titles access) {
        super(game, "Titles", "Hide or restyle titles and subtitles", Category.RENDER);
        this.access = access;
    }

    /** The text the game should still draw: empty when hidden or drawn here. */
    public String draw(Object font, String text, float x, float y, int color, boolean vanillaShadow,
            boolean subtitle) {
        if (subtitle ? hideSubtitle.isOn() : hideTitle.isOn()) return "";
        if (shadow.isOn() == vanillaShadow && opacity.getDouble() >= 1D) return text;
        int faded = ActionBarModule.faded(color, opacity.getFloat());
        if (faded != 0) access.drawText(font, text, x, y, faded, shadow.isOn());
        return "";
    }
}
