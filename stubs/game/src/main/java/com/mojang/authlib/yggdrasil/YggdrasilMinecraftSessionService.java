/*
 * Stand-in for the game's account library (authlib): the session service of the game. The real
 * one posts the join to the public session server; this one posts it to the session server at the
 * system property minecraft.api.session.host (e.g. http://127.0.0.1:<port>/, such as the badges
 * stand-in's /session/minecraft/join) and, without that property, reports the server unreachable.
 */
package com.mojang.authlib.yggdrasil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

public class YggdrasilMinecraftSessionService implements MinecraftSessionService {
    @Override
    public void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException {
        String host = System.getProperty("minecraft.api.session.host", "").trim();
        if (host.isEmpty()) throw new AuthenticationUnavailableException("No session server");
        String id = profile.getId().toString().replace("-", "");
        String body = "{\"accessToken\":\"" + escape(authenticationToken) + "\",\"selectedProfile\":\"" + id
                + "\",\"serverId\":\"" + escape(serverId) + "\"}";
        HttpResponse<String> reply;
        try {
            URI join = URI.create(host.endsWith("/") ? host : host + "/").resolve("session/minecraft/join");
            reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(join).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException unreachable) {
            throw new AuthenticationUnavailableException("Session server unreachable", unreachable);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new AuthenticationUnavailableException("Interrupted", interrupted);
        }
        if (reply.statusCode() >= 500) throw new AuthenticationUnavailableException("Session server status " + reply.statusCode());
        if (reply.statusCode() / 100 != 2) throw new AuthenticationException("Join refused: " + reply.body());
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
