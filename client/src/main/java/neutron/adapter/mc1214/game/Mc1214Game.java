/*
 * Wraps the 1.21.4 client behind GameAccess by binding named members into method handles keyed by
 * Member and reading game state through them. The constructor first binds a core set that must
 * resolve, then fetches the client singleton and tries each optional feature group. A group whose
 * symbols fail to resolve is logged and left off as a false flag or a null snapshot, and the
 * public readers check these before touching its handles. Port-backed features are registered with
 * OptionalPorts and served through feature, and every read goes through call and invoke, which
 * require the member to be bound first.
 */
package neutron.adapter.mc1214.game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.EnumMap;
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

public final class Mc1214Game implements GameAccess {
  /**
   * armor maps slot index n through this array, so index 0 reads HEAD and index 3 reads FEET.
   */
  private static final Member[] ARMOR_SLOTS = {
    Member.HEAD, Member.CHEST, Member.LEGS, Member.FEET
  };

  /**
   * Handles are stored after being adapted to an all-Object signature, which lets invoke use
   * invokeExact with Object arguments and an Object result.
   */
  private final EnumMap<Member, MethodHandle> handles = new EnumMap<>(Member.class);
  private final MemberBindings bindings;
  private final Host host;
  private final PackAssets packAssets = new PackAssets(Mc1214Game.class.getClassLoader());
  private final Object client;
  private final StatusPing statusPing;
  private final ClientScheduler scheduler;
  private final PlayerContextPort playerContext =
      new PlayerContextPort(this::level, this::player);
  private final OptionalPorts ports = new OptionalPorts();

  private final Snapshots.Player position;
  private final Snapshots.Items items;
  private final Snapshots.Effects effects;
  private final boolean biome;
  private final boolean ping;
  private final boolean server;
  private final boolean name;
  /**
   * Set only by the GammaAccess factory lambda, so it stays null if that factory never runs or
   * throws; feature and restoreGamma both check for null.
   */
  private GammaPort gammaPort;

