/*
 * Gives typed, reflective access to game state for several client features: the day counter, the
 * locator bar, the positional-audio link, playtime, the height limit and quickplay. Each inner
 * class resolves its fields and methods once, in its constructor, through the Mappings keys, and
 * throws ReflectiveOperationException if a required member is missing. Later calls only read or
 * invoke those handles through GameAccessImpl. The non-static inner classes share the enclosing
 * instance's minecraft object, so they must be created from a RenderAccess instance. Most readers
 * return null, or NaN for a coordinate, when no world, player or connection is present.
 */
package neutron.core.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;
import neutron.core.mapping.Mappings;

public final class RenderAccess {
  /**
   * Class used as the lookup root for the client's own fields and methods; every inner constructor
   * resolves against it.
   */
  private final Class<?> minecraftClass;
  /**
   * Client object that every field read and method call in the inner classes targets.
   */
  private final Object minecraft;

  /**
   * Immutable three-component vector; minus and negate return new instances and never change the
   * receiver.
   */
  public static final class Vec {
    public final double x;
    public final double y;
    public final double z;

    Vec(double x, double y, double z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    Vec minus(Vec other) {
      return new Vec(x - other.x, y - other.y, z - other.z);
    }

    Vec negate() {
      return new Vec(-x, -y, -z);
    }
  }

  /**
   * Reads the loaded world's time; it fails at construction rather than later if the member has
   * the wrong shape.
   */
  public final class DayCounter {
    private final Field world;
    private final Method worldTime;

    public DayCounter() throws ReflectiveOperationException {
      world = field(minecraftClass, Mappings.Member.WORLD);
      worldTime = method(type(Mappings.GameClass.WORLD), Mappings.Member.GET_WORLD_TIME);
      // The return type is checked here so that the cast to Long in worldTime cannot fail on a
      // mismatched method.
      if (worldTime.getReturnType() != long.class) {
        throw new NoSuchMethodException("Expected World.getWorldTime() to return long");
      }
    }

    /**
     * Returns null while no world is loaded, so callers must treat null as "no time available",
     * not zero.
     */
    public Long worldTime() {
      Object level = GameAccessImpl.get(world, minecraft);
      return level == null ? null : (Long) GameAccessImpl.invoke(worldTime, level);
    }
  }

  /**
   * Supplies the local player's view for the locator bar, plus optional waypoint and teammate
   * sources.
   */
  public final class LocatorBar {
    private final Waypoints waypoints;
    private final Teammates teammates;
    private final Field world;
    private final Field player;
    private final Field settings;
    private final Field perspective;
    private final Class<?> entity;
    private final Method viewer;
    private final Field yaw;
    private final Field previousYaw;
    private final Geometry geometry;

