/*
 * Runs the account-settings screens of a panel. The Page value decides what draw renders, and go()
 * switches pages. Each switch clears per-page state and increments generation, so async callbacks
 * from the old page stop writing notices. Network work goes through request(), which allows only
 * one job at a time through busy and zeroes copied password arrays when done. Profile fields are
 * saved on blur and held in submitted until the matching reply arrives. GIF browsing uses its own
 * gifRequest counter so that only the newest load fills the list.
 */
package neutron.core.features.senden;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenSession;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.spi.port.TextClipboard;

/** Account, profile, settings and image pages for the Senden panel. */
final class SendenAccountPanel {
	/**
	 * Each constant carries the title that draw renders at the top of the page.
	 */
	private enum Page { HOME("My Account"), PROFILE("Profile"), IMAGES("Avatar and banner"),
		EMAIL("Email"), PASSWORD("Change password"), DELETE("Delete account"),
		COLOUR("Profile colour"), GIF("Choose a GIF");

		final String title;

		Page(String title) { this.title = title; }
	}

	private final SendenPanel panel;
	private final SendenInbox inbox;
	/**
	 * current, replacement and confirmation hold passwords; clearSecrets empties them on every
	 * page change and right after they are copied for a request.
	 */
	private final TextBuffer name, bio, colour, email, current, replacement, confirmation, search;
	/**
	 * Maps a profile key to the value sent in a save that has no reply yet; go() prefers these
	 * values when refilling the profile page.
	 */
	private final Map<String, String> submitted = new HashMap<>();
	private Page page = Page.HOME;
	private boolean busy, consent, open;
	/**
	 * System.nanoTime deadline of the delete confirmation window; 0 means the window is not armed.
	 */
	private long confirmUntil;
	/**
	 * Callbacks capture generation and drop their results once it changes; offset is the first
	 * visible row of the blocker or GIF list.
	 */
	private int generation, gifRequest, offset;
	private String notice = "", collection = "";
	private List<String> blockers = Collections.emptyList();
	private List<Map<?, ?>> options = Collections.emptyList();
	/**
	 * The profile image kind that a GIF choice will replace, set by the "Choose GIF" button.
	 */
	private SendenAttachment.ProfileImage image;
	/**
	 * collections is true when options holds the list of saved collections rather than GIFs.
	 */
	private boolean collections, moreGifs, loadingGifs;
	private int gifPage;
	private String lastQuery = "";
	/**
	 * nanoTime at which a debounced search fires; 0 means no search is scheduled.
	 */
	private long searchAt;

	SendenAccountPanel(SendenPanel panel, SendenInbox inbox, TextClipboard clipboard) {
		this.panel = panel;
		this.inbox = inbox;
		// The limits are 16 characters for the display name, 500 for the bio, and 7 for the
		// colour, which is '#' plus six hex digits.
		name = new TextBuffer("", 16, false, clipboard);
		bio = new TextBuffer("", 500, false, clipboard, true);
		colour = new TextBuffer("", 7, false, clipboard);
		email = new TextBuffer("", 320, false, clipboard);
		current = new TextBuffer("", 1024, true, clipboard);
		replacement = new TextBuffer("", 1024, true, clipboard);
		confirmation = new TextBuffer("", 1024, true, clipboard);
		search = new TextBuffer("", 256, false, clipboard);
	}

	/**
	 * The open flag gates notices from late callbacks; opening always starts at HOME.
	 */
	void open() { open = true; go(Page.HOME); }

	void close() {
		// Navigating first clears the secrets and increments generation, which invalidates
		// in-flight callbacks before open is dropped.
		go(Page.HOME);
		open = false;
	}

	void editProfile() { go(Page.PROFILE); }

	boolean editingBio(TextBuffer input) { return input == bio; }

