/*
 * Stand-in for the game: the player list that Tab shows (Minecraft 1.8.9's GuiPlayerTabOverlay):
 * the server's header, every player the server listed (in columns of at most twenty rows, sorted
 * by team, then name) with its latency as signal bars, and the footer.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.IChatComponent;

public class GuiPlayerTabOverlay extends Gui {
    /** By team name, then player name, as the game orders the list. */
    private static final Comparator<NetworkPlayerInfo> ORDER = Comparator
            .comparing((NetworkPlayerInfo info) -> info.getPlayerTeam() == null ? "" : info.getPlayerTeam().getRegisteredName())
            .thenComparing(info -> info.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER);
    private final Minecraft mc;
    private final GuiIngame guiIngame;
    private IChatComponent footer;
    private IChatComponent header;
    private boolean isBeingRendered;

    public GuiPlayerTabOverlay(Minecraft mc, GuiIngame guiIngame) {
        this.mc = mc;
        this.guiIngame = guiIngame;
    }

    /** The name a row shows: the server's display name, else the team-formatted profile name. */
    public String getPlayerName(NetworkPlayerInfo info) {
        return info.getDisplayName() != null ? info.getDisplayName().getFormattedText()
                : ScorePlayerTeam.formatPlayerName(info.getPlayerTeam(), info.getGameProfile().getName());
    }

    public void updatePlayerList(boolean willBeRendered) {
        isBeingRendered = willBeRendered;
    }

    public void renderPlayerlist(int width, Scoreboard scoreboard, ScoreObjective objective) {
        NetHandlerPlayClient handler = mc.getNetHandler();
        List<NetworkPlayerInfo> list = new ArrayList<>(handler.getPlayerInfoMap());
        list.sort(ORDER);
        int nameWidth = 0;
        for (NetworkPlayerInfo info : list) nameWidth = Math.max(nameWidth, mc.fontRendererObj.getStringWidth(getPlayerName(info)));
        list = list.subList(0, Math.min(list.size(), 80));
        int players = list.size();
        int rows = players;
        int columns = 1;
        while (rows > 20) {
            columns++;
            rows = (players + columns - 1) / columns;
        }
        boolean heads = mc.isSingleplayer() || handler.getNetworkManager().isLocalChannel();
        int scoreWidth;
        if (objective != null) scoreWidth = 90;
        else scoreWidth = 0;
        int columnWidth = Math.min(columns * ((heads ? 9 : 0) + nameWidth + scoreWidth + 13), width - 50) / columns;
        int left = width / 2 - (columnWidth * columns + (columns - 1) * 5) / 2;
        int top = 10;
        int boxWidth = columnWidth * columns + (columns - 1) * 5;
        List<String> headerLines = new ArrayList<>();
        if (header != null) {
            for (String line : header.getFormattedText().split("\n")) {
                headerLines.add(line);
                boxWidth = Math.max(boxWidth, mc.fontRendererObj.getStringWidth(line));
            }
        }
        List<String> footerLines = new ArrayList<>();
        if (footer != null) {
            for (String line : footer.getFormattedText().split("\n")) {
                footerLines.add(line);
                boxWidth = Math.max(boxWidth, mc.fontRendererObj.getStringWidth(line));
            }
        }
        if (!headerLines.isEmpty()) {
            drawRect(width / 2 - boxWidth / 2 - 1, top - 1, width / 2 + boxWidth / 2 + 1, top + headerLines.size() * 9,
                    Integer.MIN_VALUE);
            for (String line : headerLines) {
                mc.fontRendererObj.drawStringWithShadow(line, width / 2 - mc.fontRendererObj.getStringWidth(line) / 2, top, -1);
                top += 9;
            }
            top++;
        }
        drawRect(width / 2 - boxWidth / 2 - 1, top - 1, width / 2 + boxWidth / 2 + 1, top + rows * 9, Integer.MIN_VALUE);
        for (int i = 0; i < players; i++) {
            int x = left + i / rows * (columnWidth + 5);
            int y = top + i % rows * 9;
            drawRect(x, y, x + columnWidth, y + 8, 0x20FFFFFF);
            NetworkPlayerInfo info = list.get(i);
            if (heads) {
                // The skin's face: a plain square in a colour of the name.
                drawRect(x, y, x + 8, y + 8, 0xFF000000 | (info.getGameProfile().getName().hashCode() & 0x7F7F7F) + 0x404040);
                x += 9;
            }
            // As the game: the row name is kept in a local and drawn at float x, y.
            String name = getPlayerName(info);
            mc.fontRendererObj.drawStringWithShadow(name, (float) x, (float) y, -1);
            if (objective != null) {
                int points = scoreboard.getValueFromObjective(info.getGameProfile().getName(), objective).getScorePoints();
                String text = "\u00a7e" + points;
                mc.fontRendererObj.drawStringWithShadow(text, x + columnWidth - 12 - mc.fontRendererObj.getStringWidth(text), y, -1);
            }
            drawPing(columnWidth, x - (heads ? 9 : 0), y, info);
        }
        if (!footerLines.isEmpty()) {
            top += rows * 9 + 1;
            drawRect(width / 2 - boxWidth / 2 - 1, top - 1, width / 2 + boxWidth / 2 + 1, top + footerLines.size() * 9,
                    Integer.MIN_VALUE);
            for (String line : footerLines) {
                mc.fontRendererObj.drawStringWithShadow(line, width / 2 - mc.fontRendererObj.getStringWidth(line) / 2, top, -1);
                top += 9;
            }
        }
    }

    /**
     * The latency as five signal bars at the right end of the row (all grey and one red with no
     * answer yet, five green under 150 ms, one fewer for each step to 300, 600 and 1000 ms).
     */
    protected void drawPing(int width, int x, int y, NetworkPlayerInfo info) {
        int ping = info.getResponseTime();
        int bars;
        if (ping < 0) bars = 0;
        else if (ping < 150) bars = 5;
        else if (ping < 300) bars = 4;
        else if (ping < 600) bars = 3;
        else if (ping < 1000) bars = 2;
        else bars = 1;
        int left = x + width - 11;
        for (int bar = 0; bar < 5; bar++) {
            int color = bars == 0 ? (bar == 0 ? 0xFFAA0000 : 0xFF555555) : bar < bars ? 0xFF55FF55 : 0xFF555555;
            drawRect(left + bar * 2, y + 7 - bar - 1, left + bar * 2 + 1, y + 7, color);
        }
    }

    public void setFooter(IChatComponent footer) { this.footer = footer; }

    public void setHeader(IChatComponent header) { this.header = header; }

    public void resetFooterHeader() {
        header = null;
        footer = null;
    }
}
