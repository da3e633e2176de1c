/*
 * Stand-in for the game's launcher library: the list of blocked servers, kept as the SHA-1 hashes
 * of lower-case host names and addresses. The real list is fetched from a web service; here the
 * stand-in's `block <host>` command adds a host to it. Every connection the game opens is checked.
 */
package com.mojang.patchy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BlockedServers {
    private static final Set<String> BLOCKED = ConcurrentHashMap.newKeySet();

    /** Puts the host (a name or an address) on the list. */
    public static void block(String host) {
        BLOCKED.add(hash(host));
    }

    /** Whether a connection to the host, given by name or by address, is refused. */
    public static boolean isBlockedServer(String host) {
        return host != null && !host.isEmpty() && isBlockedServerHostName(host.toLowerCase(Locale.ROOT));
    }

    public static boolean isBlockedServerHostName(String host) {
        return BLOCKED.contains(hash(host));
    }

    private static String hash(String host) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(host.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
