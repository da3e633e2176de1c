/*
 * Stand-in for the game: the Minecraft 1.8.9 client singleton. It opens the LWJGL 2 window, builds
 * a small flat world with the local player, and runs the game loop: every 1/20 s runTick (queued
 * tasks, the open screen's input, the mouse and keyboard event loops, the world), then each frame
 * the EntityRenderer draws the world, the HUD and the open screen.
 */
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainerCreative;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerLoginClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.item.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.handshake.client.C00Handshake;
import net.minecraft.network.login.client.C00PacketLoginStart;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.IThreadListener;
import net.minecraft.util.MouseHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Session;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.Timer;
import net.minecraft.world.World;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public class Minecraft implements IThreadListener {
    private final MinecraftSessionService sessionService = new YggdrasilMinecraftSessionService();
    private static Minecraft theMinecraft;
    private static int debugFPS;
    public int displayWidth;
    public int displayHeight;
    public WorldClient theWorld;
    public EntityPlayerSP thePlayer;
    public GameSettings gameSettings;
    public GuiIngame ingameGUI;
    public GuiScreen currentScreen;
    public FontRenderer fontRendererObj;
    public EntityRenderer entityRenderer;
    public RenderGlobal renderGlobal;
    public net.minecraft.client.particle.EffectRenderer effectRenderer;
    private net.minecraft.client.renderer.texture.TextureMap textureMapBlocks;
    private net.minecraft.client.renderer.BlockRendererDispatcher blockRenderDispatcher;
    public LoadingScreenRenderer loadingScreen;
    private RenderManager renderManager;
    private ItemRenderer itemRenderer;
    private ResourcePackRepository mcResourcePackRepository;
    private final net.minecraft.client.resources.SimpleReloadableResourceManager mcResourceManager =
            new net.minecraft.client.resources.SimpleReloadableResourceManager();
    private final RenderItem renderItem = new RenderItem();
    public PlayerControllerMP playerController = new PlayerControllerMP();
    private Entity renderViewEntity;
    /** The window's size as the game's frame buffer (the stand-in draws into the window itself). */
    private Framebuffer framebufferMc;
    public MouseHelper mouseHelper;
    public boolean inGameHasFocus;
    public final Profiler mcProfiler = new Profiler();
    /** What the crosshair points at, found each frame; null before the first. */
    public MovingObjectPosition objectMouseOver;
    public final File mcDataDir;
    private final String username;
    private final File fontFile;
    private final Timer timer = new Timer(20F);
    private final Queue<FutureTask<?>> scheduledTasks = new ArrayDeque<>();
    private Thread mcThread;
    private volatile boolean running = true;
    private ServerData currentServerData;
    /** The singleplayer world's server; null while connected to a server. */
    private IntegratedServer theIntegratedServer;
    /** Ticks until holding the use key uses the item again. */
    private int rightClickDelayTimer;
    private boolean ready;
    /** The account the game runs as; an offline one for --username until something sets another. */
    private Session session;
    private SoundHandler mcSoundHandler;
    private final net.minecraft.client.renderer.texture.TextureManager renderEngine = new net.minecraft.client.renderer.texture.TextureManager();

    public Minecraft(int width, int height, File gameDir, String username, File fontFile) {
        this.displayWidth = width;
        this.displayHeight = height;
        this.mcDataDir = gameDir;
        this.username = username;
        this.fontFile = fontFile;
        this.session = Session.offline(username);
        theMinecraft = this;
    }

    /** Milliseconds of the system clock. */
    public static long getSystemTime() { return org.lwjgl.Sys.getTime() * 1000L / org.lwjgl.Sys.getTimerResolution(); }

    public static Minecraft getMinecraft() { return theMinecraft; }

    public static int getDebugFPS() { return debugFPS; }

    public void run() {
        mcThread = Thread.currentThread();
        try {
            startGame();
            long second = System.currentTimeMillis();
            int frames = 0;
            while (running) {
                runGameLoop();
                frames++;
                if (System.currentTimeMillis() >= second + 1000) {
                    debugFPS = frames;
                    frames = 0;
                    second += 1000;
                }
            }
        } catch (LWJGLException | IOException error) {
            System.out.println("Game stopped: " + error);
            error.printStackTrace(System.out);
        } finally {
            shutdownMinecraftApplet();
        }
    }

    private void startGame() throws LWJGLException {
        Display.setDisplayMode(new DisplayMode(displayWidth, displayHeight));
        Display.setTitle("Minecraft 1.8.9");
        Display.setResizable(true);
        Display.create();
        Display.setVSyncEnabled(false);
        displayWidth = Display.getWidth();
        displayHeight = Display.getHeight();
        gameSettings = new GameSettings(mcDataDir);
        mcSoundHandler = new SoundHandler(gameSettings);
        mcResourcePackRepository = new ResourcePackRepository(new File(mcDataDir, "resourcepacks"), gameSettings.resourcePacks);
        refreshResources();
        fontRendererObj = new FontRenderer(fontFile);
        fontRendererObj.onResourceManagerReload();
        mouseHelper = new MouseHelper();
        renderManager = new RenderManager(fontRendererObj);
        textureMapBlocks = new net.minecraft.client.renderer.texture.TextureMap("textures");
        blockRenderDispatcher = new net.minecraft.client.renderer.BlockRendererDispatcher(textureMapBlocks);
        textureMapBlocks.loadSprites(mcResourceManager);
        renderGlobal = new RenderGlobal(this);
        effectRenderer = new net.minecraft.client.particle.EffectRenderer(theWorld);
        itemRenderer = new ItemRenderer(this);
        entityRenderer = new EntityRenderer(this);
        ingameGUI = new GuiIngame(this);
        framebufferMc = new Framebuffer(displayWidth, displayHeight);
        loadingScreen = new LoadingScreenRenderer(this);
        setConnection(null);
    }

    /**
     * Puts the game in the world, with a new player at its middle holding a few items; null leaves
     * the world for the title screen.
     */
    public void loadWorld(WorldClient world) {
        if (world == null) {
            closeConnection();
            theIntegratedServer = null;
            currentServerData = null;
            theWorld = null;
            thePlayer = null;
            renderViewEntity = null;
            displayGuiScreen(new GuiMainMenu());
            return;
        }
        theWorld = world;
        effectRenderer.clearEffects(world);
        // The chunks around the spawn load with the loading screen's bar showing how many are done.
        loadingScreen.resetProgressAndMessage("Loading world");
        loadingScreen.displayLoadingString("Building terrain");
        int reach = World.RADIUS / 16 + 1;
        for (int x = -reach, done = 0; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                world.getChunkFromChunkCoords(x, z);
                loadingScreen.setLoadingProgress(++done * 100 / ((2 * reach + 1) * (2 * reach + 1)));
            }
        }
        theWorld.addWorldAccess(renderGlobal);
        renderGlobal.loadRenderers();
        thePlayer = new EntityPlayerSP(this, theWorld, username);
        thePlayer.setPositionAndRotation(0.5, World.GROUND + 1, 0.5, 0F, 0F);
        thePlayer.inventory.mainInventory[0] = new ItemStack(Items.diamond_sword, 1, 0);
        thePlayer.inventory.mainInventory[1] = new ItemStack(Items.stone, 64, 0);
        thePlayer.inventory.mainInventory[2] = new ItemStack(Items.bread, 12, 0);
        thePlayer.inventory.mainInventory[3] = new ItemStack(Items.potionitem, 1, 16421);
        thePlayer.inventory.mainInventory[4] = new ItemStack(Items.potionitem, 1, 16421);
        thePlayer.inventory.mainInventory[5] = new ItemStack(Items.potionitem, 1, 8226);
        theWorld.spawnEntityInWorld(thePlayer);
        renderViewEntity = thePlayer;
    }

    /**
     * Points the game at a server entry, which it only names and stays in its world for, or with
     * null at a new singleplayer world, joined over a local connection to the integrated server.
     */
    public void setConnection(ServerData server) {
        closeConnection();
        currentServerData = server;
        theIntegratedServer = server == null ? new IntegratedServer("New World") : null;
        if (server == null) {
            // The join that the server sends first builds the world.
            NetworkManager manager = new NetworkManager(EnumPacketDirection.CLIENTBOUND);
            manager.setNetHandler(new NetHandlerPlayClient(this, null, manager, session.getProfile()));
            manager.connectLocal(theIntegratedServer.startLocal());
            return;
        }
        if (thePlayer == null) return;
        thePlayer.sendQueue = new NetHandlerPlayClient(this, null, new NetworkManager(address(server.serverIP)), session.getProfile());
        thePlayer.sendQueue.addPlayerInfo(new NetworkPlayerInfo(thePlayer.getUniqueID(), thePlayer.getName()));
    }

    /** Joins a server over the network: the login, then the join the server sends builds the world. Returns the connection. */
    public NetworkManager joinServer(ServerData server) {
        closeConnection();
        theIntegratedServer = null;
        currentServerData = server;
        InetSocketAddress remote = address(server.serverIP);
        NetworkManager manager = NetworkManager.createNetworkManagerAndConnect(remote.getAddress(), remote.getPort(), false);
        manager.setNetHandler(new NetHandlerLoginClient(manager, this, currentScreen));
        manager.sendPacket(new C00Handshake(47, remote.getHostString(), remote.getPort(), EnumConnectionState.LOGIN));
        manager.sendPacket(new C00PacketLoginStart(session.getProfile()));
        return manager;
    }

    /** Closes the player's connection and stops the singleplayer world's server, when there are any. */
    private void closeConnection() {
        if (getNetHandler() != null) getNetHandler().getNetworkManager().closeChannel();
        if (theIntegratedServer != null) theIntegratedServer.stopServer();
    }

    /** "host" or "host:port", 25565 by default. */
    private static InetSocketAddress address(String ip) {
        int colon = ip.lastIndexOf(':');
        boolean port = colon > 0 && ip.indexOf(':') == colon;
        return new InetSocketAddress(port ? ip.substring(0, colon) : ip, port ? Integer.parseInt(ip.substring(colon + 1)) : 25565);
    }

    private void runGameLoop() throws IOException {
        if (Display.isCloseRequested()) shutdown();
        timer.updateTimer();
        for (int i = 0; i < timer.elapsedTicks; i++) runTick();
        entityRenderer.updateCameraAndRender(timer.renderPartialTicks, System.nanoTime());
        framebufferMc.unbindFramebuffer();
        Display.update();
        Display.sync(60);
        if (Display.wasResized()) resize(Display.getWidth(), Display.getHeight());
        if (!ready) {
            ready = true;
            System.out.println("game ready");
        }
    }

    /** Shows the frame drawn so far. */
    public void updateDisplay() {
        Display.update();
    }

    private void resize(int width, int height) {
        displayWidth = Math.max(1, width);
        displayHeight = Math.max(1, height);
        framebufferMc.deleteFramebuffer();
        framebufferMc = new Framebuffer(displayWidth, displayHeight);
        if (currentScreen != null) {
            ScaledResolution resolution = new ScaledResolution(this);
            currentScreen.onResize(this, resolution.getScaledWidth(), resolution.getScaledHeight());
        }
    }

    public void runTick() throws IOException {
        runScheduledTasks();
        ingameGUI.updateTick();
        if (currentScreen != null) currentScreen.handleInput();
        if (currentScreen != null) currentScreen.updateScreen();
        if (currentScreen == null || currentScreen.allowUserInput) {
            while (Mouse.next()) {
                int button = Mouse.getEventButton();
                KeyBinding.setKeyBindState(button - 100, Mouse.getEventButtonState());
                if (Mouse.getEventButtonState()) KeyBinding.onTick(button - 100);
                int wheel = Mouse.getEventDWheel();
                if (wheel != 0 && thePlayer != null) thePlayer.inventory.changeCurrentItem(wheel);
                if (currentScreen == null) {
                    if (inGameHasFocus && button == 2 && Mouse.getEventButtonState()) middleClickMouse();
                    if (!inGameHasFocus && Mouse.getEventButtonState()) setIngameFocus();
                } else {
                    currentScreen.handleMouseInput();
                }
            }
            while (Keyboard.next()) {
                int key = Keyboard.getEventKey() == 0 ? Keyboard.getEventCharacter() + 256 : Keyboard.getEventKey();
                KeyBinding.setKeyBindState(key, Keyboard.getEventKeyState());
                if (Keyboard.getEventKeyState()) KeyBinding.onTick(key);
                dispatchKeypresses();
                if (Keyboard.getEventKeyState()) {
                    if (currentScreen != null) {
                        currentScreen.handleKeyboardInput();
                    } else {
                        if (key == Keyboard.KEY_ESCAPE) displayInGameMenu();
                        if (key == gameSettings.keyBindChat.getKeyCode()) displayGuiScreen(new GuiChat());
                        if (key == gameSettings.keyBindInventory.getKeyCode()) {
                            displayGuiScreen(playerController.isInCreativeMode() ? new GuiContainerCreative(thePlayer) : new GuiInventory(thePlayer));
                        }
                        if (key == Keyboard.KEY_SLASH) displayGuiScreen(new GuiChat("/"));
                        if (key == Keyboard.KEY_F1) gameSettings.hideGUI = !gameSettings.hideGUI;
                        if (key == Keyboard.KEY_F3) gameSettings.showDebugInfo = !gameSettings.showDebugInfo;
                        // F5: first person, behind the player, in front of the player, and round again.
                        if (key == gameSettings.keyBindTogglePerspective.getKeyCode()) gameSettings.thirdPersonView = (gameSettings.thirdPersonView + 1) % 3;
                        if (key >= Keyboard.KEY_1 && key <= Keyboard.KEY_9) thePlayer.inventory.currentItem = key - Keyboard.KEY_1;
                    }
                }
            }
        }
        if (thePlayer == null) {
            mcSoundHandler.update();
            return;
        }
        entityRenderer.updateRenderer();
        if (rightClickDelayTimer > 0) --rightClickDelayTimer;
        if (thePlayer.isUsingItem() && (!gameSettings.keyBindUseItem.isKeyDown() || currentScreen != null)) thePlayer.stopUsingItem();
        while (gameSettings.keyBindAttack.isPressed()) {
            if (currentScreen == null) clickMouse();
        }
        sendClickBlockToController(currentScreen == null && gameSettings.keyBindAttack.isKeyDown() && inGameHasFocus);
        if (currentScreen == null && gameSettings.keyBindUseItem.isKeyDown() && rightClickDelayTimer == 0
                && !thePlayer.isUsingItem()) {
            rightClickMouse();
        }
        if (theWorld != null && (currentScreen == null || !currentScreen.doesGuiPauseGame())) {
            itemRenderer.updateEquippedItem();
            theWorld.tick();
            effectRenderer.updateEffects();
            textureMapBlocks.updateAnimations();
        }
        mcSoundHandler.setListener(thePlayer, 1.0F);
        mcSoundHandler.update();
    }

    /** The keys that act whatever the game shows: F2 takes a screenshot, F11 switches full screen. */
    public void dispatchKeypresses() {
        int key = Keyboard.getEventKey() == 0 ? Keyboard.getEventCharacter() : Keyboard.getEventKey();
        if (key == 0 || Keyboard.isRepeatEvent() || !Keyboard.getEventKeyState()) return;
        if (key == Keyboard.KEY_F2) {
            ingameGUI.getChatGUI().printChatMessage(ScreenShotHelper.saveScreenshot(mcDataDir, displayWidth, displayHeight, framebufferMc));
        } else if (key == Keyboard.KEY_F11) {
            try {
                Display.setFullscreen(!Display.isFullscreen());
            } catch (LWJGLException error) {
                System.out.println("Couldn't toggle fullscreen: " + error);
            }
        }
    }

    /**
     * The pick-block button (the middle one): selects the hotbar slot that holds the block the
     * crosshair points at; in creative mode, when none does, that block goes into the held slot.
     */
    private void middleClickMouse() {
        if (objectMouseOver == null || objectMouseOver.typeOfHit != MovingObjectPosition.MovingObjectType.BLOCK) return;
        net.minecraft.item.Item item = net.minecraft.item.Item.getItemFromBlock(theWorld.getBlockState(objectMouseOver.getBlockPos()).getBlock());
        if (item == null) return;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = thePlayer.inventory.mainInventory[slot];
            if (stack != null && stack.getItem() == item) {
                thePlayer.inventory.currentItem = slot;
                return;
            }
        }
        if (playerController.isInCreativeMode()) thePlayer.inventory.mainInventory[thePlayer.inventory.currentItem] = new ItemStack(item, 64, 0);
    }

    /** Uses the held item (eats food, drinks potions); again after four ticks while the key is held. */
    private void rightClickMouse() {
        rightClickDelayTimer = 4;
        ItemStack held = thePlayer.inventory.getCurrentItem();
        if (held == null) return;
        playerController.sendUseItem(thePlayer, theWorld, held);
    }

    /** The attack key: hits the entity the crosshair points at. */
    private void clickMouse() {
        thePlayer.swingItem();
        if (objectMouseOver != null && objectMouseOver.typeOfHit == MovingObjectPosition.MovingObjectType.ENTITY) {
            playerController.attackEntity(thePlayer, objectMouseOver.entityHit);
        } else if (objectMouseOver != null && objectMouseOver.typeOfHit == MovingObjectPosition.MovingObjectType.BLOCK) {
            effectRenderer.addBlockHitEffects(objectMouseOver.getBlockPos(), objectMouseOver.sideHit);
        }
    }

    /** While the attack key is held on a block, bits of it fly off. */
    private void sendClickBlockToController(boolean leftClick) {
        if (leftClick && objectMouseOver != null && objectMouseOver.typeOfHit == MovingObjectPosition.MovingObjectType.BLOCK) {
            effectRenderer.addBlockHitEffects(objectMouseOver.getBlockPos(), objectMouseOver.sideHit);
        }
    }

    /**
     * Runs what other threads queued with addScheduledTask. A task queued by another thread during
     * the run waits for the next tick; the queue is not locked while the tasks run, so one of them
     * may wait for a network thread that queues a task.
     */
    private void runScheduledTasks() {
        List<FutureTask<?>> tasks;
        synchronized (scheduledTasks) {
            tasks = new ArrayList<>(scheduledTasks);
            scheduledTasks.clear();
        }
        for (FutureTask<?> task : tasks) task.run();
    }

    /** Runs the task on the game thread: at once when called there, else at the start of the next tick. */
    public Future<Object> addScheduledTask(Runnable task) {
        if (Thread.currentThread() == mcThread) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        FutureTask<Object> future = new FutureTask<>(task, null);
        synchronized (scheduledTasks) {
            scheduledTasks.add(future);
        }
        return future;
    }

    public boolean isCallingFromMinecraftThread() { return Thread.currentThread() == mcThread; }

    public void displayGuiScreen(GuiScreen screen) {
        if (screen == null && theWorld == null) screen = new GuiMainMenu();
        if (currentScreen != null) currentScreen.onGuiClosed();
        currentScreen = screen;
        if (screen != null) {
            setIngameNotInFocus();
            ScaledResolution resolution = new ScaledResolution(this);
            screen.setWorldAndResolution(this, resolution.getScaledWidth(), resolution.getScaledHeight());
        } else {
            setIngameFocus();
        }
    }

    public void displayInGameMenu() {
        if (currentScreen == null) displayGuiScreen(new GuiIngameMenu());
    }

    public void setIngameFocus() {
        if (!inGameHasFocus) {
            inGameHasFocus = true;
            mouseHelper.grabMouseCursor();
            displayGuiScreen(null);
        }
    }

    public void setIngameNotInFocus() {
        if (inGameHasFocus) {
            KeyBinding.unPressAllKeys();
            inGameHasFocus = false;
            mouseHelper.ungrabMouseCursor();
        }
    }

    /** The connection of the player in the world, or null without a world. */
    public NetHandlerPlayClient getNetHandler() { return thePlayer == null ? null : thePlayer.sendQueue; }

    public RenderManager getRenderManager() { return renderManager; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public RenderItem getRenderItem() { return renderItem; }

    public ResourcePackRepository getResourcePackRepository() { return mcResourcePackRepository; }

    public net.minecraft.client.resources.IResourceManager getResourceManager() { return mcResourceManager; }

    public net.minecraft.client.renderer.texture.TextureMap getTextureMapBlocks() { return textureMapBlocks; }

    public net.minecraft.client.renderer.BlockRendererDispatcher getBlockRendererDispatcher() { return blockRenderDispatcher; }

    /**
     * Reloads what comes from the resource packs: the resources from the selected packs, then the
     * block atlas is stitched again and the models baked anew.
     */
    public void refreshResources() {
        mcResourceManager.reloadResources(mcResourcePackRepository.getRepositoryEntries());
        if (textureMapBlocks == null) return;
        textureMapBlocks.loadSprites(mcResourceManager);
        blockRenderDispatcher.onResourceManagerReload();
        renderGlobal.loadRenderers();
    }

    /** The entity the camera follows: the player, unless something else was set. */
    public Entity getRenderViewEntity() { return renderViewEntity; }

    public void setRenderViewEntity(Entity entity) { renderViewEntity = entity == null ? thePlayer : entity; }

    public ServerData getCurrentServerData() { return currentServerData; }

    public boolean isSingleplayer() { return currentServerData == null; }

    public Session getSession() { return session; }

    public SoundHandler getSoundHandler() { return mcSoundHandler; }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return renderEngine; }

    public Framebuffer getFramebuffer() { return framebufferMc; }

    /** The session service joins go through (see YggdrasilMinecraftSessionService). */
    public MinecraftSessionService getSessionService() { return sessionService; }

    public IntegratedServer getIntegratedServer() { return theIntegratedServer; }

    /** Ends the game loop after the current frame. */
    public void shutdown() {
        running = false;
    }

    public void shutdownMinecraftApplet() {
        System.out.println("Stopping!");
        if (Display.isCreated()) Display.destroy();
    }
}
