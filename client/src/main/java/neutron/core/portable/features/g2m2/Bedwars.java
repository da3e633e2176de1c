/*
 * Builds the same Bed Wars HUD on the portable panel API. The sidebar and chat come from the
 * HypixelSidebar and HypixelMessages ports, which enable fetches; tick feeds them into a
 * BedwarsMatch, and hud builds rows at draw time from the current toggles. Both tick and hud
 * dereference the sidebar port, so enable must run before them.
 */
package neutron.core.portable.features.g2m2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neutron.core.features.hypixelbedwars.BedwarsMatch;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.HypixelMessages;
import neutron.spi.port.HypixelSidebar;

final class Bedwars extends Panel {

    private final BedwarsMatch present = new BedwarsMatch();
    private HypixelSidebar sidebar;
    private HypixelMessages messages;

    Bedwars(VersionAdapter adapter) {
        super(adapter, "Hypixel Bedwars", "{label}{separator}{value}", HudLayout.Anchor.LEFT,
                24, 0, 4, 45,
                new Class[]{HypixelSidebar.class, HypixelMessages.class});
        // These names are the same strings that flag reads in hud.
        define("Generator Timers", true);
        define("Bed Status", true);
        define("Final Kill Counter", true);
    }

    public void enable() {
        sidebar = port(HypixelSidebar.class);
        messages = port(HypixelMessages.class);
    }

    public void disable() {
        present.clear();
    }

    public void tick() {
        // Clears the match when the player is off Hypixel or the sidebar port reports no world.
        if (!game.isInWorld() || !BedwarsMatch.isHypixel(game.serverAddress()) || sidebar.world() == null) {
            present.clear();
            return;
        }

        List<String> lines = BedwarsMatch.isBedwarsTitle(sidebar.title())
                ? sidebar.rows()
                : Collections.<String>emptyList();
        // Chat is read only after a successful sidebar parse; each message is cast to
        // HypixelMessages.Message and its text field is used.
        if (present.updateSidebar(sidebar.world(), lines))
            present.updateChat(messages.recent(),
                    message -> ((HypixelMessages.Message) message).text,
                    game.playerName());
    }

    public void hud(Canvas c, Frame frame) {
        placement.clearMeasurement();
        // Nothing is drawn until a sidebar parse has bound the match to the world now shown.
        if (!present.inWorld(sidebar.world())) return;

        List<HudFormat.Line> lines = new ArrayList<>();
        for (BedwarsMatch.Row row : present.hudRows(
                flag("Generator Timers"),
                flag("Bed Status"),
                flag("Final Kill Counter")))
            lines.add(format.row(row.label, row.value, new String[]{"separator", row.separator, "kind", row.kind}));
        lines(c, frame, lines, null);
    }
}
