/*
 * Runs the same eight-slot hotkey behaviour against a version adapter's ChatOutput instead of
 * module settings. configure loads key codes and messages from a settings map, and enable and
 * disable attach or drop the chat output. key filters raw key events before asking HotkeyDispatch
 * for a line. The cooldown survives disable but is cleared by detach.
 */
package neutron.core.portable.features.chat;

import java.util.Map;

import neutron.core.features.autotexthotkey.HotkeyDispatch;
import neutron.core.module.config.StoredBinding;
import neutron.core.module.settings.HotkeyMessages;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatOutput;

final class PortableAutoTextHotkey implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor
            .forModule("Auto Text Hotkey", ChatOutput.class);

    private final VersionAdapter adapter;
    private final int[] keys = new int[8];
    private final StringSetting[] messages = new StringSetting[keys.length];

    private ChatOutput output;
    private final HotkeyDispatch dispatch = new HotkeyDispatch();

    PortableAutoTextHotkey(VersionAdapter adapter) {
        this.adapter = adapter;
        for (int slot = 0; slot < keys.length; slot++) {
            messages[slot] = HotkeyMessages.setting(slot);
        }
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        for (int slot = 0; slot < keys.length; slot++) {
            // A missing or inexact stored binding becomes 0, which key rejects, so the slot stays
            // inactive.
            Integer key = StoredBinding.exactCode(settings.get("Hotkey " + (slot + 1)));
            keys[slot] = key == null ? 0 : key;
            StringSetting message = messages[slot];
            if (settings.containsKey(message.getName())) {
                message.fromJson(settings.get(message.getName()));
                // Writes the parsed value back, so the map holds the message as the setting now
                // stores it.
                settings.put(message.getName(), message.get());
            } else {
                // Absent entries clear the message, so a slot never keeps text from an earlier
                // configure call.
                message.set("");
            }
        }
    }

    @Override
    public void enable() {
        output = adapter.feature(ChatOutput.class).get();
    }

    @Override
    public void disable() {
        output = null;
    }

    @Override
    public void detach() {
        output = null;
        dispatch.reset();
    }

    @Override
    public void key(int binding, boolean pressed, boolean repeat) {
        // Only the initial press counts; repeat events for a held key are dropped here.
        if (!pressed || repeat || binding <= 0 || output == null
                || !adapter.game().isInWorld() || adapter.game().isScreenOpen()) return;
        long now = System.nanoTime();
        String line = dispatch.select(
                binding, keys.length, slot -> keys[slot], slot -> messages[slot].get(), now);
        // The cooldown starts only when send reports success, so a rejected line can be retried
        // immediately.
        if (line != null && output.send(line)) dispatch.sent(now);
    }
}
