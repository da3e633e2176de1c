/*
 * Routes keyboard, text, click and scroll input from the host window to whichever layer currently
 * owns it, and draws the panel's text fields, emoji-aware composer, media thumbnails and rich
 * message lines. Open overlays (incoming prompt, account menu, message menu or delete
 * confirmation, link destination, media viewer) take precedence in that order over the active
 * Tool, which in turn decides where keys, scrolls and Enter go. While drawing, controls register
 * clickable rectangles through hit(), and click() and rightClick() later replay them. Pointer
 * positions are converted into unscaled content space by subtracting bounds.x or contentY and
 * dividing by scale, and the caret is converted back the same way.
 */
package neutron.core.features.senden;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import neutron.core.portable.menu.MenuControls;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.port.TextEditor;

public final class SendenPanel {
    /**
     * The single active tool or dialog, with NONE meaning the plain conversation view with the
     * composer; key, Enter and scroll handling all branch on this value.
     */
    private enum Tool { NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE, PEOPLE, PROFILE, ROOM, PINS, MEMBERS, MENTION,
        COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS, PROFILE_EDIT, GROUP_ICON,
        SERVER_CREATE, SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT, VOTING, SUPPORT, DATA, IMPORT,
        DEVICES, CONNECTION, SOUNDS, CALL }
    /**
     * A clickable rectangle in unscaled content coordinates, tested as half-open so a point on the
     * right or bottom edge misses it.
     */
    private static final class Hit { final float x, y, w, h; final Runnable action; Hit(float x, float y, float w, float h, Runnable action) { this.x = x; this.y = y; this.w = w; this.h = h; this.action = action; } }

    private final SendenWindow window;
    private PixelRect bounds = new PixelRect(0, 0, 0, 0);
    private float contentY;
    private UiTheme theme;
    private boolean classic;
    private float scale = 1;
    private float mouseX;
    private float mouseY;
    private Draft composition;
    private final SendenInbox inbox;
    private final SendenAdminPanel adminPanel;
    private final SendenAccountPanel account;
    private final Runnable exit;
    private final TextBuffer email;
    private final TextBuffer password;
    private final TextBuffer query;
    private final TextBuffer key;
    /**
     * Vertical band that hit() clips registered rectangles to; the infinite defaults leave every
     * rectangle unclipped.
     */
    private float hitTop = Float.NEGATIVE_INFINITY;
    private float hitBottom = Float.POSITIVE_INFINITY;
    /**
     * Scanned in registration order by click(), and only the first rectangle containing the point
     * runs its action.
     */
    private final List<Hit> hits = new ArrayList<>();
    private Tool tool = Tool.NONE;
    private SendenFriendPicker friendPicker;
    private final TextBuffer friendUsername;
    private TextBuffer focus;
    private String selected = "";
    private int sidebarScroll;
    private int historyScroll;
    private int toolScroll;
    private float sidebarEnd;
    private float memberStart;
    private int memberScroll;
    private int memberMax;
    private final SendenFileInput fileInput = new SendenFileInput();
    private MediaRef viewer;
    private int galleryIndex;
    private boolean panning;
    private SendenLinks destination;
    private TextEditor.Caret caret;
    private int promptScroll;
    private int pickerSelection;
    private int pickerVisible;
    private final List<SendenEmoji.Entry> pickerItems = new ArrayList<>();
    private final List<Integer> pickerRows = new ArrayList<>();
    private String menuId;
    private String deleting;
    private boolean accountMenu;
    private int railScroll;
    /**
     * Used only by rightClick(), so right clicks never reach the ordinary click rectangles.
     */
    private final List<Hit> messageHits = new ArrayList<>();
    /**
     * Keyed only by message text, so layoutText() clears it whenever the wrap width changes.
     */
    private final Map<String, SendenMessageLayout> lineCache = boundedCache();
    private final Map<String, String> previews = boundedCache();
    private float layoutWidth;
    private long drawNumber;

