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

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiControls;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.ResourceLocation;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.boss.BossStatus;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ChatComponentText;

public final class Commands {
    /** Characters `type` puts into the keyboard queue in one tick (a press and a release each). */
    private static final int TYPED_A_TICK = 20;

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
                } else if (command.startsWith("type ") && command.length() > 5 + TYPED_A_TICK) {
                    // LWJGL's keyboard queue holds 25 strokes: a longer text goes in a part a tick.
                    String text = command.substring(5).trim();
                    try {
                        for (int at = 0; at < text.length(); at += TYPED_A_TICK) {
                            String part = text.substring(at, Math.min(text.length(), at + TYPED_A_TICK));
                            mc.addScheduledTask(() -> type(part)).get();
                        }
                        System.out.println("ok " + command);
                    } catch (ExecutionException error) {
                        System.out.println("error " + command + ": " + error.getCause());
                    }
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

    /** Each character as a press and release of its key in LWJGL's keyboard queue. */
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            int key = InputQueue.keyFor(c);
            InputQueue.key(key, c, true);
            InputQueue.key(key, '\0', false);
        }
    }

    /** A stack from "<item name or id> [count] [meta]". */
    private static ItemStack stack(String[] spec) {
        Item item = Item.getByNameOrId(spec[0]);
        if (item == null) throw new IllegalArgumentException("no item " + spec[0]);
        return new ItemStack(item, spec.length > 1 ? Integer.parseInt(spec[1]) : 1, spec.length > 2 ? Integer.parseInt(spec[2]) : 0);
    }

    private static String run(Minecraft mc, String command) {
        String[] words = command.split("\\s+");
        String rest = command.indexOf(' ') < 0 ? "" : command.substring(command.indexOf(' ') + 1).trim();
        EntityPlayerSP player = mc.thePlayer;
        switch (words[0]) {
            case "chat":
                // In singleplayer the world's server sends it; a server only named can't, so it is handled at once.
                if (mc.getIntegratedServer() != null) mc.getIntegratedServer().sendPacket(new S02PacketChat(new ChatComponentText(rest), (byte) 0));
                else mc.getNetHandler().handleChat(new S02PacketChat(new ChatComponentText(rest), (byte) 0));
                return "";
            case "key": {
                int key = Integer.parseInt(words[1]);
                InputQueue.key(key, InputQueue.character(key), true);
                InputQueue.key(key, '\0', false);
                return "";
            }
            case "type":
                type(rest);
                return "";
            case "click": {
                int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                InputQueue.mouse(mc, button, true, x, y, 0);
                InputQueue.mouse(mc, button, false, x, y, 0);
                return "";
            }
            case "wheel":
                // At the pointer, as a real wheel turn is.
                InputQueue.mouse(mc, -1, false, org.lwjgl.input.Mouse.getX(), mc.displayHeight - 1 - org.lwjgl.input.Mouse.getY(), Integer.parseInt(words[1]));
                return "";
            case "screen":
                if (words[1].equals("none")) mc.displayGuiScreen(null);
                else if (words[1].equals("ingamemenu")) mc.displayGuiScreen(new GuiIngameMenu());
                else if (words[1].equals("options")) mc.displayGuiScreen(new GuiOptions(new GuiIngameMenu(), mc.gameSettings));
                else if (words[1].equals("directconnect")) mc.displayGuiScreen(new net.minecraft.client.gui.GuiScreenServerList(new GuiIngameMenu()));
                else if (words[1].equals("multiplayer")) mc.displayGuiScreen(new net.minecraft.client.gui.GuiMultiplayer(new GuiIngameMenu()));
                else if (words[1].equals("controls")) {
                    mc.displayGuiScreen(new GuiControls(new GuiOptions(new GuiIngameMenu(), mc.gameSettings), mc.gameSettings));
                } else throw new IllegalArgumentException("screen none|ingamemenu|options|controls|directconnect|multiplayer");
                return "";
            case "sound": {
                // sound <event> [x y z] [volume] [pitch]: without a place it is heard everywhere.
                ResourceLocation event = new ResourceLocation(words[1]);
                if (words.length >= 5) {
                    mc.getSoundHandler().playSound(new PositionedSoundRecord(event,
                            words.length > 5 ? Float.parseFloat(words[5]) : 1.0F, words.length > 6 ? Float.parseFloat(words[6]) : 1.0F,
                            Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4])));
                } else {
                    mc.getSoundHandler().playSound(PositionedSoundRecord.create(event, 1.0F));
                }
                return mc.getSoundHandler().getSoundCategory(event).getCategoryName();
            }
            case "volume": {
                SoundCategory category = SoundCategory.getCategory(words[1]);
                if (category == null) throw new IllegalArgumentException("no sound category " + words[1]);
                float level = Math.max(0F, Math.min(1F, Float.parseFloat(words[2])));
                mc.gameSettings.setSoundLevel(category, level);
                mc.getSoundHandler().setSoundLevel(category, level);
                mc.gameSettings.saveOptions();
                return "";
            }
            case "options": {
                // The options as they are now: each public option field of the game settings (OptiFine's too, with it).
                StringBuilder list = new StringBuilder();
                for (java.lang.reflect.Field field : mc.gameSettings.getClass().getFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || !field.getType().isPrimitive()) continue;
                    try {
                        list.append(list.length() == 0 ? "" : "; ").append(field.getName()).append('=').append(field.get(mc.gameSettings));
                    } catch (IllegalAccessException unreadable) {
                        throw new IllegalStateException(unreadable);
                    }
                }
                return list.toString();
            }
            case "keys": {
                StringBuilder list = new StringBuilder();
                for (KeyBinding binding : mc.gameSettings.keyBindings) {
                    list.append(list.length() == 0 ? "" : "; ").append(binding.getKeyDescription()).append('=')
                            .append(GameSettings.getKeyDisplayString(binding.getKeyCode())).append(" (").append(binding.getKeyCode()).append(')');
                }
                return list.toString();
            }
            case "health": {
                // health <id> <value>: a metadata packet with the entity's new health (watched value 6).
                for (Entity entity : mc.theWorld.getLoadedEntityList()) {
                    if (entity.getEntityId() != Integer.parseInt(words[1])) continue;
                    java.util.List<net.minecraft.entity.DataWatcher.WatchableObject> metadata = new java.util.ArrayList<>();
                    metadata.add(new net.minecraft.entity.DataWatcher.WatchableObject(3, 6, Float.parseFloat(words[2])));
                    entity.getDataWatcher().updateWatchedObjectsFromList(metadata);
                    return "";
                }
                throw new IllegalArgumentException("no entity " + words[1]);
            }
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
                } else if (words.length == 3) {
                    // armor <slot> <item>: wears an item of the game (a pumpkin on the head).
                    player.inventory.armorInventory[slot] = stack(new String[] {words[2]});
                } else {
                    String name = command.split("\\s+", 5).length > 4 ? command.split("\\s+", 5)[4] : "Armor";
                    player.inventory.armorInventory[slot] = new ItemStack(new net.minecraft.item.ItemArmor(name,
                            Integer.parseInt(words[3]), net.minecraft.item.ItemArmor.ArmorMaterial.named(name), 3 - slot), 1,
                            Integer.parseInt(words[2]));
                }
                return "";
            }
            case "enchant": {
                // enchant [armor <slot>]: the held stack, or the worn armour piece, gets an enchantment.
                ItemStack stack = words.length > 2 && words[1].equals("armor")
                        ? player.inventory.armorInventory[Integer.parseInt(words[2])] : player.inventory.getCurrentItem();
                if (stack == null) throw new IllegalStateException("nothing to enchant");
                stack.addEnchantment("sharpness", 1);
                return stack.getDisplayName();
            }
            case "fire":
                // fire <seconds>: the player burns that long (0 puts it out).
                player.setFire(Integer.parseInt(words[1]));
                return "";
            case "setblock": {
                // setblock <x> <y> <z> <block>: the world's block there becomes e.g. water, portal, stone or air.
                net.minecraft.block.Block block = net.minecraft.block.Block.blockRegistry.getObject(new ResourceLocation(words[4]));
                if (block == null) throw new IllegalArgumentException("no block " + words[4]);
                mc.theWorld.setBlockState(new net.minecraft.util.BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3])), block.getDefaultState());
                return "";
            }
            case "connect":
                mc.setConnection(new ServerData("Minecraft Server", words[1], false));
                return "";
            case "knockback": {
                // The singleplayer world's server hits the player and pushes it: a hit status, then the new motion.
                if (mc.getIntegratedServer() == null) throw new IllegalStateException("knockback comes from the singleplayer world's server");
                mc.getIntegratedServer().sendPacket(new S19PacketEntityStatus(player.getEntityId(), (byte) 2));
                mc.getIntegratedServer().sendPacket(new S12PacketEntityVelocity(player.getEntityId(),
                        Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                return "";
            }
            case "cui":
                // The singleplayer world's server sends a WorldEdit selection message on its plugin channel.
                if (mc.getIntegratedServer() == null) throw new IllegalStateException("cui comes from the singleplayer world's server");
                mc.getIntegratedServer().sendPacket(new S3FPacketCustomPayload("WECUI",
                        new PacketBuffer(Unpooled.wrappedBuffer(rest.getBytes(StandardCharsets.UTF_8)))));
                return "";
            case "explode": {
                // A blast in the singleplayer world: its server sends where, and the push the player gets
                // (away from the blast, weaker with distance, none beyond twice the strength).
                if (mc.getIntegratedServer() == null) throw new IllegalStateException("explode comes from the singleplayer world's server");
                double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]), z = Double.parseDouble(words[3]);
                float strength = words.length > 4 ? Float.parseFloat(words[4]) : 4F;
                double dx = player.posX - x, dy = player.posY - y, dz = player.posZ - z, distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double push = distance > 0 && distance < strength * 2 ? (1 - distance / (strength * 2)) / distance : 0;
                mc.getIntegratedServer().sendPacket(new net.minecraft.network.play.server.S27PacketExplosion(x, y, z, strength,
                        dx * push, dy * push, dz * push));
                return String.format(Locale.ROOT, "push %.3f %.3f %.3f", dx * push, dy * push, dz * push);
            }
            case "gamemode":
                if (!words[1].equals("creative") && !words[1].equals("survival")) throw new IllegalArgumentException("gamemode creative|survival");
                mc.playerController.setCreativeMode(player, words[1].equals("creative"));
                return "";
            case "lore": {
                // The held stack's lore, as a server sets it: lines split at |.
                ItemStack held = player.inventory.getCurrentItem();
                if (held == null) throw new IllegalStateException("nothing held");
                held.setLore(rest.equals("none") ? java.util.Collections.emptyList() : java.util.Arrays.asList(rest.split("\\|")));
                return "";
            }
            case "block":
                com.mojang.patchy.BlockedServers.block(words[1]);
                return "";
            case "join":
                mc.displayGuiScreen(new net.minecraft.client.multiplayer.GuiConnecting(mc.currentScreen, mc, new ServerData("Minecraft Server", words[1], false)));
                return "";
            case "disconnect":
                mc.setConnection(null);
                return "";
            case "ping": {
                NetworkPlayerInfo info = mc.getNetHandler().getPlayerInfo(player.getUniqueID());
                info.setResponseTime(Integer.parseInt(words[1]));
                return "";
            }
            case "press":
            case "release": {
                // One half of a key stroke, so a key (Tab for the player list) can be held.
                int key = Integer.parseInt(words[1]);
                boolean down = words[0].equals("press");
                InputQueue.key(key, down ? InputQueue.character(key) : '\0', down);
                return "";
            }
            case "actionbar":
                mc.getNetHandler().handleChat(new S02PacketChat(new ChatComponentText(rest), (byte) 2));
                return "";
            case "title":
                if (rest.equals("clear")) mc.ingameGUI.displayTitle(null, null, -1, -1, -1);
                else mc.ingameGUI.displayTitle(rest, null, -1, -1, -1);
                return "";
            case "subtitle":
                mc.ingameGUI.displayTitle(null, rest, -1, -1, -1);
                return "";
            case "titletimes":
                mc.ingameGUI.displayTitle(null, null, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]));
                return "";
            case "boss":
                if (words[1].equals("none")) {
                    BossStatus.statusBarTime = 0;
                } else {
                    String name = command.split("\\s+", 3).length > 2 ? command.split("\\s+", 3)[2] : "Boss";
                    BossStatus.setBossStatus(name, Float.parseFloat(words[1]), false);
                    // A boss in view renews the timer every frame; this one stays until `boss none`.
                    BossStatus.statusBarTime = Integer.MAX_VALUE;
                }
                return "";
            case "sidebar": {
                Scoreboard board = mc.theWorld.getScoreboard();
                ScoreObjective objective = board.getObjective("sidebar");
                if (rest.equals("none")) {
                    if (objective != null) board.removeObjective(objective);
                    return "";
                }
                if (objective == null) objective = board.addScoreObjective("sidebar");
                objective.setDisplayName(rest);
                board.setObjectiveInDisplaySlot(1, objective);
                return "";
            }
            case "score": {
                Scoreboard board = mc.theWorld.getScoreboard();
                ScoreObjective objective = board.getObjective("sidebar");
                if (objective == null) throw new IllegalStateException("no sidebar (use sidebar <title> first)");
                String name = command.split("\\s+", 3)[1];
                String value = words[words.length - 1];
                String entry = words.length > 3 ? command.substring(command.indexOf(' ') + 1, command.lastIndexOf(' ')) : name;
                if (value.equals("none")) board.removeObjectiveFromEntity(entry, objective);
                else board.getValueFromObjective(entry, objective).setScorePoints(Integer.parseInt(value));
                return "";
            }
            case "team": {
                Scoreboard board = mc.theWorld.getScoreboard();
                ScorePlayerTeam team = board.getTeam(words[1]);
                if (team == null) team = board.createTeam(words[1]);
                if (words.length > 3) team.setNamePrefix(command.split("\\s+", 4)[3]);
                board.addPlayerToTeam(words[2], words[1]);
                return "";
            }
            case "player": {
                if (words[1].equals("add")) {
                    NetworkPlayerInfo info = new NetworkPlayerInfo(java.util.UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + words[2]).getBytes(StandardCharsets.UTF_8)), words[2]);
                    if (words.length > 3) info.setResponseTime(Integer.parseInt(words[3]));
                    mc.getNetHandler().addPlayerInfo(info);
                    return "";
                }
                NetworkPlayerInfo info = mc.getNetHandler().getPlayerInfo(words[2]);
                if (info == null) throw new IllegalArgumentException("no player " + words[2]);
                if (words[1].equals("remove")) mc.getNetHandler().removePlayerInfo(info.getId());
                else if (words[1].equals("ping")) info.setResponseTime(Integer.parseInt(words[3]));
                else throw new IllegalArgumentException("player add|remove|ping");
                return "";
            }
            case "tablist": {
                String text = command.split("\\s+", 3).length > 2 ? command.split("\\s+", 3)[2].replace("\\n", "\n") : null;
                if (words[1].equals("header")) mc.ingameGUI.getTabList().setHeader(text == null ? null : new ChatComponentText(text));
                else if (words[1].equals("footer")) mc.ingameGUI.getTabList().setFooter(text == null ? null : new ChatComponentText(text));
                else throw new IllegalArgumentException("tablist header|footer [text]");
                return "";
            }
            case "spawn": {
                double x = Double.parseDouble(words[2]), y = Double.parseDouble(words[3]), z = Double.parseDouble(words[4]);
                String name = words.length > 5 ? command.split("\\s+", 6)[5] : null;
                if (mc.getIntegratedServer() != null && (words[1].equals("zombie") || words[1].equals("cow"))) {
                    // A mob of the singleplayer world comes from its server.
                    int id = mc.getIntegratedServer().nextEntityId();
                    mc.getIntegratedServer().sendPacket(new S0FPacketSpawnMob(id, words[1].equals("zombie") ? 54 : 92, x, y, z, 0F, 0F, name));
                    return "id " + id;
                }
                Entity entity;
                switch (words[1]) {
                    case "zombie": entity = new EntityZombie(mc.theWorld); break;
                    case "cow": entity = new EntityCow(mc.theWorld); break;
                    case "horse": entity = new net.minecraft.entity.passive.EntityHorse(mc.theWorld); break;
                    case "tnt": entity = new EntityTNTPrimed(mc.theWorld, x, y, z); break;
                    case "player":
                        if (name == null) throw new IllegalArgumentException("spawn player <x> <y> <z> <name>");
                        entity = new EntityOtherPlayerMP(mc.theWorld, name);
                        name = null;
                        break;
                    case "item":
                        if (name == null) throw new IllegalArgumentException("spawn item <x> <y> <z> <item> [count] [meta]");
                        entity = new EntityItem(mc.theWorld, x, y, z, stack(name.split("\\s+")));
                        name = null;
                        break;
                    default: throw new IllegalArgumentException("spawn zombie|cow|horse|tnt|player|item <x> <y> <z> [name]");
                }
                entity.setPositionAndRotation(x, y, z, 0F, 0F);
                if (name != null) entity.setCustomNameTag(name);
                mc.theWorld.spawnEntityInWorld(entity);
                return "id " + entity.getEntityId();
            }
            case "kill":
            case "hurt": {
                for (Entity entity : mc.theWorld.getLoadedEntityList()) {
                    if (entity.getEntityId() != Integer.parseInt(words[1])) continue;
                    if (words[0].equals("kill")) {
                        mc.theWorld.removeEntity(entity);
                    } else if (entity instanceof EntityLivingBase) {
                        EntityLivingBase living = (EntityLivingBase) entity;
                        living.setHealth(living.getHealth() - (words.length > 2 ? Float.parseFloat(words[2]) : 1F));
                        living.performHurtAnimation();
                    }
                    return "";
                }
                throw new IllegalArgumentException("no entity " + words[1] + " (the player is " + player.getEntityId() + ")");
            }
            case "give":
                if (!player.inventory.addItemStackToInventory(stack(rest.split("\\s+")))) throw new IllegalStateException("inventory full");
                return "";
            case "drop": {
                // The held stack leaves the hotbar and lies on the ground in front of the player.
                ItemStack held = player.inventory.getCurrentItem();
                if (held == null) throw new IllegalStateException("nothing held");
                player.inventory.mainInventory[player.inventory.currentItem] = null;
                double yaw = Math.toRadians(player.rotationYaw);
                mc.theWorld.spawnEntityInWorld(new EntityItem(mc.theWorld, player.posX - Math.sin(yaw) * 1.5,
                        player.posY + 1, player.posZ + Math.cos(yaw) * 1.5, held));
                return "";
            }
            case "food":
                player.getFoodStats().setFoodLevel(Integer.parseInt(words[1]));
                if (words.length > 2) player.getFoodStats().setFoodSaturationLevel(Float.parseFloat(words[2]));
                return "";
            case "pack": {
                // Choosing packs in the packs screen: the named packs (in resourcepacks/) are
                // selected in that order and the options are saved.
                net.minecraft.client.resources.ResourcePackRepository repository = mc.getResourcePackRepository();
                repository.updateRepositoryEntriesAll();
                java.util.List<net.minecraft.client.resources.ResourcePackRepository.Entry> chosen = new java.util.ArrayList<>();
                java.util.List<String> names = new java.util.ArrayList<>();
                if (!rest.equals("none")) {
                    for (String name : rest.split("\\s+")) {
                        net.minecraft.client.resources.ResourcePackRepository.Entry found = null;
                        for (net.minecraft.client.resources.ResourcePackRepository.Entry entry : repository.getRepositoryEntriesAll()) {
                            if (entry.getResourcePackName().equals(name)) found = entry;
                        }
                        if (found == null) throw new IllegalArgumentException("no pack " + name + " in " + repository.getDirResourcepacks());
                        chosen.add(found);
                        names.add(name);
                    }
                }
                repository.setRepositories(chosen);
                mc.gameSettings.resourcePacks = names;
                mc.gameSettings.saveOptions();
                mc.refreshResources();
                return "";
            }
            case "particle": {
                // What a server's particles packet does: the particles appear around the place.
                int count = words.length > 5 ? Integer.parseInt(words[5]) : 1;
                for (int i = 0; i < count; i++) {
                    mc.theWorld.spawnParticle(Integer.parseInt(words[1]), Double.parseDouble(words[2]) + Math.random() - 0.5,
                            Double.parseDouble(words[3]) + Math.random() - 0.5, Double.parseDouble(words[4]) + Math.random() - 0.5, 0, 0, 0);
                }
                return "";
            }
            case "time":
                mc.theWorld.setWorldTime(Long.parseLong(words[1]));
                return "";
            case "weather":
                if (!words[1].matches("clear|rain|thunder")) throw new IllegalArgumentException("no weather " + words[1]);
                mc.theWorld.setRaining(!words[1].equals("clear"), words[1].equals("thunder"));
                return "";
            case "dimension":
                // The world moves to the dimension, as a respawn there would bring the player.
                mc.theWorld.provider = net.minecraft.world.WorldProvider.getProviderForDimension(
                        words[1].equals("nether") ? -1 : words[1].equals("end") ? 1 : 0);
                return mc.theWorld.provider.getDimensionName();
            case "state":
                if (player == null) {
                    // No world: the title screen or a screen over it.
                    return "screen=" + (mc.currentScreen == null ? "none" : mc.currentScreen.getClass().getName());
                }
                return String.format(Locale.ROOT, "x=%.3f y=%.3f z=%.3f yaw=%.1f pitch=%.1f flying=%b screen=%s focus=%b fps=%d id=%d",
                        player.posX, player.posY, player.posZ, player.rotationYaw, player.rotationPitch,
                        player.capabilities.isFlying,
                        mc.currentScreen == null ? "none" : mc.currentScreen.getClass().getName(), mc.inGameHasFocus,
                        Minecraft.getDebugFPS(), player.getEntityId())
                        + " target=" + (mc.objectMouseOver == null ? "none" : mc.objectMouseOver.entityHit != null
                        ? "entity " + mc.objectMouseOver.entityHit.getEntityId() : "block " + mc.objectMouseOver.getBlockPos());
            case "quit":
                mc.shutdown();
                return "";
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }
}
