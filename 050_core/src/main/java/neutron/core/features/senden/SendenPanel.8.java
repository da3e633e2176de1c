/*
 * Draws the tool views of a chat panel: one message's detail, chat key and backup controls, the
 * friend picker for new chats or added members, the friends list, and the emoji, file and GIF
 * pickers. Only one Tool is active at a time. The views share toolScroll, the query buffer, focus
 * and the last mouse position. Each draw method lays rows out top-down by adding fixed heights to
 * a running coordinate, registers click areas through hit and button, and then clamps toolScroll
 * to the content it has just measured. Asynchronous friend and group requests capture
 * optionRequest, so their callbacks do nothing once the value has changed.
 */
package neutron.core.features.senden;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

public final class SendenPanel {

	/**
	 * Identifies the single open tool view; drawPicker branches on EMOJI, REACTION, FILE and GIF,
	 * and openTool and closeTool switch between views.
	 */
	private enum Tool {
		NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE, PEOPLE, PROFILE, ROOM, PINS,
		MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS, PROFILE_EDIT, GROUP_ICON, SERVER_CREATE,
		SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT, VOTING, SUPPORT, DATA, IMPORT,
		DEVICES, CONNECTION, SOUNDS, CALL
	}

	private UiTheme theme;
	private float mouseX, mouseY;
	private Draft composition;
	private final SendenInbox inbox;
	private final TextBuffer query, backupPass, key;
	// Vertical band in which hits are accepted while a scrolled tool view is clipped.
	private float hitTop = Float.NEGATIVE_INFINITY, hitBottom = Float.POSITIVE_INFINITY;
	private Tab tab = Tab.DIRECT;
	private Tool tool = Tool.NONE;
	private SendenFriendPicker friendPicker;
	private SendenPeople.Tab friendsTab = SendenPeople.Tab.ALL;
	private final TextBuffer friendUsername;
	private TextBuffer focus;
	/**
	 * selected is the message id that the link, pin and delete actions in drawMessage act on;
	 * revealedKey is wrapped below the key controls while it is non-empty.
	 */
	private String selected = "", revealedKey = "";
	private int toolScroll;
	/**
	 * reactionEmoji tells the REACTORS view which reaction to list; saveGif carries a GIF id into
	 * COLLECTIONS and is cleared when that view is opened from the Saved GIFs button.
	 */
	private String reactionEmoji = "", saveGif = "";
	/**
	 * Message being replied to; while it is empty, drawMessage shows a fixed "unavailable" excerpt
	 * instead of its content.
	 */
	private Map<?, ?> quoted = Collections.emptyMap();
	/**
	 * Results of the current search; the GIF grid reads each entry's id and label from it.
	 */
	private List<Map<?, ?>> options = Collections.emptyList();
	/**
	 * A positive value moves the Friends header buttons 24 pixels left.
	 */
	private float sidebarEnd;
	/**
	 * Callbacks capture this value when a request starts and act only while it is still unchanged.
	 */
	private int optionRequest;
	// Equals optionRequest while a friend or group request started from the current tool is in flight.
	private int serviceRequest = -1;

	/**
	 * One media item of a message; mime starts as image/gif and picture as true. type() checks
	 * picture first, so picture=false with mime "audio/ogg" gives "Audio", while picture=false
	 * with "image/png" returns the mime string itself.
	 */
	private static final class MediaRef {
		final String id, name; final boolean gif;
		String outboxId, mime = "image/gif", revealKey; long bytes = -1; boolean picture = true;
		int fileIndex;
		boolean visual() { return picture || mime.startsWith("video/"); }
		String type() { return picture ? "Image" : mime.startsWith("video/") ? "Video" : mime.startsWith("audio/") ? "Audio" : mime.startsWith("image/") ? mime : "File"; }
		String icon() { return mime.startsWith("video/") ? "\uf03d" : mime.startsWith("audio/") ? "\uf001" : "\uf15b"; }
		MediaRef(String id, String name, boolean gif) { this.id = id; this.name = name; this.gif = gif; }
	}

