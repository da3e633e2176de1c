/*
 * Stand-in for the game: a piece of armour (helmet, chestplate, leggings or boots) of a material,
 * worn in its armour slot and drawn over the body by the armour layer in the material's texture.
 */
package net.minecraft.item;

public class ItemArmor extends Item {
    /** 0 helmet, 1 chestplate, 2 leggings, 3 boots. */
    public final int armorType;
    private final ArmorMaterial material;

    public ItemArmor(String name, int maxDamage, ArmorMaterial material, int armorType) {
        super(name, maxDamage);
        this.material = material;
        this.armorType = armorType;
        this.maxStackSize = 1;
    }

    public ArmorMaterial getArmorMaterial() { return material; }

    public enum ArmorMaterial {
        LEATHER("leather", 0x8B5A2B), CHAIN("chainmail", 0x8C8C8C), IRON("iron", 0xC8C8C8), GOLD("gold", 0xE8C83C),
        DIAMOND("diamond", 0x40D8D0);

        private final String name;
        private final int color;

        ArmorMaterial(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public String getName() { return name; }

        /** The plain colour of the stand-in's texture of this material. */
        public int getColor() { return color; }

        /** The material an item name speaks of (diamond, gold, chain, leather), else iron. */
        public static ArmorMaterial named(String itemName) {
            String name = itemName.toLowerCase(java.util.Locale.ROOT);
            for (ArmorMaterial material : values()) {
                if (name.contains(material.name.substring(0, 4))) return material;
            }
            return IRON;
        }
    }
}
