/*
 * Stand-in for the game's account library (authlib): the session service a client joins a server
 * through.
 */
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;

public interface MinecraftSessionService {
    /** Tells the session server that the profile, signed in with the token, joins serverId. */
    void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException;
}
