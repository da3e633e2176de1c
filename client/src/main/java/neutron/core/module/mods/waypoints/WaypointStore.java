/*
 * Saves waypoints in one JSON file, as an object from scope key to the list of that scope's
 * waypoints. A scope key names one world: "save:<folder>#<dimension>" in singleplayer or
 * "server:<address>#<dimension>" online, so each save, server and dimension has its own list.
 * Every call reads the file afresh (the waypoints module and the locator bar keep separate stores
 * on the same file) and every change writes it back atomically; all calls on the process share
 * one lock. Store calls do file I/O, so callers run them on executeIo's background thread.
 */
package neutron.core.module.mods.waypoints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.Json;

/** Waypoint lists per scope in one file. */
public final class WaypointStore {
    /** Colours given to new waypoints in turn; death waypoints are always red. */
    static final int[] PALETTE = {0x55FFFF, 0xFFFF55, 0x55FF55, 0xFF55FF, 0x5555FF, 0xFFAA00};
    static final int DEATH_COLOR = 0xFF5555;
    private static final Object LOCK = new Object();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Neutron waypoints I/O");
        thread.setDaemon(true);
        return thread;
    });

    private final Path file;

    public WaypointStore(Path file) {
        this.file = file;
    }

    /** The store in the game directory's neutron folder. */
    public static WaypointStore inGameDirectory(File gameDirectory) {
        return new WaypointStore(gameDirectory.toPath().resolve("neutron").resolve("waypoints.json"));
    }

    /** Runs the task on the one background thread that waypoint file work shares. */
    public static void executeIo(Runnable task) {
        IO.execute(task);
    }

    /** The scope's waypoints in saved order; empty when the file or scope has none. */
    public List<Waypoint> load(String scope) throws IOException {
        synchronized (LOCK) {
            return Collections.unmodifiableList(read().getOrDefault(scope, Collections.emptyList()));
        }
    }

    /**
     * Adds a waypoint at (x, y, z) and returns the scope's new list. It is named "Waypoint N" or
     * "Death N", N one above the highest number of that kind in the scope. With limit above 0, a
     * death waypoint beyond limit removes the oldest death waypoints.
     */
    public List<Waypoint> add(String scope, double x, double y, double z, boolean death, int limit)
            throws IOException {
        synchronized (LOCK) {
            Map<String, List<Waypoint>> all = read();
            List<Waypoint> points = new ArrayList<>(all.getOrDefault(scope, Collections.emptyList()));
            String prefix = death ? "Death " : "Waypoint ";
            int number = 0, count = 0;
            for (Waypoint point : points) {
                if (point.death() != death) continue;
                count++;
                if (point.name().startsWith(prefix)) {
                    try {
                        number = Math.max(number, Integer.parseInt(point.name().substring(prefix.length())));
                    } catch (NumberFormatException ignored) {
                        // A renamed waypoint does not take part in numbering.
                    }
                }
            }
            int color = death ? DEATH_COLOR : PALETTE[count % PALETTE.length];
            points.add(new Waypoint(prefix + (number + 1), x, y, z, color, death));
            if (death && limit > 0) {
                int deaths = 0;
                for (Waypoint point : points) if (point.death()) deaths++;
                for (int i = 0; i < points.size() && deaths > limit; ) {
                    if (points.get(i).death()) {
                        points.remove(i);
                        deaths--;
                    } else i++;
                }
            }
            all.put(scope, points);
            write(all);
            return Collections.unmodifiableList(points);
        }
    }

    /**
     * Removes the waypoint of displayed nearest to (x, y, z) from the scope and returns its new
     * list; with nothing displayed the list stays as it is.
     */
    public List<Waypoint> deleteNearest(String scope, List<Waypoint> displayed, double x, double y,
            double z) throws IOException {
        synchronized (LOCK) {
            Map<String, List<Waypoint>> all = read();
            List<Waypoint> points = new ArrayList<>(all.getOrDefault(scope, Collections.emptyList()));
            Waypoint nearest = null;
            for (Waypoint point : displayed) {
                if (nearest == null || point.distanceSquared(x, y, z) < nearest.distanceSquared(x, y, z)) {
                    nearest = point;
                }
            }
            if (nearest != null && points.remove(nearest)) {
                if (points.isEmpty()) all.remove(scope);
                else all.put(scope, points);
                write(all);
            }
            return Collections.unmodifiableList(points);
        }
    }

    /** Every scope's list; an entry that is not a well-formed waypoint is skipped. */
    private Map<String, List<Waypoint>> read() throws IOException {
        byte[] bytes = DocumentFiles.read(file);
        Map<String, List<Waypoint>> all = new LinkedHashMap<>();
        if (bytes == null) return all;
        Object root;
        try {
            root = Json.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (Json.ParseException error) {
            throw new IOException("Unreadable waypoint file " + file + ": " + error.getMessage(), error);
        }
        if (!(root instanceof Map)) return all;
        for (Map.Entry<?, ?> scope : ((Map<?, ?>) root).entrySet()) {
            if (!(scope.getValue() instanceof List)) continue;
            List<Waypoint> points = new ArrayList<>();
            for (Object entry : (List<?>) scope.getValue()) {
                Waypoint point = waypoint(entry);
                if (point != null) points.add(point);
            }
            all.put(String.valueOf(scope.getKey()), points);
        }
        return all;
    }

    private static Waypoint waypoint(Object entry) {
        if (!(entry instanceof Map)) return null;
        Map<?, ?> map = (Map<?, ?>) entry;
        Object name = map.get("name"), x = map.get("x"), y = map.get("y"), z = map.get("z");
        if (!(name instanceof String) || !(x instanceof Number) || !(y instanceof Number)
                || !(z instanceof Number)) return null;
        Object color = map.get("color");
        return new Waypoint((String) name, ((Number) x).doubleValue(), ((Number) y).doubleValue(),
                ((Number) z).doubleValue(), color instanceof Number ? ((Number) color).intValue() & 0xFFFFFF
                        : PALETTE[0], Boolean.TRUE.equals(map.get("death")));
    }

    private void write(Map<String, List<Waypoint>> all) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, List<Waypoint>> scope : all.entrySet()) {
            List<Object> points = new ArrayList<>();
            for (Waypoint point : scope.getValue()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", point.name());
                entry.put("x", point.x());
                entry.put("y", point.y());
                entry.put("z", point.z());
                entry.put("color", (long) point.color());
                entry.put("death", point.death());
                points.add(entry);
            }
            root.put(scope.getKey(), points);
        }
        DocumentFiles.writeAtomically(file, (Json.toJson(root) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
