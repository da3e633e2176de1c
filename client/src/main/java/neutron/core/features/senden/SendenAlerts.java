/*
 * Filters incoming chat and call events against per-room notification levels, mute expiries and a
 * bounded set of already-handled keys, then queues at most three toasts and fires one sound event.
 * event() is the main path: it maps the event type to a scope, resolves the room and id, and drops
 * the user's own messages, duplicates, the room being read, and muted or level-filtered rooms
 * before it records the key and emits anything. preferences() fills the level and mute maps that
 * event(), level(), muteUntil() and muted() read. sent() marks outgoing ids as handled. draw()
 * expires toasts after five seconds, using the same injected nanosecond clock that stamped them.
 */
package neutron.core.features.senden;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import neutron.core.net.senden.SendenChat.Scope;
import neutron.core.portable.ui.HudToast;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.text.TextClusters;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;

/** Turns Senden signalling into stacked toasts and sound cues. */
final class SendenAlerts {
   /**
    * SEEN bounds the dedup set and VISIBLE bounds the toast stack.
    */
   private static final int SEEN = 4096, VISIBLE = 3;
   private static final long VISIBLE_NANOS = 5_000_000_000L;

   private static final class Toast {
      final String title, sender;
      final long created;
      Toast(String title, String sender, long created) {
         this.title = title;
         this.sender = sender;
         this.created = created;
      }
   }

   /**
    * Insertion order lets remember() evict the oldest key first; keys look like "DM/room/id",
    * "call/room/id" or "mention/room/second".
    */
   private final LinkedHashSet<String> seen = new LinkedHashSet<>();
   /**
    * Rooms without an entry default to MENTIONS for channels and ALL otherwise, both here in
    * event() and in level().
    */
   private final Map<String, String> levels = new HashMap<>();
   private final Map<String, Instant> mutedUntil = new HashMap<>();
   private final ArrayDeque<Toast> visible = new ArrayDeque<>();
   private final Consumer<SendenSounds.Event> sound;
   /**
    * Nanosecond clock used for toast timestamps, toast expiry and the one-second mention bucket.
    */
   private final LongSupplier clock;
   private boolean toasts = true;
   private boolean sounds = true;

   SendenAlerts(Consumer<SendenSounds.Event> sound, LongSupplier clock) {
      this.sound = sound;
      this.clock = clock;
   }

   void configure(boolean toasts, boolean sounds) {
      this.toasts = toasts;
      this.sounds = sounds;
      // Queued toasts are discarded so they do not reappear if toasts are re-enabled.
      if (!toasts) visible.clear();
   }

   /**
    * A present "level" overrides "notificationLevel"; an empty value under either key clears the
    * stored level back to the default; a present mutedUntil always drops the old expiry first, so
    * an empty or unparseable value unmutes the room.
    */
   void preferences(String id, Map<?, ?> fields) {
      if (id.isEmpty()) return;
      String level = SendenInbox.string(fields, "notificationLevel");
      if (fields.containsKey("level")) level = SendenInbox.string(fields, "level");
      if (!level.isEmpty()) levels.put(id, level);
      else if (fields.containsKey("level") || fields.containsKey("notificationLevel")) levels.remove(id);
      if (fields.containsKey("mutedUntil")) {
         mutedUntil.remove(id);
         try {
            // Instant.parse accepts only an ISO-8601 instant; anything else throws and leaves the
            // room unmuted.
            mutedUntil.put(id, Instant.parse(SendenInbox.string(fields, "mutedUntil")));
         } catch (DateTimeParseException ignored) {
         }
      }
   }

