/*
 * Adapts a running game client to the GameAccess and ClientThread interfaces by resolving members
 * through symbol lookups and calling them on the client singleton. The constructor requires a core
 * set of symbols, fails if the singleton is not ready or is not the host's detected client class,
 * then probes optional features. A missing optional feature is logged and stored as null or false,
 * and every accessor checks that state before touching the game. Extra ports are registered in
 * OptionalPorts and looked up through feature(). Queries read level and player afresh on each
 * call, and onClient and submit route work onto the client thread through the shared scheduler.
 */
package neutron.adapter.mc1201.game;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import neutron.adapter.common.binding.ChatOutputPort;
import neutron.adapter.common.binding.ClientReadiness;
import neutron.adapter.common.binding.ClientScheduler;
import neutron.adapter.common.binding.CounterInventory;
import neutron.adapter.common.binding.FoodValuesPort;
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
import neutron.adapter.common.screen.ModernScreenFactory;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.adapter.common.world.WorldDayPort;
import neutron.spi.ClientThread;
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
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

public final class Mc1201Game implements GameAccess, ClientThread {
    /**
     * Shared empty argument array passed to the translation call, so each lookup without
     * placeholders reuses one array instead of creating a new one.
     */
    private static final Object[] NO_FORMAT_ARGS = new Object[0];
    /**
     * Built from this class's loader; returned by assets() and handed to PackSelection.
     */
    private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());
    private final Object client;
    private final Members members;
    /**
     * These flags are true only when members.optional resolved every listed symbol; accessors test
     * them first and return null or -1 when false.
     */
    private final boolean biome;
    private final boolean localization;
    private final boolean playerName;
    private final boolean ping;
    private final boolean address;
    private final StatusPing statusPing;
    private final ClientScheduler scheduler;
    /**
     * These snapshots are null when optional() caught an unresolved symbol during construction,
     * and every reader checks for null first.
     */
    private final Snapshots.Player position;
    private final Snapshots.Items armor;
    private final Snapshots.Effects effects;
    /**
     * Given method references rather than values, so it reads the current level and player on
     * every use; feature() exposes it only while position is non-null.
     */
    private final PlayerContextPort playerContext = new PlayerContextPort(this::level, this::player);
    private final OptionalPorts ports = new OptionalPorts();
    /**
     * Assigned as a side effect of the GammaAccess factory, so it stays null until that factory
     * runs; restoreGamma skips it until then.
     */
    private GammaPort gammaPort;

    public Mc1201Game(Host host, NameResolver names) {
        var bindings = new MemberBindings(host, names);
        members = new Members(host, bindings);
        // Core symbols are required: a missing one throws out of the constructor, unlike the
        // optional probes below.
        members.require(Symbol.GET_INSTANCE, Symbol.LEVEL, Symbol.PLAYER,
                Symbol.SCREEN, Symbol.GET_FPS, Symbol.GET_WINDOW, Symbol.GET_GUI_SCALE,
                Symbol.HAS_SINGLEPLAYER_SERVER);
        client = ClientReadiness.requireInitialized(members.call(Symbol.GET_INSTANCE),
                "client singleton");
        // Rejects a singleton that is not an instance of the client class the host detected.
        if (!host.clientClass().isInstance(client)) {
            throw new IllegalStateException("Minecraft singleton does not match detected client");
        }
        // Bound to this client instance; isCurrent, submit, onClient and the quickplay port all
        // share it.
        scheduler = new ClientScheduler(bindings, client);
        // DIMENSION and LOCATION are required here because playerState calls them directly to
        // build the dimension id.
        position = optional(host, "player state", () -> {
            members.require(Symbol.DIMENSION, Symbol.LOCATION);
            return new Snapshots.Player(bindings);
        });
        biome = members.optional("biome", Symbol.BLOCK_POSITION, Symbol.HAS_CHUNK_AT,
                Symbol.GET_BIOME, Symbol.UNWRAP_KEY, Symbol.LOCATION);
        localization = members.optional("localization", Symbol.TO_LANGUAGE_KEY, Symbol.EXISTS,
                Symbol.I18N_GET);
        playerName = members.optional("player name", Symbol.GET_NAME, Symbol.GET_STRING);
        armor = optional(host, "armor", () -> {
            members.require(Symbol.GET_INVENTORY, Symbol.ARMOR, Symbol.STACK_ITEM, Symbol.ITEM,
                    Symbol.GET_KEY, Symbol.GET_HOVER_NAME, Symbol.GET_STRING);
            // Item ids come from the item registry key, and display names from the stack's hover
            // name text.
            return new Snapshots.Items(bindings,
                    stack -> registryId(Symbol.ITEM, members.call(Symbol.STACK_ITEM, stack)),
                    stack -> (String) members.call(Symbol.GET_STRING,
                            members.call(Symbol.GET_HOVER_NAME, stack)));
        });
        effects = optional(host, "effects", () -> {
            members.require(Symbol.GET_EFFECT, Symbol.MOB_EFFECT, Symbol.GET_KEY,
                    Symbol.GET_DESCRIPTION_ID);
            // Effect ids come from the effect registry key; names are translated from the
            // description id, falling back to that registry id.
            return new Snapshots.Effects(bindings,
                    effect -> registryId(Symbol.MOB_EFFECT, members.call(Symbol.GET_EFFECT, effect)),
                    effect -> {
                        Object type = members.call(Symbol.GET_EFFECT, effect);
                        return translated((String) members.call(Symbol.GET_DESCRIPTION_ID, type),
                                registryId(Symbol.MOB_EFFECT, type));
                    });
        });
        ping = members.optional("ping", Symbol.GET_CONNECTION, Symbol.GET_UUID,
                Symbol.GET_PLAYER_INFO, Symbol.GET_LATENCY);
        // Attempted only when the ping symbols resolved; its connection supplier returns null
        // outside a world or in singleplayer, so it only sees remote connections.
        statusPing = ping
                ? optional(host, "status ping", () -> new StatusPing(host.releaseId(), bindings,
                        () -> isInWorld() && !isSingleplayer()
                                ? members.call(Symbol.GET_CONNECTION, client)
                                : null,
                        this::serverAddress))
                : null;
        address = members.optional("server address", Symbol.GET_CURRENT_SERVER, Symbol.IP);
        // Item tracking needs the armor snapshot, and the counters need both armor and effects, so
        // each binding is skipped when its snapshots are null.
        if (armor != null) {
            ports.bind(TrackedInventory.class, () -> new TrackedInventoryPort(bindings,
                            () -> members.call(Symbol.LEVEL, client), this::player, armor, true),
                    error -> host.log("Item Tracker unavailable", error));
        }
        if (armor != null && effects != null) {
            CounterInventory.bind(ports, bindings, this::player, armor, effects, true,
                    error -> host.log("Inventory counters unavailable", error));
        }
        // Each bind takes a factory for the port and a logger for the failure case, naming the
        // feature that is lost.
        ports.bind(PackOrganizerAccess.class, () -> new PackOrganizerPort(bindings, client,
                        () -> members.call(Symbol.SCREEN, client), true),
                error -> host.log("Pack Organizer unavailable", error));
        ports.bind(SelectedPackAccess.class, () -> new PackSelection(bindings, client, packAssets, host),
                error -> host.log("Pack display unavailable", error));
        ports.bind(QuickplayAccess.class, () -> new QuickplayPort(bindings, client, this,
                        scheduler, this::level, false),
                error -> host.log("Quickplay unavailable", error));
        ports.bind(PlayerViewAccess.class, () -> new PlayerViewPort(bindings, client,
                        this::player),
                error -> host.log("View Angles motion and perspective unavailable", error));
        ports.bind(G2mMumblePose.class, () -> new MumblePosePort(bindings, this::player),
                error -> host.log("Mumble Link unavailable", error));
        ports.bind(G2mHorse.class,
                () -> new HorseStatsPort(bindings, client, this::level, this::player, "horse",
                        "net/minecraft/world/entity/ai/attributes/Attribute"),
                error -> host.log("Horse Stats unavailable", error));
        ports.bind(ChatOutput.class, () -> ChatOutputPort.bind(bindings, client),
                error -> host.log("Auto Text Hotkey unavailable", error));
        ports.bind(WorldDayAccess.class, () -> WorldDayPort.dayTime(bindings, this::level),
                error -> host.log("World day unavailable", error));
        ports.bind(FoodValues.class,
                () -> FoodValuesPort.itemProperties(bindings, this::player),
                error -> host.log("Food values unavailable", error));
        ports.bind(UseDelayAccess.class, () -> new UseDelayPort(bindings, client),
                error -> host.log("Fast Use unavailable", error));
        // The factory stores the new port in gammaPort as well as returning it, so restoreGamma
        // can reach it directly.
        ports.bind(GammaAccess.class, () -> gammaPort = new GammaPort(bindings, client,
                        true, host, names),
                error -> host.log("1.20.1 gamma unavailable", error));
    }

    private String registryId(Symbol registry, Object entry) {
        // Calls the registry symbol with no target to obtain the registry, then asks it for the
        // entry's key; the key's text is the id.
        return members.call(Symbol.GET_KEY, members.call(registry), entry).toString();
    }

    /** Builds an optional feature, logging and returning null when its symbols cannot be resolved. */
    private static <T> T optional(Host host, String feature, java.util.function.Supplier<T> factory) {
        // Only UnresolvedSymbolException is turned into null; any other exception still escapes
        // the constructor.
        try {
            return factory.get();
        } catch (UnresolvedSymbolException missing) {
            host.log("1.20.1 " + feature + " unavailable", missing);
            return null;
        }
    }

    public ClassLoader assets() { return packAssets; }

    public Object minecraft() { return client; }

    public void closePlayerContext() { playerContext.close(); }

    public Object level() { return members.call(Symbol.LEVEL, client); }

    public Object player() {
        // PLAYER is not queried when there is no level, so between worlds this returns null and
        // isInWorld reports false.
        return members.call(Symbol.LEVEL, client) == null
                ? null : members.call(Symbol.PLAYER, client);
    }

    @Override
    public boolean isInWorld() { return player() != null; }

    @Override
    public boolean isScreenOpen() { return members.call(Symbol.SCREEN, client) != null; }

    public int fps() { return (Integer) members.call(Symbol.GET_FPS, client); }

    @Override
    public boolean isSingleplayer() {
        // Unboxed from the call result, so the symbol must return a Boolean.
        return (Boolean) members.call(Symbol.HAS_SINGLEPLAYER_SERVER, client);
    }

    public double guiScale() {
        // The scale is read from the window object, not from the client itself.
        return (Double) members.call(Symbol.GET_GUI_SCALE,
                members.call(Symbol.GET_WINDOW, client));
    }

    @Override
    public boolean isCurrent() { return scheduler.isCurrent(); }

    @Override
    public Future<?> submit(Runnable work) { return scheduler.submit(work); }

    public ModernScreenFactory createScreens(NameResolver names, ScreenCallbacks callbacks)
            throws Exception {
        // The factory is built on the client thread, and the caller blocks until it exists or the
        // construction fails.
        return onClient(() -> new ModernScreenFactory("1.20.1", names, client, callbacks));
    }

    Runnable controlsInvalidator(Host host, NameResolver names) {
        // The key binds screen type is resolved once here, and SET_SCREEN is required before the
        // returned action can run.
        var controls = new MemberBindings(host, names).type(
                "net/minecraft/client/gui/screens/controls/KeyBindsScreen");
        members.require(Symbol.SET_SCREEN);
        return () -> {
            // Clears the screen only when the key binds screen is the one open; any other screen
            // is left alone.
            if (controls.isInstance(members.call(Symbol.SCREEN, client))) {
                members.call(Symbol.SET_SCREEN, client, null);
            }
        };
    }

    /** Runs the action on the client thread and waits for it, restoring the interrupt flag afterwards. */
    public <T> T onClient(Callable<T> action) throws Exception {
        // Wrapping the action keeps its result and exception separate from the dispatch future:
        // dispatch.get waits for the run, then create.get returns the value or throws
        // ExecutionException carrying the action's failure.
        var create = new java.util.concurrent.FutureTask<>(action);
        var dispatch = submit(create);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    dispatch.get();
                    return create.get();
                } catch (InterruptedException retry) {
                    // An interrupt does not abandon the wait; the loop calls get again, and the
                    // flag is set again in finally so the caller still sees it.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public String playerName() {
        Object player = player();
        // Both the resolved name symbols and a present player are needed; otherwise null.
        return playerName && player != null
                ? (String) members.call(Symbol.GET_STRING, members.call(Symbol.GET_NAME, player))
                : null;
    }

    public PlayerState playerState() {
        Object player = player();
        // Null when position snapshots are unavailable or no player is in a world.
        if (position == null || player == null) {
            return null;
        }
        Object level = members.call(Symbol.LEVEL, client);
        Object dimension = members.call(Symbol.DIMENSION, level);
        // The dimension key's location string becomes the dimension id passed to the snapshot.
        Object location = members.call(Symbol.LOCATION, dimension);
        return position.read(player, biomeName(level, player), location.toString());
    }

    private String biomeName(Object level, Object player) {
        if (!biome) {
            return null;
        }
        Object pos = members.call(Symbol.BLOCK_POSITION, player);
        // Returns null for a position whose chunk is not loaded instead of reading its biome.
        if (!(Boolean) members.call(Symbol.HAS_CHUNK_AT, level, pos)) {
            return null;
        }
        Object holder = members.call(Symbol.GET_BIOME, level, pos);
        @SuppressWarnings("unchecked")
        var key = (java.util.Optional<Object>) members.call(Symbol.UNWRAP_KEY, holder);
        // A biome holder without a registry key yields null.
        if (key.isEmpty()) {
            return null;
        }
        Object location = members.call(Symbol.LOCATION, key.get());
        // The location is turned into a translation key with the "biome" prefix; translated falls
        // back to the raw location text when that key has no entry.
        return localization
                ? translated((String) members.call(Symbol.TO_LANGUAGE_KEY, location, "biome"),
                        location.toString())
                : location.toString();
    }

    private String translated(String key, String fallback) {
        // Only when localization resolved and the key exists is the translated text returned; for
        // a key with no entry the fallback id comes back unchanged.
        return localization && (Boolean) members.call(Symbol.EXISTS, key)
                ? (String) members.call(Symbol.I18N_GET, key, NO_FORMAT_ARGS) : fallback;
    }

    public ItemState[] armor() {
        Object player = player();
        if (armor == null || player == null) {
            // An empty array, never null, so callers can iterate without a check.
            return new ItemState[0];
        }
        Object inventory = members.call(Symbol.GET_INVENTORY, player);
        // With the reversed indexing below, slot index 0 reads list element 3 and index 3 reads
        // element 0, so the list is expected to hold four entries.
        java.util.List<?> stacks = (java.util.List<?>) members.call(Symbol.ARMOR, inventory);
        // slots are read in reverse order of the inventory's armor list
        return armor.armor(index -> stacks.get(3 - index));
    }

    public java.util.List<PotionState> potions() {
        // Passes the current player, which is null outside a world.
        return effects == null ? java.util.List.of() : effects.read(player());
    }

    /**
     * Returns -1 for unknown; a status ping measurement wins, and the player info latency is the
     * fallback.
     */
    public int ping() {
        Object player = player();
        if (!ping || player == null) {
            return -1;
        }
        Object connection = members.call(Symbol.GET_CONNECTION, client);
        if (connection == null) {
            return -1;
        }
        // In singleplayer or without a status ping, measured is -1, so control falls through to
        // the player info lookup.
        int measured = statusPing == null || isSingleplayer() ? -1 : statusPing.value(connection);
        if (measured >= 0) {
            return measured;
        }
        Object info = members.call(Symbol.GET_PLAYER_INFO, connection,
                members.call(Symbol.GET_UUID, player));
        // Null player info, for example before the player appears in the list, gives -1.
        return info == null ? -1 : (Integer) members.call(Symbol.GET_LATENCY, info);
    }

    public SessionEvents pingEvents(SessionEvents events) {
        // Without a status ping the given events pass through unchanged; otherwise they are
        // wrapped so it sees session changes.
        return statusPing == null ? events : statusPing.events(events);
    }

    public void closePing() {
        if (statusPing != null) {
            statusPing.close();
        }
    }

    public String serverAddress() {
        // Null outside a world, in singleplayer, or when the address symbols did not resolve.
        if (!address || !isInWorld() || isSingleplayer()) {
            return null;
        }
        Object server = members.call(Symbol.GET_CURRENT_SERVER, client);
        return server == null ? null : (String) members.call(Symbol.IP, server);
    }

    public <T> java.util.Optional<T> feature(Class<T> type) {
        // The player context is not registered in ports, so it is handled here and offered only
        // when position snapshots exist.
        if (type == G2mPlayerContext.class && position != null) {
            return java.util.Optional.of(type.cast(playerContext));
        }
        return ports.feature(type);
    }

    public java.util.Optional<TrackedInventory> trackedInventory() {
        return ports.feature(TrackedInventory.class);
    }

    public java.util.Optional<UseDelayAccess> useDelay() {
        return ports.feature(UseDelayAccess.class);
    }

    public java.util.Optional<GammaAccess> gamma() { return ports.feature(GammaAccess.class); }

    public void restoreGamma() {
        // A no-op while the gamma port has never been created.
        if (gammaPort != null) {
            gammaPort.restoreGamma();
        }
    }

}
