/*
 * Stand-in for the game: the saved servers the Multiplayer screen lists. The game keeps them in
 * servers.dat; the stand-in reads <game folder>/servers.txt, one server a line: its address, then
 * its name (the address when none is given).
 */
package net.minecraft.client.multiplayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {
    private final File file;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft mc) {
        this.file = new File(mc.mcDataDir, "servers.txt");
        loadServerList();
    }

    public void loadServerList() {
        servers.clear();
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (!parts[0].isEmpty()) servers.add(new ServerData(parts.length > 1 ? parts[1] : parts[0], parts[0], false));
            }
        } catch (IOException error) {
            System.out.println("Couldn't load server list: " + error);
        }
    }

    public ServerData getServerData(int index) { return servers.get(index); }

    public int countServers() { return servers.size(); }
}