	/**
	 * A line in the friends list; rows without a person are gray headings with no click action.
	 */
	private static final class Row {
		final String label; final Runnable action; final String hash; final boolean selected; Map<?, ?> person;
		int indent; String chevron;
		Row(String label, Runnable action, boolean selected) { this(label, action, selected, null); }
		Row(String label, Runnable action, boolean selected, String hash) {
			this.hash = hash; this.label = label; this.action = action; this.selected = selected;
		}
	}

	/**
	 * Shows the selected message with its reply excerpt, body, media, GIF actions, distinct
	 * reactions and per-message actions, inside a clipped area scrolled in 22-pixel steps. The
	 * content height it measures is used to bound toolScroll.
	 */
	private void drawMessage(UiFrame p, float x, float y, float w, float h) {
		Map<?, ?> message = selectedMessage();
		float lineY = y + 45.0f;
		clipped(p, SendenInbox.label(SendenInbox.object(message.get("author"))), x, lineY, w, theme.accent);
		String text = inbox.content(message);
		Matcher gif = SendenMedia.GIF.matcher(text);
		float top = lineY + 25.0f, limit = y + h - 24.0f;
		// The clip height is kept at least 1 so that a very short panel still gives a valid clip
		// rectangle.
		p.canvas.pushClip(x, top, w, Math.max(1.0f, limit - top));
		try {
			// Hits are limited to the visible band while drawing; the finally block restores the
			// unbounded band even if drawing throws.
			hitTop = top;
			hitBottom = limit;
			// Content starts toolScroll steps above the band top, so scrolling moves everything up
			// by 22 pixels per step.
			float next = top - 22.0f * toolScroll;
			if (!SendenInbox.string(message, "replyToId").isEmpty()) {
				String excerpt = quoted.isEmpty() ? "Original message unavailable" : inbox.content(quoted);
				replyLine(p, preview(excerpt, true), x, next, w);
				next += 25.0f;
			}
			SendenMessageLayout body = layoutText(p, caption(text), w);
			paintBody(p, body, x, next);
			next += body.height + 4.0f;
			List<MediaRef> media = mediaRefs(message, text);
			for (MediaRef ref : media) {
				float height = ref.picture ? 120.0f : 48.0f;
				// Tiles outside the band are skipped, but next still advances so the layout below
				// stays the same.
				if (next + height > top && next < limit) mediaTile(p, media, ref, x, next, w, height);
				next += height + 4.0f;
			}
			// The GIF actions appear only when the whole text matches; group(1) is read later, on
			// click, from this same matched matcher.
			if (gif.matches()) {
				button(p, x, next, 94.0f, "Open GIF", () -> confirmLink(text), false);
				button(p, x + 98.0f, next, 92.0f, "Save GIF", () -> {
					saveGif = gif.group(1);
					openTool(Tool.COLLECTIONS);
				}, false);
				next += 30.0f;
			}
			// The LinkedHashSet drops repeated emojis but keeps first-seen order; at most 32
			// reaction buttons are drawn.
			Set<String> reactions = new LinkedHashSet<>();
			for (Map<?, ?> row : SendenInbox.rows(message.get("reactions"))) {
				String emoji = SendenInbox.string(row, "emoji");
				if (emoji.isEmpty() || !reactions.add(emoji)) continue;
				button(p, x, next, w, "Reacted with " + emoji, () -> {
					reactionEmoji = emoji;
					openTool(Tool.REACTORS);
				}, false);
				next += 30.0f;
				if (reactions.size() >= 32) break;
			}
			if (!SendenInbox.string(message, "authorId").isEmpty())
				button(p, x, next, 85.0f, "Profile", () -> profile(SendenInbox.string(message, "authorId"), "", ""), false);
			// Mark unread keeps its x offset even when the Profile button is absent.
			button(p, x + 91.0f, next, 113.0f, "Mark unread", () -> inbox.unread(message, this::closeTool), false);
			next += 30.0f;
			button(p, x, next, 98.0f, "Copy text", () -> copy(inbox.rawContent(message)), false);
			String link = messageLink(inbox.target, selected);
			if (!link.isEmpty()) button(p, x + 103.0f, next, 101.0f, "Copy link", () -> copy(link), false);
			next += 30.0f;
			if (inbox.target.allows(10)) {
				button(p, x, next, 80.0f, message.get("pinnedAt") == null ? "Pin" : "Unpin",
						() -> inbox.pin(selected, message.get("pinnedAt") == null, this::closeTool), false);
			}
			if (SendenReactions.canDelete(inbox.target, message, inbox.self)) {
				button(p, x + 85.0f, next, 100.0f, "Delete", () -> {
					// First press asks for confirmation, the second one deletes.
					if (!"Confirm delete".equals(inbox.status)) {
						inbox.status = "Confirm delete";
						return;
					}
					inbox.delete(selected, this::closeTool);
				}, false);
			}
			// The unscrolled end is next + 22*toolScroll. With limit 500, next 600 and toolScroll
			// 2, (600+30+44-500)/22 rounds up to 8, so 2 stays; content shorter than the band
			// gives a negative value and resets scroll to 0.
			toolScroll = Math.min(toolScroll,
					Math.max(0, (int) Math.ceil((next + 30.0f + 22.0f * toolScroll - limit) / 22.0f)));
		} finally {
			p.canvas.popClip();
			hitTop = Float.NEGATIVE_INFINITY;
			hitBottom = Float.POSITIVE_INFINITY;
		}
	}

