package neutron.core.module.mods.momentum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpeedometerTest {
    private final Object world = new Object(), player = new Object();

    @Test
    void averagesBlocksPerTickIntoBlocksPerSecond() {
        Speedometer meter = new Speedometer(4);
        assertEquals(0.0, meter.speed());
        // 0.3 east and 0.4 north per tick is 0.5 blocks a tick, 10 blocks a second; falling is
        // left out unless vertical is asked for.
        for (int tick = 0; tick <= 6; tick++) meter.sample(world, player, 0.3 * tick, 64 - tick, 0.4 * tick, false);
        assertEquals(10.0, meter.speed(), 1e-9);
        // Standing still for two of the four averaged ticks halves it.
        meter.sample(world, player, 1.8, 57, 2.4, false);
        meter.sample(world, player, 1.8, 57, 2.4, false);
        assertEquals(5.0, meter.speed(), 1e-9);
    }

    @Test
    void teleportsAndNewWorldsStartOver() {
        Speedometer meter = new Speedometer(4);
        meter.sample(world, player, 0, 64, 0, true);
        meter.sample(world, player, 0, 65, 0, true);
        assertEquals(20.0, meter.speed(), 1e-9);
        meter.sample(world, player, 500, 65, 0, true);
        assertEquals(0.0, meter.speed());
        meter.sample(new Object(), player, 500.5, 65, 0, true);
        assertEquals(0.0, meter.speed());
    }
}
