/*
 * Defines what the module layer can ask of the running game: plain queries for screen, player,
 * network and window state, and setters for sprint, sneak, gamma and flight. It also offers
 * optional per-mod accessors, each of which defaults to null or a no-op, so callers must
 * null-check them and an adapter overrides only what its client can serve. The abstract methods
 * form the required surface. supports(Feature) tells the registry which feature-gated modules to
 * build at all.
 */
package neutron.core.game;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.core.module.mods.itemtracker.ItemTrackerInventory;
import neutron.core.module.mods.saturation.SaturationAccess;
import neutron.core.replay.spi.GameBridge;
import neutron.spi.GameText;

/**
 * Everything the client-agnostic UI needs from the running game, expressed
 * without Minecraft's own types. Adapters implement this per game version, so
 * neither the UI nor the module manager touches the game directly.
 */
public interface GameAccess {
    /**
     * Null by default, so callers must handle an adapter that supplies no text service.
     */
    default GameText gameText() {
        return null;
    }

    /**
     * Fixed default name; it is not linked to the textFamily(Supplier) overload, which ignores its
     * argument unless overridden.
     */
    default String textFamily() {
        return "Neutron";
    }

    /** Installs the supplier of the selected text family; ignored by default. */
    default void textFamily(Supplier<String> selection) {
    }
    /** Keyboard observations for a set of control keys, removed through {@link #remove()}. */
    interface Controls {
        boolean sync();
        boolean consumePress(ControlKey key);
        void remove();
    }

    /**
     * Null by default, so a caller must treat a missing Controls handle as no keyboard support
     * rather than as an empty set of presses.
     */
    default Controls registerControls(ControlKey... keys) { return null; }

    /** Opens the host ClickGUI screen. */
    void openClickGui();

    /** Closes the currently open screen. */
    void closeScreen();

    /** True while the host ClickGUI screen is open. */
    boolean isClickGuiOpen();

    /** True once a world has been entered. */
    boolean isInWorld();

    /** Current frames-per-second. */
    int fps();

    /** The configured GUI scale for this session. */
    int guiScale();

    /**
     * The (width, height) in scaled GUI pixels that the host's own HUD renders
     * into, which is what mods read to position overlays.
     */
    int[] scaledSize();

    /**
     * The (width, height) in real window pixels of the framebuffer. Scaled
     * overlays must not use it as a GUI coordinate space.
     */
    int[] framebufferSize();

    /** The local player's username. */
    String playerName();

    /** Sets display gamma and returns the host value now in effect. */
    float setGamma(float gamma);

    /**
     * Whether this client and access implementation supports {@code feature}.
     * Modules that need a missing feature are not registered.
     */
    boolean supports(GameAccess.Feature feature);

    /** Whether any game screen is open. */
    boolean isScreenOpen();

    /** A snapshot of the player's state. */
    PlayerState playerState();

    /** Worn armour items. */
    ItemState[] armor();

    /** Active potion effects. */
    List<PotionState> potions();

    /** Starts sampling the server ping; does nothing by default. */
    default void updateServerPing() {
    }
    /** Stops sampling the server ping; does nothing by default. */
    default void stopServerPing() {
    }
    /** Latest sampled ping. */
    int ping();

    /** Connected server address. */
    String serverAddress();

    /** True when connected to an integrated singleplayer server. */
    boolean isSingleplayer();

    /** Holds or releases the sprint key; returns whether the action was performed. */
    boolean setSprintPressed(boolean pressed);

    /** The same as setSprintPressed, only for sneak. */
    boolean setSneakPressed(boolean pressed);

    /** Scales the flight speed by {@code multiplier}. */
    void setFlySpeedMultiplier(float multiplier);

    /** Game primitives used by the replay module, or null when unavailable. */
    default GameBridge replayBridge() { return null; }

    /**
     * This and the two inventory accessors below default to null, so every user must check for
     * null before reading from them.
     */
    default SaturationAccess saturationAccess() { return null; }

    default ItemCounterInventory itemCounterInventory() { return null; }

    default ItemTrackerInventory itemTrackerInventory() { return null; }

    /** The active game directory, or null when unknown. */
    default Path gameDirectory() {
        // A null here also makes radioUrlFile return null.
        return null;
    }

    /** The radio stream URL file under the Neutron game directory, or null without a game directory. */
    default Path radioUrlFile() {
        // Resolved again on every call from the current game directory, two levels below it; no
        // file is created or checked for existence.
        Path root = gameDirectory();
        return root == null ? null : root.resolve("neutron").resolve("radio-url.txt");
    }

    /** Playtime data for PlaytimeModule. */
    default RenderAccess.Playtime playtimeAccess() { return null; }

    /**
     * Like the other RenderAccess accessors here, null means the adapter provides no data for that
     * HUD element.
     */
    default RenderAccess.DayCounter dayCounterAccess() { return null; }

    default RenderAccess.PackDisplay packDisplay() { return null; }

    default RenderAccess.Waila waila() { return null; }

    default RenderAccess.LocatorBar locatorBar() { return null; }

    /** Sends a chat message to the current server. */
    default Consumer<String> chatSender() { return null; }

    /** Ridden-animal statistics. */
    default RenderAccess.HorseStats horseStats() { return null; }

    default RenderAccess.Bedwars bedwarsAccess() { return null; }

    default RenderAccess.FastUse fastUse() { return null; }

    default RenderAccess.Momentum momentumAccess() { return null; }

    default RenderAccess.Quickplay quickplayAccess() { return null; }

    default RenderAccess.ViewAngles viewAngles() { return null; }

    /**
     * Capabilities probed through supports; the registry checks them while building modules, and a
     * missing one keeps the gated modules out of the session.
     */
    public enum Feature {
        PLAYER_STATE,
        KEYBINDS,
        FLIGHT,
        ARMOR,
        POTIONS,
        PING,
        SERVER_ADDRESS
    }
}
