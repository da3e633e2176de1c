/*
 * Stand-in for the game: what every scoreboard team offers.
 */
package net.minecraft.scoreboard;

public abstract class Team {
    public abstract String getRegisteredName();

    /** The name with the team's prefix and suffix around it. */
    public abstract String formatString(String name);

    public boolean isSameTeam(Team other) { return other != null && this == other; }
}
