/*
 * Stand-in for the game: the options of Minecraft 1.8.9 that the stand-in uses, with the vanilla
 * key bindings and their default LWJGL key codes (mouse buttons as code - 100). saveOptions writes
 * the key codes to options.txt in the game folder and loadOptions reads them back.
 */
package net.minecraft.client.settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.audio.SoundCategory;

import org.lwjgl.input.Keyboard;

/**
 * Reads options.txt as key:value lines when the settings are built and writes them back in
 * saveOptions, and both methods then rebuild the key bindings' code table so that changed codes
 * take effect.
 */
public class GameSettings {
    public float mouseSensitivity = 0.5F;
    public float fovSetting = 70F;
    public float gammaSetting;
    public int guiScale;
    public int thirdPersonView;
    public boolean hideGUI;
    public boolean showDebugInfo;
    /** The debug camera, which the stand-in never turns on. */
    public boolean debugCamEnable;
    public boolean chatColours = true;
    public float chatScale = 1.0F;
    public float chatWidth = 1.0F;
    /** Whether entities cast a shadow on the ground under them. */
    public boolean entityShadows = true;
    /** Whether the held item's name shows above the hotbar. */
    public boolean heldItemTooltips = true;
    /** Whether the camera bobs while the player walks. */
    public boolean viewBobbing = true;
    /** The clouds: 0 none, 1 fast (flat), 2 fancy (with depth). */
    public int clouds = 2;
    /** Whether blocks with alternative models take one by their place. */
    public boolean allowBlockAlternatives = true;
    /** The names of the selected resource packs, bottom first. */
    public List<String> resourcePacks = new ArrayList<>();
    public KeyBinding keyBindForward = new KeyBinding("key.forward", Keyboard.KEY_W, "key.categories.movement");
    public KeyBinding keyBindLeft = new KeyBinding("key.left", Keyboard.KEY_A, "key.categories.movement");
    public KeyBinding keyBindBack = new KeyBinding("key.back", Keyboard.KEY_S, "key.categories.movement");
    public KeyBinding keyBindRight = new KeyBinding("key.right", Keyboard.KEY_D, "key.categories.movement");
    public KeyBinding keyBindJump = new KeyBinding("key.jump", Keyboard.KEY_SPACE, "key.categories.movement");
    public KeyBinding keyBindSneak = new KeyBinding("key.sneak", Keyboard.KEY_LSHIFT, "key.categories.movement");
    public KeyBinding keyBindSprint = new KeyBinding("key.sprint", Keyboard.KEY_LCONTROL, "key.categories.movement");
    public KeyBinding keyBindInventory = new KeyBinding("key.inventory", Keyboard.KEY_E, "key.categories.inventory");
    public KeyBinding keyBindAttack = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    public KeyBinding keyBindUseItem = new KeyBinding("key.use", -99, "key.categories.gameplay");
    public KeyBinding keyBindChat = new KeyBinding("key.chat", Keyboard.KEY_T, "key.categories.multiplayer");
    public KeyBinding keyBindPlayerList = new KeyBinding("key.playerlist", Keyboard.KEY_TAB, "key.categories.multiplayer");
    public KeyBinding keyBindTogglePerspective = new KeyBinding("key.togglePerspective", Keyboard.KEY_F5, "key.categories.misc");
    public KeyBinding[] keyBindings = {keyBindAttack, keyBindUseItem, keyBindForward, keyBindLeft, keyBindBack,
            keyBindRight, keyBindJump, keyBindSneak, keyBindSprint, keyBindInventory, keyBindChat, keyBindPlayerList,
            keyBindTogglePerspective};
    private final File optionsFile;
    /** The volume slider of each sound category, 0 to 1. */
    private final Map<SoundCategory, Float> soundLevels = new EnumMap<>(SoundCategory.class);

    public GameSettings(File gameDir) {
        this.optionsFile = new File(gameDir, "options.txt");
        loadOptions();
    }

