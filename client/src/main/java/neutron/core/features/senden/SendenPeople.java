/*
 * Holds a cache of user profiles, the friend and request lists, and account settings for the
 * signed-in user. All of it is updated from API calls and pushed events. remember merges profiles
 * field by field and bumps nameRevision when a user's label changes. user() prefers the cached
 * profile over the copy inside a relation row. Network calls go through inbox.job or inbox.run,
 * whose callbacks update these fields. refresh uses the loading and dirty flags to fold
 * overlapping reloads into one follow-up.
 */
package neutron.core.features.senden;

import static neutron.core.features.senden.SendenInbox.label;
import static neutron.core.features.senden.SendenInbox.object;
import static neutron.core.features.senden.SendenInbox.part;
import static neutron.core.features.senden.SendenInbox.rows;
import static neutron.core.features.senden.SendenInbox.string;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.net.senden.SendenSession;

final class SendenPeople {
	private final SendenInbox inbox;
	private final SendenSession session;
	/**
	 * Profiles are keyed by user id and merged in place, and entries are never removed.
	 */
	private final Map<String, Map<String, Object>> profiles = new HashMap<>();
	final List<Map<?, ?>> friends = new ArrayList<>(), requests = new ArrayList<>();
	boolean allowsAnyoneDm, savingDmPrivacy;
	String email, pendingEmail, purgeAt; boolean emailVerified;
	long nameRevision;
	private boolean watching, loading, dirty;

	SendenPeople(SendenInbox inbox, SendenSession session, Map<?, ?> account) {
		this.inbox = inbox;
		this.session = session;
		account(account);
	}

	void account(Map<?, ?> me) {
		email = string(me, "email");
		pendingEmail = string(me, "pendingEmail");
		// A missing flag counts as verified; only an explicit false means unverified.
		emailVerified = !Boolean.FALSE.equals(me.get("emailVerified"));
		purgeAt = string(me, "deletionPurgeAt");
		// Only an explicit true enables DMs from anyone.
		allowsAnyoneDm = Boolean.TRUE.equals(me.get("allowsAnyoneDm"));
		remember(me);
	}

	void remember(Map<?, ?> user) {
		String id = string(user, "id");
		if (id.isEmpty()) return;
		Map<String, Object> fields = profiles.computeIfAbsent(id, key -> new HashMap<>());
		String previousName = label(fields);
		// Only these keys are copied, and absent keys keep their old values. Example: a patch with
		// just id and status leaves the cached displayName in place.
		for (String k : Arrays.asList("id", "displayName", "username", "avatarHash", "bannerHash",
				"profileColor", "bio", "status", "statusOverride")) {
			if (user.containsKey(k)) fields.put(k, user.get(k));
		}
		// nameRevision changes only when the label changes, not on every update.
		if (!previousName.equals(label(fields))) nameRevision += 1;
	}

	Map<?, ?> profile(String id) {
		// An unknown id gives an empty map.
		return profiles.getOrDefault(id, Collections.emptyMap());
	}

	enum Tab {
		ONLINE("Online", "No friends online"), ALL("All", "No friends yet. Add someone!"),
		PENDING("Pending", "No pending requests");
		final String label, empty; Tab(String label, String empty) {
			this.label = label; this.empty = empty;
		}
	}

	boolean loading() { return loading; }
	Map<?, ?> user(Map<?, ?> relation) {
		Map<?, ?> user = object(relation.get("user"));
		Map<?, ?> current = profile(string(user, "id"));
		// Falls back to the embedded user when the cache knows nothing about it.
		return current.isEmpty() ? user : current;
	}
	static String needle(String query) { return query.trim().toLowerCase(Locale.ROOT); }
	static boolean matches(Map<?, ?> user, String needle) {
		// An empty needle matches everyone, and matching ignores case in both names.
		return needle.isEmpty() || string(user, "username").toLowerCase(Locale.ROOT).contains(needle) ||
				string(user, "displayName").toLowerCase(Locale.ROOT).contains(needle);
	}
	List<Map<?, ?>> filtered(Tab tab, String query) {
		String needle = needle(query);
		List<Map<?, ?>> result = new ArrayList<>();
		for (Map<?, ?> row : tab == Tab.PENDING ? requests : friends) {
			Map<?, ?> user = user(row);
			// The ONLINE tab keeps only users whose status is exactly "ONLINE".
			if (tab == Tab.ONLINE && !"ONLINE".equals(string(user, "status")) ||
					!matches(user, needle)) continue;
			result.add(row);
		}
		return result;
	}

