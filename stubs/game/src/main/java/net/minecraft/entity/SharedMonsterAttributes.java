/*
 * Stand-in for the game: the attributes every living entity has.
 */
package net.minecraft.entity;

import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.RangedAttribute;

/**
 * Lacks the game's followRange and knockbackResistance attributes.
 */
public final class SharedMonsterAttributes {
    public static final IAttribute maxHealth = new RangedAttribute("generic.maxHealth", 20.0, 0.0, 1024.0);
    public static final IAttribute movementSpeed = new RangedAttribute("generic.movementSpeed", 0.7, 0.0, 1024.0);
    public static final IAttribute attackDamage = new RangedAttribute("generic.attackDamage", 2.0, 0.0, 2048.0);

    private SharedMonsterAttributes() {
    }
}
