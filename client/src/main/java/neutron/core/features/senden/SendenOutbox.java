/*
 * Keeps outgoing chat messages as pending entries, shows them in their room's timeline until the
 * server's copy is listed, and drives each one through preparation, file upload and posting. add
 * creates an entry and prepares it on an inbox job. schedule then sends text entries at once on
 * one pool, and sends attachment entries one at a time per room on another. Delivery threads hand
 * results back through inbox.publish, where entries are retired, marked failed or followed by the
 * next upload. echo links a server message to the entry that posted it. Failed entries keep file
 * snapshots for retry, capped in total bytes.
 */
package neutron.core.features.senden;

import static neutron.core.features.senden.SendenInbox.MESSAGE_ORDER;
import static neutron.core.features.senden.SendenInbox.object;
import static neutron.core.features.senden.SendenInbox.rows;
import static neutron.core.features.senden.SendenInbox.string;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import neutron.core.features.senden.SendenInbox.Target;
import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenSession;

final class SendenOutbox {
	/**
	 * Byte cap on attachment snapshots held for retry. It applies within one entry when an upload
	 * fails, and across all failed entries in trimSnapshots.
	 */
	private static final long RETRY_BYTES = 32_000_000;

	static final class Entry {
		final String id;
		final Target room;
		final String text;
		final String reply;
		final List<String> mentions;
		final List<Path> files;
		/**
		 * Placeholder message map shown by timeline. Its keys mirror a server message, so
		 * MESSAGE_ORDER can sort it among real rows.
		 */
		final Map<String, Object> row = new LinkedHashMap<>();
		final List<String> uploaded = new ArrayList<>();
		/**
		 * Index-aligned with files. A slot is set to null once that file is uploaded, and the list
		 * can be shorter than files when later files have not been read yet.
		 */
		private final List<SendenAttachment.Prepared> snapshots = new ArrayList<>();
		private final boolean encrypted;
		private SendenChat.Prepared prepared;
		/**
		 * Set on the delivery thread just before the POST. After that, a failure may hide an
		 * accepted message, so retry is allowed only for definite failures.
		 */
		volatile boolean posting;
		/**
		 * Set by echo when a server message from this account matches. timeline then hides the
		 * entry once that id appears in the message list.
		 */
		String echoId;
		String rejection = "";
		/**
		 * Sum of the sizes of snapshots still held. It drops as each file is uploaded.
		 */
		long retainedBytes;
		volatile boolean cancelled;
		/**
		 * running keeps a second delivery of the same entry from starting. missingFiles records
		 * that some snapshots were dropped or could not be taken.
		 */
		boolean failed, retryable, missingFiles, running;
		private Consumer<Boolean> result;
		private Runnable release;

		Entry(String id, Target room, String text, String reply, List<Path> files,
		      List<String> mentions, Map<?, ?> author, boolean encrypted,
		      Consumer<Boolean> result, Runnable release) {
			this.id = id;
			this.room = room;
			this.text = text;
			this.reply = reply;
			this.files = new ArrayList<>(files);
			this.mentions = new ArrayList<>(mentions);
			this.encrypted = encrypted;
			this.result = result;
			this.release = release;
			row.put("id", id);
			row.put("createdAt", Instant.now().toString());
			row.put("author", author);
			row.put("authorId", author.get("id"));
			row.put("content", text);
			if (reply != null) row.put("replyToId", reply);
			List<Map<String, String>> attachments = new ArrayList<>();
			// The placeholder lists only file names before upload. getFileName returns null for a
			// root path, so the whole path is used then.
			for (Path file : files) {
				Path name = file.getFileName();
				attachments.add(Collections.singletonMap("filename",
						(name == null ? file : name).toString()));
			}
			row.put("attachments", attachments);
		}

		boolean matches(Target target) {
			return target != null && target.scope == room.scope && target.id.equals(room.id);
		}

		Path previewFile(int index) {
			// Returns null once releaseFiles has run, so previews stop pointing at released files.
			return release == null ? null : files.get(index);
		}

		void releaseFiles() {
			if (release != null) release.run();
			// Cleared so the release callback runs at most once.
			release = null;
		}

