/*
 * Inventory: tweaks container screens. It can leave out the dark backdrop drawn behind them, keep
 * the inventory centred when potion effects are listed beside it (the game pushes it right), and
 * draw item tooltips at another scale. The layout and tooltip parts need their own game access and
 * are null when that is missing; their settings then do not exist.
 */
package neutron.core.module.mods.inventorymod;

import org.lwjgl.opengl.GL11;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class InventoryModule extends Module {
    private final RenderAccess.InventoryScreens screens;
    private final RenderAccess.InventoryLayout layout;
    private final RenderAccess.InventoryTooltip tooltip;
    private final BoolSetting hideBackground = register(new BoolSetting("Hide Background", false));
    private final BoolSetting centered;
    private final NumberSetting tooltipScale;
    /** Set while onDisable lets the game lay out again; the module is still active then. */
    private boolean restoring;

    public InventoryModule(GameAccess game, RenderAccess.InventoryScreens screens,
            RenderAccess.InventoryLayout layout, RenderAccess.InventoryTooltip tooltip) {
        super(game, "Inventory", "Tweak container screens and their tooltips", Category.RENDER);
        this.screens = screens;
        this.layout = layout;
        this.tooltip = tooltip;
        // Without an access (the manifest build) every setting is listed.
        centered = layout == null && screens != null ? null
                : register(new BoolSetting("Center with Effects", true));
        tooltipScale = tooltip == null && screens != null ? null
                : register(new NumberSetting("Tooltip Scale", 0.5D, 1.5D, 0.05D, 1D));
        if (centered != null) centered.onChange(this::relayout);
    }

    /** True when the backdrop behind an open container in a world is left out. */
    public boolean hideBackground(Object screen) {
        return hideBackground.isOn() && screens.isContainer(screen) && screens.isInWorld();
    }

    /** Runs after the game placed a container next to its potion effects; centres it again. */
    public void updateLayout(Object screen) {
        if (layout == null || centered == null || !centered.isOn() || restoring) return;
        if (layout.showsEffects(screen)) layout.setLeft(screen, layout.centeredLeft(screen));
    }

    /**
     * Before a tooltip is drawn: scales it around the screen origin, with the screen size and the
     * cursor (x, y, changed in place) given in scaled units so the game still keeps it on screen.
     * The returned step undoes both; null when the scale is 1.
     */
    public Runnable beginTooltip(Object screen, int[] cursor) {
        if (tooltip == null || tooltipScale == null) return null;
        float scale = tooltipScale.getFloat();
        if (scale == 1F || scale <= 0F) return null;
        int width = tooltip.width(screen);
        int height = tooltip.height(screen);
        GL11.glPushMatrix();
        GL11.glScalef(scale, scale, 1F);
        tooltip.resize(screen, scaled(width, scale), scaled(height, scale));
        cursor[0] = scaled(cursor[0], scale);
        cursor[1] = scaled(cursor[1], scale);
        return () -> {
            tooltip.resize(screen, width, height);
            GL11.glPopMatrix();
        };
    }

    /** A screen length in units of the given scale, rounded. */
    static int scaled(int length, float scale) {
        return Math.round(length / scale);
    }

    @Override
    protected void onDisable() {
        restoring = true;
        try {
            relayout();
        } finally {
            restoring = false;
        }
    }

    /** Lets the game lay out the open container again, so a changed choice shows at once. */
    private void relayout() {
        if (layout == null) return;
        Object screen = layout.currentScreen();
        if (layout.showsEffects(screen)) layout.refresh(screen);
    }
}
