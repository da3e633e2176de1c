package neutron.core.features.senden;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenSession;
import neutron.core.net.senden.SendenThumbnail;

/** Shared, bounded thumbnail cache with a background fetcher. */
final class SendenMedia implements AutoCloseable {
	/**
	 * Attachment ids that do not fully match get UNAVAILABLE at once and are never queued.
	 */
	static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
	/** Mention token carrying a lowercase alphanumeric id. */
	static final Pattern MENTION = Pattern.compile("<@([a-z0-9]{16,40})>");
	/**
	 * Exactly 64 lowercase hex characters; avatar, banner and callAvatar return null for any other
	 * hash without touching the cache.
	 */
	private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
	static final Pattern EMOJI = Pattern.compile("<:([a-z0-9]{16,40})>");
	/** A gifli.pictures GIF link. Keep the ID charset identical to `ID`. */
	static final Pattern GIF = Pattern.compile("(?i)(?<![a-z0-9/?=&_])https?://gifli\\.pictures/gif/" +
			"([A-Za-z0-9_-]{1,128})");

	/**
	 * One cached result; thumbnail is null for placeholders and failures, which are never stored
	 * in the cache. Callers of the same key share one Item, and with it one animation clock.
	 */
	static final class Item {
		final String label;
		final SendenThumbnail thumbnail;
		private long elapsed;
		private long lastNanos;
		/**
		 * Starts at -2 so that a first draw numbered 0 or higher only sets the baseline and never
		 * advances the clock.
		 */
		private long lastDraw = -2L;

		/**
		 * Animation clock in milliseconds. Time only advances between consecutive draws, so skipped frames do not
		 * make the animation jump.
		 */
		long animationTime(long draw, long now) {
			// Example: draws 5 and 6 taken 100 ms apart add 100,000,000 ns; if draw 8 follows draw
			// 6, nothing is added and only the baseline moves. The max ignores a clock that steps
			// backwards.
			if (lastDraw == draw - 1L) elapsed += Math.max(0L, now - lastNanos);
			lastDraw = draw;
			lastNanos = now;
			return elapsed / 1_000_000L;
		}

		Item(String label, SendenThumbnail thumbnail) {
			this.label = label;
			this.thumbnail = thumbnail;
		}
	}

	/**
	 * A single thread, so batches never overlap; the running flag enforces the same thing. Daemon,
	 * so it does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Neutron Senden thumbnails");
		t.setDaemon(true);
		t.setContextClassLoader(null);
		return t;
	});
	private final SendenSession session;
	/**
	 * Sum of thumbnail pixels across the cache; at four bytes per pixel (see cachedBytes) that is
	 * 8 MiB.
	 */
	static final int PIXEL_BUDGET = 2_097_152;
	/**
	 * Access order is on, so cache.get moves an entry to the end and iteration starts at the least
	 * recently used entry, which eviction removes first. Scanning keySet does not change the
	 * order.
	 */
	private final LinkedHashMap<Key, Item> cache = new LinkedHashMap<>(64, 0.75F, true);
	/**
	 * Every timestamp in this class comes from this supplier.
	 */
	private final LongSupplier nanoTime;
	/** Retry delays for transient misses, used in order. */
	private static final long[] RETRY_DELAYS = {
			TimeUnit.MINUTES.toNanos(1), TimeUnit.MINUTES.toNanos(5), TimeUnit.MINUTES.toNanos(15)
	};
	/** Placeholder for media that cannot be shown. */
	static final Item UNAVAILABLE = new Item(":emoji:", null);
	/** Maximum number of rooms whose failures are remembered. */
	private static final int ROOM_LIMIT = 8;
	/**
	 * Applies to each kind within each table separately.
	 */
	private static final int FAILURE_LIMIT = 128;
	/** Per media kind a token bucket: up to BURST fetches at once, then one fetch per interval. */
	private static final long FETCH_INTERVAL = TimeUnit.SECONDS.toNanos(3);
	private static final int BURST = 8;

