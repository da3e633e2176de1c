/*
 * Portable chat module that requires ChatAccess and hands it a ChatLayout built from the settings
 * map. configure() may run before or after enable(), and the latest layout reaches the chat once
 * both have run. disable() clears the presentation and drops the access.
 */
package neutron.core.portable.features.chat;

import java.time.ZoneId;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatAccess;

final class PortableChatModule implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Chat", new Class[]{ChatAccess.class});
    private final VersionAdapter adapter;
    private ChatAccess chat;
    private ChatLayout layout;

    PortableChatModule(VersionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override public void configure(Map<String, Object> settings) {
        layout = new ChatLayout(settings, ZoneId.systemDefault());
        if (chat != null)
            chat.setPresentation(layout);
    }

    @Override public void enable() {
        // Throws if the adapter offers no ChatAccess. The layout pushed here is null if
        // configure() has not run yet.
        chat = adapter.feature(ChatAccess.class)
                .orElseThrow(() -> new IllegalStateException("ChatAccess unavailable after registration"));
        chat.setPresentation(layout);
    }

    @Override public void disable() {
        if (chat != null)
            chat.setPresentation(null);
        chat = null;
    }
}
