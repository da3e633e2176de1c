/*
 * Gives the 26.1 client access to the game by calling game members through a Bindings table keyed
 * by Member, which wraps MemberBindings. The constructor binds a core member set that must
 * resolve. It then tries optional member groups and snapshot helpers one at a time, logging and
 * disabling each one whose symbols fail to resolve. Last, it registers optional ports, each with a
 * handler that logs its failure. Readers fetch level, player, screen and window live from the
 * client singleton on every call, and the group booleans and null snapshot fields decide which
 * readers return real data.
 */
package neutron.adapter.mc261.game;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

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
import neutron.adapter.common.world.WorldDayPort;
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
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.UseDelayAccess;
import neutron.spi.port.WorldDayAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

public final class Mc261Game implements GameAccess {
    private final Bindings members;
    private final Host host;

    /**
     * A class loader derived from this class's loader. assets() exposes it and PackSelection
     * receives it.
     */
    private final PackAssets packAssets = new PackAssets(getClass().getClassLoader());

    private final Object client;
    private final StatusPing statusPing;
    private final ClientScheduler scheduler;
    /**
     * Reads level and player lazily through method references. feature() exposes it only when the
     * position snapshot exists.
     */
    private final PlayerContextPort playerContext =
            new PlayerContextPort(this::level, this::player);
    private final OptionalPorts ports = new OptionalPorts();

    private final Snapshots.Player position;
    private final Snapshots.Items items;
    private final Snapshots.Effects effects;

    /**
     * Each flag is true only if every member of its group resolved. biomeName, ping, serverAddress
     * and playerName check their flag before calling those members.
     */
    private final boolean biome, ping, server, name;
    /**
     * Assigned only inside the GammaAccess port factory, so it stays null until that factory runs
     * or if GammaPort construction throws. feature() and restoreGamma() both test for null.
     */
    private GammaPort gammaPort;

    public Mc261Game(Host host, NameResolver names) {
        this.host = host;
        MemberBindings bindings = new MemberBindings(host, names);
        this.members = new Bindings(bindings);
        // These core members are bound outside optional(), so an unresolved one is not caught here
        // and fails the whole constructor.
        members.bind(Member.INSTANCE, Member.PLAYER, Member.LEVEL, Member.SCREEN,
                Member.FPS, Member.WINDOW, Member.SCALE, Member.LOCAL, Member.WIDTH,
                Member.HEIGHT, Member.GUI_WIDTH, Member.GUI_HEIGHT);
        // INSTANCE is called without a receiver. Its result must pass requireInitialized and be an
        // instance of the host's client class before anything else uses it.
        this.client = ClientReadiness.requireInitialized(
                call(Member.INSTANCE), "client singleton");
        if (!host.clientClass().isInstance(client))
            throw new IllegalStateException("Unexpected Minecraft singleton");
        // The scheduler is given the raw MemberBindings, not the Bindings wrapper.
        this.scheduler = new ClientScheduler(bindings, client);
        this.name = group("player name", Member.NAME);
        this.ping = group("latency", Member.CONNECTION, Member.UUID, Member.INFO,
                Member.LATENCY);
        // Built only when the latency group resolved. Its connection supplier yields null outside
        // a world or in singleplayer. If construction fails, ping stays true while statusPing is
        // null, so ping() falls back to the player-info latency.
        this.statusPing = ping ? optional("status ping", () -> new StatusPing(
                host.releaseId(), bindings,
                () -> isInWorld() && !isSingleplayer() ? call(Member.CONNECTION, client) : null,
                this::serverAddress)) : null;
        this.server = group("server address", Member.SERVER, Member.ADDRESS);
        this.biome = group("biome", Member.POS, Member.LOADED, Member.BIOME,
                Member.KEY, Member.ID, Member.LANGUAGE_KEY, Member.TRANSLATE, Member.TEXT);
        // Each snapshot binds its extra members inside its factory, so an unresolved member leaves
        // the field null instead of failing the constructor. KEY and ID are bound again by several
        // groups.
        this.position = optional("position", () -> {
            members.bind(Member.DIMENSION, Member.ID, Member.ID_STRING);
            return new Snapshots.Player(bindings);
        });
        this.items = optional("armor", () -> {
            members.bind(Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET,
                    Member.EQUIPPED, Member.ITEM_HOLDER, Member.KEY, Member.ID,
                    Member.ID_STRING, Member.HOVER, Member.TEXT);
            // An item's id is read from ITEM_HOLDER through holderLocation and ID_STRING; its name
            // is HOVER followed by TEXT.
            return new Snapshots.Items(bindings,
                    stack -> resource(holderLocation(call(Member.ITEM_HOLDER, stack))),
                    stack -> (String) call(Member.TEXT, call(Member.HOVER, stack)));
        });
        this.effects = optional("effects", () -> {
            members.bind(Member.EFFECT, Member.KEY, Member.ID, Member.ID_STRING,
                    Member.VALUE, Member.EFFECT_NAME, Member.TEXT);
            // An effect's id comes from its EFFECT holder. Its display name is read through VALUE,
            // EFFECT_NAME and TEXT on that holder.
            return new Snapshots.Effects(bindings,
                    effect -> resource(holderLocation(call(Member.EFFECT, effect))),
                    effect -> (String) call(Member.TEXT,
                            call(Member.EFFECT_NAME, call(Member.VALUE, call(Member.EFFECT, effect)))));
        });

        // Ports that need the snapshots are registered only when those snapshots exist; the
        // counters need both items and effects.
        if (items != null) ports.bind(TrackedInventory.class,
                () -> new TrackedInventoryPort(bindings, this::level, this::player, items, false),
                error -> host.log("Item Tracker unavailable", error));
        if (items != null && effects != null) CounterInventory.bind(ports,
                bindings, this::player, items, effects, false,
                error -> host.log("Inventory counters unavailable", error));
        ports.bind(PackOrganizerAccess.class, () -> new PackOrganizerPort(bindings,
                client, () -> call(Member.SCREEN, client), false),
                error -> host.log("Pack Organizer unavailable", error));
        ports.bind(SelectedPackAccess.class,
                () -> new PackSelection(bindings, client, packAssets, host),
                error -> host.log("Pack display unavailable", error));
        ports.bind(QuickplayAccess.class, () -> new QuickplayPort(bindings,
                client, this, scheduler, this::level, false),
                error -> host.log("Quickplay unavailable", error));
        ports.bind(PlayerViewAccess.class,
                () -> new PlayerViewPort(bindings, client, this::player),
                error -> host.log("View Angles motion and perspective unavailable", error));
        ports.bind(G2mMumblePose.class,
                () -> new MumblePosePort(bindings, this::player),
                error -> host.log("Mumble Link unavailable", error));
        ports.bind(G2mHorse.class, () -> new HorseStatsPort(bindings, client,
                this::level, this::player, "equine",
                "net/minecraft/core/Holder"),
                error -> host.log("Horse Stats unavailable", error));
        ports.bind(ChatOutput.class, () -> ChatOutputPort.bind(bindings, client),
                error -> host.log("Auto Text Hotkey unavailable", error));
        ports.bind(WorldDayAccess.class,
                () -> WorldDayPort.timeline(bindings, this::level),
                error -> host.log("World day unavailable", error));
        ports.bind(FoodValues.class,
                () -> FoodValuesPort.components(bindings, this::player),
                error -> host.log("Food values unavailable", error));
        ports.bind(UseDelayAccess.class,
                () -> new UseDelayPort(bindings, client),
                error -> host.log("Fast Use unavailable", error));
        // The factory assigns the field as a side effect, so feature() can serve the scoped and
        // owned gamma types from the same instance.
        ports.bind(GammaAccess.class, () ->
                        gammaPort = new GammaPort(bindings, client, false, host, names),
                e -> host.log("Gamma unavailable", e));
    }

