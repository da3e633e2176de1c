/*
 * Applies separate HUD and menu scales, where 0 leaves a part at the Video Settings scale.
 * Resolution lookups consult a shared ResolutionScale override, which beginDraw and resolution()
 * enter and then undo, so mouse conversion and drawing see the chosen scale only inside that
 * scope. On the tick thread, onTick sizes the open screen at the menu scale and remembers it in
 * scaledScreen. restoreMenu later sizes that same screen back at scale 0. Menu scaling is off
 * while the click GUI is open or when menuHooks is false.
 */
package neutron.core.module.mods.guiscale;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

// Scales the HUD and the menus separately without changing Minecraft's Video Settings. Menu scaling
// also resizes the open screen from the tick thread.
public final class GuiScaleModule extends Module {
    private final NumberSetting hud = register(new NumberSetting("HUD Scale", 0.0, 5.0, 1.0, 0.0));
    private final NumberSetting menus = register(new NumberSetting("Menu Scale", 0.0, 5.0, 1.0, 0.0));
    private final RenderAccess.GuiScale access;
    private final boolean menuHooks;
    private final ResolutionScale override = new ResolutionScale();
    // Reused matrix snapshots; nested draws each take their own.
    private final ArrayDeque<OverlayMatrices> savedMatrices = new ArrayDeque<>();
    private Object scaledScreen;

    public GuiScaleModule(GameAccess game, RenderAccess.GuiScale access, boolean menuHooks) {
        super(game, "GUI Scale", "Scale the Minecraft HUD and menus independently. 0 uses Video Settings.", Category.RENDER);
        this.access = access;
        this.menuHooks = menuHooks;
    }

    private int hudScale() {
        // The cast truncates, so a setting of 2.7 gives scale 2.
        return (int) hud.getDouble();
    }

    private int menuScale() {
        // Returns 0 without menu hooks or while the click GUI is open, so that GUI is never
        // menu-scaled.
        return menuHooks && !game.isClickGuiOpen() ? (int) menus.getDouble() : 0;
    }

    // Scale that resolution lookups should use, given the vanilla one.
    public int resolutionScale(int vanilla) {
        return override.get(vanilla);
    }

    private Object resolution(int scale) {
        // The finally block undoes the override even if the lookup throws, so the scale applies to
        // this one lookup only.
        Runnable restore = override.enter(scale);
        try {
            return access.resolution();
        } finally {
            restore.run();
        }
    }

    // Resolution for mouse conversion. A menu lookup only applies while a screen is actually open.
    public Object mouseResolution(Object vanilla, boolean menu) {
        if (menu && access.currentScreen() == null) return vanilla;
        int scale = menu ? menuScale() : hudScale();

        // Reuses the vanilla object when the wanted scale equals what the override currently
        // reports for 0, avoiding a second lookup.
        return scale == override.get(0) ? vanilla : resolution(scale);
    }

    // Tick-thread resize geometry, or null when nothing should be resized. Remembers the screen it sized
    // so that only that screen is restored later.
    public int[] menuDimensions(Object screen) {
        int scale = menuScale();
        if (scale == 0 || screen != access.currentScreen()) return null;
        int[] size = access.dimensions(resolution(scale));
        // Set only after the lookup succeeds, so restoreMenu targets only a screen this method
        // actually sized.
        scaledScreen = screen;

        return size;
    }

    @Override
    public void onTick() {
        if (!menuHooks) return;

        Object screen = access.currentScreen();
        // Forgets a screen that is no longer current, so a closed screen is never resized back.
        if (scaledScreen != screen) scaledScreen = null;
        if (screen == null || game.isClickGuiOpen()) return;

        int[] size = menuDimensions(screen);
        // A null size means the menu scale is 0, so any screen sized earlier is returned to scale
        // 0.
        if (size != null) access.resizeIfNeeded(screen, size);
        else restoreMenu();
    }

    @Override
    protected void onDisable() {
        restoreMenu();
    }

    private void restoreMenu() {
        // The identity check limits restoring to the screen this module resized while it is still
        // open.
        if (scaledScreen != null && scaledScreen == access.currentScreen())
            access.resizeIfNeeded(scaledScreen, access.dimensions(resolution(0)));
        scaledScreen = null;
    }

    // Render-thread overlay hook. Applies the scale for one draw and returns the restorer, or null when
    // nothing is scaled.
    public Runnable beginDraw(Object renderer, boolean menu) {
        int scale = menu ? menuScale() : hudScale();
        // A menu draw still resets the scale when only the HUD is scaled.
        if (scale == 0 && (!menu || hudScale() == 0)) return null;

        // Snapshots return to the pool only through their restorer, so a nested draw always gets a
        // distinct one.
        OverlayMatrices available = savedMatrices.pollFirst();
        OverlayMatrices matrices = available == null ? new OverlayMatrices() : available;
        matrices.capture();
        Runnable restoreScale = override.enter(scale);
        // Undoes the scale override, reloads the captured matrices, then pools the snapshot; each
        // non-null result is meant to run exactly once.
        Runnable restore = () -> {
            restoreScale.run();
            matrices.restore();
            savedMatrices.addFirst(matrices);
        };

        try {
            if (menu) access.setupOverlay(renderer);
        } catch (RuntimeException | Error error) {
            restore.run();
            throw error;
        }

        return restore;
    }

    /**
     * One GL snapshot: the active matrix mode plus the 16-float projection and modelview matrices.
     */
    private static final class OverlayMatrices {
        private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
        private final FloatBuffer modelview = BufferUtils.createFloatBuffer(16);
        private int mode;

        void capture() {
            mode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, modelview);
        }

        /**
         * Switches modes to load each matrix, then reselects the captured mode so the caller's
         * mode is unchanged.
         */
        void restore() {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadMatrix(modelview);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadMatrix(projection);
            GL11.glMatrixMode(mode);
        }
    }
}
