/*
 * Chat module whose methods the caller runs around each chat operation, getting back a substitute
 * view, scale, background, text or draw origin driven by the registered settings. At most one
 * ChatView exists, tied to one original chat object; state() replaces it when a different chat
 * arrives, and view() refreshes its layout on every call. Printing line id 0 starts a slide
 * animation that offsets the draw origin until the offset reaches zero. The timestamp formatter is
 * cached and rebuilt only when its three flag settings change.
 */
package neutron.core.module.mods.chat;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import neutron.core.features.chat.ChatDecoration;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

public final class ChatModule extends Module {
    /**
     * Draws text without a shadow. May be null, and then text() always leaves drawing to the
     * caller.
     */
    @FunctionalInterface
    public interface TextDraw {
        void draw(Object font, String text, float x, float y, int color);
    }

    private final NumberSetting backgroundOpacity =
            register(new NumberSetting("Background Opacity", 0.0, 1.0, 0.05, 1.0));
    private final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0x000000));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final BoolSetting timestamps = register(new BoolSetting("Timestamps", false));
    private final BoolSetting timestampItalics = register(new BoolSetting("Timestamp Italics", true));
    private final BoolSetting timestampBold = register(new BoolSetting("Timestamp Bold", false));
    private final BoolSetting twelveHour = register(new BoolSetting("12-hour Clock", true));
    private final BoolSetting amPm = register(new BoolSetting("Show AM/PM", false));
    private final BoolSetting seconds = register(new BoolSetting("Show Seconds", false));
    private final BoolSetting brackets = register(new BoolSetting("Timestamp Brackets", true));
    private final BoolSetting compact = register(new BoolSetting("Compact Duplicates", false));
    private final BoolSetting timeBased = register(new BoolSetting("Time-based Compaction", true));
    private final NumberSetting timeWindow = register(new NumberSetting("Compaction Window (s)", 1.0, 60.0, 1.0, 10.0));
    private final BoolSetting ignoreBlank = register(new BoolSetting("Ignore Blank Lines", false));
    private final BoolSetting ignoreBreak = register(new BoolSetting("Ignore Separator Lines", false));
    private final BoolSetting longerHistory = register(new BoolSetting("Longer History", true));
    private final BoolSetting smooth = register(new BoolSetting("Smooth Chat", true));
    private final NumberSetting smoothSpeed = register(new NumberSetting("Smooth Chat Speed", 1.0, 10.0, 1.0, 3.0));
    private final BoolSetting overrideScale = register(new BoolSetting("Override Chat Scale", false));
    private final NumberSetting scale = register(new NumberSetting("Chat Scale", 0.25, 1.5, 0.05, 1.0));

    private final RenderAccess.Chat access;
    private final TextDraw textDraw;
    /**
     * trackHistory gates longer history, timestamps, deletion forwarding and time-based
     * compaction. scaleAvailable gates the scale override.
     */
    private final boolean trackHistory;
    private final boolean scaleAvailable;
    private ChatView view;
    /**
     * -1 never equals a real flag set (0 to 7), so the first timestampFormat() call always builds
     * the formatter.
     */
    private int timeFormatFlags = -1;
    private DateTimeFormatter timeFormat;
    /**
     * This is the chat whose slide is running, or null. It is cleared when the offset reaches
     * zero, when that chat is cleared, or when the module is disabled.
     */
    private Object animatedChat;
    private long animationStart;

    public ChatModule(GameAccess game, RenderAccess.Chat access, TextDraw textDraw,
            boolean trackHistory, boolean scaleAvailable) {
        super(game, "Chat", "Customize the appearance and history of Minecraft chat.", Category.RENDER);
        this.access = access;
        this.textDraw = textDraw;
        this.trackHistory = trackHistory;
        this.scaleAvailable = scaleAvailable;
    }

    public int background(int vanilla) {
        return ChatDecoration.background(vanilla, (Integer) backgroundColor.get(), backgroundOpacity.getFloat());
    }

    /**
     * Returns the text so the caller draws it as usual. When shadows are off, it draws the text
     * here and returns null so the caller skips its own draw.
     */
    public String text(Object font, String text, float x, float y, int color) {
        if (textDraw == null || shadow.isOn())
            return text;
        textDraw.draw(font, text, x, y, color);
        return null;
    }

    public void printed(Object chat, int id) {
        // Only line id 0 starts a slide, and only while no screen is open.
        if (id == 0 && smooth.isOn() && !game.isScreenOpen()) {
            animatedChat = chat;
            animationStart = System.nanoTime();
        }
    }

    /**
     * The slide applies to the animated chat or to the view standing in for it. The first zero
     * offset ends the animation.
     */
    public float origin(float y, Object chat) {
        if (!smooth.isOn() || game.isScreenOpen()
                || !(chat == animatedChat || (view != null && chat == view.gui && view.original == animatedChat)))
            return y;
        float offset = ChatDecoration.slide(System.nanoTime() - animationStart, 1.0E9 / ((Number) smoothSpeed.get()).intValue());
        if (offset == 0F)
            animatedChat = null;
        return y + offset;
    }

    /**
     * Returns the view's gui when longer history, timestamps, compaction or a forced scale is
     * active and the scale is positive. Otherwise it returns chat unchanged and makes an existing
     * view for that chat leave.
     */
    public Object view(Object chat) {
        boolean history = trackHistory && longerHistory.isOn();
        boolean stamps = trackHistory && timestamps.isOn();
        boolean forcedScale = scaleAvailable && overrideScale.isOn();
        if (access == null || !access.isGameChat(chat))
            return chat;
        float chatScale = forcedScale ? scale.getFloat() : access.scale(chat);
        if (!(history || stamps || compact.isOn() || forcedScale) || chatScale <= 0F) {
            if (view != null && view.original == chat)
                view.leave();
            return chat;
        }
        ChatView current = state(chat);
        // Converts the pixel width to unscaled units, with a minimum of 1. For example, width 320
        // at scale 0.5 gives 640.
        int width = Math.max(1, (int) Math.floor(access.width(chat) / chatScale));
        // The compaction window turns seconds into milliseconds (10 s gives 10000) and is 0 unless
        // time-based compaction and history tracking are both on. The timestamp style uses
        // Minecraft formatting codes: gray, then optional italic and bold.
        current.update(chatScale, new ChatView.Layout(width, access.font(), access.colours(), history,
                compact.isOn(), trackHistory && timeBased.isOn() ? ((Number) timeWindow.get()).longValue() * 1000L : 0L,
                ignoreBlank.isOn(), ignoreBreak.isOn(), stamps ? timestampFormat() : null,
                "§7" + (timestampItalics.isOn() ? "§o" : "") + (timestampBold.isOn() ? "§l" : ""), brackets.isOn()));
        return current.gui;
    }

    /**
     * Only the view's gui gets the view scale; every other chat keeps the vanilla scale.
     */
    public float scale(float vanilla, Object chat) {
        return view != null && view.gui == chat ? view.scale : vanilla;
    }

    public void lineAdded(Object chat, boolean displayOnly) {
        // Display-only lines are not recorded. Real lines are stamped with wall-clock
        // milliseconds, and state() creates the view first if needed.
        if (!displayOnly && trackHistory && access != null && access.isGameChat(chat))
            state(chat).added(System.currentTimeMillis());
    }

    public void deleted(Object chat, int id) {
        if (view != null && view.original == chat && trackHistory)
            view.deleted(id);
    }

    public void cleared(Object chat) {
        if (view != null && view.original == chat)
            view.clear();
        if (chat == animatedChat)
            animatedChat = null;
    }

    public void reset(Object chat) {
        // Resets the scroll position on the view's gui, not on the original chat.
        if (view != null && view.original == chat)
            access.position(view.gui, 0);
    }

    public void scroll(Object chat, int amount) {
        // view() also refreshes the layout; scrolling is redirected only while a substitute is in
        // use.
        if (view(chat) != chat)
            access.scroll(view.gui, amount);
    }

    @Override
    protected void onDisable() {
        view = null;
        animatedChat = null;
    }

    /**
     * A different chat object discards the previous view together with its history.
     */
    private ChatView state(Object chat) {
        if (view == null || view.original != chat)
            view = new ChatView(access, chat, trackHistory);
        return view;
    }

    private DateTimeFormatter timestampFormat() {
        // Packs the settings into bits 1, 2 and 4; for example, 12-hour with seconds gives 3.
        int flags = (twelveHour.isOn() ? 1 : 0) | (seconds.isOn() ? 2 : 0) | (amPm.isOn() ? 4 : 0);
        if (flags != timeFormatFlags) {
            timeFormat = ChatDecoration.timeFormat(twelveHour.isOn(), seconds.isOn(), amPm.isOn(), ZoneId.systemDefault());
            timeFormatFlags = flags;
        }
        return timeFormat;
    }
}
