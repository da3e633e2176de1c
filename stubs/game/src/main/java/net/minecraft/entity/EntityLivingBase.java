/*
 * Stand-in for the game: a living entity with health and active potion effects.
 */
package net.minecraft.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;

import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    private final Map<Integer, PotionEffect> activePotionsMap = new LinkedHashMap<>();
    private float health = 20F;
    private final Map<IAttribute, IAttributeInstance> attributes = new LinkedHashMap<>();
    /** Ticks left of the red flash after a hit, from maxHurtTime down. */
    public int hurtTime;
    public int maxHurtTime;
    /** Ticks since health reached 0. */
    public int deathTime;

    /** Modifier of the speed effect on movement speed, as the game's. */
    private static final UUID SPEED_MODIFIER = UUID.fromString("91AEAA56-376B-4498-935B-2F7F68070635");
    private static final UUID SLOWNESS_MODIFIER = UUID.fromString("7107DE5E-7CE8-4030-940E-514C1F160890");

    protected EntityLivingBase(World world) {
        super(world);
        attributes.put(SharedMonsterAttributes.maxHealth, new ModifiableAttributeInstance(SharedMonsterAttributes.maxHealth));
        attributes.put(SharedMonsterAttributes.movementSpeed, new ModifiableAttributeInstance(SharedMonsterAttributes.movementSpeed));
        getEntityAttribute(SharedMonsterAttributes.movementSpeed).setBaseValue(0.25);
        dataWatcher.addObject(6, health);
        dataWatcher.addObject(7, 0);
    }

    public IAttributeInstance getEntityAttribute(IAttribute attribute) { return attributes.get(attribute); }

    /** Applies the speed and slowness effects to the movement speed, or takes them off. */
    private void updatePotionModifiers() {
        IAttributeInstance speed = getEntityAttribute(SharedMonsterAttributes.movementSpeed);
        for (UUID id : new UUID[]{SPEED_MODIFIER, SLOWNESS_MODIFIER}) {
            AttributeModifier old = speed.getModifier(id);
            if (old != null) speed.removeModifier(old);
        }
        PotionEffect fast = activePotionsMap.get(1);
        if (fast != null) speed.applyModifier(new AttributeModifier(SPEED_MODIFIER, "potion.moveSpeed", 0.2 * (fast.getAmplifier() + 1), 2));
        PotionEffect slow = activePotionsMap.get(2);
        if (slow != null) speed.applyModifier(new AttributeModifier(SLOWNESS_MODIFIER, "potion.moveSlowdown", -0.15 * (slow.getAmplifier() + 1), 2));
    }

    public Collection<PotionEffect> getActivePotionEffects() { return activePotionsMap.values(); }

    public void addPotionEffect(PotionEffect effect) { activePotionsMap.put(effect.getPotionID(), effect); }

    public boolean isPotionActive(Potion potion) { return activePotionsMap.containsKey(potion.id); }

    public boolean isPotionActive(int potionId) { return activePotionsMap.containsKey(potionId); }

    /** Whether nothing solid lies between this entity's eyes and the other's. */
    public boolean canEntityBeSeen(Entity entity) {
        return worldObj.rayTraceBlocks(getPositionEyes(1F), entity.getPositionEyes(1F)) == null;
    }

    public float getHealth() { return health; }

    public float getMaxHealth() { return (float) getEntityAttribute(SharedMonsterAttributes.maxHealth).getAttributeValue(); }

    public void setHealth(float health) {
        this.health = Math.max(0F, Math.min(getMaxHealth(), health));
        dataWatcher.updateObject(6, this.health);
    }

    /** Health arrives from the server as watched value 6. */
    @Override
    public void onDataWatcherUpdate(int dataID) {
        if (dataID == 6) this.health = Math.max(0F, Math.min(getMaxHealth(), dataWatcher.getWatchableObjectFloat(6)));
    }

    /** Extra hearts (absorption); the stand-in gives none. */
    public float getAbsorptionAmount() { return 0.0F; }

    /** A hit as the server reports it: the entity flashes red for ten ticks. */
    public void performHurtAnimation() {
        hurtTime = maxHurtTime = 10;
        if (worldObj != null) worldObj.playSound(posX, posY, posZ, getHurtSound(), 1.0F, 1.0F);
    }

    /** A status the server sent for the entity: 2 is a hit, which flashes it red for ten ticks. */
    public void handleStatusUpdate(byte id) {
        if (id == 2) {
            hurtTime = maxHurtTime = 10;
            if (worldObj != null) worldObj.playSound(posX, posY, posZ, getHurtSound(), 1.0F, 1.0F);
        }
    }

    /** The sound event of a hit. */
    protected String getHurtSound() { return "game.neutral.hurt"; }

    /** The item in the hand, or null. */
    public ItemStack getHeldItem() { return null; }

    /** The armour worn in a slot (0 boots, 1 leggings, 2 chestplate, 3 helmet), or null. */
    public ItemStack getCurrentArmor(int slot) { return null; }

    public boolean isChild() { return false; }

    @Override
    public void onUpdate() {
        super.onUpdate();
        if (hurtTime > 0) --hurtTime;
        if (getHealth() <= 0F) ++deathTime;
        updatePotionEffects();
        updatePotionModifiers();
        onLivingUpdate();
    }

    public void onLivingUpdate() {
    }

    /**
     * Effects run out tick by tick; the mixed colour of those left is watched value 7, and while it
     * is set, swirls of that colour rise around the entity now and then.
     */
    protected void updatePotionEffects() {
        for (Iterator<PotionEffect> it = activePotionsMap.values().iterator(); it.hasNext(); ) {
            if (!it.next().onUpdate()) it.remove();
        }
        dataWatcher.updateObject(7, Potion.mixedColor(activePotionsMap.values()));
        int color = dataWatcher.getWatchableObjectInt(7);
        if (color > 0 && worldObj != null && ticksExisted % 2 == 0) {
            double angle = Math.random() * Math.PI * 2;
            worldObj.spawnParticle(15, posX + Math.cos(angle) * width / 2, posY + Math.random() * height,
                    posZ + Math.sin(angle) * width / 2, (color >> 16 & 255) / 255.0, (color >> 8 & 255) / 255.0, (color & 255) / 255.0);
        }
    }
}