  public Mc1214Game(Host host, NameResolver names) {
    this.host = host;
    bindings = new MemberBindings(host, names);
    // These core members are bound outside optional, so an unresolved symbol here propagates out
    // of the constructor instead of disabling a feature.
    bind(
        Member.INSTANCE,
        Member.PLAYER,
        Member.LEVEL,
        Member.SCREEN,
        Member.FPS,
        Member.WINDOW,
        Member.GUI_SCALE,
        Member.INTEGRATED,
        Member.WIDTH,
        Member.HEIGHT,
        Member.GUI_WIDTH,
        Member.GUI_HEIGHT);
    // INSTANCE is invoked with no arguments. A null result throws GameNotReadyException, and a
    // value that is not an instance of the host's client class throws IllegalStateException.
    client = ClientReadiness.requireInitialized(call(Member.INSTANCE), "client singleton");
    if (!host.clientClass().isInstance(client)) {
      throw new IllegalStateException("Unexpected Minecraft singleton");
    }
    scheduler = new ClientScheduler(bindings, client);

    name = group("player name", Member.NAME);
    ping =
        group(
            "latency",
            Member.CONNECTION,
            Member.UUID,
            Member.INFO,
            Member.LATENCY);
    // Attempted only when the latency group bound. Its connection supplier gives null when not in
    // a world or in singleplayer, because the ternary tests the whole or-expression.
    statusPing =
        ping
            ? optional(
                "status ping",
                () ->
                    new StatusPing(
                        host.releaseId(),
                        bindings,
                        () -> !isInWorld() || isSingleplayer() ? null : call(Member.CONNECTION, client),
                        this::serverAddress))
            : null;
    server = group("server address", Member.SERVER, Member.ADDRESS);
    biome =
        group(
            "biome",
            Member.BLOCK_POS,
            Member.HAS_CHUNK,
            Member.BIOME,
            Member.UNWRAP,
            Member.LOCATION,
            Member.LANG_KEY,
            Member.TRANSLATE,
            Member.STRING);
    // Extra members are bound inside the factory, so a failed bind leaves position null and
    // playerState returns null. Members bound before the failing one stay in the handles map,
    // because computeIfAbsent stores each one as it succeeds.
    position =
        optional(
            "position",
            () -> {
              bind(Member.DIMENSION, Member.LOCATION, Member.RESOURCE_STRING);
              return new Snapshots.Player(bindings);
            });
    items =
        optional(
            "armor",
            () -> {
              bind(
                  Member.HEAD,
                  Member.CHEST,
                  Member.LEGS,
                  Member.FEET,
                  Member.EQUIPPED,
                  Member.ITEMS,
                  Member.ITEM,
                  Member.ITEM_KEY,
                  Member.RESOURCE_STRING,
                  Member.HOVER_NAME,
                  Member.STRING);
              // The item id comes from passing the ITEMS value and the stack's ITEM to ITEM_KEY,
              // then converting the resulting key with RESOURCE_STRING.
              return new Snapshots.Items(
                  bindings,
                  stack ->
                      resource(call(Member.ITEM_KEY, call(Member.ITEMS), call(Member.ITEM, stack))),
                  stack -> (String) call(Member.STRING, call(Member.HOVER_NAME, stack)));
            });
    effects =
        optional(
            "effects",
            () -> {
              bind(
                  Member.EFFECT,
                  Member.UNWRAP,
                  Member.LOCATION,
                  Member.RESOURCE_STRING,
                  Member.VALUE,
                  Member.EFFECT_NAME,
                  Member.STRING);
              return new Snapshots.Effects(
                  bindings,
                  effect -> {
                    // holderLocation gives null when the effect's holder has no key, so the id
                    // function returns null instead of a string.
                    Object key = holderLocation(call(Member.EFFECT, effect));
                    return key == null ? null : resource(key);
                  },
                  effect ->
                      (String)
                          call(
                              Member.STRING,
                              call(Member.EFFECT_NAME, call(Member.VALUE, call(Member.EFFECT, effect)))));
            });
    // The item tracker needs only the items snapshot, while the counters need both items and
    // effects; each is skipped entirely when a snapshot it needs is null.
    if (items != null) {
      ports.bind(
          TrackedInventory.class,
          () -> new TrackedInventoryPort(bindings, this::level, this::player, items, false),
          error -> host.log("Item Tracker unavailable", error));
    }
    if (items != null && effects != null) {
      CounterInventory.bind(
          ports,
          bindings,
          this::player,
          items,
          effects,
          false,
          error -> host.log("Inventory counters unavailable", error));
    }
    // The remaining ports are registered unconditionally. Each error callback logs its named
    // feature as unavailable.
    ports.bind(
        PackOrganizerAccess.class,
        () ->
            new PackOrganizerPort(bindings, client, () -> call(Member.SCREEN, client), true),
        error -> host.log("Pack Organizer unavailable", error));
    ports.bind(
        SelectedPackAccess.class,
        () -> new PackSelection(bindings, client, packAssets, host),
        error -> host.log("Pack display unavailable", error));
    ports.bind(
        QuickplayAccess.class,
        () -> new QuickplayPort(bindings, client, this, scheduler, this::level, false),
        error -> host.log("Quickplay unavailable", error));
    ports.bind(
        PlayerViewAccess.class,
        () -> new PlayerViewPort(bindings, client, this::player),
        error ->
            host.log("View Angles motion and perspective unavailable", error));
    ports.bind(
        G2mMumblePose.class,
        () -> new MumblePosePort(bindings, this::player),
        error -> host.log("Mumble Link unavailable", error));
    ports.bind(
        G2mHorse.class,
        () ->
            new HorseStatsPort(
                bindings,
                client,
                this::level,
                this::player,
                "horse",
                "net/minecraft/core/Holder"),
        error -> host.log("Horse Stats unavailable", error));
    ports.bind(
        ChatOutput.class,
        () -> ChatOutputPort.bind(bindings, client),
        error -> host.log("Auto Text Hotkey unavailable", error));
    ports.bind(
        WorldDayAccess.class,
        () -> WorldDayPort.dayTime(bindings, this::level),
        error -> host.log("World day unavailable", error));
    ports.bind(
        FoodValues.class,
        () -> FoodValuesPort.components(bindings, this::player),
        error -> host.log("Food values unavailable", error));
    ports.bind(
        UseDelayAccess.class,
        () -> new UseDelayPort(bindings, client),
        error -> host.log("Fast Use unavailable", error));
    // The factory both builds the port and stores it in gammaPort, because feature serves the
    // scoped and owned gamma types from that field rather than from ports.
    ports.bind(
        GammaAccess.class,
        () -> gammaPort = new GammaPort(bindings, client, false, host, names),
        e -> host.log("Gamma unavailable", e));
  }

  /**
   * Only UnresolvedSymbolException counts as a missing feature; any other exception from the
   * factory propagates and aborts construction. The returned null is the marker the readers check.
   */
  private <T> T optional(String feature, Supplier<T> factory) {
    try {
      return factory.get();
    } catch (UnresolvedSymbolException unavailable) {
      host.log("1.21.4 " + feature + " unavailable", unavailable);
      return null;
    }
  }