	void refresh() {
		// Once set, later "friend:" signals trigger reloads.
		watching = true;
		if (loading) {
			// A load is already running. One more reload will run after it ends instead of
			// starting a parallel one.
			dirty = true;
			return;
		}
		loading = true;
		inbox.job("Friends", () -> {
			List<Map<?, ?>> accepted = rows(session.request("GET", "/v1/friends/", null));
			List<Map<?, ?>> waiting = rows(session.request("GET", "/v1/friends/requests", null));
			return Arrays.asList(accepted, waiting);
		}, lists -> {
			friends.clear(); friends.addAll(lists.get(0));
			requests.clear(); requests.addAll(lists.get(1));
			// Users from both lists are cached, so user() returns fresh profiles.
			for (List<Map<?, ?>> list : lists) for (Map<?, ?> row : list)
				remember(object(row.get("user")));
		}, () -> {
			loading = false;
			// Runs in the finish callback, so a queued reload happens even if this load failed.
			if (dirty) {
				dirty = false;
				refresh();
			}
		});
	}

	void request(String username, Runnable done, Consumer<String> error, Runnable finished) {
		inbox.job(() -> session.submitForm("/v1/friends/request/" + part(username), null),
				ignored -> { refresh(); done.run(); }, failure -> error.accept(formError(failure)),
				finished);
	}
	static String formError(Exception failure) {
		if (failure instanceof SendenSession.FormException) return failure.getMessage();
		if (failure instanceof SendenSession.StatusException) {
			int status = ((SendenSession.StatusException) failure).status;
			// 401 gets its own text; other statuses show their number.
			return status == 401 ? "Unauthorized" : "HTTP " + status;
		}
		return failure instanceof IOException ? "Network unavailable" : "Something went wrong";
	}

	void action(String verb, String value, Runnable done) {
		// Unknown verbs and blank values are ignored.
		if (!Arrays.asList("accept", "decline", "remove").contains(verb) || value.trim().isEmpty()) return;
		boolean remove = verb.equals("remove");
		// Example: accept with value 7 gives POST /v1/friends/accept/7, while remove gives DELETE
		// /v1/friends/7.
		String path = "/v1/friends/" + (remove ? "" : verb + "/") + part(value.trim());
		inbox.run("Friend request",
				() -> session.request(remove ? "DELETE" : "POST", path, null),
				ignored -> { refresh(); done.run(); });
	}

	void load(String id) {
		// The account's own profile is not fetched this way.
		if (id.isEmpty() || id.equals(inbox.self)) return;
		inbox.run("Profile",
				() -> object(session.request("GET", "/v1/user/" + part(id), null)),
				this::remember);
	}

	void toggleDmPrivacy() {
		if (savingDmPrivacy) return;
		// next is captured before the job, so success stores the value that was sent.
		boolean next = !allowsAnyoneDm;
		savingDmPrivacy = true; inbox.status = "";
		inbox.job(() -> session.patchSettings(Collections.singletonMap("allowsAnyoneDm", next)),
				saved -> allowsAnyoneDm = next,
				failure -> inbox.status = formError(failure),
				() -> savingDmPrivacy = false);
	}

	void updateProfile(String field, Object value, Consumer<String> feedback) {
		inbox.job(() -> session.patchSettings(Collections.singletonMap(field, value)),
				result -> {
					Map<String, Object> patch = new HashMap<>();
					patch.put("id", inbox.self);
					Map<?, ?> saved = object(result);
					// Prefers the value the server returned, and falls back to the sent one.
					patch.put(field, saved.containsKey(field) ? saved.get(field) : value);
					remember(patch);
					feedback.accept("Saved");
				}, error -> feedback.accept(formError(error)), () -> {});
	}

	void status(String value) {
		inbox.run("Presence", () -> session.request("PATCH", "/v1/user/me/status",
				Collections.singletonMap("statusOverride", value)), ignored -> {
			Map<String, Object> data = new HashMap<>();
			data.put("id", inbox.self);
			data.put("statusOverride", value);
			remember(data);
		});
	}

	void signal(String type, Map<?, ?> data) {
		// Friend events reload the lists only after refresh has been called once.
		if (type.startsWith("friend:") && watching) refresh();
		String id = string(data, "userId");
		if (id.isEmpty()) return;
		if ("user:online".equals(type) || "user:offline".equals(type) ||
				"user:status:update".equals(type) || "user:profile:update".equals(type)) {
			Map<String, Object> patch = new HashMap<>();
			patch.put("id", id);
			for (String key : Arrays.asList("status", "displayName", "username", "avatarHash",
					"bannerHash", "bio", "profileColor"))
				if (data.containsKey(key)) patch.put(key, data.get(key));
			// Online and offline events set the status themselves, overriding any status in the
			// data.
			if ("user:online".equals(type)) patch.put("status", "ONLINE");
			if ("user:offline".equals(type)) patch.put("status", "OFFLINE");
			remember(patch);
		}
	}
}
