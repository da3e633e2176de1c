/*
 * Stand-in for the game: one entity's value of an attribute: a base value and its modifiers.
 */
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public interface IAttributeInstance {
    IAttribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    AttributeModifier getModifier(UUID id);

    void applyModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    double getAttributeValue();
}
