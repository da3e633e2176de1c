/*
 * An emote as it travels in a presence: a random id for this run, the emote's id and how far it
 * has played. The receiving side turns the elapsed time back into a start on its own clock, so
 * both sides see the same moment of the emote without sharing a clock.
 */
package neutron.core.portable.badges;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

/** The local emote in a heartbeat, and a remote one read from a lookup. */
public final class PresenceEmote {
    public final UUID id;
    public final EmotePlayback playback;

    public PresenceEmote(UUID id, EmotePlayback playback) {
        this.id = id;
        this.playback = playback;
    }

    /** The heartbeat's emote object, or null once the emote is over (or not started). */
    public Map<String, Object> wire(long nowNanos) {
        if (!playback.active(nowNanos)) return null;
        Map<String, Object> wire = new HashMap<>();
        wire.put("id", id.toString());
        wire.put("emote", playback.emote.id);
        wire.put("elapsedMillis", playback.elapsed(nowNanos) / 1_000_000L);
        return wire;
    }

    /**
     * A lookup's emote object as a playback on this clock, receivedNanos being when the answer's
     * request started; null when unknown, malformed or already over.
     */
    public static EmotePlayback fromWire(Object value, long receivedNanos) {
        if (!(value instanceof Map)) return null;
        Map<?, ?> wire = (Map<?, ?>) value;
        Object name = wire.get("emote"), elapsed = wire.get("elapsedMillis");
        Emote emote = name instanceof String ? Emote.byId((String) name) : null;
        if (emote == null || !(elapsed instanceof Number)) return null;
        long millis = ((Number) elapsed).longValue();
        if (millis < 0) return null;
        EmotePlayback playback = new EmotePlayback(emote, receivedNanos - millis * 1_000_000L);
        return playback.active(receivedNanos) ? playback : null;
    }
}
