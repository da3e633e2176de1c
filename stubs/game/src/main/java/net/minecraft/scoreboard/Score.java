/*
 * Stand-in for the game: one player name's points in one objective.
 */
package net.minecraft.scoreboard;

import java.util.Comparator;

public class Score {
    /** Lowest points first; equal points by name, later names first, as the game sorts them. */
    public static final Comparator<Score> scoreComparator = (a, b) -> a.getScorePoints() != b.getScorePoints()
            ? Integer.compare(a.getScorePoints(), b.getScorePoints())
            : b.getPlayerName().compareToIgnoreCase(a.getPlayerName());
    private final Scoreboard theScoreboard;
    private final ScoreObjective theScoreObjective;
    private final String scorePlayerName;
    private int scorePoints;

    public Score(Scoreboard scoreboard, ScoreObjective objective, String playerName) {
        this.theScoreboard = scoreboard;
        this.theScoreObjective = objective;
        this.scorePlayerName = playerName;
    }

    public int getScorePoints() { return scorePoints; }

    public void setScorePoints(int points) { this.scorePoints = points; }

    public ScoreObjective getObjective() { return theScoreObjective; }

    public String getPlayerName() { return scorePlayerName; }

    public Scoreboard getScoreScoreboard() { return theScoreboard; }
}
