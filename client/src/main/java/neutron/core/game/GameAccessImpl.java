/*
 * Reaches into the running game entirely through reflection. The constructor fetches the game
 * singleton and refuses to attach until its HUD and font exist. It then looks up every member it
 * needs by the names that Mappings supplies and defines two generated screen classes. Optional
 * groups are resolved in resolveHudMembers, each in its own try block, and a group adds its
 * Feature only when every member in it resolves; getters check that flag before touching the
 * cached members. All reflective calls pass through get, invoke and create, which rethrow failures
 * unchecked. Mutable state covers the status pinger bound to one net handler, a remembered
 * fly-speed baseline, the settings-screen parent that decides where closing returns, and optional
 * accessors built lazily.
 */
package neutron.core.game;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.boot.Boot;
import neutron.core.hook.ReplayScreenClass;
import neutron.core.hook.ScreenClass;
import neutron.core.mapping.Mappings;
import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.core.module.mods.itemtracker.ItemTrackerInventory;
import neutron.core.module.mods.saturation.SaturationAccess;
import neutron.core.net.ServerPinger;
import neutron.spi.GameText;

/** Reflective access to the running client. */
public final class GameAccessImpl implements GameAccess {
    /**
     * The game singleton from the static getter; the constructor guarantees it is non-null, and it
     * is the receiver for almost every reflective read below.
     */
    private final Object minecraft;
    private final Mappings mappings;
    private final RenderAccess renderAccess;
    /**
     * No-arg constructor of the generated click-GUI class; its declaring class also serves as the
     * type test in isClickGuiOpen and isCurrentClickGui.
     */
    private final Constructor<?> screenConstructor;
    /**
     * No-arg constructor of the generated replay screen class; isCurrentReplayScreen uses its
     * declaring class for the same kind of type test.
     */
    private final Constructor<?> replayScreen;
    /**
     * Takes the game instance. A fresh resolution object is built on every guiScale and scaledSize
     * call, so the values always follow the current window.
     */
    private final Constructor<?> resolutionConstructor;
    private final Method displayScreen;
    private final Method scheduleTask;
    private final Method debugFps;
    private final Method playerName;
    private final Method scaledWidth;
    private final Method scaledHeight;
    private final Method scaleFactor;
    private final Field currentScreen;
    private final Field world;
    private final Field player;
    private final Field settings;
    private final Field displayWidth;
    private final Field displayHeight;
    private final Field gamma;
    private final Class<?> hudClass;
    /**
     * Used only by isPauseMenu as an instanceof test.
     */
    private final Class<?> pauseMenu;
    private final ReplayGameBridge replayBridge;

    /**
     * Filled only by resolveHudMembers during construction. A flag means every member of that
     * group resolved, so code that checks the flag can dereference those fields without a null
     * check.
     */
    private final Set<Feature> features = EnumSet.noneOf(Feature.class);
    /**
     * These optional members stay null, or only partly assigned, when their group fails; callers
     * check the matching Feature, not the field.
     */
    private Field keyBindSprintField, keyBindSneakField, keyPressedField;
    private Field posXField, posYField, posZField, rotationYawField;
    private Field capabilitiesField, flyingField, flySpeedField;
    private Field playerInventoryField, armorInventoryField, itemDamageField;
    private Field biomeNameField, serverIpField;
    private Method itemMaxDamageMethod, itemDisplayNameMethod;
    private Method activePotionsMethod, potionIdMethod, potionDurationMethod, potionAmplifierMethod;
    private Method getPositionMethod, getBiomeMethod;
    private Method netHandlerMethod, networkManagerMethod, remoteAddressMethod;
    /**
     * The net handler the current pinger was started for, compared by identity to notice a new
     * connection.
     */
    private Object pingHandler;
    private ServerPinger pinger;
    private Method playerInfoMethod, responseTimeMethod, uniqueIdMethod;
    private Method currentServerDataMethod;
    /**
     * Built once by resolveSingleplayer; it either calls the game or always answers false.
     */
    private final BooleanSupplier singleplayer;
    /**
     * Keeps the unboosted fly speed between calls, so repeated multipliers scale from the original
     * value.
     */
    private final FlightSpeed flightSpeed = new FlightSpeed();

    // Held until the settings screen closes, which decides where Escape returns.
    private Object settingsScreen;
    /**
     * The screen that openClickGuiFrom replaced; closeScreen shows it again while settingsScreen
     * is still current.
     */
    private Object settingsParent;