	/**
	 * Resets everything that belongs to the previous page (focus, passwords, the email field,
	 * delete consent and timer, blockers, scroll offset and notice) before the new page is set.
	 */
	private void go(Page next) {
		panel.focusField(null);
		clearSecrets();
		email.reset(""); consent = false; confirmUntil = 0L;
		blockers = Collections.emptyList(); offset = 0; notice = "";
		generation++; page = next;
		if (next == Page.PROFILE) {
			Map<?, ?> user = inbox.people.profile(inbox.self);
			// Restore a blurred-but-unsaved field after navigating away.
			name.reset(submitted.getOrDefault("displayName", SendenInbox.string(user, "displayName")));
			bio.reset(submitted.getOrDefault("bio", SendenInbox.string(user, "bio")));
			String selected = submitted.getOrDefault("profileColor", profileColour(user));
			// selected is null while a "Use default colour" save is pending, because save stores
			// null in submitted; the default is shown instead.
			colour.reset(selected == null ? "#416e48" : selected);
		}
		if (next == Page.EMAIL && !busy) {
			// Refresh the account so the current email state is shown.
			SendenSession session = inbox.session();
			// On success the callback may call go(HOME), which increments generation, so this
			// request's notice is never written to the new page.
			request(() -> session.request("GET", "/v1/user/me", null), me -> {
				inbox.people.account(SendenInbox.object(me));
				// A pending deletion suspends the account.
				if (inbox.deletionPending()) { inbox.suspendAccount(); go(Page.HOME); }
			}, "");
		}
	}

	/**
	 * Falls back to the default colour when the stored profile has none.
	 */
	private static String profileColour(Map<?, ?> user) {
		String value = SendenInbox.string(user, "profileColor");
		return value.isEmpty() ? "#416e48" : value;
	}

	/**
	 * HOME closes the account view through the panel; COLOUR returns to PROFILE, GIF returns to
	 * IMAGES, and every other page returns to HOME.
	 */
	void back() {
		if (page == Page.HOME) panel.closeAccount();
		else if (page == Page.COLOUR) go(Page.PROFILE);
		else go(page == Page.GIF ? Page.IMAGES : Page.HOME);
	}

	private void clearSecrets() {
		current.reset(""); replacement.reset(""); confirmation.reset("");
	}

	/**
	 * Tab cycles through the page's fields and any other key acts as submit. For example, on
	 * PASSWORD with focus on current (index 0), shift+tab gives floorMod(-1, 3) = 2, which is
	 * confirmation. If focus is outside the list, the first field is chosen.
	 */
	void key(boolean tab, boolean shift) {
		TextBuffer focus = panel.focusedField();
		if (tab) {
			List<TextBuffer> fields = switch (page) {
				case PROFILE -> Arrays.asList(name, bio, colour); case EMAIL -> Arrays.asList(email, current);
				case PASSWORD -> Arrays.asList(current, replacement, confirmation);
				case DELETE -> Collections.singletonList(current); case GIF -> Collections.singletonList(search);
				default -> Collections.emptyList();
			};
			if (fields.isEmpty()) return;
			int i = fields.indexOf(focus);
			panel.focusField(fields.get(i < 0 ? 0 : Math.floorMod(i + (shift ? -1 : 1), fields.size())));
		} else if (page == Page.PROFILE) {
			// Enter adds a newline only in the bio; in the other profile fields it clears focus.
			if (focus == bio) bio.insert("\n");
			else panel.focusField(null);
		} else if (page == Page.EMAIL) changeEmail();
		else if (page == Page.PASSWORD) changePassword();
		else if (page == Page.GIF) loadGifs(false, "");
	}

	/**
	 * Called when a field loses focus; on PROFILE it saves the field if its value differs from the
	 * pending or stored one.
	 */
	void blur(TextBuffer field) {
		if (page != Page.PROFILE || field == null) return;
		String key, value = field.value();
		if (field == name) key = "displayName";
		else if (field == bio) key = "bio";
		else if (field == colour) {
			key = "profileColor"; value = normalizeColour(value);
			// An invalid colour reverts to the stored colour with a notice and is never saved.
			if (value == null) { colour.reset(profileColour(inbox.people.profile(inbox.self))); notice = "Enter a three- or six-digit hex colour"; return; }
			colour.reset(value);
		}
		else return;
		Map<?, ?> user = inbox.people.profile(inbox.self);
		// A pending value outranks the stored profile, so retyping a value that is already being
		// saved does not send it again.
		String previous = submitted.containsKey(key)
			? submitted.get(key) : field == colour ? profileColour(user) : SendenInbox.string(user, key);
		if (!value.equals(previous)) save(key, value);
	}

