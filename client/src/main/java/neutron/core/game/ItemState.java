/*
 * One worn item as GameAccess.armor() reports it: display name, the damage it has taken and the
 * damage it can take. fraction() and remaining() turn those into what the armour HUD shows.
 */
package neutron.core.game;

/** An item's name and durability. */
public final class ItemState {
    public final String name;
    /** Damage taken so far; 0 for a new item. */
    public final int damage;
    /** Damage the item can take; 0 or less for items without durability. */
    public final int maxDamage;

    public ItemState(String name, int damage, int maxDamage) {
        this.name = name == null ? "" : name;
        this.damage = damage;
        this.maxDamage = maxDamage;
    }

    /** Uses left, never below 0; 0 for items without durability. */
    public int remaining() {
        return maxDamage <= 0 ? 0 : Math.max(0, maxDamage - damage);
    }

    /**
     * Share of durability left, from 1 for a new item to 0 for a broken one. Items without
     * durability count as whole (1), so they never show as worn.
     */
    public float fraction() {
        if (maxDamage <= 0) return 1f;
        return Math.max(0f, Math.min(1f, remaining() / (float) maxDamage));
    }
}
