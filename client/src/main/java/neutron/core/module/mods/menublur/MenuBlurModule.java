/*
 * Draws a blur with a tinted background behind selected game screens while in a world. Each frame,
 * apply finds the open screen, checks whether blurring its kind is switched on, and passes the
 * screen, or null when it is not eligible, to a fade tracker that returns an opacity. Nothing is
 * drawn at zero opacity. The blur renderer is created on the first visible frame and freed, along
 * with the fade state, on leaving the world or disabling the module. Any runtime or linkage error
 * switches the module off.
 */
package neutron.core.module.mods.menublur;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.MenuBlurFade;

/** Blurs the world behind selected in-game screens. */
public final class MenuBlurModule extends Module {
    private final NumberSetting strength =
            register(new NumberSetting("Blur Strength", 0.0, 20.0, 1.0, 4.0));
    private final NumberSetting fadeIn =
            register(new NumberSetting("Fade In (ms)", 0.0, 1000.0, 10.0, 150.0));
    private final BoolSetting inventory =
            register(new BoolSetting("Blur Inventory", true));
    private final BoolSetting chat =
            register(new BoolSetting("Blur Chat", true));
    private final BoolSetting pause =
            register(new BoolSetting("Blur Pause Menu", true));
    private final BoolSetting containers =
            register(new BoolSetting("Blur Containers", true));
    private final BoolSetting clickGui =
            register(new BoolSetting("Blur ClickGUI", false));
    /**
     * Each Background registers its own color and opacity settings when constructed, so these add
     * six settings after the toggles above.
     */
    private final Background inventoryBackground = new Background("Inventory");
    private final Background pauseBackground = new Background("Pause Menu");
    private final Background clickGuiBackground = new Background("ClickGUI");

    private final RenderAccess.MenuBlur access;
    private final MenuBlurFade fade = new MenuBlurFade();
    private GaussianBlur renderer;

    public MenuBlurModule(GameAccess game, RenderAccess.MenuBlur access) {
        super(game, "Menu Blur",
                "Blur the world behind selected in-game screens", Category.RENDER);
        this.access = access;
    }

    public void apply(boolean editingHud) {
        try {
            // The strength is truncated to a whole radius, and a radius of 0 skips the screen
            // lookup, so the fade receives null.
            int radius = (int) strength.getDouble();
            Object screen =
                    !editingHud && radius > 0 && game.isInWorld() ? access.screen() : null;
            // While the ClickGUI is open, the screen is not passed to access.kind, so kind stays
            // OTHER and only the ClickGUI toggle decides eligibility.
            boolean neutronScreen = screen != null && game.isClickGuiOpen();
            RenderAccess.MenuScreen kind = screen != null && !neutronScreen
                    ? access.kind(screen)
                    : RenderAccess.MenuScreen.OTHER;
            boolean eligible = neutronScreen ? clickGui.isOn() : accepts(kind);
            Object eligibleScreen = eligible ? screen : null;
            // The fade-in setting is truncated to whole milliseconds before it reaches the fade
            // tracker.
            float opacity = fade.opacity(eligibleScreen, System.nanoTime(),
                    (long) fadeIn.getDouble());
            if (opacity <= 0.0f) return;

            if (renderer == null) {
                renderer = new GaussianBlur();
            }
            // Chat and container screens get a background of 0, which has zero alpha.
            renderer.draw(radius, opacity, background(kind, neutronScreen));
        } catch (RuntimeException | LinkageError error) {
            setEnabled(false);
            System.err.println("[Neutron] Menu Blur disabled: " + error);
        }
    }

    private boolean accepts(RenderAccess.MenuScreen kind) {
        return switch (kind) {
            case INVENTORY -> inventory.isOn();
            case CHAT -> chat.isOn();
            case PAUSE -> pause.isOn();
            case CONTAINER -> containers.isOn();
            default -> false;
        };
    }

    private int background(RenderAccess.MenuScreen kind, boolean neutronScreen) {
        if (neutronScreen) {
            return clickGuiBackground.argb();
        }
        return switch (kind) {
            case INVENTORY -> inventoryBackground.argb();
            case PAUSE -> pauseBackground.argb();
            default -> 0;
        };
    }

    @Override
    public void onTick() {
        // Free the fade state and blur resources once out of a world.
        if (!game.isInWorld()) release();
    }

    @Override
    protected void onDisable() {
        release();
    }

    /**
     * Setting the renderer to null makes apply build a new one on its next visible frame, and a
     * repeated call only resets the fade again.
     */
    private void release() {
        fade.reset();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    /** A per-screen color whose alpha is controlled as a percentage. */
    private final class Background {
        private final ColorSetting color;
        private final NumberSetting opacity;

        Background(String screen) {
            color = register(new ColorSetting(screen + " Background Color", 0x000000));
            opacity = register(new NumberSetting(screen + " Background Opacity (%)",
                    0.0, 100.0, 1.0, 0.0));
        }

        int argb() {
            // For an opacity of 50, 50 * 255 / 100 = 127.5 rounds to 128 (0x80), and the color's
            // own top byte is masked off and replaced.
            int alpha = Math.round(opacity.getFloat() * 255.0f / 100.0f);
            return (alpha << 24) | (color.get() & 0x00FFFFFF);
        }
    }
}
