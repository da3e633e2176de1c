/*
 * Maps feature names and categories to single-character glyph strings in the icon font, and builds
 * the character set the icon font tiers are created with. Both maps are written only in the static
 * initializer, so their contents are fixed once the class has loaded. glyph() prefers the exact
 * feature name and falls back to the category glyph. Renderer passes repertoire() to both icon
 * tiers when init() builds them, so a glyph returned by glyph() comes from the same set those
 * tiers were built with. Adding a feature or category entry here therefore adds its glyph to what
 * the icon tiers receive on the next init().
 */
package neutron.core.ui.render;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import neutron.core.module.Category;

/** Font Awesome solid glyph choices for every feature and category. */
public final class ModuleIcons {
    /**
     * Keyed by the exact, case-sensitive display name. Several names share one glyph, for example
     * Keystrokes and Auto Text Hotkey, which is fine since only keys must be unique. Repeating a
     * key in a later put would silently replace the earlier glyph.
     */
    private static final Map<String, String> modules = new HashMap<>();
    /**
     * EnumMap keyed by Category. get returns null for a null key or for any constant without an
     * entry here, and that null then becomes the result of glyph().
     */
    private static final Map<Category, String> categories = new EnumMap<>(Category.class);

    static {
        // Each value is one character escape in the Unicode private-use range; adding a line here
        // also adds that character to repertoire().
        modules.put("2D Items", "\uf5fd");
        modules.put("3D Skins", "\uf553");
        modules.put("Action Bar", "\uf7a4");
        modules.put("Armor Status", "\uf3ed");
        modules.put("Audio Subtitles", "\uf20a");
        modules.put("Auto Text Actions", "\uf4ad");
        modules.put("Auto Text Hotkey", "\uf11c");
        modules.put("Block Overlay", "\uf1b2");
        modules.put("Bossbar", "\uf21e");
        modules.put("CPS", "\uf8cc");
        modules.put("Chat", "\uf086");
        modules.put("Chunk Borders", "\uf84c");
        modules.put("Cosmetics", "\uf6e8");
        modules.put("Clock", "\uf017");
        modules.put("Color Saturation", "\uf043");
        modules.put("Combo", "\uf0c1");
        modules.put("Compass", "\uf14e");
        modules.put("Cooldowns", "\uf251");
        modules.put("Coordinates", "\uf601");
        modules.put("Custom Crosshair", "\uf05b");
        modules.put("Damage Tint", "\uf7a9");
        modules.put("Day Counter", "\uf783");
        modules.put("Emotes", "\uf118");
        modules.put("F3 Display", "\uf120");
        modules.put("Fast Use", "\uf25a");
        modules.put("FOV", "\uf065");
        modules.put("FPS", "\uf625");
        modules.put("Fog", "\uf75f");
        modules.put("Font", "\uf031");
        modules.put("Freelook", "\uf06e");
        modules.put("Fullbright", "\uf185");
        modules.put("GUI Scale", "\uf424");
        modules.put("Glint Colorizer", "\uf53f");
        modules.put("HUD", "\uf0db");
        modules.put("Height Limit", "\ue4c2");
        modules.put("Hit Color", "\uf1fc");
        modules.put("Hitboxes", "\uf5cb");
        modules.put("Horse Stats", "\uf6f0");
        modules.put("Hypixel Bedwars", "\uf236");
        modules.put("Hypixel Mod", "\uf091");
        modules.put("Hypixel Stats", "\ue0e3");
        modules.put("Inventory", "\uf187");
        modules.put("Item Counter", "\uf1b3");
        modules.put("Item Customizer", "\ue2ca");
        modules.put("Item Physics", "\uf5cd");
        modules.put("Item Tracker", "\uf468");
        modules.put("Keystrokes", "\uf11c");
        modules.put("Kill Sounds", "\uf54c");
        modules.put("Knockback Trainer", "\uf6de");
        modules.put("Light Overlay", "\uf0eb");
        modules.put("Locator Bar", "\uf124");
        modules.put("Markers", "\uf024");
        modules.put("Memory", "\uf538");
        modules.put("Menu Blur", "\uf042");
        modules.put("Menu Style", "\uf5aa");
        modules.put("Minimap", "\uf279");
        modules.put("Mob Size", "\uf1b0");
        modules.put("Momentum", "\uf050");
        modules.put("Motion Blur", "\uf72e");
        modules.put("Mumble Link", "\uf130");
        modules.put("Target HUD", "\uf05b");
        modules.put("Health Indicator", "\uf004");
        modules.put("Nametag", "\uf02b");
        modules.put("Neutron Badges", "\uf559");
        modules.put("Nick Hider", "\uf21b");
        modules.put("No Hurt Cam", "\ue0d8");
        modules.put("Old Animations", "\uf008");
        modules.put("Overlay Mod", "\uf5fd");
        modules.put("Pack Display", "\uf49e");
        modules.put("Pack Organizer", "\uf802");
        modules.put("Particle Changer", "\uf72b");
        modules.put("Ping", "\uf012");
        modules.put("Playtime", "\uf252");
        modules.put("Potion Counter", "\uf492");
        modules.put("Potion Effects", "\uf0c3");
        modules.put("PvP Info", "\uf6de");
        modules.put("Quickplay", "\uf04b");
        modules.put("Senden", "\uf1d8");
        modules.put("Radio", "\uf8d7");
        modules.put("Raw Input", "\uf8cc");
        modules.put("Reach Display", "\uf545");
        modules.put("Replay Mod", "\ue131");
        modules.put("Replay Viewer", "\uf008");
        modules.put("Rewind", "\uf049");
        modules.put("Saturation", "\uf5d1");
        modules.put("Scoreboard", "\uf0cb");
        modules.put("Screenshot", "\uf030");
        modules.put("Scrollable Tooltips", "\uf70e");
        modules.put("Server Connections", "\uf6ff");
        modules.put("Text Field Calculator", "\uf1ec");
        modules.put("Server Address", "\uf233");
        modules.put("Shiny Pots", "\ue4f3");
        modules.put("Skyblock", "\ue52f");
        modules.put("Snaplook", "\uf21d");
        modules.put("Sound Changer", "\uf1de");
        modules.put("Stopwatch", "\uf2f2");
        modules.put("TNT Countdown", "\uf1e2");
        modules.put("Tab", "\uf03a");
        modules.put("Team View", "\ue533");
        modules.put("Tier Tagger", "\uf02c");
        modules.put("Time Changer", "\uf1da");
        modules.put("Titles", "\uf1dc");
        modules.put("Toggle Sprint", "\uf70c");
        modules.put("View Angles", "\uf546");
        modules.put("WAILA", "\uf05a");
        modules.put("Waypoints", "\uf276");
        modules.put("Weather Changer", "\uf743");
        modules.put("WorldEdit CUI", "\uf5ee");
        modules.put("Zoom", "\uf00e");
        modules.put("Dynamic Lights", "\uf0eb");
        modules.put("Connected Textures", "\uf12e");
        modules.put("Better Grass and Snow", "\uf6fc");
        modules.put("Natural Textures", "\uf06c");
        modules.put("Custom Colors", "\uf53f");
        modules.put("Texture Animations", "\uf87c");
        modules.put("Render Performance", "\uf624");
        modules.put("Render Details", "\uf1de");

        // Category fallbacks, used for any feature name missing from the map above; every feature
        // in a category without its own entry shares that category's glyph.
        categories.put(Category.COMBAT, "\uf3ed");
        categories.put(Category.MOVEMENT, "\uf70c");
        categories.put(Category.PLAYER, "\uf007");
        categories.put(Category.RENDER, "\uf06e");
        categories.put(Category.WORLD, "\uf57d");
        categories.put(Category.MISC, "\uf1de");
        categories.put(Category.HUD, "\uf0db");
    }

    /**
     * Holds only static lookups; the private constructor prevents instances.
     */
    private ModuleIcons() {}

    /**
     * Example: glyph("Zoom", anything) returns the Zoom entry whatever the category is, while an
     * unlisted name with Category.HUD returns the HUD glyph. The fallback is looked up on every
     * call even when the name matches, and null comes back when neither map has an entry, so
     * callers must handle null.
     */
    public static String glyph(String name, Category category) {
        return modules.getOrDefault(name, categories.get(category));
    }

    /**
     * Joins every module and category glyph plus two extra characters into one string. Duplicates
     * stay in, and HashMap iteration has no fixed order, so the result works only as a character
     * set, not an ordered list. Package-private because only Renderer reads it.
     */
    static String repertoire() {
        return String.join("", modules.values()) + String.join("", categories.values()) + "\uf005\uf013";
    }
}
