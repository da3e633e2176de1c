/*
 * Reads live state from the running game client through reflection and turns it into plain values
 * for render-time overlays: entity hitboxes, primed-TNT fuse labels, reach measurement, PvP target
 * details and the selected block outline. Each inner class is non-static, so it shares the
 * enclosing minecraftClass and minecraft. Each one resolves its fields, methods and types once in
 * field initializers, so a failed lookup surfaces as a ReflectiveOperationException from its
 * constructor. Per-frame methods then read and call the game through GameAccessImpl and convert
 * game vectors and boxes into Vec and Box. Most drawing output is interpolated with partialTicks
 * and made relative to the camera or player.
 */
package neutron.core.game;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import neutron.core.mapping.Mappings;

public final class RenderAccess {
    /**
     * Owner class used to resolve the client's members; every inner view looks up its fields and
     * methods against it.
     */
    private final Class<?> minecraftClass;
    /**
     * Receiver passed to every GameAccessImpl get and invoke that reads client-level state, such
     * as the world, the player and the view entity.
     */
    private final Object minecraft;

    /**
     * Immutable three-component vector; the arithmetic methods return new instances and never
     * modify the receiver.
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
         * Component-wise difference, for example (5, 64, 5) minus (2, 60, 1) gives (3, 4, 4); used
         * to turn world positions into camera-relative ones.
         */
        Vec minus(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }

        /**
         * Flips every component, so adding the result subtracts the original; BlockOutline uses
         * this to move a world box into player-relative space.
         */
        Vec negate() {
            return new Vec(-x, -y, -z);
        }
    }

    /**
     * Immutable axis-aligned box given by its min and max corners, in whatever space the producer
     * chose.
     */
    public static final class Box {
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double maxX;
        public final double maxY;
        public final double maxZ;

        Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Translates both corners by offset and pushes each face outward by expand, so each axis
         * grows by 2 * expand; for example minX 0 and maxX 1 with offset.x 10 and expand 0.002
         * become 9.998 and 11.002.
         */
        Box offset(Vec offset, double expand) {
            return new Box(minX + offset.x - expand, minY + offset.y - expand, minZ + offset.z - expand,
                    maxX + offset.x + expand, maxY + offset.y + expand, maxZ + offset.z + expand);
        }
    }

    @FunctionalInterface
    public interface EntityBoxConsumer {
        /**
         * The box is camera-relative; lookStart and lookDirection are both null unless look lines
         * were requested and the entity is a player or mob.
         */
        void accept(Box box, Vec lookStart, Vec lookDirection);
    }

    @FunctionalInterface
    public interface TntLabelConsumer {
        /**
         * feet is the camera-relative interpolated position, height is the entity's height field,
         * and fuse is the raw value of the TNT fuse field.
         */
        void accept(Vec feet, float height, int fuse);
    }

    /**
     * Collects the hitboxes of loaded entities, filtered by category, and hands each one to a
     * callback in camera space.
     */
    public final class Hitboxes {
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
        private final Field perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Method entities = method(type(Mappings.GameClass.WORLD), Mappings.Member.LOADED_ENTITIES);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Class<?> playerType = type(Mappings.GameClass.ENTITY_PLAYER);
        private final Class<?> mobType = type(Mappings.GameClass.MOB);
        private final Class<?> itemType = type(Mappings.GameClass.ITEM_ENTITY);
        private final Method inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class,
                double.class);
        private final Method invisible = method(entity, Mappings.Member.IS_INVISIBLE_TO, playerType);
        private final Method bounds = method(entity, Mappings.Member.ENTITY_BOUNDS);
        private final Method eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT);
        private final Method look = method(entity, Mappings.Member.GET_LOOK, float.class);
        private final Field[] lookFields = fields(Mappings.GameClass.VECTOR, Mappings.Member.VECTOR_X,
                Mappings.Member.VECTOR_Y, Mappings.Member.VECTOR_Z);
        private final Geometry geometry = new Geometry();

        public Hitboxes() throws ReflectiveOperationException {}

        /**
         * Returns without calling draw when the world, the local player or the view entity is
         * missing. Otherwise it walks the loaded entity list once per call and filters each entity
         * by category, first-person self, invisibility and render range.
         */
        public void forEach(float partialTicks, boolean players, boolean mobs, boolean items, boolean showLook,
                EntityBoxConsumer draw) {
            Object level = GameAccessImpl.get(world, minecraft);
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            if (level == null || localPlayer == null || camera == null) {
                return;
            }
            // A perspective value of 0 is treated as first person, which is what lets the viewer's
            // own box appear in other perspectives.
            boolean firstPerson = ((Integer) GameAccessImpl.get(perspective,
                    GameAccessImpl.get(settings, minecraft))).intValue() == 0;
            // The interpolated camera position is both the render-range test point and the origin
            // that every drawn position is measured from.
            Vec origin = geometry.interpolate(camera, partialTicks);
            for (Object candidate : (List<?>) GameAccessImpl.invoke(entities, level)) {
                // Players are tested first, so a player is governed only by the players flag.
                // Non-living entities pass only when items is set and they are item entities, and
                // anything else, such as TNT, is never drawn.
                boolean living = playerType.isInstance(candidate) || mobType.isInstance(candidate);
                boolean included = playerType.isInstance(candidate) ? players
                        : living ? mobs : items && itemType.isInstance(candidate);
                // The camera entity's own box is skipped only in first person.
                if (!included || candidate == camera && firstPerson
                        || ((Boolean) GameAccessImpl.invoke(invisible, candidate, localPlayer)).booleanValue()
                        || !((Boolean) GameAccessImpl.invoke(inRange, candidate, origin.x, origin.y, origin.z))
                        .booleanValue()) {
                    continue;
                }
                // The bounds box sits at the entity's current position. Shifting it by
                // (interpolated - origin) - current moves it to the interpolated camera-space
                // spot. For example, with current x 10, interpolated x 9.5 and origin x 8, the
                // shift is 1.5 - 10 = -8.5, so a minX of 9.7 becomes 1.2.
                Vec current = geometry.position(candidate);
                Vec position = geometry.interpolate(candidate, partialTicks).minus(origin);
                Box box = geometry.box(GameAccessImpl.invoke(bounds, candidate))
                        .offset(position.minus(current), 0.0D);
                Vec lookFrom = null;
                Vec direction = null;
                // The look line starts at the camera-relative feet plus the entity's eye height,
                // and its direction comes from the entity's look vector at the same partialTicks.
                if (showLook && living) {
                    lookFrom = new Vec(position.x,
                            position.y + ((Float) GameAccessImpl.invoke(eyeHeight, candidate)).floatValue(),
                            position.z);
                    direction = vector(lookFields, GameAccessImpl.invoke(look, candidate, partialTicks));
                }
                draw.accept(box, lookFrom, direction);
            }
        }
    }

    /**
     * Finds primed TNT the viewer can actually see and reports each one's fuse for labelling.
     */
    public final class TntCountdown {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
        private final Field hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
        private final Class<?> tnt = type(Mappings.GameClass.TNT_PRIMED);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Class<?> vec = type(Mappings.GameClass.VECTOR);
        private final Field fuse = field(tnt, Mappings.Member.TNT_FUSE);
        private final Field dead = field(entity, Mappings.Member.ENTITY_DEAD);
        private final Field height = field(entity, Mappings.Member.ENTITY_HEIGHT);
        private final Method invisible = method(entity, Mappings.Member.IS_INVISIBLE);
        private final Method inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class,
                double.class);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Method cameraOffset = method(type(Mappings.GameClass.ACTIVE_RENDER_INFO),
                Mappings.Member.CAMERA_POSITION_OFFSET);
        private final Field[] vectorFields = fields(Mappings.GameClass.VECTOR, Mappings.Member.VECTOR_X,
                Mappings.Member.VECTOR_Y, Mappings.Member.VECTOR_Z);
        /**
         * Constructor of the game's vector class, needed to build the start and end points of the
         * visibility ray.
         */
        private final Constructor<?> newVector = vec.getConstructor(double.class, double.class, double.class);
        private final Method entities = method(type(Mappings.GameClass.WORLD), Mappings.Member.LOADED_ENTITIES);
        private final Method trace = method(type(Mappings.GameClass.WORLD), Mappings.Member.RAY_TRACE_BLOCKS_FULL, vec,
                vec, boolean.class, boolean.class, boolean.class);
        private final Geometry geometry = new Geometry();

        /**
         * Rejects bindings whose field types or camera offset return type differ from what forEach
         * casts to. It throws NoSuchFieldException so callers handle a mismatch like any other
         * failed lookup.
         */
        public TntCountdown() throws ReflectiveOperationException {
            if (fuse.getType() != int.class || dead.getType() != boolean.class
                    || height.getType() != float.class || cameraOffset.getReturnType() != vec) {
                throw new NoSuchFieldException("TNT Countdown requires the 1.8.9 fuse and camera bindings");
            }
        }

        /**
         * Draws nothing while the GUI is hidden or there is no world or view entity. It skips
         * dead, invisible or out-of-range TNT, and TNT whose centre is blocked from the camera.
         */
        public void forEach(float partialTicks, TntLabelConsumer draw) {
            Object level = GameAccessImpl.get(world, minecraft);
            Object view = GameAccessImpl.invoke(viewer, minecraft);
            if (level == null || view == null
                    || ((Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft)))
                    .booleanValue()) {
                return;
            }
            Vec origin = geometry.interpolate(view, partialTicks);
            // Built lazily, only once a candidate needs a visibility ray.
            Object camera = null;
            for (Object candidate : (List<?>) GameAccessImpl.invoke(entities, level)) {
                if (!tnt.isInstance(candidate)
                        || ((Boolean) GameAccessImpl.get(dead, candidate)).booleanValue()
                        || ((Boolean) GameAccessImpl.invoke(invisible, candidate)).booleanValue()
                        || !((Boolean) GameAccessImpl.invoke(inRange, candidate, origin.x, origin.y, origin.z))
                        .booleanValue()) {
                    continue;
                }
                Vec position = geometry.interpolate(candidate, partialTicks);
                float entityHeight = (Float) GameAccessImpl.get(height, candidate);
                // The ray starts at the interpolated view position plus the camera offset.
                // cameraOffset is invoked with a null receiver, so it must be static. The point is
                // built once per call and reused for every TNT.
                if (camera == null) {
                    Vec offset = vector(vectorFields, GameAccessImpl.invoke(cameraOffset, null));
                    camera = createVector(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z);
                }
                // The ray target is in world coordinates, halfway up the entity, because the block
                // trace works in world space rather than camera space.
                Object center = createVector(position.x, position.y + entityHeight / 2.0F, position.z);
                // A block between the camera and the TNT's center hides the label.
                if (GameAccessImpl.invoke(trace, level, camera, center, Boolean.FALSE, Boolean.TRUE,
                        Boolean.FALSE) != null) {
                    continue;
                }
                // Only the reported position is made camera-relative; the trace above needed world
                // coordinates.
                draw.accept(position.minus(origin), entityHeight,
                        ((Integer) GameAccessImpl.get(fuse, candidate)).intValue());
            }
        }

        /**
         * Wraps the checked reflective failure in an unchecked exception, since forEach declares
         * no checked exceptions.
         */
        private Object createVector(double x, double y, double z) {
            try {
                return newVector.newInstance(x, y, z);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not create a TNT visibility ray", error);
            }
        }
    }

    /**
     * Supplies world-space inputs for measuring hit distance: the local attacker's eye and a
     * target's bounds.
     */
    public final class Reach {
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Method eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT);
        private final Method bounds = method(entity, Mappings.Member.ENTITY_BOUNDS);
        private final Geometry geometry = new Geometry();

        public Reach() throws ReflectiveOperationException {}

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Returns null for any entity other than the local player. It uses the current,
         * non-interpolated position plus eye height, so the result is an absolute world point.
         */
        public Vec localEye(Object attacker) {
            if (attacker == null || attacker != GameAccessImpl.get(player, minecraft)) {
                return null;
            }
            Vec position = geometry.position(attacker);
            return new Vec(position.x, position.y + ((Float) GameAccessImpl.invoke(eyeHeight, attacker)).floatValue(),
                    position.z);
        }

        /**
         * Null-safe for both a null target and a null hitbox. The box is converted as-is, in world
         * coordinates and without any offset.
         */
        public Box bounds(Object target) {
            Object hitbox = target == null ? null : GameAccessImpl.invoke(bounds, target);
            return hitbox == null ? null : geometry.box(hitbox);
        }
    }

    /**
     * Answers per-target questions for a PvP overlay: whether a target is still valid and visible,
     * and its name, distance, health and displayed armor.
     */
    public final class PvpInfo {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Class<?> living = type(Mappings.GameClass.ENTITY_LIVING_BASE);
        private final Class<?> playerType = type(Mappings.GameClass.ENTITY_PLAYER);
        private final Class<?> stack = type(Mappings.GameClass.ITEM_STACK);
        private final Class<?> armorItem = type(Mappings.GameClass.ITEM_ARMOR);
        private final Class<?> livingRenderer = type(Mappings.GameClass.RENDERER_LIVING_ENTITY);
        private final Class<?> armorLayer = type(Mappings.GameClass.ARMOR_LAYER);
        private final Field entityWorld = field(entity, Mappings.Member.ENTITY_WORLD);
        private final Field dead = field(entity, Mappings.Member.ENTITY_DEAD);
        private final Field[] position = fields(Mappings.GameClass.ENTITY, Mappings.Member.POS_X,
                Mappings.Member.POS_Y, Mappings.Member.POS_Z);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Method entityId = method(entity, Mappings.Member.ENTITY_ID);
        private final Method entityById = method(type(Mappings.GameClass.WORLD), Mappings.Member.ENTITY_BY_ID,
                int.class);
        private final Method inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class,
                double.class);
        private final Method invisible = method(entity, Mappings.Member.IS_INVISIBLE_TO, playerType);
        private final Method canSee = method(living, Mappings.Member.CAN_SEE_ENTITY, entity);
        private final Method name = method(entity, Mappings.Member.PLAYER_NAME);
        private final Method distance = method(entity, Mappings.Member.ENTITY_DISTANCE, entity);
        private final Method health = method(living, Mappings.Member.ENTITY_HEALTH);
        private final Method maxHealth = method(living, Mappings.Member.ENTITY_MAX_HEALTH);
        private final Method armor = method(living, Mappings.Member.CURRENT_ARMOR, int.class);
        private final Method item = method(stack, Mappings.Member.GET_ITEM);
        private final Method itemName = method(type(Mappings.GameClass.ITEM), Mappings.Member.ITEM_STACK_DISPLAY_NAME,
                stack);
        private final Method renderManager = method(minecraftClass, Mappings.Member.GET_RENDER_MANAGER);
        private final Method entityRenderer = method(type(Mappings.GameClass.RENDER_MANAGER),
                Mappings.Member.ENTITY_RENDER_OBJECT, entity);
        private final Field renderLayers = field(livingRenderer, Mappings.Member.RENDER_LAYERS);
        private final Method spectator = method(playerType, Mappings.Member.IS_SPECTATOR);

        public PvpInfo() throws ReflectiveOperationException {}

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        /**
         * The living check comes first so that the entity fields are read only from entities. The
         * final id lookup must return this exact object, so a stale instance that the world no
         * longer tracks under its id fails.
         */
        public boolean isLoadedTarget(Object level, Object target) {
            return level != null && living.isInstance(target) && GameAccessImpl.get(entityWorld, target) == level
                    && !((Boolean) GameAccessImpl.get(dead, target)).booleanValue()
                    && GameAccessImpl.invoke(entityById, level, GameAccessImpl.invoke(entityId, target)) == target;
        }

        /**
         * False unless the camera is following this player and the player is not a spectator. The
         * player's raw position fields, not interpolated ones, are the render-range point. Line of
         * sight is checked last, after invisibility and range.
         */
        public boolean isVisible(Object player, Object target) {
            if (GameAccessImpl.invoke(viewer, minecraft) != player
                    || ((Boolean) GameAccessImpl.invoke(spectator, player)).booleanValue()) {
                return false;
            }
            Vec origin = vector(position, player);
            return !((Boolean) GameAccessImpl.invoke(invisible, target, player)).booleanValue()
                    && ((Boolean) GameAccessImpl.invoke(inRange, target, origin.x, origin.y, origin.z))
                    .booleanValue()
                    && ((Boolean) GameAccessImpl.invoke(canSee, player, target)).booleanValue();
        }

        public String name(Object target) {
            return (String) GameAccessImpl.invoke(name, target);
        }

        public float distance(Object player, Object target) {
            return ((Float) GameAccessImpl.invoke(distance, player, target)).floatValue();
        }

        public float health(Object target) {
            return ((Float) GameAccessImpl.invoke(health, target)).floatValue();
        }

        public float maxHealth(Object target) {
            return ((Float) GameAccessImpl.invoke(maxHealth, target)).floatValue();
        }

        /**
         * Spectator players never count. Otherwise the target's renderer must be a living-entity
         * renderer whose layer list holds an armor layer, so entities drawn without armor report
         * false.
         */
        public boolean rendersArmor(Object target) {
            if (playerType.isInstance(target)
                    && ((Boolean) GameAccessImpl.invoke(spectator, target)).booleanValue()) {
                return false;
            }
            Object renderer = GameAccessImpl.invoke(entityRenderer,
                    GameAccessImpl.invoke(renderManager, minecraft), target);
            if (!livingRenderer.isInstance(renderer)) {
                return false;
            }
            for (Object layer : (List<?>) GameAccessImpl.get(renderLayers, renderer)) {
                if (armorLayer.isInstance(layer)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The slot is passed straight to the game. The result is null for an empty slot or a
         * non-armor item; otherwise it is the item's display name for that stack.
         */
        public String armorName(Object target, int slot) {
            Object equipped = GameAccessImpl.invoke(armor, target, slot);
            Object equippedItem = equipped == null ? null : GameAccessImpl.invoke(item, equipped);
            return armorItem.isInstance(equippedItem)
                    ? (String) GameAccessImpl.invoke(itemName, equippedItem, equipped)
                    : null;
        }
    }

    /**
     * Computes the outline box of the block under the crosshair, relative to the player's
     * interpolated position.
     */
    public final class BlockOutline {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field hitType = field(type(Mappings.GameClass.HIT_RESULT), Mappings.Member.HIT_TYPE);
        /**
         * Enum constant compared by identity against the hit result's type.
         */
        private final Object blockHit = constant(Mappings.GameClass.HIT_TYPE, Mappings.Member.BLOCK_HIT);
        private final Class<?> pos = type(Mappings.GameClass.BLOCK_POS);
        private final Class<?> levelType = type(Mappings.GameClass.WORLD);
        private final Class<?> blockType = type(Mappings.GameClass.BLOCK);
        /**
         * Material constant compared by identity to reject air blocks.
         */
        private final Object air = constant(Mappings.GameClass.MATERIAL, Mappings.Member.AIR_MATERIAL);
        private final Method hitPos = method(type(Mappings.GameClass.HIT_RESULT), Mappings.Member.HIT_BLOCK_POS);
        private final Method blockState = method(levelType, Mappings.Member.BLOCK_STATE_AT, pos);
        private final Method block = method(type(Mappings.GameClass.BLOCK_STATE), Mappings.Member.STATE_BLOCK);
        private final Method material = method(blockType, Mappings.Member.BLOCK_MATERIAL);
        private final Method border = method(levelType, Mappings.Member.GET_WORLD_BORDER);
        private final Method contains = method(type(Mappings.GameClass.WORLD_BORDER), Mappings.Member.BORDER_CONTAINS,
                pos);
        private final Method setBounds = method(blockType, Mappings.Member.SET_BLOCK_BOUNDS,
                type(Mappings.GameClass.BLOCK_ACCESS), pos);
        private final Method selected = method(blockType, Mappings.Member.SELECTED_BOUNDS, levelType, pos);
        private final Field[] bounds = fields(Mappings.GameClass.BLOCK, Mappings.Member.BLOCK_MIN_X,
                Mappings.Member.BLOCK_MIN_Y, Mappings.Member.BLOCK_MIN_Z, Mappings.Member.BLOCK_MAX_X,
                Mappings.Member.BLOCK_MAX_Y, Mappings.Member.BLOCK_MAX_Z);
        private final Geometry geometry = new Geometry();

        public BlockOutline() throws ReflectiveOperationException {}

        /**
         * Returns null when there is no hit, no world, a non-block hit, a position outside the
         * world border, an air block, or no selection box.
         */
        public Box selection(Object player, Object hit, float partialTicks) {
            Object level = GameAccessImpl.get(world, minecraft);
            if (hit == null || level == null || GameAccessImpl.get(hitType, hit) != blockHit) {
                return null;
            }
            Object position = GameAccessImpl.invoke(hitPos, hit);
            if (!((Boolean) GameAccessImpl.invoke(contains,
                    GameAccessImpl.invoke(border, level), position)).booleanValue()) {
                return null;
            }
            Object target = GameAccessImpl.invoke(block,
                    GameAccessImpl.invoke(blockState, level, position));
            if (GameAccessImpl.invoke(material, target) == air) {
                return null;
            }
            // The block's bounds are shared state that setBounds overwrites, so they are restored afterwards.
            double[] previous = new double[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                // The cast assumes the six bound fields hold doubles; their values are saved in
                // field order so the same index can restore them.
                previous[i] = (Double) GameAccessImpl.get(bounds[i], target);
            }
            try {
                // setBounds must run before selected, because the selection box is read from the
                // block's bounds as set for this position.
                GameAccessImpl.invoke(setBounds, target, level, position);
                Object box = GameAccessImpl.invoke(selected, target, level, position);
                if (box == null) {
                    return null;
                }
                // Converts the world box to player-relative space and widens it by 0.002 on every
                // face. For example, a block spanning x 100 to 101 seen from x 99.5 becomes 0.498
                // to 1.502.
                return geometry.box(box).offset(geometry.interpolate(player, partialTicks).negate(), 0.002D);
            } finally {
                // Runs even on the early null return or an exception, so the block's bound fields,
                // shared by every position of that block, go back to their saved values.
                for (int i = 0; i < bounds.length; i++) {
                    set(bounds[i], target, previous[i]);
                }
            }
        }
    }

}