	/** Returns the six-digit form of a hex colour, or null when invalid. */
	static String normalizeColour(String value) {
		if (value.matches("#[a-fA-F0-9]{6}")) return value;
		if (!value.matches("#[a-fA-F0-9]{3}")) return null;
		return "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
			+ value.charAt(3) + value.charAt(3);
	}

	/**
	 * If a newer save of the same field replaced the value in submitted before this reply, the
	 * reply is ignored so the newer pending value survives. Otherwise the entry is removed, and
	 * the message is shown only if the same view is still open.
	 */
	private void save(String field, String value) {
		submitted.put(field, value); int request = generation; notice = "Saving…";
		inbox.people.updateProfile(field, value, message -> {
			if (!Objects.equals(submitted.get(field), value)) return;
			submitted.remove(field);
			if (open && generation == request) notice = message;
		});
	}

	void draw(UiFrame frame) {
		// The content column is at most 484 wide and centred, with at least 16 pixels on each
		// side.
		float w = Math.min(484f, frame.bounds.width - 32f), x = (frame.bounds.width - w) / 2f, y = 16f;
		frame.text(UiFont.TITLE, page.title, x, y, -1);
		action(frame, x + w - 64f, y - 2f, 64f, page == Page.HOME ? "Close" : "Back", this::back);
		y += 42f;
		switch (page) {
			case HOME: {
				Map<?, ?> profile = inbox.people.profile(inbox.self);
				panel.portrait(frame, SendenInbox.string(profile, "avatarHash"), SendenInbox.label(profile), x, y, 42f);
				SendenPanel.clipped(frame, SendenInbox.label(profile), x + 53f, y + 1f, w - 53f, -1);
				SendenPanel.clipped(frame, "@" + SendenInbox.string(profile, "username"),
					x + 53f, y + 22f, w - 53f, 0xffaaaaaa);
				y += 57f;
				for (Page next : Arrays.asList(Page.PROFILE, Page.IMAGES, Page.EMAIL, Page.PASSWORD, Page.DELETE)) {
					action(frame, x, y, w, next.title, () -> go(next)); y += 36f;
				}
				break;
			}
			case PROFILE: {
				field(frame, name, "Display name", x, y, w);
				field(frame, bio, "Bio", x, y + 54f, w);
				field(frame, colour, "Profile colour", x, y + 108f, w - 46f);
				String hex = normalizeColour(colour.value());
				// Invalid colour text falls back to the default, so parseInt never sees bad hex.
				int swatch = Integer.parseInt(hex == null ? "416e48" : hex.substring(1), 16);
				frame.canvas.rounded(x + w - 38f, y + 127f, 38f, 27f, 4f, 0xff000000 | swatch);
				// The colour is rewritten in six-digit lowercase form before the COLOUR page
				// parses it, so "#ABC" becomes swatch 0xaabbcc and "#aabbcc".
				panel.hit(x + w - 38f, y + 127f, 38f, 27f, () -> { go(Page.COLOUR); colour.reset(String.format(Locale.ROOT, "#%06x", swatch)); });
				action(frame, x, y + 164f, w, "Use default colour", () -> { colour.reset("#416e48"); save("profileColor", null); });
				action(frame, x, y + 202f, w, "Allow anyone to message me · " + (inbox.people.allowsAnyoneDm ? "On" : "Off"), inbox.people::toggleDmPrivacy);
				// The callback is empty; action() still clears focus before running it.
				action(frame, x, y + 240f, 82f, "Save", () -> {}); break;
			}
			case IMAGES: {
				Map<?, ?> user = inbox.people.profile(inbox.self);
				frame.text(UiFont.LABEL, "Avatar", x, y, -1);
				panel.portrait(frame, SendenInbox.string(user, "avatarHash"), SendenInbox.label(user), x, y + 22f, 48f);
				imageActions(frame, SendenAttachment.ProfileImage.AVATAR, user, x, y + 78f, w);
				frame.text(UiFont.LABEL, "Banner", x, y + 127f, -1);
				panel.profileBanner(frame, user, x, y + 149f, w);
				imageActions(frame, SendenAttachment.ProfileImage.BANNER, user, x, y + 202f, w); break;
			}
			case EMAIL: {
				SendenPeople people = inbox.people;
				SendenPanel.clipped(frame, "Current email · " + (people.emailVerified ? "Verified" : "Unverified"), x, y, w, 0xffaaaaaa);
				SendenPanel.clipped(frame, people.email, x, y + 20f, w, -1);
				// A pending address adds a line and shifts the rest of the page down by 26.
				if (!people.pendingEmail.isEmpty()) {
					SendenPanel.clipped(frame, "Awaiting confirmation · " + people.pendingEmail, x, y + 43f, w, -1); y += 26f;
				}
				field(frame, email, "New email", x, y + 47f, w); field(frame, current, "Current password", x, y + 101f, w);
				y = SendenPanel.wrap(frame, "Open the verification link in your inbox to activate the new email.", x, y + 155f, w, 0xffaaaaaa);
				// Enabled under the same condition that changeEmail checks: a non-blank address
				// and a non-empty password.
				submit(frame, x, y, w, "Change email", !email.value().trim().isEmpty() && !current.value().isEmpty(), this::changeEmail);
				if (!people.emailVerified || !people.pendingEmail.isEmpty()) action(frame, x, y + 32f, w, "Resend verification link", this::resend);
				if (!people.pendingEmail.isEmpty()) action(frame, x, y + 64f, w, "Cancel pending change", this::cancelEmail); break;
			}
			case PASSWORD: {
				field(frame, current, "Current password", x, y, w);
				field(frame, replacement, "New password", x, y + 54f, w);
				field(frame, confirmation, "Confirm new password", x, y + 108f, w);
				action(frame, x, y + 167f, w, "Update password", this::changePassword); break;
			}
			case DELETE: {
				y = SendenPanel.wrap(frame, "Your account is hidden immediately and permanently erased after 90 days. You can sign in and cancel before then.", x, y, w, 0xffaaaaaa);
				field(frame, current, "Current password", x, y + 6f, w);
				y = SendenPanel.wrap(frame, "I understand my messages, files and owned servers are erased for good.", x, y + 65f, w, -1);
				// Toggling consent also disarms the confirmation window, so a fresh double press
				// is needed.
				action(frame, x, y, w, consent ? "Acknowledged" : "Acknowledge permanent erasure", () -> { consent = !consent; confirmUntil = 0L; });
				long remaining = confirmUntil - System.nanoTime();
				// The countdown rounds seconds up: 4.2 s left gives 1 + 4_199_999_999 / 1e9 = 5,
				// and 1 ns left gives 1.
				submit(frame, x, y + 34f, w, remaining > 0L ? "Yes, delete my account (" + (1L + (remaining - 1L) / 1_000_000_000L) + ")" : "Delete account",
					consent && !current.value().isEmpty(), this::delete);
				if (!blockers.isEmpty()) {
					y += 70f; SendenPanel.clipped(frame, "Hand these over or delete them first", x, y, w, -1);
					// The blocker list shows as many 19-pixel rows as fit, at least one; with 10
					// blockers and 4 rows, offset is clamped to at most 6.
					int rows = Math.max(1, (int)((frame.bounds.height - y - 58f) / 19f));
					offset = Math.min(offset, Math.max(0, blockers.size() - rows));
					for (int i = offset; i < Math.min(offset + rows, blockers.size()); i++) {
						SendenPanel.clipped(frame, blockers.get(i), x, y += 19f, w, 0xffaaaaaa);
					}
				}
				break;
			}
			case COLOUR: {
				// Assumes the colour is '#' plus six hex digits; the swatch click resets it to
				// exactly that form before opening this page.
				int rgb = Integer.parseInt(colour.value().substring(1), 16);
				frame.canvas.rounded(x, y, w, 44f, 4f, 0xff000000 | rgb);
				String[] channels = {"Red", "Green", "Blue"};
				for (int i = 0; i < channels.length; i++) {
					// shift picks the channel (16 for red, 8 for green, 0 for blue), and mask
					// isolates that channel's byte.
					int shift = 16 - i * 8, mask = 0xff << shift;
					y += i == 0 ? 56f : 48f;
					frame.text(UiFont.LABEL, channels[i] + " · " + ((rgb >>> shift) & 0xff), x, y, -1);
					for (int sample = 0; sample < 32; sample++) {
						// 32 samples span 0..255; sample 16 gives 16 * 255 / 31 = 131. The other
						// channels keep their current values, so each strip previews the result.
						int shade = (sample * 255 / 31) << shift;
						frame.canvas.rect(x + sample * w / 32f, y + 20f, w / 32f + 1f, 15f,
							0xff000000 | (rgb & ~mask) | shade);
					}
					frame.canvas.rect(x + (w - 2f) * ((rgb >>> shift) & 0xff) / 255f, y + 18f, 2f, 19f, -1);
					panel.hit(x, y + 16f, w, 24f, () -> {
						// The pointer's x position maps onto 0..255, clamped; a click a quarter of
						// the way across gives round(63.75) = 64.
						int value = Math.max(0, Math.min(255, Math.round(255f * (panel.pointerX() - x) / w)));
						colour.reset(String.format(Locale.ROOT, "#%06x", (rgb & ~mask) | (value << shift)));
					});
				}
				action(frame, x, y + 51f, w, "Use " + colour.value(), () -> {
					// go(PROFILE) refills the colour from submitted or the profile, so the chosen
					// value is kept in a local and restored after it.
					String chosen = colour.value(); go(Page.PROFILE); colour.reset(chosen); save("profileColor", chosen);
				}); break;
			}
			case GIF: {
				drawGifs(frame, x, y, w); break;
			}
		}
		// The footer shows "Working…" while busy, then any page notice, then the inbox status.
		SendenPanel.clipped(frame, busy ? "Working…" : notice.isEmpty() ? inbox.status : notice,
			x, frame.bounds.height - 25f, w, 0xffaaaaaa);
	}

