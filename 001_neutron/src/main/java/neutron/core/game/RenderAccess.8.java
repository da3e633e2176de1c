/*
 * Gives code reflective access to a running game instance, using names resolved through Mappings
 * and loading the Netty and Forge types named here through the game class's own loader. Replay
 * reads the player, data directory, pose and live connection, and measures Netty buffers;
 * ReplayLocal turns clientbound PLAY packets into byte arrays; ReplayViewer goes the other way,
 * wrapping bytes in packet buffers, decoding them and building embedded channels around a handler.
 * The inner classes are non-static, so each needs a RenderAccess, and they share its
 * minecraftClass, mappings and minecraft fields. ReplayBuffer does the raw ByteBuf reads for all
 * of them.
 */
package neutron.core.game;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import neutron.core.mapping.Mappings;

public final class RenderAccess {

  public final class Replay {
    private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
    private final Field directory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);
    private final Method netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
    private final Method networkManager = method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER);
    private final Field channel = field(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.NETWORK_CHANNEL);
    private final Method isLocal = method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.NETWORK_LOCAL);
    private final Method isOpen = method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.IS_CHANNEL_OPEN);
    /**
     * Netty is loaded with initialize set to false through the game's loader, so the handle
     * belongs to the same ChannelHandlerContext type the game's pipeline uses.
     */
    private final Method contextChannel = Class.forName("io.netty.channel.ChannelHandlerContext", false, minecraftClass.getClassLoader()).getMethod("channel");
    private final ReplayBuffer buffers = new ReplayBuffer();
    private final Field[] position = fields(Mappings.GameClass.ENTITY, Mappings.Member.POS_X, Mappings.Member.POS_Y, Mappings.Member.POS_Z);
    private final Field yaw = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_YAW);
    private final Field pitch = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_PITCH);

    /**
     * All field initializers above run here, so a mapping that cannot be resolved makes
     * construction throw instead of failing on a later call.
     */
    public Replay() throws ReflectiveOperationException {}

    public File dataDirectory() { return (File) GameAccessImpl.get(directory, minecraft); }

    public Object player() { return GameAccessImpl.get(player, minecraft); }

    /** Returns the current network manager while its channel is open, otherwise null. */
    public Object connection() {
      Object handler = GameAccessImpl.invoke(netHandler, minecraft);
      Object connection = handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
      // Null covers three cases: no net handler, no network manager, or a manager whose channel
      // reports closed. The open check assumes the mapped method returns a non-null Boolean.
      return connection == null || !((Boolean) GameAccessImpl.invoke(isOpen, connection)).booleanValue() ? null : connection;
    }

    public boolean local(Object connection) { return ((Boolean) GameAccessImpl.invoke(isLocal, connection)).booleanValue(); }

    public Object channel(Object connection) { return GameAccessImpl.get(channel, connection); }

    public Object contextChannel(Object context) { return GameAccessImpl.invoke(contextChannel, context); }

    /**
     * Counts only readable bytes, so for a partly read buffer the size is writer index minus
     * reader index.
     */
    public int frameSize(Object buffer) { return buffers.size(buffer); }

    public byte[] copyFrame(Object buffer, int size) { return buffers.copy(buffer, size); }

    public Vec position(Object localPlayer) { return vector(position, localPlayer); }

    public float yaw(Object localPlayer) { return ((Float) GameAccessImpl.get(yaw, localPlayer)).floatValue(); }

    public float pitch(Object localPlayer) { return ((Float) GameAccessImpl.get(pitch, localPlayer)).floatValue(); }
  }

  /** In-process serialization of clientbound PLAY packets, including Forge FML proxy packets. */
  public final class ReplayLocal {
    private final ReplayBuffer buffers = new ReplayBuffer();
    private final Class<?> packet = type(Mappings.GameClass.PACKET);
    private final Class<?> packetBuffer = type(Mappings.GameClass.PACKET_BUFFER);
    private final Class<?> state = type(Mappings.GameClass.CONNECTION_STATE);
    private final Class<?> direction = type(Mappings.GameClass.PACKET_DIRECTION);
    private final Field play = field(state, Mappings.Member.PLAY_STATE);
    private final Field clientbound = field(direction, Mappings.Member.CLIENTBOUND_DIRECTION);
    private final Method packetId = method(state, Mappings.Member.GET_PACKET_ID, direction, packet);
    private final Method writePacket = method(packet, Mappings.Member.WRITE_PACKET_DATA, packetBuffer);
    private final Method writeVarInt = method(packetBuffer, Mappings.Member.WRITE_VARINT, int.class);
    /**
     * The packet buffer is built around a raw ByteBuf, so this constructor takes the Netty type
     * that ReplayBuffer loaded.
     */
    private final Constructor<?> wrap = packetBuffer.getConstructor(buffers.type);
    private final Method unpooled = Class.forName("io.netty.buffer.Unpooled", false, minecraftClass.getClassLoader()).getMethod("buffer", int.class, int.class);
    private final Method release = buffers.type.getMethod("release");
    private final Method duplicate = buffers.type.getMethod("duplicate");
    private final Class<?> customPayload = type(Mappings.GameClass.SERVER_CUSTOM_PAYLOAD);
    private final Constructor<?> newPayload = customPayload.getConstructor(String.class, packetBuffer);
    private final Method payloadChannel = method(customPayload, Mappings.Member.PAYLOAD_CHANNEL);
    private final Method payloadBuffer = method(customPayload, Mappings.Member.PAYLOAD_DATA);

    public ReplayLocal() throws ReflectiveOperationException {}

    /** Serializes one packet as its var-int id followed by its data; returns null when it has no PLAY id. */
    public byte[] encode(Object packet, int maximum) throws ReflectiveOperationException {
      Object payload = packet;
      // Forge proxy packets are written as vanilla custom payload packets.
      if ("net.minecraftforge.fml.common.network.internal.FMLProxyPacket".equals(packet.getClass().getName())) {
        payload = proxyPayload(packet, duplicate, wrap, newPayload);
      }
      // The id is looked up for the PLAY state and clientbound direction, which are read as static
      // constants, hence the null targets.
      Integer id = (Integer) GameAccessImpl.invoke(packetId, GameAccessImpl.get(this.play, null), GameAccessImpl.get(clientbound, null), payload);
      // Null means the packet type has no PLAY clientbound id, and nothing has been allocated yet
      // at this point.
      if (id == null) return null;
      // Only an exact custom payload packet is rebuilt. Writing it through a duplicate leaves the
      // original's shared buffer indices untouched. Proxy packets were already replaced above and
      // do not match here.
      if (packet.getClass() == customPayload) {
        Object source = GameAccessImpl.invoke(duplicate, GameAccessImpl.invoke(payloadBuffer, packet));
        payload = newPayload.newInstance(GameAccessImpl.invoke(payloadChannel, packet), wrap.newInstance(source));
      }
      // Initial capacity is capped at 256 and the hard cap is maximum. With maximum 2097152 the
      // buffer starts at 256 bytes and may grow to 2097152; with maximum 100 both values are 100.
      // A packet larger than maximum makes Netty throw while writing.
      Object out = GameAccessImpl.invoke(unpooled, null, Math.min(256, maximum), maximum);
      try {
        Object buffer = wrap.newInstance(out);
        GameAccessImpl.invoke(writeVarInt, buffer, id);
        GameAccessImpl.invoke(writePacket, payload, buffer);
        // The bytes are copied out before the finally block releases the buffer, so the returned
        // array does not depend on the buffer.
        return buffers.copy(out, buffers.size(out));
      } finally {
        // Released on every path, including a failed write, so the unpooled buffer is never left
        // allocated.
        GameAccessImpl.invoke(release, out);
      }
    }
  }

  /** Copies a Forge proxy packet's channel and payload into a new custom payload packet. */
  static Object proxyPayload(Object proxy, Method duplicate, Constructor<?> wrap, Constructor<?> payload)
      throws ReflectiveOperationException {
    Method channel = proxy.getClass().getMethod("channel");
    Method source = proxy.getClass().getMethod("payload");
    // A duplicate shares the proxy's bytes but has its own reader and writer indices, so writing
    // the new packet does not move the proxy's payload.
    Object copy = GameAccessImpl.invoke(duplicate, GameAccessImpl.invoke(source, proxy));
    return payload.newInstance(GameAccessImpl.invoke(channel, proxy), wrap.newInstance(copy));
  }

  private final class ReplayBuffer {
    /**
     * Wraps only the ByteBuf calls needed to measure and copy a buffer without consuming it.
     */
    private final Class<?> type = Class.forName("io.netty.buffer.ByteBuf", false, minecraftClass.getClassLoader());
    private final Method readableBytes = type.getMethod("readableBytes");
    private final Method readerIndex = type.getMethod("readerIndex");
    private final Method getBytes = type.getMethod("getBytes", int.class, byte[].class);

    ReplayBuffer() throws ReflectiveOperationException {}

    int size(Object buffer) { return ((Integer) GameAccessImpl.invoke(readableBytes, buffer)).intValue(); }

    byte[] copy(Object buffer, int size) {
      byte[] bytes = new byte[size];
      // getBytes with an explicit index does not advance the reader index, so the source buffer
      // can still be read afterwards. A size above the readable bytes makes Netty throw.
      GameAccessImpl.invoke(getBytes, buffer, GameAccessImpl.invoke(readerIndex, buffer), bytes);
      return bytes;
    }
  }

  /**
   * Immutable three-component vector; minus and negate each return a new instance.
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

    Vec minus(Vec other) { return new Vec(x - other.x, y - other.y, z - other.z); }

    Vec negate() { return new Vec(-x, -y, -z); }
  }

  public final class ReplayViewer {
    /**
     * These three caches are filled on first lookup and keyed by member or class alone. The owner
     * and parameter types passed later for an already cached member are not consulted again.
     */
    private final Map<Mappings.Member, Field> fields = new EnumMap<Mappings.Member, Field>(Mappings.Member.class);
    private final Map<Mappings.Member, Method> methods = new EnumMap<Mappings.Member, Method>(Mappings.Member.class);
    private final Map<Mappings.GameClass, Class<?>> types = new EnumMap<Mappings.GameClass, Class<?>>(Mappings.GameClass.class);
    /**
     * Created lazily by buffers(), so the Netty handles are looked up only when a buffer is first
     * needed.
     */
    private Buffers buffers;
    private ReplayLocal encoder;
    private Map<Integer, Class<?>> packetTypes;

    /**
     * Groups the Netty allocation and wrapping handles. The constructor throws if any of them
     * cannot be found, and then none is cached.
     */
    private final class Buffers {
      final ReplayBuffer bytes = new ReplayBuffer();
      final Class<?> unpooled = library("io.netty.buffer.Unpooled");
      final Method allocate = unpooled.getMethod("buffer");
      final Method wrapped = unpooled.getMethod("wrappedBuffer", byte[].class);
      final Method release = bytes.type.getMethod("release");
      final Constructor<?> packetBuffer = resolve(Mappings.GameClass.PACKET_BUFFER).getConstructor(bytes.type);

      Buffers() throws ReflectiveOperationException {}
    }

    Object minecraft() { return minecraft; }

    /** Resolves a mapped game class and caches it. */
    Class<?> resolve(Mappings.GameClass type) {
      Class<?> found = types.get(type);
      if (found == null) {
        try {
          found = RenderAccess.this.type(type);
        } catch (ClassNotFoundException error) {
          // A missing class becomes an unchecked exception carrying the enum name, so callers of
          // resolve need not handle ClassNotFoundException.
          throw new IllegalStateException(type.name(), error);
        }
        types.put(type, found);
      }
      return found;
    }

    Class<?> resolveMcp(String name) throws ClassNotFoundException {
      return mappings.gameClassMcp(name, minecraftClass.getClassLoader());
    }

    /** Loads a class through the game's class loader without initializing it. */
    Class<?> library(String name) throws ClassNotFoundException {
      return Class.forName(name, false, minecraftClass.getClassLoader());
    }

    /**
     * Tries every declared constructor with the right arity, private ones included. An
     * IllegalArgumentException means the argument types did not fit and the next candidate is
     * tried. Exceptions thrown inside a matching constructor propagate immediately.
     */
    Object construct(Class<?> owner, Object... arguments) throws ReflectiveOperationException {
      for (Constructor<?> candidate : owner.getDeclaredConstructors()) {
        if (candidate.getParameterCount() != arguments.length) continue;
        candidate.setAccessible(true);
        try {
          return candidate.newInstance(arguments);
        } catch (IllegalArgumentException ignored) {
          // The argument types don't fit; try the next constructor with the same arity.
        }
      }
      throw new NoSuchMethodException(owner.getName() + " constructor with " + arguments.length + " compatible arguments");
    }

    /**
     * Creates an embedded Netty channel with the given handler first in its pipeline and fires
     * channel activation; the channel is finished again if setting it up fails.
     */
    Object embeddedChannel(Object handler) throws ReflectiveOperationException {
      Class<?> handlerType = library("io.netty.channel.ChannelHandler");
      // The adapter array is passed as one argument, so construct picks a one-parameter
      // EmbeddedChannel constructor that takes the handler array.
      Object handlers = Array.newInstance(handlerType, 1);
      Array.set(handlers, 0, construct(library("io.netty.channel.ChannelInboundHandlerAdapter")));
      Object channel = construct(library("io.netty.channel.embedded.EmbeddedChannel"), handlers);
      try {
        Object pipeline = channel.getClass().getMethod("pipeline").invoke(channel);
        Class<?> pipelineType = library("io.netty.channel.ChannelPipeline");
        // addFirst places the given handler ahead of the placeholder adapter under the name
        // packet_handler.
        pipelineType.getMethod("addFirst", String.class, handlerType).invoke(pipeline, "packet_handler", handler);
        // Mark the pipeline active for the added handler.
        pipelineType.getMethod("fireChannelActive").invoke(pipeline);
        return channel;
      } catch (ReflectiveOperationException | RuntimeException error) {
        // Finishing closes the half-built channel before the original error is rethrown unchanged.
        finish(channel);
        throw error;
      }
    }

    /** Returns the Forge handshake channel of a dispatcher attached to the manager, or null without Forge. */
    Object attachForgeDispatcher(Object handler) throws ReflectiveOperationException {
      Class<?> dispatcher;
      try {
        // Without a public channel method on the handler, or without the Forge dispatcher class,
        // the game is treated as vanilla and null is returned.
        handler.getClass().getMethod("channel");
        dispatcher = library("net.minecraftforge.fml.common.network.handshake.NetworkDispatcher");
      } catch (NoSuchMethodException | ClassNotFoundException vanilla) {
        return null;
      }
      Field handshake = dispatcher.getDeclaredField("handshakeChannel");
      handshake.setAccessible(true);
      Method allocate = dispatcher.getMethod("allocAndSet", resolve(Mappings.GameClass.NETWORK_MANAGER));
      // allocAndSet is static and takes the network manager, so the handler passed in must be an
      // instance of the mapped NETWORK_MANAGER class.
      Object created = allocate.invoke(null, handler);
      return handshake.get(created);
    }

    Queue<?> outbound(Object channel) throws ReflectiveOperationException {
      Method access = channel.getClass().getMethod("outboundMessages");
      // Returns the embedded channel's queue of messages written outbound, read directly from the
      // live channel.
      return (Queue<?>) access.invoke(channel);
    }

    void finish(Object channel) throws ReflectiveOperationException {
      channel.getClass().getMethod("finish").invoke(channel);
    }

    Field mappedField(Mappings.GameClass owner, Mappings.Member name) {
      Field found = fields.get(name);
      if (found == null) {
        try {
          found = field(resolve(owner), name);
        } catch (ReflectiveOperationException error) {
          throw new IllegalStateException(name.name(), error);
        }
        fields.put(name, found);
      }
      return found;
    }

    Object read(Mappings.GameClass owner, Mappings.Member name, Object target) {
      return GameAccessImpl.get(mappedField(owner, name), target);
    }

    void write(Mappings.GameClass owner, Mappings.Member name, Object target, Object value) {
      set(mappedField(owner, name), target, value);
    }

    Method bind(Mappings.GameClass owner, Mappings.Member name, Class<?>... parameters) {
      Method found = methods.get(name);
      if (found == null) {
        try {
          found = method(resolve(owner), name, parameters);
        } catch (ReflectiveOperationException error) {
          throw new IllegalStateException(name.name(), error);
        }
        methods.put(name, found);
      }
      return found;
    }

    private Buffers buffers() throws ReflectiveOperationException {
      if (buffers == null) buffers = new Buffers();
      return buffers;
    }

    Object buffer(byte[] packet) throws ReflectiveOperationException {
      Buffers available = buffers();
      // A null array yields an empty growable buffer; otherwise Netty wraps the given array rather
      // than copying it, so the packet buffer reads those bytes in place.
      Object raw = packet == null ? GameAccessImpl.invoke(available.allocate, null)
          : GameAccessImpl.invoke(available.wrapped, null, new Object[]{packet});
      try {
        return available.packetBuffer.newInstance(raw);
      } catch (ReflectiveOperationException | RuntimeException error) {
        // If wrapping in a packet buffer fails, the raw buffer is released before the error is
        // rethrown, so nothing is left allocated.
        GameAccessImpl.invoke(available.release, raw);
        throw error;
      }
    }

    void release(Object buffer) throws ReflectiveOperationException {
      GameAccessImpl.invoke(buffers().release, buffer);
    }

    byte[] copy(Object buffer) throws ReflectiveOperationException {
      ReplayBuffer low = buffers().bytes;
      // Copies from the reader index without advancing it, so the caller still owns the buffer and
      // must release it.
      return low.copy(buffer, low.size(buffer));
    }

    Object decode(Object packetBuffer) throws ReflectiveOperationException {
      // The clientbound PLAY id-to-class map is copied once on first decode and then reused for
      // later calls.
      if (packetTypes == null) {
        Object play = constant(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.PLAY_STATE);
        Object clientbound = constant(Mappings.GameClass.PACKET_DIRECTION, Mappings.Member.CLIENTBOUND_DIRECTION);
        Map<?, ?> direction = (Map<?, ?>) read(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.VIEW_DIRECTION_MAPS, play);
        packetTypes = new HashMap<Integer, Class<?>>((Map<Integer, Class<?>>) direction.get(clientbound));
      }
      // Reading the id advances the buffer's reader index, so the packet reads its data from the
      // bytes that follow the id.
      int id = ((Integer) GameAccessImpl.invoke(bind(Mappings.GameClass.PACKET_BUFFER,
          Mappings.Member.VIEW_READ_VAR_INT_FROM_BUFFER), packetBuffer)).intValue();
      Class<?> packetType = packetTypes.get(Integer.valueOf(id));
      if (packetType == null) throw new IllegalArgumentException("Unknown PLAY packet " + id);
      // Each packet class needs a public no-argument constructor; the mapped read method then
      // fills the new instance from the buffer.
      Object packet = packetType.getConstructor().newInstance();
      GameAccessImpl.invoke(bind(Mappings.GameClass.PACKET, Mappings.Member.VIEW_READ_PACKET_DATA, resolve(Mappings.GameClass.PACKET_BUFFER)), packet, packetBuffer);
      return packet;
    }

    byte[] encode(Object packet) throws ReflectiveOperationException {
      if (encoder == null) encoder = new ReplayLocal();
      // The cap is 2097152 bytes, which is 2 * 1024 * 1024. The ReplayLocal encoder is created on
      // first use and reused afterwards.
      return encoder.encode(packet, 2097152);
    }

    /** Invokes a no-argument method by MCP or SRG name, using the mapped method where one is known. */
    Object invokeMapped(Object target, String name) throws ReflectiveOperationException {
      if (target == null) throw new IllegalArgumentException("Missing target for " + name);
      // A query matches when the name equals its member's MCP or SRG name and the target is an
      // instance of its owner. The first match wins.
      for (ViewerQuery query : ViewerQuery.values()) {
        if ((query.member.in(Mappings.MCP).equals(name) || query.member.in(Mappings.SRG).equals(name))
            && resolve(query.owner).isInstance(target)) {
          return GameAccessImpl.invoke(bind(query.owner, query.member), target);
        }
      }
      // With no mapped match, a public no-argument method with that exact name is called on the
      // target's runtime class.
      return target.getClass().getMethod(name).invoke(target);
    }

  }

  /**
   * Its class loader is used for every Netty and Forge lookup made through Class.forName here.
   */
  private final Class<?> minecraftClass;

  private final Mappings mappings;

  /**
   * The game instance that the Replay accessors read the player, data directory and net handler
   * from.
   */
  private final Object minecraft;

}