    /**
     * Each guard returns early, so an open overlay swallows every key except binding 1, which
     * closes it.
     */
    public void key(int binding, boolean control, boolean shift, boolean repeat) {
        if (incomingPrompt()) return;
        if (accountMenu) { if (binding == 1) accountMenu = false; return; }
        if (menuId != null || deleting != null) { if (binding == 1) { menuId = null; deleting = null; } return; }
        if (destination != null) { if (binding == 1) destination = null; return; }
        if (viewer != null) {
            if (binding == 1) viewer = null;
            else if (binding == 203 || binding == 205) showItem(galleryIndex + (binding == 203 ? -1 : 1));
            return;
        }
        // Call shortcuts while a call is active
        if (control && shift && (tool == Tool.CALL || tool == Tool.CONNECTION || tool == Tool.DEVICES)) {
            SendenCalls calls = inbox.calls;
            // The !repeat checks stop a held key from toggling the same control on and off, yet
            // the case still returns, so the repeat reaches nothing else.
            if (calls != null && calls.busy()) switch (binding) {
                case 18: if (!repeat) calls.share(calls.capturing() ? null : inbox.quality); return;
                case 32: if (!repeat) calls.controls(calls.muted(), !calls.deafened()); return;
                case 47: if (!repeat) calls.camera(!calls.cameraRequested()); return;
                case 50: if (!repeat && calls.canSpeak()) calls.controls(!calls.muted() && !calls.deafened(), false); return;
                default: break;
            }
        }
        if (binding == 47 && control && focus == composition.text && tool == Tool.NONE && canAttach()) { desktopInput(false); return; }
        if ((tool == Tool.EMOJI || tool == Tool.REACTION) && !control) {
            // Rebuilding first keeps pickerItems and pickerRows consistent with the current query
            // before the selection index is used.
            rebuildPicker();
            // A first binding 1 only clears a non-empty search; with an empty search it falls
            // through and closes the tool below.
            if (binding == 1 && !query.value().isEmpty()) { query.reset(""); return; }
            if (binding == 28 || binding == 156) { if (!pickerItems.isEmpty()) chooseEmoji(pickerItems.get(pickerSelection).value); return; }
            int step = binding == 205 ? 1 : binding == 203 ? -1
                    : binding == 200 ? -8 : binding == 208 ? 8 : 0;
            if (step != 0 && !pickerItems.isEmpty()) {
                int next = pickerSelection + step;
                // Row jumps of 8 that would leave the list are ignored, while single steps are
                // clamped: with 20 items, 15 plus 8 gives 23 and nothing changes, but 19 plus 1
                // gives 20 and stays at 19.
                if (Math.abs(step) == 8 && (next < 0 || next >= pickerItems.size())) return;
                pickerSelection = clamp(next, 0, pickerItems.size() - 1);
                int row = pickerRows.get(pickerSelection);
                // Keeps the selected row on screen: with pickerVisible 5 and row 9, toolScroll is
                // forced into [5, 9], so a scroll of 2 becomes 5.
                toolScroll = clamp(toolScroll, Math.max(0, row - pickerVisible + 1), row);
                return;
            }
        }
        if (binding == 1) {
            // The inner else belongs to the deletion check, so in profile editing binding 1 exits
            // when a deletion is pending and otherwise steps back inside the account panel.
            if (tool == Tool.PROFILE_EDIT) if (inbox.deletionPending()) exit.run(); else account.back();
            else if (tool == Tool.SERVER_ADMIN) adminPanel.back();
            else if (tool != Tool.NONE) closeTool(); else exit.run();
            return;
        }
        // While a session is still being restored, only binding 1 above has any effect.
        if (!inbox.signedIn() && inbox.restoringSession()) return;
        if (tool == Tool.PROFILE_EDIT && inbox.deletionPending()) return;
        if (tool == Tool.PROFILE_EDIT && (binding == 15 || binding == 28 || binding == 156)) { account.key(binding == 15, shift); return; }
        // Signed out, binding 15 toggles focus between the email and password fields.
        if (binding == 15 && !inbox.signedIn()) { focus = focus == email ? password : email; return; }
        if (binding == 15 && tool == Tool.PEOPLE) { focus = focus == query ? friendUsername : query; return; }
        // The group name field joins the focus cycle only when creating a new group with at least
        // two friends selected.
        if (binding == 15 && friendPicker != null && friendPicker.group == null && friendPicker.selected().size() >= 2) {
            focus = focus == query ? friendPicker.name : query; return;
        }
        // Every binding other than 28 and 156 is passed to the focused buffer, and dropped when
        // nothing has focus.
        if (binding != 28 && binding != 156) { if (focus != null) focus.key(binding, control, shift); return; }
        if (!inbox.signedIn()) {
            // On the email field Enter advances to password; anywhere else it attempts sign-in.
            if (focus == email) focus = password; else signIn();
        } else {
            if (tool == Tool.SERVER_ADMIN) { if (adminPanel.editingDescription(focus)) focus.insert("\n"); return; }
            if (tool == Tool.VAULT) vaultAction(false);
            else if (tool == Tool.KEY) keyAction("import");
            else if (friendPicker != null) confirmFriends();
            else if (tool == Tool.PEOPLE) { if (focus == friendUsername) requestFriend(); }
            else if (tool == Tool.CALL || tool == Tool.PROFILE || tool == Tool.ROOM || tool == Tool.PINS
                    || tool == Tool.MENTION || tool == Tool.MEMBERS);
            else if (tool != Tool.NONE) applyTool();
            else if (shift && focus == composition.text) composition.text.insert("\n"); else submit();
        }
    }

