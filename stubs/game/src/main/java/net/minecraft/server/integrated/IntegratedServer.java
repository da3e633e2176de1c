/*
 * Stand-in for the game: the built-in server of a singleplayer world; here it only knows the
 * world's folder name (the world runs in the client itself).
 */
package net.minecraft.server.integrated;

public class IntegratedServer {
    private final String folderName;

    public IntegratedServer(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() { return folderName; }
}