		void complete(boolean sent) {
			Consumer<Boolean> callback = result;
			// Cleared before the call so the callback fires at most once. complete is reached from
			// the success, failure and echo paths.
			result = null;
			if (callback != null) callback.accept(sent);
		}
	}

	private final SendenInbox inbox;
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	/**
	 * Counter behind the local ids "pending-1", "pending-2" and so on.
	 */
	private long nextId;
	/**
	 * Separate pools of three daemon threads, so slow uploads do not hold up text sends.
	 */
	private final ExecutorService texts = pool("text"), uploads = pool("attachments");

	SendenOutbox(SendenInbox inbox) {
		this.inbox = inbox;
	}

	private static ExecutorService pool(String kind) {
		return Executors.newFixedThreadPool(3, task -> {
			Thread thread = new Thread(task, "Neutron Senden " + kind);
			thread.setDaemon(true);
			thread.setContextClassLoader(null);
			return thread;
		});
	}

	void add(Target room, String text, String reply, List<Path> files, List<String> mentions,
	         Consumer<Boolean> result, Runnable release) {
		// Whether the entry is encrypted is fixed here from the chat state when it is created.
		Entry entry = new Entry("pending-" + (nextId += 1), room, text, reply, files, mentions,
				inbox.people.profile(inbox.self), inbox.session().chat.encrypted(room.scope, room.id),
				result, release);
		entries.put(entry.id, entry);
		inbox.messageRevision += 1;
		prepare(entry);
	}

	Entry get(String id) {
		return entries.get(id);
	}

	/**
	 * Returns the given list itself when no entry for this target needs showing. Otherwise it
	 * returns a sorted copy with placeholders appended. An entry whose echoed message is already
	 * present is skipped, so it never shows twice.
	 */
	List<Map<?, ?>> timeline(List<Map<?, ?>> messages, Target target) {
		List<Map<?, ?>> result = null;
		for (Entry entry : entries.values()) {
			if (!entry.matches(target) || entry.echoId != null
					&& messages.stream().anyMatch(row -> entry.echoId.equals(row.get("id")))) continue;
			if (result == null) result = new ArrayList<>(messages);
			result.add(entry.row);
		}
		if (result == null) return messages;
		result.sort(MESSAGE_ORDER);
		return result;
	}

	void retry(Entry entry) {
		// Acts only on the live entry for the room now open, and only if it failed and is
		// retryable.
		if (get(entry.id) != entry || !entry.matches(inbox.target) ||
				!entry.failed || !entry.retryable) return;
		// Re-inserting moves the entry to the end of the queue order.
		entry.posting = false;
		entry.retryable = false;
		entry.failed = false;
		entry.rejection = "";
		entries.remove(entry.id);
		entries.put(entry.id, entry);
		inbox.messageRevision += 1;
		// If preparation never succeeded it runs again. Otherwise the existing prepared message is
		// scheduled, keeping uploaded ids and snapshots so the upload resumes.
		if (entry.prepared == null) prepare(entry);
		else schedule(entry);
	}

	void delete(Entry entry) {
		// Only failed entries can be removed this way.
		if (entry.failed && get(entry.id) == entry) retire(entry);
	}

	private void retire(Entry entry) {
		entries.remove(entry.id);
		// Marks the entry so in-flight delivery and pending callbacks drop their results.
		entry.cancelled = true;
		entry.releaseFiles();
		inbox.messageRevision += 1;
	}

	/**
	 * lost is given each entry's room path and server, and entries it accepts are retired.
	 */
	void forget(BiPredicate<String, String> lost) {
		for (Entry entry : new ArrayList<>(entries.values()))
			if (lost.test(entry.room.scope.path(entry.room.id), entry.room.server)) retire(entry);
	}

	private void prepare(Entry entry) {
		SendenChat chat = inbox.session().chat;
		inbox.job(() -> chat.prepare(entry.room.scope, entry.room.id, entry.text, entry.encrypted),
				prepared -> {
					if (entry.cancelled) return;
					entry.prepared = prepared;
					schedule(entry);
				}, error -> {
					if (entry.cancelled) return;
					// After a failed preparation, attachments count as missing and the entry is
					// marked failed. Calling schedule lets the next attachment entry in the room
					// start, since schedule skips failed ones.
					entry.missingFiles = !entry.files.isEmpty();
					failed(entry, true);
					if (!entry.files.isEmpty()) schedule(entry);
				}, () -> {});
	}

