/*
 * Stand-in for the game: a scoreboard team with its members, name prefix and suffix and colour
 * (the colour the team's names take, as a server sets it with the `team` command).
 */
package net.minecraft.scoreboard;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.util.EnumChatFormatting;

public class ScorePlayerTeam extends Team {
    private final Scoreboard theScoreboard;
    private final String registeredName;
    private final Set<String> membershipSet = new LinkedHashSet<>();
    private String namePrefixSTR = "";
    private String colorSuffix = "";
    private EnumChatFormatting chatFormat = EnumChatFormatting.RESET;

    public ScorePlayerTeam(Scoreboard scoreboard, String name) {
        this.theScoreboard = scoreboard;
        this.registeredName = name;
    }

    @Override
    public String getRegisteredName() { return registeredName; }

    public Collection<String> getMembershipCollection() { return membershipSet; }

    public String getColorPrefix() { return namePrefixSTR; }

    public void setNamePrefix(String prefix) { this.namePrefixSTR = prefix == null ? "" : prefix; }

    public String getColorSuffix() { return colorSuffix; }

    public void setNameSuffix(String suffix) { this.colorSuffix = suffix == null ? "" : suffix; }

    public EnumChatFormatting getChatFormat() { return chatFormat; }

    public void setChatFormat(EnumChatFormatting format) { this.chatFormat = format; }

    @Override
    public String formatString(String name) { return namePrefixSTR + name + colorSuffix; }

    /** The name as the team shows it, or the name unchanged without a team. */
    public static String formatPlayerName(Team team, String name) {
        return team == null ? name : team.formatString(name);
    }
}
