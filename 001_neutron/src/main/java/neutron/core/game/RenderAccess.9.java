/*
 * Wraps the game client and its class through reflection, resolving fields, methods, constructors
 * and constants by mapping keys into small typed views: packet capture and player position,
 * interpolated entity geometry, sky angle access, camera focus and perspective, field-of-view
 * inputs, and text drawing. Each view looks its members up once, when it is built, so a failed
 * lookup surfaces as a ReflectiveOperationException from its constructor or factory method. Later
 * reads and calls all go through GameAccessImpl.get and invoke on the shared minecraft object, so
 * every view sees live game state at call time.
 */
package neutron.core.game;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import neutron.core.mapping.Mappings;
import neutron.core.module.mods.snaplook.SnaplookModule;
import neutron.core.module.mods.timechanger.TimeChangerModule;
import neutron.core.ui.render.GlCacheMirror;
import neutron.spi.GameText;
import org.lwjgl.opengl.GL11;

public final class RenderAccess {
    /**
     * Class of the client instance; client-level members are resolved against it, and Netty types
     * are loaded through its class loader.
     */
    private final Class<?> minecraftClass;

    /**
     * The one client instance that every read and call below targets; no view keeps values taken
     * from it.
     */
    private final Object minecraft;

    /**
     * Gives the recording side the current world, network connection, local player position, data
     * directory and a byte copy of incoming packets. Field initializers run in textual order, so
     * byteBuf, packet and packetBuffer must stay above the members built from them; moving
     * wrapBuffer above byteBuf would pass null to getConstructor.
     */
    public final class Rewind {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);

        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);

        private final Field[] position = fields(
                Mappings.GameClass.ENTITY,
                Mappings.Member.POS_X,
                Mappings.Member.POS_Y,
                Mappings.Member.POS_Z
        );

        private final Field dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);

        private final Method netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);

        private final Method networkManager = method(
                type(Mappings.GameClass.NET_HANDLER),
                Mappings.Member.GET_NETWORK_MANAGER
        );

        private final Class<?> byteBuf = nettyType("io.netty.buffer.ByteBuf");

        private final Class<?> packet = type(Mappings.GameClass.PACKET);

        private final Class<?> packetBuffer = type(Mappings.GameClass.PACKET_BUFFER);

        private final Class<?> customPayload = type(Mappings.GameClass.SERVER_CUSTOM_PAYLOAD);

        /**
         * Constructor taking the game's own ByteBuf class, which is why byteBuf comes from the
         * game's loader; a ByteBuf class from another loader would not match.
         */
        private final Constructor<?> wrapBuffer = packetBuffer.getConstructor(byteBuf);

        /**
         * Static Unpooled.buffer(initialCapacity, maxCapacity), used to cap how large a serialized
         * packet may grow.
         */
        private final Method allocate = nettyType("io.netty.buffer.Unpooled")
                .getMethod("buffer", int.class, int.class);

        private final Method readerIndex = byteBuf.getMethod("readerIndex");

        private final Method readableBytes = byteBuf.getMethod("readableBytes");

        private final Method getBytes = byteBuf.getMethod("getBytes", int.class, byte[].class);

        /**
         * writeBytes(src, srcIndex, length) copies without moving src's reader index, so a payload
         * copied this way is still unread for the game.
         */
        private final Method copyBytes = byteBuf.getMethod("writeBytes", byteBuf, int.class, int.class);

        private final Method release = byteBuf.getMethod("release");

        /**
         * Play state and clientbound direction are fixed here, the only combination packet ids are
         * asked for.
         */
        private final Object play = constant(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.PLAY_STATE);

        private final Object clientbound = constant(
                Mappings.GameClass.PACKET_DIRECTION,
                Mappings.Member.CLIENTBOUND_DIRECTION
        );

        private final Method packetId = method(
                type(Mappings.GameClass.CONNECTION_STATE),
                Mappings.Member.GET_PACKET_ID,
                type(Mappings.GameClass.PACKET_DIRECTION),
                packet
        );

        private final Method writePacket = method(packet, Mappings.Member.WRITE_PACKET_DATA, packetBuffer);

        private final Method payloadChannel = method(customPayload, Mappings.Member.PAYLOAD_CHANNEL);

        private final Method payloadData = method(customPayload, Mappings.Member.PAYLOAD_DATA);

        private final Method writeString = method(packetBuffer, Mappings.Member.WRITE_PACKET_STRING, String.class);

        public Rewind() throws ReflectiveOperationException {
        }

        /**
         * Loads a Netty class without running its static initializer, from the loader that defined
         * the client class, so it matches the types the game's classes use from that loader.
         */
        private Class<?> nettyType(String name) throws ClassNotFoundException {
            return Class.forName(name, false, minecraftClass.getClassLoader());
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Returns null when there is no network handler, which keeps the second call from running
         * on a null target.
         */
        public Object connection() {
            Object handler = GameAccessImpl.invoke(netHandler, minecraft);

            return handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
        }

        /**
         * Null when there is no local player; otherwise builds a Vec from the three position
         * fields in x, y, z order.
         */
        public Vec position() {
            Object localPlayer = GameAccessImpl.get(player, minecraft);

            return localPlayer == null ? null : vector(position, localPlayer);
        }

        public File dataDirectory() {
            return (File) GameAccessImpl.get(dataDirectory, minecraft);
        }

        /**
         * Asks the play state for the packet's clientbound id; the boxed Integer is passed on as
         * is, so a null result reaches the caller without being unboxed.
         */
        public Integer clientboundPacketId(Object inbound) {
            return (Integer) GameAccessImpl.invoke(packetId, play, clientbound, inbound);
        }

        /**
         * Serializes one inbound packet into a new buffer capped at maxBytes and returns a copy of
         * its bytes. The initial capacity is the smaller of 256 and the cap: maxBytes 100 gives a
         * 100-byte buffer that cannot grow, maxBytes 4096 starts at 256 and may grow to 4096.
         * Netty rejects writes past the cap, so an oversized packet fails instead of being cut
         * short.
         */
        public byte[] packetBytes(Object inbound, int maxBytes) throws ReflectiveOperationException {
            Object output = GameAccessImpl.invoke(allocate, null, Math.min(256, maxBytes), maxBytes);

            try {
                // The packet buffer wraps output, so what is written through it is read back from
                // output.
                Object buffer = wrapBuffer.newInstance(output);

                // Custom payload packets are written by hand as the channel string followed by the
                // payload's unread bytes; every other packet uses its own write method.
                if (customPayload.isInstance(inbound)) {
                    Object payload = GameAccessImpl.invoke(payloadData, inbound);

                    GameAccessImpl.invoke(writeString, buffer, GameAccessImpl.invoke(payloadChannel, inbound));
                    // Copies from the payload's current reader index for its readable length,
                    // leaving the payload's own indices as they were.
                    GameAccessImpl.invoke(copyBytes, output, payload, GameAccessImpl.invoke(readerIndex, payload),
                            GameAccessImpl.invoke(readableBytes, payload));
                } else {
                    GameAccessImpl.invoke(writePacket, inbound, buffer);
                }

                // A new buffer has never been read, so its readable bytes are everything written
                // and the copy starts at index 0; getBytes moves no index.
                byte[] bytes = new byte[(Integer) GameAccessImpl.invoke(readableBytes, output)];

                GameAccessImpl.invoke(getBytes, output, 0, bytes);

                return bytes;
            } finally {
                // Released on every path, including a failed serialization, since the caller only
                // ever gets the copied array.
                GameAccessImpl.invoke(release, output);
            }
        }
    }

    /**
     * Immutable three-component vector; minus and negate return new instances and never change
     * this one.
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

        /**
         * Component-wise difference, e.g. (5, 2, 1) minus (1, 1, 1) is (4, 1, 0).
         */
        Vec minus(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }

        Vec negate() {
            return new Vec(-x, -y, -z);
        }
    }

    /**
     * Immutable axis-aligned box in the min x, y, z then max x, y, z layout that Geometry reads.
     */
    public static final class Box {
        public final double minX;

        public final double minY;

        public final double minZ;

        public final double maxX;

        public final double maxY;

        public final double maxZ;

        Box(
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ
        ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Moves the box by offset and pushes every face outward by expand, so each side grows by
         * twice expand. For minX 0, maxX 1, offset.x 2 and expand 0.1, x spans 1.9 to 3.1. A
         * negative expand shrinks the box instead.
         */
        Box offset(Vec offset, double expand) {
            return new Box(
                    minX + offset.x - expand,
                    minY + offset.y - expand,
                    minZ + offset.z - expand,
                    maxX + offset.x + expand,
                    maxY + offset.y + expand,
                    maxZ + offset.z + expand
            );
        }
    }

    /**
     * Reads entity positions and box bounds; last and current both list x, y, z, so vectors built
     * from either line up component by component.
     */
    private final class Geometry {
        private final Field[] last = fields(Mappings.GameClass.ENTITY, Mappings.Member.LAST_X, Mappings.Member.LAST_Y, Mappings.Member.LAST_Z);

        private final Field[] current = fields(Mappings.GameClass.ENTITY, Mappings.Member.POS_X, Mappings.Member.POS_Y, Mappings.Member.POS_Z);

        /**
         * This order fixes the indices box() uses: 0 to 2 are the minimums, 3 to 5 the maximums.
         */
        private final Field[] box = fields(
                Mappings.GameClass.AABB,
                Mappings.Member.MIN_X,
                Mappings.Member.MIN_Y,
                Mappings.Member.MIN_Z,
                Mappings.Member.MAX_X,
                Mappings.Member.MAX_Y,
                Mappings.Member.MAX_Z
        );

        Geometry() throws ReflectiveOperationException {
        }

        Vec position(Object entity) {
            return vector(current, entity);
        }

        /**
         * Blends linearly from the previous-tick position toward the current one: partialTicks 0
         * gives the previous position, 1 the current. With previous x 10, current x 12 and
         * partialTicks 0.25, x is 10 + 2 * 0.25 = 10.5. Nothing clamps partialTicks, so values
         * outside 0 to 1 extrapolate.
         */
        Vec interpolate(Object entity, float partialTicks) {
            Vec previous = vector(last, entity);
            Vec now = position(entity);

            return new Vec(
                    previous.x + (now.x - previous.x) * partialTicks,
                    previous.y + (now.y - previous.y) * partialTicks,
                    previous.z + (now.z - previous.z) * partialTicks
            );
        }

        /**
         * Each boxed Double is unboxed straight into the Box constructor in the index order fixed
         * by the box field list.
         */
        Box box(Object bounds) {
            return new Box(
                    (Double) GameAccessImpl.get(box[0], bounds),
                    (Double) GameAccessImpl.get(box[1], bounds),
                    (Double) GameAccessImpl.get(box[2], bounds),
                    (Double) GameAccessImpl.get(box[3], bounds),
                    (Double) GameAccessImpl.get(box[4], bounds),
                    (Double) GameAccessImpl.get(box[5], bounds)
            );
        }
    }

    /**
     * Resolves the world, provider and celestial-angle members once per call and returns a view
     * over them; calling again repeats the lookups.
     */
    public TimeChangerModule.SkyAccess timeChanger() throws ReflectiveOperationException {
        Field world = field(minecraftClass, Mappings.Member.WORLD);
        Field provider = field(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_PROVIDER_FIELD);
        Class<?> surface = type(Mappings.GameClass.WORLD_PROVIDER_SURFACE);
        Method calculateAngle = method(
                provider.getType(),
                Mappings.Member.CALCULATE_CELESTIAL_ANGLE,
                long.class,
                float.class
        );

        return new TimeChangerModule.SkyAccess() {
            // Accepts only the level that is currently the client's world, compared by identity,
            // and only when its provider is the surface provider type; a null level, any other
            // level or any other provider gives null.
            public Object surfaceProvider(Object level) {
                if (level == null || level != GameAccessImpl.get(world, minecraft)) {
                    return null;
                }

                Object candidate = GameAccessImpl.get(provider, level);

                return candidate != null && surface.isInstance(candidate) ? candidate : null;
            }

            // The angle comes back boxed from the reflective call and is unboxed here.
            public float celestialAngle(Object surfaceProvider, long ticks, float partialTick) {
                return (Float) GameAccessImpl.invoke(calculateAngle, surfaceProvider, ticks, partialTick);
            }
        };
    }

    /**
     * Lets freelook decide when it may act on the local player, read rotations and force terrain
     * to rebuild.
     */
    public final class Freelook {
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);

        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);

        private final Field focused = field(minecraftClass, Mappings.Member.GAME_FOCUS);

        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);

        private final Method sleeping = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.IS_SLEEPING
        );

        private final Field debugCamera = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.DEBUG_CAMERA);

        private final Field renderGlobal = field(minecraftClass, Mappings.Member.RENDER_GLOBAL);

        private final Method invalidateTerrain = method(
                type(Mappings.GameClass.RENDER_GLOBAL),
                Mappings.Member.INVALIDATE_TERRAIN
        );

        private final Field yaw = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_YAW);

        private final Field pitch = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_PITCH);

        public Freelook() throws ReflectiveOperationException {
        }

        /**
         * Returns the local player only while the game has focus, the debug camera setting is off,
         * the player is the current view entity and it is not sleeping; any failed check gives
         * null. The chain stops at the first failure, so the sleeping check never runs on a null
         * player.
         */
        public Object focusedPlayer() {
            if (!(Boolean) GameAccessImpl.get(focused, minecraft)
                    || (Boolean) GameAccessImpl.get(debugCamera, GameAccessImpl.get(settings, minecraft))) {
                return null;
            }

            Object localPlayer = GameAccessImpl.get(player, minecraft);

            return localPlayer != null
                    && localPlayer == GameAccessImpl.invoke(viewer, minecraft)
                    && !(Boolean) GameAccessImpl.invoke(sleeping, localPlayer)
                    ? localPlayer
                    : null;
        }

        /**
         * A no-op while the renderer field is null.
         */
        public void refreshTerrain() {
            Object renderer = GameAccessImpl.get(renderGlobal, minecraft);

            if (renderer != null) {
                GameAccessImpl.invoke(invalidateTerrain, renderer);
            }
        }

        /**
         * Reads the current rotation fields of any instance of the mapped entity class, not just
         * the player.
         */
        public float yaw(Object entity) {
            return (Float) GameAccessImpl.get(yaw, entity);
        }

        public float pitch(Object entity) {
            return (Float) GameAccessImpl.get(pitch, entity);
        }
    }

    /**
     * Same focus rules and terrain refresh as Freelook, plus read and write access to the
     * third-person perspective setting, for the snaplook CameraAccess contract.
     */
    public final class Snaplook implements SnaplookModule.CameraAccess {
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);

        private final Field perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);

        private final Field focused = field(minecraftClass, Mappings.Member.GAME_FOCUS);

        private final Field debugCamera = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.DEBUG_CAMERA);

        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);

        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);

        private final Method sleeping = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.IS_SLEEPING
        );

        private final Field renderGlobal = field(minecraftClass, Mappings.Member.RENDER_GLOBAL);

        private final Method invalidateTerrain = method(
                type(Mappings.GameClass.RENDER_GLOBAL),
                Mappings.Member.INVALIDATE_TERRAIN
        );

        public Snaplook() throws ReflectiveOperationException {
        }

        public Object focusedPlayer() {
            // Reads the debug flag through settings(), the same settings object the perspective
            // methods take.
            if (!(Boolean) GameAccessImpl.get(focused, minecraft)
                    || (Boolean) GameAccessImpl.get(debugCamera, settings())) {
                return null;
            }

            Object localPlayer = GameAccessImpl.get(player, minecraft);

            return localPlayer != null
                    && localPlayer == GameAccessImpl.invoke(viewer, minecraft)
                    && !(Boolean) GameAccessImpl.invoke(sleeping, localPlayer)
                    ? localPlayer
                    : null;
        }

        public Object settings() {
            return GameAccessImpl.get(settings, minecraft);
        }

        /**
         * Takes the settings object from settings(), so one lookup can serve a read and a
         * following write.
         */
        public int perspective(Object settings) {
            return (Integer) GameAccessImpl.get(perspective, settings);
        }

        /**
         * Writes through RenderAccess.set; the value is stored as given, with no range check here.
         */
        public void setPerspective(Object settings, int value) {
            RenderAccess.set(perspective, settings, value);
        }

        public void refreshTerrain() {
            Object renderer = GameAccessImpl.get(renderGlobal, minecraft);

            if (renderer != null) {
                GameAccessImpl.invoke(invalidateTerrain, renderer);
            }
        }
    }

    /**
     * Gathers the inputs a field-of-view calculation needs: base FOV setting, the renderer's
     * current multiplier, flying state, walk speed, movement speed attribute values and bow use
     * time.
     */
    public final class Fov {
        private final Class<?> clientPlayer = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);

        private final Class<?> bowItem = type(Mappings.GameClass.BOW_ITEM);

        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);

        private final Field baseFov = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.FOV_SETTING);

        private final Field currentFov = field(
                type(Mappings.GameClass.ENTITY_RENDERER),
                Mappings.Member.CURRENT_PLAYER_FOV
        );

        private final Field capabilities = field(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.CAPABILITIES_FIELD
        );

        private final Field flying = field(
                type(Mappings.GameClass.CAPABILITIES),
                Mappings.Member.CAPABILITIES_FLYING
        );

        private final Method walkSpeed = method(
                type(Mappings.GameClass.CAPABILITIES),
                Mappings.Member.WALK_SPEED
        );

        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);

        private final Field movementSpeed = field(
                type(Mappings.GameClass.SHARED_ATTRIBUTES),
                Mappings.Member.MOVEMENT_SPEED_ATTRIBUTE
        );

        private final Method attribute = method(
                type(Mappings.GameClass.LIVING_ENTITY),
                Mappings.Member.ENTITY_ATTRIBUTE,
                type(Mappings.GameClass.ATTRIBUTE)
        );

        private final Method attributeBaseValue = method(
                type(Mappings.GameClass.ATTRIBUTE_INSTANCE),
                Mappings.Member.ATTRIBUTE_BASE_VALUE
        );

        private final Method attributeValue = method(
                type(Mappings.GameClass.ATTRIBUTE_INSTANCE),
                Mappings.Member.ATTRIBUTE_VALUE
        );

        private final Method modifier = method(
                type(Mappings.GameClass.ATTRIBUTE_INSTANCE),
                Mappings.Member.GET_MODIFIER,
                UUID.class
        );

        private final Method operation = method(
                type(Mappings.GameClass.ATTRIBUTE_MODIFIER),
                Mappings.Member.MODIFIER_OPERATION
        );

        private final Method amount = method(
                type(Mappings.GameClass.ATTRIBUTE_MODIFIER),
                Mappings.Member.MODIFIER_AMOUNT
        );

        private final Method inUse = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.ITEM_IN_USE
        );

        private final Method item = method(type(Mappings.GameClass.ITEM_STACK), Mappings.Member.GET_ITEM);

        private final Method useDuration = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.ITEM_USE_DURATION
        );

        public Fov() throws ReflectiveOperationException {
        }

        /**
         * Null when the view entity is not a client player, including when it is null, since
         * isInstance is false for null.
         */
        public Object viewedPlayer() {
            Object player = GameAccessImpl.invoke(viewer, minecraft);

            return clientPlayer.isInstance(player) ? player : null;
        }

        public float base() {
            return (Float) GameAccessImpl.get(baseFov, GameAccessImpl.get(settings, minecraft));
        }

        public float currentMultiplier(Object renderer) {
            return (Float) GameAccessImpl.get(currentFov, renderer);
        }

        public Object capabilities(Object player) {
            return GameAccessImpl.get(capabilities, player);
        }

        public boolean flying(Object playerCapabilities) {
            return (Boolean) GameAccessImpl.get(flying, playerCapabilities);
        }

        public float walkSpeed(Object playerCapabilities) {
            return (Float) GameAccessImpl.invoke(walkSpeed, playerCapabilities);
        }

        public Object movementSpeed(Object player) {
            // The movement speed attribute key is a static field, hence the null target.
            return GameAccessImpl.invoke(attribute, player, GameAccessImpl.get(movementSpeed, null));
        }

        public double baseSpeed(Object speed) {
            return (Double) GameAccessImpl.invoke(attributeBaseValue, speed);
        }

        public double speedValue(Object speed) {
            return (Double) GameAccessImpl.invoke(attributeValue, speed);
        }

        /**
         * Returns the modifier's amount only when a modifier with this id exists and its operation
         * code is 2; otherwise 0.0. A modifier with operation 2 and amount 0.3 gives 0.3, one with
         * operation 0 gives 0.0.
         */
        public double speedModifier(Object speed, UUID id) {
            Object entry = GameAccessImpl.invoke(modifier, speed, id);

            return entry != null && (Integer) GameAccessImpl.invoke(operation, entry) == 2
                    ? (Double) GameAccessImpl.invoke(amount, entry)
                    : 0.0D;
        }

        /**
         * Returns the use duration only while the item in use is a bow; with nothing in use, or
         * any other item, it returns 0.
         */
        public int bowTicks(Object player) {
            Object stack = GameAccessImpl.invoke(inUse, player);

            return stack != null && bowItem.isInstance(GameAccessImpl.invoke(item, stack))
                    ? (Integer) GameAccessImpl.invoke(useDuration, player)
                    : 0;
        }
    }

    /**
     * Builds a text renderer over the game's font, resolving the font, width, draw and
     * texture-bind members once per call.
     */
    public GameText gameText() throws ReflectiveOperationException {
        Class<?> fontClass = type(Mappings.GameClass.FONT_RENDERER);
        Field font = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
        Method width = method(fontClass, Mappings.Member.STRING_WIDTH, String.class);
        Method draw = method(
                fontClass,
                Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG,
                String.class,
                float.class,
                float.class,
                int.class,
                boolean.class
        );
        Class<?> gl = type(Mappings.GameClass.GL_STATE_MANAGER);
        Method bind = method(gl, Mappings.Member.BIND_GL_TEXTURE, int.class);

        return new GameText() {
            private GlCacheMirror cache;

            // The font field is read on every call, so a font the game replaces is picked up; the
            // int width widens to float.
            public float width(String text) {
                return (Integer) GameAccessImpl.invoke(width, GameAccessImpl.get(font, minecraft), text);
            }

            @Override
            public void draw(Object ignored, String text, int argb, boolean shadow) {
                // The unsigned shift yields alpha as 0 to 255; a signed shift would make alpha of
                // 128 or more negative and skip it. Alpha below 4 returns at once, e.g. 0x03FFFFFF
                // has alpha 3.
                if (argb >>> 24 < 4) {
                    return;
                }

                // Created on the first draw and reused by every later one.
                if (cache == null) {
                    cache = new GlCacheMirror(gl);
                }

                // transfer(false) here and transfer(true) in finally always pair around the push
                // and pop of GL attribute state, even when drawing throws.
                cache.transfer(false);
                GL11.glPushAttrib(286721);

                try {
                    // Texture 0 is bound both through the game's state manager and directly
                    // through GL11, so the game's tracked binding and the real one agree.
                    GameAccessImpl.invoke(bind, null, 0);

                    GL11.glBindTexture(3553, 0);
                    GL11.glEnable(3553);
                    GL11.glEnable(3008);
                    // The alpha reference is one step out of 255.
                    GL11.glAlphaFunc(516, 1.0F / 255.0F);

                    // Draws at the origin; the first argument of draw is ignored and shadow goes
                    // straight to the font's shadow flag.
                    GameAccessImpl.invoke(draw, GameAccessImpl.get(font, minecraft), text, 0.0F, 0.0F, argb, shadow);
                } finally {
                    GL11.glPopAttrib();
                    cache.transfer(true);
                }
            }
        };
    }
}
