/*
 * Stand-in for the game: the signed-in account the game runs as. The stand-in runs offline: the
 * name comes from --username, the id is derived from it and there is no access token.
 */
package net.minecraft.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class Session {
    private final String username;
    private final String playerID;
    private final String token;
    /** "legacy" or "mojang"; the stand-in's own offline session is "legacy". */
    private final String sessionType;

    public Session(String username, String playerID, String token) {
        this(username, playerID, token, "legacy");
    }

    public Session(String username, String playerID, String token, String sessionType) {
        this.username = username;
        this.playerID = playerID;
        this.token = token;
        this.sessionType = sessionType;
    }

    /** An offline session for the name. */
    public static Session offline(String username) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        return new Session(username, id.toString().replace("-", ""), "0");
    }

    public String getUsername() { return username; }

    public String getPlayerID() { return playerID; }

    public String getToken() { return token; }

    public String getSessionType() { return sessionType; }

    /** The id in the form the game sends it: "token:<access token>:<player id>". */
    public String getSessionID() { return "token:" + token + ":" + playerID; }

    public GameProfile getProfile() {
        String id = playerID.replace("-", "");
        UUID uuid = new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16));
        return new GameProfile(uuid, username);
    }
}
