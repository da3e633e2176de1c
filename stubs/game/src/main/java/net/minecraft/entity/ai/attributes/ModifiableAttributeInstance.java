/*
 * Stand-in for the game: an attribute value with its modifiers, computed as the game does:
 * base plus the additions (operation 0), plus base times each operation-1 amount, then times
 * (1 + amount) for each operation-2 modifier, clamped to the attribute's range.
 */
package net.minecraft.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ModifiableAttributeInstance implements IAttributeInstance {
    private final IAttribute genericAttribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public ModifiableAttributeInstance(IAttribute attribute) {
        this.genericAttribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    @Override
    public IAttribute getAttribute() { return genericAttribute; }

    @Override
    public double getBaseValue() { return baseValue; }

    @Override
    public void setBaseValue(double value) { this.baseValue = value; }

    @Override
    public AttributeModifier getModifier(UUID id) { return modifiers.get(id); }

    @Override
    public void applyModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getID())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.getID(), modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) { modifiers.remove(modifier.getID()); }

    @Override
    public double getAttributeValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) if (modifier.getOperation() == 0) value += modifier.getAmount();
        double result = value;
        for (AttributeModifier modifier : modifiers.values()) if (modifier.getOperation() == 1) result += value * modifier.getAmount();
        for (AttributeModifier modifier : modifiers.values()) if (modifier.getOperation() == 2) result *= 1.0 + modifier.getAmount();
        return genericAttribute.clampValue(result);
    }
}
