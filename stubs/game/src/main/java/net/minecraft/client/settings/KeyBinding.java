/*
 * Stand-in for the game: a key binding of Minecraft 1.8.9. Every binding made joins the static
 * list and its category joins the static category set; the game loop sets bindings down and up
 * by key code (mouse buttons are code - 100) through the code-to-binding table, which
 * resetKeyBindingArrayAndHash rebuilds after codes change.
 */
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyBinding implements Comparable<KeyBinding> {
    private static final List<KeyBinding> keybindArray = new ArrayList<>();
    private static final Map<Integer, KeyBinding> hash = new HashMap<>();
    private static final Set<String> keybindSet = new HashSet<>();
    private final String keyDescription;
    private final int keyCodeDefault;
    private final String keyCategory;
    private int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyDescription = description;
        this.keyCode = keyCode;
        this.keyCodeDefault = keyCode;
        this.keyCategory = category;
        keybindArray.add(this);
        hash.put(keyCode, this);
        keybindSet.add(category);
    }

    /** A press of the given code: counts one press for isPressed. */
    public static void onTick(int keyCode) {
        if (keyCode == 0) return;
        KeyBinding binding = hash.get(keyCode);
        if (binding != null) ++binding.pressTime;
    }

    public static void setKeyBindState(int keyCode, boolean pressed) {
        if (keyCode == 0) return;
        KeyBinding binding = hash.get(keyCode);
        if (binding != null) binding.pressed = pressed;
    }

    public static void unPressAllKeys() {
        for (KeyBinding binding : keybindArray) binding.unpressKey();
    }

    public static void resetKeyBindingArrayAndHash() {
        hash.clear();
        for (KeyBinding binding : keybindArray) hash.put(binding.keyCode, binding);
    }

    public static Set<String> getKeybinds() { return keybindSet; }

    public boolean isKeyDown() { return pressed; }

    public String getKeyCategory() { return keyCategory; }

    /** True once per counted press, consuming it. */
    public boolean isPressed() {
        if (pressTime == 0) return false;
        --pressTime;
        return true;
    }

    private void unpressKey() {
        pressTime = 0;
        pressed = false;
    }

    public String getKeyDescription() { return keyDescription; }

    public int getKeyCodeDefault() { return keyCodeDefault; }

    public int getKeyCode() { return keyCode; }

    public void setKeyCode(int keyCode) { this.keyCode = keyCode; }

    @Override
    public int compareTo(KeyBinding other) {
        int byCategory = keyCategory.compareTo(other.keyCategory);
        return byCategory != 0 ? byCategory : keyDescription.compareTo(other.keyDescription);
    }
}
