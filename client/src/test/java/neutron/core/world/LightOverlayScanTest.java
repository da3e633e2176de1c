package neutron.core.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Spawn spots need ground below, the game's spawn check and block light 7 or less. */
class LightOverlayScanTest {
    /** Flat stone up to y 63 in chunk (0, 0) only; a torch lights x 0..2; sky light 15 at x 7. */
    private static final LightOverlayScan.Chunk FLAT = new LightOverlayScan.Chunk() {
        @Override public int highestSurface() { return 80; }
        @Override public boolean isAir(int x, int y, int z) { return y > 63; }
        @Override public boolean canSpawn(int x, int y, int z) { return x != 5 && y > 63; }
        @Override public int blockLight(int x, int y, int z) { return x <= 2 ? 14 - x : 0; }
        @Override public int skyLight(int x, int y, int z) { return x == 7 ? 15 : 4; }
    };

    @Test
    void marksDarkGroundWhereTheGameAllowsSpawning() {
        List<LightOverlayScan.Spot> spots = LightOverlayScan.scan(
                (cx, cz) -> cx == 0 && cz == 0 ? FLAT : null, 8, 64, 0, 8, 4);
        List<String> seen = spots.stream().filter(s -> s.z == 0)
                .map(s -> s.x + ":" + s.y + ":" + s.danger).collect(Collectors.toList());
        // x 0-2 are torch-lit, 5 fails the spawn check, 7 is sky-lit until night, z < 0 and x > 15
        // lie in unloaded chunks, and only y 64 stands on ground.
        assertEquals(List.of("3:64:NOW", "4:64:NOW", "6:64:NOW", "7:64:NIGHT", "8:64:NOW",
                "9:64:NOW", "10:64:NOW", "11:64:NOW", "12:64:NOW", "13:64:NOW", "14:64:NOW",
                "15:64:NOW"), seen);
        assertEquals(12 * 9, spots.size(), "z 0 to 8 inside the loaded chunk");
        assertEquals(LightOverlayScan.Danger.NOW, LightOverlayScan.danger(7, 0));
        assertEquals(null, LightOverlayScan.danger(8, 0));
    }
}
