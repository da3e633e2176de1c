/*
 * Runs at most one active voice call and one pending incoming offer for the chat client. Gateway
 * signals and fetched rows fill the ring slot through signal and ongoing, while start and accept
 * move a Call into active and hand it to connect. A single worker thread prepares the media
 * helper, asks the Api for a room URL and token, and launches the helper on its own thread, whose
 * text events come back through event. A timer thread enforces per-phase deadlines and spaces out
 * reconnect retries. Every asynchronous step rechecks under this object's monitor that active and
 * the call's media are unchanged, so callbacks from a finished or replaced attempt are dropped;
 * finish tears a call down and close stops both executors.
 */
package neutron.core.features.senden;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import neutron.core.module.config.Json;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenSession;

/**
 * All state below is guarded by this object's monitor, so the non-private methods are synchronized
 * and the worker, timer and helper threads re-enter through synchronized private methods or
 * blocks.
 */
final class SendenCalls {
	/**
	 * Takes an HTTP method, a path and an optional body; callers read the result through
	 * SendenInbox.object and SendenInbox.string, so a map-shaped response is expected.
	 */
	interface Api { Object request(String method, String path, Object body) throws IOException; }
	/** Distinguishes join failures that must never be auto-retried. */
	static final class CallFailure extends IOException {
		CallFailure(String message) { super(message); }
	}
	/**
	 * One instance serves one connection attempt: connect builds a fresh one from the factory and
	 * retry closes it, which is why callbacks compare call.media against the media they were
	 * started with.
	 */
	interface Media extends Closeable {
		Path prepare(IntConsumer progress) throws IOException;
		/**
		 * Called on a dedicated helper thread; each text line goes to the events consumer, and a
		 * thrown exception reaches failed, which either retries or ends the call.
		 */
		void join(Path jar, String url, String token, boolean canSpeak, Consumer<String> events) throws IOException;
		void controls(boolean muted, boolean deafened);
		@Override void close();
		/**
		 * The optional capabilities do nothing or return null by default, so a media
		 * implementation without video or device control still satisfies the interface.
		 */
		default void audioProfile(int kbps, boolean suppress) {}
		default void share(ShareQuality quality) {}
		default void watch(String sid) {}
		default void camera(boolean enabled) {}
		default void visibleCameras(java.util.Set<String> sids) {}
		default VideoFrame cameraFrame(String sid) { return null; }
		default void frame(int width, int height, byte[] rgb) {}
		default VideoFrame remoteFrame() { return null; }
		default void devices(int command, int device) {}
		default void peerMute(String peer, boolean muted) {}
	}

