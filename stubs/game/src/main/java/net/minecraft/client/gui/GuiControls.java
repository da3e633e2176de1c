/*
 * Stand-in for the game: the Controls screen of Minecraft 1.8.9 (Options > Controls). It lists
 * every key binding of the options, grouped under its category heading, with the bound key on a
 * button; clicking that button and then pressing a key (or a mouse button) rebinds it, Escape
 * while choosing clears it. "Reset Keys" restores the defaults, "Done" saves the options. The
 * wheel scrolls the list.
 */
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiControls extends GuiScreen {
    /** Plain English names for the vanilla descriptions and categories; others show as written. */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        String[] pairs = {"key.forward", "Walk Forwards", "key.left", "Strafe Left", "key.back", "Walk Backwards",
                "key.right", "Strafe Right", "key.jump", "Jump", "key.sneak", "Sneak", "key.sprint", "Sprint",
                "key.inventory", "Inventory", "key.attack", "Attack/Destroy", "key.use", "Use Item/Place Block",
                "key.chat", "Open Chat", "key.playerlist", "List Players", "key.togglePerspective",
                "Toggle Perspective", "key.categories.movement", "Movement", "key.categories.inventory",
                "Inventory", "key.categories.gameplay", "Gameplay", "key.categories.multiplayer", "Multiplayer",
                "key.categories.misc", "Miscellaneous"};
        for (int i = 0; i < pairs.length; i += 2) NAMES.put(pairs[i], pairs[i + 1]);
    }
    private static final int ROW = 20;
    private final GuiScreen parentScreen;
    private final GameSettings options;
    /** The binding waiting for a key, or null. */
    public KeyBinding buttonId;
    private int scroll;

    public GuiControls(GuiScreen parent, GameSettings settings) {
        this.parentScreen = parent;
        this.options = settings;
    }

    @Override
    public void initGui() {
        buttonList.add(new GuiButton(200, width / 2 + 5, height - 29, 150, 20, "Done"));
        // The game's Controls screen also has Invert Mouse, Sensitivity and Touchscreen Mode
        // buttons above the list. This stub adds only these two buttons.
        buttonList.add(new GuiButton(201, width / 2 - 155, height - 29, 150, 20, "Reset Keys"));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 200) {
            options.saveOptions();
            mc.displayGuiScreen(parentScreen);
        } else if (button.id == 201) {
            for (KeyBinding binding : options.keyBindings) binding.setKeyCode(binding.getKeyCodeDefault());
            KeyBinding.resetKeyBindingArrayAndHash();
        }
    }

    /** The rows of the list: a category name (String) before its bindings (KeyBinding). */
    private List<Object> rows() {
        KeyBinding[] bindings = options.keyBindings.clone();
        Arrays.sort(bindings);
        List<Object> rows = new ArrayList<>();
        String category = null;
        for (KeyBinding binding : bindings) {
            if (!binding.getKeyCategory().equals(category)) {
                category = binding.getKeyCategory();
                rows.add(category);
            }
            rows.add(binding);
        }
        return rows;
    }

    private int listTop() { return 63; }

    private int listBottom() { return height - 32; }

    @Override
    public void handleMouseInput() throws IOException {
        super.handleMouseInput();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            int most = Math.max(0, rows().size() * ROW - (listBottom() - listTop()));
            scroll = Math.max(0, Math.min(most, scroll - Integer.signum(wheel) * ROW));
        }
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (buttonId != null) {
            // Only the binding changes here, and the options are saved only by Done. The game sets
            // the binding through the options, which also saves them at once; the same holds for
            // the key path below.
            buttonId.setKeyCode(mouseButton - 100);
            buttonId = null;
            KeyBinding.resetKeyBindingArrayAndHash();
            return;
        }
        if (mouseButton == 0 && mouseY >= listTop() && mouseY < listBottom()
                && mouseX >= width / 2 + 5 && mouseX < width / 2 + 80) {
            List<Object> rows = rows();
            int index = (mouseY - listTop() + scroll) / ROW;
            if (index < rows.size() && rows.get(index) instanceof KeyBinding) {
                buttonId = (KeyBinding) rows.get(index);
                return;
            }
        }
        super.mouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        if (buttonId != null) {
            // Escape clears the binding and a key code rebinds it, as in the game. Here a key with
            // neither code nor character is bound as 256, where the game leaves the binding as it
            // was.
            buttonId.setKeyCode(keyCode == Keyboard.KEY_ESCAPE ? 0 : keyCode != 0 ? keyCode : typedChar + 256);
            buttonId = null;
            KeyBinding.resetKeyBindingArrayAndHash();
        } else {
            super.keyTyped(typedChar, keyCode);
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Controls", width / 2, 8, 0xFFFFFF);
        List<Object> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            int y = listTop() + i * ROW - scroll;
            if (y < listTop() || y + ROW > listBottom()) continue;
            Object row = rows.get(i);
            if (row instanceof String) {
                drawCenteredString(fontRendererObj, name((String) row), width / 2, y + 6, 0xFFFFFF);
                continue;
            }
            KeyBinding binding = (KeyBinding) row;
            fontRendererObj.drawString(name(binding.getKeyDescription()), width / 2 - 155, y + 6, 0xFFFFFF);
            boolean clash = false;
            for (KeyBinding other : options.keyBindings) {
                clash |= other != binding && other.getKeyCode() != 0 && other.getKeyCode() == binding.getKeyCode();
            }
            String key = GameSettings.getKeyDisplayString(binding.getKeyCode());
            if (binding == buttonId) key = "\u00a7f> \u00a7e" + key + "\u00a7f <";
            else if (clash) key = "\u00a7c" + key;
            GuiButton button = new GuiButton(-1, width / 2 + 5, y, 75, 20, key);
            button.drawButton(mc, mouseX, mouseY);
        }
        super.drawScreen(mouseX, mouseY, partialTicks);
    }

    private static String name(String key) {
        return NAMES.getOrDefault(key, key);
    }
}
