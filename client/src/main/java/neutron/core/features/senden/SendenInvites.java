/*
 * Turns pasted invite text into a code, resolves it into a cached preview, and joins or opens the
 * server it points to. code and linkCode accept only a bare code or a link whose path is the
 * invite route. preview starts a background resolve through inbox.job and stores a pending
 * Preview, which is replaced by the resolved one when the job returns. open reads that cached
 * preview, so preview must already have resolved for the same input. The joining set is shared by
 * both: it blocks a second join for a code and stops preview from replacing an entry while that
 * code is joining.
 */
package neutron.core.features.senden;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.net.senden.SendenSession;

/** Previews and joins Senden server invites. */
final class SendenInvites {
    /**
     * A bare code is letters, digits, underscore or hyphen; any other input is tried as a link.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * The route puts an "s" before the code and allows one trailing slash; group 1 drops that "s",
     * so a path ending in "/sAbc12" yields "Abc12".
     */
    private static final Pattern PATH = Pattern.compile("/app/invite/s([A-Za-z0-9_-]+)/?");

    private final SendenInbox inbox;
    private final SendenSession session;
    /**
     * The third argument makes this map access-ordered, so every get moves an entry to the end and
     * the first key is the least recently used. Keys are the raw input strings, not codes.
     */
    private final Map<String, Preview> previews = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Codes with a join in flight: open adds them, and its last job callback or its already-member
     * shortcut removes them.
     */
    private final Set<String> joining = new HashSet<>();

    SendenInvites(SendenInbox inbox, SendenSession session) {
        this.inbox = inbox;
        this.session = session;
    }

    /** Accepts a bare invite code or an http(s) Senden invite link. */
    static String code(String input) {
        // A string that is already a valid code comes back unchanged, including a leading "s";
        // unrecognized input gives "", which callers must check.
        String value = input.trim();
        if (CODE.matcher(value).matches()) return value;
        SendenLinks link = SendenLinks.parse(value);
        return link == null ? "" : linkCode(link.uri);
    }

    /** Extracts the code only from the Senden invite path. */
    static String linkCode(URI uri) {
        // The host must be the service domain or one of its subdomains, compared in lower case.
        // The raw path is matched, so a percent-encoded character can never pass as part of a
        // code.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (!host.equals("senden.chat") && !host.endsWith(".senden.chat")) return "";
        Matcher path = PATH.matcher(uri.getRawPath());
        return path.matches() ? path.group(1) : "";
    }