    public LocatorBar() throws ReflectiveOperationException {
      world = field(minecraftClass, Mappings.Member.WORLD);
      player = field(minecraftClass, Mappings.Member.PLAYER);
      settings = field(minecraftClass, Mappings.Member.SETTINGS);
      perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);
      entity = type(Mappings.GameClass.ENTITY);
      viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
      yaw = field(entity, Mappings.Member.ROTATION_YAW);
      previousYaw = field(entity, Mappings.Member.PREV_ROTATION_YAW);
      geometry = new Geometry();
      // Waypoint support is optional: any reflective, runtime or linkage failure is logged and
      // leaves the field null instead of failing the whole bar.
      Waypoints saved = null;
      try {
        saved = new Waypoints();
      } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
        System.err.println("[Neutron] Locator Bar waypoints unavailable: " + missing);
      }
      waypoints = saved;
      // Teammates get the same optional treatment, so either accessor may return null and callers
      // must check.
      Teammates team = null;
      try {
        team = new Teammates();
      } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
        System.err.println("[Neutron] Locator Bar teammates unavailable: " + missing);
      }
      teammates = team;
    }

    public Waypoints waypoints() {
      return waypoints;
    }

    public Teammates teammates() {
      return teammates;
    }

    public Object world() {
      return GameAccessImpl.get(world, minecraft);
    }

    /**
     * Returns null unless a world and local player exist and the camera entity is that same player
     * object, compared by identity, so spectating another entity hides the bar.
     */
    public View view(float partialTicks) {
      Object level = world();
      Object localPlayer = GameAccessImpl.get(player, minecraft);
      if (level == null || localPlayer == null || GameAccessImpl.invoke(viewer, minecraft) != localPlayer) return null;
      float from = (Float) GameAccessImpl.get(previousYaw, localPlayer);
      float to = (Float) GameAccessImpl.get(yaw, localPlayer);
      // Interpolates along the shortest arc: IEEEremainder maps the raw difference into -180..180,
      // so from 350, to 10 gives a difference of 20 rather than -340, and a partialTicks of 0.5
      // yields 360, not 180.
      float heading = from + (float) Math.IEEEremainder(to - from, 360.0) * partialTicks;
      // Front-facing third person looks back towards the player.
      if ((Integer) GameAccessImpl.get(perspective, GameAccessImpl.get(settings, minecraft)) == 2) heading += 180.0f;
      // The position is interpolated with the same partialTicks as the heading, so both describe
      // the same frame.
      return new View(level, localPlayer, geometry.interpolate(localPlayer, partialTicks), heading);
    }

    /**
     * Snapshot of one frame's view; world and player stay private so that only the enclosing bar's
     * helpers can pass them back into game calls.
     */
    public final class View {
      private final Object world;
      private final Object player;
      public final Vec position;
      public final float yaw;

      private View(Object world, Object player, Vec position, float yaw) {
        this.world = world;
        this.player = player;
        this.position = position;
        this.yaw = yaw;
      }
    }

    /**
     * Finds visible, living, non-spectating players on the local player's team; all members are
     * required, so a failure here is reported by the LocatorBar constructor.
     */
    public final class Teammates {
      private final Class<?> playerType;
      private final Class<?> living;
      private final Field players;
      private final Method team;
      private final Method spectator;
      private final Method health;
      private final Method invisible;
      private final Method inRange;
      private final Method canSee;

      private Teammates() throws ReflectiveOperationException {
        playerType = type(Mappings.GameClass.ENTITY_PLAYER);
        living = type(Mappings.GameClass.LIVING_ENTITY);
        players = field(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_PLAYERS);
        team = method(playerType, Mappings.Member.PLAYER_TEAM);
        spectator = method(playerType, Mappings.Member.IS_SPECTATOR);
        health = method(living, Mappings.Member.ENTITY_HEALTH);
        invisible = method(entity, Mappings.Member.IS_INVISIBLE_TO, playerType);
        inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class, double.class);
        canSee = method(living, Mappings.Member.CAN_SEE_ENTITY, entity);
      }

      /**
       * Calls consume with the interpolated position of each qualifying teammate and does nothing
       * when the viewer has no team or is a spectator.
       */
      public void forEach(View view, float partialTicks, Consumer<Vec> consume) {
        Object ownTeam = GameAccessImpl.invoke(team, view.player);
        if (ownTeam == null || (Boolean) GameAccessImpl.invoke(spectator, view.player)) return;
        // The list is read fresh on every call, so results follow the world as players join or
        // leave.
        for (Object candidate : (List<?>) GameAccessImpl.get(players, view.world)) {
          // The instance check runs first, so the reflective player methods that follow are only
          // invoked on player objects; teams are compared by identity, not equality.
          if (!playerType.isInstance(candidate)
              || candidate == view.player
              || GameAccessImpl.invoke(team, candidate) != ownTeam
              || (Boolean) GameAccessImpl.invoke(spectator, candidate)
              || (Float) GameAccessImpl.invoke(health, candidate) <= 0.0f
              || (Boolean) GameAccessImpl.invoke(invisible, candidate, view.player)
              || !(Boolean) GameAccessImpl.invoke(inRange, candidate, view.position.x, view.position.y, view.position.z)
              || !(Boolean) GameAccessImpl.invoke(canSee, view.player, candidate)) {
            continue;
          }
          consume.accept(geometry.interpolate(candidate, partialTicks));
        }
      }
    }
  }

  /**
   * Supplies positions, orientation and server identity for a positional-audio link.
   */
  public final class MumbleLink {
    private final Geometry geometry;
    private final Field world;
    private final Field player;
    private final Method viewer;
    private final Class<?> entity;
    private final Field yaw;
    private final Field pitch;
    private final Method eyeHeight;
    private final Method netHandler;
    private final Method networkManager;
    private final Method remoteAddress;

    public MumbleLink() throws ReflectiveOperationException {
      geometry = new Geometry();
      world = field(minecraftClass, Mappings.Member.WORLD);
      player = field(minecraftClass, Mappings.Member.PLAYER);
      viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
      entity = type(Mappings.GameClass.ENTITY);
      yaw = field(entity, Mappings.Member.ROTATION_YAW);
      pitch = field(entity, Mappings.Member.ROTATION_PITCH);
      eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT);
      netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
      networkManager =
          method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER);
      remoteAddress =
          method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.REMOTE_ADDRESS);
    }

    public Object world() {
      return GameAccessImpl.get(world, minecraft);
    }

    public Object player() {
      return GameAccessImpl.get(player, minecraft);
    }

    public Object viewer() {
      return GameAccessImpl.invoke(viewer, minecraft);
    }

    /**
     * Adds the eye height to the y of the uninterpolated position, so it follows tick positions,
     * unlike renderOrigin.
     */
    public Vec eyePosition(Object target) {
      Vec feet = geometry.position(target);
      return new Vec(feet.x, feet.y + (Float) GameAccessImpl.invoke(eyeHeight, target), feet.z);
    }

    /**
     * Frame-interpolated position, matching what is drawn for the given partialTicks.
     */
    public Vec renderOrigin(Object target, float partialTicks) {
      return geometry.interpolate(target, partialTicks);
    }

    public float yaw(Object target) {
      return (Float) GameAccessImpl.get(yaw, target);
    }

    public float pitch(Object target) {
      return (Float) GameAccessImpl.get(pitch, target);
    }

    /**
     * Walks handler to network manager to remote address and returns null if any step is null or
     * the address is not an InetSocketAddress.
     */
    public String remoteServerAddress() {
      Object handler = GameAccessImpl.invoke(netHandler, minecraft);
      Object manager = handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
      Object address = manager == null ? null : GameAccessImpl.invoke(remoteAddress, manager);
      if (!(address instanceof java.net.InetSocketAddress)) return null;
      java.net.InetSocketAddress socket = (java.net.InetSocketAddress) address;
      // getHostString returns the stored host name or literal without a reverse lookup, so this
      // call does no DNS work.
      String host = socket.getHostString();
      // IPv6 literals are bracketed so the port stays unambiguous.
      if (host.indexOf(':') >= 0) host = "[" + host + "]";
      // A host containing colons comes out as "[host]:port", while a plain name stays "host:port".
      return host + ":" + socket.getPort();
    }
  }

  /**
   * Exposes the current connection and the game's data directory for playtime tracking.
   */
  public final class Playtime {
    private final Method netHandler;
    private final Method networkManager;
    private final Method remoteAddress;
    private final Field dataDirectory;

    public Playtime() throws ReflectiveOperationException {
      netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
      networkManager =
          method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER);
      remoteAddress =
          method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.REMOTE_ADDRESS);
      // Only the data directory is optional: a missing field is logged and leaves it null, while
      // the network members stay required.
      Field directory = null;
      try {
        directory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);
      } catch (NoSuchFieldException | RuntimeException missing) {
        System.err.println("[Neutron] Playtime totals unavailable: " + missing);
      }
      dataDirectory = directory;
    }

    /**
     * Returns null when no net handler exists, for example before joining a server.
     */
    public Object connection() {
      Object handler = GameAccessImpl.invoke(netHandler, minecraft);
      return handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
    }

    /**
     * Callers must pass a non-null connection from connection(); non-socket addresses yield null.
     */
    public java.net.InetSocketAddress peer(Object connection) {
      Object address = GameAccessImpl.invoke(remoteAddress, connection);
      return address instanceof java.net.InetSocketAddress ? (java.net.InetSocketAddress) address : null;
    }

    /**
     * Returns null when the field could not be resolved at construction.
     */
    public java.io.File dataDirectory() {
      return dataDirectory == null ? null : (java.io.File) GameAccessImpl.get(dataDirectory, minecraft);
    }
  }

  /**
   * Combines the local player's height with server identity and the data directory.
   */
  public final class HeightLimit {
    private final Playtime network;
    private final Field player;
    private final Field y;

    /**
     * Builds its own Playtime, so a missing network member also makes this constructor throw.
     */
    public HeightLimit() throws ReflectiveOperationException {
      player = field(minecraftClass, Mappings.Member.PLAYER);
      y = field(type(Mappings.GameClass.ENTITY), Mappings.Member.POS_Y);
      network = new Playtime();
    }

    /**
     * NaN, not zero, signals "no player", so comparisons against a limit are false rather than
     * passing at y zero.
     */
    public double playerY() {
      Object localPlayer = GameAccessImpl.get(player, minecraft);
      return localPlayer == null ? Double.NaN : (Double) GameAccessImpl.get(y, localPlayer);
    }

    public java.io.File dataDirectory() {
      return network.dataDirectory();
    }

    /**
     * Formats the peer the same way as MumbleLink.remoteServerAddress, bracketing hosts that
     * contain colons.
     */
    public String remoteAddress() {
      Object connection = network.connection();
      java.net.InetSocketAddress peer = connection == null ? null : network.peer(connection);
      if (peer == null) return null;
      String host = peer.getHostString();
      if (host.indexOf(':') >= 0) host = "[" + host + "]";
      return host + ":" + peer.getPort();
    }
  }

  /**
   * Gives quickplay the data directory, a gate for when it may act, and a way to send a command as
   * chat.
   */
  public final class Quickplay {
    private final Field dataDirectory;
    private final Field world;
    private final Field player;
    private final Field focused;
    private final Field settings;
    private final Field hideGui;
    private final Method singleplayer;
    private final Method sendChat;

    public Quickplay() throws ReflectiveOperationException {
      // Unlike Playtime, the data directory is required here, so a missing field makes this
      // constructor throw.
      dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);
      world = field(minecraftClass, Mappings.Member.WORLD);
      player = field(minecraftClass, Mappings.Member.PLAYER);
      focused = field(minecraftClass, Mappings.Member.GAME_FOCUS);
      settings = field(minecraftClass, Mappings.Member.SETTINGS);
      hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
      singleplayer = method(minecraftClass, Mappings.Member.IS_SINGLEPLAYER);
      sendChat =
          method(type(Mappings.GameClass.PLAYER), Mappings.Member.SEND_CHAT_MESSAGE, String.class);
    }

    public java.io.File dataDirectory() {
      return (java.io.File) GameAccessImpl.get(dataDirectory, minecraft);
    }

    /**
     * Returns the world only while the game has focus, the GUI is shown, the session is not
     * singleplayer and a player exists; otherwise it returns null.
     */
    public Object activeWorld() {
      if (!(Boolean) GameAccessImpl.get(focused, minecraft)
          || (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft))
          || (Boolean) GameAccessImpl.invoke(singleplayer, minecraft)
          || GameAccessImpl.get(player, minecraft) == null) return null;
      return GameAccessImpl.get(world, minecraft);
    }

    /**
     * Sends command through the current player's chat, so a player must exist; a non-null result
     * from activeWorld meets that.
     */
    public void join(String command) {
      GameAccessImpl.invoke(sendChat, GameAccessImpl.get(player, minecraft), command);
    }
  }

  /**
   * Pairs each owning game class with the member key to look up on it.
   */
  private enum ViewerQuery {
    SWING_ITEM(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_SWING_ITEM),
    GET_HELD_ITEM(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.GET_HELD_ITEM),
    GET_PLAYER_INFO_MAP(Mappings.GameClass.NET_HANDLER, Mappings.Member.VIEW_GET_PLAYER_INFO_MAP),
    GET_SESSION(Mappings.GameClass.MINECRAFT, Mappings.Member.GET_SESSION),
    GET_NET_HANDLER(Mappings.GameClass.MINECRAFT, Mappings.Member.GET_NET_HANDLER),
    VIEW_GET_PROFILE(Mappings.GameClass.SESSION, Mappings.Member.VIEW_GET_PROFILE),
    WORLD_TIME(Mappings.GameClass.WORLD, Mappings.Member.WORLD_TIME),
    VIEW_GET_SEED(Mappings.GameClass.WORLD, Mappings.Member.VIEW_GET_SEED),
    VIEW_GET_DIFFICULTY(Mappings.GameClass.WORLD, Mappings.Member.VIEW_GET_DIFFICULTY),
    WORLD_SCOREBOARD(Mappings.GameClass.WORLD, Mappings.Member.WORLD_SCOREBOARD),
    PROVIDER_DIMENSION(Mappings.GameClass.WORLD_PROVIDER, Mappings.Member.PROVIDER_DIMENSION),
    ENTITY_ID(Mappings.GameClass.ENTITY, Mappings.Member.ENTITY_ID),
    IS_INVISIBLE(Mappings.GameClass.ENTITY, Mappings.Member.IS_INVISIBLE),
    IS_SNEAKING(Mappings.GameClass.ENTITY, Mappings.Member.IS_SNEAKING),
    GET_UNIQUE_ID(Mappings.GameClass.ENTITY, Mappings.Member.GET_UNIQUE_ID),
    VIEW_GET_GAME_PROFILE(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.VIEW_GET_GAME_PROFILE),
    VIEW_GET_CURRENT_GAME_TYPE(
        Mappings.GameClass.PLAYER_CONTROLLER, Mappings.Member.VIEW_GET_CURRENT_GAME_TYPE),
    VIEW_GET_SCORE_OBJECTIVES(
        Mappings.GameClass.SCOREBOARD, Mappings.Member.VIEW_GET_SCORE_OBJECTIVES),
    VIEW_GET_SCORES(Mappings.GameClass.SCOREBOARD, Mappings.Member.VIEW_GET_SCORES),
    VIEW_GET_TEAMS(Mappings.GameClass.SCOREBOARD, Mappings.Member.VIEW_GET_TEAMS),
    PLAYER_INFO_PROFILE(Mappings.GameClass.PLAYER_INFO, Mappings.Member.PLAYER_INFO_PROFILE),
    PLAYER_NAME(Mappings.GameClass.ENTITY, Mappings.Member.PLAYER_NAME),
    DISPLAY_NAME(Mappings.GameClass.ENTITY, Mappings.Member.DISPLAY_NAME),
    OBJECTIVE_DISPLAY_NAME(
        Mappings.GameClass.SCORE_OBJECTIVE, Mappings.Member.OBJECTIVE_DISPLAY_NAME),
    ITEM_DISPLAY_NAME(Mappings.GameClass.ITEMSTACK, Mappings.Member.ITEM_DISPLAY_NAME),
    FORMATTED_TEXT(Mappings.GameClass.CHAT_COMPONENT, Mappings.Member.FORMATTED_TEXT),
    CHAT_PLAIN_TEXT(Mappings.GameClass.CHAT_COMPONENT, Mappings.Member.CHAT_PLAIN_TEXT);

    final Mappings.GameClass owner;
    final Mappings.Member member;

    ViewerQuery(Mappings.GameClass owner, Mappings.Member member) {
      this.owner = owner;
      this.member = member;
    }
  }
}