    /**
     * Typing is blocked behind any overlay, and only composer typing with no tool open sends a
     * typing notice.
     */
    public void text(int cp) {
        if (incomingPrompt()) return;
        if (focus != null && viewer == null && destination == null && menuId == null && deleting == null) {
            focus.typeCodePoint(cp);
            if (focus == composition.text && tool == Tool.NONE) inbox.typing();
        }
    }

    public void legacyText(char c) {
        if (incomingPrompt()) return;
        if (focus != null && viewer == null && destination == null && menuId == null && deleting == null) {
            focus.type(c);
            if (focus == composition.text && tool == Tool.NONE) inbox.typing();
        }
    }

    /**
     * Hidden while an overlay covers the fields, so the host does not show a caret under it.
     */
    public TextEditor.Caret caret() { return menuId != null || deleting != null || viewer != null || destination != null ? null : caret; }
    public boolean editing() { return focus != null; }

    public void rightClick(float x, float y) {
        if (!bounds.contains(x, y) || y < contentY) return;
        mouseX = (x - bounds.x) / scale; mouseY = (y - contentY) / scale;
        if (viewer != null || destination != null || deleting != null) return;
        // Clearing the menu before scanning means a right click outside any message simply closes
        // an open menu.
        menuId = null;
        for (Hit row : messageHits)
            if (mouseX >= row.x && mouseX < row.x + row.w && mouseY >= row.y && mouseY < row.y + row.h) {
                row.action.run(); return;
            }
    }

    public void click(float x, float y) {
        // In the profile view a click outside the panel body closes it; otherwise the window gets
        // the press first and consumes it when it returns true.
        if (tool == Tool.PROFILE) { if (!bounds.contains(x, y) || y < contentY) { closeTool(); return; } }
        else if (!bounds.contains(x, y) || window.press(x, y, scale)) return;
        x = (x - bounds.x) / scale; y = (y - contentY) / scale; mouseX = x; mouseY = y;
        // Iterates a copy because an action may change hits, which would otherwise throw
        // ConcurrentModificationException.
        for (Hit r : new ArrayList<>(hits)) if (x >= r.x && y >= r.y && x < r.x + r.w && y < r.y + r.h) { r.action.run(); return; }
        // A click that misses everything in profile editing drops focus, which also blurs the
        // previous field through focusField().
        if (tool == Tool.PROFILE_EDIT) focusField(null);
    }
    void cancelDrag() { panning = false; window.cancel(); }
    public boolean release(float x, float y) { panning = false; return window.release(x, y); }

    public void scroll(float x, float y, int direction) {
        if (incomingPrompt()) return;
        if (!bounds.contains(x, y) || y < contentY) return;
        x = (x - bounds.x) / scale;
        if (deleting != null || menuId != null) return;
        // Positive directions lower each scroll offset, while history grows by 44 units per notch.
        if (destination != null) { promptScroll = Math.max(0, promptScroll - direction); return; }
        if (viewer != null) { zoomBy(direction); return; }
        if (tool == Tool.PROFILE_EDIT) { account.scroll(direction); return; }
        if (tool == Tool.SERVER_ADMIN && x >= sidebarEnd) { adminPanel.scroll(direction); return; }
        if (pickerOpen() || tool == Tool.PROFILE) toolScroll = Math.max(0, toolScroll - direction);
        else if (accountMenu) return;
        else if (x >= memberStart) { memberScroll = clamp(memberScroll - direction, 0, memberMax); if (direction < 0 && memberScroll == memberMax && inbox.hasMoreMembers(inbox.target)) inbox.moreMembers(); }
        else if (sidebarEnd > 0 && x < 48) railScroll = Math.max(0, railScroll - direction);
        else if (x < sidebarEnd) sidebarScroll = Math.max(0, sidebarScroll - direction);
        else if (tool != Tool.NONE) toolScroll = Math.max(0, toolScroll - direction);
        else historyScroll = Math.max(0, historyScroll + 44 * direction);
    }

