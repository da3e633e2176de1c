/*
 * Stand-in for the game: one objective of the scoreboard, with its name and the title the
 * sidebar shows.
 */
package net.minecraft.scoreboard;

public class ScoreObjective {
    private final Scoreboard theScoreboard;
    private final String name;
    private String displayName;
    private IScoreObjectiveCriteria.EnumRenderType renderType = IScoreObjectiveCriteria.EnumRenderType.INTEGER;

    public ScoreObjective(Scoreboard scoreboard, String name) {
        this.theScoreboard = scoreboard;
        this.name = name;
        this.displayName = name;
    }

    public Scoreboard getScoreboard() { return theScoreboard; }

    public String getName() { return name; }

    public String getDisplayName() { return displayName; }

    /**
     * Only stores the title; the game's setter also tells the scoreboard that the objective
     * changed.
     */
    public void setDisplayName(String name) { this.displayName = name; }

    public IScoreObjectiveCriteria.EnumRenderType getRenderType() { return renderType; }

    public void setRenderType(IScoreObjectiveCriteria.EnumRenderType type) { this.renderType = type; }
}
