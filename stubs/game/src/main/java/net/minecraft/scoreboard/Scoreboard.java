/*
 * Stand-in for the game: the scoreboard of Minecraft 1.8.9 as a server fills it: objectives,
 * scores per player name, the objective in each display slot (0 list, 1 sidebar, 2 below name)
 * and teams. The stand-in's `sidebar` and `team` commands change it.
 */
package net.minecraft.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScoreObjective> scoreObjectives = new LinkedHashMap<>();
    /** Player name -> objective -> score. */
    private final Map<String, Map<ScoreObjective, Score>> entitiesScoreObjectives = new LinkedHashMap<>();
    private final ScoreObjective[] objectiveDisplaySlots = new ScoreObjective[19];
    private final Map<String, ScorePlayerTeam> teams = new HashMap<>();
    private final Map<String, ScorePlayerTeam> teamMemberships = new HashMap<>();

    public ScoreObjective getObjective(String name) { return scoreObjectives.get(name); }

    public ScoreObjective addScoreObjective(String name) {
        if (scoreObjectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        ScoreObjective objective = new ScoreObjective(this, name);
        scoreObjectives.put(name, objective);
        return objective;
    }

    public void removeObjective(ScoreObjective objective) {
        scoreObjectives.remove(objective.getName());
        for (int slot = 0; slot < objectiveDisplaySlots.length; slot++) {
            if (objectiveDisplaySlots[slot] == objective) objectiveDisplaySlots[slot] = null;
        }
        for (Map<ScoreObjective, Score> scores : entitiesScoreObjectives.values()) scores.remove(objective);
    }

    public Collection<ScoreObjective> getScoreObjectives() { return scoreObjectives.values(); }

    /** The player's score in the objective, made at 0 when there is none yet. */
    public Score getValueFromObjective(String name, ScoreObjective objective) {
        // Makes a score for a name of any length, where the game throws IllegalArgumentException
        // for a name over 40 characters.
        return entitiesScoreObjectives.computeIfAbsent(name, key -> new LinkedHashMap<>())
                .computeIfAbsent(objective, key -> new Score(this, objective, name));
    }

    /** Whether the player has a score in the objective yet. */
    public boolean entityHasObjective(String name, ScoreObjective objective) {
        Map<ScoreObjective, Score> scores = entitiesScoreObjectives.get(name);
        return scores != null && scores.containsKey(objective);
    }

    /**
     * A null objective removes nothing in this stub, where the game drops every score the name
     * has.
     */
    public void removeObjectiveFromEntity(String name, ScoreObjective objective) {
        Map<ScoreObjective, Score> scores = entitiesScoreObjectives.get(name);
        if (scores != null) scores.remove(objective);
    }

    /** The objective's scores, lowest first (the sidebar draws the last fifteen, highest on top). */
    public Collection<Score> getSortedScores(ScoreObjective objective) {
        List<Score> list = new ArrayList<>();
        for (Map<ScoreObjective, Score> scores : entitiesScoreObjectives.values()) {
            Score score = scores.get(objective);
            if (score != null) list.add(score);
        }
        list.sort(Score.scoreComparator);
        return list;
    }

    public void setObjectiveInDisplaySlot(int slot, ScoreObjective objective) { objectiveDisplaySlots[slot] = objective; }

    public ScoreObjective getObjectiveInDisplaySlot(int slot) { return objectiveDisplaySlots[slot]; }

    public ScorePlayerTeam getTeam(String name) { return teams.get(name); }

    public ScorePlayerTeam createTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        ScorePlayerTeam team = new ScorePlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public Collection<ScorePlayerTeam> getTeams() { return teams.values(); }

    /**
     * No name length check here; the game throws IllegalArgumentException for a player name over
     * 40 characters.
     */
    public boolean addPlayerToTeam(String player, String team) {
        ScorePlayerTeam target = teams.get(team);
        if (target == null) return false;
        ScorePlayerTeam previous = teamMemberships.put(player, target);
        if (previous != null) previous.getMembershipCollection().remove(player);
        target.getMembershipCollection().add(player);
        return true;
    }

    public ScorePlayerTeam getPlayersTeam(String player) { return teamMemberships.get(player); }
}