    /**
     * Members fetched here with getField, getMethod or getConstructor are required, so a missing
     * one throws out of the constructor. The optional groups come last, after minecraft is
     * assigned, because they read minecraft.getClass().
     */
    public GameAccessImpl(Class<?> minecraftClass, Mappings mappings,
                          Function<byte[], Class<?>> defineClass)
            throws ReflectiveOperationException {
        this.mappings = mappings;
        ClassLoader loader = minecraftClass.getClassLoader();
        pauseMenu = Mappings.GameClass.GUI_INGAME_MENU.resolve(mappings, loader);
        Class<?> screen = Mappings.GameClass.SCREEN.resolve(mappings, loader);
        Class<?> resolution = Mappings.GameClass.RESOLUTION.resolve(mappings, loader);
        Class<?> gameSettings = Mappings.GameClass.SETTINGS.resolve(mappings, loader);
        Class<?> localPlayer = Mappings.GameClass.PLAYER.resolve(mappings, loader);
        // Invoking with a null receiver works only if the getter is static; a null result means
        // the game has not finished starting.
        this.minecraft = minecraftClass.getMethod(Mappings.Member.GET_MINECRAFT.in(mappings)).invoke(null);
        if (minecraft == null) throw new Boot.GameNotReadyException("Minecraft has not initialized");
        // The HUD and font checks must pass before any member is cached, so a too-early attach
        // fails with GameNotReadyException and can be retried.
        Object hud = minecraftClass.getField(Mappings.Member.INGAME_GUI.in(mappings)).get(minecraft);
        if (hud == null) {
            throw new Boot.GameNotReadyException(
                    "Minecraft has not initialized its HUD. Retry attach once the game is ready.");
        }
        if (minecraftClass.getField(Mappings.Member.MINECRAFT_FONT.in(mappings)).get(minecraft) == null) {
            throw new Boot.GameNotReadyException("Minecraft has not initialized its font renderer");
        }
        // The class that declares the HUD render method.
        this.hudClass = hud.getClass().getMethod(
                Mappings.Member.RENDER_HUD.in(mappings), float.class).getDeclaringClass();
        // RenderAccess receives the same singleton and resolves its own members from the same
        // mappings.
        this.renderAccess = new RenderAccess(minecraftClass, mappings, minecraft);
        // Class.getField sees only public fields, including inherited ones.
        this.currentScreen = minecraftClass.getField(Mappings.Member.CURRENT_SCREEN.in(mappings));
        this.world = minecraftClass.getField(Mappings.Member.WORLD.in(mappings));
        this.player = minecraftClass.getField(Mappings.Member.PLAYER.in(mappings));
        this.settings = minecraftClass.getField(Mappings.Member.SETTINGS.in(mappings));
        this.displayWidth = minecraftClass.getField(Mappings.Member.DISPLAY_WIDTH.in(mappings));
        this.displayHeight = minecraftClass.getField(Mappings.Member.DISPLAY_HEIGHT.in(mappings));
        this.gamma = gameSettings.getField(Mappings.Member.GAMMA.in(mappings));
        this.displayScreen = minecraftClass.getMethod(Mappings.Member.SHOW_SCREEN.in(mappings), screen);
        this.scheduleTask = minecraftClass.getMethod(Mappings.Member.SCHEDULE.in(mappings), Runnable.class);
        this.debugFps = minecraftClass.getMethod(Mappings.Member.GET_FPS.in(mappings));
        this.playerName = localPlayer.getMethod(Mappings.Member.PLAYER_NAME.in(mappings));
        this.resolutionConstructor = resolution.getConstructor(minecraftClass);
        this.scaledWidth = resolution.getMethod(Mappings.Member.SCALED_WIDTH.in(mappings));
        this.scaledHeight = resolution.getMethod(Mappings.Member.SCALED_HEIGHT.in(mappings));
        this.scaleFactor = resolution.getMethod(Mappings.Member.SCALE_FACTOR.in(mappings));
        // defineClass turns the generated bytecode into a class. asSubclass throws
        // ClassCastException unless it extends the game's screen type, and getConstructor needs a
        // public no-arg constructor.
        this.screenConstructor = defineClass.apply(ScreenClass.generate(mappings))
                .asSubclass(screen).getConstructor();
        this.replayScreen = defineClass.apply(ReplayScreenClass.generate(mappings))
                .asSubclass(screen).getConstructor();
        // The bridge gets this instance plus an inner viewer bound to renderAccess.
        this.replayBridge = new ReplayGameBridge(this, renderAccess.new ReplayViewer());
        this.singleplayer = resolveSingleplayer(minecraft, mappings);
        resolveHudMembers(mappings, loader);
        // Resolved last; a failure yields null rather than aborting construction.
        this.saturationAccess = resolveSaturation(mappings, loader);
    }

