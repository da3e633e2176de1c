/*
 * Keyboard Quickplay menu built on the Feature, Canvas and QuickplayAccess interfaces. key opens
 * the menu for the current world and starts reading the mode file asynchronously, tick collects
 * the result into modes, hud draws the panel and records the highlighted row, and Enter sends that
 * row's command without its slash through access.sendCommand. menuIsActive runs first in key, tick
 * and hud and closes the menu whenever a screen opens or the world changes; closeMenu puts every
 * field back to its closed state.
 */
package neutron.core.portable.features.n2s;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import neutron.core.features.quickplay.QuickplayModes;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.QuickplayAccess;

/** The portable keyboard menu for the Quickplay mode list. */
final class Quickplay extends Feature {
    private final QuickplayAccess access;
    private final GameAccess game;
    private static final String LIST_PATH = "neutron/quickplay.txt";
    private static final int MAX_VISIBLE_ROWS = 7;
    private static final int HEADER_HEIGHT = 34;
    private static final int ROW_HEIGHT = 24;
    private static final int FOOTER_HEIGHT = 46;
    /**
     * Key codes compared directly with keyCode in key; a menu key equal to Up, Down or Enter
     * navigates instead of closing.
     */
    private static final int BACKSPACE = 14;
    private static final int ENTER = 28;
    private static final int UP = 200;
    private static final int DOWN = 208;

    private Object menuWorld;
    private CompletableFuture<List<QuickplayModes.Entry>> pendingModes;
    private List<QuickplayModes.Entry> modes = Collections.emptyList();
    private boolean loadFailed;
    private int selected;
    /**
     * Last row hud drew as highlighted, or -1; Enter is ignored until it equals selected.
     */
    private int renderedSelection = -1;

    Quickplay(GameAccess game, QuickplayAccess access) {
        super("Quickplay", QuickplayAccess.class);
        this.access = access;
        this.game = game;
        define("Menu Key", 25);
    }

    private int menuKey() {
        Object configured = settings.get("Menu Key");
        // Falls back to 25 when the stored value is missing or not a Number.
        return configured instanceof Number ? ((Number) configured).intValue() : 25;
    }

    @Override
    public boolean claimsGameplayKey(int binding) {
        // True under the same conditions in which key could open the menu: the menu key, no screen
        // open and an active world.
        return binding == menuKey() && !game.isScreenOpen() && access.activeWorld() != null;
    }

    @Override
    public void key(int keyCode, boolean pressed, boolean repeat) {
        // Only fresh presses count: releases and auto-repeats are ignored, so holding Down moves
        // the selection once, and key code 0 is skipped.
        if (!pressed || repeat || keyCode == 0) return;
        int openKey = menuKey();
        if (!menuIsActive()) {
            if (keyCode == openKey && !game.isScreenOpen()) {
                Object world = access.activeWorld();
                if (world != null) openMenu(world);
            }
            return;
        }
        // Backspace always closes; the menu key closes only when it is not also Up, Down or Enter.
        if (keyCode == BACKSPACE || (keyCode == openKey
                && keyCode != UP && keyCode != DOWN && keyCode != ENTER)) {
            closeMenu();
        } else if (!modes.isEmpty()) {
            // Up wraps through floorMod, so with 5 modes Up from 0 lands on 4; Down wraps 4 back
            // to 0 with %.
            if (keyCode == UP) selected = Math.floorMod(selected - 1, modes.size());
            else if (keyCode == DOWN) selected = (selected + 1) % modes.size();
            else if (keyCode == ENTER && selected == renderedSelection) {
                // Modes store commands with their leading slash; it is dropped before sending.
                String command = modes.get(selected).command;
                // The command was read first because closeMenu empties modes.
                closeMenu();
                access.sendCommand(command.substring(1));
            }
        }
    }