	/**
	 * One media kind's request meter. `next` is a virtual-finish clock: every taken request reserves its own
	 * interval slot (clamped to the clock so idle time never accumulates as credit), and requests are refused
	 * while the reservation would run a full burst ahead.
	 */
	private static final class FetchBudget {
		/**
		 * Virtual finish time of the last reserved slot.
		 */
		private long next;

		FetchBudget(long now) {
			next = now;
		}

		boolean available(long now) {
			// Example: a fresh budget with next = now lets eight takes through at the same
			// instant, leaving next = now + 24 s; the ninth is refused because 24 s exceeds 7 × 3
			// s, and after that one more fetch opens every 3 s.
			return next - now <= (BURST - 1L) * FETCH_INTERVAL;
		}

		boolean take(long now) {
			if (!available(now)) return false;
			// If next is already in the past, counting restarts from now, so an idle stretch never
			// buys more than the burst.
			next = (next - now > 0L ? next : now) + FETCH_INTERVAL;
			return true;
		}
	}

	/**
	 * Created lazily in admit; lookup treats a kind with no budget yet as available.
	 */
	private final Map<String, FetchBudget> budgets = new HashMap<>();
	/**
	 * Emoji, GIF and attachment keys carry this room, while avatar, banner, callAvatar and local
	 * keys use null and share the global failure table.
	 */
	private String room = "";
	private final FailureTable global = new FailureTable();
	/**
	 * Access-ordered, so rooms.get in failureTable refreshes a room and recordFailure evicts the
	 * least recently used room.
	 */
	private final LinkedHashMap<String, FailureTable> rooms = new LinkedHashMap<>(16, .75f, true);

	/**
	 * Remembered fetch failures per kind. Each kind holds at most FAILURE_LIMIT entries; when full, a permanent
	 * failure is evicted first, otherwise the oldest one.
	 */
	private static final class FailureTable {
		private final java.util.Map<String, LinkedHashMap<String, Failure>> kinds = new HashMap<>();

		Failure get(String kind, String id) {
			Map<String, Failure> entries = kinds.get(kind);
			return entries == null ? null : entries.get(id);
		}

		void remove(String kind, String id) {
			Map<String, Failure> entries = kinds.get(kind);
			if (entries != null) entries.remove(id);
		}

		void put(String kind, String id, Failure failure) {
			// Removing first moves a re-recorded id to the newest position and keeps it out of the
			// size check.
			LinkedHashMap<String, Failure> entries = kinds.computeIfAbsent(kind, key -> new LinkedHashMap<>());
			entries.remove(id);
			// Example: with 128 entries, the first permanent failure in insertion order is
			// evicted; if none is permanent, the entry inserted earliest goes.
			if (entries.size() == FAILURE_LIMIT) {
				String oldest = entries.keySet().iterator().next();
				for (java.util.Map.Entry<String, Failure> old : entries.entrySet())
					if (old.getValue().retriesLeft == 0) {
						oldest = old.getKey();
						break;
					}
				entries.remove(oldest);
			}
			entries.put(id, failure);
		}
	}

	private FailureTable failureTable(String room) {
		// Returns null for a room that has no table yet.
		return room == null ? global : rooms.get(room);
	}

	synchronized void recordFailure(String room, String kind, String id, Failure failure) {
		FailureTable table = failureTable(room);
		if (table == null) {
			// Drops the least recently used room when ROOM_LIMIT rooms are already held.
			if (rooms.size() == ROOM_LIMIT) rooms.remove(rooms.keySet().iterator().next());
			table = new FailureTable();
			rooms.put(room, table);
		}
		table.put(kind, id, failure);
	}

	private Failure failureFor(Key key) {
		FailureTable table = failureTable(key.room);
		return table == null ? null : table.get(key.kind, key.id);
	}

