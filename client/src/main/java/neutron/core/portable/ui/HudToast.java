/*
 * A notification card on the HUD (Senden's new-message toasts): a tile with an accent bar, the
 * title and, below it, the sender. Cards are right-aligned 10 units from the frame's edge and the
 * caller stacks them by height().
 */
package neutron.core.portable.ui;

/** Draws HUD notification cards. */
public final class HudToast {
    private static final float PAD = 10f;

    private HudToast() {}

    /** Height of a card with or without the sender line. */
    public static float height(UiFrame frame, boolean withSender) {
        float title = frame.canvas.lineHeight(UiFont.SEMIBOLD.face, UiFont.SEMIBOLD.size);
        float sender = withSender ? frame.canvas.lineHeight(UiFont.CAPTION.face, UiFont.CAPTION.size) : 0f;
        return PAD * 2f + title + sender;
    }

    /** Draws a card w wide with its top at y; a null or empty sender draws the title alone. */
    public static void draw(UiFrame frame, float w, float y, String title, String sender,
                            UiTheme theme) {
        boolean withSender = sender != null && !sender.isEmpty();
        float h = height(frame, withSender);
        float x = frame.bounds.width - w - 10f;
        PixelRect card = new PixelRect(x, y, w, h);
        frame.canvas.shadow(card.x, card.y, card.width, card.height, theme.tileRadius, 0.5f);
        frame.canvas.rounded(card.x, card.y, card.width, card.height, theme.tileRadius, theme.window);
        frame.tile(card, theme);
        frame.canvas.rounded(x + 4f, y + 6f, 3f, h - 12f, 1.5f, theme.accent);
        float textX = x + PAD + 4f, textW = w - PAD * 2f - 4f;
        float titleH = frame.canvas.lineHeight(UiFont.SEMIBOLD.face, UiFont.SEMIBOLD.size);
        frame.text(UiFont.SEMIBOLD, frame.ellipsis(UiFont.SEMIBOLD, title == null ? "" : title, textW),
                textX, y + PAD, theme.text);
        if (withSender) {
            frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, sender, textW),
                    textX, y + PAD + titleH, (theme.text & 0x00ffffff) | 0xaa000000);
        }
    }
}