	private void field(UiFrame frame, TextBuffer buffer, String label, float x, float y, float w) {
		frame.text(UiFont.LABEL, label, x, y, -1);
		// The last argument masks the three password buffers.
		panel.field(frame, buffer, label, x, y + 19f, w,
			buffer == current || buffer == replacement || buffer == confirmation);
	}

	private void action(UiFrame frame, float x, float y, float w, String label, Runnable action) {
		// Every button clears focus before running its action.
		panel.button(frame, x, y, w, label, () -> { panel.focusField(null); action.run(); }, false);
	}

	private void submit(UiFrame frame, float x, float y, float w, String label, boolean enabled, Runnable callback) {
		// A disabled button is drawn as grey text with no hit area.
		if (enabled && !busy) action(frame, x, y, w, label, callback);
		else frame.centeredText(UiFont.LABEL, label, new PixelRect(x, y, w, 26f), 0xffaaaaaa);
	}

	/**
	 * Allows a single job at a time. It captures generation so that success and failure notices
	 * appear only on the same view while the panel is open. A FormException also supplies the
	 * blocker list shown on the delete page. The final two callbacks clear busy and zero every
	 * secret array.
	 */
	private void request(SendenInbox.Task<Object> work, Consumer<Object> done, String success, char[]... secrets) {
		if (busy) return;
		busy = true; int request = generation; notice = "";
		inbox.accountJob(work, result -> { done.accept(result); if (open && generation == request) notice = success; },
			failure -> { if (open && generation == request) {
				notice = failure instanceof SendenAttachment.ImageSelectionException ? failure.getMessage() : SendenPeople.formError(failure);
				if (failure instanceof SendenSession.FormException) blockers = ((SendenSession.FormException)failure).blockers;
			} },
			() -> busy = false,
			() -> { for (char[] secret : secrets) Arrays.fill(secret, '\0'); });
	}

