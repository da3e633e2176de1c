package neutron.core.module.mods.locatorbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.mods.waypoints.WaypointStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bar adopts the saved waypoints of the world it is in. */
class LocatorBarModuleTest {
    @TempDir Path dir;

    @Test
    void readsTheScopesWaypointsFromTheStore() throws Exception {
        WaypointStore store = WaypointStore.inGameDirectory(dir.toFile());
        store.add("server:host:25565#0", 5, 64, 5, false, 0);
        LocatorBarModule bar = new LocatorBarModule(null, null);
        Object world = new Object();
        // The first call starts the read on the given executor; the next adopts its result.
        bar.refreshWaypoints(store, world, "server:host:25565#0", 0L, Runnable::run);
        List<Waypoint> shown = bar.refreshWaypoints(store, world, "server:host:25565#0", 1L, Runnable::run);
        assertEquals(1, shown.size());
        assertEquals(5.0, shown.get(0).x());
        assertEquals(List.of(), bar.refreshWaypoints(store, new Object(), "server:other:25565#0", 2L,
                Runnable::run), "another world starts empty");
    }
}
