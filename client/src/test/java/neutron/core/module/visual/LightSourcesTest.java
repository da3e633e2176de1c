package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import neutron.core.portable.features.render.DynamicLightSnapshot;

import org.junit.jupiter.api.Test;

/** Light levels of held and dropped items, as they reach the dynamic light snapshot. */
class LightSourcesTest {
    @Test
    void heldItemsLightAsTheirBlocksAndOthersNot() {
        assertEquals(14, LightSources.level("minecraft:torch"));
        assertEquals(15, LightSources.level("minecraft:lava_bucket"));
        assertEquals(7, LightSources.level("minecraft:redstone_torch"));
        assertEquals(0, LightSources.level("minecraft:stone"));
        assertEquals(0, LightSources.level(null));
        // A player holding a torch lights the block in front of it with 13.
        DynamicLightSnapshot.Builder builder = new DynamicLightSnapshot.Builder(false);
        builder.source(0.5, 65.0, 0.5, LightSources.level("minecraft:torch"));
        builder.source(3.5, 65.0, 0.5, LightSources.level("minecraft:stone"));
        assertEquals(13 << 4, builder.build(7).light(1, 65, 0, 0));
    }
}
