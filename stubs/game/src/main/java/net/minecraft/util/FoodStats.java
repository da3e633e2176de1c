/*
 * Stand-in for the game: the player's hunger: food level (0-20) and saturation, which eating
 * raises (addStats) and sprinting, jumping and time wear down (addExhaustion).
 */
package net.minecraft.util;

public class FoodStats {
    private int foodLevel = 20;
    private float foodSaturationLevel = 5.0F;
    private float foodExhaustionLevel;

    public void addStats(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        foodSaturationLevel = Math.min(foodSaturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    /** Each 4 of exhaustion takes one saturation point, or one food point once saturation is gone. */
    public void addExhaustion(float exhaustion) {
        foodExhaustionLevel = Math.min(foodExhaustionLevel + exhaustion, 40.0F);
        while (foodExhaustionLevel > 4.0F) {
            foodExhaustionLevel -= 4.0F;
            if (foodSaturationLevel > 0.0F) foodSaturationLevel = Math.max(foodSaturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { this.foodLevel = level; }

    public float getSaturationLevel() { return foodSaturationLevel; }

    public void setFoodSaturationLevel(float level) { this.foodSaturationLevel = level; }

    public boolean needFood() { return foodLevel < 20; }
}