	private void changeEmail() {
		String address = email.value().trim();
		if (busy || address.isEmpty() || current.value().isEmpty()) return;
		// The password is copied to a char array and the buffers are cleared before the call, so
		// only the array holds it until request zeroes it.
		SendenSession session = inbox.session(); char[] password = current.value().toCharArray(); clearSecrets();
		int request = generation;
		request(() -> session.changeEmail(address, password), ignored -> {
			inbox.people.pendingEmail = address;
			// The field is cleared only if the page is unchanged and the user has not typed a
			// different address meanwhile.
			if (generation == request && email.value().trim().equals(address)) email.reset("");
		}, "Verification link sent to " + address, password);
	}

	private void resend() {
		SendenSession session = inbox.session();
		request(() -> session.submitForm("/v1/auth/resendVerification", null), ignored -> {}, "Verification link sent");
	}

	private void cancelEmail() {
		SendenSession session = inbox.session();
		request(() -> session.request("DELETE", "/v1/auth/pendingEmail", null), ignored -> inbox.people.pendingEmail = "", "Pending change cancelled");
	}

	private void changePassword() {
		if (busy) return;
		// Client-only comparison: clear every copied secret on mismatch.
		if (!replacement.value().equals(confirmation.value())) {
			notice = "New passwords do not match";
			clearSecrets();
			return;
		}
		// Both passwords are copied and the buffers cleared before the request; request zeroes
		// both arrays afterwards.
		SendenSession session = inbox.session(); char[] password = current.value().toCharArray(), next = replacement.value().toCharArray(); clearSecrets();
		request(() -> session.changePassword(password, next), ignored -> {}, "Password updated", password, next);
	}

