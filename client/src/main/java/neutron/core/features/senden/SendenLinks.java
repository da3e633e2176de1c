/*
 * Finds http, https and www links in text and rebuilds each one as a canonical URI before it is
 * displayed or opened. find scans for a link start, extends it to a delimiter, trims trailing
 * punctuation and hands the candidate to parse. parse rejects credentials, percent-encoded
 * authorities, control and format characters, and bad ports. It then converts the host to ASCII
 * and builds a display host that shows the ASCII form beside any differing Unicode form. Message
 * maps a validated URI to a chat, group or channel message route, and open reparses a URI before
 * handing it to the browser.
 */
package neutron.core.features.senden;

import java.awt.AWTError;
import java.awt.Desktop;
import java.io.IOException;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.net.senden.SendenChat;

/** Parses visible, public Senden links conservatively and opens the canonical copy. */
final class SendenLinks {
    private static final Pattern START = Pattern.compile(
            "(?i)(?:\\[([^\\]\\n]{1,256})\\]\\()?(?<![\\w/])(?:https?://|www\\.)");

    /** A Senden message route. */
    static final class Message {
        // Message IDs are opaque URL-safe identifiers.
        private static final String ID = "([a-z0-9_-]{8,64})";
        /**
         * Group 1 is the chat room, 2 the group room, 3 the server and 4 the channel; group 5 is
         * always the message ID. The whole raw path must match, with no trailing slash.
         */
        private static final Pattern ROUTE = Pattern.compile("/app/(?:chat/" + ID + "|group/" + ID
                + "|server/" + ID + "/channel/" + ID + ")/" + ID, Pattern.CASE_INSENSITIVE);
        /**
         * Copyable IDs may be 1–64 characters, while ROUTE accepts only 8–64.
         */
        private static final Pattern COPY_ID = Pattern.compile("[a-zA-Z0-9_-]{1,64}");

        /** Whether an ID is safe to put into a copy link. */
        static boolean canCopy(String id) {
            return id != null && COPY_ID.matcher(id).matches();
        }

        final SendenChat.Scope scope;
        final String server; // for a channel message; otherwise empty
        final String room; // conversation or channel
        final String id;

        private Message(SendenChat.Scope scope, String server, String room, String id) {
            this.scope = scope;
            this.server = server;
            this.room = room;
            this.id = id;
        }

        static Message from(URI uri) {
            String host = uri.getHost().toLowerCase(java.util.Locale.ROOT);
            if (!(host.equals("senden.chat") || host.endsWith(".senden.chat"))
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            Matcher route = ROUTE.matcher(uri.getRawPath());
            if (!route.matches()) return null;
            if (route.group(1) != null) {
                // Example: a path of "/app/chat/abcdefgh/ijklmnop" gives room "abcdefgh" and ID
                // "ijklmnop".
                return new Message(SendenChat.Scope.DM, "", route.group(1), route.group(5));
            }
            if (route.group(2) != null) {
                return new Message(SendenChat.Scope.GROUP, "", route.group(2), route.group(5));
            }
            return new Message(SendenChat.Scope.CHANNEL, route.group(3), route.group(4), route.group(5));
        }
    }

    final URI uri;
    final String host;
    final String label;
    final int start;
    final int end;

    private SendenLinks(URI uri, String host, String label, int start, int end) {
        this.uri = uri;
        this.host = host;
        this.label = label;
        this.start = start;
        this.end = end;
    }

