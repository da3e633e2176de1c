/*
 * Reads 1.21.11 client state reflectively through Member-keyed bindings resolved from mapped
 * names. The constructor first resolves the members it cannot work without, plus the client
 * singleton, and fails if any is missing. Optional groups that fail to resolve are logged and
 * switched off, leaving a false flag or a null snapshot, instead of failing the whole adapter.
 * Extra capabilities are registered in OptionalPorts, each with a logging callback, and served by
 * feature(). Readers such as playerState, armor, potions and ping answer with null, an empty
 * result or -1 when the player, level or feature is absent.
 */
package neutron.adapter.mc12111.game;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Supplier;

import neutron.adapter.common.binding.ChatOutputPort;
import neutron.adapter.common.binding.ClientReadiness;
import neutron.adapter.common.binding.ClientScheduler;
import neutron.adapter.common.binding.CounterInventory;
import neutron.adapter.common.binding.GammaPort;
import neutron.adapter.common.binding.HorseStatsPort;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MumblePosePort;
import neutron.adapter.common.binding.OptionalPorts;
import neutron.adapter.common.binding.PackOrganizerPort;
import neutron.adapter.common.binding.PlayerContextPort;
import neutron.adapter.common.binding.PlayerViewPort;
import neutron.adapter.common.binding.QuickplayPort;
import neutron.adapter.common.binding.Snapshots;
import neutron.adapter.common.binding.StatusPing;
import neutron.adapter.common.binding.TrackedInventoryPort;
import neutron.adapter.common.binding.UseDelayPort;
import neutron.adapter.common.pack.PackAssets;
import neutron.adapter.common.pack.PackSelection;
import neutron.spi.GameAccess;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.SessionEvents;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ChatOutput;
import neutron.spi.port.FoodValues;
import neutron.spi.port.G2mHorse;
import neutron.spi.port.G2mMumblePose;
import neutron.spi.port.G2mPlayerContext;
import neutron.spi.port.GammaAccess;
import neutron.spi.port.OwnedGammaAccess;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