	private void delete() {
		if (busy || !consent || current.value().isEmpty()) return;
		long now = System.nanoTime();
		// The first press arms a five-second confirmation window; a second press inside it deletes.
		if (confirmUntil == 0L || confirmUntil - now <= 0L) { confirmUntil = now + 5_000_000_000L; return; }
		// Disarming the window here means a later press must arm it again.
		confirmUntil = 0L;
		// Stale blockers from an earlier failed attempt are dropped before the new attempt.
		SendenSession session = inbox.session(); char[] password = current.value().toCharArray(); clearSecrets(); blockers = Collections.emptyList();
		request(() -> { Object scheduled = session.scheduleDeletion(password);
			// A reply without a purge date counts as a failure, so the account is never suspended
			// without a date to show.
			if (SendenInbox.string(SendenInbox.object(scheduled), "deletionPurgeAt").isEmpty())
				throw new IOException("Missing deletion date");
			return scheduled; }, result -> {
			inbox.people.purgeAt = SendenInbox.string(SendenInbox.object(result), "deletionPurgeAt");
			inbox.suspendAccount();
			go(Page.HOME);
		}, "", password);
	}

	/** Renders only the recovery state, without settings that must wait for activation. */
	void drawPending(UiFrame frame, Runnable logout) {
		// Shown instead of the normal pages while a deletion is pending; it offers only cancel and
		// log out.
		float w = Math.min(484f, frame.bounds.width - 32f), x = (frame.bounds.width - w) / 2f, y = 24f;
		frame.text(UiFont.TITLE, "Account scheduled for deletion", x, y, -1);
		y = SendenPanel.wrap(frame, "Your account is hidden and will be permanently erased on " + inbox.people.purgeAt, x, y + 45f, w, -1);
		y = SendenPanel.wrap(frame, "Cancelling restores your profile, messages, files, servers and custom emojis.", x, y + 12f, w, 0xffaaaaaa);
		action(frame, x, y + 14f, w, "Cancel deletion", () -> { SendenSession session = inbox.session();
			// A failed cancel still counts when the latest account no longer has a deletion date.
			request(() -> { try { session.request("DELETE", "/v1/user/me/deletion", null); }
				catch (SendenSession.StatusException failure) {
					// On a status error, the account is fetched again; an account with an id and
					// no purge date means the cancellation already took effect.
					Map<?, ?> latest = SendenInbox.object(session.request("GET", "/v1/user/me", null));
					if (latest.containsKey("id") && SendenInbox.string(latest, "deletionPurgeAt").isEmpty()) return latest;
					throw failure; }
				// After a successful delete, the latest account is fetched so the shared state
				// reflects the cancellation.
				return session.request("GET", "/v1/user/me", null); }, me -> {
				inbox.people.account(SendenInbox.object(me));
				// The account is reactivated only when the refreshed account no longer reports a
				// pending deletion.
				if (!inbox.deletionPending()) { inbox.activateAccount(); go(Page.HOME); }
			}, "");
		});
		action(frame, x, y + 50f, w, "Log out", logout);
		SendenPanel.clipped(frame, busy ? "Working…" : notice, x, y + 88f, w, 0xffaaaaaa);
	}