	/**
	 * Key management view. A locked or damaged vault shows only the button that opens the vault;
	 * otherwise it offers import, reveal/forget or generate, and a passphrase-based local backup.
	 */
	private void drawKey(UiFrame p, float x, float y, float w, float h) {
		clipped(p, "Chat keys are saved on this device. Share your key privately with the other participants.", x,
				y + 39.0f, w, 0xFFAAAAAA);
		if (inbox.vault() == SendenChat.Vault.LOCKED || inbox.vault() == SendenChat.Vault.DAMAGED) {
			button(p, x, y + 68.0f, 148.0f, "Open chat key vault", () -> openTool(Tool.VAULT), true);
			return;
		}
		field(p, key, "24 words or 64 hex digits", x, y + 68.0f, w, true);
		button(p, x, y + 105.0f, 78.0f, "Import", () -> keyAction("import"), false);
		// Reveal and Forget apply only when the chat is already encrypted; otherwise Generate
		// takes their place.
		if (inbox.encrypted()) {
			button(p, x + 82.0f, y + 105.0f, 72.0f, "Reveal", () -> keyAction("export"), false);
			button(p, x + 158.0f, y + 105.0f, 82.0f, "Forget", () -> keyAction("forget"), false);
		} else {
			button(p, x + 82.0f, y + 105.0f, 85.0f, "Generate", () -> keyAction("generate"), true);
		}
		field(p, backupPass, "Local backup passphrase", x, y + 145.0f, w, true);
		float bx = x;
		for (String action : Arrays.asList("Save", "Restore", "Delete backup")) {
			// Save is skipped for unencrypted chats, and bx advances only for drawn buttons, so
			// Restore then moves to the first slot.
			if (action.equals("Save") && !inbox.encrypted()) continue;
			button(p, bx, y + 178.0f, 101.0f, action, () -> {
				// Deleting a backup needs a confirmation but no passphrase; Save and Restore
				// require a non-empty passphrase.
				if (action.equals("Delete backup") && !confirm(action)) return;
				if (!action.equals("Delete backup") && backupPass.value().isEmpty()) {
					inbox.status = "Enter a backup passphrase";
					return;
				}
				// The passphrase is copied to a char array and the field is reset before backup is
				// called, so the text does not stay in the field whatever the outcome.
				char[] phrase = backupPass.value().toCharArray();
				backupPass.reset("");
				inbox.backup(action, phrase,
						() -> inbox.status = action.equals("Save") ? "Backup saved"
								: action.equals("Restore") ? "Chat key restored" : "Backup deleted");
			}, false);
			bx += 105.0f;
		}
		if (!revealedKey.isEmpty()) wrap(p, revealedKey, x, y + 215.0f, w, -1);
	}

