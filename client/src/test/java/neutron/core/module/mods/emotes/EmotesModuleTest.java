/*
 * Runs the emotes module against a proxy GameAccess that only tracks whether a screen is open, and
 * a context whose movement key is 17 and which counts terrain refreshes. Key 21 opens the wheel
 * and the screen; choosing an emote closes both, starts playback and publishes it through
 * EmoteEvents; a movement key then stops playback and publishes null.
 */
package neutron.core.module.mods.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

import org.junit.jupiter.api.Test;

/** The wheel-then-play cycle of the emotes module with a scripted game. */
class EmotesModuleTest {
    private boolean guiOpen;
    private int refreshes;
    private final Object player = new Object(), world = new Object();

    private final GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
            new Class<?>[]{GameAccess.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "openClickGui": guiOpen = true; return null;
                    case "closeScreen": guiOpen = false; return null;
                    case "isClickGuiOpen":
                    case "isScreenOpen": return guiOpen;
                    // Other boolean methods give false and everything else gives null, so calls
                    // the test does not script do nothing; any method returning another primitive
                    // would need its own case here, since a proxy that returns null for a
                    // primitive throws.
                    default: return method.getReturnType() == boolean.class ? false : null;
                }
            });

    private final EmotesModule.Context context = new EmotesModule.Context() {
        // The origin is always the same player and world at (1, 2, 3), so playback is never broken
        // by moving.
        public EmoteOrigin capture(boolean choosing) { return new EmoteOrigin(player, world, 1, 2, 3); }
        public boolean movementKey(int keyCode) { return keyCode == 17; }
        public void refreshTerrain() { refreshes++; }
        public void pose(Object model, Object actor, EmotePlayback playback, long frameNanos) {}
    };

    @Test
    void wheelKeyOpensChoiceStartsAndMovementCancels() {
        List<EmotePlayback> published = new ArrayList<>();
        // listen returns a Runnable that removes the listener; the finally block runs it so the
        // listener does not outlive the test.
        Runnable stop = EmoteEvents.listen(published::add);
        try {
            EmotesModule emotes = new EmotesModule(game, context);
            emotes.setEnabled(true);
            emotes.onKeyPressed(21);
            assertTrue(emotes.wheelOpen());
            assertTrue(guiOpen);

            emotes.choose(Emote.CLAP);
            assertFalse(emotes.wheelOpen());
            assertFalse(guiOpen);
            assertTrue(emotes.playing());
            // The most recently published playback carries the chosen emote.
            assertSame(Emote.CLAP, published.get(published.size() - 1).emote);
            emotes.update(true, false);
            assertTrue(emotes.playing());

            emotes.onKeyPressed(17);
            assertFalse(emotes.playing());
            assertNull(published.get(published.size() - 1));
            assertEquals(2, refreshes);
        } finally {
            stop.run();
        }
    }
}
