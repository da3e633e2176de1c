/*
 * Checks where ServerEndpoints finds service addresses. With no property and no endpoints.json,
 * senden() is null and voiceSources yields only the pinned URI. Once endpoints.json exists, both
 * addresses come from that file, and the mirror copy comes before the pinned URI. A malformed
 * system property still gives null: the file does not fill in for it.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import neutron.test.TempHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Service addresses come from a property or endpoints.json, never from code. */
class ServerEndpointsTest {
    /**
     * The first assertions need both named properties unset at the start.
     */
    @RegisterExtension final TempHome home = new TempHome("neutron.senden", "neutron.helper.downloads");

    @Test
    void unsetServicesAreNullAndTheMirrorIsTriedFirst() throws Exception {
        assertNull(ServerEndpoints.senden());
        URI pinned = URI.create("https://helper-downloads.example/voice/v3/helper-linux.jar");
        assertEquals(List.of(pinned), list(ServerEndpoints.voiceSources(pinned, "ab")));

        // endpoints.json goes beside the path prepareDefault returns, not inside it.
        Path root = ConfigPaths.prepareDefault(null);
        Files.writeString(root.resolveSibling("endpoints.json"),
                "{\"senden\": \"http://127.0.0.1:8470\", \"helperDownloads\": \"http://127.0.0.1:8471/mirror\"}");
        assertEquals(URI.create("http://127.0.0.1:8470"), ServerEndpoints.senden());
        assertEquals(List.of(URI.create("http://127.0.0.1:8471/mirror/voice/v3/helper-linux.jar"), pinned),
                list(ServerEndpoints.voiceSources(pinned, "ab")));

        // The property outranks the file, even when it does not parse.
        System.setProperty("neutron.senden", "not a uri");
        assertNull(ServerEndpoints.senden(), "a malformed property is not replaced by the file");
    }

    /**
     * Copies the Iterable into a List, so assertEquals compares both contents and order.
     */
    private static List<URI> list(Iterable<URI> sources) {
        List<URI> out = new ArrayList<>();
        sources.forEach(out::add);
        return out;
    }
}
