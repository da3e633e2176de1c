/*
 * Exposes eight key-and-message slots as module settings and turns matching key presses into chat
 * sends. A press must first pass the in-world and no-screen checks. HotkeyDispatch then picks the
 * first bound slot with non-blank text. The module sends that text through the chat consumer and
 * only afterwards records the send, so the cooldown runs from the clock reading taken for that
 * press.
 */
package neutron.core.module.mods.autotexthotkey;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

import neutron.core.features.autotexthotkey.HotkeyDispatch;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.HotkeyMessages;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.StringSetting;

/**
 * Sends pre-configured chat or command strings when a configurable key is pressed.
 *
 * <p>Eight independent key+message pairs are provided. A global 750 ms cooldown
 * prevents accidental spam from rapid key events. A key must be set to a non-NONE
 * code and its message must be non-blank for the hotkey to be active.
 */
public final class AutoTextHotkeyModule extends Module {
    private static final int SLOT_COUNT = 8;

    private final KeybindSetting[] keys = new KeybindSetting[SLOT_COUNT];
    private final StringSetting[] messages = new StringSetting[SLOT_COUNT];
    private final Consumer<String> sendChat;
    /**
     * Nanosecond time source. register passes System::nanoTime, and the package-private
     * constructor lets another source be supplied.
     */
    private final LongSupplier clock;
    private final HotkeyDispatch dispatch = new HotkeyDispatch();

    /**
     * Registers the module when chat output is available.
     */
    public static void register(ModuleManager modules, GameAccess game) {
        // With no game, the module is still registered with a null sender, so every key press is
        // ignored. With a game that offers no chat sender, it is not registered at all.
        Consumer<String> sendChat = game == null ? null : game.chatSender();
        if (game == null || sendChat != null) {
            modules.register(new AutoTextHotkeyModule(game, sendChat, System::nanoTime));
        }
    }

    AutoTextHotkeyModule(GameAccess game, Consumer<String> sendChat, LongSupplier clock) {
        super(game, "Auto Text Hotkey", "Send chat or commands with hotkeys.", Category.MISC);
        this.sendChat = sendChat;
        this.clock = clock;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // The default code 0 can never fire, because onKeyPressed discards codes of zero or
            // below.
            keys[slot] = register(new KeybindSetting("Hotkey " + (slot + 1), 0));
            messages[slot] = register(HotkeyMessages.setting(slot));
        }
    }

    /**
     * Sends the associated message when any configured bind matches.
     * Blank messages are ignored, and bursts inside the cooldown collapse to one send.
     *
     * <p>Input is ignored when out of world, a GUI is open, or no sender exists.
     */
    @Override
    public void onKeyPressed(int keyCode) {
        if (keyCode <= 0 || sendChat == null || !game.isInWorld() || game.isScreenOpen()) {
            return;
        }

        // One reading serves both the cooldown check and sent, so the window is measured from the
        // matched press.
        long now = clock.getAsLong();
        String text = dispatch.select(
                keyCode, SLOT_COUNT, slot -> keys[slot].get(), slot -> messages[slot].get(), now);
        if (text != null) {
            sendChat.accept(text);
            dispatch.sent(now);
        }
    }
}
