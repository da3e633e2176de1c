/*
 * Stand-in for the game: the launch class of Minecraft 1.8.9. Reads the usual launcher options
 * (--width, --height, --username, --gameDir) plus --font, points LWJGL at Debian's JNI folder
 * unless org.lwjgl.librarypath is given, starts the stdin command reader and runs the game.
 */
package net.minecraft.client.main;

import java.io.File;

import net.minecraft.client.Minecraft;
import standin.Commands;

public class Main {
    public static void main(String[] args) {
        Thread.currentThread().setName("Client thread");
        if (System.getProperty("org.lwjgl.librarypath") == null) System.setProperty("org.lwjgl.librarypath", "/usr/lib/jni");
        int width = 854, height = 480;
        String username = "Player";
        File gameDir = new File(System.getProperty("user.home"), ".minecraft");
        File font = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--width": width = Integer.parseInt(args[i + 1]); break;
                case "--height": height = Integer.parseInt(args[i + 1]); break;
                case "--username": username = args[i + 1]; break;
                case "--gameDir": gameDir = new File(args[i + 1]); break;
                case "--font": font = new File(args[i + 1]); break;
                default: System.out.println("Ignoring option " + args[i]);
            }
        }
        System.out.println("Stand-in for Minecraft 1.8.9 starting (user " + username + ", game folder " + gameDir + ")");
        Minecraft mc = new Minecraft(width, height, gameDir, username, font);
        Commands.start(mc);
        mc.run();
        System.exit(0);
    }
}