	private void imageActions(UiFrame frame, SendenAttachment.ProfileImage kind, Map<?, ?> user, float x, float y, float w) {
		// The row is split into three cells; "Remove" appears only when the user has a stored hash
		// for this image kind.
		float cell = w / 3f;
		action(frame, x, y, cell - 4f, "Upload image", () -> {
			if (busy) return;
			int request = generation;
			// A picked file is discarded if the panel closed or the page changed while the picker
			// was open.
			panel.chooseIcon(file -> {
				if (open && generation == request) upload(kind, file, null);
			}, () -> { if (open && generation == request) notice = "Image picker unavailable"; });
		});
		// The target image kind is recorded before switching pages, then the search is cleared and
		// the feed loaded.
		action(frame, x + cell, y, cell - 4f, "Choose GIF", () -> { image = kind; go(Page.GIF); search.reset(""); loadGifs(false, ""); });
		if (!SendenInbox.string(user, kind.field + "Hash").isEmpty())
			action(frame, x + 2f * cell, y, cell, "Remove", () -> { SendenSession session = inbox.session();
				request(() -> session.request("DELETE", kind.route(), null), ignored -> imageHash(kind, null), "Image removed"); });
	}

	/**
	 * Patches the cached own profile with the new hash, which is null after a removal.
	 */
	private void imageHash(SendenAttachment.ProfileImage kind, Object hash) {
		Map<String, Object> patch = new HashMap<>(); patch.put("id", inbox.self);
		patch.put(kind.field + "Hash", hash); inbox.people.remember(patch);
	}

	/**
	 * Either a file or a GIF id is passed; the other one is null.
	 */
	private void upload(SendenAttachment.ProfileImage kind, Path file, String id) {
		SendenSession session = inbox.session();
		request(() -> SendenAttachment.profileImage(session, kind, file, id),
			result -> imageHash(kind, SendenInbox.object(result).get(kind.field + "Hash")), "Image updated");
	}

	/**
	 * Restarts the GIF list. lastQuery is synced and searchAt zeroed so the debounce does not fire
	 * again. The ++gifRequest makes any older load stale. list loads the collections, a non-empty
	 * selected loads that collection, and otherwise page 1 of the search is fetched.
	 */
	private void loadGifs(boolean list, String selected) {
		lastQuery = search.value(); searchAt = 0L; moreGifs = false; gifPage = 1; collections = list; collection = selected;
		offset = 0; options = Collections.emptyList(); int request = ++gifRequest, view = generation;
		Consumer<List<Map<?, ?>>> loaded = rows -> { if (generation == view && gifRequest == request) options = rows; };
		loadingGifs = false;
		if (list) inbox.gifCollections(loaded);
		else if (!selected.isEmpty()) inbox.savedGifs(selected, loaded);
		else fetchGifPage(1);
	}

