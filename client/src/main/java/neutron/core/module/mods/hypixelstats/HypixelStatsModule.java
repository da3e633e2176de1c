/*
 * Hypixel Stats: shows each tab-list player's Bed Wars level and final kill/death ratio after the
 * name. Every visible tab row asks the stats lookup for its player (answers are cached), each tick
 * publishes what arrived, and tabName appends the published stats. It needs the user's Hypixel API
 * key and the API base URL; without either it leaves names alone. Version-2 UUIDs belong to the
 * server's NPCs and are never looked up.
 */
package neutron.core.module.mods.hypixelstats;

import java.util.Locale;
import java.util.UUID;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.tiertagger.TierLookup;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;

/** Bed Wars stats in the tab list. */
public final class HypixelStatsModule extends Module {
    /** Null for the manifest entry, which never draws. */
    private final RenderAccess.HypixelStats access;
    private final StatsLookup lookup = new StatsLookup();
    private final StringSetting apiKey = register(new StringSetting("API Key", "", 64, true,
            "Your Hypixel API key", null, String::trim));
    private final StringSetting baseUrl = register(new StringSetting("API Base URL", "", 2048, false,
            "https://api.hypixel.net",
            value -> value.isEmpty() || TierLookup.parseEndpoint(value) != null, String::trim));
    private final BoolSetting showLevel = register(new BoolSetting("Show Bed Wars Level", true));
    private final BoolSetting showFkdr = register(new BoolSetting("Show FKDR", true));

    public HypixelStatsModule(GameAccess game, RenderAccess.HypixelStats access) {
        super(game, "Hypixel Stats", "Shows Bed Wars stars and FKDR in the tab list. Needs your API key.",
                Category.MISC);
        this.access = access;
        // Edits made while disabled are only stored; they take effect at the next onEnable.
        apiKey.onChange(() -> { if (isEnabled()) configure(); });
        baseUrl.onChange(() -> { if (isEnabled()) configure(); });
    }

    @Override
    protected void onEnable() {
        configure();
    }

    @Override
    protected void onDisable() {
        lookup.configure("", "");
    }

    @Override
    public void onTick() {
        lookup.publish();
    }

    /** Asks for the stats of a row the tab list is drawing. */
    public void visibleTabRow(Object info) {
        UUID id = id(info);
        if (id != null) lookup.request(id);
    }

    /** The tab name with the player's stats appended, or the name unchanged while none are known. */
    public String tabName(String vanilla, Object playerInfo) {
        if (vanilla == null || vanilla.isEmpty() || (!showLevel.isOn() && !showFkdr.isOn())) {
            return vanilla;
        }
        StatsLookup.Stats stats = lookup.stats(id(playerInfo));
        if (stats == null) return vanilla;
        StringBuilder text = new StringBuilder(vanilla);
        if (showLevel.isOn()) text.append(" \u00a76").append(stats.bedwarsLevel).append('\u272b');
        if (showFkdr.isOn()) {
            text.append(" \u00a77").append(String.format(Locale.ROOT, "%.2f", stats.fkdr()));
        }
        return text.append("\u00a7r").toString();
    }

    private void configure() {
        lookup.configure(baseUrl.get(), apiKey.get());
    }

    private UUID id(Object info) {
        if (access == null || info == null) return null;
        Object profile = access.profile(info);
        UUID id = profile == null ? null : access.id(profile);
        return id == null || id.version() == 2 ? null : id;
    }
}