	private void schedule(Entry trigger) {
		Entry next = trigger;
		// Text sends go out right away; attachment sends in the same room run
		// one at a time, starting with the oldest entry that has not failed.
		if (!trigger.files.isEmpty()) {
			next = null;
			for (Entry entry : entries.values()) {
				if (!entry.failed && !entry.files.isEmpty() && entry.matches(trigger.room)) {
					next = entry;
					break;
				}
			}
		}
		// Stops if the chosen entry is already running, which keeps one upload per room, or is not
		// yet prepared. An older, unprepared attachment entry therefore holds back later ones in
		// its room until prepare finishes.
		if (next == null || next.running || next.prepared == null) return;
		Entry entry = next;
		entry.running = true;
		inbox.startedSend();
		// The session is read on the calling thread and passed to the delivery task.
		SendenSession session = inbox.session();
		(entry.files.isEmpty() ? texts : uploads).execute(() -> deliver(session, entry));
	}

	private void deliver(SendenSession session, Entry entry) {
		try {
			// Throwing on cancel sends control through the catch path, so finish still runs.
			if (entry.cancelled) throw new IOException("Send cancelled");
			upload(session, entry);
			if (entry.cancelled) throw new IOException("Send cancelled");
			entry.posting = true;
			Map<?, ?> sent = object(entry.prepared.post(
					entry.reply, entry.uploaded, entry.mentions));
			// The response is either the message itself or wraps it under "message".
			Map<?, ?> message = sent.containsKey("message") ? object(sent.get("message")) : sent;
			// Example: a reply without an id fails here after posting. A plain IOException is not
			// a definite failure, so the entry ends up failed and not retryable.
			if (string(message, "id").isEmpty()) throw new IOException("Missing message ID");
			inbox.publish(() -> {
				if (!entry.cancelled) {
					retire(entry);
					inbox.delivered(entry.room, message);
					entry.complete(true);
				}
				finish(entry);
			});
		} catch (IOException | RuntimeException error) {
			// Retryable when the failure came before the POST, or the error proves the POST was
			// not accepted.
			boolean retryable = !entry.posting || definiteFailure(error);
			inbox.publish(() -> {
				if (!entry.cancelled) {
					// echo has already seen the server's copy, so the message did go out despite
					// the error.
					if (entry.echoId != null) {
						retire(entry);
						entry.complete(true);
					} else {
						// Form errors keep their message as the rejection text.
						if (error instanceof SendenSession.FormException)
							entry.rejection = error.getMessage();
						failed(entry, retryable);
					}
				}
				// Runs even for cancelled entries, so running is cleared and the room's next
				// upload can start.
				finish(entry);
			});
		}
	}

	private void failed(Entry entry, boolean retryable) {
		entry.failed = true;
		entry.retryable = retryable;
		entry.releaseFiles();
		// Runs after the entry is marked failed, so its retained bytes count toward the shared
		// cap.
		trimSnapshots();
		inbox.messageRevision += 1;
		entry.complete(false);
	}

	private void upload(SendenSession session, Entry entry) throws IOException {
		// Starts at uploaded.size(), so a retry resumes after the files already uploaded.
		for (int index = entry.uploaded.size(); index < entry.files.size(); index++) {
			if (entry.cancelled) return;
			// Snapshots are taken lazily, and one kept from a failed attempt is reused.
			if (entry.snapshots.size() == index) snapshot(entry, index);
			SendenAttachment.Prepared file = entry.snapshots.get(index);
			try {
				entry.uploaded.add(file.upload(session));
				entry.retainedBytes -= file.size();
				entry.snapshots.set(index, null);
			} catch (IOException failure) {
				// Snapshot the remaining files for a retry, but keep no more than
				// RETRY_BYTES of them in memory.
				for (int next = entry.snapshots.size(); next < entry.files.size() &&
						!entry.cancelled; next++) {
					// Once the cap is reached, all of this entry's snapshots are dropped and it is
					// marked missingFiles.
					if (entry.retainedBytes >= RETRY_BYTES) {
						dropSnapshots(entry);
						break;
					}
					snapshot(entry, next);
				}
				throw failure;
			}
		}
	}

