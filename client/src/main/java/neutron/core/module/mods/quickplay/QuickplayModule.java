/*
 * Keyboard-driven Quickplay menu drawn on the HUD. The menu key, pressed with no screen open and a
 * world loaded, stores that world in menuWorld and starts reading the mode file asynchronously;
 * onTick moves the finished result into modes, onRenderHud draws the panel and records which row
 * it highlighted, and onKeyPressed navigates and sends the chosen command through access.join.
 * menuIsActive runs first in every handler and closes the menu once a screen opens or the world
 * changes, so menu state exists only between openMenu and closeMenu.
 */
package neutron.core.module.mods.quickplay;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import neutron.core.features.quickplay.QuickplayModes;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.ui.render.Renderer;

/** Keyboard menu that sends commands from an editable mode list. */
public final class QuickplayModule extends Module {
    private static final String LIST_PATH = "neutron/quickplay.txt";
    private static final int MAX_VISIBLE_ROWS = 7;
    private static final int HEADER_HEIGHT = 34;
    private static final int ROW_HEIGHT = 24;
    private static final int FOOTER_HEIGHT = 46;

    /**
     * Key code that both opens and closes the menu, compared directly with the keyCode given to
     * onKeyPressed.
     */
    private final KeybindSetting openKey = register(new KeybindSetting("Menu Key", 25));

    private final RenderAccess.Quickplay access;
    /**
     * World the menu was opened in; null means closed, and any other active world makes
     * menuIsActive close it.
     */
    private Object menuWorld;
    /**
     * Set while a load is running or finished but not yet collected; the HUD shows "Loading
     * modes..." as long as it is non-null.
     */
    private CompletableFuture<List<QuickplayModes.Entry>> pendingModes;
    private List<QuickplayModes.Entry> modes = Collections.emptyList();
    private boolean loadFailed;
    private int selected;
    /**
     * Row drawn as highlighted on the last HUD frame, or -1; Enter only joins when this equals
     * selected.
     */
    private int renderedSelection = -1;

    private QuickplayModule(GameAccess game, RenderAccess.Quickplay access) {
        super(game, "Quickplay",
                "Join server modes from a keyboard menu. Edit neutron/quickplay.txt in the game directory.", Category.MISC);
        this.access = access;
    }

    public static void register(ModuleManager modules, GameAccess game) {
        RenderAccess.Quickplay access = game == null ? null : game.quickplayAccess();
        // Skip registration when a game is present but offers no Quickplay accessor.
        if (game != null && access == null) return;
        modules.register(new QuickplayModule(game, access));
    }

    @Override
    public void onKeyPressed(int keyCode) {
        // The open key opens the menu only when no screen is open and a world is active.
        if (!menuIsActive()) {
            if (keyCode == openKey.get() && !game.isScreenOpen()) {
                Object world = access.activeWorld();
                if (world != null) openMenu(world);
            }
            return;
        }
        // Backspace (14) or the open key closes the menu; Up (200), Down (208) and Enter (28) navigate.
        if (keyCode == 14 || (keyCode == openKey.get()
                && keyCode != 200 && keyCode != 208 && keyCode != 28)) closeMenu();
        else if (!modes.isEmpty()) {
            // floorMod wraps upward: with 10 modes, Up from 0 gives 9, where plain % would give
            // -1; Down wraps 9 back to 0.
            if (keyCode == 200) selected = Math.floorMod(selected - 1, modes.size());
            else if (keyCode == 208) selected = (selected + 1) % modes.size();
            else if (keyCode == 28 && selected == renderedSelection) {
                // Reached only when the highlighted row was actually drawn: after Down then Enter
                // with no frame between, selected is 1 but renderedSelection is still 0, so the
                // press is ignored. The command is read before closeMenu empties modes.
                String command = modes.get(selected).command;
                closeMenu();
                access.join(command);
            }
        }
    }

