/*
 * Chooses which configured message a key press yields and enforces a 750 ms cooldown between
 * sends. Callers send the returned text themselves, then call sent with the same timestamp; reset
 * reopens the window at once.
 */
package neutron.core.features.autotexthotkey;

import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/**
 * Decides whether a key press should send a hotkey message.
 * It is responsible only for selecting the message, not for sending it.
 */
public final class HotkeyDispatch {
    private static final long COOLDOWN = TimeUnit.MILLISECONDS.toNanos(750);

    private boolean hasSent;
    private long lastSent;

    /**
     * Returns the first non-blank message whose key was pressed.
     */
    public String select(int binding, int count, IntUnaryOperator keys, IntFunction<String> messages, long now) {
        // hasSent is needed because lastSent starts at zero. A send at 1,000,000,000 ns blocks a
        // press at 1,500,000,000 ns, since the gap of 500,000,000 is under 750,000,000.
        if (hasSent && now - lastSent < COOLDOWN) {
            return null;
        }
        // Slots are scanned in order, so the lowest matching slot with text wins.
        for (int slot = 0; slot < count; slot++) {
            if (keys.applyAsInt(slot) != binding) {
                continue;
            }
            String text = messages.apply(slot).trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return null;
    }

    /**
     * Starts a new cooldown window after a successful send.
     */
    public void sent(long now) {
        lastSent = now;
        hasSent = true;
    }

    /**
     * Clears the cooldown state.
     */
    public void reset() {
        hasSent = false;
    }
}
