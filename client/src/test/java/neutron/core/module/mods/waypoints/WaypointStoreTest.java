/*
 * Adds waypoints and deaths under several scope keys, reads them back through a second store on
 * the same file, and deletes the one nearest a point.
 */
package neutron.core.module.mods.waypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import neutron.core.features.waypoints.Waypoint;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each save, server and dimension keeps its own list in the one file. */
class WaypointStoreTest {
    @TempDir Path dir;

    private static List<String> names(List<Waypoint> points) {
        return points.stream().map(Waypoint::name).collect(Collectors.toList());
    }

    @Test
    void keepsListsPerScopeAndLimitsDeaths() throws Exception {
        // The store keeps its file at neutron/waypoints.json under the game directory, as the
        // second store's path shows.
        WaypointStore store = WaypointStore.inGameDirectory(dir.toFile());
        String server = "server:play.example.net#0", nether = "server:play.example.net#-1";
        store.add(server, 10, 64, 10, false, 0);
        store.add(server, 20, 64, 20, false, 0);
        store.add(nether, 1, 40, 1, false, 0);
        // Deaths are numbered from 1 in their scope, so these are Death 1 to 4, and the limit of 2
        // keeps the last two.
        for (int i = 0; i < 4; i++) store.add(server, i, 70, 0, true, 2);

        WaypointStore other = new WaypointStore(dir.resolve("neutron").resolve("waypoints.json"));
        List<Waypoint> overworld = other.load(server);
        assertEquals(List.of("Waypoint 1", "Waypoint 2", "Death 3", "Death 4"), names(overworld),
                "the two oldest deaths went over the limit of 2");
        // Numbering is per scope: the nether's first point is Waypoint 1 again.
        assertEquals(List.of("Waypoint 1"), names(other.load(nether)));
        assertEquals(List.of(), other.load("save:/saves/World1#0"));
        assertEquals(WaypointStore.DEATH_COLOR, overworld.get(3).color());

        // (19, 64, 18) is nearest Waypoint 2 at (20, 64, 20), which is removed.
        List<Waypoint> left = other.deleteNearest(server, overworld, 19, 64, 18);
        assertEquals(List.of("Waypoint 1", "Death 3", "Death 4"), names(left));
        assertEquals(List.of("Waypoint 1"), names(store.load(nether)), "other scopes are untouched");
    }
}
