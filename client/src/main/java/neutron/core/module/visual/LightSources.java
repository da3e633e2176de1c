/*
 * Finds the moving light sources of the current world for DynamicLights: burning entities, and
 * dropped or held items that give light. Game members are resolved through Mappings on the first
 * collect and kept; collect then walks a copy of the world's loaded entity list and hands every
 * lit entity near the camera to a Sink.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neutron.core.mapping.Mappings;

/** Reads light-giving entities from the running game. */
final class LightSources {
    /**
     * Light of items by registry name, as the matching block would give it; items not listed give
     * no light.
     */
    private static final Map<String, Integer> ITEM_LEVELS = new HashMap<>();

    static {
        ITEM_LEVELS.put("minecraft:torch", 14);
        ITEM_LEVELS.put("minecraft:glowstone", 15);
        ITEM_LEVELS.put("minecraft:lit_pumpkin", 15);
        ITEM_LEVELS.put("minecraft:sea_lantern", 15);
        ITEM_LEVELS.put("minecraft:beacon", 15);
        ITEM_LEVELS.put("minecraft:lava_bucket", 15);
        ITEM_LEVELS.put("minecraft:blaze_rod", 10);
        ITEM_LEVELS.put("minecraft:glowstone_dust", 8);
        ITEM_LEVELS.put("minecraft:blaze_powder", 8);
        ITEM_LEVELS.put("minecraft:magma_cream", 8);
        ITEM_LEVELS.put("minecraft:redstone_torch", 7);
    }

    /** A burning entity lights like fire. */
    static final int BURNING = 15;

    private final Object minecraft;
    private final Mappings mappings;
    private Members members;

    LightSources(Object minecraft, Mappings mappings) {
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    /** Receives the sources collect finds; full() stops the walk early. */
    interface Sink {
        void source(double x, double y, double z, int level);

        boolean full();
    }

    /**
     * Light of an item given by its registry name, such as 14 for minecraft:torch; 0 for null and
     * for items that give no light.
     */
    static int level(String item) {
        Integer level = item == null ? null : ITEM_LEVELS.get(item);
        return level == null ? 0 : level;
    }

    /**
     * Hands every lit entity within range blocks of the camera to sink, at the middle of its
     * height, and returns the world it read, or null when no world is loaded.
     */
    Object collect(Sink sink, int range) throws ReflectiveOperationException {
        if (members == null) members = new Members(minecraft.getClass().getClassLoader(), mappings);
        Members m = members;
        Object world = m.world.get(minecraft);
        if (world == null) return null;
        Object camera = m.camera.invoke(minecraft);
        if (camera == null) return world;
        double cx = m.x.getDouble(camera);
        double cy = m.y.getDouble(camera);
        double cz = m.z.getDouble(camera);
        // A copy, because the game thread may add or remove entities while this walks the list.
        List<?> entities = new ArrayList<>((List<?>) m.entities.get(world));
        double limit = (double) range * range;
        for (Object entity : entities) {
            if (sink.full()) break;
            if (entity == null) continue;
            double x = m.x.getDouble(entity);
            double y = m.y.getDouble(entity) + m.height.getFloat(entity) * 0.5;
            double z = m.z.getDouble(entity);
            double dx = x - cx;
            double dy = y - cy;
            double dz = z - cz;
            if (dx * dx + dy * dy + dz * dz > limit) continue;
            int level = level(m, entity);
            if (level > 0) sink.source(x, y, z, level);
        }
        return world;
    }

    private int level(Members m, Object entity) throws ReflectiveOperationException {
        if ((Boolean) m.burning.invoke(entity)) return BURNING;
        Object stack = null;
        if (m.itemEntity.isInstance(entity)) stack = m.entityItem.invoke(entity);
        else if (m.living.isInstance(entity)) stack = m.heldItem.invoke(entity);
        if (stack == null) return 0;
        Object item = m.item.invoke(stack);
        Object name = item == null ? null : m.registryName.invoke(m.registry, item);
        return level(name == null ? null : name.toString());
    }

    /** The game members collect reads; resolving throws if any one is missing. */
    private static final class Members {
        final Field world;
        final Method camera;
        final Field entities;
        final Field x;
        final Field y;
        final Field z;
        final Field height;
        final Method burning;
        final Class<?> itemEntity;
        final Method entityItem;
        final Class<?> living;
        final Method heldItem;
        final Method item;
        final Object registry;
        final Method registryName;

        Members(ClassLoader loader, Mappings maps) throws ReflectiveOperationException {
            Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(maps, loader);
            Class<?> entity = Mappings.GameClass.ENTITY.resolve(maps, loader);
            world = mc.getField(Mappings.Member.WORLD.in(maps));
            camera = mc.getMethod(Mappings.Member.VIEW_ENTITY.in(maps));
            entities = Mappings.GameClass.WORLD.resolve(maps, loader)
                    .getField(Mappings.Member.VIEW_LOADED_ENTITY_LIST.in(maps));
            x = entity.getField(Mappings.Member.POS_X.in(maps));
            y = entity.getField(Mappings.Member.POS_Y.in(maps));
            z = entity.getField(Mappings.Member.POS_Z.in(maps));
            height = entity.getField(Mappings.Member.ENTITY_HEIGHT.in(maps));
            burning = entity.getMethod(maps == Mappings.NOTCH ? "at"
                    : maps == Mappings.SRG ? "func_70027_ad" : "isBurning");
            itemEntity = Mappings.GameClass.ITEM_ENTITY.resolve(maps, loader);
            entityItem = itemEntity.getMethod(Mappings.Member.GET_ENTITY_ITEM.in(maps));
            living = Mappings.GameClass.ENTITY_LIVING_BASE.resolve(maps, loader);
            heldItem = living.getMethod(Mappings.Member.GET_HELD_ITEM.in(maps));
            item = Mappings.GameClass.ITEM_STACK.resolve(maps, loader).getMethod(Mappings.Member.GET_ITEM.in(maps));
            // The item registry is a static field, read once with a null receiver.
            Field items = Mappings.GameClass.ITEM.resolve(maps, loader).getField(Mappings.Member.ITEM_REGISTRY.in(maps));
            registry = items.get(null);
            registryName = items.getType().getMethod(Mappings.Member.REGISTRY_NAME.in(maps), Object.class);
        }
    }
}
