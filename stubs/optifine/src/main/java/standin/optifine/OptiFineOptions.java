/*
 * Stand-in for OptiFine, not part of the game: the options OptiFine adds to the game's
 * GameSettings, which Patcher copies into it. They live in optionsof.txt in the game folder, one
 * "name:value" a line. Quality options take OptiFine's values (1 Fast, 2 Fancy, 3 Off); the
 * stand-in starts with all of them off. OptiFine's zoom key joins the key bindings.
 */
package standin.optifine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import org.lwjgl.input.Keyboard;

public class OptiFineOptions extends GameSettings {
    public int ofConnectedTextures;
    public int ofDynamicLights;
    public boolean ofCustomColors;
    public int ofBetterGrass;
    public boolean ofBetterSnow;
    public boolean ofNaturalTextures;
    public int ofClouds;
    public boolean ofAlternateBlocks;
    /** OptiFine's own zoom key (C), among the key bindings. */
    public KeyBinding ofKeyBindZoom;

    private OptiFineOptions(File gameDir) {
        super(gameDir);
    }

    /** OptiFine's defaults, then the values optionsof.txt holds. */
    public void loadOfOptions() {
        if (ofKeyBindZoom == null) {
            ofKeyBindZoom = new KeyBinding("of.key.zoom", Keyboard.KEY_C, "key.categories.misc");
            keyBindings = Arrays.copyOf(keyBindings, keyBindings.length + 1);
            keyBindings[keyBindings.length - 1] = ofKeyBindZoom;
        }
        ofConnectedTextures = 3;
        ofDynamicLights = 3;
        ofCustomColors = false;
        ofBetterGrass = 3;
        ofBetterSnow = false;
        ofNaturalTextures = false;
        ofClouds = 3;
        ofAlternateBlocks = false;
        File file = new File(Minecraft.getMinecraft().mcDataDir, "optionsof.txt");
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("of") || colon < 0) continue;
                Field field = getClass().getField(line.substring(0, colon));
                String value = line.substring(colon + 1);
                if (field.getType() == int.class) field.setInt(this, Integer.parseInt(value));
                else field.setBoolean(this, value.equals("true"));
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException error) {
            System.out.println("Failed to load OptiFine options: " + error);
        }
    }

    /** Writes every OptiFine option to optionsof.txt. */
    public void saveOfOptions() {
        List<String> lines = new ArrayList<>();
        try {
            for (Field field : getClass().getFields()) {
                if (field.getName().startsWith("of") && field.getType().isPrimitive()) lines.add(field.getName() + ":" + field.get(this));
            }
            Files.write(new File(Minecraft.getMinecraft().mcDataDir, "optionsof.txt").toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException | ReflectiveOperationException error) {
            System.out.println("Failed to save OptiFine options: " + error);
        }
    }
}