    /** Validates a complete destination without fetching it. */
    static SendenLinks parse(String raw) {
        // Same 8192-character cap that find applies before calling parse.
        if (raw == null || raw.length() > 8192) return null;
        try {
            URI input = new URI(raw);
            String scheme = input.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return null;
            String authority = input.getRawAuthority();
            // An '@' would add user info in front of the host, and '%' would put percent-encoding
            // in the host, so both are rejected.
            if (authority == null || authority.indexOf('@') >= 0 || authority.indexOf('%') >= 0) return null;
            // A bidirectional control can visually swap the copied URL and
            // the destination that actually opens. Controls never belong in
            // one of these public, space-delimited URLs.
            for (int i = 0; i < raw.length(); i++) {
                if (Character.getType(raw.charAt(i)) == Character.FORMAT
                        || Character.isISOControl(raw.charAt(i))) return null;
            }
            // For a bracketed IPv6 host, the port search starts after "]". Example: "[::1]:8080"
            // has "]" at index 4, the search starts at 5, and it gives host "[::1]" and port
            // ":8080".
            int portStart = authority.indexOf(':', authority.startsWith("[") ? authority.indexOf(']') + 1 : 0);
            String hostname = portStart == -1 ? authority : authority.substring(0, portStart);
            // With STD3 rules, an invalid label throws IllegalArgumentException, which the catch
            // below turns into null. A bracketed literal is passed through unchanged.
            String ascii = hostname.startsWith("[") ? hostname : IDN.toASCII(hostname, IDN.USE_STD3_ASCII_RULES);
            if (ascii.isEmpty()) return null;
            String port = portStart == -1 ? "" : authority.substring(portStart);
            // The port must be 1–5 digits with a value no higher than 65535; ":99999" is rejected.
            if (!port.isEmpty() && (!port.matches(":[0-9]{1,5}") || Integer.parseInt(port.substring(1)) > 65535)) return null;
            // The destination is rebuilt from the raw parts with a lower-case scheme and the ASCII
            // host. parseServerAuthority throws when the authority is not a valid server
            // authority.
            String address = scheme.toLowerCase(java.util.Locale.ROOT) + "://" + ascii + port + input.getRawPath()
                    + (input.getRawQuery() == null ? "" : "?" + input.getRawQuery())
                    + (input.getRawFragment() == null ? "" : "#" + input.getRawFragment());
            URI dest = new URI(address).parseServerAuthority();
            String display = IDN.toUnicode(ascii);
            // Put the ASCII domain next to the Unicode form so lookalike
            // punycode cannot masquerade as a familiar domain.
            if (!display.equalsIgnoreCase(ascii)) display += " (" + ascii + ")";
            // host carries the display form plus the port, label is the raw input, and the span
            // covers the whole string.
            return new SendenLinks(dest, display + port, raw, 0, raw.length());
        } catch (IllegalArgumentException | URISyntaxException invalid) {
            return null;
        }
    }

    /** Returns bounded, non-overlapping http(s)/www links in document order. */
    static List<SendenLinks> find(String text) {
        List<SendenLinks> links = new ArrayList<>();
        Matcher m = START.matcher(text);
        int next = 0;
        while (m.find(next)) {
            boolean markdown = m.group(1) != null;
            int begin = markdown ? m.start(1) + m.group(1).length() + 2 : m.start();
            int i = m.end();
            int depth = 0;
            for (; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c) || "<>\"".indexOf(c) >= 0) break;
                if (c == '(') depth++;
                if (c == ')' && depth-- == 0) break;
            }
            int end = i;
            // wrapped means a Markdown form whose destination ended at its closing ")".
            boolean wrapped = markdown && i < text.length() && text.charAt(i) == ')';
            // Do not trim an IPv6 authority bracket or sentence punctuation
            // from Markdown, which has an explicit destination delimiter.
            if (!wrapped) {
                int hostBracket = -1;
                // Finds the "]" closing an IPv6 host that directly follows the scheme, so the
                // trimming below cannot strip it.
                if (m.end() < end && text.charAt(m.end()) == '[') {
                    for (int j = m.end() + 1; j < end; j++) {
                        if (text.charAt(j) == ']') { hostBracket = j; break; }
                    }
                }
                while (end > m.end() && end - 1 != hostBracket && ".,!?:;'\"]}".indexOf(text.charAt(end - 1)) >= 0) end--;
            }
            // Scanning resumes after the link, or after the ")" of a Markdown form, and never
            // before the end of the start match, so the loop always advances.
            next = Math.max(m.end(), wrapped ? i + 1 : i);
            // An over-long candidate is skipped without parsing, but the scan still moves past it.
            if (end - begin > 8192) continue;
            String raw = text.substring(begin, end);
            SendenLinks link = parse(raw.regionMatches(true, 0, "www.", 0, 4) ? "https://" + raw : raw);
            // A Markdown link keeps its label and spans the whole [label](url) form.
            if (link != null) links.add(new SendenLinks(link.uri, link.host, wrapped ? m.group(1) : raw,
                    wrapped ? m.start() : begin, wrapped ? i + 1 : end));
        }
        return links;
    }

    /** Opens only a newly reparsed canonical URI in the platform browser. */
    static void open(URI uri) throws IOException {
        // Only a URI that passes parse again is opened, and it is opened in its rebuilt form.
        SendenLinks safe = parse(uri.toString());
        if (safe == null) throw new IOException("Invalid browser destination");
        try {
            // Any failure or missing support in the desktop path falls through to the command
            // fallback.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(safe.uri);
                return;
            }
        } catch (IOException | RuntimeException | AWTError failure) {
            // Fall back to the platform opener below.
        }
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        // The ASCII form percent-encodes non-ASCII characters. ProcessBuilder passes the URL as
        // one argument without a shell, and the started process is not waited on.
        String url = safe.uri.toASCIIString();
        ProcessBuilder command = os.startsWith("windows")
                ? new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url)
                : new ProcessBuilder(os.startsWith("mac") ? "open" : "xdg-open", url);
        command.start();
    }
}
