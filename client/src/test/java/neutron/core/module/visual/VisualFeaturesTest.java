package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import neutron.core.module.ModuleManager;
import neutron.core.module.render.RenderModules;

import org.junit.jupiter.api.Test;

/** The visual features join the module list the way RenderModules registers them. */
class VisualFeaturesTest {
    @Test
    void theManifestListsEveryVisualFeature() {
        ModuleManager manager = new ModuleManager(null);
        RenderModules.registerForManifest(manager);
        for (String name : new String[] { "Connected Textures", "Texture Animations", "Dynamic Lights",
                "Custom Colors", "Render Performance", "Render Details" }) {
            assertNotNull(manager.get(name), name);
        }
        // Without a game every hook answers with the game's own value, passed first by the hooks.
        VisualFeatures features = new VisualFeatures(null, null, null);
        Object sky = new Object();
        assertSame(sky, features.color(sky, new Object(), false));
        List<Object> quads = List.of(new Object());
        assertSame(quads, features.faces(quads, new Object(), new Object(), new Object(), new Object()));
        assertEquals(240, features.light(240, new Object()));
    }
}
