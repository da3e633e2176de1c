/*
 * Stand-in for the game: an attribute with a default value and a range.
 */
package net.minecraft.entity.ai.attributes;

/**
 * Unlike the game's, takes no parent, and a bad range or default never throws.
 */
public class RangedAttribute implements IAttribute {
    private final String name;
    private final double defaultValue;
    private final double minimumValue;
    private final double maximumValue;

    public RangedAttribute(String name, double defaultValue, double minimum, double maximum) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.minimumValue = minimum;
        this.maximumValue = maximum;
    }

    @Override
    public String getAttributeUnlocalizedName() { return name; }

    @Override
    public double getDefaultValue() { return defaultValue; }

    @Override
    public double clampValue(double value) { return Math.max(minimumValue, Math.min(maximumValue, value)); }
}