    private void openMenu(Object world) {
        menuWorld = world;
        Path file = access.dataDirectory().toPath().resolve(LIST_PATH);
        // Runs on the common pool so a key press never waits on the disk; IOException is wrapped
        // because the supplier cannot throw checked exceptions, and onTick turns it into
        // loadFailed.
        pendingModes = CompletableFuture.supplyAsync(() -> {
            try {
                return QuickplayModes.load(file);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        });
    }

    /** False after any screen or world change, so the menu can never become an invisible trap. */
    private boolean menuIsActive() {
        if (menuWorld == null) return false;
        if (!game.isScreenOpen() && access.activeWorld() == menuWorld) return true;
        closeMenu();
        return false;
    }

    @Override
    public void onTick() {
        // Collects only a finished future while the menu is still open, so join returns at once
        // instead of blocking the game thread.
        if (!menuIsActive() || pendingModes == null || !pendingModes.isDone()) return;
        try {
            modes = pendingModes.join();
        } catch (CompletionException error) {
            loadFailed = true;
        } finally {
            pendingModes = null;
        }
    }

    @Override
    protected void onDisable() { closeMenu(); }

    private void closeMenu() {
        menuWorld = null;
        // cancel(false) does not interrupt a read in progress; its result is dropped because
        // pendingModes no longer refers to it.
        if (pendingModes != null) pendingModes.cancel(false);
        pendingModes = null;
        modes = Collections.emptyList();
        loadFailed = false;
        selected = 0;
        renderedSelection = -1;
    }

    @Override
    public void onRenderHud(Renderer renderer, int width, int height, float partialTicks) {
        // Reset every frame, so a frame that draws nothing or only a status line leaves Enter
        // disabled.
        renderedSelection = -1;
        // Size the list to the rows that fit between header and footer.
        int availableRows = (height - HEADER_HEIGHT - FOOTER_HEIGHT - 20) / ROW_HEIGHT;
        if (!menuIsActive() || width < 160 || availableRows < 1) return;

        // At least one row is kept so the status message has space when modes is empty.
        int rows = Math.max(1, Math.min(modes.size(), Math.min(MAX_VISIBLE_ROWS, availableRows)));
        int panelWidth = Math.min(292, width - 20);
        int panelHeight = HEADER_HEIGHT + rows * ROW_HEIGHT + FOOTER_HEIGHT;
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        int textWidth = panelWidth - 24;

        renderer.rounded(x, y, panelWidth, panelHeight, 10, 0xFF101010);
        renderer.ring(x, y, panelWidth, panelHeight, 10, 1, 0x14FFFFFF);
        renderer.text(renderer.semibold, "Quickplay", x + 12, y + 9, 0xFFFFFFFF);

        int rowY = y + HEADER_HEIGHT;
        String detail = LIST_PATH;
        String controls = "Backspace: Close";
        if (modes.isEmpty()) {
            String status = pendingModes != null ? "Loading modes..."
                    : loadFailed ? "Could not read the mode list" : "No playable modes";
            renderer.text(renderer.body, renderer.body.ellipsis(status, textWidth), x + 12, rowY + 3, 0xFFFFFFFF);
        } else {
            String position = (selected + 1) + " / " + modes.size();
            renderer.text(renderer.caption, position,
                    x + panelWidth - 12 - Math.round(renderer.caption.width(position)), y + 10, 0xFFAAAAAA);
            // Centres the selection in the window and clamps at both ends: with 10 modes and 7
            // rows, selected 8 gives min(5, 3) = 3, showing rows 3 to 9, and selected 1 gives 0.
            int first = Math.max(0, Math.min(selected - rows / 2, modes.size() - rows));
            for (int i = first; i < first + rows; i++) {
                boolean highlighted = i == selected;
                if (highlighted) renderer.rounded(x + 6, rowY, panelWidth - 12, ROW_HEIGHT, 6, renderer.theme.accentSoft());
                renderer.text(renderer.body, renderer.body.ellipsis(modes.get(i).label, textWidth),
                        x + 12, rowY + 3, highlighted ? renderer.theme.accent() : 0xFFFFFFFF);
                rowY += ROW_HEIGHT;
            }
            detail = modes.get(selected).command;
            controls = "Up/Down   Enter to join   Backspace to close";
        }

        int footerY = y + panelHeight - FOOTER_HEIGHT;
        renderer.text(renderer.caption, renderer.caption.ellipsis(detail, textWidth), x + 12, footerY + 5, 0xFFAAAAAA);
        renderer.text(renderer.caption, renderer.caption.ellipsis(controls, textWidth), x + 12, footerY + 24, 0xFFAAAAAA);
        // Set last, after the highlighted row is drawn, so Enter acts on the row the player saw.
        if (!modes.isEmpty()) renderedSelection = selected;
    }
}
