/*
 * Where a player's equipment comes from for first-person drawing: given the local player and a
 * player, the wardrobe that dresses that player, or null when none does.
 */
package neutron.core.cosmetics;

/** Finds the equipment of a player. */
interface CosmeticsProvider {
    CosmeticsModule equipment(Object local, Object player);
}