  /**
   * Returns true only when every member bound. Boolean.TRUE gives optional a non-null result,
   * which tells success apart from the logged failure.
   */
  private boolean group(String feature, Member... members) {
    return optional(
            feature,
            () -> {
              bind(members);
              return Boolean.TRUE;
            })
        != null;
  }

  /**
   * computeIfAbsent makes repeated binds free, which matters because groups share members such as
   * LOCATION, RESOURCE_STRING and STRING.
   */
  private void bind(Member... members) {
    for (Member member : members) {
      handles.computeIfAbsent(
          member,
          m -> {
            // A symbol without a parenthesis is a field. For example, a bare field name becomes
            // GET and a signature such as "getWindow()..." becomes VIRTUAL, and isStatic then
            // picks the static variant of either.
            boolean field = !m.symbol.contains("(");
            MemberBindings.Kind kind =
                field
                    ? (m.isStatic ? MemberBindings.Kind.GET_STATIC : MemberBindings.Kind.GET)
                    : (m.isStatic ? MemberBindings.Kind.STATIC : MemberBindings.Kind.VIRTUAL);
            // asFixedArity stops a trailing array parameter from collecting arguments. asType then
            // turns every parameter and the return into Object, so a handle taking one receiver
            // becomes (Object)Object.
            MethodHandle handle = bindings.bind(m.symbol, kind).asFixedArity();
            return handle.asType(MethodType.genericMethodType(handle.type().parameterCount()));
          });
    }
  }

  private <T> T call(Member member) {
    return invoke(member, new Object[0]);
  }

  private <T> T call(Member member, Object receiver) {
    return invoke(member, new Object[] {receiver});
  }

  private <T> T call(Member member, Object receiver, Object arg) {
    return invoke(member, new Object[] {receiver, arg});
  }

  /**
   * The member must already be bound, and the argument count must equal its handle's parameter
   * count, because invokeExact needs the exact all-Object shape.
   */
  private <T> T invoke(Member member, Object[] args) {
    MethodHandle handle = handles.get(member);
    Object result;
    try {
      result =
          switch (args.length) {
            case 0 -> handle.invokeExact();
            case 1 -> handle.invokeExact(args[0]);
            case 2 -> handle.invokeExact(args[0], args[1]);
            default -> throw new AssertionError(member);
          };
    } catch (RuntimeException | Error failure) {
      throw failure;
    } catch (Throwable failure) {
      throw new IllegalStateException(member.symbol, failure);
    }
    // The cast is unchecked, so a caller expecting the wrong type fails with ClassCastException at
    // its own assignment, not here.
    @SuppressWarnings("unchecked")
    T value = (T) result;
    return value;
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
    return call(Member.LEVEL, client);
  }

  public Object window() {
    return call(Member.WINDOW, client);
  }

  public ClientScheduler clientThread() {
    return scheduler;
  }

  /**
   * Gamma types are answered from gammaPort, and the player context is answered only when the
   * position snapshot bound; every other type goes to ports.
   */
  public <T> Optional<T> feature(Class<T> type) {
    if (type == ScopedGammaAccess.class || type == OwnedGammaAccess.class) {
      return Optional.ofNullable(gammaPort).map(type::cast);
    }
    if (type == G2mPlayerContext.class && position != null) {
      return Optional.of(type.cast(playerContext));
    }
    return ports.feature(type);
  }

  /**
   * The level is checked first, so PLAYER is read only while a level is loaded; with no level this
   * returns null.
   */
  public Object player() {
    return level() == null ? null : call(Member.PLAYER, client);
  }

  private String resource(Object location) {
    return (String) call(Member.RESOURCE_STRING, location);
  }

  private Object holderLocation(Object holder) {
    Optional<?> key = call(Member.UNWRAP, holder);
    return key.isEmpty() ? null : call(Member.LOCATION, key.get());
  }

  @Override
  public boolean isInWorld() {
    return player() != null;
  }

  @Override
  public boolean isScreenOpen() {
    return call(Member.SCREEN, client) != null;
  }

  @Override
  public boolean isSingleplayer() {
    // The result is unboxed from Boolean, so INTEGRATED must return a non-null value.
    return (Boolean) call(Member.INTEGRATED, client);
  }

  public int fps() {
    return (Integer) call(Member.FPS, client);
  }

  public double guiScale() {
    return (Double) call(Member.GUI_SCALE, window());
  }

