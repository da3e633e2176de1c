/*
 * Stand-in for the game: a player, with a name, an inventory and capabilities.
 */
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.FoodStats;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    public InventoryPlayer inventory = new InventoryPlayer(this);
    public PlayerCapabilities capabilities = new PlayerCapabilities();
    /** The distance walked (for the step phase of the view bobbing), now and a tick ago. */
    public float distanceWalkedModified;
    public float prevDistanceWalkedModified;
    /** How strongly walking sways the camera, now and a tick ago. */
    public float cameraYaw;
    public float prevCameraYaw;
    protected FoodStats foodStats = new FoodStats();
    private final String name;

    protected EntityPlayer(World world, String name) {
        super(world);
        this.name = name;
        this.entityUniqueID = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        getEntityAttribute(SharedMonsterAttributes.movementSpeed).setBaseValue(0.1);
    }

    /** The stack being used (a drawn bow) and the ticks of use left. */
    private ItemStack itemInUse;
    private int itemInUseCount;

    public ItemStack getItemInUse() { return itemInUse; }

    public int getItemInUseCount() { return itemInUseCount; }

    public boolean isUsingItem() { return itemInUse != null; }

    /** Ticks the item has been in use. */
    public int getItemInUseDuration() { return isUsingItem() ? itemInUse.getMaxItemUseDuration() - itemInUseCount : 0; }

    public void setItemInUse(ItemStack stack, int duration) {
        itemInUse = stack;
        itemInUseCount = duration;
    }

    /** The food is eaten, the potion drunk; a used-up stack leaves the hand. */
    protected void onItemUseFinish() {
        if (itemInUse.onItemUseFinish(worldObj, this).stackSize <= 0) inventory.mainInventory[inventory.currentItem] = null;
        stopUsingItem();
    }

    public void stopUsingItem() {
        itemInUse = null;
        itemInUseCount = 0;
    }

    @Override
    public void onUpdate() {
        // Use stops when the hand no longer holds the stack in use, or ends once its time ran out.
        if (itemInUse != null && inventory.getCurrentItem() != itemInUse) stopUsingItem();
        else if (itemInUse != null && --itemInUseCount <= 0) onItemUseFinish();
        prevCameraYaw = cameraYaw;
        prevDistanceWalkedModified = distanceWalkedModified;
        super.onUpdate();
        // The steps taken and how strongly they sway the camera: with the speed on the ground.
        float moved = (float) Math.sqrt((posX - prevPosX) * (posX - prevPosX) + (posZ - prevPosZ) * (posZ - prevPosZ));
        distanceWalkedModified += moved * 0.6F;
        cameraYaw += ((onGround ? Math.min(0.1F, moved) : 0F) - cameraYaw) * 0.4F;
    }

    @Override
    public String getName() { return name; }

    public boolean isSpectator() { return false; }

    public FoodStats getFoodStats() { return foodStats; }

    /**
     * A melee hit on the entity with the held item (a sword 7 damage for diamond, 6 for iron, else
     * 1), as the server applies it: the entity flashes red, is pushed back and dies at 0 health.
     */
    public void attackTargetEntityWithCurrentItem(net.minecraft.entity.Entity target) {
        if (!(target instanceof EntityLivingBase) || target.isDead) return;
        EntityLivingBase living = (EntityLivingBase) target;
        if (living.hurtTime > 0) return;
        ItemStack held = getHeldItem();
        float damage = 1.0F;
        if (held != null && held.getItem() == net.minecraft.item.Items.diamond_sword) damage = 7.0F;
        if (held != null && held.getItem() == net.minecraft.item.Items.iron_sword) damage = 6.0F;
        // Falling onto the target makes a critical hit; an enchanted (glinting) item adds its bonus.
        boolean critical = motionY < 0.0 && !onGround && ridingEntity == null;
        float enchantment = held != null && held.hasEffect() ? 1.0F : 0.0F;
        if (critical) damage *= 1.5F;
        damage += enchantment;
        living.setHealth(living.getHealth() - damage);
        living.performHurtAnimation();
        double yaw = Math.toRadians(rotationYaw);
        living.motionX = -Math.sin(yaw) * 0.4;
        living.motionZ = Math.cos(yaw) * 0.4;
        if (critical) this.onCriticalHit(target);
        if (enchantment > 0.0F) this.onEnchantmentCritical(target);
        if (living.getHealth() <= 0.0F && !(living instanceof EntityPlayer && worldObj == null)) living.setDead();
    }

    /** A critical hit on the entity; the client's player shows its sparks. */
    public void onCriticalHit(net.minecraft.entity.Entity target) {
    }

    /** An enchanted hit on the entity; the client's player shows its sparks. */
    public void onEnchantmentCritical(net.minecraft.entity.Entity target) {
    }

    @Override
    public ItemStack getHeldItem() { return inventory.getCurrentItem(); }

    @Override
    public ItemStack getCurrentArmor(int slot) { return inventory.armorInventory[slot]; }

    @Override
    protected String getHurtSound() { return "game.player.hurt"; }

    public Scoreboard getWorldScoreboard() { return worldObj.getScoreboard(); }

    /** The profile of an offline-mode player: the name and the id derived from it. */
    public GameProfile getGameProfile() { return new GameProfile(getUniqueID(), getName()); }

    /** The name as the player's team shows it (prefix and suffix around it). */
    @Override
    public net.minecraft.util.IChatComponent getDisplayName() {
        return new net.minecraft.util.ChatComponentText(
                net.minecraft.scoreboard.ScorePlayerTeam.formatPlayerName(getTeam(), getName()));
    }

    /** The player's scoreboard team, or null. */
    public Team getTeam() { return getWorldScoreboard().getPlayersTeam(getName()); }

    /** The stand-in has no beds. */
    public boolean isPlayerSleeping() { return false; }
}
