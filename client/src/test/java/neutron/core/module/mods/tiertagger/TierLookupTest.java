package neutron.core.module.mods.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import neutron.stubs.servers.TierService;

class TierLookupTest {
    @Test
    void publishesFetchedTiersAndAsksOncePerPlayer() throws Exception {
        UUID unranked = UUID.randomUUID();
        UUID ranked = UUID.randomUUID();
        UUID oddRank = UUID.randomUUID();
        try (TierService service = new TierService(0, Map.of(ranked, "lt2", oddRank, "S+"))) {
            TierLookup lookup = new TierLookup();
            lookup.configure(service.baseUrl() + "/");
            // Nothing is known before the answers are published.
            assertNull(lookup.tier(unranked));
            assertNull(lookup.tier(oddRank));
            assertNull(lookup.tier(ranked));
            long deadline = System.currentTimeMillis() + 5_000;
            while (lookup.tier(ranked) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                lookup.publish();
            }
            // The rank's case is ignored, an unknown rank and a 404 both read as no tier, and the
            // answers are cached: every player was asked for exactly once.
            assertEquals(TierLookup.Tier.LT2, lookup.tier(ranked));
            assertNull(lookup.tier(oddRank));
            assertNull(lookup.tier(unranked));
            assertEquals(1, service.requests(ranked));
            assertEquals(1, service.requests(oddRank));
            assertEquals(1, service.requests(unranked));
            assertNull(TierLookup.parseEndpoint("ftp://example.org/api"));
        }
    }
}
