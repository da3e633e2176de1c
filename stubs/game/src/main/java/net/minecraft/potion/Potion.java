/*
 * Stand-in for the game: the potion effect kinds of Minecraft 1.8.9 by id (the ones the stand-in
 * knows; the `potion` command takes any id).
 */
package net.minecraft.potion;

public class Potion {
    public static final Potion[] potionTypes = new Potion[32];
    public static final Potion moveSpeed = new Potion(1, "potion.moveSpeed");
    public static final Potion moveSlowdown = new Potion(2, "potion.moveSlowdown");
    public static final Potion digSpeed = new Potion(3, "potion.digSpeed");
    public static final Potion damageBoost = new Potion(5, "potion.damageBoost");
    public static final Potion heal = new Potion(6, "potion.heal");
    public static final Potion harm = new Potion(7, "potion.harm");
    public static final Potion jump = new Potion(8, "potion.jump");
    public static final Potion regeneration = new Potion(10, "potion.regeneration");
    public static final Potion resistance = new Potion(11, "potion.resistance");
    public static final Potion fireResistance = new Potion(12, "potion.fireResistance");
    public static final Potion waterBreathing = new Potion(13, "potion.waterBreathing");
    public static final Potion invisibility = new Potion(14, "potion.invisibility");
    public static final Potion blindness = new Potion(15, "potion.blindness");
    public static final Potion nightVision = new Potion(16, "potion.nightVision");
    public static final Potion weakness = new Potion(18, "potion.weakness");
    public static final Potion poison = new Potion(19, "potion.poison");

    public final int id;
    private final String name;

    protected Potion(int id, String name) {
        this.id = id;
        this.name = name;
        potionTypes[id] = this;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    /** The colour of the potion's liquid and swirls: a plain hue of its own, by id. */
    public int getLiquidColor() { return java.awt.Color.HSBtoRGB(id * 0.17F, 0.7F, 0.9F) & 0xFFFFFF; }

    /** The average colour of the effects (each counted once per level), 0 for none. */
    public static int mixedColor(java.util.Collection<PotionEffect> effects) {
        int red = 0, green = 0, blue = 0, count = 0;
        for (PotionEffect effect : effects) {
            int id = effect.getPotionID();
            int color = id < 0 || id >= potionTypes.length || potionTypes[id] == null ? 0x808080 : potionTypes[id].getLiquidColor();
            for (int level = 0; level <= effect.getAmplifier(); level++, count++) {
                red += color >> 16 & 255;
                green += color >> 8 & 255;
                blue += color & 255;
            }
        }
        return count == 0 ? 0 : red / count << 16 | green / count << 8 | blue / count;
    }
}
