/*
 * Stand-in for the game: the entity kinds by their numeric ids, and the kinds that have a spawn
 * egg (entityEggs, keyed by id).
 */
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.world.World;

public final class EntityList {
    private static final Map<Class<? extends Entity>, Integer> classToIDMapping = new LinkedHashMap<>();
    private static final Map<Class<? extends Entity>, String> classToStringMapping = new LinkedHashMap<>();
    /** Spawn egg colours (primary, secondary) by entity id. */
    public static final Map<Integer, int[]> entityEggs = new LinkedHashMap<>();

    static {
        addMapping(EntityItem.class, "Item", 1);
        addMapping(EntityTNTPrimed.class, "PrimedTnt", 20);
        addMapping(EntityZombie.class, "Zombie", 54, 0x00AFAF, 0x799C65);
        addMapping(EntityCow.class, "Cow", 92, 0x443626, 0xA1A1A1);
        addMapping(EntityHorse.class, "EntityHorse", 100, 0xC09E7D, 0xEEE500);
    }

    private EntityList() {
    }

    private static void addMapping(Class<? extends Entity> type, String name, int id, int... egg) {
        classToIDMapping.put(type, id);
        classToStringMapping.put(type, name);
        if (egg.length == 2) entityEggs.put(id, egg);
    }

    /** The id of the entity's kind, 0 for a kind without one (players). */
    public static int getEntityID(Entity entity) {
        Integer id = classToIDMapping.get(entity.getClass());
        return id == null ? 0 : id;
    }

    /** A new entity of the kind with this id in the world, or null for an id without a kind. */
    public static Entity createEntityByID(int id, World world) {
        for (Map.Entry<Class<? extends Entity>, Integer> kind : classToIDMapping.entrySet()) {
            if (kind.getValue() != id) continue;
            try {
                return kind.getKey().getConstructor(World.class).newInstance(world);
            } catch (ReflectiveOperationException error) {
                return null;
            }
        }
        return null;
    }

    public static String getEntityString(Entity entity) {
        return entity instanceof EntityOtherPlayerMP ? null : classToStringMapping.get(entity.getClass());
    }
}