    public void loadOptions() {
        if (!optionsFile.isFile()) return;
        // One unparsable value ends reading here and leaves later lines unread, unlike the game,
        // which skips only that line with a warning.
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon), value = line.substring(colon + 1);
                for (KeyBinding binding : keyBindings) {
                    if (key.equals("key_" + binding.getKeyDescription())) binding.setKeyCode(Integer.parseInt(value));
                }
                if (key.startsWith("soundCategory_") && SoundCategory.getCategory(key.substring(14)) != null) {
                    soundLevels.put(SoundCategory.getCategory(key.substring(14)), Float.parseFloat(value));
                }
                if (key.equals("gamma")) gammaSetting = Float.parseFloat(value);
                // The fov is read as plain degrees, unlike the game, which stores (fov - 70) / 40
                // and converts it back (0.0 there is 70 degrees).
                if (key.equals("fov")) fovSetting = Float.parseFloat(value);
                if (key.equals("guiScale")) guiScale = Integer.parseInt(value);
                if (key.equals("entityShadows")) entityShadows = value.equals("true");
                if (key.equals("heldItemTooltips")) heldItemTooltips = value.equals("true");
                if (key.equals("bobView")) viewBobbing = value.equals("true");
                if (key.equals("renderClouds")) clouds = value.equals("true") ? 2 : value.equals("fast") ? 1 : 0;
                if (key.equals("allowBlockAlternatives")) allowBlockAlternatives = value.equals("true");
                if (key.equals("resourcePacks")) {
                    resourcePacks = new ArrayList<>();
                    for (String name : value.replaceAll("^\\[|\\]$", "").split(",")) {
                        name = name.trim().replaceAll("^\"|\"$", "");
                        if (!name.isEmpty()) resourcePacks.add(name);
                    }
                }
            }
        } catch (IOException | RuntimeException error) {
            System.out.println("Failed to load options: " + error);
        }
        KeyBinding.resetKeyBindingArrayAndHash();
    }

    public void saveOptions() {
        List<String> lines = new ArrayList<>();
        lines.add("gamma:" + gammaSetting);
        // Writes the raw degrees, unlike the game's (fov - 70) / 40, so an options.txt written by
        // the game gives a wrong fov here.
        lines.add("fov:" + fovSetting);
        lines.add("guiScale:" + guiScale);
        lines.add("entityShadows:" + entityShadows);
        lines.add("heldItemTooltips:" + heldItemTooltips);
        lines.add("bobView:" + viewBobbing);
        lines.add("renderClouds:" + (clouds == 2 ? "true" : clouds == 1 ? "fast" : "false"));
        lines.add("allowBlockAlternatives:" + allowBlockAlternatives);
        StringBuilder packs = new StringBuilder();
        for (String name : resourcePacks) packs.append(packs.length() == 0 ? "" : ",").append('"').append(name).append('"');
        lines.add("resourcePacks:[" + packs + "]");
        for (SoundCategory category : SoundCategory.values()) {
            lines.add("soundCategory_" + category.getCategoryName() + ":" + getSoundLevel(category));
        }
        for (KeyBinding binding : keyBindings) lines.add("key_" + binding.getKeyDescription() + ":" + binding.getKeyCode());
        try {
            Files.createDirectories(optionsFile.toPath().getParent());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException error) {
            System.out.println("Failed to save options: " + error);
        }
        KeyBinding.resetKeyBindingArrayAndHash();
    }

    public float getSoundLevel(SoundCategory category) {
        return soundLevels.getOrDefault(category, 1.0F);
    }

    /** Sets a volume slider; the sound handler is told by the caller. */
    public void setSoundLevel(SoundCategory category, float volume) {
        soundLevels.put(category, volume);
    }

    /** A key code as the Controls screen shows it: mouse buttons (code - 100) as "Button n". */
    public static String getKeyDisplayString(int keyCode) {
        if (keyCode < 0) return "Button " + (keyCode + 101);
        String name = Keyboard.getKeyName(keyCode);
        return name == null ? "NONE" : name;
    }
}