	/**
	 * Picker for starting a chat (group null) or adding members to the current group. The view
	 * closes itself when the target chat changes under it, and it ignores clicks while its own
	 * request is in flight.
	 */
	private void drawFriendPicker(UiFrame p, float x, float y, float w, float h) {
		SendenFriendPicker picker = friendPicker;
		if (picker.group != null && picker.group != inbox.target) {
			closeTool();
			return;
		}
		picker.update(inbox.people, inbox.self);
		boolean busy = serviceRequest == optionRequest;
		int selectedCount = picker.selected().size();
		p.text(UiFont.TITLE, picker.group == null ? "New message" : "Add members", x + 5.0f, y + 3.0f, -1);
		float at = y + 39.0f;
		// The group name field appears only for a new chat with two or more people; if it was
		// focused and then hidden, focus moves back to search.
		if (picker.group == null && selectedCount >= 2) {
			field(p, picker.name, "Group name (optional)", x, at, w, false);
			at += 34.0f;
		} else if (focus == picker.name) {
			focus = query;
		}
		field(p, query, "Search friends", x, at, w, false);
		at += 35.0f;
		if (selectedCount > 0) {
			// Chips use at least half the selection count, rounded up, as columns. For 5 chips at
			// w=300: max(3, 2)=3 columns, so chipMax = 304/3-4 ≈ 97.3 and the chips fill rows of 3
			// then 2.
			int columns = Math.min(selectedCount, Math.max((selectedCount + 1) / 2, (int) (w / 105.0f)));
			float chipMax = (w + 4.0f) / columns - 4.0f, left = x;
			int index = 0;
			for (String id : picker.selected()) {
				String name = singleLine(SendenInbox.label(inbox.people.profile(id)));
				if (index > 0 && index % columns == 0) {
					at += 26.0f;
					left = x;
				}
				float width = Math.min(chipMax, p.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, name) + 32.0f);
				p.canvas.rounded(left, at, width, 22.0f, 6.0f, theme.tile);
				p.textCenteredY(UiFont.LABEL, p.ellipsis(UiFont.LABEL, name, width - 25.0f), left + 6.0f, at + 11.0f, -1);
				glyph(p, "\uf00d", left + width - 10.0f, at + 11.0f, 0xFFAAAAAA);
				// Clicking a chip toggles that person off; this is disabled while busy.
				if (!busy) hit(left, at, width, 22.0f, () -> picker.toggle(id));
				left += width + 4.0f;
				index++;
			}
			at += 29.0f;
		}
		List<Map<?, ?>> matches = picker.matches(query.value());
		if (matches.isEmpty() && !inbox.people.loading())
			clipped(p, picker.emptyHint(!inbox.people.friends.isEmpty()), x + 6.0f, at + 4.0f, w - 12.0f, 0xFFAAAAAA);
		// 55 pixels are kept free at the bottom for the status line and buttons; each match row
		// takes 32.
		int visible = Math.max(0, (int) ((y + h - 55.0f - at) / 32.0f));
		toolScroll = clamp(toolScroll, 0, Math.max(0, matches.size() - visible));
		for (int i = toolScroll; i < Math.min(matches.size(), toolScroll + visible); i++) {
			Map<?, ?> user = matches.get(i);
			String id = SendenInbox.string(user, "id");
			boolean checked = picker.selected().contains(id);
			boolean enabled = !busy && picker.canToggle(id);
			// Checked rows always get a tile background; unchecked rows are highlighted only when
			// they can be toggled and are under the mouse.
			if (checked || enabled && new PixelRect(x, at, w, 30.0f).contains(mouseX, mouseY))
				p.canvas.rounded(x, at, w, 30.0f, 4.0f, checked ? theme.tile : 0x0AFFFFFF);
			personTile(p, user, x + 6.0f, at + 5.0f, 20.0f);
			clipped(p, SendenInbox.label(user), x + 34.0f, at + 6.0f, w - 64.0f, !enabled && !checked ? 0xFFAAAAAA : -1);
			glyph(p, checked ? "\uf14a" : "\uf0c8", x + w - 16.0f, at + 15.0f, checked ? theme.accent : 0xFFAAAAAA);
			if (enabled) hit(x, at, w, 30.0f, () -> picker.toggle(id));
			at += 32.0f;
		}
		float bottom = y + h - 28.0f;
		button(p, x + w - 205.0f, bottom, 83.0f, "Cancel", this::closeTool, false);
		String action = picker.confirmLabel(busy);
		// The confirm button exists only when idle with a selection; otherwise its label is drawn
		// gray and cannot be clicked.
		if (!busy && selectedCount > 0) button(p, x + w - 116.0f, bottom, 116.0f, action, this::confirmFriends, true);
		else p.textCenteredY(UiFont.LABEL, action, x + w - 106.0f, bottom + 13.0f, 0xFFAAAAAA);
		clipped(p, inbox.status, x, bottom - 23.0f, w, 0xFFAAAAAA);
	}

	/**
	 * Repeats are refused while a request from this tool is running, as is a group picker whose
	 * target has changed. A single id creates a DM, more create a GROUP. The finished callback
	 * clears serviceRequest only if no newer request has replaced it.
	 */
	private void confirmFriends() {
		SendenFriendPicker picker = friendPicker;
		if (picker != null && serviceRequest != optionRequest && (picker.group == null || picker.group == inbox.target)) {
			// The selection is refreshed against current people data before the ids are read.
			picker.update(inbox.people, inbox.self);
			List<String> ids = new ArrayList<>(picker.selected());
			if (ids.isEmpty()) return;
			int request = serviceRequest = optionRequest;
			Runnable finished = () -> {
				if (serviceRequest == request) serviceRequest = -1;
			};
			Consumer<String> error = message -> {
				if (request == optionRequest) inbox.status = message;
			};
			inbox.status = "";
			if (picker.group != null) {
				inbox.addMembers(picker.group, picker.addPayload(), () -> {
					if (request == optionRequest) openTool(Tool.MEMBERS);
				}, error, finished);
			} else {
				SendenChat.Scope scope = ids.size() == 1 ? SendenChat.Scope.DM : SendenChat.Scope.GROUP;
				inbox.create(scope, ids, picker.name.value(), room -> {
					if (request == optionRequest) open(room);
				}, error, finished);
			}
		}
	}

	/**
	 * The username is trimmed and lower-cased with the root locale before sending. On success, the
	 * field is cleared only if it still holds the same name, so newer typing is kept.
	 */
	private void requestFriend() {
		String username = friendUsername.value().trim().toLowerCase(Locale.ROOT);
		if (!username.isEmpty() && serviceRequest != optionRequest) {
			int request = serviceRequest = optionRequest;
			inbox.people.request(username, () -> {
				if (request != optionRequest) return;
				if (friendUsername.value().trim().equalsIgnoreCase(username)) friendUsername.reset("");
				inbox.status = "Request sent to " + username;
			}, error -> {
				if (request == optionRequest) inbox.status = error;
			}, () -> {
				if (serviceRequest == request) serviceRequest = -1;
			});
		}
	}

	/**
	 * Friends view with a username request box, one tab per SendenPeople.Tab and a searchable
	 * list; the Pending tab label shows the incoming request count.
	 */
	private void drawFriends(UiFrame p, float x, float y, float w, float h) {
		p.text(UiFont.TITLE, "Friends", x + 5.0f, y + 3.0f, -1);
		float actionsRight = x + w - (sidebarEnd > 0.0f ? 24 : 0);
		button(p, actionsRight - 161.0f, y, 97.0f, "My profile", () -> profile(inbox.self, "", ""), false);
		button(p, actionsRight - 58.0f, y, 58.0f, "Back", this::closeTool, false);
		float at = y + 38.0f;
		field(p, friendUsername, "Enter a username", x, at, w - 105.0f, false);
		button(p, x + w - 101.0f, at, 101.0f, "Add friend", this::requestFriend, false);
		at += 37.0f;
		float left = x;
		int incoming = 0;
		for (Map<?, ?> row : inbox.people.requests) if ("incoming".equals(row.get("direction"))) incoming++;
		for (SendenPeople.Tab tab : SendenPeople.Tab.values()) {
			String label = tab.label;
			if (tab == SendenPeople.Tab.PENDING && incoming > 0) label = label + " (" + incoming + ")";
			// Tabs are at most 115 pixels wide, or a third of the available width if that is
			// smaller.
			float width = Math.min(115.0f, (w - 8.0f) / 3.0f);
			button(p, left, at, width, label, () -> {
				friendsTab = tab;
				toolScroll = 0;
			}, friendsTab == tab);
			left += width + 4.0f;
		}
		at += 34.0f;
		field(p, query, "Search friends", x, at, w, false);
		at += 36.0f;
		List<Map<?, ?>> filtered = inbox.people.filtered(friendsTab, query.value());
		List<Row> rows = new ArrayList<>();
		if (friendsTab == SendenPeople.Tab.PENDING) {
			// Pending requests are grouped under an "Incoming" and an "Outgoing" heading.
			for (String direction : Arrays.asList("incoming", "outgoing")) {
				// Each heading is inserted at the start of its group once the count is known. With
				// two incoming and one outgoing request the rows read: "2 Incoming", a, b, "1
				// Outgoing", c.
				int start = rows.size();
				for (Map<?, ?> row : filtered) if (direction.equals(row.get("direction"))) rows.add(friendRow(row));
				int count = rows.size() - start;
				if (count > 0)
					rows.add(start, new Row(count + ("incoming".equals(direction) ? " Incoming" : " Outgoing"), null, false));
			}
		} else {
			for (Map<?, ?> row : filtered) rows.add(friendRow(row));
		}
		if (rows.isEmpty() && !inbox.people.loading())
			clipped(p, query.value().trim().isEmpty() ? friendsTab.empty : "No matches", x + 6.0f, at + 4.0f, w - 12.0f, 0xFFAAAAAA);
		// Rows are 32 pixels high, with 24 pixels kept for the status line; scroll is clamped so
		// the last row can reach the bottom.
		int visible = Math.max(0, (int) ((y + h - 24.0f - at) / 32.0f));
		toolScroll = clamp(toolScroll, 0, Math.max(0, rows.size() - visible));
		for (int i = toolScroll; i < Math.min(rows.size(), toolScroll + visible); i++) {
			Row row = rows.get(i);
			if (row.person == null) {
				clipped(p, row.label, x + 6.0f, at + 6.0f, w - 12.0f, 0xFFAAAAAA);
			} else {
				if (new PixelRect(x, at, w, 30.0f).contains(mouseX, mouseY)) p.canvas.rounded(x, at, w, 30.0f, 4.0f, 0x0AFFFFFF);
				personTile(p, row.person, x + 6.0f, at + 5.0f, 20.0f);
				clipped(p, row.label, x + 34.0f, at + 6.0f, w - 42.0f, -1);
				hit(x, at, w, 30.0f, row.action);
			}
			at += 32.0f;
		}
		clipped(p, inbox.status, x, y + h - 22.0f, w, 0xFFAAAAAA);
	}

	/**
	 * Builds a clickable person row that opens the profile; a direction is passed only on the
	 * Pending tab, and the friendshipId always.
	 */
	private Row friendRow(Map<?, ?> relation) {
		Map<?, ?> user = inbox.people.user(relation);
		String direction = friendsTab == SendenPeople.Tab.PENDING ? SendenInbox.string(relation, "direction") : "";
		Row row = new Row(SendenInbox.label(user),
				() -> profile(SendenInbox.string(user, "id"), SendenInbox.string(relation, "friendshipId"), direction), false);
		row.person = user;
		return row;
	}

	/**
	 * Draws the emoji and reaction search, the file attachment list, or the GIF search grid, all
	 * driven by the shared query buffer; Attach or Search call applyTool.
	 */
	private void drawPicker(UiFrame p, float x, float y, float w, float h) {
		if (tool == Tool.EMOJI || tool == Tool.REACTION) {
			field(p, query, "Search emoji\u2026", x, y + 34.0f, w, false);
			drawEmojiOptions(p, x, y + 66.0f, w, y + h - 4.0f);
			return;
		}
		String hint = tool == Tool.FILE ? "Local file path" : "Search";
		field(p, query, hint, x, y + 40.0f, w - 72.0f, false);
		button(p, x + w - 68.0f, y + 40.0f, 68.0f, tool == Tool.FILE ? "Attach" : "Search", this::applyTool, true);
		float ry = y + 81.0f;
		if (tool == Tool.FILE) {
			button(p, x, ry, w, "Choose files\u2026", () -> desktopInput(true), true);
			ry += 32.0f;
			// At least one file row counts as visible, and the loop also stops at the bottom edge,
			// so an overflowing list is cut off rather than overlapping.
			int visible = Math.max(1, (int) ((y + h - 22.0f - ry) / 30.0f));
			toolScroll = clamp(toolScroll, 0, Math.max(0, composition.files.size() - visible));
			for (int i = toolScroll; i < composition.files.size(); i++) {
				Path file = composition.files.get(i);
				if (ry + 30.0f > y + h - 22.0f) break;
				button(p, x, ry, w, "Remove " + file.getFileName(), () -> removeFile(composition, file), false);
				ry += 30.0f;
			}
			return;
		}
		if (tool == Tool.GIF) {
			button(p, x, ry, 130.0f, "Saved GIFs", () -> {
				saveGif = "";
				openTool(Tool.COLLECTIONS);
			}, false);
			ry += 32.0f;
			// The grid scrolls by whole rows. With 10 results in 3 columns (4 rows) and 2 visible
			// rows, toolScroll is capped at 2.
			int cols = Math.max(1, (int) (w / 130.0f));
			float cell = w / cols;
			int rows = Math.max(1, (int) ((y + h - ry - 22.0f) / 88.0f));
			toolScroll = clamp(toolScroll, 0, Math.max(0, (options.size() + cols - 1) / cols - rows));
			for (int i = toolScroll * cols; i < Math.min(options.size(), (toolScroll + rows) * cols); i++) {
				Map<?, ?> option = options.get(i);
				String id = SendenInbox.string(option, "id");
				// Entries whose id fails the pattern are skipped, but positions still come from i,
				// so they leave an empty cell.
				if (!SendenMedia.ID.matcher(id).matches()) continue;
				float px = x + i % cols * cell, py = ry + (i / cols - toolScroll) * 88;
				// Choosing a GIF inserts its link into the draft text and closes the picker.
				Runnable insert = () -> {
					composition.text.insert("https://gifli.pictures/gif/" + id);
					closeTool();
				};
				thumbnail(p, id, true, px, py, cell - 5.0f, 58.0f);
				hit(px, py, cell - 4.0f, 58.0f, insert);
				button(p, px, py + 59.0f, cell - 4.0f, SendenInbox.label(option), insert, false);
			}
		}
	}
}
