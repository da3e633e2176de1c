/*
 * Nametag: changes the name labels above players and mobs. It can show your own label in third
 * person (where the game never does), hide every label, scale labels, change the opacity of the
 * dark plate behind them and give the name a text shadow. The game's label code calls in at each
 * of those points; the hooks ask only while the module is on.
 */
package neutron.core.module.mods.nametag;

import org.lwjgl.opengl.GL11;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class NametagModule extends Module {
    private final RenderAccess.Nametag access;
    private final BoolSetting showOwn = register(new BoolSetting("Show Own Nametag", true));
    private final BoolSetting hideAll = register(new BoolSetting("Hide Nametags", false));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5D, 2D, 0.05D, 1D));
    private final NumberSetting background = register(new NumberSetting("Background Opacity", 0D, 1D, 0.05D, 0.25D));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));

    public NametagModule(GameAccess game, RenderAccess.Nametag access) {
        super(game, "Nametag", "Show, hide and restyle name labels", Category.RENDER);
        this.access = access;
    }

    /** Whether the entity's label is drawn; only your own label is decided here. */
    public boolean visible(boolean vanilla, Object entity) {
        if (!access.isOwn(entity)) return vanilla;
        return ownVisible(showOwn.isOn(), access.canShowOwn(entity), access.hasPassenger(entity));
    }

    /**
     * Your own label shows when the option is on and the game could show it to you: third person,
     * HUD shown, not riding, not invisible, and (as for every label) nothing riding you.
     */
    static boolean ownVisible(boolean option, boolean canShow, boolean passenger) {
        return option && canShow && !passenger;
    }

    /** True while every label is hidden. */
    public boolean hidden() {
        return hideAll.isOn();
    }

    /** Scales the label's drawing matrix; called where the game has set up the label transform. */
    public void applyScale() {
        float size = scale.getFloat();
        if (size != 1F) GL11.glScalef(size, size, size);
    }

    /** The label scale the game offsets the name above a score line by, times the module's scale. */
    public float scale(float vanilla) {
        return vanilla * scale.getFloat();
    }

    /** The opacity of the plate behind a label (the game's is 0.25). */
    public float backgroundAlpha(float vanilla) {
        return background.getFloat();
    }

    /**
     * The text the game still draws for a label line: the name drawn here with a shadow (then
     * empty), or the text unchanged.
     */
    public String text(Object font, String text, int x, int y, int color, Object entity) {
        if (!shadowed(shadow.isOn(), entity != null && text != null && access.isDisplayName(entity, text), color)) {
            return text;
        }
        access.drawText(font, text, x, y, color, true);
        return "";
    }

    /**
     * Whether a label line gets the shadow: only the entity's own name (not a score or other line)
     * and only in the game's opaque pass; the faint pass seen through walls (alpha 0x20) keeps no
     * shadow, which would show as a dark smear.
     */
    static boolean shadowed(boolean option, boolean displayName, int color) {
        int alpha = color >>> 24;
        return option && displayName && (alpha == 0 || alpha == 0xFF);
    }
}
