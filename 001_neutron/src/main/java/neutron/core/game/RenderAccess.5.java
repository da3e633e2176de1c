/*
 * Exposes the running game to render and HUD modules through reflection. Each nested class
 * resolves the game classes, fields and methods it needs from the mapping tables as it is
 * constructed, then reads or calls them against the one game instance held by the outer object.
 * The nested classes are inner classes, so each is bound to one RenderAccess and shares its
 * minecraftClass and minecraft values. A failed lookup comes out of the nested constructor as a
 * ReflectiveOperationException, and a few optional lookups leave a null member instead. Positions
 * come back as immutable Vec values, with camera positions blended between the previous and
 * current tick.
 */
package neutron.core.game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.module.mods.minimap.MinimapTerrain;
import neutron.core.module.mods.worldeditcui.WorldEditCuiModule;
import neutron.core.world.LightOverlayScan;

public final class RenderAccess {
    /**
     * Owner type for every top-level field and method lookup on the game object.
     */
    private final Class<?> minecraftClass;
    /**
     * The game instance from which every world, player, view entity and network handler read
     * starts.
     */
    private final Object minecraft;

    /**
     * Immutable three-component double vector whose arithmetic methods return new instances and
     * leave both operands untouched.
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
         * Component-wise difference of this minus other, so (5, 2, 1) minus (1, 1, 1) gives (4, 1,
         * 0).
         */
        Vec minus(Vec other) {
            return new Vec(
                    x - other.x,
                    y - other.y,
                    z - other.z);
        }

