/*
 * Renders the chat panel's tool views in immediate mode: each draw method lays out text, buttons
 * and click regions inside a rectangle, reads live state from the inbox and its calls object, and
 * moves between views through openTool and closeTool. One scroll field is shared by every list
 * view, and in the tile grid it serves as the page index instead, so each view clamps or replaces
 * it on every frame. drawCall picks between the incoming-call prompt, the in-call controls and a
 * start prompt. While in a call, it hands the area below the controls either to drawTiles or to a
 * people list. When no tiles are drawn, hideCameras empties the set of visible camera streams. The
 * tile focus and pins last between frames and are pruned against the tiles that currently exist.
 */
package neutron.core.features.senden;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

public final class SendenPanel {

  /**
   * Each value names a view; the draw methods switch between them by passing one to openTool.
   */
  private enum Tool {
    NONE,
    GIF,
    EMOJI,
    FILE,
    KEY,
    VAULT,
    REACTION,
    CREATE,
    ADD_MEMBERS,
    MESSAGE,
    PEOPLE,
    PROFILE,
    ROOM,
    PINS,
    MEMBERS,
    MENTION,
    COLLECTIONS,
    SAVED_GIFS,
    SEARCH,
    REACTORS,
    PROFILE_EDIT,
    GROUP_ICON,
    SERVER_CREATE,
    SERVER_JOIN,
    SERVER_MENU,
    SERVER_ADMIN,
    SERVER_LEAVE,
    INVITE_CREATE,
    REPORT,
    VOTING,
    SUPPORT,
    DATA,
    IMPORT,
    DEVICES,
    CONNECTION,
    SOUNDS,
    CALL
  }

  private UiTheme theme;
  /**
   * Pointer x position, read when the volume track is clicked to turn the click point into a
   * percentage.
   */
  private float mouseX;
  private final SendenInbox inbox;
  private final TextBuffer query;
  private final TextBuffer key;
  /**
   * Tile keys of the form "cam:<id>" or "screen:<id>"; entries whose tile no longer exists are
   * dropped on each tile draw.
   */
  private final Set<String> pinnedTiles = new LinkedHashSet<>();
  private boolean showRoster;
  private boolean hideNonVideo;
  /**
   * Empty means no tile is focused and all tiles share the stage.
   */
  private String focusedTile = "";
  /**
   * Row offset for whichever list is open, or the page number in the tile grid; a view that
   * changes list or layout resets it to 0.
   */
  private int toolScroll;
  /**
   * While non-empty, the reactors view offers a "Load more" button.
   */
  private String reactorsCursor = "";
  /**
   * User maps listed by the reactors view; each needs an "id" entry to open a profile.
   */
  private List<Map<?, ?>> options = Collections.emptyList();

  /**
   * KEYS, LABELS and PREVIEWS are read by the same index, and a row gets a test button only when
   * its index is below the PREVIEWS length.
   */
  private void drawSounds(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Sounds", x, y + 3, 0xFFFFFFFF);
    button(p, x + w - 60, y, 60, "Back", this::closeTool, false);
    clipped(p, "Sound volume", x, y + 43, w / 2, 0xFFFFFFFF);
    int volume = inbox.sounds.volume;
    float start = x + w * .48f;
    float track = w * .52f - 52;
    p.canvas.rounded(start, y + 48, track, 4, 2, 0x0AFFFFFF);
    // Knob is 8 px wide, so 4 is subtracted to centre it; e.g. w = 500 gives track 208, and volume
    // 50 puts the centre at start + 104.
    p.canvas.rounded(start + track * volume / 100f - 4, y + 45, 8, 10, 3,
                     theme.accent);
    clipped(p, volume + "%", start + track + 8, y + 43, 46, 0xFFFFFFFF);
    // Clicking the slider track sets the volume and plays a sample
    hit(start - 4, y + 37, track + 8, 26, () -> {
      // The click region reaches 4 px past each end, so the raw value can fall outside 0–100 and
      // is clamped; with track 208, a click at start + 52 saves 25.
      inbox.saveVolume.accept(clamp(
          Math.round(100 * (mouseX - start) / track), 0, 100));
      inbox.sounds.preview(SendenSounds.Event.MESSAGE);
    });
    // Rows are 30 px tall, below a 69 px header and above the status line, and there is always at
    // least one row; e.g. h = 300 gives 6 rows.
    int visible = Math.max(1, (int) ((h - 92) / 30));
    // toolScroll may still hold an offset from a longer list in another view, so it is clamped to
    // this list's length.
    toolScroll = clamp(toolScroll, 0, Math.max(0, SendenSounds.KEYS.length -
                                                      visible));
    for (int i = toolScroll; i < Math.min(toolScroll + visible,
                                         SendenSounds.KEYS.length); i++) {
      String setting = SendenSounds.KEYS[i];
      boolean on = inbox.sounds.selected(setting);
      float at = y + 69 + (i - toolScroll) * 30;
      // Captures the state drawn in this frame, so a click always sends the opposite of what the
      // button shows.
      Runnable toggle = () -> inbox.updatePickerSettings(setting, !on, null);
      clipped(p, SendenSounds.LABELS[i], x, at + 5, w - 100, 0xFFFFFFFF);
      hit(x, at, w - 100, 26, toggle);
      if (i < SendenSounds.PREVIEWS.length) {
        SendenSounds.Event preview = SendenSounds.PREVIEWS[i];
        icon(p, x + w - 92, at, 28, 26, "\uf028", "Test sound",
             () -> inbox.sounds.preview(preview));
      }
      button(p, x + w - 58, at, 58, on ? "On" : "Off", toggle, on);
    }
    clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
  }