    /** Finds the distinct invite codes linked in a message. */
    static List<String> inMessage(String content) {
        // A cheap substring test skips the link scan for messages that cannot contain an invite
        // route.
        if (!content.contains("/app/invite/s")) return Collections.emptyList();
        List<String> ids = new ArrayList<>();
        for (SendenLinks link : SendenLinks.find(content)) {
            String id = linkCode(link.uri);
            // Keeps first-seen order and drops repeated codes and links that are not invites.
            if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    static boolean mayCreate(Map<?, ?> me) {
        String bits = SendenInbox.string(me, "permissions");
        // The permissions field is a decimal string. The 1–20 digit check runs before BigInteger,
        // so a missing or non-numeric value gives false instead of throwing. Example: "32" has bit
        // 5 set and gives true; "31" gives false.
        return bits.matches("[0-9]{1,20}") && new BigInteger(bits).testBit(5);
    }

    static final class Preview {
        final String code;
        final Map<?, ?> server;
        /**
         * Set by the error callbacks of preview and open; an empty string means no failure.
         */
        String error = "";

        Preview(String code, Map<?, ?> server) {
            this.code = code;
            this.server = server;
        }

        /**
         * Pending means there is no server row yet and no error has been recorded.
         */
        boolean resolving() {
            return server == null && error.isEmpty();
        }

        String serverId() {
            return SendenInbox.string(server, "serverId");
        }

        boolean banned() {
            // Reads server directly, so it may only be called on a resolved preview.
            return Boolean.TRUE.equals(server.get("banned"));
        }
    }

    /** Starts or reuses a non-persistent resolve request for a pasted invite. */
    Preview preview(String input, boolean refresh) {
        // This get also moves the entry to the most-recent end of the access order.
        Preview previous = previews.get(input);
        // Reuse the cached result unless an explicit refresh is asked for and
        // nothing is still in flight for it.
        if (previous != null && (!refresh || previous.resolving() || joining.contains(previous.code))) return previous;
        String id = code(input);
        Preview pending = new Preview(id, null);
        // The pending entry is stored before the job starts, so a second call for the same input
        // reuses it while it resolves.
        previews.put(input, pending);
        if (previews.size() > 256) {
            // Above 256 entries the least recently used input is evicted.
            previews.remove(previews.keySet().iterator().next());
        }
        // replace(input, pending, resolved) swaps the entry only if it is still this pending
        // object, so a newer preview or a removal by forgetServer is never overwritten. On failure
        // the error text goes onto the pending object itself.
        inbox.job(() -> {
            try {
                return resolve(id);
            } catch (SendenSession.StatusException failure) {
                // A bare code copied with the link's "s" prefix is retried
                // without it.
                if (failure.status != 404 || !input.trim().equals(id) || !id.startsWith("s") || id.length() < 2) {
                    throw failure;
                }
                return resolve(id.substring(1));
            }
        }, resolved -> previews.replace(input, pending, resolved),
                error -> pending.error = errorText(error), () -> {});
        return pending;
    }

    private Preview resolve(String code) throws IOException {
        Map<?, ?> row = SendenInbox.object(session.request("GET", route(code) + "/resolve", null));
        // A response without a serverId counts as a failure, not as an empty preview.
        if (SendenInbox.string(row, "serverId").isEmpty()) throw new IOException("Missing invite server");
        return new Preview(code, row);
    }

    boolean member(Preview p) {
        // True when the inbox already holds the server or the resolve row reported alreadyMember.
        return inbox.server(p.serverId()) != null || Boolean.TRUE.equals(p.server.get("alreadyMember"));
    }

    boolean joining(Preview preview) {
        return joining.contains(preview.code);
    }

    /** Joins the previewed server, or fetches it by ID when already a member. */
    void open(String input, Consumer<Map<?, ?>> done) {
        Preview p = previews.get(input);
        // Requires a resolved, unbanned preview. joining.add returns false while a join for this
        // code is running, so repeated calls are ignored. done is not called in any of these
        // cases.
        if (p == null || p.server == null || p.banned() || !joining.add(p.code)) return;
        String code = p.code;
        String id = p.serverId();
        Map<?, ?> known = inbox.server(id);
        if (known != null) {
            // Already a member: release the lock and open the known server.
            joining.remove(code);
            done.accept(known);
            return;
        }
        // Clears the error from an earlier attempt before retrying.
        p.error = "";
        inbox.job(() -> {
            // When resolve already reported membership, the join POST is skipped and the server is
            // fetched directly.
            if (!Boolean.TRUE.equals(p.server.get("alreadyMember"))) {
                try {
                    Map<?, ?> joined = SendenInbox.object(session.request("POST", route(code) + "/join", null));
                    // The join result must name the same server that the preview resolved to.
                    if (!id.equals(joined.get("id"))) throw new IOException("Missing joined server");
                    return joined;
                } catch (SendenSession.StatusException failure) {
                    // A conflict counts as success only if a fresh resolve
                    // confirms the membership.
                    if (failure.status != 409 || !Boolean.TRUE.equals(resolve(code).server.get("alreadyMember"))) {
                        throw failure;
                    }
                }
            }
            // Reached when already a member, including a 409 conflict that a fresh resolve
            // confirmed.
            return SendenInbox.object(session.request("GET", "/v1/servers/" + SendenInbox.part(id), null));
        }, row -> {
            // A result is dropped if this input's preview was replaced or evicted in the meantime;
            // the last callback still releases the code.
            if (previews.get(input) != p) return;
            if (id.equals(row.get("id"))) {
                inbox.addServer(row);
                done.accept(row);
            } else {
                // Covers a fetched row whose id does not match the previewed server.
                p.error = "Could not open this server.";
            }
        }, error -> p.error = errorText(error), () -> joining.remove(code));
    }

    private static String route(String code) {
        // Resolve and join share this invite route prefix.
        return "/v1/servers/invites/" + SendenInbox.part(code);
    }

    private static String errorText(Exception failure) {
        if (failure instanceof SendenSession.StatusException) {
            int status = ((SendenSession.StatusException) failure).status;
            // 404 and 410 share the expired message. Other statuses and non-status failures get
            // the generic retry text.
            if (status == 404 || status == 410) return "This invite is invalid or has expired.";
            if (status == 403) return "Access denied. You cannot join this server.";
        }
        return "Invite unavailable. Try again.";
    }

    void forgetServer(String id) {
        // Drops previews for the given server and every unresolved one, whether pending or failed,
        // so the next preview call resolves again.
        previews.values().removeIf(p -> p.server == null || id.equals(p.serverId()));
    }

    /** Creates an invite only when this member has the invite permission. */
    void create(int hours, int uses, Consumer<String> done, Runnable finished) {
        // Without the permission, finished runs at once and done is never called.
        if (!mayCreate(inbox.serverMe)) {
            finished.run();
            return;
        }
        String id = inbox.serverId;
        Map<String, Integer> body = new LinkedHashMap<>();
        // Zero or negative hours or uses leave that field out of the request body.
        if (hours > 0) {
            body.put("expiresInHours", hours);
        }
        if (uses > 0) {
            body.put("maxUses", uses);
        }
        inbox.job("Create invite", () -> {
            Map<?, ?> row = SendenInbox.object(session.request("POST",
                    "/v1/servers/" + SendenInbox.part(id) + "/invites", body));
            // The response's url field is a path appended to the fixed https origin. code(url)
            // re-checks it as an invite link, so a malformed path becomes an IOException instead
            // of a returned link.
            String url = "https://senden.chat" + SendenInbox.string(row, "url");
            if (code(url).isEmpty()) throw new IOException("Invalid invite URL");
            return url;
        }, done, finished);
    }
}