	private void fetchGifPage(int number) {
		SendenSession session = inbox.session(); String query = search.value().trim();
		int request = ++gifRequest, view = generation; loadingGifs = true;
		// Requests 50 items per page; the callback ignores replies once a newer GIF request or
		// page change has happened.
		inbox.job(() -> SendenInbox.object(session.searchGifs(query, number, 50)), page -> {
			if (request != gifRequest || view != generation) return;
			options = SendenInbox.rows(page.get("items")); gifPage = number;
			// Next is offered only for the unfiltered feed. With a total, page 1 of 75 gives 50 <
			// 75, which is true, and page 2 gives 100 < 75, which is false. Without a total, it
			// checks for exactly 50 rows.
			moreGifs = query.isEmpty() && !options.isEmpty() && (page.get("total") instanceof Number
				? 50L * number < ((Number)page.get("total")).longValue() : options.size() == 50);
			offset = 0;
		}, failure -> { if (view == generation && request == gifRequest) notice = SendenPeople.formError(failure); },
			() -> { if (request == gifRequest) loadingGifs = false; });
	}

	private void drawGifs(UiFrame frame, float x, float y, float w) {
		// Debounce typing: search 300 ms after the query last changed.
		if (!search.value().equals(lastQuery)) { lastQuery = search.value(); searchAt = System.nanoTime() + 300_000_000L; }
		if (searchAt != 0L && searchAt - System.nanoTime() <= 0L) loadGifs(false, "");
		panel.field(frame, search, "Search GIFs", x, y, w - 80f, false);
		action(frame, x + w - 76f, y, 76f, "Search", () -> loadGifs(false, "")); action(frame, x, y + 36f, w,
			collections || !collection.isEmpty() ? "GIF feed" : "Saved GIFs", () -> loadGifs(!collections && collection.isEmpty(), "")); y += 76f;
		// When paging buttons exist, 34 extra pixels are reserved at the bottom; each row is 49
		// pixels tall.
		boolean pager = moreGifs || gifPage > 1; int rows = Math.max(1, (int)((frame.bounds.height - y - (pager ? 66 : 32)) / 49f));
		if (options.isEmpty()) SendenPanel.clipped(frame, loadingGifs ? "Loading…" : "No GIFs found", x, y, w, 0xffaaaaaa);
		if (pager) {
			float bottom = frame.bounds.height - 60f;
			if (gifPage > 1) action(frame, x, bottom, 90f, "Previous", () -> fetchGifPage(gifPage - 1));
			if (moreGifs) action(frame, x + w - 90f, bottom, 90f, "Next", () -> fetchGifPage(gifPage + 1));
		}
		offset = Math.min(offset, Math.max(0, options.size() - rows));
		for (int i = offset; i < Math.min(offset + rows, options.size()); i++, y += 49f) {
			Map<?, ?> item = options.get(i); String id = SendenInbox.string(item, "id");
			if (collections) action(frame, x, y, w, SendenInbox.label(item), () -> loadGifs(false, id));
			else if (SendenMedia.ID.matcher(id).matches()) {
				panel.thumbnail(frame, id, true, x, y, 62f, 44f);
				action(frame, x + 70f, y + 8f, w - 70f, SendenInbox.label(item).isEmpty() ? "Use GIF" : SendenInbox.label(item), () -> {
					// go(IMAGES) runs first, so upload captures the new generation and its notice
					// shows on the images page.
					if (!busy) { go(Page.IMAGES); upload(image, null, id); }
				});
			}
		}
	}

	/**
	 * A positive direction scrolls up, bounded at 0; draw clamps the upper end against the list
	 * size.
	 */
	void scroll(int direction) { offset = Math.max(0, offset - direction); }
}