   void event(String type, Map<?, ?> data, Map<?, ?> subscription, String self, SendenInbox.Target reading) {
      if ("notification:level:update".equals(type)) {
         // Level updates share the event stream and name their room in scopeId.
         preferences(SendenInbox.string(data, "scopeId"), data);
         return;
      }
      boolean call = "call:incoming".equals(type);
      boolean mention = "mention:new".equals(type) && "CHANNEL".equals(data.get("scopeType"));
      Scope scope;
      // A call's scope comes from which id it carries: channel first, then group, else DM.
      if (call) scope = data.get("channelId") != null ? Scope.CHANNEL : data.get("groupId") != null ? Scope.GROUP : Scope.DM;
      else if ("message:new".equals(type)) scope = Scope.DM;
      else if ("group:message:new".equals(type)) scope = Scope.GROUP;
      else if (mention || "channel:message:new".equals(type)) scope = Scope.CHANNEL;
      else return;
      String nested = scope == Scope.DM ? "conversationId" : scope == Scope.GROUP ? "groupId" : "channelId";
      // Mentions name their room in scopeId; other events use the scope's own id field, falling
      // back to the subscription map.
      String room = SendenInbox.string(data, mention ? "scopeId" : nested);
      if (room.isEmpty()) room = SendenInbox.string(subscription, nested);
      String id = SendenInbox.string(data, call ? "callId" : mention ? "messageId" : "id");
      // Mentions without a messageId still continue; they then skip the seen checks and depend on
      // the per-second indicator.
      if (room.isEmpty() || id.isEmpty() && !mention) return;
      // The indicator buckets by whole second, e.g. clock 12_345_000_000 gives "mention/room/12".
      String indicator = "mention/" + room + "/" + clock.getAsLong() / 1_000_000_000L;
      String identity = (call ? "call" : scope.name()) + "/" + room + "/" + id;
      Map<?, ?> author = SendenInbox.object(data.get(call ? "initiator" : "author"));
      String authorId = SendenInbox.string(author, "id");
      if (authorId.isEmpty()) authorId = SendenInbox.string(data, "authorId");
      // Own messages and messages typed CALL never alert; with an empty self the author check is
      // skipped.
      if (!self.isEmpty() && self.equals(authorId) || "CALL".equals(data.get("messageType"))) return;
      if (!id.isEmpty() && seen.contains(identity)) return;
      // Messages in the room currently being read are marked handled without alerting; calls alert
      // even there.
      if (!call && reading != null && reading.scope == scope && reading.id.equals(room)) {
         if (!id.isEmpty()) remember(identity);
         return;
      }
      String level = levels.getOrDefault(room, scope == Scope.CHANNEL ? "MENTIONS" : "ALL");
      Instant until = mutedUntil.get(room);
      // NONE or an unexpired mute silences everything, calls included.
      if ("NONE".equals(level) || until != null && until.isAfter(Instant.now())) return;
      if (mention && !"MENTIONS".equals(level)) return;
      // In MENTIONS rooms a plain message passes only when mentionedUserIds is a list containing
      // self.
      if (!call && !mention && "MENTIONS".equals(level)) {
         Object mentions = data.get("mentionedUserIds");
         if (!(mentions instanceof List) || !((List<?>)mentions).contains(self)) return;
      }
      if (!id.isEmpty()) remember(identity);
      // A channel mention and its channel message arriving in the same second both reach this
      // line; the second finds the indicator already stored and returns, so one alert results.
      if (!call && scope == Scope.CHANNEL && "MENTIONS".equals(level) && !remember(indicator)) return;
      if (toasts) {
         String title = call ? "Incoming Senden call" : scope == Scope.DM ? "New direct message" : scope == Scope.GROUP ? "New group message" : "New channel message";
         String sender = senderLabel(SendenInbox.label(author));
         // The oldest toast is dropped so the stack never exceeds three.
         if (visible.size() == VISIBLE) visible.removeFirst();
         visible.addLast(new Toast(title, sender.isEmpty() ? "Senden" : sender, clock.getAsLong()));
      }
      // INCOMING for calls, MENTION for mention events or messages whose mentionedUserIds contains
      // self, MESSAGE otherwise.
      if (sounds) sound.accept(call ? SendenSounds.Event.INCOMING : !mention && !(data.get("mentionedUserIds") instanceof List && ((List<?>)data.get("mentionedUserIds")).contains(self)) ? SendenSounds.Event.MESSAGE : SendenSounds.Event.MENTION);
   }

   String level(SendenInbox.Target room) {
      return levels.getOrDefault(room.id, room.scope == Scope.CHANNEL ? "MENTIONS" : "ALL");
   }

   String muteUntil(String room) {
      Instant expiry = mutedUntil.get(room);
      // Expired entries stay in the map but read as null here and false in muted().
      return expiry == null || !expiry.isAfter(Instant.now()) ? null : expiry.toString();
   }

   boolean muted(String room) {
      Instant expiry = mutedUntil.get(room);
      return expiry != null && expiry.isAfter(Instant.now());
   }

   boolean seenMessage(Scope scope, String room, String id) {
      // Uses the same key format as event() builds for non-call events.
      return seen.contains(scope.name() + "/" + room + "/" + id);
   }

   void sent(Scope scope, String room, String id) {
      // Recording an outgoing id makes a later event with the same scope, room and id stop at the
      // seen check.
      if (!id.isEmpty()) remember(scope.name() + "/" + room + "/" + id);
   }

   /** Keeps toast text legible without permitting layout-breaking controls. */
   static String senderLabel(String value) {
      // Copies whole clusters from TextClusters.next, stopping before 48 code points or 256 UTF-16
      // units; a U+00A7 and the cluster after it are removed, and clusters starting with an ISO
      // control character are skipped uncounted. Example: 60 plain letters give the first 48 plus
      // an ellipsis.
      StringBuilder text = new StringBuilder();
      int at = 0, points = 0;
      while (at < value.length() && points < 48 && at < 256) {
         int cp = value.codePointAt(at);
         if (cp == 0x00A7) {
            at++;
            if (at < value.length()) at = TextClusters.next(value, at);
            continue;
         }
         int end = TextClusters.next(value, at), count = value.codePointCount(at, end);
         if (end > 256 || points + count > 48) break;
         if (!Character.isISOControl(cp)) {
            text.append(value, at, end);
            points += count;
         }
         at = end;
      }
      // The ellipsis marks any stop before the end, including a limit hit.
      if (at < value.length()) text.append('\u2026');
      return text.toString();
   }

   private boolean remember(String key) {
      // Returns false for a key already present, which the mention indicator relies on; past 4096
      // entries the oldest key is evicted.
      if (!seen.add(key)) return false;
      if (seen.size() > SEEN) seen.remove(seen.iterator().next());
      return true;
   }

   void draw(Canvas canvas, int width, int height, MenuStyle style, int accent, float scale) {
      long now = clock.getAsLong();
      while (!visible.isEmpty() && now - visible.peekFirst().created >= VISIBLE_NANOS) visible.removeFirst();
      if (visible.isEmpty() || width < 72) return;
      UiTheme theme = style.theme(accent);
      UiFrame.scaled(canvas, width, height, scale, frame -> draw(frame, theme));
   }

   private void draw(UiFrame frame, UiTheme theme) {
      float width = frame.bounds.width, height = frame.bounds.height;
      // The stack grows upward from 60 above the bottom and is clamped 10 from the top; width is
      // capped at 244. Example: height 300, step 40 and three toasts give y = 300 - 60 - 120 =
      // 120.
      float w = Math.min(244f, width - 20), step = HudToast.height(frame, true) + 4, y = Math.max(10f, height - 60 - step * visible.size());
      for (Toast toast : visible) {
         HudToast.draw(frame, w, y, toast.title, toast.sender, theme);
         y += step;
      }
   }
}
