/*
 * Addresses of the outside services the client calls. None is built in: each comes from a system
 * property or, failing that, from endpoints.json in the preferences folder, so a run is pointed
 * at a real service or at a local stand-in without changing code. An unset service reads as null.
 *
 *   neutron.senden           base URI of the Senden service             (endpoints.json "senden")
 *   neutron.helper.downloads base URI that mirrors helper downloads      (endpoints.json "helperDownloads")
 *   neutron.badges           base URI of the badge and presence service  (endpoints.json "badges")
 *   neutron.accounts         base URI of the account sign-in service     (endpoints.json "accounts")
 */
package neutron.core.module.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Configured service addresses. */
public final class ServerEndpoints {
    static final String FILE = "endpoints.json";

    private ServerEndpoints() {}

    /** The Senden service's base URI, or null when none is configured. */
    public static URI senden() {
        return endpoint("neutron.senden", "senden");
    }

    /** The badge and presence service's base URI, or null when none is configured. */
    public static URI badges() {
        return endpoint("neutron.badges", "badges");
    }

    /** The account sign-in service's base URI, or null when none is configured. */
    public static URI accounts() {
        return endpoint("neutron.accounts", "accounts");
    }

    /**
     * Where to fetch a pinned voice helper download, in the order to try: the configured mirror
     * (the pinned URL's path resolved against the mirror's base) first, then the pinned URL
     * itself. The caller checks size and hash of whatever a source returns.
     */
    public static Iterable<URI> voiceSources(URI pinned, String sha) {
        List<URI> sources = new ArrayList<>();
        URI mirror = endpoint("neutron.helper.downloads", "helperDownloads");
        if (mirror != null) {
            String path = pinned.getRawPath() == null ? "" : pinned.getRawPath().replaceFirst("^/+", "");
            String base = mirror.toString().endsWith("/") ? mirror.toString() : mirror + "/";
            sources.add(URI.create(base).resolve(path));
        }
        sources.add(pinned);
        return sources;
    }

    /** The property's value, else the file's entry; null when neither is a usable absolute URI. */
    static URI endpoint(String property, String key) {
        String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            try {
                Object stored = ConfigDocument.loadPreferences(ConfigPaths.defaultRoot().resolve(FILE)).get(key);
                value = stored instanceof String ? (String) stored : null;
            } catch (IOException unreadable) {
                value = null;
            }
        }
        if (value == null || value.trim().isEmpty()) return null;
        try {
            URI uri = new URI(value.trim());
            return uri.isAbsolute() && uri.getHost() != null ? uri : null;
        } catch (URISyntaxException malformed) {
            ConfigDiagnostics.log("Ignored the malformed " + key + " address " + value);
            return null;
        }
    }
}