    void chooseIcon(Consumer<Path> selected, Runnable failed) {
        // Only the first chosen file is used; an empty choice does nothing and a failure's cause
        // is dropped.
        fileInput.chooseImage(files -> { if (!files.isEmpty()) selected.accept(files.get(0)); }, ignored -> failed.run());
    }
    void adminBack() { openTool(Tool.SERVER_MENU); }

    void clearFieldFocus() { focus = null; }

    float pointerX() { return mouseX; }

    void closeAccount() { closeTool(); }

    TextBuffer focusedField() { return focus; }

    void focusField(TextBuffer next) {
        // In profile editing, the field losing focus is blurred so the account panel can react
        // before focus moves.
        if (tool == Tool.PROFILE_EDIT && focus != next) account.blur(focus);
        focus = next;
    }

    void field(UiFrame p, TextBuffer input, String label, float x, float y, float w, boolean secret) {
        // One bullet per code point, so a surrogate pair masks as a single character.
        UnaryOperator<String> display = secret ?
            text -> String.join("", Collections.nCopies(text.codePointCount(0, text.length()), "\u2022"))
            : UnaryOperator.identity();
        // Multi-line description and bio fields show newlines as a return arrow and tabs as spaces
        // so they fit one line.
        if ((tool == Tool.SERVER_ADMIN && adminPanel.editingDescription(input))
                || (tool == Tool.PROFILE_EDIT && account.editingBio(input)))
            display = text -> text.replace('\n', '\u21b5').replace('\t', ' ');
        PixelRect bounds = new PixelRect(x, y, w, 28);
        MenuControls.fieldSurface(p.canvas, theme, classic, bounds, focus == input);
        drawInput(p, input, label, bounds, display);
    }
    /**
     * Ids are read from group 1 and shortcode slugs from group 2, so this relies on the EMOJI
     * pattern having exactly one capturing group.
     */
    private static final Pattern COMPOSER_EMOJI = Pattern.compile(
            SendenMedia.EMOJI.pattern() + "|:([a-z0-9_+-]+):");

    private void drawComposerInput(UiFrame p, PixelRect field, String placeholder) {
        TextBuffer input = composition.text;
        UnaryOperator<String> plain = raw ->
                raw.replace('\n', '\u21b5').replace('\t', ' ');
        String value = input.value();
        Matcher tokens = COMPOSER_EMOJI.matcher(value);
        // With no emoji or shortcode in the text, the field is drawn with plain substitutions
        // only.
        if (!tokens.find()) {
            drawInput(p, input, placeholder, field, plain);
            return;
        }
        Map<Integer, String> images = new LinkedHashMap<>();
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        List<String> replacements = new ArrayList<>();
        do {
            // A token with the caret strictly inside stays raw so it can be edited; continue still
            // evaluates the while condition.
            if (focus == input && tokens.start() < input.caret()
                    && input.caret() < tokens.end()) continue;
            String id = tokens.group(1);
            String slug = tokens.group(2);
            // Custom emoji become an em space that reserves room for the image drawn later;
            // unknown shortcodes return null and stay as typed.
            String display = id == null ? SendenEmoji.SHORTCODES.get(slug) : "\u2003";
            if (display == null) continue;
            if (id != null) images.put(tokens.start(), id);
            starts.add(tokens.start());
            ends.add(tokens.end());
            replacements.add(display);
        } while (tokens.find());
        // Substitutes only tokens that end inside the given prefix: for "hi :smile: x" with the
        // token at 3–10, a 12-character prefix shows "hi " plus the replacement plus " x", while a
        // 6-character prefix stays "hi :sm".
        UnaryOperator<String> display = prefix -> {
            StringBuilder result = new StringBuilder();
            int from = 0;
            for (int i = 0; i < starts.size() && ends.get(i) <= prefix.length();
                    i++) {
                result.append(prefix, from, starts.get(i)).append(replacements.get(i));
                from = ends.get(i);
            }
            return plain.apply(result.append(prefix, from, prefix.length()).toString());
        };
        drawInput(p, input, placeholder, field, display);
        if (images.isEmpty()) return;
        // Text starts 7 units inside the field; when the text before the caret is wider than the
        // field minus 16, images shift left by that excess.
        float offset = field.x + 7;
        if (focus == input) {
            float advance = p.canvas.textWidth(UiFont.BODY.face,
                    UiFont.BODY.size, display.apply(value.substring(0, input.caret())));
            offset -= Math.max(0, advance - (field.width - 16));
        }
        // Clipping to the field's inner area keeps images inside the field, and the finally
        // guarantees the clip is popped even if drawing throws.
        p.canvas.pushClip(field.x + 7, field.y + 3,
                Math.max(0, field.width - 14), field.height - 6);
        try {
            for (Map.Entry<Integer, String> image : images.entrySet()) {
                float x = offset + p.canvas.textWidth(UiFont.BODY.face,
                        UiFont.BODY.size, display.apply(value.substring(0, image.getKey())));
                // Each image sits at the displayed width of the text before it, 14 units square
                // and vertically centred, and is skipped when entirely outside the field.
                if (x + 14 > field.x && x < field.x + field.width)
                    thumbnail(p, image.getValue(), false, x,
                            field.y + (field.height - 14) / 2, 14, 14);
            }
        } finally {
            p.canvas.popClip();
        }
    }

