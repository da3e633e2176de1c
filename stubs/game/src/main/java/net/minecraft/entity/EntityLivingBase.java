/*
 * Stand-in for the game: a living entity with health and active potion effects.
 */
package net.minecraft.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.potion.PotionEffect;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    private final Map<Integer, PotionEffect> activePotionsMap = new LinkedHashMap<>();
    private float health = 20F;

    protected EntityLivingBase(World world) {
        super(world);
    }

    public Collection<PotionEffect> getActivePotionEffects() { return activePotionsMap.values(); }

    public void addPotionEffect(PotionEffect effect) { activePotionsMap.put(effect.getPotionID(), effect); }

    public float getHealth() { return health; }

    public float getMaxHealth() { return 20F; }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Effects run out tick by tick.
        for (Iterator<PotionEffect> it = activePotionsMap.values().iterator(); it.hasNext(); ) {
            if (!it.next().onUpdate()) it.remove();
        }
        onLivingUpdate();
    }

    public void onLivingUpdate() {
    }
}
