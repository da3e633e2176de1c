/*
 * Stand-in for the game: a living entity with health and active potion effects.
 */
package net.minecraft.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    private final Map<Integer, PotionEffect> activePotionsMap = new LinkedHashMap<>();
    private float health = 20F;
    /** Ticks left of the red flash after a hit, from maxHurtTime down. */
    public int hurtTime;
    public int maxHurtTime;

    protected EntityLivingBase(World world) {
        super(world);
    }

    public Collection<PotionEffect> getActivePotionEffects() { return activePotionsMap.values(); }

    public void addPotionEffect(PotionEffect effect) { activePotionsMap.put(effect.getPotionID(), effect); }

    public float getHealth() { return health; }

    public float getMaxHealth() { return 20F; }

    public void setHealth(float health) { this.health = Math.max(0F, Math.min(getMaxHealth(), health)); }

    /** A hit as the server reports it: the entity flashes red for ten ticks. */
    public void performHurtAnimation() {
        hurtTime = maxHurtTime = 10;
    }

    /** The item in the hand, or null. */
    public ItemStack getHeldItem() { return null; }

    public boolean isChild() { return false; }

    @Override
    public void onUpdate() {
        super.onUpdate();
        if (hurtTime > 0) --hurtTime;
        // Effects run out tick by tick.
        for (Iterator<PotionEffect> it = activePotionsMap.values().iterator(); it.hasNext(); ) {
            if (!it.next().onUpdate()) it.remove();
        }
        onLivingUpdate();
    }

    public void onLivingUpdate() {
    }
}
