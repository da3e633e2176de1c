/*
 * Stand-in for the game, not part of it: the commands a test or a user types on the stand-in's
 * standard input, one per line, standing for what a server or the user would do. A daemon thread
 * reads them; each runs on the game thread at the start of a tick, one a tick, except inject and
 * inject-owned, which run on a thread of their own as an outside injector does. Every command
 * prints "ok <command>[: detail]" or "error <command>: <problem>".
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ChatComponentText;

public final class Commands {
    private Commands() {
    }

    public static void start(Minecraft mc) {
        Thread reader = new Thread(() -> read(mc), "stand-in commands");
        reader.setDaemon(true);
        reader.start();
    }

    private static void read(Minecraft mc) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (command.isEmpty()) continue;
                if (command.startsWith("inject ") || command.startsWith("inject-owned ")) {
                    Thread injector = new Thread(() -> inject(command), "stand-in injector");
                    injector.setDaemon(true);
                    injector.start();
                } else {
                    // One command a tick: the next is queued once this one ran, so it sees what
                    // this one's input did in the same tick's event loops.
                    mc.addScheduledTask(() -> execute(mc, command)).get();
                }
            }
        } catch (IOException | InterruptedException | ExecutionException closed) {
            // no more commands
        }
    }

    private static void inject(String command) {
        boolean owned = command.startsWith("inject-owned ");
        String options = command.substring(command.indexOf(' ') + 1).trim();
        try {
            Object status = Injector.inject(options, owned);
            if (owned) System.out.println("runOwned status " + status);
            System.out.println("ok " + command);
        } catch (Throwable error) {
            System.out.println("error " + command + ": " + error);
            error.printStackTrace(System.out);
        }
    }

    static void execute(Minecraft mc, String command) {
        try {
            String detail = run(mc, command);
            System.out.println("ok " + command + (detail.isEmpty() ? "" : ": " + detail));
        } catch (Exception error) {
            System.out.println("error " + command + ": " + error);
        }
    }

    private static String run(Minecraft mc, String command) {
        String[] words = command.split("\\s+");
        String rest = command.indexOf(' ') < 0 ? "" : command.substring(command.indexOf(' ') + 1).trim();
        EntityPlayerSP player = mc.thePlayer;
        switch (words[0]) {
            case "chat":
                mc.ingameGUI.getChatGUI().printChatMessage(new ChatComponentText(rest));
                return "";
            case "key": {
                int key = Integer.parseInt(words[1]);
                InputQueue.key(key, InputQueue.character(key), true);
                InputQueue.key(key, '\0', false);
                return "";
            }
            case "type":
                for (char c : rest.toCharArray()) {
                    int key = InputQueue.keyFor(c);
                    InputQueue.key(key, c, true);
                    InputQueue.key(key, '\0', false);
                }
                return "";
            case "click": {
                int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                InputQueue.mouse(mc, button, true, x, y, 0);
                InputQueue.mouse(mc, button, false, x, y, 0);
                return "";
            }
            case "wheel":
                InputQueue.mouse(mc, -1, false, 0, 0, Integer.parseInt(words[1]));
                return "";
            case "screen":
                if (words[1].equals("none")) mc.displayGuiScreen(null);
                else if (words[1].equals("ingamemenu")) mc.displayGuiScreen(new GuiIngameMenu());
                else throw new IllegalArgumentException("screen none|ingamemenu");
                return "";
            case "tp":
                player.setPositionAndRotation(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]),
                        words.length > 5 ? Float.parseFloat(words[4]) : player.rotationYaw,
                        words.length > 5 ? Float.parseFloat(words[5]) : player.rotationPitch);
                player.motionY = 0;
                return "";
            case "fly":
                player.capabilities.isFlying = words[1].equals("on");
                return "";
            case "potion":
                player.addPotionEffect(new PotionEffect(Integer.parseInt(words[1]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[2])));
                return "";
            case "armor": {
                int slot = Integer.parseInt(words[1]);
                if (words[2].equals("none")) {
                    player.inventory.armorInventory[slot] = null;
                } else {
                    String name = command.split("\\s+", 5).length > 4 ? command.split("\\s+", 5)[4] : "Armor";
                    player.inventory.armorInventory[slot] = new ItemStack(new Item(name, Integer.parseInt(words[3])), 1,
                            Integer.parseInt(words[2]));
                }
                return "";
            }
            case "connect":
                mc.setConnection(new ServerData("Minecraft Server", words[1], false));
                return "";
            case "disconnect":
                mc.setConnection(null);
                return "";
            case "ping": {
                NetworkPlayerInfo info = mc.getNetHandler().getPlayerInfo(player.getUniqueID());
                info.setResponseTime(Integer.parseInt(words[1]));
                return "";
            }
            case "state":
                return String.format(Locale.ROOT, "x=%.3f y=%.3f z=%.3f yaw=%.1f pitch=%.1f flying=%b screen=%s focus=%b fps=%d",
                        player.posX, player.posY, player.posZ, player.rotationYaw, player.rotationPitch,
                        player.capabilities.isFlying,
                        mc.currentScreen == null ? "none" : mc.currentScreen.getClass().getName(), mc.inGameHasFocus,
                        Minecraft.getDebugFPS());
            case "quit":
                mc.shutdown();
                return "";
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }
}