  private void drawGroupIcon(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Group icon", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.ROOM), false);
    // The shared query buffer holds the image path; a blank or whitespace-only path makes Upload
    // do nothing.
    field(p, query, "Image file path", x, y + 40, w, false);
    button(p, x, y + 74, 83, "Upload", () -> {
      String path = query.value();
      if (!path.trim().isEmpty())
        inbox.group("icon", path, () -> openTool(Tool.ROOM));
    }, false);
    // Both actions return to the room view only through the completion callback given to
    // inbox.group, and removal first asks for confirmation.
    button(p, x + 88, y + 74, 88, "Remove", () -> { if (confirm("Remove image")) inbox.group("removeIcon", "", () -> openTool(Tool.ROOM)); }, false);
    clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
  }

  private void drawReactors(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Reactions", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.MESSAGE), false);
    // e.g. h = 262 leaves room for 5 rows; after the loop, at points just below the last row,
    // which is where "Load more" is placed.
    float at = y + 40; int count = Math.max(0, (int) ((h - 102) / 30));
    toolScroll = clamp(toolScroll, 0, Math.max(0, options.size() - count));
    for (int i = toolScroll; i < Math.min(options.size(), toolScroll + count); i++, at += 30) {
      Map<?, ?> user = options.get(i);
      button(p, x, at, w, SendenInbox.label(user), () -> profile(SendenInbox.string(user, "id"), "", ""), false);
    }
    if (!reactorsCursor.isEmpty()) button(p, x, at, 95, "Load more", this::loadReactors, false);
  }