    private void openMenu(Object world) {
        menuWorld = world;
        // Without a game directory no load starts: pendingModes stays null and loadFailed makes
        // the panel show "Could not read the mode list" at once.
        Path directory = access.gameDirectory();
        if (directory == null) {
            loadFailed = true;
            return;
        }
        Path file = directory.resolve(LIST_PATH);
        // Reads on the common pool so key handling never waits for the disk; the checked
        // IOException is wrapped in CompletionException, which tick catches from join.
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
    public void tick() {
        // Collects only a finished future while the menu is open, so join returns at once; finally
        // clears pendingModes either way, which ends the loading message.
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
    public void disable() {
        closeMenu();
    }

    private void closeMenu() {
        menuWorld = null;
        // cancel(false) does not interrupt a running read; its result is discarded since the field
        // is cleared right after.
        if (pendingModes != null) pendingModes.cancel(false);
        pendingModes = null;
        modes = Collections.emptyList();
        loadFailed = false;
        selected = 0;
        renderedSelection = -1;
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        UiFrame ui = new UiFrame(frame, canvas);
        int width = frame.pixelWidth();
        int height = frame.pixelHeight();
        // Cleared before any early return, so a frame that skips drawing also disables Enter.
        renderedSelection = -1;
        // With height 200, (200 - 34 - 46 - 20) / 24 gives 4 rows; below 124 pixels no row fits
        // and nothing is drawn.
        int availableRows = (height - HEADER_HEIGHT - FOOTER_HEIGHT - 20) / ROW_HEIGHT;
        if (!menuIsActive() || width < 160 || availableRows < 1) return;

        // Keeps one row even for an empty list so the status line fits; 3 modes with room for 5
        // gives 3 rows.
        int rows = Math.max(1, Math.min(modes.size(), Math.min(MAX_VISIBLE_ROWS, availableRows)));
        int panelWidth = Math.min(292, width - 20);
        int panelHeight = HEADER_HEIGHT + rows * ROW_HEIGHT + FOOTER_HEIGHT;
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        int textWidth = panelWidth - 24;

        canvas.rounded(x, y, panelWidth, panelHeight, UiTheme.MODERN.windowRadius, UiTheme.MODERN.window);
        canvas.ring(x, y, panelWidth, panelHeight, UiTheme.MODERN.windowRadius, 1, UiTheme.MODERN.border);
        ui.text(UiFont.SEMIBOLD, "Quickplay", x + 12, y + 9, 0xFFFFFFFF);

        int rowY = y + HEADER_HEIGHT;
        String detail = LIST_PATH;
        String controls = "Backspace: Close";
        if (modes.isEmpty()) {
            String status = pendingModes != null ? "Loading modes..."
                    : loadFailed ? "Could not read the mode list" : "No playable modes";
            ui.text(UiFont.BODY, ui.ellipsis(UiFont.BODY, status, textWidth), x + 12, rowY + 3, 0xFFFFFFFF);
        } else {
            String position = (selected + 1) + " / " + modes.size();
            ui.text(UiFont.CAPTION, position,
                    x + panelWidth - 12 - Math.round(canvas.textWidth(
                            UiFont.CAPTION.face, UiFont.CAPTION.size, position)), y + 10, 0xFFAAAAAA);
            // Keeps the selection near the middle, clamped to the list: 10 modes, 7 rows and
            // selected 9 give min(6, 3) = 3, so rows 3 to 9 show.
            int first = Math.max(0, Math.min(selected - rows / 2, modes.size() - rows));
            for (int i = first; i < first + rows; i++) {
                boolean highlighted = i == selected;
                if (highlighted) canvas.rounded(x + 6, rowY, panelWidth - 12, ROW_HEIGHT, 6, 0x3357E9FF);
                ui.text(UiFont.BODY, ui.ellipsis(UiFont.BODY, modes.get(i).label, textWidth),
                        x + 12, rowY + 3, highlighted ? 0xFF57E9FF : 0xFFFFFFFF);
                rowY += ROW_HEIGHT;
            }
            // The footer shows the selected row's command with its slash, shortened to the panel's
            // text width.
            detail = modes.get(selected).command;
            controls = "Up/Down   Enter to join   Backspace to close";
        }

        int footerY = y + panelHeight - FOOTER_HEIGHT;
        ui.text(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, detail, textWidth),
                x + 12, footerY + 5, 0xFFAAAAAA);
        ui.text(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, controls, textWidth),
                x + 12, footerY + 24, 0xFFAAAAAA);
        // Recorded only after a real row has been highlighted, which key requires before Enter
        // sends.
        if (!modes.isEmpty()) renderedSelection = selected;
    }
}
