/*
 * Stand-in for the game: the watched values of an entity in Minecraft 1.8.9, each under a small
 * id (6 is a living entity's health), that the server keeps in step through metadata packets.
 * updateWatchedObjectsFromList takes such a packet's list and hands each new value to its entity.
 */
package net.minecraft.entity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataWatcher {
    private final Entity owner;
    private final Map<Integer, DataWatcher.WatchableObject> watchedObjects = new TreeMap<>();

    public DataWatcher(Entity owner) {
        this.owner = owner;
    }

    /** Value types as the packet numbers them: 0 byte, 1 short, 2 int, 3 float, 4 string. */
    private static int type(Object value) {
        return value instanceof Byte ? 0 : value instanceof Short ? 1 : value instanceof Integer ? 2
                : value instanceof Float ? 3 : 4;
    }

    public void addObject(int id, Object value) {
        watchedObjects.put(id, new DataWatcher.WatchableObject(type(value), id, value));
    }

    public void updateObject(int id, Object value) {
        DataWatcher.WatchableObject watched = watchedObjects.get(id);
        if (watched == null) addObject(id, value);
        else watched.setObject(value);
    }

    public int getWatchableObjectInt(int id) {
        return (Integer) watchedObjects.get(id).getObject();
    }

    public float getWatchableObjectFloat(int id) {
        return (Float) watchedObjects.get(id).getObject();
    }

    public List<DataWatcher.WatchableObject> getAllWatched() {
        return new java.util.ArrayList<>(watchedObjects.values());
    }

    /** A metadata packet arrived: its values replace the watched ones and the entity is told. */
    public void updateWatchedObjectsFromList(List<DataWatcher.WatchableObject> list) {
        for (DataWatcher.WatchableObject received : list) {
            updateObject(received.getDataValueId(), received.getObject());
            owner.onDataWatcherUpdate(received.getDataValueId());
        }
    }

    public static class WatchableObject {
        private final int objectType;
        private final int dataValueId;
        private Object watchedObject;

        public WatchableObject(int type, int id, Object value) {
            this.objectType = type;
            this.dataValueId = id;
            this.watchedObject = value;
        }

        public int getDataValueId() { return dataValueId; }

        public void setObject(Object value) { this.watchedObject = value; }

        public Object getObject() { return watchedObject; }

        public int getObjectType() { return objectType; }
    }
}