  private void drawConnection(UiFrame p, float x, float y, float w) {
    p.text(UiFont.TITLE, "Call connection", x, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.CALL), false);
    SendenCalls calls = inbox.calls;
    // With no call object, or a call that is not busy, only "Call ended" is shown and no
    // statistics are read.
    if (calls == null || !calls.busy()) {
      clipped(p, "Call ended", x, y + 40, w, 0xFFAAAAAA);
      return;
    }
    clipped(p, calls.status(), x, y + 40, w, theme.accent);
    clipped(p, calls.connectionInfo(), x, y + 65, w, 0xFFFFFFFF);
    // Index 0 is the ping, 1–3 are the rates for the three labels below, and 4–5 are byte totals;
    // negative ping or rate values are shown as a dash.
    long[] sample = calls.stats();
    if (sample == null) {
      return;
    }
    clipped(p, "Ping  " + (sample[0] < 0 ? "—" : sample[0] + " ms"), x,
            y + 94, w, 0xFFFFFFFF);
    List<Integer> history = calls.pingHistory();
    // Floor of 1 keeps the division below from being by zero, including when the history is empty.
    int max = history.isEmpty() ? 1 : Math.max(1, Collections.max(history));
    // Each bar is w/100 wide, capped at 3 px, so 100 entries always fit within w.
    float bar = Math.min(3f, w / 100f);
    for (int i = 0; i < history.size(); i++) {
      // Heights are scaled so the largest ping is 25 px and drawn upward from y + 143; e.g. 40 ms
      // against a max of 80 gives 12.5 px.
      float height = Math.max(1, 25f * history.get(i) / max);
      p.canvas.rect(x + i * bar, y + 143 - height, bar, height,
                    theme.accent);
    }
    String codec = calls.codec();
    String[] labels = {codec.isEmpty() ? "Audio sent" : "Audio · " + codec,
                       "Video sent",
                       "Incoming"};
    for (int i = 0; i < labels.length; i++) {
      long rate = sample[i + 1];
      clipped(p, labels[i] + "  " + (rate < 0 ? "—" : rate + " kbps"), x,
              y + 155 + 24 * i, w, 0xFFFFFFFF);
    }
    // Integer division floors to whole KiB, so 1500 bytes shows as 1.
    clipped(p, "Data  " + (sample[4] / 1024) + " KiB sent · " +
                   (sample[5] / 1024) + " KiB received",
            x, y + 229, w, 0xFFAAAAAA);
  }

  private void drawDevices(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Call devices", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.CALL), false);
    if (inbox.calls == null || !inbox.calls.busy()) {
      clipped(p, "Call ended", x, y + 40, w, 0xFFAAAAAA);
      return;
    }
    List<String> devices = inbox.calls.devices();
    clipped(p, inbox.calls.connectionInfo(), x, y + 36, w, 0xFFFFFFFF);
    int count = Math.max(0, (int) ((h - 100) / 30));
    toolScroll = clamp(toolScroll, 0, Math.max(0, devices.size() - count));
    float at = y + 62;
    for (int i = toolScroll; i < Math.min(devices.size(), toolScroll + count);
         i++, at += 30) {
      // Each row: four space-separated fields, type and index in the middle, Base64 name last
      String[] row = devices.get(i).split(" ", -1);
      if (row.length != 4) {
        continue;
      }
      int type = Integer.parseInt(row[1]);
      int index = Integer.parseInt(row[2]);
      // Type 6 rows, labelled Mic below, are hidden when calls.canSpeak() is false.
      if (type == 6 && !inbox.calls.canSpeak()) {
        continue;
      }
      String name = new String(Base64.getDecoder().decode(row[3]),
                               StandardCharsets.UTF_8);
      // Type 6 is labelled Mic and 15 Camera, and every other type Speaker; a click passes the
      // row's own type and index back to calls.device.
      button(p, x, at, w,
             (type == 6 ? "Mic · " : type == 15 ? "Camera · " : "Speaker · ") +
                 SendenAlerts.senderLabel(name),
             () -> inbox.calls.device(type, index), false);
    }
    clipped(p, inbox.calls.status(), x, y + h - 25, w, 0xFFAAAAAA);
  }

  private void drawCall(UiFrame p, float x, float y, float w, float h) {
    SendenCalls calls = inbox.calls;
    p.text(UiFont.TITLE, "Voice call", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", this::closeTool, false);
    if (calls == null) return;
    float promptY = y + 70;
    // An offer is shown while ringing, or while idle when the calls object reports an offer for
    // the currently selected target.
    boolean offer = calls.ringing() ||
        (!calls.busy() && calls.offered(inbox.target));
    if (offer) {
      clipped(p, calls.incomingLabel(), x, y + 40, w, theme.accent);
    } else if (calls.busy()) {
      clipped(p, calls.status(), x, y + 40, w, theme.accent);
    } else {
      // Only in the idle state is the status wrapped, and promptY moves to just below the wrapped
      // text; otherwise it stays at y + 70.
      promptY = wrap(p, calls.status(), x, y + 40, w, theme.accent) + 4;
    }
    if (offer) {
      // The label is "Switch call" while another call is busy, "Accept" while ringing, and
      // otherwise "Join".
      button(p, x, y + 72, 84, calls.busy() ? "Switch call"
                                            : calls.ringing() ? "Accept"
                                                              : "Join",
             calls::accept, true);
      clipped(p, String.join(", ", calls.incomingParticipants()), x, y + 112,
              w, 0xFFAAAAAA);
      button(p, x + 88, y + 72, 84, "Decline", calls::decline, false);
    } else if (calls.busy()) {
      button(p, x + w - 153, y, 91, "Connection",
             () -> openTool(Tool.CONNECTION), false);
      button(p, x, y + 72, 90, "Hang up", calls::hangup, false);
      button(p, x + 94, y + 72, 112, "Call devices", () -> {
        openTool(Tool.DEVICES);
        calls.device(5, 0);
      }, false);
      // The button also shows while capturing even if sharing is no longer allowed, so a running
      // share can be stopped; the click passes null to stop or the current quality to start.
      if (calls.canShare() || calls.capturing())
      button(p, x + 210, y + 72, 110,
             calls.capturing() ? "Stop sharing" : "Share game",
             () -> calls.share(calls.capturing() ? null : inbox.quality), calls.capturing());
      boolean qualityControls = calls.canShare();
      if (qualityControls) { ShareQuality quality = inbox.quality;
        // Only 1440 gets the "(2K)" suffix, e.g. 720 shows "720p"; each click saves the next step
        // from nextHeight or nextRate.
        button(p, x, y + 136, 130, quality.height == 1440 ? "1440p (2K)" : quality.height + "p",
               () -> inbox.selectQuality(quality.nextHeight()), false);
        button(p, x + 134, y + 136, 80, quality.fps + " fps",
               () -> inbox.selectQuality(quality.nextRate()), false); }
      if (calls.canShare() || calls.cameraActive()) button(p, x + 196, y + 104, 124,
             calls.cameraRequested() ? "Camera off" : "Camera on",
             () -> calls.camera(!calls.cameraRequested()), calls.cameraRequested());
      // Hidden in people mode, and moved right by 218 px when the quality buttons take the left of
      // the same row.
      if (!showRoster) button(p, x + (qualityControls ? 218 : 0), y + 136, 102, hideNonVideo ? "All tiles" : "Video only",
             () -> { hideNonVideo = !hideNonVideo; toolScroll = 0; }, hideNonVideo);
      // Roster or tiles start below the four control rows at offsets 72, 104, 136 and 168.
      int rosterTop = 201;
      button(p, x, y + 168, 115, showRoster ? "Show tiles" : "Show people",
             () -> { showRoster = !showRoster; toolScroll = 0; }, false);
      button(p, x + 119, y + 168, 195,
             calls.autoWatch() ? "Auto-watch shares · on"
                               : "Auto-watch shares · off",
             calls::toggleAutoWatch, calls.autoWatch());
      List<SendenCalls.Peer> roster = calls.peers();
      // Tiles need tile mode and at least one peer; otherwise every camera stream is marked
      // invisible, since none are drawn.
      boolean tiles = !showRoster && !roster.isEmpty();
      if (tiles) drawTiles(p, calls, roster, x, y + rosterTop, w,
                           h - rosterTop);
      else hideCameras();
      // With no peer objects, the plain participant names are shown instead.
      if (roster.isEmpty())
        clipped(p, String.join(", ", calls.participants()), x, y + rosterTop, w, 0xFFAAAAAA);
      int count = Math.max(0, (int) ((h - rosterTop - 6) / 30));
      // Only the list clamps toolScroll here; in tile mode it is a page index that drawTiles sets
      // from the layout.
      if (!tiles) {
      toolScroll = clamp(toolScroll, 0, Math.max(0, roster.size() - count));
      }
      for (int i = toolScroll; !tiles &&
              i < Math.min(roster.size(), toolScroll + count);
           i++) {
        SendenCalls.Peer peer = roster.get(i);
        float at = y + rosterTop + (i - toolScroll) * 30;
        String name = peer.name + (peer.self ? " (you)" : "") +
                      calls.voiceState(peer);
        String sid = calls.shareFor(peer.id);
        boolean watching = calls.watchingPeer(peer.id);
        // The watch button appears when the peer has a share id or is being watched; a click
        // passes "" to stop or the share id to start.
        if (!sid.isEmpty() || watching) {
          button(p, x + w - 172, at, 85, watching ? "Stop viewing"
                                                  : "Watch share",
                 () -> calls.watch(watching ? "" : sid), watching);
        }
        // The name gives up 87 px for the mute button, or 176 px when the watch button is there
        // too; rows for self reserve the 87 px as well.
        clipped(p, name, x, at,
                w - (sid.isEmpty() && !watching ? 87 : 176),
                calls.speaking(peer.id) ? theme.accent : 0xFFFFFFFF);
        if (!peer.self) {
          button(p, x + w - 83, at, 83,
                 calls.peerMuted(peer.id) ? "Hear peer" : "Mute peer",
                 () -> calls.peerMute(peer.id),
                 calls.peerMuted(peer.id));
        }
      }
      // Deafened counts as muted here, so the button unmutes while deafened; because the second
      // argument is always false, this button also clears deafen.
      if (calls.canSpeak()) {
        button(p, x, y + 104, 90,
               calls.muted() || calls.deafened() ? "Unmute" : "Mute",
               () -> calls.controls(
                   !(calls.muted() || calls.deafened()),
                   false),
               calls.muted() || calls.deafened());
      }
      button(p, x + 94, y + 104, 98,
             calls.deafened() ? "Undeafen" : "Deafen",
             () -> calls.controls(
                 calls.muted(), !calls.deafened()),
             calls.deafened());
    } else if (inbox.target != null && inbox.target.allows(13) &&
            (inbox.target.scope != SendenChat.Scope.CHANNEL ||
             inbox.target.voice)) {
      // The start prompt is shown only for a target that passes allows(13) and is either not a
      // channel or a voice channel.
      clipped(p, inbox.target.name, x, promptY, w, 0xFFFFFFFF);
      button(p, x, promptY + 29, 100, "Start / join",
             () -> calls.start(inbox.target), true);
    } else
      clipped(p, "Select a DM, group, or voice channel", x, promptY, w,
              0xFFAAAAAA);
  }
/**
 * Marks no camera stream as visible, and does nothing when there is no calls object.
 */
private void hideCameras() {
    if (inbox.calls != null) inbox.calls.visibleCameras(Collections.emptySet());
}
/**
 * Each peer gets a camera tile, plus a screen tile when shareFor returns a non-empty id; both map
 * the tile key to the peer and to its stream id.
 */
private void drawTiles(UiFrame p, SendenCalls calls,
      List<SendenCalls.Peer> roster, float x, float y, float w, float h) {
    // One camera tile per peer, plus a screen tile for each active share
    Map<String, SendenCalls.Peer> peers = new LinkedHashMap<>();
    Map<String, String> tracks = new LinkedHashMap<>();
    for (SendenCalls.Peer peer : roster) {
      String key = "cam:" + peer.id; peers.put(key, peer); tracks.put(key, calls.cameraFor(peer));
      String screen = calls.shareFor(peer.id);
      if (!screen.isEmpty()) { key = "screen:" + peer.id; peers.put(key, peer); tracks.put(key, screen); }
    }
    // Pins and focus for tiles that are gone, such as after a peer leaves, are dropped before the
    // layout is built.
    pinnedTiles.retainAll(peers.keySet());
    if (!peers.containsKey(focusedTile)) focusedTile = "";
    List<String> stage = focusedTile.isEmpty() ? new ArrayList<>(peers.keySet()) : Collections.singletonList(focusedTile);
    // The video-only filter is ignored when no staged tile has a stream, so the stage is never
    // emptied by it.
    if (hideNonVideo && focusedTile.isEmpty()) {
      List<String> video = new ArrayList<>();
      for (String key : stage) if (!tracks.get(key).isEmpty()) video.add(key);
      if (!video.isEmpty()) stage = video;
    }
    // toolScroll goes in as the requested page with 24 px kept for the pager, and the layout's
    // page comes back, so Prev and Next step from the page actually shown.
    CallTileLayout layout = new CallTileLayout(stage, pinnedTiles, toolScroll, w, Math.max(0, h - 24));
    toolScroll = layout.page; Set<String> visible = new LinkedHashSet<>();
    for (CallTileLayout.Cell c : layout.cells) {
      SendenCalls.Peer peer = peers.get(c.key); String sid = tracks.get(c.key); boolean screen = c.key.startsWith("screen:");
      // A stream counts as visible if its id is non-empty and it is a camera, or a screen this
      // tile is watching; only streams on the current page reach visibleCameras.
      boolean pinned = pinnedTiles.contains(c.key); if (!sid.isEmpty() && (!screen || calls.tileWatching(sid))) visible.add(sid);
      VideoFrame frame = visible.contains(sid) ? calls.cameraFrame(sid) : null;
      float left = x + c.x; float top = y + c.y;
      p.canvas.rounded(left, top, c.w, c.h, 3, calls.speaking(peer.id) ? theme.accent : theme.border);
      p.canvas.rect(left + 2, top + 2, c.w - 4, c.h - 4, 0xFF17202A);
      if (frame != null) {
        // Scales to fit inside the 2 px border while keeping the aspect ratio; e.g. a 204×119 cell
        // and a 1280×720 frame give fit 0.15625 and a centred 200×112.5 image.
        float fit = Math.min((c.w - 4) / frame.image.getWidth(),
                             (c.h - 4) / frame.image.getHeight());
        float fw = fit * frame.image.getWidth();
        float fh = fit * frame.image.getHeight();
        p.canvas.thumbnail(frame.image, left + (c.w - fw) / 2,
                           top + (c.h - fh) / 2, fw, fh);
      }
      else if (!screen && sid.isEmpty() && c.h >= 64) {
        // An avatar is drawn only for a camera tile with no stream that is at least 64 px tall;
        // e.g. c.h = 80 gives a 38 px side.
        float side = Math.min(58, c.h - 42);
        portrait(p, peer.avatarHash, peer.name,
                 left + (c.w - side) / 2,
                 top + (c.h - side) / 2, side);
      }
      else clipped(p, screen ? "Watch share" : sid.isEmpty() ? "Camera off" : "Connecting…", left + 6,
                   top + c.h / 2 - 7, c.w - 12, 0xFFAAAAAA);
      p.canvas.rect(left + 2, top + c.h - 19, c.w - 4, 17, 0xCB10151B);
      String label = (screen ? "Screen · " : "") + peer.name +
                     (peer.self ? " (you)" : "") + calls.voiceState(peer);
      clipped(p, label, left + 5, top + c.h - 18, c.w - 10, 0xFFFFFFFF);
      // Focus control is shown only on tiles at least 95 px wide; clicking it on the focused tile
      // clears focus, and the page resets either way.
      if (c.w >= 95) { String focusLabel = focusedTile.equals(c.key) ? "Back" : "Focus";
        p.canvas.rect(left + 2, top + 2, 44, 18, 0xCB10151B); clipped(p, focusLabel, left + 5, top + 3, 41, 0xFFFFFFFF);
        hit(left, top, 46, 21, () -> { focusedTile = focusedTile.equals(c.key) ? "" : c.key; toolScroll = 0; }); }
      String pinLabel = pinned ? "Unpin" : "Pin"; p.canvas.rect(left + c.w - 43, top + 2, 41, 18, 0xCB10151B);
      clipped(p, pinLabel, left + c.w - 39, top + 3, 38, 0xFFFFFFFF);
      // remove returns false when the key was not pinned, and the key is then added, so one click
      // toggles the pin.
      hit(left + c.w - 43, top, 43, 21, () -> { if (!pinnedTiles.remove(c.key)) pinnedTiles.add(c.key); toolScroll = 0; });
      // The area under the top control strip toggles whether this screen share is watched.
      if (screen) hit(left, top + 21, c.w, c.h - 21, () -> calls.toggleScreenTile(sid));
    }
    calls.visibleCameras(visible);
    // The pager appears only with more than one page; the label is 1-based, and Prev and Next stay
    // within 0 and pages − 1.
    if (layout.pages > 1) { float at = y + h - 26;
      button(p, x, at, 48, "Prev", () -> toolScroll = Math.max(0, toolScroll - 1), false);
      clipped(p, (layout.page + 1) + " / " + layout.pages, x + 52, at + 4, 68, 0xFFFFFFFF);
      button(p, x + 124, at, 48, "Next", () -> toolScroll = Math.min(layout.pages - 1, toolScroll + 1), false); }
}

}
