/*
 * Stand-in for the game: a kind of entity attribute (max health, movement speed, ...).
 */
package net.minecraft.entity.ai.attributes;

public interface IAttribute {
    String getAttributeUnlocalizedName();

    double getDefaultValue();

    /** The value brought within the attribute's range. */
    double clampValue(double value);
}