    /**
     * Catches only UnresolvedSymbolException; any other exception escapes. For example, release
     * "26.1.1" with feature "armor" logs "26.1.1 armor unavailable" and returns null.
     */
    private <T> T optional(String feature, Supplier<T> factory) {
        try {
            return factory.get();
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " " + feature + " unavailable", unavailable);
            return null;
        }
    }

    /**
     * Boolean.TRUE is only a non-null marker. The result is false when any member of the group
     * fails to bind.
     */
    private boolean group(String feature, Member... members) {
        return optional(feature, () -> {
            this.members.bind(members);
            return Boolean.TRUE;
        }) != null;
    }

    private Object call(Member m) { return members.call(m); }
    private Object call(Member m, Object receiver) {
        return members.call(m, receiver);
    }
    private Object call(Member m, Object receiver, Object argument) {
        return members.call(m, receiver, argument);
    }

    public ClassLoader assets() { return packAssets; }
    public Object minecraft() { return client; }
    public void closePlayerContext() { playerContext.close(); }

    public Object level() { return call(Member.LEVEL, client); }
    public Object window() { return call(Member.WINDOW, client); }
    public ClientScheduler clientThread() { return scheduler; }
    /**
     * Scoped and owned gamma access are served from gammaPort, not the port registry, and are
     * empty until it is built. Player context requires the position snapshot. Every other type
     * goes to the registry.
     */
    public <T> Optional<T> feature(Class<T> type) {
        if (type == ScopedGammaAccess.class || type == OwnedGammaAccess.class)
            return Optional.ofNullable(gammaPort).map(type::cast);
        if (type == G2mPlayerContext.class && position != null)
            return Optional.of(type.cast(playerContext));
        return ports.feature(type);
    }

    /**
     * The level is checked first, so PLAYER is never called while no level is loaded; isInWorld
     * depends on this.
     */
    public Object player() { return level() == null ? null : call(Member.PLAYER, client); }
    private String resource(Object location) {
        return location == null ? null : (String) call(Member.ID_STRING, location);
    }
    /**
     * KEY yields an Optional. An empty key gives null, and otherwise ID is applied to the key's
     * value; resource then turns that location into a string through ID_STRING.
     */
    private Object holderLocation(Object holder) {
        Optional<?> key = (Optional<?>) call(Member.KEY, holder);
        return key.isEmpty() ? null : call(Member.ID, key.get());
    }

    @Override public boolean isInWorld() { return player() != null; }
    Object currentScreen() { return call(Member.SCREEN, client); }
    @Override
    public boolean isScreenOpen() {
        return currentScreen() != null;
    }
    /**
     * LOCAL must return a Boolean; the cast unboxes it and would throw on null.
     */
    @Override public boolean isSingleplayer() { return (boolean) call(Member.LOCAL, client); }
    public int fps() { return (int) call(Member.FPS, client); }
    /**
     * SCALE returns an Integer, which is widened to double.
     */
    public double guiScale() { return ((Integer) call(Member.SCALE, window())).intValue(); }
    public String playerName() {
        Object player = player();
        return name && player != null ? (String) call(Member.NAME, player) : null;
    }

    public record Size(int width, int height, int guiWidth, int guiHeight) {
        /**
         * Converts GUI coordinates to window pixels; for example, width 1920, guiWidth 960 and x
         * 10 give 20.0. A non-positive GUI size yields 0 rather than a double division by zero.
         */
        float pixelX(double x) { return guiWidth > 0 ? (float) (x * width / guiWidth) : 0; }
        float pixelY(double y) { return guiHeight > 0 ? (float) (y * height / guiHeight) : 0; }
    }

    public Size size() {
        Object window = window();
        return new Size((int) call(Member.WIDTH, window),
                (int) call(Member.HEIGHT, window),
                (int) call(Member.GUI_WIDTH, window),
                (int) call(Member.GUI_HEIGHT, window));
    }

    /**
     * The screen class and SET_SCREEN are resolved when this method is called, so a missing symbol
     * fails here and not inside the returned runnable. The runnable clears the screen only when
     * the key binds screen is the one open.
     */
    Runnable controlsInvalidator() {
        Class<?> controls = members.type(
                "net/minecraft/client/gui/screens/options/controls/KeyBindsScreen");
        members.bind(Member.SET_SCREEN);
        return () -> {
            if (controls.isInstance(call(Member.SCREEN, client)))
                call(Member.SET_SCREEN, client, (Object) null);
        };
    }

    /**
     * Returns null when the biome group failed, when the player's position is not loaded, or when
     * the biome holder has no key. Otherwise it builds the "biome" language key from the id,
     * translates it and reads its text.
     */
    private String biomeName(Object player, Object level) {
        if (!biome) return null;
        Object pos = call(Member.POS, player);
        if (!(boolean) call(Member.LOADED, level, pos)) return null;
        Object id = holderLocation(call(Member.BIOME, level, pos));
        return id == null ? null : (String) call(Member.TEXT,
                call(Member.TRANSLATE, call(Member.LANGUAGE_KEY, id, "biome")));
    }

    /**
     * Index 0 to 3 maps head to feet. Each entry is called without a receiver to obtain the slot
     * value passed to EQUIPPED.
     */
    private static final Member[] ARMOR_SLOTS = {
            Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET
    };

    /**
     * Returns null without a position snapshot or player. The dimension id comes from DIMENSION on
     * the level, then ID and resource.
     */
    public PlayerState playerState() {
        Object player = player();
        if (position == null || player == null) return null;
        Object level = level();
        return position.read(player, biomeName(player, level),
                resource(call(Member.ID, call(Member.DIMENSION, level))));
    }

    /**
     * Yields an empty array, never null, when armor is unsupported or no player exists.
     */
    public ItemState[] armor() {
        Object player = player();
        return items == null || player == null ? new ItemState[0]
                : items.armor(slot -> call(Member.EQUIPPED, player,
                        call(ARMOR_SLOTS[slot])));
    }

    public List<PotionState> potions() {
        return effects == null ? List.of()
                : effects.read(player());
    }

    /**
     * Returns -1 when latency is unsupported, there is no player, or there is no connection. A
     * status-ping value of 0 or more from a remote server wins; otherwise the player-info latency
     * for the player's UUID is used, or -1 when no info exists.
     */
    public int ping() {
        Object player = player();
        if (!ping || player == null) return -1;
        Object connection = call(Member.CONNECTION, client);
        if (connection == null) return -1;
        int measured = statusPing != null && !isSingleplayer()
                ? statusPing.value(connection) : -1;
        if (measured >= 0) return measured;
        Object info = call(Member.INFO, connection, call(Member.UUID, player));
        return info == null ? -1 : (int) call(Member.LATENCY, info);
    }

    /**
     * Passes the events through unchanged when no status ping was built.
     */
    public SessionEvents pingEvents(SessionEvents events) {
        return statusPing == null ? events : statusPing.events(events);
    }

    public void closePing() {
        if (statusPing != null) statusPing.close();
    }

    /**
     * Returns null in singleplayer, outside a world, when the server group failed, or when no
     * server data is present.
     */
    public String serverAddress() {
        if (!server || !isInWorld() || isSingleplayer()) return null;
        Object data = call(Member.SERVER, client);
        return data == null ? null : (String) call(Member.ADDRESS, data);
    }

    void restoreGamma() {
        if (gammaPort != null) gammaPort.restoreGamma();
    }
}