    /**
     * Every block catches its own failure and logs it with unavailable, so one missing mapping
     * disables only its group. Fields assigned before the failing lookup keep their values, but
     * without the Feature flag nothing reads them.
     */
    private void resolveHudMembers(Mappings mappings, ClassLoader loader) {
        // player position and direction
        try {
            // The entity class supplies the coordinates and yaw that playerState reads.
            Class<?> entity = Mappings.GameClass.ENTITY.resolve(mappings, loader);
            this.posXField = field(entity, Mappings.Member.POS_X.in(mappings));
            this.posYField = field(entity, Mappings.Member.POS_Y.in(mappings));
            this.posZField = field(entity, Mappings.Member.POS_Z.in(mappings));
            this.rotationYawField = field(entity, Mappings.Member.ROTATION_YAW.in(mappings));
            features.add(Feature.PLAYER_STATE);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("player position", missing);
        }
        // sprint/sneak keybinds
        try {
            Class<?> keyBinding = Mappings.GameClass.KEYBINDING.resolve(mappings, loader);
            // SETTINGS is resolved again here so this block needs no state from the constructor.
            Class<?> gameSettings = Mappings.GameClass.SETTINGS.resolve(mappings, loader);
            this.keyPressedField = field(keyBinding, Mappings.Member.KEY_PRESSED.in(mappings));
            this.keyBindSprintField = field(gameSettings, Mappings.Member.KEY_BIND_SPRINT.in(mappings));
            this.keyBindSneakField = field(gameSettings, Mappings.Member.KEY_BIND_SNEAK.in(mappings));
            features.add(Feature.KEYBINDS);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("sprint/sneak keybindings", missing);
        }
        // flight flag and fly speed in the player's capabilities
        try {
            // The capabilities object hangs off the player and carries both the flying flag and
            // the fly speed; isFlying and setFlySpeedMultiplier both go through it.
            Class<?> entityPlayer = Mappings.GameClass.ENTITY_PLAYER.resolve(mappings, loader);
            Class<?> capabilities = Mappings.GameClass.CAPABILITIES.resolve(mappings, loader);
            this.capabilitiesField = field(entityPlayer, Mappings.Member.CAPABILITIES_FIELD.in(mappings));
            this.flyingField = field(capabilities, Mappings.Member.CAPABILITIES_FLYING.in(mappings));
            this.flySpeedField = field(capabilities, Mappings.Member.CAPABILITIES_FLY_SPEED.in(mappings));
            features.add(Feature.FLIGHT);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("flight state", missing);
        }
        // worn armour with damage and maximum durability
        try {
            // Armour needs the player inventory, its armour array and three ItemStack members;
            // lacking any one of them leaves ARMOR off.
            Class<?> entityPlayer = Mappings.GameClass.ENTITY_PLAYER.resolve(mappings, loader);
            Class<?> inventoryPlayer = Mappings.GameClass.PLAYER_INVENTORY.resolve(mappings, loader);
            Class<?> itemStack = Mappings.GameClass.ITEMSTACK.resolve(mappings, loader);
            this.playerInventoryField = field(entityPlayer, Mappings.Member.PLAYER_INVENTORY_FIELD.in(mappings));
            this.armorInventoryField = field(inventoryPlayer, Mappings.Member.ARMOR_INVENTORY.in(mappings));
            this.itemDamageField = field(itemStack, Mappings.Member.ITEM_DAMAGE.in(mappings));
            this.itemMaxDamageMethod = itemStack.getMethod(Mappings.Member.ITEM_MAX_DAMAGE.in(mappings));
            this.itemDisplayNameMethod = itemStack.getMethod(Mappings.Member.ITEM_DISPLAY_NAME.in(mappings));
            features.add(Feature.ARMOR);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("armour slots", missing);
        }
        // active potion effects
        try {
            // Potions are read through public getters on the effect object, so only getMethod is
            // used here.
            Class<?> entityLivingBase = Mappings.GameClass.ENTITY_LIVING_BASE.resolve(mappings, loader);
            Class<?> potionEffect = Mappings.GameClass.POTION_EFFECT.resolve(mappings, loader);
            this.activePotionsMethod = entityLivingBase.getMethod(Mappings.Member.ACTIVE_POTIONS.in(mappings));
            this.potionIdMethod = potionEffect.getMethod(Mappings.Member.POTION_ID.in(mappings));
            this.potionDurationMethod = potionEffect.getMethod(Mappings.Member.POTION_DURATION.in(mappings));
            this.potionAmplifierMethod = potionEffect.getMethod(Mappings.Member.POTION_AMPLIFIER.in(mappings));
            features.add(Feature.POTIONS);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("potion effects", missing);
        }
        // latency from the player list info
        try {
            // PING needs the net handler, the player-info lookup by UUID and its response time.
            // The status-ping members below are optional on top of it.
            Class<?> netHandler = Mappings.GameClass.NET_HANDLER.resolve(mappings, loader);
            Class<?> info = Mappings.GameClass.PLAYER_INFO.resolve(mappings, loader);
            Class<?> entity = Mappings.GameClass.ENTITY.resolve(mappings, loader);
            this.netHandlerMethod = minecraft.getClass().getMethod(Mappings.Member.GET_NET_HANDLER.in(mappings));
            this.playerInfoMethod = netHandler.getMethod(Mappings.Member.GET_PLAYER_INFO.in(mappings), UUID.class);
            this.responseTimeMethod = info.getMethod(Mappings.Member.GET_RESPONSE_TIME.in(mappings));
            this.uniqueIdMethod = entity.getMethod(Mappings.Member.GET_UNIQUE_ID.in(mappings));
            features.add(Feature.PING);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("latency", missing);
        }
        // remote address of the connection, used by the status ping
        try {
            // Adds no Feature. updateServerPing and connectedEndpoint test remoteAddressMethod for
            // null instead, and it is assigned after networkManagerMethod, so a non-null value
            // means both resolved.
            Class<?> netHandler = Mappings.GameClass.NET_HANDLER.resolve(mappings, loader);
            Class<?> networkManager = Mappings.GameClass.NETWORK_MANAGER.resolve(mappings, loader);
            this.networkManagerMethod = netHandler.getMethod(
                    Mappings.Member.GET_NETWORK_MANAGER.in(mappings));
            this.remoteAddressMethod = networkManager.getMethod(
                    Mappings.Member.REMOTE_ADDRESS.in(mappings));
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("status ping", missing);
        }
        // address of the current server entry
        try {
            // SERVER_ADDRESS covers only the configured server entry; the endpoint fallback in
            // serverAddress also depends on netHandlerMethod.
            Class<?> serverData = Mappings.GameClass.SERVER_DATA.resolve(mappings, loader);
            this.currentServerDataMethod = minecraft.getClass().getMethod(
                    Mappings.Member.GET_CURRENT_SERVER_DATA.in(mappings));
            this.serverIpField = field(serverData, Mappings.Member.SERVER_IP.in(mappings));
            features.add(Feature.SERVER_ADDRESS);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("server address", missing);
        }
        // biome at the player's block position; missing mappings leave these null
        try {
            // Biome lookup has no Feature flag; biomeName tests getBiomeMethod alone.
            Class<?> world = Mappings.GameClass.WORLD.resolve(mappings, loader);
            Class<?> blockPos = Mappings.GameClass.BLOCKPOS.resolve(mappings, loader);
            Class<?> biome = Mappings.GameClass.BIOME.resolve(mappings, loader);
            Class<?> entity = Mappings.GameClass.ENTITY.resolve(mappings, loader);
            this.getBiomeMethod = world.getMethod(Mappings.Member.GET_BIOME.in(mappings), blockPos);
            this.biomeNameField = field(biome, Mappings.Member.BIOME_NAME.in(mappings));
            this.getPositionMethod = entity.getMethod(Mappings.Member.GET_POSITION.in(mappings));
        } catch (ReflectiveOperationException | RuntimeException missing) {
            // All three are reset so that a partial success cannot leave getBiomeMethod set while
            // biomeNameField or getPositionMethod is missing.
            getBiomeMethod = null;
            biomeNameField = null;
            getPositionMethod = null;
            unavailable("biome name", missing);
        }
    }

