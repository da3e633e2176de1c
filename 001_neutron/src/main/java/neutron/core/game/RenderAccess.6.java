/*
 * Reaches into a running game client by reflection, using member and class handles resolved
 * through the mapping tables, and groups them into helpers for kill sounds, world markers, marker
 * chat, team view and waypoints. Each inner helper is non-static, so it reads the same `minecraft`
 * instance and class held by the enclosing object. Each helper resolves all its handles in its
 * field initializers; a failed lookup surfaces as a ReflectiveOperationException from its
 * constructor, before any accessor runs. Accessors then read fields or invoke methods on the live
 * game objects, mostly returning raw objects or boxed values that callers pass back into other
 * accessors.
 */
package neutron.core.game;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import neutron.core.mapping.Mappings;
import neutron.spi.port.WorldMarkers;

public final class RenderAccess {
    /**
     * Class of the game client object; the inner helpers use it to resolve client fields and
     * methods such as the player, world and view entity.
     */
    private final Class<?> minecraftClass;
    /**
     * Game client instance that every client-level read and invoke uses as its receiver.
     */
    private final Object minecraft;

    /**
     * Creates positioned sound records, plays them through the client's sound handler and
     * remembers each one with its start time. That lets pruneSounds forget finished sounds and
     * stopSounds silence the ones still tracked.
     */
    public final class KillSounds {
        /**
         * Entries younger than one second are kept even if the handler reports them as not
         * playing. Without this, a sound queued but not yet reported as playing would be dropped
         * at once and could not be stopped later.
         */
        private static final long SOUND_START_GRACE_NANOS = 1_000_000_000L;
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER),
                world = field(minecraftClass, Mappings.Member.WORLD),
                entityWorld = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ENTITY_WORLD);
        private final Class<?> living = type(Mappings.GameClass.ENTITY_LIVING_BASE), handlerType = type(Mappings.GameClass.SOUND_HANDLER),
                soundType = type(Mappings.GameClass.SOUND), resourceType = type(Mappings.GameClass.RESOURCE_LOCATION);
        private final Field deathTime = field(living, Mappings.Member.DEATH_TIME);
        private final Method health = method(living, Mappings.Member.ENTITY_HEALTH),
                soundHandler = method(minecraftClass, Mappings.Member.GET_SOUND_HANDLER),
                playSound = method(handlerType, Mappings.Member.PLAY_SOUND, soundType),
                stopSound = method(handlerType, Mappings.Member.STOP_SOUND, soundType),
                isSoundPlaying = method(handlerType, Mappings.Member.IS_SOUND_PLAYING, soundType);
        private final Constructor<?> resource, record;
        private final Object noAttenuation;
        /**
         * Keyed by reference, because the handler is queried and stopped with the exact record
         * instance that was played, without relying on the game's equals or hashCode. Values are
         * the `now` passed to play, so pruneSounds must use the same nanosecond clock.
         */
        private final Map<Object, Long> sounds = new IdentityHashMap<>();

        public KillSounds() throws ReflectiveOperationException {
            resource = resourceType.getConstructor(String.class);
            // Arguments in order: location, volume, pitch, repeat flag, repeat delay, attenuation,
            // and x, y, z. The constructor is looked up as declared rather than public, hence the
            // setAccessible call.
            record = type(Mappings.GameClass.POSITIONED_SOUND_RECORD).getDeclaredConstructor(resourceType, float.class, float.class, boolean.class, int.class, type(Mappings.GameClass.SOUND_ATTENUATION), float.class, float.class, float.class);
            noAttenuation = constant(Mappings.GameClass.SOUND_ATTENUATION, Mappings.Member.NO_SOUND_ATTENUATION);
            record.setAccessible(true);
        }

        public Object player() { return GameAccessImpl.get(player, minecraft); }
        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public boolean isLivingInWorld(Object target, Object level) { return living.isInstance(target) && GameAccessImpl.get(entityWorld, target) == level; }
        /**
         * Treats a target as dying once its death timer has started or its health is at or below
         * zero; either test alone is enough.
         */
        public boolean isDying(Object target) { return (Integer) GameAccessImpl.get(deathTime, target) > 0 || (Float) GameAccessImpl.invoke(health, target) <= 0.0F; }

        public void play(String event, float volume, float pitch, long now) {
            try {
                Object handler = GameAccessImpl.invoke(soundHandler, minecraft);
                // Every event is placed in the "minecraft" namespace, so "a.b" becomes the
                // resource "minecraft:a.b".
                Object location = resource.newInstance("minecraft:" + event);
                Object sound = record.newInstance(location, volume, pitch, false, 0, noAttenuation, 0.0F, 0.0F, 0.0F);
                // Registering before playSound means that if playing throws, the record is still
                // tracked and a later stopSounds will try to stop it.
                sounds.put(sound, now);
                GameAccessImpl.invoke(playSound, handler, sound);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not create kill sound " + event, error);
            }
        }

        public void pruneSounds(long now) {
            if (sounds.isEmpty()) return;
            Object handler = GameAccessImpl.invoke(soundHandler, minecraft);
            // The handler is fetched once per call. Example: a sound played at now=5.0e9 and
            // pruned at 5.5e9 is 0.5e9 old and kept; at 6.2e9 it is removed only if the handler
            // says it is no longer playing.
            sounds.entrySet().removeIf(entry -> now - entry.getValue() >= SOUND_START_GRACE_NANOS
                    && !(Boolean) GameAccessImpl.invoke(isSoundPlaying, handler, entry.getKey()));
        }

        public void stopSounds() {
            if (sounds.isEmpty()) return;
            try {
                Object handler = GameAccessImpl.invoke(soundHandler, minecraft);
                for (Object sound : sounds.keySet()) GameAccessImpl.invoke(stopSound, handler, sound);
            } finally {
                sounds.clear();
            }
        }
    }

    /**
     * Immutable coordinate triple; minus and negate always return new instances.
     */
    public static final class Vec {
        public final double x, y, z;
        Vec(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        Vec minus(Vec other) { return new Vec(x - other.x, y - other.y, z - other.z); }
        Vec negate() { return new Vec(-x, -y, -z); }
    }

    /**
     * Reads what the crosshair targets, the camera origin and the local player position, for
     * placing world markers.
     */
    public final class Markers {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD),
                player = field(minecraftClass, Mappings.Member.PLAYER),
                focused = field(minecraftClass, Mappings.Member.GAME_FOCUS),
                mouseOver = field(minecraftClass, Mappings.Member.MOUSE_OVER);
        private final Class<?> hitResult = type(Mappings.GameClass.HIT_RESULT);
        private final Field hitType = field(hitResult, Mappings.Member.HIT_TYPE),
                hitSide = field(hitResult, Mappings.Member.HIT_SIDE),
                hitVector = field(hitResult, Mappings.Member.HIT_VECTOR),
                hitEntity = field(hitResult, Mappings.Member.HIT_ENTITY);
        private final Object blockHit = constant(Mappings.GameClass.HIT_TYPE, Mappings.Member.BLOCK_HIT),
                entityHit = constant(Mappings.GameClass.HIT_TYPE, Mappings.Member.ENTITY_HIT);
        private final Field entityWorld = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ENTITY_WORLD);
        private final Method invisible = method(type(Mappings.GameClass.ENTITY), Mappings.Member.IS_INVISIBLE_TO, type(Mappings.GameClass.ENTITY_PLAYER)),
                viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Class<?> facing = type(Mappings.GameClass.FACING);
        private final Method offsetX = method(facing, Mappings.Member.FACING_OFFSET_X),
                offsetY = method(facing, Mappings.Member.FACING_OFFSET_Y),
                offsetZ = method(facing, Mappings.Member.FACING_OFFSET_Z);
        private final Field[] coordinates = fields(Mappings.GameClass.VECTOR, Mappings.Member.VECTOR_X, Mappings.Member.VECTOR_Y, Mappings.Member.VECTOR_Z);
        private final Geometry geometry = new Geometry();

        public Markers() throws ReflectiveOperationException {}

        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public boolean focused() { return (Boolean) GameAccessImpl.get(focused, minecraft); }

        // Returns the targeted world point and, for blocks, the struck face.
        public WorldMarkers.Point target() {
            Object hit = GameAccessImpl.get(mouseOver, minecraft), localPlayer = GameAccessImpl.get(player, minecraft), level = world();
            // Nothing is targetable until a hit result, a local player and a world all exist.
            if (hit == null || localPlayer == null || level == null) return null;
            Object kind = GameAccessImpl.get(hitType, hit);
            // Hit kinds are compared by identity with the enum constants resolved at construction.
            // An entity hit is rejected if the entity belongs to another world or is invisible to
            // the local player, and any kind other than block or entity yields null.
            if (kind == entityHit) {
                Object entity = GameAccessImpl.get(hitEntity, hit);
                if (entity == null || GameAccessImpl.get(entityWorld, entity) != level || (Boolean) GameAccessImpl.invoke(invisible, entity, localPlayer)) return null;
            } else if (kind != blockHit) return null;

            Object point = GameAccessImpl.get(hitVector, hit);
            if (point == null) return null;
            Vec location = vector(coordinates, point);
            // Only block hits carry a face; entity hits produce a point without a side.
            Object side = kind == blockHit ? GameAccessImpl.get(hitSide, hit) : null;
            // The face is turned into its three integer axis offsets through the facing methods,
            // so callers never see the game's facing type.
            return side == null ? new WorldMarkers.Point(location.x, location.y, location.z)
                    : new WorldMarkers.Point(location.x, location.y, location.z,
                    (Integer) GameAccessImpl.invoke(offsetX, side),
                    (Integer) GameAccessImpl.invoke(offsetY, side),
                    (Integer) GameAccessImpl.invoke(offsetZ, side));
        }

        public Vec origin(float partialTicks) {
            // Uses the view entity rather than the player, so the origin follows the camera when
            // it is attached to another entity.
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            return camera == null ? null : geometry.interpolate(camera, partialTicks);
        }

        public Vec playerPosition(float partialTicks) {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            return localPlayer == null ? null : geometry.interpolate(localPlayer, partialTicks);
        }
    }

    /**
     * Resolves the HUD, chat and text handles once, then returns a consumer that prints each
     * message to the chat overlay with id 0. Messages are dropped silently while the HUD is null.
     * Reflective failures are rethrown unchecked because Consumer cannot throw checked exceptions.
     */
    public Consumer<String> markerChat() throws ReflectiveOperationException {
        Field hud = field(minecraftClass, Mappings.Member.INGAME_GUI);
        Method hudChat = method(type(Mappings.GameClass.HUD), Mappings.Member.HUD_CHAT),
                print = method(type(Mappings.GameClass.GUI_NEW_CHAT), Mappings.Member.CHAT_PRINT, type(Mappings.GameClass.CHAT_COMPONENT), int.class);
        Constructor<?> text = type(Mappings.GameClass.CHAT_TEXT).getConstructor(String.class);
        return message -> {
            Object overlay = GameAccessImpl.get(hud, minecraft);
            if (overlay == null) return;
            try {
                GameAccessImpl.invoke(print, GameAccessImpl.invoke(hudChat, overlay), text.newInstance(message), 0);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not show marker chat notification", error);
            }
        };
    }

    /**
     * Lists loaded players and tests which are eligible and visible from the camera, using both
     * interpolated and current positions.
     */
    public final class TeamView {
        private final Class<?> entity = type(Mappings.GameClass.ENTITY), playerType = type(Mappings.GameClass.ENTITY_PLAYER), worldType = type(Mappings.GameClass.WORLD), vector = type(Mappings.GameClass.VECTOR);
        private final Field world = field(minecraftClass, Mappings.Member.WORLD), player = field(minecraftClass, Mappings.Member.PLAYER),
                dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY),
                settings = field(minecraftClass, Mappings.Member.SETTINGS), hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY),
                entities = method(worldType, Mappings.Member.LOADED_ENTITIES), name = method(playerType, Mappings.Member.PLAYER_NAME),
                team = method(playerType, Mappings.Member.ENTITY_TEAM), invisible = method(entity, Mappings.Member.IS_INVISIBLE),
                spectator = method(playerType, Mappings.Member.IS_SPECTATOR), health = method(playerType, Mappings.Member.ENTITY_HEALTH),
                range = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class, double.class), bounds = method(entity, Mappings.Member.ENTITY_BOUNDS), eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT),
                rayTrace = method(worldType, Mappings.Member.RAY_TRACE_BLOCKS, vector, vector);
        private final Constructor<?> vectorConstructor = vector.getConstructor(double.class, double.class, double.class);
        private final Geometry geometry = new Geometry();

        public TeamView() throws ReflectiveOperationException {}
        public File dataDirectory() { return (File) GameAccessImpl.get(dataDirectory, minecraft); }
        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public Object player() { return GameAccessImpl.get(player, minecraft); }
        public Object viewer() { return GameAccessImpl.invoke(viewer, minecraft); }
        /**
         * Reads the hide-GUI flag from the client's settings object.
         */
        public boolean guiHidden() { return (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft)); }
        public List<?> entities(Object level) { return (List<?>) GameAccessImpl.invoke(entities, level); }

        public boolean eligible(Object candidate, Object local, Object camera, Vec origin) {
            // The isInstance check must precede the player-only methods (spectator, health);
            // short-circuiting keeps them from being invoked on non-player entities. Identity
            // checks exclude the local player and the camera entity, and the range test against
            // origin runs last.
            return candidate != local && candidate != camera && playerType.isInstance(candidate)
                    && !(Boolean) GameAccessImpl.invoke(invisible, candidate)
                    && !(Boolean) GameAccessImpl.invoke(spectator, candidate)
                    && (Float) GameAccessImpl.invoke(health, candidate) > 0.0F
                    && (Boolean) GameAccessImpl.invoke(range, candidate, origin.x, origin.y, origin.z);
        }
        public String name(Object entity) { return (String) GameAccessImpl.invoke(name, entity); }
        public Object team(Object entity) { return GameAccessImpl.invoke(team, entity); }
        public Vec position(Object entity, float partialTicks) { return geometry.interpolate(entity, partialTicks); }
        /**
         * Height is the bounding box top minus the entity's current feet position, not the
         * interpolated one. Example: maxY 65.8 with y 64.0 gives 1.8.
         */
        public double height(Object entity) { return geometry.box(GameAccessImpl.invoke(bounds, entity)).maxY - geometry.position(entity).y; }
        public double eyeHeight(Object entity) { return (Float) GameAccessImpl.invoke(eyeHeight, entity); }

        public boolean canSeePlayer(Object level, Vec origin, double[] cameraOffset, Vec position, double eyeHeight) {
            try {
                // The ray runs from origin shifted by the first three elements of cameraOffset to
                // the target's eye point at position.y + eyeHeight. Example: origin y 70, offset y
                // 0.1 and target y 64 with eye height 1.62 traces from y 70.1 to y 65.62.
                Object camera = vectorConstructor.newInstance(origin.x + cameraOffset[0], origin.y + cameraOffset[1], origin.z + cameraOffset[2]),
                        eyes = vectorConstructor.newInstance(position.x, position.y + eyeHeight, position.z);
                // A null ray trace result means no block lies between the two points, so the
                // player counts as visible.
                return GameAccessImpl.invoke(rayTrace, level, camera, eyes) == null;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not construct Team View sight line", error);
            }
        }
    }

    /**
     * Supplies positions, liveness and a per-world scope key so waypoints can be stored and shown
     * for the current save or server and dimension.
     */
    public final class Waypoints {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD), player = field(minecraftClass, Mappings.Member.PLAYER),
                focused = field(minecraftClass, Mappings.Member.GAME_FOCUS), dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY),
                provider = field(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_PROVIDER), serverIp = field(type(Mappings.GameClass.SERVER_DATA), Mappings.Member.SERVER_IP);
        private final Method dimension = method(type(Mappings.GameClass.WORLD_PROVIDER), Mappings.Member.PROVIDER_DIMENSION),
                singleplayer = method(minecraftClass, Mappings.Member.IS_SINGLEPLAYER), integratedServer = method(minecraftClass, Mappings.Member.GET_INTEGRATED_SERVER),
                folder = method(type(Mappings.GameClass.INTEGRATED_SERVER), Mappings.Member.WORLD_FOLDER), serverData = method(minecraftClass, Mappings.Member.GET_CURRENT_SERVER_DATA),
                netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER), networkManager = method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER),
                peer = method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.REMOTE_ADDRESS), health = method(type(Mappings.GameClass.LIVING_ENTITY), Mappings.Member.ENTITY_HEALTH),
                viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Geometry geometry = new Geometry();

        public Waypoints() throws ReflectiveOperationException {}
        public File dataDirectory() { return (File) GameAccessImpl.get(dataDirectory, minecraft); }
        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public Object player() { return GameAccessImpl.get(player, minecraft); }
        public boolean focused() { return (Boolean) GameAccessImpl.get(focused, minecraft); }
        /**
         * Counts the local player as alive only while health is strictly above zero.
         */
        public boolean alive(Object localPlayer) { return (Float) GameAccessImpl.invoke(health, localPlayer) > 0.0F; }
        /**
         * Current position without interpolation, as opposed to the partial-tick overload below.
         */
        public Vec position(Object localPlayer) { return geometry.position(localPlayer); }
        public Vec position(Object localPlayer, float partialTicks) { return geometry.interpolate(localPlayer, partialTicks); }
        public Vec origin(float partialTicks) {
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            return camera == null ? null : geometry.interpolate(camera, partialTicks);
        }

        // Scope key: the save folder in singleplayer, otherwise the server address,
        // followed by the dimension id.
        public String scope(Object level) {
            // No world means no scope. In singleplayer a missing or empty save folder also yields
            // null. Example: folder "World1" in dimension -1 gives "save:" plus the absolute path
            // ending in saves/World1, then "#-1".
            if (level == null) return null;
            int id = (Integer) GameAccessImpl.invoke(dimension, GameAccessImpl.get(provider, level));
            if ((Boolean) GameAccessImpl.invoke(singleplayer, minecraft)) {
                Object server = GameAccessImpl.invoke(integratedServer, minecraft);
                String name = server == null ? null : (String) GameAccessImpl.invoke(folder, server);
                if (name == null || name.isEmpty()) return null;
                File directory = (File) GameAccessImpl.get(dataDirectory, minecraft);
                // The path is made absolute and normalized so the same save always yields the same
                // key, however the data directory was spelled.
                return "save:" + directory.toPath().resolve("saves").resolve(name).toAbsolutePath().normalize() + "#" + id;
            }
            String address = serverAddress();
            // In multiplayer the key is "server:" plus the normalized address, then "#" and the
            // dimension id, or null when no address is known.
            return address == null ? null : "server:" + address + "#" + id;
        }

        /**
         * Prefers the server entry's address, trimmed and lowercased. Otherwise it falls back to
         * the live connection's remote socket, and returns null when neither is available or the
         * remote is not an InetSocketAddress.
         */
        private String serverAddress() {
            Object data = GameAccessImpl.invoke(serverData, minecraft);
            String address = data == null ? null : (String) GameAccessImpl.get(serverIp, data);
            if (address != null && !address.trim().isEmpty()) return address.trim().toLowerCase(Locale.ROOT);
            Object handler = GameAccessImpl.invoke(netHandler, minecraft);
            Object manager = handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
            Object remote = manager == null ? null : GameAccessImpl.invoke(peer, manager);
            if (!(remote instanceof InetSocketAddress)) return null;
            InetSocketAddress socket = (InetSocketAddress) remote;
            // getHostString returns the hostname or literal as held, without a reverse lookup, and
            // lowercasing keeps keys case-insensitive.
            String host = socket.getHostString().toLowerCase(Locale.ROOT);
            // Hosts containing ':' are IPv6 literals and are bracketed, so the colon before the
            // port stays unambiguous: host h becomes "[h]:port".
            if (host.indexOf(':') >= 0) host = '[' + host + ']';
            return host + ':' + socket.getPort();
        }
    }
}
