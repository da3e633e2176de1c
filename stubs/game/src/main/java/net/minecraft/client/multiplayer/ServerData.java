/*
 * Stand-in for the game: the entry of the server the game is connected to (set by the stand-in's
 * `connect` command).
 */
package net.minecraft.client.multiplayer;

public class ServerData {
    public String serverName;
    public String serverIP;
    public long pingToServer;

    public ServerData(String name, String ip, boolean lan) {
        this.serverName = name;
        this.serverIP = ip;
    }
}