    private void drawInput(UiFrame p, TextBuffer input, String label, PixelRect field,
                           UnaryOperator<String> display) {
        PixelRect cursor = MenuControls.inputText(p, theme, field, display.apply(input.value()),
                label, focus == input ? input : null, display, 1);
        // Converts the caret back from unscaled content space to window space, the inverse of the
        // mapping in click().
        if (cursor != null) caret = new TextEditor.Caret(bounds.x + cursor.x * scale, contentY + cursor.y * scale, cursor.height * scale);
        hit(field.x, field.y, field.width, field.height, () -> focusField(input));
    }
    void button(UiFrame p, float x, float y, float w, String label, Runnable action, boolean selected) {
        MenuControls.action(p, theme, classic, singleLine(label), new PixelRect(x, y, w, 26), selected, mouseX, mouseY); hit(x, y, w, 26, action);
    }
    /**
     * Clips the rectangle to the hitTop–hitBottom band: with hitTop 100, a 28-tall hit at y 90
     * keeps only 100–118, and a fully outside one is dropped.
     */
    void hit(float x, float y, float w, float h, Runnable action) {
        float top = Math.max(hitTop, y), bottom = Math.min(hitBottom, y + h);
        if (top < bottom) hits.add(new Hit(x, top, w, bottom - top, action));
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(value, max)); }
    static void clipped(UiFrame p, String value, float x, float y, float width, int color) {
        // Non-positive widths draw nothing; otherwise the flattened text is ellipsized to fit.
        if (width <= 0) return; p.text(UiFont.BODY, p.ellipsis(UiFont.BODY, singleLine(value), width), x, y, color); }
    private static String singleLine(String value) {
        return SendenInbox.displayText(value).replace('\n', ' ')
                .replace('\r', ' ');
    }
    float thumbnail(UiFrame p, String id, boolean gif, float x, float y, float maxWidth, float height) {
        // Requests the preview at device pixel size; when no image is ready a grey placeholder
        // line is drawn and 18 is returned as its height.
        SendenMedia.Item item = inbox.previews == null ? null : inbox.previews.get(id, gif, maxWidth * scale, height * scale);
        if (item == null || item.thumbnail == null) { clipped(p, gif ? item == null ? "Loading GIF\u2026" : "Image unavailable" : item == null ? ":emoji:" : item.label, x, y, maxWidth, 0xffaaaaaa); return 18; }
        return drawThumbnail(p, item, x, y, maxWidth, height);
    }

    private float drawThumbnail(UiFrame p, SendenMedia.Item item, float x, float y, float w, float h) {
        long time = item.animationTime(drawNumber, System.nanoTime());
        BufferedImage frame = item.thumbnail.frame(time);
        // One factor for both axes keeps the aspect ratio: a 200×100 frame into 50×50 gives 0.25,
        // so it draws 50×25 and returns 25.
        float fit = Math.min(w / frame.getWidth(), h / frame.getHeight());
        // A zero or negative factor draws nothing and reports no height.
        if (fit <= 0) return 0;
        float width = frame.getWidth() * fit, height = frame.getHeight() * fit;
        p.canvas.thumbnail(item.thumbnail.frame(time, width * scale, height * scale),
                x, y, width, height);
        return height;
    }

    private void richLine(UiFrame p, String text, float x, float y, float w) {
        // Mentions are rewritten first so the emoji pass below measures the displayed names rather
        // than the raw ids.
        Matcher mention = SendenMedia.MENTION.matcher(text);
        if (mention.find()) {
            StringBuffer names = new StringBuffer();
            int previous = 0;
            do {
                String id = mention.group(1);
                String label = SendenInbox.label(inbox.people.profile(id));
                String shown = "@" + (label.isEmpty() ? id
                        : SendenAlerts.senderLabel(label));
                // The offset is measured on text already rewritten plus the raw text since the
                // last mention, so earlier replacements shift later underlines correctly.
                String prefix = names + text.substring(previous, mention.start());
                float left = p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                        prefix);
                // Capped to the remaining width; a mention starting past the line end gets no
                // underline and no click target.
                float width = Math.min(w - left, p.canvas.textWidth(UiFont.BODY.face,
                        UiFont.BODY.size, shown));
                if (width > 0) {
                    p.canvas.rect(x + left, y + 16, width, 1,
                            theme.accent);
                    hit(x + left, y, width, 19,
                            () -> profile(id, "", ""));
                }
                // quoteReplacement keeps a dollar sign or backslash in a name from being read as a
                // group reference.
                mention.appendReplacement(names,
                        Matcher.quoteReplacement(shown));
                previous = mention.end();
            } while (mention.find());
            text = mention.appendTail(names).toString();
        }
        Matcher emoji = SendenMedia.EMOJI.matcher(text);
        int start = 0; float limit = x + w;
        // Alternates text runs and emoji, stopping as soon as x reaches the line's right edge.
        while (emoji.find() && x < limit) {
            String run = text.substring(start, emoji.start());
            if (!run.isEmpty()) { clipped(p, run, x, y, limit - x, 0xffffffff); x += p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, run); }
            if (x >= limit) return;
            SendenMedia.Item item = inbox.previews == null ? null : inbox.previews.get(emoji.group(1), false, 18 * scale, 18 * scale);
            // Ready emoji advance 19 units, an 18-unit image plus a gap; missing ones print a grey
            // label and advance by its width.
            if (item != null && item.thumbnail != null) { thumbnail(p, emoji.group(1), false, x, y, Math.min(18, limit - x), 18); x += 19; }
            else { String label = item == null ? ":emoji:" : item.label; clipped(p, label, x, y, limit - x, 0xffaaaaaa); x += p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, label); }
            start = emoji.end();
        }
        // Whatever follows the last emoji is drawn clipped to the remaining width.
        if (start < text.length() && x < limit) clipped(p, text.substring(start), x, y, limit - x, 0xffffffff);
    }

    private void replyLine(UiFrame p, String excerpt, float x, float y, float width) {
        glyph(p, "\uf3e5", x + 7, y + 10, theme.accent);
        clipped(p, excerpt, x + 18, y, width - 18, theme.accent);
    }
    private String mentionName(String id) {
        String label = inbox.people == null ? "" :
                SendenInbox.label(inbox.people.profile(id));
        // Falls back to the raw id when there is no people data or the label is empty.
        return label.isEmpty() ? id : SendenAlerts.senderLabel(label);
    }
    private String preview(String text, boolean markdown) {
        // The prefix keeps markdown and plain previews of the same text from sharing a cache
        // entry.
        String key = (markdown ? "m" : "p") + text;
        return previews.computeIfAbsent(key,
                ignored -> SendenMessageLayout.preview(text, this::mentionName,
                        markdown));
    }
    private SendenMessageLayout layoutText(UiFrame p, String text, float width) {
        // Layouts depend on wrap width, so any width change discards every cached layout before
        // reuse.
        if (width != layoutWidth) { lineCache.clear(); layoutWidth = width; }
        return lineCache.computeIfAbsent(text, value -> new SendenMessageLayout(
                p.canvas, value, width, this::mentionName, true,
                id -> inbox.previews == null ? null
                        : inbox.previews.deletedName(id)));
    }
}