  public String playerName() {
    Object player = player();
    return name && player != null ? (String) call(Member.NAME, player) : null;
  }

  /**
   * Converts GUI coordinates to window pixels by scaling with width over guiWidth. For width 1920
   * and guiWidth 480, x 10 maps to 40. A GUI dimension of zero or less gives 0 instead of an
   * infinite or NaN result.
   */
  public record Size(int width, int height, int guiWidth, int guiHeight) {
    float pixelX(double x) {
      return guiWidth > 0 ? (float) (x * width / guiWidth) : 0;
    }

    float pixelY(double y) {
      return guiHeight > 0 ? (float) (y * height / guiHeight) : 0;
    }
  }

  /**
   * The four window members must return Integer values, since the results are unboxed into the
   * record's int components.
   */
  public Size size() {
    Object window = window();
    return new Size(
        call(Member.WIDTH, window),
        call(Member.HEIGHT, window),
        call(Member.GUI_WIDTH, window),
        call(Member.GUI_HEIGHT, window));
  }

  /**
   * Binds SET_SCREEN only when first asked. The returned runnable clears the screen to null when
   * the current screen is a KeyBindsScreen instance and does nothing otherwise.
   */
  Runnable controlsInvalidator() {
    Class<?> controls =
        bindings.type("net/minecraft/client/gui/screens/options/controls/KeyBindsScreen");
    bind(Member.SET_SCREEN);
    return () -> {
      if (controls.isInstance(call(Member.SCREEN, client))) call(Member.SET_SCREEN, client, null);
    };
  }

  /**
   * Returns null when the biome group failed, when the chunk at the player's block position is not
   * loaded, or when the biome holder has no key. Otherwise the location becomes a "biome" language
   * key, which is translated and converted to a string.
   */
  private String biomeName(Object player, Object level) {
    if (!biome) return null;
    Object pos = call(Member.BLOCK_POS, player);
    if (!(Boolean) call(Member.HAS_CHUNK, level, pos)) return null;
    Object location = holderLocation(call(Member.BIOME, level, pos));
    return location == null
        ? null
        : (String) call(Member.STRING, call(Member.TRANSLATE, call(Member.LANG_KEY, location, "biome")));
  }

  public PlayerState playerState() {
    Object player = player();
    // The dimension id is read from the level's DIMENSION key through LOCATION and
    // RESOURCE_STRING, which the position group bound.
    if (position == null || player == null) return null;
    Object level = level();
    return position.read(
        player,
        biomeName(player, level),
        resource(call(Member.LOCATION, call(Member.DIMENSION, level))));
  }

  public ItemState[] armor() {
    Object player = player();
    if (items == null || player == null) return new ItemState[0];
    // Each slot index picks a Member from ARMOR_SLOTS, and its value is passed with the player to
    // EQUIPPED. A failed items group or an absent player gives an empty array.
    return items.armor(slot -> call(Member.EQUIPPED, player, call(ARMOR_SLOTS[slot])));
  }

  public List<PotionState> potions() {
    // The player is passed as returned, including null outside a world; only a failed effects
    // group short-circuits to an empty list.
    return effects == null ? List.of() : effects.read(player());
  }

  /**
   * A result of -1 means no latency is known. In multiplayer the status ping is tried first. A
   * negative result falls back to the INFO entry the connection returns for the player's UUID,
   * read through LATENCY.
   */
  public int ping() {
    Object player = player();
    if (!ping || player == null) return -1;
    Object connection = call(Member.CONNECTION, client);
    if (connection == null) return -1;
    int measured = statusPing != null && !isSingleplayer() ? statusPing.value(connection) : -1;
    if (measured >= 0) return measured;
    Object info = call(Member.INFO, connection, call(Member.UUID, player));
    return info == null ? -1 : (Integer) call(Member.LATENCY, info);
  }

  public SessionEvents pingEvents(SessionEvents events) {
    // Returns the given events unchanged when no status ping was created.
    return statusPing == null ? events : statusPing.events(events);
  }

  public void closePing() {
    if (statusPing != null) statusPing.close();
  }

  public String serverAddress() {
    // Only a multiplayer session in a world has an address; a null SERVER value also gives null.
    if (!server || !isInWorld() || isSingleplayer()) return null;
    Object data = call(Member.SERVER, client);
    return data == null ? null : (String) call(Member.ADDRESS, data);
  }

  void restoreGamma() {
    // Does nothing when the gamma port was never created.
    if (gammaPort != null) gammaPort.restoreGamma();
  }
}
