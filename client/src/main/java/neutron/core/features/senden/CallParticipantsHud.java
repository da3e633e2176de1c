/*
 * Draws the people in a call as a HUD panel of 30-pixel cells, eight per row. Each cell shows an
 * avatar thumbnail or a lettered circle, with an accent ring when that peer is speaking. layout
 * fixes the panel size once from the peer count. Its draw lambda looks up avatars and speaking
 * state again on every run, reading the shared inbox, so it follows changes without being rebuilt.
 * example draws three fixed placeholder cells with no avatars.
 */
package neutron.core.features.senden;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

import neutron.core.ui.hud.HudPreview;
import neutron.spi.Canvas;

final class CallParticipantsHud {
    private static final int COLUMNS = 8;
    private static final int CELL = 30;
    private static final int ICON = 24;

    static HudPreview layout(
        Canvas canvas, SendenInbox inbox, List<SendenCalls.Peer> peers, int accent,
        java.util.function.DoubleUnaryOperator physicalWidth) {
        if (peers.isEmpty()) return null;
        // The icon size is scaled by the ratio physicalWidth gives for the panel's width, so
        // avatars are requested at on-screen pixel size. If 240 maps to 480, ideal is 48.
        float ideal = (float) (ICON * physicalWidth.applyAsDouble(CELL * COLUMNS) / (double) (CELL * COLUMNS));
        // Ceiling division: 9 peers give 2 rows, 8 give 1.
        int rows = (peers.size() + COLUMNS - 1) / COLUMNS;
        float width = CELL * COLUMNS;
        float height = CELL * rows;
        return new HudPreview(width, height, () -> {
            for (int i = 0; i < peers.size(); i++) {
                SendenCalls.Peer peer = peers.get(i);
                String hash = peer.avatarHash;
                // When the peer carries no avatar hash, the profile's avatarHash is tried instead.
                if (hash.isEmpty() && inbox.people != null)
                    hash = SendenInbox.string(inbox.people.profile(peer.userId), "avatarHash");
                // With no previews source the avatar stays null, and icon falls back to the
                // lettered circle.
                SendenMedia.Item avatar = inbox.previews == null ? null : inbox.previews.callAvatar(hash, ideal);
                icon(canvas, i, peer.name, avatar, inbox.calls.speaking(peer.id), accent, ideal);
            }
        });
    }

    static HudPreview example(Canvas canvas, int accent) {
        return new HudPreview(CELL * COLUMNS, CELL, () -> {
            icon(canvas, 0, "A", null, true, accent, ICON);
            icon(canvas, 1, "B", null, false, accent, ICON);
            icon(canvas, 2, "C", null, false, accent, ICON);
        });
    }

    private static void icon(Canvas canvas, int i, String name, SendenMedia.Item avatar,
            boolean speaking, int accent, float ideal) {
        // The 3-pixel inset centres the 24-pixel icon in its 30-pixel cell. Index 9 lands in
        // column 1, row 1, at (33, 33).
        int x = CELL * (i % COLUMNS) + 3;
        int y = CELL * (i / COLUMNS) + 3;
        if (avatar != null && avatar.thumbnail != null) {
            // The frame is chosen from the current time in milliseconds, so animated thumbnails
            // advance on each redraw.
            canvas.thumbnail(avatar.thumbnail.frame(System.nanoTime() / 1_000_000L,
                ideal, ideal), x, y, ICON, ICON);
        } else {
            int tone = 0xE82E343F;
            canvas.rounded(x, y, ICON, ICON, ICON / 2F, tone);
            // offsetByCodePoints takes one whole code point, so a surrogate pair is never split.
            // An empty name shows "?".
            String letter = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1));
            float letterWidth = canvas.textWidth("medium", 14, letter);
            canvas.centeredTextY("medium", 14, letter, x + (ICON - letterWidth) / 2F, y + ICON / 2, 0xFFFFFFFF);
        }
        // The ring sits 2 pixels outside the icon on every side.
        if (speaking) canvas.ring(x - 2, y - 2, ICON + 4, ICON + 4, 5, 2F, accent);
    }
}
