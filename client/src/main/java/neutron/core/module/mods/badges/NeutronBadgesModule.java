/*
 * Neutron Badges: shows the badge of other Neutron players before their name in the tab list and
 * on their name tag, lends their outfit to the cosmetics runtime and their emote to the emote
 * posing, and, while "Show My Badge" is on and a world is loaded, publishes the local account's
 * presence (outfit and emote) to the badge service. All network work runs on one BadgeWorker,
 * which is rebuilt when the service address or the game's session account changes. The service
 * address is the setting, or when that is blank the configured endpoint (ServerEndpoints.badges).
 */
package neutron.core.module.mods.badges;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import neutron.bridge.BadgeSessions;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.config.ServerEndpoints;
import neutron.core.module.mods.emotes.EmoteEvents;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.emotes.EmotePlayback;

/** The badges and presence module. */
public final class NeutronBadgesModule extends Module {
    static final String[] STYLES = {"Icon", "Compact"};

    /** May be null (catalog instance): then no head badges, outfits or remote emotes. */
    private final RenderAccess.TierTaggerName names;
    /** May be null (catalog instance): then no tab badges. */
    private final RenderAccess.TierTaggerTab tab;
    private final BoolSetting broadcast = register(new BoolSetting("Show My Badge", true));
    private final ModeSetting style = register(new ModeSetting("Badge Style", STYLES, "Icon"));
    private final StringSetting serviceUrl = register(new StringSetting(
        "Service URL", "", 2048, false, "https://example.org/badges",
        value -> value.isEmpty() || BadgeWorker.validServiceUrl(value), String::trim));

    private LegacyBadgeAccounts accounts;
    private Supplier<UUID> localId = () -> null;
    private Supplier<Object> world = () -> null;
    /** The wardrobe's last outfit, handed to every new worker. */
    private volatile Map<String, String> cosmetics = Collections.emptyMap();
    private volatile BadgeWorker worker;
    private BadgeSessions.Account workerAccount;
    private String workerUrl;
    private Runnable stopListening;

    public NeutronBadgesModule(GameAccess game, RenderAccess.TierTaggerName names, RenderAccess.TierTaggerTab tab) {
        super(game, "Neutron Badges",
            "Shows the badges, outfits and emotes of other Neutron players and shares yours.",
            Category.RENDER);
        this.names = names;
        this.tab = tab;
    }

    /** The game's session accounts; null leaves the module look-up only. */
    public void setGameAccounts(LegacyBadgeAccounts accounts) { this.accounts = accounts; }

    public void setLocalPlayerIdSupplier(Supplier<UUID> localId) { this.localId = localId == null ? () -> null : localId; }

    /** The loaded world's identity, null in menus; presence is published only while it is set. */
    public void setWorldSupplier(Supplier<Object> world) { this.world = world == null ? () -> null : world; }

    @Override
    protected void onEnable() {
        refresh();
        stopListening = EmoteEvents.listen(playback -> {
            BadgeWorker current = worker;
            if (current != null) current.setEmote(playback);
        });
        EmoteEvents.remoteSource(this::remoteEmote);
    }

    @Override
    protected void onDisable() {
        EmoteEvents.remoteSource(null);
        if (stopListening != null) stopListening.run();
        stopListening = null;
        closeWorker();
    }

    @Override
    public void onTick() { refresh(); }

    /**
     * Rebuilds the worker when the address or account changed, then sets broadcasting: on while
     * the setting is on, a world is loaded and the local player is the session account.
     */
    synchronized void refresh() {
        BadgeSessions.Account account = accounts == null ? null : accounts.account();
        String url = serviceUrl();
        if (worker == null || account != workerAccount || !url.equals(workerUrl)) {
            closeWorker();
            workerAccount = account;
            workerUrl = url;
            BadgeWorker next = new BadgeWorker(url, account);
            next.setCosmetics(cosmetics);
            next.start();
            worker = next;
        }
        UUID local = localId.get();
        worker.setBroadcast(broadcast.isOn() && account != null && world.get() != null
            && (local == null || local.equals(account.uuid())));
    }

    /** The setting when set, else the configured endpoint, else "" (no service). */
    String serviceUrl() {
        String value = serviceUrl.get();
        if (!value.isEmpty()) return value;
        URI configured = ServerEndpoints.badges();
        return configured == null ? "" : configured.toString();
    }

    private synchronized void closeWorker() {
        BadgeWorker old = worker;
        worker = null;
        workerAccount = null;
        workerUrl = null;
        if (old != null) old.close();
    }

    /** The wardrobe's outfit, published with the presence. */
    public void setCosmetics(Map<String, String> selected) {
        cosmetics = selected == null ? Collections.emptyMap() : selected;
        BadgeWorker current = worker;
        if (current != null) current.setCosmetics(cosmetics);
    }

    /** A remote player entity's outfit, empty until known. */
    public Map<String, String> remoteCosmetics(Object player) {
        BadgeWorker current = worker;
        UUID id = names == null || current == null || !names.isPlayer(player) ? null : names.id(player);
        if (id == null) return Collections.emptyMap();
        current.request(id);
        return current.cosmetics(id);
    }

    /** The badge of a tab-list entry, or null. */
    public String tabBadge(Object info) {
        BadgeWorker current = worker;
        return current == null || tab == null ? null : badge(current, tab.id(info));
    }

    /** The badge of a player entity's name tag, or null. */
    public String headBadge(Object entity) {
        BadgeWorker current = worker;
        return current == null || names == null || !names.isPlayer(entity) ? null : badge(current, names.id(entity));
    }

    private static String badge(BadgeWorker worker, UUID id) {
        if (id == null) return null;
        worker.request(id);
        return worker.badge(id);
    }

    /** The badge style for BadgeTabRenderer and BadgeHeadRenderer. */
    public String style() { return style.get(); }

    private EmotePlayback remoteEmote(Object player) {
        BadgeWorker current = worker;
        if (current == null || names == null || !names.isPlayer(player)) return null;
        return current.rendered(names.id(player));
    }
}