	/**
	 * item is what lookup returns while the failure blocks; retriesLeft 0 marks a permanent
	 * answer.
	 */
	static final class Failure {
		final Item item;
		final int retriesLeft;
		final long retryAt;

		Failure(Item item, int retriesLeft, long now) {
			this(item, retriesLeft, now, 0L);
		}

		Failure(Item item, int retriesLeft, long now, long minDelay) {
			this.item = item;
			// retriesLeft 3, 2 and 1 select delays of 1, 5 and 15 minutes from RETRY_DELAYS, and
			// minDelay can only lengthen them.
			this.retriesLeft = retriesLeft;
			/* A permanent answer never indexes the retry schedule. */
			retryAt = retriesLeft == 0 ? 0L : now +
					Math.max(minDelay, RETRY_DELAYS[RETRY_DELAYS.length - retriesLeft]);
		}

		/**
		 * Compares by subtraction, as System.nanoTime values must be compared.
		 */
		boolean blocks(long now) {
			return retriesLeft == 0 || now - retryAt < 0;
		}
	}

	/**
	 * Insertion-ordered, so tick takes the oldest keys first; lookup stops queuing at 48.
	 */
	private final Set<Key> pending = new java.util.LinkedHashSet<>();
	/**
	 * Set by tick and cleared at the end of load.
	 */
	private boolean running;
	private boolean closed;
	/**
	 * Kept in step with the cache on every put and eviction.
	 */
	private int pixels;
	/**
	 * Insertion-ordered and trimmed to 256 by dropping the earliest entry.
	 */
	private final Map<String, String> deletedEmoji = new LinkedHashMap<>();
	/** Bumped whenever the set of known deleted emoji changes, so a host can repaint. */
	volatile long emojiRevision;

	/** The display label of a deleted emoji, or null. */
	synchronized String deletedName(String id) {
		return deletedEmoji.get(id);
	}

	/**
	 * invalidated is mutable and left out of equals and hashCode, so flagging a key does not
	 * disturb its slot in a set or map. The batch holds the same instance, so load sees the flag.
	 */
	private static final class Key {
		final String room;
		final String kind;
		final String id;
		final int width;
		final int height;
		boolean invalidated;

