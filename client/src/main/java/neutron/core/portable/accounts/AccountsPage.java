/*
 * The account switcher that fills the menu window: a Back button, the game accounts with the
 * active one marked, and a Switch button on every other account. A switch shows as pending until
 * the game reports it done; a failure shows its reason. Without bound accounts the page says so.
 */
package neutron.core.portable.accounts;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** The Accounts page. */
public final class AccountsPage {
    static final float PAD = 20f;
    static final float HEADER = 60f;
    static final float ROW = 52f;
    static final float ROW_GAP = 8f;
    static final float BUTTON_W = 90f;
    static final float BUTTON_H = 30f;
    private static final int DIM = 0xffaaaaaa;

    private GameAccounts accounts;
    /** The switch in progress, or null. */
    private CompletableFuture<Void> switching;
    private String switchingTo;
    private volatile String status = "";

    /** The accounts to offer; null leaves the page empty. */
    public void bind(GameAccounts accounts) {
        this.accounts = accounts;
        switching = null;
        switchingTo = null;
        status = "";
    }

    /** The listed accounts; empty when unbound or when listing fails (the failure becomes the status). */
    List<GameAccounts.Account> listed() {
        if (accounts == null) return Collections.emptyList();
        try {
            List<GameAccounts.Account> list = accounts.accounts();
            return list == null ? Collections.<GameAccounts.Account>emptyList() : list;
        } catch (RuntimeException failure) {
            status = "Accounts could not be read: " + failure.getMessage();
            return Collections.emptyList();
        }
    }

    /** Switches to the account unless a switch is already running or it is the active one. */
    void switchTo(GameAccounts.Account account) {
        if (accounts == null || switching != null && !switching.isDone()) return;
        if (account.id.equals(accounts.activeId())) return;
        switchingTo = account.id;
        status = "Switching to " + account.name + "\u2026";
        CompletableFuture<Void> started;
        try {
            started = accounts.switchTo(account.id);
        } catch (RuntimeException failure) {
            started = new CompletableFuture<>();
            started.completeExceptionally(failure);
        }
        switching = started;
        started.whenComplete((done, failure) -> {
            Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
            status = cause == null ? "Playing as " + account.name
                    : "Could not switch: " + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
        });
    }

    String status() {
        return status;
    }

    /**
     * Draws the page over area and registers its buttons through hit; Back runs back.
     */
    public void draw(UiFrame frame, UiTheme theme, PixelRect area, BiConsumer<PixelRect, Runnable> hit, Runnable back) {
        PixelRect backButton = new PixelRect(area.x + PAD, area.y + 14f, 72f, 32f);
        button(frame, theme, "\u2039  Back", backButton, false);
        hit.accept(backButton, back);
        frame.textCenteredY(UiFont.TITLE, "Accounts", area.x + PAD + 86f, area.y + 30f, theme.text);
        float y = area.y + HEADER + 8f;
        float width = area.width - 2f * PAD;
        List<GameAccounts.Account> list = listed();
        if (list.isEmpty()) {
            String note = accounts == null ? "No game accounts are available here." : "No accounts are known to the game.";
            frame.text(UiFont.BODY, frame.ellipsis(UiFont.BODY, note, width), area.x + PAD, y, DIM);
            y += 30f;
        }
        String active = accounts == null ? null : accounts.activeId();
        boolean pending = switching != null && !switching.isDone();
        frame.clipped(new PixelRect(area.x, y, area.width, Math.max(0f, area.y + area.height - y - 40f)), () -> {
            float rowY = area.y + HEADER + 8f;
            for (GameAccounts.Account account : list) {
                // Rows that would run into the status line are left out.
                if (rowY + ROW > area.y + area.height - 40f) break;
                PixelRect row = new PixelRect(area.x + PAD, rowY, width, ROW);
                frame.tile(row, theme);
                boolean isActive = account.id.equals(active);
                PixelRect avatar = new PixelRect(row.x + 12f, row.y + 10f, 32f, 32f);
                frame.canvas.rounded(avatar.x, avatar.y, avatar.width, avatar.height, 6f, isActive ? theme.accent : 0xff3a3d44);
                String initial = account.name == null || account.name.isEmpty() ? "?" : account.name.substring(0, 1).toUpperCase(Locale.ROOT);
                frame.centeredText(UiFont.SEMIBOLD, initial, avatar, 0xffffffff);
                frame.textCenteredY(UiFont.SEMIBOLD, frame.ellipsis(UiFont.SEMIBOLD, account.name, width - 180f),
                        row.x + 56f, row.y + ROW / 2f, isActive ? theme.accent : theme.text);
                PixelRect action = new PixelRect(row.x + row.width - 12f - BUTTON_W, row.y + (ROW - BUTTON_H) / 2f,
                        BUTTON_W, BUTTON_H);
                if (isActive) {
                    frame.centeredText(UiFont.LABEL, "Active", action, theme.accent);
                } else {
                    boolean mine = pending && account.id.equals(switchingTo);
                    button(frame, theme, mine ? "Switching\u2026" : "Switch", action, mine);
                    hit.accept(action, () -> switchTo(account));
                }
                rowY += ROW + ROW_GAP;
            }
        });
        frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, status, width), area.x + PAD,
                area.y + area.height - 32f, DIM);
    }

    private static void button(UiFrame frame, UiTheme theme, String label, PixelRect bounds, boolean selected) {
        frame.canvas.rounded(bounds.x, bounds.y, bounds.width, bounds.height, 6f, 0xff202020);
        frame.canvas.ring(bounds.x, bounds.y, bounds.width, bounds.height, 6f, 1f, selected ? theme.accent : theme.border);
        frame.centeredText(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, bounds.width - 10f), bounds,
                selected ? theme.accent : theme.text);
    }
}
