/*
 * Where a session hands its module list when something other than the session directory should
 * receive it (a host that embeds the core publishes the list itself). RuntimeManifest calls
 * requestPublish after every availability refresh and finish once when the session ends; without
 * a publication it writes runtime-modules.json instead.
 */
package neutron.core.adapter.session;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Receiver of the session's module manifest. */
public interface SessionPublication {
    /** Publishes the current module entries; each call replaces the previous list. */
    void requestPublish(List<Map<String, Object>> modules) throws IOException;

    /** The session is over; the last published list is final. */
    void finish() throws IOException;
}