		Key(String room, String kind, String id, float width, float height) {
			this.room = room;
			this.kind = kind;
			this.id = id;
			this.width = bucket(width);
			this.height = bucket(height);
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Key)) return false;
			Key k = (Key) other;
			return width == k.width && height == k.height && java.util.Objects.equals(room, k.room) &&
					kind.equals(k.kind) && id.equals(k.id);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(room, kind, id, width, height);
		}
	}

	/**
	 * Power-of-two size bucket from 32 to 1024 physical pixels, so nearby sizes share one cached image instead of
	 * caching it once per one-pixel difference.
	 */
	static int bucket(float physicalPixels) {
		// Example: 100 → 32, 64, 128, giving 128; zero, negative and NaN sizes give 32; 5000 stops
		// at 1024.
		int side = 32;
		while (side < physicalPixels && side < 1024) side *= 2;
		return side;
	}

	SendenMedia(SendenSession session) {
		this(session, System::nanoTime);
	}

	SendenMedia(SendenSession session, LongSupplier nanoTime) {
		this.session = session;
		this.nanoTime = nanoTime;
	}

	synchronized void setRoom(String next) {
		if (room.equals(next)) return;
		room = next;
		/* Queued room-scoped fetches are cancelled (a running batch drops them at its commit); room-free work
		 * stays queued. */
		pending.removeIf(key -> {
			if (key.room == null) return false;
			key.invalidated = true;
			return true;
		});
	}

	/**
	 * The id is not validated here.
	 */
	synchronized Item get(String id, boolean gif, float width, float height) {
		return lookup(new Key(room, gif ? "gif" : "emoji", id, width, height));
	}

	Item avatar(String hash, float physicalSide) {
		return HASH.matcher(hash).matches() ? lookup(new Key(null, "avatar", hash, physicalSide, physicalSide)) : null;
	}

	Item banner(String hash, float width, float height) {
		return HASH.matcher(hash).matches() ? lookup(new Key(null, "banner", hash, width, height)) : null;
	}

	Item callAvatar(String hash, float physicalSide) {
		return HASH.matcher(hash).matches() ?
				lookup(new Key(null, "callAvatar", hash, physicalSide, physicalSide)) : null;
	}

	synchronized Item attachment(String id, float width, float height) {
		return ID.matcher(id).matches() ? lookup(new Key(room, "attachment", id, width, height)) : UNAVAILABLE;
	}

	/** A local image file, keyed by its absolute path. */
	Item local(Path file, float size) {
		return lookup(new Key(null, "local", file.toAbsolutePath().toString(), size, size));
	}

	private synchronized Item lookup(Key key) {
		long now = nanoTime.getAsLong();
		Item ready = cache.get(key);
		// An exact hit also refreshes its recency.
		if (ready != null) return ready;
		Key adequate = null;
		Key fallback = null;
		// A linear scan over at most 256 entries, matching every size bucket of the same room,
		// kind and id.
		for (Key k : cache.keySet()) if (java.util.Objects.equals(k.room, key.room) && k.kind.equals(key.kind) &&
				k.id.equals(key.id)) {
			// Example: for a 128×128 request with 256 and 1024 buckets cached, 256 is returned; a
			// cached 64×64 becomes only the fallback.
			if (k.width >= key.width && k.height >= key.height) {
				/* Prefer the smallest cached source that is large enough. */
				if (adequate == null || k.width * k.height < adequate.width * adequate.height) adequate = k;
			} else if (fallback == null || k.width * k.height > fallback.width * fallback.height) fallback = k;
		}
		/* A larger cached source is reused instead of fetching this size. */
		if (adequate != null) return cache.get(adequate);
		Item best = fallback == null ? null : cache.get(fallback);
		Failure failure = failureFor(key);
		// Failures are keyed without size, so one failed size blocks every size of the same id.
		if (failure != null && failure.blocks(now)) return best != null ? best : failure.item;
		// The key is already queued, so it is not queued twice.
		if (pending.contains(key)) return best;
		FetchBudget budget = budgets.get(key.kind);
		// Not queued here, so a later frame asks again once the queue or budget has room.
		if (closed || pending.size() >= 48 || budget != null && !budget.available(now)) return best == null ?
				UNAVAILABLE : best;
		// pending keeps the key until load commits it.
		pending.add(key);
		return best;
	}

	/**
	 * Only room tables are cleared, because emoji keys carry a room and never reach the global
	 * table.
	 */
	synchronized void invalidateEmoji(String id) {
		/* Forget room-scoped failures for this emoji so the next frame retries it. */
		for (FailureTable table : rooms.values()) table.remove("emoji", id);
		if (deletedEmoji.remove(id) != null) emojiRevision++;
		cache.entrySet().removeIf(entry -> {
			if (entry.getKey().kind.equals("emoji") && entry.getKey().id.equals(id)) {
				// Keeps pixels in step with the entries removed.
				pixels -= entry.getValue().thumbnail.pixels();
				return true;
			}
			return false;
		});
		// The flag also stops a running batch from committing these keys.
		pending.removeIf(key -> {
			if (key.kind.equals("emoji") && key.id.equals(id)) {
				key.invalidated = true;
				return true;
			}
			return false;
		});
	}

	/**
	 * Meant to be called repeatedly; it starts at most one batch at a time.
	 */
	synchronized void tick() {
		if (closed || running || pending.isEmpty()) return;
		running = true;
		// A copy is taken because pending changes while the worker runs; the keys stay in pending,
		// so lookup does not queue them again.
		List<Key> batch = new ArrayList<>(pending).subList(0, Math.min(12, pending.size()));
		worker.execute(() -> load(batch));
	}

	/**
	 * Consumes one budget token. On refusal the key leaves pending so a later lookup can queue it
	 * again; closed or invalidated keys are left alone.
	 */
	private synchronized boolean admit(Key key) {
		if (closed || key.invalidated) return false;
		long now = nanoTime.getAsLong();
		/* Blocked failures and kinds over their fetch budget are dropped from the queue; local files are not
		 * rate-limited. */
		Failure failure = failureFor(key);
		if (failure != null && failure.blocks(now) || !key.kind.equals("local") &&
				!budgets.computeIfAbsent(key.kind, ignored -> new FetchBudget(now)).take(now)) {
			pending.remove(key);
			return false;
		}
		return true;
	}

	private void load(List<Key> batch) {
		Map<String, Map<?, ?>> emoji = new HashMap<>();
		Set<String> ids = new java.util.LinkedHashSet<>();
		// Emoji keys are admitted up front so one resolve request covers them all.
		batch.removeIf(queued -> queued.kind.equals("emoji") && !admit(queued));
		// Several size buckets of the same emoji share one id here.
		for (Key key : batch) if (key.kind.equals("emoji")) ids.add(key.id);
		Exception resolveError = null;
		// If the resolve fails, the map is emptied and its error is attached to every emoji key
		// below.
		if (!ids.isEmpty()) try {
			for (Map<?, ?> row : SendenInbox.rows(SendenInbox.object(session.request("POST", "/v1/emojis/resolve",
					Collections.singletonMap("ids", new ArrayList<>(ids)))).get("emojis")))
				emoji.put(SendenInbox.string(row, "id"), row);
		} catch (IOException | RuntimeException unavailable) {
			emoji.clear();
			resolveError = unavailable;
		}
		for (Key key : batch) {
			Failure previous;
			synchronized (this) {
				// After close, the rest of the batch is abandoned.
				if (closed) return;
				if (key.invalidated) continue;
				// Other kinds are admitted only when their turn comes, so a token is spent just
				// before its fetch.
				if (!key.kind.equals("emoji") && !admit(key)) continue;
				previous = failureFor(key);
				// A failure recorded after queuing, possibly for another size of the same id,
				// cancels this fetch.
				if (previous != null && previous.blocks(nanoTime.getAsLong())) {
					pending.remove(key);
					continue;
				}
			} // the blocking fetch below runs outside the monitor
			String label = key.kind;
			SendenThumbnail image = null;
			boolean decoding = false;
			// Emoji keys start with the shared resolve error, if there was one.
			Exception error = key.kind.equals("emoji") ? resolveError : null;
			try {
				byte[] data;
				switch (key.kind) {
				case "local":
					data = SendenAttachment.read(Paths.get(key.id));
					break;
				case "avatar":
				case "callAvatar":
				case "banner":
					data = session.avatarImage(key.id);
					break;
				case "attachment":
					data = session.attachmentImage(key.id);
					break;
				case "gif":
					label = "GIF";
					data = session.gifImage(key.id);
					break;
				default:
					Map<?, ?> row = emoji.getOrDefault(key.id, Collections.emptyMap());
					/* Unresolved or deleted emoji keep their label but fetch no image. */
					String name = SendenInbox.string(row, "name");
					// An emoji with an empty name gets the generic label.
					label = name.isEmpty() ? ":emoji:" : ":" + SendenAlerts.senderLabel(name) + ":";
					// A missing or deleted row yields null data with no error, so it is recorded
					// below as a permanent failure.
					data = !row.isEmpty() && !Boolean.TRUE.equals(row.get("deleted")) ?
							session.emojiImage(SendenInbox.string(row, "sha256Hash")) : null;
				}
				if (data != null) {
					boolean circular = key.kind.equals("callAvatar");
					// Set before decoding, so an exception thrown by decode marks the failure as
					// durable.
					decoding = true;
					image = SendenThumbnail.decode(data, key.width, key.height,
							circular || key.kind.equals("avatar"), circular);
				}
			} catch (IOException | RuntimeException unavailable) {
				error = unavailable;
			}
			synchronized (this) {
				if (closed) return;
				// The invalidating call has already removed this key from pending.
				if (key.invalidated) continue;
				pending.remove(key);
				// The revision is bumped only when the stored label changes, as put returns the
				// previous label.
				if (key.kind.equals("emoji") &&
						Boolean.TRUE.equals(emoji.getOrDefault(key.id, Collections.emptyMap()).get("deleted")) &&
						!label.equals(deletedEmoji.put(key.id, label))) {
					while (deletedEmoji.size() > 256) deletedEmoji.remove(deletedEmoji.keySet().iterator().next());
					emojiRevision++;
				}
				long now = nanoTime.getAsLong();
				Item item = new Item(label, image);
				if (image == null) {
					/* Decode failures and permanent answers are durable; transient transport failures are
					 * retried on the RETRY_DELAYS schedule, rate limits no sooner than the server asks. */
					boolean retryable = error != null && !decoding && transientFetchFailure(error);
					// Example: the first transient failure gives 3 retries and each later one one
					// fewer; a retry that fails with retriesLeft 1 becomes permanent.
					int retries = retryable ? previous == null ? RETRY_DELAYS.length : previous.retriesLeft - 1 : 0;
					long minDelay = 0L;
					if (!decoding && rateLimited(error)) {
						// At least one retry keeps rate limits from ever becoming permanent, and
						// the wait is the larger of the schedule and the server's delay.
						retries = Math.max(1, retries);
						minDelay = TimeUnit.MILLISECONDS.toNanos(SendenInbox.retryDelayMillis(1,
								((SendenSession.StatusException) error).retryAfter));
					}
					recordFailure(key.room, key.kind, key.id, new Failure(item, retries, now, minDelay));
					continue;
				}
				// The table exists because previous was found in it.
				if (previous != null) failureTable(key.room).remove(key.kind, key.id);
				cache.put(key, item);
				pixels += image.pixels();
				Iterator<Item> oldest = cache.values().iterator();
				// Evicts from the least recently used end; an image larger than the whole budget
				// ends up evicting itself as well.
				while (cache.size() > 256 || pixels > PIXEL_BUDGET) {
					Item evicted = oldest.next();
					oldest.remove();
					pixels -= evicted.thumbnail.pixels();
				}
			}
		}
		synchronized (this) {
			// Lets the next tick start a batch.
			running = false;
		}
	}

	private static boolean rateLimited(Exception error) {
		if (!(error instanceof SendenSession.StatusException)) return false;
		int status = ((SendenSession.StatusException) error).status;
		return status == 408 || status == 429;
	}

	/** Network glitches, 5xx, and 408/429 answers are retry candidates; any other failure is durable. */
	private static boolean transientFetchFailure(Exception error) {
		if (error instanceof SendenSession.StatusException)
			return ((SendenSession.StatusException) error).status >= 500 || rateLimited(error);
		return error instanceof SocketException || error instanceof InterruptedIOException ||
				error instanceof EOFException || error instanceof UnknownHostException ||
				error.getCause() instanceof RejectedExecutionException;
	}

	synchronized long cachedBytes() {
		// Four bytes per cached pixel.
		return 4L * pixels;
	}

	synchronized void clearCache() {
		// Flags queued keys so a running batch drops them at commit.
		for (Key key : pending) key.invalidated = true;
		pending.clear();
		cache.clear();
		rooms.clear();
		global.kinds.clear();
		if (!deletedEmoji.isEmpty()) {
			deletedEmoji.clear();
			emojiRevision++;
		}
		pixels = 0;
	}

	@Override
	public synchronized void close() {
		closed = true;
		clearCache();
		worker.shutdownNow();
	}
}
