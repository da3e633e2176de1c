/*
 * Stand-in for the game: the play-state connection handler with the player list. A join builds a
 * new world with the player in it; the other packets act on that world.
 */
package net.minecraft.client.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketThreadUtil;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.network.play.server.S00PacketKeepAlive;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S05PacketSpawnPosition;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S3FPacketCustomPayload;

public class NetHandlerPlayClient implements INetHandlerPlayClient {
    private final Minecraft gameController;
    private final NetworkManager netManager;
    private final Map<UUID, NetworkPlayerInfo> playerInfoMap = new LinkedHashMap<>();
    /** Whether the first placing of the player, which ends the loading of the world, came. */
    private boolean doneLoadingTerrain;

    public NetHandlerPlayClient(Minecraft minecraft, GuiScreen previousScreen, NetworkManager netManager, GameProfile profile) {
        this.gameController = minecraft;
        this.netManager = netManager;
    }

    public NetworkManager getNetworkManager() { return netManager; }

    public NetworkPlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public Collection<NetworkPlayerInfo> getPlayerInfoMap() { return playerInfoMap.values(); }

    public void addPlayerInfo(NetworkPlayerInfo info) { playerInfoMap.put(info.getId(), info); }

    /** The row of the named player, or null. */
    public NetworkPlayerInfo getPlayerInfo(String name) {
        for (NetworkPlayerInfo info : playerInfoMap.values()) {
            if (info.getName().equalsIgnoreCase(name)) return info;
        }
        return null;
    }

    public void removePlayerInfo(UUID id) { playerInfoMap.remove(id); }

    /** The stand-in's server waits for no answer. */
    @Override
    public void handleKeepAlive(S00PacketKeepAlive packet) {
    }

    @Override
    public void handleJoinGame(S01PacketJoinGame packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        this.gameController.loadWorld(new WorldClient());
        this.gameController.thePlayer.setEntityId(packet.getEntityId());
        this.gameController.thePlayer.sendQueue = this;
        playerInfoMap.clear();
        addPlayerInfo(new NetworkPlayerInfo(this.gameController.thePlayer.getUniqueID(), this.gameController.thePlayer.getName()));
        // Joined from a screen (the world joined at start has none), the terrain screen waits for the player's place.
        if (this.gameController.currentScreen != null) this.gameController.displayGuiScreen(new GuiDownloadTerrain(this));
    }

    /** The stand-in's world spawns everybody at its middle. */
    @Override
    public void handleSpawnPosition(S05PacketSpawnPosition packet) {
    }

    @Override
    public void handlePlayerPosLook(S08PacketPlayerPosLook packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        this.gameController.thePlayer.setPositionAndRotation(packet.getX(), packet.getY(), packet.getZ(), packet.getYaw(), packet.getPitch());
        if (!doneLoadingTerrain) {
            doneLoadingTerrain = true;
            // The screen the world was joined from closes.
            if (this.gameController.currentScreen != null) this.gameController.displayGuiScreen(null);
        }
    }

    @Override
    public void handleSpawnMob(S0FPacketSpawnMob packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        Entity entity = EntityList.createEntityByID(packet.getEntityType(), this.gameController.theWorld);
        if (entity == null) return;
        entity.setEntityId(packet.getEntityID());
        entity.setPositionAndRotation(packet.getX() / 32.0, packet.getY() / 32.0, packet.getZ() / 32.0,
                packet.getYaw() * 360 / 256F, packet.getPitch() * 360 / 256F);
        if (!packet.getName().isEmpty()) entity.setCustomNameTag(packet.getName());
        this.gameController.theWorld.spawnEntityInWorld(entity);
    }

    @Override
    public void handleEntityVelocity(S12PacketEntityVelocity packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        Entity entity = this.gameController.theWorld.getEntityByID(packet.getEntityID());
        if (entity != null) {
            entity.setVelocity(packet.getMotionX() / 8000.0, packet.getMotionY() / 8000.0, packet.getMotionZ() / 8000.0);
        }
    }

    @Override
    public void handleEntityStatus(S19PacketEntityStatus packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        Entity entity = this.gameController.theWorld.getEntityByID(packet.getEntityId());
        if (entity instanceof EntityLivingBase) ((EntityLivingBase) entity).handleStatusUpdate(packet.getOpCode());
    }

    /** A blast is heard where it went off, and pushes the player as the server says. */
    @Override
    public void handleExplosion(net.minecraft.network.play.server.S27PacketExplosion packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        this.gameController.theWorld.playSound(packet.getX(), packet.getY(), packet.getZ(), "random.explode", 4.0F, 1.0F);
        this.gameController.thePlayer.motionX += packet.getMotionX();
        this.gameController.thePlayer.motionY += packet.getMotionY();
        this.gameController.thePlayer.motionZ += packet.getMotionZ();
    }

    /** The stand-in's own code listens on no plugin channel. */
    @Override
    public void handleCustomPayload(S3FPacketCustomPayload packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
    }

    public void addToSendQueue(Packet packet) {
        this.netManager.sendPacket(packet);
    }

    /** A chat packet: type 2 goes to the action bar, the others into the chat. */
    @Override
    public void handleChat(S02PacketChat packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        if (packet.getType() == 2) {
            this.gameController.ingameGUI.setRecordPlaying(packet.getChatComponent(), false);
        } else {
            this.gameController.ingameGUI.getChatGUI().printChatMessage(packet.getChatComponent());
        }
    }
}
