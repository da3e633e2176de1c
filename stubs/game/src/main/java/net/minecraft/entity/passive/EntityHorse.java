/*
 * Stand-in for the game: a horse, with its own health, speed and jump strength, picked at random
 * in the game's ranges when it is made.
 */
package net.minecraft.entity.passive;

import java.util.Random;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.world.World;

public class EntityHorse extends EntityLiving implements IAnimals {
    private final double jumpStrength;

    public EntityHorse(World world) {
        super(world);
        width = 1.4F;
        height = 1.6F;
        Random random = new Random();
        getEntityAttribute(SharedMonsterAttributes.maxHealth).setBaseValue(15.0 + random.nextInt(8) + random.nextInt(9));
        setHealth(getMaxHealth());
        getEntityAttribute(SharedMonsterAttributes.movementSpeed)
                .setBaseValue((0.45 + random.nextDouble() * 0.3 + random.nextDouble() * 0.3 + random.nextDouble() * 0.3) * 0.25);
        jumpStrength = 0.4 + random.nextDouble() * 0.2 + random.nextDouble() * 0.2 + random.nextDouble() * 0.2;
    }

    public double getHorseJumpStrength() { return jumpStrength; }

    @Override
    public String getName() { return hasCustomName() ? getCustomNameTag() : "Horse"; }
}
