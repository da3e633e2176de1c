/*
 * Groups a message's reaction rows into one chip per emoji with the users who reacted, and applies
 * reaction add and remove events to a message map. It also decides whether this account may delete
 * a message.
 */
package neutron.core.features.senden;

import static neutron.core.features.senden.SendenInbox.label;
import static neutron.core.features.senden.SendenInbox.object;
import static neutron.core.features.senden.SendenInbox.rows;
import static neutron.core.features.senden.SendenInbox.string;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.features.senden.SendenInbox.Target;
import neutron.core.net.senden.SendenChat;

final class SendenReactions {
	final String emoji;
	/**
	 * Maps user id to display label, in the order the reactions appear.
	 */
	final Map<String, String> users = new LinkedHashMap<>();

	private SendenReactions(String emoji) {
		this.emoji = emoji;
	}

	static List<SendenReactions> chips(Map<?, ?> message) {
		Map<String, SendenReactions> grouped = new LinkedHashMap<>();
		for (Map<?, ?> reaction : rows(message.get("reactions"))) {
			String emoji = string(reaction, "emoji"), user = string(reaction, "userId");
			// Rows missing an emoji or user id are skipped.
			if (emoji.isEmpty() || user.isEmpty()) continue;
			SendenReactions chip = grouped.computeIfAbsent(emoji, SendenReactions::new);
			chip.users.put(user, label(object(reaction.get("user"))));
		}
		return new ArrayList<>(grouped.values());
	}

	static Map<?, ?> apply(Map<?, ?> message, Map<?, ?> event, boolean add) {
		String emoji = string(event, "emoji"), user = string(event, "userId");
		if (emoji.isEmpty() || user.isEmpty()) return message;
		List<Map<?, ?>> reactions = rows(message.get("reactions"));
		// Any existing reaction by this user with this emoji is removed first.
		boolean exists = reactions.removeIf(r ->
				emoji.equals(r.get("emoji")) && user.equals(r.get("userId")));
		// Example: adding a reaction that already exists returns the original map unchanged.
		// Otherwise a new map is returned, so the given one is not changed.
		if (exists == add) return message;
		if (add) reactions.add(event);
		Map<Object, Object> updated = new LinkedHashMap<>(message);
		updated.put("reactions", reactions);
		return updated;
	}

	static boolean canDelete(Target room, Map<?, ?> message, String self) {
		// Authors can always delete their messages. Others can delete only in channels where
		// room.allows(10) holds.
		return !self.isEmpty() && (self.equals(message.get("authorId")) ||
				room.scope == SendenChat.Scope.CHANNEL && room.allows(10));
	}
}
