/*
 * Stand-in for the game: a registry of objects by numeric id and by name, iterated in id order.
 */
package net.minecraft.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RegistryNamespaced<K, V> implements Iterable<V> {
    private final Map<Integer, V> byId = new TreeMap<>();
    private final Map<K, V> byName = new HashMap<>();
    private final Map<V, K> names = new IdentityHashMap<>();
    private final Map<V, Integer> ids = new IdentityHashMap<>();

    public void register(int id, K name, V value) {
        byId.put(id, value);
        byName.put(name, value);
        names.put(value, name);
        ids.put(value, id);
    }

    public V getObject(K name) { return byName.get(name); }

    public K getNameForObject(V value) { return names.get(value); }

    public boolean containsKey(K name) { return byName.containsKey(name); }

    /** The id of a registered value, or -1. */
    public int getIDForObject(V value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public V getObjectById(int id) { return byId.get(id); }

    @Override
    public Iterator<V> iterator() { return byId.values().iterator(); }
}