	private static void snapshot(Entry entry, int index) throws IOException {
		try {
			SendenAttachment.Prepared snapshot = SendenAttachment.prepare(entry.files.get(index));
			entry.snapshots.add(snapshot);
			entry.retainedBytes += snapshot.size();
		} catch (IOException | SecurityException unavailable) {
			// Any read failure drops every snapshot of the entry rather than leaving a gap in the
			// index-aligned list.
			dropSnapshots(entry);
			throw unavailable;
		}
	}

	private static void dropSnapshots(Entry entry) {
		entry.snapshots.clear();
		entry.missingFiles = true;
		entry.retainedBytes = 0;
	}

	/**
	 * Adds up the retained bytes of failed entries, then drops whole entries' snapshots, oldest
	 * first, until the total is within RETRY_BYTES. Example: failed entries holding 20, 15 and 10
	 * MB total 45 MB; dropping the first leaves 25 MB, and trimming stops.
	 */
	private void trimSnapshots() {
		long retained = 0;
		for (Entry entry : entries.values())
			if (entry.failed) retained += entry.retainedBytes;
		for (Entry entry : entries.values()) {
			if (retained <= RETRY_BYTES) return;
			if (entry.failed && entry.retainedBytes > 0) {
				retained -= entry.retainedBytes;
				dropSnapshots(entry);
			}
		}
	}

	private void finish(Entry entry) {
		entry.running = false;
		inbox.finishSend();
		// Only attachment entries wait in a per-room queue, so only they trigger the next send.
		if (!entry.files.isEmpty()) schedule(entry);
	}
	/** Links a message from this account to the single pending entry it matches. */
	void echo(SendenChat.Scope scope, String room, Map<?, ?> message, String self) {
		String id = string(message, "id");
		// Ignores messages without an id, and messages not written by this account.
		if (id.isEmpty() || self.isEmpty() || !self.equals(message.get("authorId"))) return;
		List<String> files = new ArrayList<>();
		for (Map<?, ?> file : rows(message.get("attachments"))) files.add(string(file, "id"));
		Entry match = null;
		for (Entry entry : entries.values()) {
			// A message already linked to an entry is left alone.
			if (id.equals(entry.echoId)) return;
			// A candidate must be posting and unlinked, in the same room, and not a retryable
			// failure. Its trimmed wire text, reply id and ordered uploaded ids must all equal the
			// message's.
			if (!entry.posting || entry.echoId != null || entry.room.scope != scope ||
					!entry.room.id.equals(room) || entry.failed && entry.retryable ||
					!entry.prepared.wire.trim().equals(message.get("content")) ||
					!Objects.equals(entry.reply, message.get("replyToId")) ||
					!entry.uploaded.equals(files)) continue;
			// If two entries fit, none is linked, since the match would be ambiguous.
			if (match != null) return;
			match = entry;
		}
		if (match != null) {
			match.echoId = id;
			// A failed entry that still matches was not retryable. The server copy now exists, so
			// the placeholder is removed.
			if (match.failed) retire(match);
			inbox.messageRevision += 1;
		}
	}

	static boolean definiteFailure(Exception failure) {
		// Status errors are judged by code. Example: a 500 is not definite, so a failure after
		// posting is not offered for retry.
		if (failure instanceof SendenSession.StatusException)
			return definiteRejection(((SendenSession.StatusException) failure).status);
		// These fail before the request is sent.
		return failure instanceof ConnectException ||
				failure instanceof UnknownHostException ||
				failure instanceof NoRouteToHostException;
	}

	/** Allow retry only for statuses that cannot represent an accepted POST. */
	static boolean definiteRejection(int status) {
		switch (status) {
			// Every other status, including all 5xx codes, returns false.
			case 400: case 401: case 403: case 404: case 405: case 409:
			case 410: case 413: case 415: case 422: case 429: return true;
			default: return false;
		}
	}

	void close() {
		// Retires every entry, which cancels it and releases its files, then interrupts both
		// pools.
		forget((path, server) -> true);
		texts.shutdownNow();
		uploads.shutdownNow();
	}
}