    @Override
    public boolean supports(Feature feature) { return features.contains(feature); }

    @Override
    public boolean isScreenOpen() {
        return hasOpenScreen();
    }

    @Override
    public PlayerState playerState() {
        // Returns null when the group is missing or when no player or world is loaded, for example
        // on the title screen.
        if (!features.contains(Feature.PLAYER_STATE)) return null;
        Object entity = get(player, minecraft);
        Object clientWorld = get(world, minecraft);
        if (entity == null || clientWorld == null) return null;
        try {
            // Coordinates and yaw come straight from the entity fields. Flight and biome come from
            // helpers that return false or null instead of throwing.
            return new PlayerState(posXField.getDouble(entity), posYField.getDouble(entity),
                    posZField.getDouble(entity), rotationYawField.getFloat(entity),
                    isFlying(entity), biomeName(clientWorld, entity));
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public ItemState[] armor() {
        // Every empty case returns the same shared zero-length array, not a four-slot array of
        // nulls.
        if (!features.contains(Feature.ARMOR)) return NO_ARMOR;
        Object entity = get(player, minecraft);
        if (entity == null) return NO_ARMOR;
        try {
            Object inventory = playerInventoryField.get(entity);
            if (inventory == null) return NO_ARMOR;
            // The armour inventory is read as a plain object array.
            Object[] stacks = (Object[]) armorInventoryField.get(inventory);
            if (stacks == null) return NO_ARMOR;
            // slots in reverse order
            ItemState[] out = new ItemState[4];
            // out[0] takes stacks[3] and out[3] takes stacks[0]. An empty slot leaves null at that
            // index, so a non-empty result always has length four.
            for (int i = 0; i < out.length; i++) {
                Object stack = stacks[out.length - 1 - i];
                if (stack == null) continue;  // empty slot
                // ItemState receives the display name, the current damage from the field and the
                // maximum from the method, in that order.
                out[i] = new ItemState((String) invoke(itemDisplayNameMethod, stack),
                        itemDamageField.getInt(stack),
                        (Integer) invoke(itemMaxDamageMethod, stack));
            }
            return out;
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PotionState> potions() {
        // Empty results are Collections.emptyList(), which is immutable; a non-empty result is a
        // new ArrayList.
        if (!features.contains(Feature.POTIONS)) return Collections.emptyList();
        Object entity = get(player, minecraft);
        if (entity == null) return Collections.emptyList();
        // The unchecked cast is needed because the reflective call returns Object.
        Collection<Object> active = (Collection<Object>) invoke(activePotionsMethod, entity);
        if (active == null || active.isEmpty()) return Collections.emptyList();
        List<PotionState> out = new ArrayList<>(active.size());
        for (Object effect : active) {
            if (effect == null) continue;
            // The arguments go to PotionState in the order id, amplifier, duration, not in the
            // order the methods were resolved.
            out.add(new PotionState((Integer) invoke(potionIdMethod, effect),
                    (Integer) invoke(potionAmplifierMethod, effect),
                    (Integer) invoke(potionDurationMethod, effect)));
        }
        return out;
    }

    @Override
    public void updateServerPing() {
        // Meant to run repeatedly. It does nothing until the connection object changes, and does
        // nothing at all without status-ping members or PING.
        if (remoteAddressMethod == null || !features.contains(Feature.PING)) return;
        Object handler = invoke(netHandlerMethod, minecraft);
        // Same handler as before, including both being null, means the existing pinger, or its
        // absence, still applies.
        if (handler == pingHandler) return;
        stopServerPing();
        // Returning here leaves pingHandler null. In singleplayer the next call sees a non-null
        // handler that differs from null, stops again and returns, so no pinger is ever created.
        if (handler == null || isSingleplayer()) return;
        InetSocketAddress remote = connectedEndpoint(handler);
        // An unresolved endpoint creates no pinger, but the handler is still recorded, so the same
        // connection is not retried.
        if (remote != null && !remote.isUnresolved()) {
            String configured = configuredServerAddress();
            pinger = new ServerPinger(remote, configured, 47);
        }
        pingHandler = handler;
    }

    @Override
    public void stopServerPing() {
        // Closing before clearing ensures the old pinger is released before a replacement is
        // created.
        if (pinger != null) pinger.close();
        pinger = null;
        pingHandler = null;
    }

    /**
     * Measured status-ping round trip when available, otherwise the response time from the
     * player list.
     */
    @Override
    public int ping() {
        // -1 means unknown latency, both here and in every failure path below.
        if (!features.contains(Feature.PING)) return -1;
        Object entity = get(player, minecraft);
        if (entity == null) return -1;
        try {
            Object handler = invoke(netHandlerMethod, minecraft);
            if (handler == null) return -1;
            // The measured value is trusted only while the pinger belongs to the current handler.
            // A negative reading falls through to the player-list response time.
            if (handler == pingHandler && pinger != null) {
                int measured = pinger.value();
                if (measured >= 0) return measured;
            }
            // The local player's UUID picks its own entry from the player list; a missing entry
            // gives -1.
            Object info = invoke(playerInfoMethod, handler, invoke(uniqueIdMethod, entity));
            return info == null ? -1 : (Integer) invoke(responseTimeMethod, info);
        } catch (RuntimeException error) {
            // Any failure reads as unknown latency.
            return -1;
        }
    }

    @Override
    public String serverAddress() {
        // null in singleplayer or without the feature. Otherwise the configured entry wins, as
        // long as it is non-empty.
        if (!features.contains(Feature.SERVER_ADDRESS) || isSingleplayer()) return null;
        String configured = configuredServerAddress();
        if (configured != null && !configured.isEmpty()) return configured;
        // Without a server entry, fall back to the connected endpoint.
        if (netHandlerMethod == null) return null;
        InetSocketAddress remote = connectedEndpoint(invoke(netHandlerMethod, minecraft));
        if (remote == null) return null;
        // A resolved endpoint prints its numeric address; an unresolved one keeps its host string,
        // since it has no address.
        String host = remote.isUnresolved()
                ? remote.getHostString()
                : remote.getAddress().getHostAddress();
        // IPv6 literals get brackets so the port separator stays unambiguous; for example ::1 on
        // port 25565 becomes [::1]:25565.
        if (host.indexOf(':') >= 0) host = "[" + host + "]";
        return host + ":" + remote.getPort();
    }

    /**
     * Returns the raw address string of the current server entry, or null when there is no entry.
     */
    private String configuredServerAddress() {
        if (!features.contains(Feature.SERVER_ADDRESS)) return null;
        Object data = invoke(currentServerDataMethod, minecraft);
        return data == null ? null : (String) get(serverIpField, data);
    }

    /**
     * Follows handler, then network manager, then remote address. Any null link, or an address
     * that is not an InetSocketAddress, yields null.
     */
    private InetSocketAddress connectedEndpoint(Object handler) {
        if (handler == null || remoteAddressMethod == null) return null;
        Object manager = invoke(networkManagerMethod, handler);
        Object address = manager == null ? null : invoke(remoteAddressMethod, manager);
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }

    @Override
    public boolean isSingleplayer() {
        return singleplayer.getAsBoolean();
    }

    /**
     * The method is looked up once. When it is missing the supplier always answers false, so ping
     * and serverAddress then treat every session as multiplayer.
     */
    static BooleanSupplier resolveSingleplayer(Object minecraft, Mappings mappings) {
        try {
            Method method = minecraft.getClass().getMethod(
                    Mappings.Member.IS_SINGLEPLAYER.in(mappings));
            // The lambda captures the method and singleton and calls the game on each
            // getAsBoolean, so the answer follows the current session.
            return () -> (Boolean) invoke(method, minecraft);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            unavailable("singleplayer", missing);
            return () -> false;
        }
    }

    @Override
    public boolean setSprintPressed(boolean pressed) { return setKeyPressed(keyBindSprintField, pressed); }

    @Override
    public boolean setSneakPressed(boolean pressed) { return setKeyPressed(keyBindSneakField, pressed); }

    @Override
    public void setFlySpeedMultiplier(float multiplier) {
        // Each link in the chain turns null when no world or player is loaded. apply then receives
        // null capabilities, forgets any baseline and returns.
        if (!features.contains(Feature.FLIGHT)) return;
        Object clientWorld = get(world, minecraft);
        Object localPlayer = clientWorld == null ? null : get(player, minecraft);
        Object flightCapabilities = localPlayer == null ? null : get(capabilitiesField, localPlayer);
        try {
            flightSpeed.apply(localPlayer, flightCapabilities, flySpeedField, multiplier);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Remembers the original fly speed of one capabilities instance and scales from it. */
    static final class FlightSpeed {
        private Object owner;
        private Object boostedCapabilities;
        private float baseline;

        void apply(Object player, Object capabilities, Field speed, float multiplier)
                throws IllegalAccessException {
            // A new player or capabilities object drops the remembered baseline without writing it
            // back; the old object is left as it is.
            if (player != owner || capabilities != boostedCapabilities) {
                owner = boostedCapabilities = null;
            }
            if (capabilities == null) return;
            // A multiplier of exactly 1 restores the baseline once and clears the state. Further
            // calls with 1 do nothing.
            if (multiplier == 1f) {
                if (boostedCapabilities != null) {
                    speed.setFloat(capabilities, baseline);
                    owner = boostedCapabilities = null;
                }
                return;
            }
            // The baseline is captured only on the first boost of an object, so values never
            // compound. With a baseline of 0.05, multiplier 2 gives 0.1, and a later 3 gives 0.15,
            // not 0.3.
            if (boostedCapabilities == null) {
                baseline = speed.getFloat(capabilities);
                owner = player;
                boostedCapabilities = capabilities;
            }
            // The clamp keeps zero or negative multipliers from stopping or reversing flight; a
            // multiplier of 0 gives baseline times 0.01.
            speed.setFloat(capabilities, baseline * Math.max(0.01f, multiplier));
        }
    }

    private boolean setKeyPressed(Field keyBindField, boolean pressed) {
        // Reports false both when keybinds are unavailable and when the key was simply not
        // pressed; the two cases look the same.
        if (!features.contains(Feature.KEYBINDS) || keyBindField == null) return false;
        Object gameSettings = get(settings, minecraft);
        try {
            Object keyBinding = keyBindField.get(gameSettings);
            if (keyBinding == null) return false;
            // The pressed flag is overwritten directly, with no key event, and the old value is
            // returned for restoring.
            boolean previous = keyPressedField.getBoolean(keyBinding);
            keyPressedField.setBoolean(keyBinding, pressed);
            return previous;
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private boolean isFlying(Object entity) {
        // Any access problem reads as not flying, so playerState never throws because of the
        // flight group.
        if (!features.contains(Feature.FLIGHT)) return false;
        try {
            Object capabilities = capabilitiesField.get(entity);
            return capabilities != null && flyingField.getBoolean(capabilities);
        } catch (IllegalAccessException error) {
            return false;
        }
    }

    /** Name of the biome at the player's position, or null. */
    private String biomeName(Object clientWorld, Object entity) {
        // Returns null whenever the biome group failed; a failed lookup is also swallowed and
        // returns null.
        if (getBiomeMethod == null) return null;
        try {
            // The entity's block position, from getPosition, is what getBiome takes.
            Object biome = getBiomeMethod.invoke(clientWorld, getPositionMethod.invoke(entity));
            return biome == null ? null : (String) biomeNameField.get(biome);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return null;
        }
    }

    /** Public field, or else the declared field made accessible. */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException notPublic) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }

    /** Logs that an optional capability is missing, with its cause. */
    private static void unavailable(String what, Throwable cause) {
        // Goes to standard output only; nothing else records which features failed.
        System.out.println("[Neutron] " + what + " unavailable: " + cause);
    }

    @Override
    public GameAccess.Controls registerControls(ControlKey... keys) {
        try {
            return new VanillaControls(get(settings, minecraft), mappings, keys);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(
                    "Could not register Neutron key bindings in Controls", error);
        }
    }

    public Object visualMinecraft() { return minecraft; }

    public Mappings visualMappings() { return mappings; }

    /**
     * The default family until textFamily(Supplier) replaces it.
     */
    private Supplier<String> textFamily = () -> "Neutron";
    private GameText nativeFont;
    private boolean nativeFontResolved;

    /** The game's own font, resolved once; null if it cannot be reached. */
    @Override
    public GameText gameText() {
        // The flag is set before the attempt, so a failed lookup is never retried and later calls
        // keep returning null.
        if (!nativeFontResolved) {
            nativeFontResolved = true;
            try {
                nativeFont = renderAccess.gameText();
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // no native font; null is returned
            }
        }
        return nativeFont;
    }

    /** Each call reads the current selection. */
    @Override
    public String textFamily() { return textFamily.get(); }

    @Override
    public void textFamily(Supplier<String> selection) { textFamily = selection; }

    public RenderAccess renderAccess() { return renderAccess; }
    public Class<?> hudRenderer() { return hudClass; }
    /**
     * Hands work to the game's own scheduling method; the cast assumes it returns a Future.
     */
    public Future<?> schedule(Runnable work) { return (Future<?>) invoke(scheduleTask, minecraft, work); }
    @Override public ReplayGameBridge replayBridge() { return replayBridge; }
    /**
     * Each call builds a new replay screen instance and shows it.
     */
    public void openReplayScreen() { invoke(displayScreen, minecraft, create(replayScreen)); }
    public boolean isCurrentReplayScreen(Object screen) {
        // Both conditions must hold: right class and the exact object the game currently shows, so
        // a stale instance of the replay class gives false.
        return replayScreen.getDeclaringClass().isInstance(screen) && screen == get(currentScreen, minecraft);
    }
    public boolean hasOpenScreen() { return get(currentScreen, minecraft) != null; }
    public boolean isCurrentClickGui(Object screen) {
        return screenConstructor.getDeclaringClass().isInstance(screen) && screen == get(currentScreen, minecraft);
    }

    /** Opens the click GUI unless it is already open. */
    @Override
    public void openClickGui() {
        // A second call while the GUI is open creates nothing.
        if (!isClickGuiOpen()) invoke(displayScreen, minecraft, create(screenConstructor));
    }

    public boolean openClickGuiFrom(Object parent) {
        // Refuses unless parent is the screen on display now, so a stale parent cannot be
        // recorded.
        if (parent == null || get(currentScreen, minecraft) != parent) return false;
        Object next = create(screenConstructor);
        invoke(displayScreen, minecraft, next);
        // Only remember the parent if the game actually shows the new screen.
        if (get(currentScreen, minecraft) != next) return false;
        settingsScreen = next;
        settingsParent = parent;
        return true;
    }

    /** Forgets the settings parent once the settings screen is removed. */
    public void screenRemoved(Object screen) {
        // Clears both fields together, so closeScreen never returns to a parent whose settings
        // screen has gone.
        if (screen == settingsScreen) settingsParent = settingsScreen = null;
    }

    @Override
    public void closeScreen() {
        Object current = get(currentScreen, minecraft);
        // Closing the settings screen shows its parent again. Any other screen is replaced by
        // null.
        invoke(displayScreen, minecraft, current == settingsScreen ? settingsParent : null);
    }

    /** True for the in-game pause menu. */
    public boolean isPauseMenu(Object screen) { return pauseMenu.isInstance(screen); }

    @Override
    public boolean isClickGuiOpen() {
        // isInstance(null) is false, so having no screen open reads as closed.
        return screenConstructor.getDeclaringClass().isInstance(get(currentScreen, minecraft));
    }
    @Override
    public boolean isInWorld() {
        // Both the world and the player must be present; either alone counts as out of world.
        return get(world, minecraft) != null && get(player, minecraft) != null;
    }

    @Override
    public int fps() { return (Integer) invoke(debugFps, null); }

    @Override
    public int guiScale() {
        // The scale factor is read from a resolution object built just for this call.
        return (Integer) invoke(scaleFactor, create(resolutionConstructor, minecraft));
    }

    /** The current scaled resolution. */
    @Override
    public int[] scaledSize() {
        // One resolution object serves both reads, so width and height come from the same
        // snapshot.
        Object resolution = create(resolutionConstructor, minecraft);
        return new int[]{
                (Integer) invoke(scaledWidth, resolution),
                (Integer) invoke(scaledHeight, resolution)};
    }

    /** Display dimensions. */
    @Override
    public int[] framebufferSize() {
        return new int[]{displayWidth(), displayHeight()};
    }

    /**
     * Field.get boxes the int, and the cast unboxes it.
     */
    public int displayWidth() { return (Integer) get(displayWidth, minecraft); }
    public int displayHeight() { return (Integer) get(displayHeight, minecraft); }

    @Override
    public String playerName() {
        Object localPlayer = get(player, minecraft);
        // null out of world, checked before the name method is called.
        if (localPlayer == null || get(world, minecraft) == null) return null;
        return (String) invoke(playerName, localPlayer);
    }

    /** Sets the gamma setting. Returns the previous value. */
    @Override
    public float setGamma(float value) {
        // Writes straight to the settings field and returns the old value, so the caller can
        // restore it.
        Object gameSettings = get(settings, minecraft);
        try {
            float previous = gamma.getFloat(gameSettings);
            gamma.setFloat(gameSettings, value);
            return previous;
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private static final ItemState[] NO_ARMOR = new ItemState[0];

    /**
     * null when resolveSaturation failed; callers of saturationAccess must handle that.
     */
    private final SaturationAccess saturationAccess;

    private SaturationAccess resolveSaturation(Mappings mappings, ClassLoader loader) {
        try {
            // The supplier reads the player field on each use, so the accessor follows later world
            // changes.
            return new SaturationAccess(loader, mappings, () -> get(player, minecraft));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("saturation", missing);
            return null;
        }
    }

    @Override
    public SaturationAccess saturationAccess() { return saturationAccess; }

    /**
     * Wraps the checked IllegalAccessException so callers need no throws clause.
     */
    static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A failure inside the called method is unwrapped and rethrown through propagate, so callers
     * see the original runtime exception.
     */
    static Object invoke(Method method, Object owner, Object... args) {
        try {
            return method.invoke(owner, args);
        } catch (InvocationTargetException error) {
            throw propagate(error.getCause());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Same unwrapping as invoke; any other reflective failure, such as an abstract class, becomes
     * IllegalStateException.
     */
    private static Object create(Constructor<?> constructor, Object... args) {
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException error) {
            throw propagate(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A RuntimeException is returned for the caller to throw, an Error is thrown here directly,
     * and a checked cause is wrapped; for example, an IOException becomes IllegalStateException
     * with that cause.
     */
    private static RuntimeException propagate(Throwable cause) {
        if (cause instanceof RuntimeException) return (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        return new IllegalStateException(cause);
    }

    private ItemCounterInventory itemCounterInventory;
    private boolean itemCounterInventoryResolved;

    @Override
    public ItemCounterInventory itemCounterInventory() {
        // Built at most once; a failure is logged once and then null is returned on every call.
        if (!itemCounterInventoryResolved) {
            itemCounterInventoryResolved = true;
            try {
                // The class that declares the player field stands in for the game class, and
                // Mappings.detect derives the mappings again from it.
                Class<?> minecraftClass = player.getDeclaringClass();
                itemCounterInventory = new ItemCounterInventory(
                        minecraft, minecraftClass, Mappings.detect(minecraftClass));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
                unavailable("Item Counter / Potion Counter", missing);
            }
        }
        return itemCounterInventory;
    }

    @Override
    public ItemTrackerInventory itemTrackerInventory() {
        // The tracker needs the counter and, unlike the counter, is rebuilt on each call.
        ItemCounterInventory counter = itemCounterInventory();
        if (counter == null) return null;
        try {
            Class<?> minecraftClass = player.getDeclaringClass();
            return new ItemTrackerInventory(minecraft, minecraftClass,
                    Mappings.detect(minecraftClass), counter);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Item Tracker", missing);
            return null;
        }
    }

    /** The game's data directory, or null if it cannot be read. */
    @Override
    public Path gameDirectory() {
        // A missing field or a null directory ends in the catch and returns null.
        Class<?> minecraftClass = player.getDeclaringClass();
        try {
            Field directory = minecraftClass.getField(Mappings.Member.DATA_DIRECTORY.in(
                    Mappings.detect(minecraftClass)));
            File gameDirectory = (File) directory.get(minecraft);
            return gameDirectory.toPath();
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return null;
        }
    }

    @Override
    public RenderAccess.Playtime playtimeAccess() {
        try { return renderAccess.new Playtime(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Playtime server tracking", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.DayCounter dayCounterAccess() {
        try { return renderAccess.new DayCounter(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Day Counter", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.PackDisplay packDisplay() {
        try { return renderAccess.new PackDisplay(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Pack Display", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.Waila waila() {
        try { return renderAccess.new Waila(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("WAILA", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.LocatorBar locatorBar() {
        try { return renderAccess.new LocatorBar(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Locator Bar", missing);
            return null;
        }
    }

    @Override
    public Consumer<String> chatSender() {
        try {
            RenderAccess.ChatSender sender = renderAccess.new ChatSender();
            // The lambda closes over one sender, so every string goes through the same resolved
            // members.
            return text -> sender.send(text);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Auto Text Hotkey", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.HorseStats horseStats() {
        try { return renderAccess.new HorseStats(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Horse Stats", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.Bedwars bedwarsAccess() {
        // The callback reports later chat-side failures; only a construction failure returns null.
        try { return renderAccess.new Bedwars(cause -> unavailable("Hypixel Bedwars chat", cause)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Hypixel Bedwars sidebar", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.FastUse fastUse() {
        try { return renderAccess.new FastUse(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Fast Use", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.Momentum momentumAccess() {
        try { return renderAccess.new Momentum(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Momentum", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.Quickplay quickplayAccess() {
        try { return renderAccess.new Quickplay(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("Quickplay", missing);
            return null;
        }
    }

    @Override
    public RenderAccess.ViewAngles viewAngles() {
        // Like the others, a null result means the view-angle members could not be resolved.
        try { return renderAccess.new ViewAngles(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            unavailable("View Angles", missing);
            return null;
        }
    }
}