        Vec negate() {
            return new Vec(-x, -y, -z);
        }
    }

    /**
     * Bridges the WorldEdit CUI module to the game: it reads the world and interpolated camera,
     * finds a live connection, and sends or parses custom-payload packets on the WECUI channel.
     * All lookups run as field initialisers, so construction fails as a whole if any member cannot
     * be resolved.
     */
    public final class WorldEditCui implements WorldEditCuiModule.Access {
        private final Field world = field(minecraftClass, Member.WORLD);
        /**
         * Reuses ChunkBorders for camera interpolation instead of resolving the entity position
         * fields a second time.
         */
        private final ChunkBorders positions = new ChunkBorders();
        private final Class<?> handler = type(GameClass.NET_HANDLER);
        private final Method netHandler = method(minecraftClass, Member.GET_NET_HANDLER);
        private final Method networkManager = method(handler, Member.GET_NETWORK_MANAGER);
        private final Method channelOpen = method(type(GameClass.NETWORK_MANAGER), Member.IS_CHANNEL_OPEN);
        private final Method send = method(handler, Member.ADD_TO_SEND_QUEUE, type(GameClass.PACKET));

        private final Class<?> incoming = type(GameClass.SERVER_CUSTOM_PAYLOAD);
        private final Method channel = method(incoming, Member.PAYLOAD_CHANNEL);
        private final Method data = method(incoming, Member.PAYLOAD_DATA);

        private final Class<?> packetBuffer = type(GameClass.PACKET_BUFFER);
        private final ClassLoader loader = minecraftClass.getClassLoader();
        /**
         * Netty classes are loaded through the game's class loader with initialisation off, so
         * ByteBuf is the same type the packet buffer constructor expects.
         */
        private final Class<?> byteBuf = Class.forName("io.netty.buffer.ByteBuf", false, loader);
        private final Method wrappedBuffer = Class.forName("io.netty.buffer.Unpooled", false, loader)
                .getMethod("wrappedBuffer", byte[].class);
        private final Method readableBytes = byteBuf.getMethod("readableBytes");
        private final Method readerIndex = byteBuf.getMethod("readerIndex");
        private final Method getBytes = byteBuf.getMethod("getBytes", int.class, byte[].class);
        private final Constructor<?> buffer = packetBuffer.getConstructor(byteBuf);
        /**
         * Outgoing payload constructor taking a channel name and a packet buffer.
         */
        private final Constructor<?> outgoing = type(GameClass.CLIENT_CUSTOM_PAYLOAD)
                .getConstructor(String.class, packetBuffer);

        public WorldEditCui() throws ReflectiveOperationException {
        }

        @Override
        public Object world() {
            return GameAccessImpl.get(world, RenderAccess.this.minecraft);
        }

        @Override
        public Vec cameraPosition(float partialTicks) {
            return positions.cameraPosition(partialTicks);
        }

        @Override
        public Object connectedHandler() {
            // Returns the net handler only when it exists, has a network manager and that manager
            // reports its channel open; any missing step yields null, so null means no usable
            // connection.
            Object current = GameAccessImpl.invoke(netHandler, minecraft);
            Object manager = current == null
                    ? null
                    : GameAccessImpl.invoke(networkManager, current);
            return manager != null && (Boolean) GameAccessImpl.invoke(channelOpen, manager)
                    ? current
                    : null;
        }

        @Override
        public void send(Object current, String channel, String message) {
            // Encodes the message as UTF-8, wraps the bytes in a ByteBuf and then in the game's
            // packet buffer before building the payload; current is expected to be a handler
            // returned by connectedHandler.
            Object bytes = GameAccessImpl.invoke(wrappedBuffer, null,
                    (Object) message.getBytes(StandardCharsets.UTF_8));
            try {
                GameAccessImpl.invoke(send, current, outgoing.newInstance(channel, buffer.newInstance(bytes)));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not construct a WECUI payload", error);
            }
        }

        @Override
        public String selectionMessage(Object packet) {
            // Only payloads on the WECUI channel are read; any other channel, including a null
            // one, gives null.
            if (!"WECUI".equals(GameAccessImpl.invoke(channel, packet))) {
                return null;
            }
            Object bytes = GameAccessImpl.invoke(data, packet);
            int length = (int) GameAccessImpl.invoke(readableBytes, bytes);
            // Empty payloads and payloads over 256 bytes are ignored, so a 300-byte payload
            // returns null rather than a truncated string.
            if (length <= 0 || length > 256) {
                return null;
            }
            byte[] message = new byte[length];
            // Copies from the current reader index with the absolute getBytes, which leaves the
            // buffer's reader index where it was.
            GameAccessImpl.invoke(getBytes, bytes, GameAccessImpl.invoke(readerIndex, bytes), message);
            return new String(message, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads entity positions for the local player and for the view entity; WorldEditCui and
     * LightOverlay both delegate their camera placement here.
     */
    public final class ChunkBorders {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Method viewer = method(minecraftClass, Member.VIEW_ENTITY);
        /**
         * Current and previous-tick coordinate fields, in x, y, z order, read together by vector.
         */
        private final Field[] current = fields(GameClass.ENTITY, Member.POS_X, Member.POS_Y, Member.POS_Z);
        private final Field[] last = fields(GameClass.ENTITY, Member.LAST_X, Member.LAST_Y, Member.LAST_Z);

        public ChunkBorders() throws ReflectiveOperationException {
        }

        public Vec playerPosition() {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // Null when the game has no player object.
            return localPlayer == null ? null : vector(current, localPlayer);
        }

        public Vec cameraPosition(float partialTicks) {
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            if (camera == null) {
                return null;
            }

            // Linear blend from the last tick to this one: last x 10, current x 12 and
            // partialTicks 0.25 give 10 + 2 × 0.25 = 10.5.
            Vec previous = vector(last, camera);
            Vec now = vector(current, camera);
            return new Vec(
                    previous.x + (now.x - previous.x) * partialTicks,
                    previous.y + (now.y - previous.y) * partialTicks,
                    previous.z + (now.z - previous.z) * partialTicks);
        }
    }

    /**
     * Supplies the minimap with the world, player, positions, yaw, terrain column samples, biome
     * and world time. Biome and time members are optional: if they cannot be resolved the
     * constructor still succeeds and those readers return null.
     */
    public final class Minimap {
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Geometry geometry = new Geometry();
        private final Class<?> entity = type(GameClass.ENTITY);
        private final Field yaw = field(entity, Member.ROTATION_YAW);
        private final Field previousYaw = field(entity, Member.PREV_ROTATION_YAW);
        private final Class<?> chunk = type(GameClass.CHUNK);
        private final Class<?> emptyChunk = type(GameClass.EMPTY_CHUNK);
        private final Class<?> worldType = type(GameClass.WORLD);
        private final Class<?> blockPos = type(GameClass.BLOCK_POS);
        private final Class<?> mutablePos = type(GameClass.MUTABLE_BLOCK_POS);
        private final Class<?> blockState = type(GameClass.BLOCK_STATE);
        private final Class<?> mapColor = type(GameClass.MAP_COLOR);
        private final Method chunkAt = method(worldType, Member.CHUNK_AT, int.class, int.class);
        private final Method chunkHeight = method(chunk, Member.CHUNK_HEIGHT, int.class, int.class);
        private final Method chunkState = method(chunk, Member.CHUNK_STATE, blockPos);
        private final Method stateBlock = method(blockState, Member.STATE_BLOCK);
        private final Method blockMapColor = method(
                type(GameClass.BLOCK), Member.BLOCK_MAP_COLOR, blockState);
        private final Field mapColorRgb = field(mapColor, Member.MAP_COLOR_RGB);
        private final Field mapColorAir = field(mapColor, Member.MAP_COLOR_AIR);
        private final Method setPos = method(
                mutablePos, Member.MUTABLE_POS_SET, int.class, int.class, int.class);
        /**
         * One mutable block position reused by every sample and biome lookup, so calls on one
         * Minimap must not overlap.
         */
        private final Object cursor;
        private final BiomeReadout biome;
        private final Method time;

        public Minimap() throws ReflectiveOperationException {
            this.cursor = mutablePos.getConstructor().newInstance();
            BiomeReadout optionalBiome;
            try {
                optionalBiome = new BiomeReadout();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                optionalBiome = null;
            }
            this.biome = optionalBiome;
            Method optionalTime;
            try {
                // World time is optional in the same way; worldTime returns null when it is
                // absent.
                optionalTime = method(worldType, Member.WORLD_TIME);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                optionalTime = null;
            }
            this.time = optionalTime;
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Vec position(Object entity) {
            return geometry.position(entity);
        }

        public Vec position(Object entity, float partialTicks) {
            return geometry.interpolate(entity, partialTicks);
        }

        public float yaw(Object entity, float partialTicks) {
            float previous = (float) GameAccessImpl.get(previousYaw, entity);
            // Wrap the yaw change into [-180, 180) so interpolation takes the short way round.
            float delta = ((float) GameAccessImpl.get(yaw, entity) - previous) % 360.0F;
            // With previous 350 and current 10, delta is -340 % 360 = -340, wrapped to 20, so
            // partialTicks 0.5 gives 360 rather than swinging back through 180; the result is not
            // folded back into [0, 360).
            if (delta < -180.0F) {
                delta += 360.0F;
            } else if (delta >= 180.0F) {
                delta -= 360.0F;
            }
            return previous + delta * partialTicks;
        }

        /**
         * Returns the chunk at chunk coordinates, or null when the world hands back its empty
         * placeholder chunk type.
         */
        private Object loaded(Object level, int chunkX, int chunkZ) {
            Object loaded = GameAccessImpl.invoke(chunkAt, level, chunkX, chunkZ);
            return emptyChunk.isInstance(loaded) ? null : loaded;
        }

        public MinimapTerrain.Source chunks(Object level) {
            // The returned source captures level, so one source serves one world.
            return new MinimapTerrain.Source() {
                @Override
                public Object loadedChunk(int x, int z) {
                    return loaded(level, x, z);
                }

                @Override
                public void sample(
                        Object chunk,
                        int x,
                        int z,
                        int[] colors,
                        int[] heights) {
                    // The transparent colour constant is read once per chunk and compared by
                    // reference.
                    Object transparent = GameAccessImpl.get(mapColorAir, null);
                    for (int dz = 0; dz < 16; dz++) {
                        for (int dx = 0; dx < 16; dx++) {
                            // Row-major index, so dx 3 and dz 2 give pixel 35; colors and heights
                            // must each hold at least 256 entries.
                            int pixel = dz * 16 + dx;
                            // A column with no visible block keeps height -1 and leaves its colors
                            // entry unchanged from whatever the caller put there.
                            heights[pixel] = -1;
                            // The height map value is capped at 255 before the downward walk.
                            int top = Math.min(255, (int) GameAccessImpl.invoke(
                                    chunkHeight, chunk, dx, dz));
                            // Walk down from the height map to the first block with a visible map colour.
                            for (int y = top; y >= 0; y--) {
                                // Chunk-local dx and dz become world coordinates, so chunk x -2
                                // with dx 3 gives block x -29.
                                GameAccessImpl.invoke(
                                        setPos, cursor, x * 16 + dx, y, z * 16 + dz);
                                Object state = GameAccessImpl.invoke(chunkState, chunk, cursor);
                                Object color = GameAccessImpl.invoke(
                                        blockMapColor,
                                        GameAccessImpl.invoke(stateBlock, state),
                                        state);
                                if (color == null || color == transparent) {
                                    continue;
                                }
                                colors[pixel] = (int) GameAccessImpl.get(mapColorRgb, color);
                                heights[pixel] = y;
                                break;
                            }
                        }
                    }
                }
            };
        }

        public Object biome(Object level, Vec position) {
            // Floors the position to a block; x >> 4 then floors to the chunk coordinate, so block
            // x -1 maps to chunk -1, not 0.
            int x = (int) Math.floor(position.x);
            int z = (int) Math.floor(position.z);
            // Returns null when biome lookup is unavailable or the chunk is not loaded, so
            // unloaded terrain is never queried.
            if (biome == null || loaded(level, x >> 4, z >> 4) == null) {
                return null;
            }
            GameAccessImpl.invoke(setPos, cursor, x, (int) Math.floor(position.y), z);
            return GameAccessImpl.invoke(biome.at, level, cursor);
        }

        /**
         * Dereferences the biome readout, so it is only meaningful for a value that biome returned
         * non-null.
         */
        public String biomeName(Object value) {
            return (String) GameAccessImpl.get(biome.name, value);
        }

        public int biomeColor(Object value) {
            return (int) GameAccessImpl.get(biome.color, value);
        }

        public Long worldTime(Object level) {
            // Boxed Long so that an unavailable time lookup can be reported as null.
            return time == null
                    ? null
                    : (long) GameAccessImpl.invoke(time, level);
        }

        /**
         * Groups the biome members so they resolve together or not at all.
         */
        private final class BiomeReadout {
            final Method at = method(worldType, Member.GET_BIOME, blockPos);
            final Field name = field(type(GameClass.BIOME), Member.BIOME_NAME);
            final Field color = field(type(GameClass.BIOME), Member.BIOME_COLOR);

            BiomeReadout() throws ReflectiveOperationException {
            }
        }
    }

    /**
     * Feeds LightOverlayScan with per-chunk block, light and spawn queries plus player and camera
     * positions. Sky-light members are optional and only change what skyLight reports.
     */
    public final class LightOverlay {
        private final ChunkBorders positions = new ChunkBorders();
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Class<?> chunk = type(GameClass.CHUNK);
        private final Class<?> emptyChunk = type(GameClass.EMPTY_CHUNK);
        private final Class<?> worldType = type(GameClass.WORLD);
        private final Class<?> lightType = type(GameClass.LIGHT_TYPE);
        private final Class<?> blockPos = type(GameClass.BLOCK_POS);
        private final Class<?> mutablePos = type(GameClass.MUTABLE_BLOCK_POS);
        private final Class<?> placement = type(GameClass.SPAWN_PLACEMENT_TYPE);
        /**
         * Kept so that each chunks call can build its own cursor.
         */
        private final Constructor<?> posConstructor = mutablePos.getConstructor();
        private final Method chunkAt = method(worldType, Member.CHUNK_AT, int.class, int.class);
        private final Method topSection = method(chunk, Member.CHUNK_TOP_SECTION);
        private final Method chunkBlock = method(
                chunk, Member.CHUNK_BLOCK, int.class, int.class, int.class);
        private final Method chunkLight = method(
                chunk, Member.CHUNK_LIGHT, lightType, blockPos);
        private final Method setPos = method(
                mutablePos, Member.MUTABLE_POS_SET, int.class, int.class, int.class);
        private final Method canSpawn = method(
                type(GameClass.SPAWNER_ANIMALS), Member.CAN_SPAWN_AT,
                placement, worldType, blockPos);
        private final Field air = field(type(GameClass.BLOCKS), Member.AIR_BLOCK);
        private final Field blockLight = field(lightType, Member.BLOCK_LIGHT_TYPE);
        private final Field onGround = field(placement, Member.GROUND_SPAWN_TYPE);
        private final SkyLight sky;

        public LightOverlay() throws ReflectiveOperationException {
            // Only reflective and linkage failures disable sky light here; a runtime exception
            // from the lookup still propagates out of the constructor.
            SkyLight optional;
            try {
                optional = new SkyLight();
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                optional = null;
            }
            this.sky = optional;
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Vec playerPosition() {
            return positions.playerPosition();
        }

        public Vec cameraPosition(float partialTicks) {
            return positions.cameraPosition(partialTicks);
        }

        public LightOverlayScan.ChunkSource chunks(
                Object level,
                boolean distinguishSky) {
            // A fresh cursor per source: every at call on that source overwrites it, so a position
            // passed to the game is valid only until the next query on the same source.
            Object cursor;
            try {
                cursor = posConstructor.newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            // Static constants are read once with a null receiver and captured by the returned
            // source.
            Object airBlock = GameAccessImpl.get(air, null);
            Object blockChannel = GameAccessImpl.get(blockLight, null);
            Object ground = GameAccessImpl.get(onGround, null);
            // Sky light is only read when requested and the dimension has a sky.
            Object skyChannel = distinguishSky && sky != null && sky.hasSky(level)
                    ? GameAccessImpl.get(sky.channel, null)
                    : null;
            // The world's sky subtraction is sampled once here, so a source keeps the value from
            // the moment chunks was called.
            int skySubtraction = skyChannel == null
                    ? 0
                    : (int) GameAccessImpl.invoke(sky.subtraction, level);

            return (chunkX, chunkZ) -> {
                Object loaded = GameAccessImpl.invoke(chunkAt, level, chunkX, chunkZ);
                // Missing or placeholder chunks produce null so the scan can skip them.
                if (loaded == null || emptyChunk.isInstance(loaded)) {
                    return null;
                }
                return new LightOverlayScan.Chunk() {
                    @Override
                    public int highestSurface() {
                        // Adds 16 to the top section value and caps it at 255, so 64 becomes 80
                        // and 248 becomes 255.
                        return Math.min(
                                255,
                                (int) GameAccessImpl.invoke(topSection, loaded) + 16);
                    }

                    @Override
                    public boolean isAir(int x, int y, int z) {
                        // Heights at or above 256 count as air without calling into the chunk;
                        // lower positions compare the block by reference with the air constant.
                        return y >= 256
                                || GameAccessImpl.invoke(
                                        chunkBlock, loaded, x, y, z) == airBlock;
                    }

                    @Override
                    public boolean canSpawn(int x, int y, int z) {
                        // Static spawn check for ground placement, evaluated against the world
                        // rather than the loaded chunk.
                        return (boolean) GameAccessImpl.invoke(
                                canSpawn, null, ground, level, at(x, y, z));
                    }

                    @Override
                    public int blockLight(int x, int y, int z) {
                        return (int) GameAccessImpl.invoke(
                                chunkLight, loaded, blockChannel, at(x, y, z));
                    }

                    @Override
                    public int skyLight(int x, int y, int z) {
                        // Zero when sky light is not distinguished; otherwise raw sky light minus
                        // the subtraction, floored at zero, so 15 with subtraction 11 gives 4 and
                        // 3 gives 0.
                        return skyChannel == null
                                ? 0
                                : Math.max(
                                        0,
                                        (int) GameAccessImpl.invoke(chunkLight, loaded,
                                                skyChannel,
                                                at(x, y, z))
                                                - skySubtraction);
                    }

                    // The position handed to the game is the value returned by setPos on this
                    // source's cursor.
                    private Object at(int x, int y, int z) {
                        return GameAccessImpl.invoke(
                                setPos, cursor, x, y, z);
                    }
                };
            };
        }

        /**
         * Resolved as a unit, so any missing member disables sky light for the whole overlay.
         */
        private final class SkyLight {
            final Field channel = field(lightType, Member.SKY_LIGHT_TYPE);
            final Field provider = field(worldType, Member.WORLD_PROVIDER);
            final Method noSky = method(type(GameClass.WORLD_PROVIDER),
                    Member.PROVIDER_HAS_NO_SKY);
            final Method subtraction = method(worldType,
                    Member.SKY_LIGHT_SUBTRACTED);

            SkyLight() throws ReflectiveOperationException {
            }

            /**
             * True when the world's provider does not report having no sky.
             */
            boolean hasSky(Object level) {
                return !(boolean) GameAccessImpl.invoke(
                        noSky, GameAccessImpl.get(provider, level));
            }
        }
    }

    /**
     * Gives the knockback module the player, the world and an entity's motion vector.
     */
    public final class Knockback {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field[] motion = fields(
                GameClass.ENTITY, Member.MOTION_X, Member.MOTION_Y, Member.MOTION_Z);

        public Knockback() throws ReflectiveOperationException {
            // Rejects motion fields not declared double, so a mapping mismatch fails at
            // construction rather than when motion is first read.
            for (Field component : motion) {
                if (component.getType() != double.class) {
                    throw new NoSuchFieldException("Unexpected knockback motion field type: " + component);
                }
            }
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Vec motion(Object entity) {
            return vector(motion, entity);
        }
    }

    /**
     * Lets the combo module read the player, the world and a living entity's hurt time.
     */
    public final class Combo {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Class<?> living = type(GameClass.ENTITY_LIVING_BASE);
        private final Field hurtTime = field(living, Member.HURT_TIME);

        public Combo() throws ReflectiveOperationException {
            // Requires an int hurt-time field and a player field whose type is a living entity, so
            // hurtTime can always be read from the player value.
            if (hurtTime.getType() != int.class || !living.isAssignableFrom(player.getType())) {
                throw new NoSuchFieldException("Unexpected Combo player or hurt time field type");
            }
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public boolean isLiving(Object entity) {
            // Callers should check this before hurtTime, which reads a field declared on the
            // living-entity class.
            return living.isInstance(entity);
        }

        public int hurtTime(Object entity) {
            return (int) GameAccessImpl.get(hurtTime, entity);
        }
    }
}