public final class Mc12111Game implements GameAccess {
    /**
     * Order matters: armor() uses the slot index it is given to pick from this array, so index 0
     * is the head and 3 is the feet.
     */
    private static final Member[] ARMOR_SLOTS = {Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET};
    private final Bindings members;
    private final MemberBindings bindings;
    private final Host host;
    /**
     * Also returned by assets() as the class loader for pack resources.
     */
    private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());
    private final Object client;
    private final StatusPing statusPing;
    private final ClientScheduler scheduler;
    /**
     * Reads level and player lazily on each use; feature() only hands it out when the position
     * snapshot resolved.
     */
    private final PlayerContextPort playerContext = new PlayerContextPort(this::level, this::player);
    private final OptionalPorts ports = new OptionalPorts();
    private final Snapshots.Player position;
    private final Snapshots.Items items;
    private final Snapshots.Effects effects;
    /**
     * Set once by group() in the constructor; a false flag makes the matching reader return null.
     */
    private final boolean biome;
    /**
     * A false value makes ping() return -1, and serverAddress() or playerName() return null.
     */
    private final boolean ping, server, name;
    /**
     * Assigned only inside the GammaAccess factory given to ports.bind, so it stays null unless
     * that factory ran and succeeded; restoreGamma and the scoped or owned gamma lookups check for
     * that.
     */
    private GammaPort gammaPort;

    public Mc12111Game(Host host, NameResolver names) {
        this.host = host;
        bindings = new MemberBindings(host, names);
        members = new Bindings(bindings);
        // The class the names resolve to must be the very Class object the host detected,
        // otherwise every member lookup would be aimed at the wrong client.
        if (bindings.type("net/minecraft/client/Minecraft") != host.clientClass()) {
            throw new IllegalArgumentException("Minecraft class differs from detected client");
        }
        // These members are mandatory: an unresolved one throws out of the constructor, unlike the
        // optional groups probed below.
        members.require(Member.INSTANCE, Member.PLAYER, Member.LEVEL, Member.SCREEN, Member.FPS,
            Member.WINDOW, Member.GUI_SCALE, Member.SINGLE, Member.WIDTH, Member.HEIGHT, Member.GUI_WIDTH, Member.GUI_HEIGHT);
        // INSTANCE is read without a target, so it is static; a value that is not yet initialized
        // is rejected before anything else is built.
        client = ClientReadiness.requireInitialized(members.read(Member.INSTANCE), "client singleton");
        if (!host.clientClass().isInstance(client)) {
            throw new IllegalStateException("Unexpected Minecraft singleton");
        }
        scheduler = new ClientScheduler(bindings, client);
        name = group("player name", Member.NAME);
        ping = group("latency", Member.CONNECTION, Member.UUID, Member.INFO, Member.LATENCY);
        // Built only when the latency group resolved; its connection supplier yields null outside
        // a world or in singleplayer, so status pings only ever reach a remote server.
        statusPing = ping ? optional("status ping", () -> new StatusPing(host.releaseId(), bindings,
            () -> isInWorld() && !isSingleplayer() ? members.read(Member.CONNECTION, client) : null, this::serverAddress)) : null;
        server = group("server address", Member.SERVER, Member.ADDRESS);
        biome = group("biome", Member.POS, Member.LOADED, Member.BIOME, Member.KEY, Member.IDENTIFIER,
            Member.LANGUAGE_KEY, Member.TRANSLATE, Member.TEXT);
        // Null when dimension or identifier is missing, which disables both playerState() and the
        // player context feature.
        position = optional("position", () -> {
            members.require(Member.DIMENSION, Member.IDENTIFIER);
            return new Snapshots.Player(bindings);
        });
        items = optional("armor", () -> {
            members.require(Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET, Member.EQUIPPED,
                Member.ITEM_REGISTRY, Member.ITEM, Member.REGISTRY_KEY, Member.ITEM_NAME, Member.TEXT);
            // An item's id is its key in the item registry, turned into a string by resource();
            // its display name is the text of its name component.
            return new Snapshots.Items(bindings, stack -> resource(members.read(Member.REGISTRY_KEY,
                members.read(Member.ITEM_REGISTRY), members.read(Member.ITEM, stack))), stack ->
                (String) members.read(Member.TEXT, members.read(Member.ITEM_NAME, stack)));
        });
        effects = optional("effects", () -> {
            members.require(Member.EFFECT, Member.EFFECT_ID, Member.VALUE, Member.EFFECT_NAME, Member.TEXT);
            // An effect's id is read from its effect holder, while its name comes from the
            // description of the holder's value.
            return new Snapshots.Effects(bindings, effect -> (String) members.read(Member.EFFECT_ID,
                members.read(Member.EFFECT, effect)), effect -> {
                Object effectType = members.read(Member.VALUE, members.read(Member.EFFECT, effect));
                return (String) members.read(Member.TEXT, members.read(Member.EFFECT_NAME, effectType));
            });
        });
        // The last argument of each bind only logs why that feature could not be bound.
        ports.bind(FoodValues.class, this::foodValues, e -> host.log("Food values unavailable", e));
        ports.bind(PlaytimeAccess.class, this::playtime, e -> host.log("Playtime unavailable", e));
        ports.bind(ChatOutput.class, () -> ChatOutputPort.bind(bindings, client),
            error -> host.log("Auto Text Hotkey unavailable", error));
        // The returned reader uses floorDiv, so a day time of 50000 gives day 2 and a negative
        // time such as -1 rounds down to day -1 rather than 0.
        ports.bind(WorldDayAccess.class, () -> {
            members.require(Member.DAY_TIME);
            return () -> {
                Object level = level();
                // one in-game day lasts 24000 ticks
                return level == null ? OptionalLong.empty() : OptionalLong.of(Math.floorDiv(
                    (Long) members.read(Member.DAY_TIME, level), 24000L));
            };
        }, e -> host.log("World day unavailable", e));
        // The item tracker reuses the armor item snapshot, so it is only offered when that
        // resolved; the counters need effects as well.
        if (items != null) {
            ports.bind(TrackedInventory.class, () -> new TrackedInventoryPort(bindings,
                this::level, this::player, items, false), error -> host.log("Item Tracker unavailable", error));
        }
        if (items != null && effects != null) {
            CounterInventory.bind(ports, bindings, this::player, items, effects, false,
                error -> host.log("Inventory counters unavailable", error));
        }
        ports.bind(PackOrganizerAccess.class, () -> new PackOrganizerPort(bindings, client,
            () -> members.read(Member.SCREEN, client), false), error -> host.log("Pack Organizer unavailable", error));
        ports.bind(SelectedPackAccess.class, () -> new PackSelection(bindings, client, packAssets, host),
            error -> host.log("Pack display unavailable", error));
        ports.bind(QuickplayAccess.class, () -> new QuickplayPort(bindings, client, this,
            scheduler, this::level, false), error -> host.log("Quickplay unavailable", error));
        ports.bind(PlayerViewAccess.class, () -> new PlayerViewPort(bindings, client, this::player),
            error -> host.log("View Angles motion and perspective unavailable", error));
        ports.bind(G2mMumblePose.class, () -> new MumblePosePort(bindings, this::player),
            error -> host.log("Mumble Link unavailable", error));
        ports.bind(G2mHorse.class, () -> new HorseStatsPort(bindings, client, this::level,
            this::player, "equine", "net/minecraft/core/Holder"),
            error -> host.log("Horse Stats unavailable", error));
        ports.bind(UseDelayAccess.class, () -> new UseDelayPort(bindings, client),
            error -> host.log("Fast Use unavailable", error));
        // The assignment inside the factory keeps the port so feature() can also serve it as
        // scoped or owned gamma access.
        ports.bind(GammaAccess.class, () -> gammaPort = new GammaPort(bindings, client, false, host, names),
            e -> host.log("Gamma unavailable", e));
    }

    private FoodValues foodValues() {
        // All food members are required when the port is bound, so a missing symbol fails the
        // binding instead of each later call.
        members.require(Member.FOOD_DATA, Member.SATURATION, Member.MAIN_HAND, Member.FOOD,
            Member.COMPONENT, Member.NUTRITION, Member.FOOD_SATURATION);
        return new FoodValues() {
            public float saturation() {
                Object player = player();
                // NaN rather than 0 signals that there is no player to read from.
                return player == null ? Float.NaN : (float) members.read(Member.SATURATION,
                    members.read(Member.FOOD_DATA, player));
            }

            public HeldFood heldFood() {
                Object player = player();
                if (player == null) return null;
                Object stack = members.read(Member.MAIN_HAND, player);
                // The food component is looked up on the main-hand stack; a null result means the
                // held item is not food, so no HeldFood is returned.
                Object properties = members.read(Member.COMPONENT, stack, members.read(Member.FOOD));
                return properties == null ? null : new HeldFood((int) members.read(Member.NUTRITION, properties),
                    (float) members.read(Member.FOOD_SATURATION, properties));
            }
        };
    }

    private PlaytimeAccess playtime() {
        members.require(Member.CONNECTION, Member.PEER_CONNECTION, Member.PEER, Member.DIRECTORY);
        return new PlaytimeAccess() {
            public Object connection() {
                Object listener = members.read(Member.CONNECTION, client);
                return listener == null ? null : members.read(Member.PEER_CONNECTION, listener);
            }

            public String peerAddress() {
                Object channel = connection();
                if (channel == null || !(members.read(Member.PEER, channel) instanceof
                        InetSocketAddress peer)) return null;
                // The numeric address is preferred; the host string is the fallback when the
                // address was never resolved.
                String address = peer.getAddress() == null ? peer.getHostString()
                    : peer.getAddress().getHostAddress();
                // IPv6 text contains colons, so it is bracketed to keep the port separator
                // unambiguous, e.g. ::1 on port 25565 becomes [::1]:25565.
                if (address.contains(":") && !address.startsWith("[")) address = "[" + address + "]";
                return address + ":" + peer.getPort();
            }

            public Path gameDirectory() {
                return ((File) members.read(Member.DIRECTORY, client)).toPath();
            }
        };
    }

    /**
     * Only unresolved symbols are treated as "feature unavailable" and turned into null; any other
     * exception still aborts construction.
     */
    private <T> T optional(String feature, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.11 " + feature + " unavailable", unavailable);
            return null;
        }
    }

    /**
     * True only when require succeeds for the whole group; an unresolved symbol is logged and
     * yields false instead of propagating.
     */
    private boolean group(String feature, Member... required) {
        try {
            members.require(required);
            return true;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.11 " + feature + " unavailable", unavailable);
            return false;
        }
    }

    public ClassLoader assets() {
        return packAssets;
    }

    public Object minecraft() {
        return client;
    }

    public void closePlayerContext() {
        playerContext.close();
    }

    public Object level() {
        return members.read(Member.LEVEL, client);
    }

    public Object window() {
        return members.read(Member.WINDOW, client);
    }

    public ClientScheduler clientThread() {
        return scheduler;
    }

    public <T> Optional<T> feature(Class<T> type) {
        // Both gamma views come from the same port, cast to the requested type, and are empty
        // while gammaPort is null.
        if (type == ScopedGammaAccess.class || type == OwnedGammaAccess.class) {
            return Optional.ofNullable(gammaPort).map(type::cast);
        }
        // Player context depends on the position snapshot; all other types are looked up in the
        // bound ports.
        if (type == G2mPlayerContext.class && position != null) return Optional.of(type.cast(playerContext));
        return ports.feature(type);
    }

    public Object player() {
        // Returns null whenever there is no level even if a player reference lingers, which also
        // makes isInWorld() false between worlds.
        return level() == null ? null : members.read(Member.PLAYER, client);
    }

    private String resource(Object location) {
        return location == null ? null : location.toString();
    }

    private Object holderLocation(Object holder) {
        // An unregistered holder has an empty key, which gives a null location.
        Optional<?> key = (Optional<?>) members.read(Member.KEY, holder);
        return key.isEmpty() ? null : members.read(Member.IDENTIFIER, key.get());
    }

    @Override public boolean isInWorld() {
        return player() != null;
    }

    @Override public boolean isScreenOpen() {
        return members.read(Member.SCREEN, client) != null;
    }

    @Override public boolean isSingleplayer() {
        return (boolean) members.read(Member.SINGLE, client);
    }

    public int fps() {
        return (int) members.read(Member.FPS, client);
    }

    public double guiScale() {
        // The window's scale is an int and is only widened to double here.
        return (int) members.read(Member.GUI_SCALE, window());
    }

    public String playerName() {
        Object player = player();
        return name && player != null ? (String) members.read(Member.NAME, player) : null;
    }

    public record Size(int width, int height, int guiWidth, int guiHeight) {
        float pixelX(double x) {
            // Maps GUI coordinates to window pixels: width 1920, gui width 960 and x 100 give
            // 200.0; a zero gui width gives 0 instead of an infinite or NaN result.
            return guiWidth > 0 ? (float) (x * width / guiWidth) : 0;
        }

        float pixelY(double y) {
            return guiHeight > 0 ? (float) (y * height / guiHeight) : 0;
        }
    }

    public Size size() {
        Object window = window();
        return new Size((int) members.read(Member.WIDTH, window), (int) members.read(Member.HEIGHT, window),
            (int) members.read(Member.GUI_WIDTH, window), (int) members.read(Member.GUI_HEIGHT, window));
    }

    /**
     * Requires SET_SCREEN up front; the returned runnable closes the screen only while the key
     * binds screen is the one open, leaving any other screen alone.
     */
    Runnable controlsInvalidator() {
        var controls = bindings.type("net/minecraft/client/gui/screens/options/controls/KeyBindsScreen");
        members.require(Member.SET_SCREEN);
        return () -> {
            if (controls.isInstance(members.read(Member.SCREEN, client)))
                members.read(Member.SET_SCREEN, client, null);
        };
    }

    private String biomeName(Object player, Object level) {
        if (!biome) return null;
        Object pos = members.read(Member.POS, player);
        // Avoids reading a biome at a position whose chunk is not loaded; null is returned
        // instead.
        if (!(boolean) members.read(Member.LOADED, level, pos)) return null;
        Object location = holderLocation(members.read(Member.BIOME, level, pos));
        if (location == null) return null;
        // The location is made into a translation key in the "biome" category and then translated
        // to display text.
        String key = (String) members.read(Member.LANGUAGE_KEY, location, "biome");
        return (String) members.read(Member.TEXT, members.read(Member.TRANSLATE, key));
    }

    public PlayerState playerState() {
        Object player = player();
        // Null if the position group is unavailable or there is no player; the dimension id comes
        // from the level's dimension key.
        if (position == null || player == null) return null;
        Object level = level();
        return position.read(player, biomeName(player, level),
            resource(members.read(Member.IDENTIFIER, members.read(Member.DIMENSION, level))));
    }

    public ItemState[] armor() {
        Object player = player();
        if (items == null || player == null) return new ItemState[0];
        // Each slot index from items.armor selects an ARMOR_SLOTS member whose value is the
        // equipment slot to read.
        return items.armor(slot -> members.read(Member.EQUIPPED, player, members.read(ARMOR_SLOTS[slot])));
    }

    public List<PotionState> potions() {
        return effects == null ? List.of() : effects.read(player());
    }

    public int ping() {
        Object player = player();
        // -1 means unknown: latency unresolved, no player, or no connection.
        if (!ping || player == null) return -1;
        Object connection = members.read(Member.CONNECTION, client);
        if (connection == null) return -1;
        // A status ping measurement wins when non-negative; otherwise the latency of the player's
        // own entry in the connection's player info is used.
        int measured = statusPing == null || isSingleplayer() ? -1 : statusPing.value(connection);
        if (measured >= 0) return measured;
        Object info = members.read(Member.INFO, connection, members.read(Member.UUID, player));
        return info == null ? -1 : (int) members.read(Member.LATENCY, info);
    }

    public SessionEvents pingEvents(SessionEvents events) {
        // Without a status ping the events are passed through unchanged.
        return statusPing == null ? events : statusPing.events(events);
    }

    public void closePing() {
        if (statusPing != null) statusPing.close();
    }

    public String serverAddress() {
        // Null unless in a world on a remote server with server data present.
        if (!server || !isInWorld() || isSingleplayer()) return null;
        Object data = members.read(Member.SERVER, client);
        return data == null ? null : (String) members.read(Member.ADDRESS, data);
    }

    void restoreGamma() {
        // No-op when the gamma port never bound.
        if (gammaPort != null) gammaPort.restoreGamma();
    }
}
