/*
 * Stand-in for the game: a change to an attribute: operation 0 adds the amount to the base, 1
 * adds base times amount, 2 multiplies the result by 1 + amount.
 */
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final int operation;

    public AttributeModifier(UUID id, String name, double amount, int operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getID() { return id; }

    public String getName() { return name; }

    public double getAmount() { return amount; }

    public int getOperation() { return operation; }
}
