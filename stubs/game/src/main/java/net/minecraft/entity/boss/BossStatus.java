/*
 * Stand-in for the game: the boss bar state of Minecraft 1.8.9. A boss in view sets it each time
 * it is drawn (setBossStatus puts the timer at 100); the HUD shows the bar while the timer runs
 * and counts it down by one a frame.
 */
package net.minecraft.entity.boss;

public final class BossStatus {
    public static float healthScale;
    public static int statusBarTime;
    public static String bossName;
    public static boolean hasColorModifier;

    private BossStatus() {
    }

    /** A boss with the given name and health (0 to 1 of its maximum) is in view. */
    public static void setBossStatus(String name, float health, boolean colorModifier) {
        healthScale = health;
        statusBarTime = 100;
        bossName = name;
        hasColorModifier = colorModifier;
    }
}