	private final Api api;
	private final java.util.function.Supplier<Media> factory;
	/**
	 * When non-empty, sent as askingNode in the request that creates a new call.
	 */
	private final String relay;
	/**
	 * Runs preparation, the join requests, membership notifications and preference reads and
	 * writes one at a time in submission order; the preference load queued by the constructor
	 * therefore always runs before a later write from toggleAutoWatch.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Neutron Senden voice"); t.setDaemon(true);
		t.setContextClassLoader(null); return t; });
	/**
	 * Each phase carries its deadline in milliseconds and the status finish shows when that
	 * deadline passes; READY has no deadline because phase returns before scheduling one.
	 */
	private enum Phase {
		PREPARE(20_000, "Voice helper preparation timed out"),
		DOWNLOAD(30_000, "Voice helper download timed out"),
		API(25_000, "Could not join call: request timed out"),
		START(20_000, "Voice helper could not start: timed out"),
		CONNECT(40_000, "LiveKit connection timed out"),
		RECONNECT(40_000, "LiveKit reconnection timed out"),
		READY(0, "");
		final int timeout; final String failure; Phase(int timeout, String failure) { this.timeout = timeout; this.failure = failure; }
	}
	/**
	 * A single daemon thread runs both phase deadlines and retry delays; the constructor turns on
	 * remove-on-cancel so that each phase change removes its cancelled deadline from the queue.
	 */
	private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "Neutron Senden call deadline"); t.setDaemon(true);
		t.setContextClassLoader(null); return t; });
	/**
	 * Caps every phase deadline in milliseconds; the three-argument constructor passes
	 * Integer.MAX_VALUE, so there the phase values apply unchanged.
	 */
	private final int timeoutLimit;

	/**
	 * State of one call, used both for the ring slot and for the active slot. An empty id means an
	 * outgoing call not yet found or created on the server, and membership is set only once the
	 * server accepted a join, so it names the call finish must leave. Generation rises with every
	 * phase change, so older deadline tasks can tell they are stale.
	 */
	private static final class Call {
		final SendenInbox.Target target; String id; String membership = ""; Media media; Phase phase;
		ScheduledFuture<?> deadline, retry; Future<?> preparation; long generation, expiresAt;
		long ringUntil, connectedAt; boolean connected, sharing;
		String node = "", codec = ""; long[] stats; int recoveries, downloadPercent;
		/**
		 * Holds at most the last 100 ping samples, oldest first.
		 */
		final Deque<Integer> pingHistory = new ArrayDeque<>();
		/**
		 * People come from gateway signals keyed by user id and are capped at 128; peers, speaking
		 * and the mute and deafen sets are keyed by the helper's peer ids.
		 */
		final Map<String, String> people = new LinkedHashMap<>();
		final Map<String, Peer> peers = new LinkedHashMap<>();
		final Set<String> deafenedPeers = new HashSet<>();
		final Set<String> speaking = new HashSet<>();
		final Set<String> micMuted = new HashSet<>();
		/**
		 * Both map a track SID to the id of the peer that owns it, capped at 128 entries and
		 * filled from SHARE and CAMERA events.
		 */
		final Map<String, String> shares = new LinkedHashMap<>();
		final Map<String, String> cameras = new LinkedHashMap<>();
		// Screen tiles opened or hidden by the user, overriding automatic watching.
		final Set<String> manualScreens = new HashSet<>();
		/**
		 * Screen tiles the user hid while automatic watching was on; toggleAutoWatch clears them.
		 */
		final Set<String> ignoredScreens = new HashSet<>();
		final Set<String> mutedCameras = new HashSet<>();
		/**
		 * Requested is the user's intent, live is set by CAM_LIVE, and stopping marks a live
		 * camera that was switched off and is waiting for CAM_OFF.
		 */
		boolean cameraRequested, cameraLive, cameraStopping;
		/**
		 * A System.nanoTime deadline for the visible camera set, or 0 when no set is pending.
		 */
		long cameraViewUntil;
		/**
		 * A fresh Object for every share start, compared by identity so frames from an ended or
		 * restarted capture are rejected.
		 */
		Object capture;
		/**
		 * Watching is the SID requested from the media; watchedPeer is its owner, kept so that a
		 * new SID from the same peer is watched again automatically.
		 */
		String watching = "", watchedPeer = "";
		final List<String> devices = new ArrayList<>();
		/** The audio profile copied from the outer class when the call begins. */
		int audioKbps; boolean suppressNoise;
		Call(SendenInbox.Target target, String id) { this.target = target; this.id = id; }
	}

	/**
	 * Delay in seconds before each reconnect, indexed by recoveries: 1, 2, 4, 8 and then 15, after
	 * which retry gives up with "Voice connection lost".
	 */
	private static final int[] RETRY_SECONDS = {1, 2, 4, 8, 15};
	/**
	 * Sound hook, a no-op unless replaced; it is always called while the monitor is held.
	 */
	Consumer<SendenSounds.Event> cue = e -> {};
	/**
	 * Peer ids the local user has silenced; it lives outside Call, so the choice survives
	 * reconnects and later calls and is reapplied when the peer reappears.
	 */
	private final java.util.Set<String> quiet = new HashSet<>();
	/**
	 * offerRevision rises whenever an offer or the active call changes, so ongoing can discard
	 * rows fetched before the change.
	 */
	private Call active, ring; private long offerRevision; private boolean closed, muted, deafened, pushMuted; private String status = "";
	/**
	 * Copied into each call by begin, so a change reaches only calls started afterwards.
	 */
	private int audioKbps = 48; private boolean suppressNoise = true;

	/**
	 * Stores the profile for the next call only; the current media keeps the profile it was given
	 * in connect.
	 */
	synchronized void audioProfile(int kbps, boolean suppress) { audioKbps = kbps; suppressNoise = suppress; }
	/**
	 * Id cameraFor returns for the user's own preview tile.
	 */
	static final String SELF_CAMERA = "local_camera";
	// Off until the user enables it; the preference is read and written on the worker thread.
	private boolean autoWatch, autoWatchEdited;

	/**
	 * Leaves phase deadlines uncapped.
	 */
	SendenCalls(Api api, String relay, java.util.function.Supplier<Media> factory) {
		this(api, relay, factory, Integer.MAX_VALUE);
	}
	/**
	 * The stored auto-watch preference is loaded on the worker instead of during construction.
	 */
	SendenCalls(Api api, String relay, java.util.function.Supplier<Media> factory, int timeoutLimit) {
		this.timeoutLimit = timeoutLimit;
		timer.setRemoveOnCancelPolicy(true);
		this.api=api; this.relay=relay; this.factory=factory; worker.execute(() -> {
			boolean stored = java.util.prefs.Preferences.userNodeForPackage(SendenCalls.class)
				.getBoolean("autoWatchScreenShares", false);
			// If the user toggled auto-watch before this load ran, the toggle wins over the stored
			// value.
			synchronized (this) { if (!autoWatchEdited) autoWatch = stored; }
		});
	}
	/**
	 * Returns the active call's id, else the ring's id, else an empty string.
	 */
	synchronized String subscription() { return active != null ? active.id : ring != null ? ring.id : ""; }

	synchronized String status() { return status; }
	/**
	 * Compares by subtraction so that wraparound of System.nanoTime cannot invert the result.
	 */
	synchronized boolean ringing() { return ringingAt(System.nanoTime()); }
	/**
	 * A ring whose ringUntil equals the current time is not ringing, because the difference must
	 * be strictly negative.
	 */
	synchronized boolean ringingAt(long nanos) { return ring!=null && nanos-ring.ringUntil<0; }
	synchronized String incomingId() { return ring==null ? "" : ring.id; }
	synchronized long offerRevision() { return offerRevision; }
	/** Compares by scope and id, never by label. */
	synchronized boolean offered(SendenInbox.Target target) {
		return ring != null && target != null && ring.target.scope == target.scope
			&& ring.target.id.equals(target.id);
	}
	/**
	 * Records a call that is already running in a chat as a silent offer. The row is ignored while
	 * closed, while in a call, while another offer is ringing, or when any offer change happened
	 * after the row was fetched.
	 */
	synchronized void ongoing(SendenInbox.Target target, Map<?,?> row, long revision) {
		if (closed || active != null || ring != null && ringing() || revision!=offerRevision) return;
		Map<?,?> call = SendenInbox.object(row.get("call"));
		String id = SendenInbox.string(call, "id");
		if (!Boolean.TRUE.equals(row.get("active")) || id.isEmpty()) {
			// An inactive row clears only an offer for this same target; offers for other chats
			// stay.
			if (offered(target)) ring = null; return;
		}
		ring = new Call(target, id);
		// Setting ringUntil to now makes this offer non-ringing at once, so it is shown as an
		// ongoing call rather than rung.
		ring.ringUntil = System.nanoTime();
		for (Map<?,?> p : SendenInbox.rows(call.get("participants"))) {
			// At most 128 people are kept; participants that have left or have no user id are
			// skipped.
			if (ring.people.size() >= 128) break; Map<?,?> u = SendenInbox.object(p.get("user"));
			if (p.get("leftAt") != null || SendenInbox.string(u, "id").isEmpty()) continue;
			ring.people.put(SendenInbox.string(u, "id"), SendenAlerts.senderLabel(SendenInbox.label(u)));
		}
	}

	synchronized String incomingLabel() {
		if (ring == null) return "";
		// A non-ringing offer is an ongoing call the user may join.
		if (!ringing()) return "Ongoing call · " + ring.target.name;
		String kind = ring.target.scope == SendenChat.Scope.GROUP ? "Group call" : "Call";
		return kind + " from " + SendenAlerts.senderLabel(ring.target.name);
	}
	/**
	 * Empty until the first READY; for example a call connected 90 seconds ago on node host h
	 * gives h followed by CallMessage.duration(90).
	 */
	synchronized String connectionInfo() {
		if (active == null || active.connectedAt == 0) return "";
		String age = CallMessage.duration(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - active.connectedAt));
		return active.node + " · " + age;
	}

	synchronized String codec() { return active == null ? "" : active.codec; }
	/**
	 * Returns the stored array itself, which is null before the first CALL_STATS sample and after
	 * a reconnect or disconnect.
	 */
	synchronized long[] stats() { return active == null ? null : active.stats; }
	synchronized List<Integer> pingHistory() { return active == null ? Collections.emptyList() : new ArrayList<>(active.pingHistory); }
	/** Validates the current media membership after the gateway reconnects. */
	synchronized void gatewayReconnected() {
		// Captures the call and its membership now and checks the server on the worker. The call
		// ends only when the server reports a status other than ACTIVE or RINGING, or answers 404;
		// an empty status or any other failure keeps it.
		Call call = active;
		if (call == null || call.membership.isEmpty()) return;
		String id = call.membership;
		worker.execute(() -> {
			boolean ended;
			try {
				String status = SendenInbox.string(SendenInbox.object(api.request(
					"GET", "/v1/calls/" + SendenInbox.part(id), null)), "status");
				ended = !status.isEmpty() && !"ACTIVE".equals(status) && !"RINGING".equals(status);
			} catch (SendenSession.StatusException e) {
				ended = e.status == 404; // never clean up a call after transient failure
			} catch (IOException | RuntimeException ignored) { return; }
			synchronized (SendenCalls.this) {
				// The call may have ended or rejoined while the request ran, so it finishes only
				// if the same call still holds the same membership.
				if (ended && active == call && id.equals(call.membership)) finish("Call ended");
			}
		});
	}
	synchronized SendenInbox.Target ringingTarget() { return ring == null ? null : ring.target; }
	synchronized boolean busy() { return active != null; }
	synchronized boolean muted() { return muted; }
	synchronized boolean deafened() { return deafened; }
	/** True only once the call is ready and the target allows sharing. */
	synchronized boolean canShare() { return active != null && active.phase == Phase.READY && active.target.allows(15); }
	synchronized boolean autoWatch() { return autoWatch; }
	/**
	 * Flips the setting, marks it edited so a pending load does not overwrite it, persists it on
	 * the worker, and forgets hidden tiles so every share follows the new setting.
	 */
	synchronized void toggleAutoWatch() {
		autoWatch=!autoWatch; autoWatchEdited=true; boolean selected=autoWatch;
		worker.execute(() -> java.util.prefs.Preferences.userNodeForPackage(SendenCalls.class)
			.putBoolean("autoWatchScreenShares", selected));
		if (active != null) active.ignoredScreens.clear();
	}

	synchronized boolean cameraRequested() { return active != null && active.cameraRequested; }
	/**
	 * Stays true while a stopped camera waits for CAM_OFF, so the indicator can show "Stopping
	 * camera".
	 */
	synchronized boolean cameraActive() { return active != null &&
		(active.cameraRequested || active.cameraLive || active.cameraStopping); }
	synchronized boolean cameraLive() { return active != null && active.cameraLive; }
	synchronized String cameraIndicator() { if (active == null) return "";
		return active.cameraStopping ? "Stopping camera" :
			active.cameraLive ? "Camera live" : "Starting camera"; }
	/** User intent arms capture; the helper's CAM_LIVE event confirms liveness. */
	synchronized void camera(boolean enabled) {
		// Enabling needs canShare, but disabling is allowed whenever media exists.
		if (active == null || active.media == null || enabled && !canShare()) return;
		active.cameraRequested = enabled;
		// Only a camera that was live waits for CAM_OFF; one never confirmed is off at once.
		active.cameraStopping = !enabled && active.cameraLive;
		active.media.camera(enabled);
	}
	/**
	 * The user's own tile gets SELF_CAMERA while capture is requested; a remote peer gets the
	 * first camera SID it owns that is not muted, or an empty string.
	 */
	synchronized String cameraFor(Peer peer) {
		if (peer.self) return cameraRequested() ? SELF_CAMERA : "";
		if (active != null) for (var e : active.cameras.entrySet()) if (peer.id.equals(e.getValue()) &&
			!active.mutedCameras.contains(e.getKey())) return e.getKey();
		return "";
	}
	/** The visible set lapses after a second unless it is refreshed. */
	synchronized void visibleCameras(java.util.Set<String> sids) {
		if (active == null || active.media == null) return;
		// An empty set clears the deadline, so expireCameraView has nothing to expire.
		active.cameraViewUntil = sids.isEmpty() ? 0 : System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
		active.media.visibleCameras(sids);
	}
	/**
	 * Meant to be polled; once the deadline passes it sends an empty set, which also resets the
	 * deadline to 0, so it fires once per lapse.
	 */
	synchronized void expireCameraView() {
		if (active != null && active.cameraViewUntil != 0 && System.nanoTime() - active.cameraViewUntil >= 0)
			visibleCameras(Collections.emptySet());
	}
	synchronized VideoFrame cameraFrame(String sid) {
		return active == null ? null : active.media.cameraFrame(sid);
	}

	synchronized boolean capturing() { return captureSession() != null; }
	/** Object identity marks the current capture session. */
	synchronized Object captureSession() { return active == null ? null : active.capture; }
	/**
	 * A null quality stops sharing whenever media exists; a non-null quality starts or restarts it
	 * only if canShare, with a new session object each time.
	 */
	synchronized void share(ShareQuality quality) {
		if (active != null && active.media != null && (quality == null || canShare())) {
			active.capture = quality != null ? new Object() : null;
			active.media.share(quality);
		}
	}
	/**
	 * Restarting with the new quality also replaces the session object, so frames tagged with the
	 * old one are dropped.
	 */
	synchronized void updateQuality(ShareQuality quality) { if (capturing()) share(quality); }
	/**
	 * Stops the capture and explains why in the status; does nothing when no capture is running.
	 */
	synchronized void captureFailed() {
		if (!capturing()) return; share(null); status = "Game framebuffer capture unavailable"; }
	/**
	 * Frames are tied to the session object they were captured for and are dropped once that
	 * session ends or is replaced.
	 */
	synchronized void frame(Object session, int width, int height, byte[] argb) {
		if (session == null || session != captureSession()) return;
		active.media.frame(width, height, argb);
	}
	/**
	 * Returns the first share SID owned by the peer, or an empty string.
	 */
	synchronized String shareFor(String peer) {
		if (active != null) for (var e : active.shares.entrySet()) if (peer.equals(e.getValue())) return e.getKey();
		return "";
	}
	/**
	 * A tile is shown when its SID is being watched, was opened by hand, or auto-watch is on and
	 * the user has not hidden it.
	 */
	synchronized boolean tileWatching(String sid) { return active != null &&
		(active.watching.equals(sid) || active.manualScreens.contains(sid) || autoWatch && !active.ignoredScreens.contains(sid)); }
	/**
	 * Moves the SID between the opened and hidden sets. Hiding stops the media stream only if this
	 * SID is the one watched, and opening switches the single watched stream to it.
	 */
	synchronized void toggleScreenTile(String sid) {
		if (active == null) return;
		if (tileWatching(sid)) {
			active.manualScreens.remove(sid); active.ignoredScreens.add(sid);
			if (watching(sid)) watch("");
		} else { active.ignoredScreens.remove(sid); active.manualScreens.add(sid); watch(sid); }
	}
	synchronized boolean watching(String sid) { return active != null && !sid.isEmpty() && sid.equals(active.watching); }
	/** Stable to the endpoint, unlike the track SID that can be replaced mid-view. */
	synchronized boolean watchingPeer(String peer) { return active != null && peer.equals(active.watchedPeer); }
	/**
	 * Only an empty SID or a known share is accepted; the owner is recorded so a new SID from the
	 * same peer is picked up by the SHARE event.
	 */
	synchronized void watch(String sid) {
		if (active != null && (sid.isEmpty() || active.shares.containsKey(sid))) {
			active.watchedPeer = sid.isEmpty() ? "" : active.shares.get(sid);
			active.watching = sid;
			active.media.watch(sid);
		}
	}
	/**
	 * Drops a frame whose SID differs from the one now watched, such as a frame still buffered
	 * from the previous stream.
	 */
	synchronized VideoFrame remoteFrame() {
		VideoFrame frame = active == null || active.watching.isEmpty() ? null : active.media.remoteFrame();
		return frame != null && frame.sid.equals(active.watching) ? frame : null;
	}

	synchronized boolean canSpeak() { return active != null && active.target.allows(14); }
	/**
	 * Built from a PEER event: the id is URL-safe Base64 of the user id, the name arrives decoded,
	 * and the optional profile is URL-safe Base64 of JSON. A profile that fails to decode or parse
	 * leaves the map empty, so the passed name is used; a bad id throws IllegalArgumentException,
	 * which event catches.
	 */
	static final class Peer {
		final String id, name, avatarHash, userId; final boolean self;
		Peer(String id, String name, boolean self, String profile) {
			this.userId = decode(id); Map<?,?> meta = Collections.emptyMap();
			if (!profile.isEmpty()) try {
				meta = SendenInbox.object(Json.parse(decode(profile)));
			} catch (IllegalArgumentException | Json.ParseException ignored) {}
			this.avatarHash = SendenInbox.string(meta, "avatarHash");
			String profileName = SendenInbox.string(meta, "displayName");
			this.id = id; this.name = SendenAlerts.senderLabel(profileName.isEmpty() ? name : profileName); this.self = self;
		}
	}
	/**
	 * Throws IllegalArgumentException on input that is not URL-safe Base64.
	 */
	private static String decode(String s) {
		return new String(java.util.Base64.getUrlDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8);
	}
	synchronized List<Peer> peers() { return active == null ? Collections.emptyList() : new ArrayList<>(active.peers.values()); }
	synchronized boolean speaking(String id) { return active != null && active.speaking.contains(id); }
	/** Distinguishes device state from speech for a passively open voice channel. */
	synchronized String channelVoiceStatus(String channelId, String reference, boolean voiceActive) {
		// Returns an empty string unless the active call is in the given channel; the user's own
		// deafen and mute are reported only when voiceActive is set.
		if (active == null || active.target.scope != SendenChat.Scope.CHANNEL ||
			!active.target.id.equals(channelId)) return "";
		if (voiceActive && deafened) return "Deafened";
		if (voiceActive && (muted || pushMuted)) return "Muted";
		// The reference is encoded as unpadded URL-safe Base64 so it can be looked up in the sets
		// keyed by the helper's peer ids.
		String id = java.util.Base64.getUrlEncoder().withoutPadding()
			.encodeToString(reference.getBytes(StandardCharsets.UTF_8));
		if (active.deafenedPeers.contains(id)) return "Deafened";
		if (active.micMuted.contains(id)) return "Muted";
		return active.speaking.contains(id) ? "Speaking" : "";
	}
	/**
	 * Deafened beats muted and muted beats speaking; for the user's own tile, push-to-talk muting
	 * also counts as muted.
	 */
	synchronized String voiceState(Peer peer) {
		if (active == null) return "";
		if (peer.self ? deafened : active.deafenedPeers.contains(peer.id)) return " · Deafened";
		if (peer.self ? (muted || pushMuted) : active.micMuted.contains(peer.id)) return " · Muted";
		return speaking(peer.id) ? " · Speaking" : "";
	}
	synchronized boolean peerMuted(String id) { return active != null && quiet.contains(id); }
	/**
	 * Unknown peers and the user's own peer are ignored.
	 */
	synchronized void peerMute(String id) {
		if (active == null || !active.peers.containsKey(id) || active.peers.get(id).self) return;
		// remove returns false when the id was absent, so next is true exactly when the peer was
		// not silenced before, and the set and media both flip.
		boolean next = !quiet.remove(id); if (next) quiet.add(id); active.media.peerMute(id, next);
	}
	synchronized List<String> incomingParticipants() {
		return ring == null ? Collections.emptyList() : new ArrayList<>(ring.people.values());
	}

	/**
	 * Prefers the active call's people over the offer's.
	 */
	synchronized List<String> participants() {
		Call call = active != null ? active : ring;
		return call == null ? Collections.emptyList() : new ArrayList<>(call.people.values());
	}
	synchronized List<String> devices() {
		return active == null ? Collections.emptyList() : new ArrayList<>(active.devices);
	}
	/**
	 * Forwards only commands 5 to 7 and 15 with a device index from 0 to 63; anything else is
	 * dropped.
	 */
	synchronized void device(int command, int id) {
		if (active != null && ((command >= 5 && command <= 7) ||
			command == 15) && id >= 0 && id < 64) active.media.devices(command, id);
	}

	/**
	 * Without a channel context every channel ring is rejected.
	 */
	synchronized void signal(String type, Map<?,?> event, String selfId) {
		signal(type, event, selfId, null);
	}
	/** Channel rings need a matching voice channel target with the required permissions. */
	synchronized void signal(String type, Map<?,?> event, String selfId,
							 SendenInbox.Target channelContext) {
		String id = SendenInbox.string(event, "callId");
		if (closed || id.isEmpty()) return;
		// These three types change which offer is current, so bumping the revision makes pending
		// ongoing rows stale.
		if ("call:end".equals(type) || "call:incoming".equals(type) || "call:declined".equals(type))
			offerRevision++;
		// Keeps the people list of the active call or offer whose id matches in step with
		// participant, join and leave events.
		Call current = active != null && id.equals(active.id) ? active : ring;
		if (current != null && id.equals(current.id)) {
			if (type.equals("call:participants")) { current.people.clear();
				participants(current, event); }
			if (type.equals("call:join") && current.people.size() < 128) current.people.put(
				SendenInbox.string(event, "userId"), SendenAlerts.senderLabel(SendenInbox.label(event)));
			if (type.equals("call:leave")) current.people.remove(SendenInbox.string(event, "userId"));
		}
		// The outcome picks the message; the status changes for an ended offer only while no call
		// is active, so a running call keeps its own status.
		if ("call:end".equals(type)) {
			String outcome = CallMessage.outcome(event);
			String message = "MISSED".equals(outcome) ? "Missed call" :
				"DECLINED".equals(outcome) ? "Call declined" : "Call ended";
			if (active != null && id.equals(active.id)) finish(message);
			if (ring != null && id.equals(ring.id)) {
				ring = null;
				if (active == null) status = message;
			}
		} else if ("call:declined".equals(type) && selfId.equals(event.get("userId")) &&
			ring != null && id.equals(ring.id)) {
			// Declining on another device of this user clears the offer silently.
			ring = null;
			if (active == null) status = "";
		} else if ("call:incoming".equals(type) && (active == null || !id.equals(active.id)) &&
			(ring == null || !id.equals(ring.id))) {
			// Only a call not already active or ringing starts a new offer, replacing any earlier
			// one.
			Map<?,?> caller = SendenInbox.object(event.get("initiator"));
			// Never ring for a call this user started.
			if (selfId.equals(caller.get("id"))) return;
			String group = SendenInbox.string(event, "groupId");
			String channel = SendenInbox.string(event, "channelId");
			// The scope is the channel id if present, else the group id, else the conversation id.
			String scope = !channel.isEmpty() ? channel :
				group.isEmpty() ? SendenInbox.string(event, "conversationId") : group;
			// Channel rings require a context for the same voice channel that passes the allows(8)
			// and allows(13) checks start applies; otherwise the event is ignored.
			if (scope.isEmpty() || !channel.isEmpty() && (channelContext == null ||
				channelContext.scope != SendenChat.Scope.CHANNEL || !channelContext.voice ||
				!scope.equals(channelContext.id) || !channelContext.allows(8) ||
				!channelContext.allows(13))) return;
			SendenInbox.Target target = channel.isEmpty() ? new SendenInbox.Target(
				group.isEmpty() ? SendenChat.Scope.DM : SendenChat.Scope.GROUP, scope,
				SendenInbox.label(caller)) : channelContext;
			// A new offer rings for 30 seconds, and the status shows it only if no call is active.
			ring=new Call(target,id);
			ring.ringUntil=System.nanoTime()+TimeUnit.SECONDS.toNanos(30);
			participants(ring,event); if (active==null) status=incomingLabel();
		}
	} private static void participants(Call call, Map<?,?> event) {
		// Fills people from the event's rows, keyed by row id and capped at 128.
		for (Map<?,?> row : SendenInbox.rows(event.get("participants"))) { if (call.people.size()>=128) break; call.people.put(
			SendenInbox.string(row,"id"), SendenAlerts.senderLabel(SendenInbox.label(row))); }
	}

	/**
	 * Ignored while in a call or while an offer is ringing; channels must be voice channels
	 * passing allows(8), and every target must pass allows(13).
	 */
	synchronized void start(SendenInbox.Target target) {
		if (target == null || closed || active != null || ringing()) return;
		if (target.scope == SendenChat.Scope.CHANNEL &&
			(!target.voice || !target.allows(8))) return;
		if (!target.allows(13)) return;
		// When a silent offer exists for this same target, joining it is preferred over starting a
		// new call.
		if (offered(target)) accept(); else begin(new Call(target, ""), false, false);
	}
	/**
	 * Ends the current call first, carrying its mute and deafen state into the accepted call.
	 */
	synchronized void accept() {
		if (closed || ring==null) return;
		boolean mutedForNext=active!=null && muted, deafenedForNext=active!=null && deafened;
		if (active != null) finish("Call ended");
		Call next = ring; ring = null;
		begin(next, mutedForNext, deafenedForNext);
	}
	/**
	 * Clears the offer at once and tells the server on the worker; a failed notification is
	 * ignored.
	 */
	synchronized void decline() {
		if (ring == null) return;
		offerRevision++;
		String id = ring.id; ring = null;
		if (active == null) status = "Call declined";
		worker.execute(() -> notifyMembership(id, "decline"));
	}

	/**
	 * Deafen carries over only from a previous call, while mute also follows the target's
	 * allows(14) check.
	 */
	private void begin(Call call, boolean initialMute, boolean initialDeafen) {
		offerRevision++; active=call; call.audioKbps=audioKbps; call.suppressNoise=suppressNoise;
		// Callers without permission to speak start muted.
		muted=initialMute || !call.target.allows(14); deafened=initialDeafen; connect(call);
	}
	/**
	 * Also used by retry: every attempt gets new media and empty per-peer state, which the
	 * helper's events rebuild. If the factory throws, the call ends at once.
	 */
	private void connect(Call call) {
		Media media;
		// The media factory can fail on unsupported runtimes.
		try { media = factory.get(); } catch (RuntimeException | LinkageError failure) {
			finish("Voice helper could not start: initialization failed"); return; } call.media = media;
		call.media.audioProfile(call.audioKbps, call.suppressNoise);
		call.peers.clear();
		call.micMuted.clear();
		call.deafenedPeers.clear();
		call.speaking.clear(); call.devices.clear();
		phase(call, Phase.PREPARE, "Checking voice helper…");
		// Kept so finish can interrupt the worker while preparation is still running.
		call.preparation = worker.submit(() -> join(call, media));
	}

	/**
	 * Cancels the previous deadline and bumps the generation so older expire tasks return early.
	 * For example, CONNECT allows 40,000 ms, but with a timeoutLimit of 5,000 the call fails after
	 * 5 seconds without activity.
	 */
	private void phase(Call call, Phase phase, String message) {
		if (call.deadline != null) call.deadline.cancel(false);
		call.phase = phase; status = message; long generation = ++call.generation;
		if (phase == Phase.READY) return;
		long delay = TimeUnit.MILLISECONDS.toNanos(Math.min(phase.timeout, timeoutLimit));
		call.expiresAt = System.nanoTime() + delay;
		// Activity extends this single wakeup; phases with no activity fail here.
		call.deadline = timer.schedule(() -> expire(call, generation), delay, TimeUnit.NANOSECONDS);
	}

	/**
	 * Progress moves expiresAt forward without rescheduling, so on wakeup expire re-arms for the
	 * remaining time. For example, a 30 s download deadline whose expiresAt moved to 50 s re-arms
	 * for 20 s at 30 s, and only a deadline reached without progress ends the call.
	 */
	private synchronized void expire(Call call, long generation) {
		if (active != call || call.generation != generation) return;
		long delay = call.expiresAt - System.nanoTime();
		if (delay > 0) call.deadline = timer.schedule(
			() -> expire(call, generation), delay, TimeUnit.NANOSECONDS);
		else finish(call.phase.failure);
	}

	/**
	 * Called from prepare on the worker. 0% while preparing switches to the download phase, 100%
	 * goes back to preparation with a fresh deadline for verification, and other percentages
	 * extend the download deadline.
	 */
	private synchronized void progress(Call call, Media media, int percent) {
		if (active != call || call.media != media) return;
		if (percent == 0 && call.phase == Phase.PREPARE) {
			call.downloadPercent = 0; phase(call, Phase.DOWNLOAD, "Downloading voice helper… 0%");
		} else if (call.phase == Phase.DOWNLOAD) {
			if (percent == 100) phase(call, Phase.PREPARE, "Verifying voice helper…");
			else { call.expiresAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
				Math.min(Phase.DOWNLOAD.timeout, timeoutLimit));
				// Only update the status when the percentage changes.
				if (call.downloadPercent != percent) status =
					"Downloading voice helper… " + percent + "%"; call.downloadPercent = percent; }
		}
	}

	/**
	 * Runs on the worker with blocking calls outside the monitor; after each one it re-enters and
	 * returns if finish or retry replaced the call or its media meanwhile.
	 */
	private void join(Call call, Media media) {
		try {
			String callId; synchronized (this) {
				if (active != call || call.media != media) return; callId=call.id;
			}
			Path jar = media.prepare(percent -> progress(call, media, percent));
			synchronized (this) {
				if (active != call || call.media != media) return; call.preparation = null;
				phase(call, Phase.API, "Joining call…");
			}
			String scope = call.target.scope.name().toLowerCase(java.util.Locale.ROOT);
			Map<?,?> joined;
			String id = callId;
			// An outgoing call in a DM or group first asks for a call already running there and
			// joins it instead; 404 means there is none.
			if (id.isEmpty() && call.target.scope != SendenChat.Scope.CHANNEL) try {
				Map<?,?> current = SendenInbox.object(api.request("GET", "/v1/calls/" + scope + "/" +
					SendenInbox.part(call.target.id) + "/active", null));
				if (Boolean.TRUE.equals(current.get("active")))
					id = SendenInbox.string(SendenInbox.object(current.get("call")), "id");
			} catch (SendenSession.StatusException e) {
				if (e.status != 404) throw e;
			}
			synchronized (this) { if (active != call || call.media != media) return; call.id = id; }
			// No call exists yet, so one is created; only DM and group calls show "Calling" and
			// play the outgoing cue.
			if (id.isEmpty()) {
				synchronized (this) {
					if (active != call || call.media != media) return;
					if (call.target.scope != SendenChat.Scope.CHANNEL) {
						status="Calling " + call.target.name + "…";
						cue.accept(SendenSounds.Event.OUTGOING);
					}
				}
				Map<String,Object> body = new java.util.HashMap<>();
				// The key follows the lowercased scope, for example conversationId for dm and
				// groupId for group.
				body.put(scope.equals("dm") ? "conversationId" : scope + "Id", call.target.id);
				body.put("video", false);
				if (!relay.isEmpty()) body.put("askingNode", relay);
				joined = SendenInbox.object(api.request("POST", "/v1/calls/" + scope, body));
				id = SendenInbox.string(joined, "callId");
			} else joined = SendenInbox.object(api.request(
				"POST", "/v1/calls/" + SendenInbox.part(id) + "/join", null));
			// CallFailure is never retried, so a response without a call id ends the call.
			if (id.isEmpty()) throw new CallFailure("Could not join call: missing call ID");
			String livekitUrl=SendenInbox.string(joined, "livekitUrl");
			String token=SendenInbox.string(joined, "token");
			boolean stillActive;
			synchronized (this) {
				stillActive = active == call && call.media == media; if (stillActive) {
					// Membership is set before the room check, so when validateRoom throws, finish
					// still leaves the call on the server.
					call.id=id; call.membership = id; validateRoom(livekitUrl, token);
					call.node = URI.create(livekitUrl).getHost(); call.stats = null;
					phase(call, Phase.START, "Starting voice helper…");
					media.controls(muted || pushMuted || deafened, deafened);
				}
			}
			// If the call was replaced during the request, the room just joined is left, unless
			// finish already queued a leave for this same id.
			if (!stillActive) { if (!id.equals(call.membership)) notifyMembership(id, "leave"); return; }
			// media.join blocks for the life of the connection, so it runs on its own thread and
			// the worker stays free for notifications.
			Thread helper = new Thread(() -> {
				try { media.join(jar, livekitUrl, token, call.target.allows(14), event -> event(call, media, event)); }
				catch (IOException | RuntimeException | LinkageError failure) {
					failed(call, media, failure); }
			}, "Neutron Senden helper launch");
			helper.setDaemon(true); helper.setContextClassLoader(null); helper.start();
		} catch (IOException | RuntimeException | LinkageError failure) {
			failed(call, media, failure);
		}
	}

	/**
	 * Retries only during a reconnect cycle (recoveries above 0) in the API phase, and only for an
	 * IOException that is not a CallFailure with no HTTP status, 429 or 500 and above; every other
	 * failure ends the call with a phase-specific message. Nothing happens while a retry is
	 * already pending.
	 */
	private synchronized void failed(Call call, Media media, Throwable failure) {
		if (active != call || call.media != media || call.retry != null) return;
		if (call.recoveries>0 && call.phase == Phase.API && failure instanceof IOException &&
			!(failure instanceof CallFailure)) {
			int status = failure instanceof SendenSession.StatusException s ? s.status : 0;
			if (status == 0 || status == 429 || status >= 500) {
				retry(call); return;
			}
		}
		finish(failureMessage(call.phase, failure));
	}

	/**
	 * Closes the old media at once, and event ignores everything while a retry is pending. The
	 * first retry waits 1 s and the fifth 15 s; a sixth attempt ends the call, and READY resets
	 * the count.
	 */
	private void retry(Call call) {
		if (call.recoveries >= RETRY_SECONDS.length) { finish("Voice connection lost"); return; }
		call.media.close(); phase(call, Phase.RECONNECT, "Reconnecting…");
		int delay = RETRY_SECONDS[call.recoveries++];
		call.retry = timer.schedule(() -> { synchronized (this) {
			if (active != call) return; call.retry = null; connect(call); } }, delay, TimeUnit.SECONDS);
	}

	/**
	 * Accepts only a wss URL with a host, no user info and no fragment, plus a non-empty token; a
	 * URL that does not parse also fails with CallFailure.
	 */
	private static void validateRoom(String url, String token) throws CallFailure {
		try {
			URI room = URI.create(url);
			if ("wss".equalsIgnoreCase(room.getScheme()) && room.getHost() != null &&
				room.getRawUserInfo() == null && room.getFragment() == null && !token.isEmpty()) return;
		} catch (IllegalArgumentException ignored) {}
		throw new CallFailure("Could not join call: invalid room credentials");
	}

	/**
	 * A CallFailure keeps its own message; otherwise the phase in which the failure happened picks
	 * the text.
	 */
	private static String failureMessage(Phase phase, Throwable failure) {
		if (failure instanceof CallFailure) return failure.getMessage();
		if (phase == Phase.API) {
			if (failure instanceof SendenSession.StatusException statusFailure)
				return "Could not join call: HTTP " + statusFailure.status;
			if (failure instanceof java.net.SocketTimeoutException) return Phase.API.failure;
			return "Could not join call: request failed";
		}
		if (phase == Phase.DOWNLOAD) return "Voice helper download failed";
		if (phase == Phase.PREPARE) return "Voice helper preparation failed";
		if (failure instanceof LinkageError) return "Voice helper could not start: incompatible runtime";
		return "Voice helper could not start: launch failed";
	}

	/**
	 * Runs on the helper thread. Events are space-separated words, and each branch returns after
	 * handling its prefix, so the switch at the end sees only lifecycle words.
	 */
	private synchronized void event(Call call, Media media, String event) {
		if (active != call || call.media != media || call.retry != null) return;
		// Expects nine values after the keyword: six numbers, a codec name, a sample rate and a
		// channel count. For example "opus 48000 2" as the last three gives "opus · 48 kHz
		// stereo". Samples are used only when READY.
		if (event.startsWith("CALL_STATS ")) {
			String[] parts = event.split(" ");
			if (parts.length != 10 || call.phase != Phase.READY) return;
			long[] metrics = new long[6];
			try {
				for (int i = 0; i < metrics.length; i++) metrics[i] = Long.parseLong(parts[i + 1]);
				int rate = Integer.parseInt(parts[8]), channels = Integer.parseInt(parts[9]);
				call.codec = "-".equals(parts[7]) ? "" : parts[7] + (rate > 0 ? " · " +
					rate / 1000 + " kHz" : "") + (channels == 1 ? " mono" : channels == 2 ? " stereo" : "");
			} catch (NumberFormatException malformed) {
				return; // one malformed sample must not kill a live call
			}
			call.stats = metrics;
			// Keep the last 100 ping samples.
			if (metrics[0] >= 0L && metrics[0] <= Integer.MAX_VALUE) {
				if (call.pingHistory.size() == 100) call.pingHistory.removeFirst();
				call.pingHistory.addLast((int) metrics[0]);
			}
			return;
		}
		if (event.startsWith("CAMERA ")) {
			// The SID may have at most 128 and the owner at most 512 URL-safe characters; new
			// cameras are refused once 128 are known.
			String[] p = event.split(" ", -1); // Track SID and owning peer.
			if (p.length == 3 && p[1].matches("[A-Za-z0-9_-]{1,128}") &&
				p[2].matches("[A-Za-z0-9_-]{1,512}") && call.cameras.size() < 128) call.cameras.put(p[1], p[2]);
			return;
		}
		if (event.startsWith("UNCAMERA ")) {
			String sid = event.substring(9); call.cameras.remove(sid); call.mutedCameras.remove(sid); return;
		}
		if (event.startsWith("CAM_MUTED ") || event.startsWith("CAM_UNMUTED ")) {
			String sid = event.substring(event.indexOf(' ') + 1);
			// Only a known camera can be marked muted; an unmute or unknown SID just removes the
			// mark.
			if (event.startsWith("CAM_MUTED ") && call.cameras.containsKey(sid)) call.mutedCameras.add(sid);
			else call.mutedCameras.remove(sid);
			return;
		}
		if (event.startsWith("SHARE ")) {
			String[] p = event.split(" ", -1);
			if (p.length == 3 && p[1].matches("[A-Za-z0-9_-]{1,128}") &&
				p[2].matches("[A-Za-z0-9_-]{1,512}") && call.shares.size() < 128) {
				call.shares.put(p[1], p[2]);
				// When the watched peer publishes a new share SID, the view follows it to the new
				// track.
				if (p[2].equals(call.watchedPeer)) watch(p[1]);
			}
			return;
		}
		if (event.startsWith("UNSHARE ")) {
			String sid = event.substring(8);
			call.shares.remove(sid); call.manualScreens.remove(sid); call.ignoredScreens.remove(sid);
			// watchedPeer is left set, so a later share from the same peer is watched again.
			if (sid.equals(call.watching)) { call.watching = ""; media.watch(""); }
			return;
		}
		// Expects an id, a Base64 name, a self flag of "1" or not, and an optional profile; new
		// peers are refused past 128, but known ones may still be updated.
		if (event.startsWith("PEER ")) {
			String[] p = event.split(" ", -1);
			if ((p.length == 4 || p.length == 5) && p[1].length() <= 256 && !p[1].isEmpty() &&
				(call.peers.size() < 128 || call.peers.containsKey(p[1]))) try {
				Peer peer = new Peer(p[1], decode(p[2]), p[3].equals("1"), p.length == 5 ? p[4] : "");
				Peer previous = call.peers.put(peer.id, peer);
				// The join cue plays only for new remote peers after READY, so the roster sent
				// while connecting stays silent.
				if (previous == null && !peer.self && call.phase == Phase.READY)
					cue.accept(SendenSounds.Event.JOIN);
				// Reapplies the user's silencing when a silenced peer reappears.
				if (quiet.contains(p[1])) media.peerMute(p[1], true);
			} catch (IllegalArgumentException ignored) {}
			return;
		}
		if (event.startsWith("DEAFENED ") || event.startsWith("UNDEAFENED ")) {
			String id = event.substring(event.indexOf(' ') + 1);
			// Only known peers can be marked deafened; any other id is just removed.
			if (event.startsWith("DEAFENED ") && call.peers.containsKey(id)) call.deafenedPeers.add(id);
			else call.deafenedPeers.remove(id);
			return;
		}
		if (event.startsWith("MIC_MUTED ") || event.startsWith("MIC_LIVE ")) {
			String id = event.substring(event.indexOf(' ') + 1);
			// Only known peers can be marked muted; MIC_LIVE or an unknown id just removes the
			// mark.
			if (event.startsWith("MIC_MUTED ") && call.peers.containsKey(id)) call.micMuted.add(id);
			else call.micMuted.remove(id);
			return;
		}
		if (event.startsWith("LEFT ")) {
			String id = event.substring(5);
			// Stops the view before the peer is removed if it was the one being watched.
			if (id.equals(call.watchedPeer)) watch("");
			Peer removed = call.peers.remove(id);
			if (removed != null && !removed.self && call.phase == Phase.READY)
				cue.accept(SendenSounds.Event.LEAVE);
			call.micMuted.remove(id); call.deafenedPeers.remove(id); call.speaking.remove(id);
			return;
		}
		if (event.equals("SPEAKERS") || event.startsWith("SPEAKERS ")) {
			// Replaces the whole set; the keyword itself is filtered out because it is not a peer
			// id.
			call.speaking.clear(); for (String id : event.split(" ")) if (call.peers.containsKey(id)) call.speaking.add(id);
			return;
		}
		// DEVICES starts a new list; each DEVICE line is stored whole, up to 192 lines shorter
		// than 800 characters.
		if (event.equals("DEVICES")) { call.devices.clear();
			return; } if (event.startsWith("DEVICE ") && event.length() < 800 && call.devices.size() < 192) {
				call.devices.add(event); return; }
			// Only the status changes; the call itself continues.
			if (event.equals("DEVICE_UNAVAILABLE")) { status = "Audio device unavailable";
			return; } if (event.equals("DEVICE_SELECTED")) { if (call.phase == Phase.READY)
				status = "In call · " + call.target.name; return; } if (event.equals("CAM_LIVE")) { call.cameraLive=true;
			return; } if (event.equals("CAM_OFF")) { call.cameraStopping=false; call.cameraLive=false; return; }
			// A changed camera device switches capture off.
			if (event.equals("CAM_DEVICE_CHANGED")) { camera(false); return;
		} if (event.equals("CAM_SELECTED")) { media.devices(5, 0); status = "Camera selected"; return; }
		if (event.equals("CAM_LIST_EMPTY")) { status = "No camera found"; return; }
		if (event.equals("CAM_LIST_DENIED")) { status = "Camera access denied · check system permissions"; return; }
		if (event.equals("CAM_UNAVAILABLE")) { status = "Camera devices unavailable"; return; }
		// Camera failures clear all camera flags at once instead of waiting for CAM_OFF.
		if (event.equals("CAM_MISSING") || event.equals("CAM_DENIED") || event.equals("CAM_FAILED")) {
				camera(false); call.cameraStopping = false; call.cameraLive = false;
				status = event.equals("CAM_DENIED") ? "Camera access denied · check system permissions" :
					event.equals("CAM_MISSING") ? "No camera found · check device selection" : "Camera unavailable"; return; }
			// Counts as sharing only while a capture session exists, and the cue plays only on the
			// first SHARING.
			if (event.equals("SHARING")) {
				if (call.capture != null) { if (!call.sharing) cue.accept(SendenSounds.Event.SHARE);
					call.sharing = true; status = "Sharing game"; }
				return;
			}
			if (event.equals("SHARE_FAILED")) {
				call.capture = null; status = "Screen sharing was refused"; return;
			}
			if (event.equals("SHARE_STOPPED")) {
				if (call.sharing) cue.accept(SendenSounds.Event.STOP_SHARE);
				// The in-call status returns only if no new capture was started and the status
				// still shows sharing.
				call.sharing = false; if (call.capture == null && status.equals("Sharing game")) status = "In call · " + call.target.name;
				return;
			}
		// Lifecycle words; any unrecognized event ends the call with a phase-specific message.
		switch (event) {
			case "STARTED" -> { if (call.phase == Phase.START) phase(call, Phase.CONNECT, "Connecting to LiveKit…"); }
			// connectedAt and the connect cue are set only on the first READY, so reconnects keep
			// the call's duration.
			case "READY" -> {
				if (!call.connected) { call.connectedAt = System.nanoTime(); cue.accept(SendenSounds.Event.CONNECT); }
				call.connected = true; call.recoveries = 0; phase(call, Phase.READY, "In call · " + call.target.name);
			}
			// The helper is reconnecting by itself: camera, share and viewing stop, and the
			// RECONNECT deadline is armed once, not re-armed on repeated events.
			case "RECONNECTING" -> { call.stats = null; camera(false); share(null); watch(""); if (call.phase != Phase.RECONNECT) phase(call, Phase.RECONNECT, "Reconnecting…"); }
			case "X11_UNAVAILABLE" -> finish("Voice helper could not start: libX11.so.6 unavailable");
			case "NATIVE_UNAVAILABLE" -> finish("Voice helper could not start: native runtime unavailable");
			case "ROOM_ENDED" -> finish("Call ended");
			// Clears everything the helper reported and reconnects with new media through retry.
			case "DISCONNECTED" -> {
				call.capture = null; call.watchedPeer = call.watching = ""; call.peers.clear();
				call.micMuted.clear(); call.speaking.clear(); call.shares.clear();
				call.cameras.clear(); call.mutedCameras.clear(); call.cameraStopping = call.cameraLive = call.cameraRequested = false; call.sharing = false; call.stats = null; retry(call);
			}
			// Retried only while a reconnect attempt is in the connect phase; otherwise it ends
			// the call.
			case "VOICE_UNAVAILABLE" -> { if (call.recoveries>0 && call.phase == Phase.CONNECT) retry(call); else finish(call.phase == Phase.START ? "Voice helper could not start: initialization failed" :
				call.phase == Phase.READY ? "Voice connection lost" : "LiveKit connection failed"); }
			default -> finish(call.phase == Phase.START ? "Voice helper could not start: initialization failed" :
				call.phase == Phase.READY ? "Voice connection lost" : "LiveKit connection failed");
		}
	}

	/**
	 * Mute is forced while the target fails the allows(14) check. A deafen change plays its own
	 * cue instead of a mute cue, and the media is muted when muted, push-muted or deafened.
	 */
	synchronized void controls(boolean muted, boolean deafened) {
		if (active == null) return; muted = muted || !canSpeak();
		if (this.deafened != deafened) cue.accept(deafened ? SendenSounds.Event.DEAFEN : SendenSounds.Event.UNDEAFEN);
		else if (this.muted != muted) cue.accept(muted ? SendenSounds.Event.MUTE : SendenSounds.Event.UNMUTE);
		this.muted=muted; this.deafened=deafened; active.media.controls(muted || pushMuted || deafened, deafened);
	}
	/**
	 * Kept even with no call, so the next call's controls include it.
	 */
	synchronized void pushMuted(boolean next) {
		if (pushMuted == next) return; pushMuted = next;
		if (active != null) active.media.controls(muted || pushMuted || deafened, deafened);
	}

	/**
	 * Drops an offer and ends a call that belong to the server being left.
	 */
	synchronized void leftServer(String serverId) {
		if (ring != null && serverId.equals(ring.target.server)) { ring = null; if (active == null) status = ""; }
		if (active != null && serverId.equals(active.target.server)) finish("Left server");
	}

	synchronized void hangup() { if (active != null) finish("Call ended"); }
	/**
	 * Callers must ensure active is non-null. The end cue plays only for a call that reached READY
	 * and only when not closing; pending deadlines and retries are cancelled, preparation is
	 * interrupted, the media is closed, and a joined call is left on the worker.
	 */
	private void finish(String message) {
		Call call = active; if (call.connected && !closed) cue.accept(SendenSounds.Event.END);
		if (call.deadline != null) call.deadline.cancel(false);
		if (call.retry != null) call.retry.cancel(false); active = null; status = message;
		if (call.preparation != null) call.preparation.cancel(true);
		if (call.media != null) call.media.close();
		if (!call.membership.isEmpty()) worker.execute(() -> notifyMembership(call.membership, "leave"));
	}
	/**
	 * Failures are ignored, so a lost leave or decline never reaches the caller.
	 */
	private void notifyMembership(String id, String action) {
		try { api.request("POST", "/v1/calls/" + SendenInbox.part(id) + "/" + action, null); }
		catch (IOException | RuntimeException ignored) {}
	}

	/** Closes the call's media before running the session close on the worker. */
	synchronized void close(Runnable lower) {
		// The leave request queued by finish runs on the worker before lower, and shutdown still
		// lets both finish. The timer stops at once, dropping pending deadlines and retries, and a
		// second close does nothing.
		if (closed) return; closed = true; ring = null; if (active != null) finish("");
		worker.execute(lower); worker.shutdown(); timer.shutdownNow();
	}
}
