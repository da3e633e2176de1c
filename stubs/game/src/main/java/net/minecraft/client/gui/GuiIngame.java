/*
 * Stand-in for the game: the in-game HUD of Minecraft 1.8.9: crosshair, hotbar with the held
 * item's name, chat, and the F3 debug text. renderGameOverlay draws it over the world each frame.
 * What a server sends shows here too: the boss bar, the action bar (setRecordPlaying), titles
 * (displayTitle), the scoreboard sidebar and, while the player-list key is held, the tab list.
 * Under it come the overlays of a worn pumpkin and of standing in a portal.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.boss.BossStatus;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import org.lwjgl.opengl.GL11;

public class GuiIngame extends Gui {
    protected final Minecraft mc;
    private final GuiNewChat persistantChatGUI;
    private final GuiOverlayDebug overlayDebug;
    private final GuiPlayerTabOverlay overlayPlayerList;
    protected int updateCounter;
    protected String recordPlaying = "";
    protected int recordPlayingUpFor;
    protected boolean recordIsPlaying;
    protected int titlesTimer;
    protected String displayedTitle = "";
    protected String displayedSubTitle = "";
    protected int titleFadeIn = 10;
    protected int titleDisplayTime = 70;
    protected int titleFadeOut = 20;

    public GuiIngame(Minecraft mc) {
        this.mc = mc;
        this.persistantChatGUI = new GuiNewChat(mc);
        this.overlayDebug = new GuiOverlayDebug(mc);
        this.overlayPlayerList = new GuiPlayerTabOverlay(mc, this);
    }

    /**
     * Draws far less than the game: there is no vignette and no health, hunger, armour, air or
     * experience bars. The crosshair, hotbar and boss bar are plain rectangles rather than the
     * icons and widgets textures.
     */
    public void renderGameOverlay(float partialTicks) {
        ScaledResolution resolution = new ScaledResolution(mc);
        int width = resolution.getScaledWidth();
        int height = resolution.getScaledHeight();
        mc.entityRenderer.setupOverlayRendering();
        if (mc.thePlayer != null) {
            ItemStack helmet = mc.thePlayer.inventory.armorInventory[3];
            if (mc.gameSettings.thirdPersonView == 0 && helmet != null
                    && helmet.getItem() == net.minecraft.item.Item.getItemFromBlock(net.minecraft.init.Blocks.pumpkin)) {
                renderPumpkinOverlay(resolution);
            }
            float portal = mc.thePlayer.prevTimeInPortal + (mc.thePlayer.timeInPortal - mc.thePlayer.prevTimeInPortal) * partialTicks;
            if (portal > 0.0F) renderPortal(portal, resolution);
        }
        if (showCrosshair()) {
            drawRect(width / 2 - 4, height / 2, width / 2 + 5, height / 2 + 1, 0xE0FFFFFF);
            drawRect(width / 2, height / 2 - 4, width / 2 + 1, height / 2 + 5, 0xE0FFFFFF);
        }
        renderTooltip(resolution, partialTicks);
        renderBossHealth();
        if (recordPlayingUpFor > 0) {
            float left = recordPlayingUpFor - partialTicks;
            int alpha = (int) (left * 255F / 20F);
            if (alpha > 255) alpha = 255;
            if (alpha > 8) {
                GlStateManager.pushMatrix();
                GlStateManager.translate((float) (width / 2), (float) (height - 68), 0F);
                int color = 0xFFFFFF;
                if (recordIsPlaying) color = java.awt.Color.HSBtoRGB(left / 50F, 0.7F, 0.6F) & 0xFFFFFF;
                getFontRenderer().drawString(recordPlaying, -getFontRenderer().getStringWidth(recordPlaying) / 2, -4,
                        color + (alpha << 24 & 0xFF000000));
                GlStateManager.popMatrix();
            }
        }
        if (titlesTimer > 0) {
            float left = titlesTimer - partialTicks;
            int alpha = 255;
            if (titlesTimer > titleFadeOut + titleDisplayTime) {
                alpha = (int) ((titleFadeIn + titleDisplayTime + titleFadeOut - left) * 255F / titleFadeIn);
            }
            if (titlesTimer <= titleFadeOut) alpha = (int) (left * 255F / titleFadeOut);
            alpha = Math.max(0, Math.min(255, alpha));
            if (alpha > 8) {
                GlStateManager.pushMatrix();
                GlStateManager.translate((float) (width / 2), (float) (height / 2), 0F);
                GlStateManager.pushMatrix();
                GlStateManager.scale(4F, 4F, 4F);
                int color = 0xFFFFFF | (alpha << 24 & 0xFF000000);
                getFontRenderer().drawString(displayedTitle, (float) (-getFontRenderer().getStringWidth(displayedTitle) / 2),
                        -10F, color, true);
                GlStateManager.popMatrix();
                GlStateManager.pushMatrix();
                GlStateManager.scale(2F, 2F, 2F);
                getFontRenderer().drawString(displayedSubTitle,
                        (float) (-getFontRenderer().getStringWidth(displayedSubTitle) / 2), 5F, color, true);
                GlStateManager.popMatrix();
                GlStateManager.popMatrix();
            }
        }
        Scoreboard scoreboard = mc.theWorld.getScoreboard();
        ScoreObjective sidebar = scoreboard.getObjectiveInDisplaySlot(1);
        if (sidebar != null) renderScoreboard(sidebar, resolution);
        GL11.glPushMatrix();
        GL11.glTranslatef(0, height - 48, 0);
        persistantChatGUI.drawChat(updateCounter);
        GL11.glPopMatrix();
        if (mc.gameSettings.showDebugInfo) overlayDebug.renderDebugInfo(resolution);
        ScoreObjective listed = scoreboard.getObjectiveInDisplaySlot(0);
        // The game also keeps the tab list hidden in singleplayer while the player is alone and no
        // objective is listed. Here the held key always shows it.
        if (!mc.gameSettings.keyBindPlayerList.isKeyDown()) {
            overlayPlayerList.updatePlayerList(false);
        } else {
            overlayPlayerList.updatePlayerList(true);
            overlayPlayerList.renderPlayerlist(width, scoreboard, listed);
        }
    }

    /**
     * The sidebar at the right edge: the objective's title over its fifteen highest scores (names
     * starting with # left out), each name team-formatted with its points in red.
     */
    protected void renderScoreboard(ScoreObjective objective, ScaledResolution resolution) {
        Scoreboard scoreboard = objective.getScoreboard();
        List<Score> scores = new ArrayList<>();
        for (Score score : scoreboard.getSortedScores(objective)) {
            if (score.getPlayerName() != null && !score.getPlayerName().startsWith("#")) scores.add(score);
        }
        if (scores.size() > 15) scores = new ArrayList<>(scores.subList(scores.size() - 15, scores.size()));
        FontRenderer font = getFontRenderer();
        int width = font.getStringWidth(objective.getDisplayName());
        for (Score score : scores) {
            String line = ScorePlayerTeam.formatPlayerName(scoreboard.getPlayersTeam(score.getPlayerName()), score.getPlayerName())
                    + ": " + EnumChatFormatting.RED + score.getScorePoints();
            width = Math.max(width, font.getStringWidth(line));
        }
        int bottom = resolution.getScaledHeight() / 2 + scores.size() * font.FONT_HEIGHT / 3;
        int left = resolution.getScaledWidth() - width - 3;
        int right = resolution.getScaledWidth() - 3 + 2;
        int row = 0;
        for (Score score : scores) {
            ++row;
            String name = ScorePlayerTeam.formatPlayerName(scoreboard.getPlayersTeam(score.getPlayerName()), score.getPlayerName());
            String points = EnumChatFormatting.RED + "" + score.getScorePoints();
            int y = bottom - row * font.FONT_HEIGHT;
            drawRect(left - 2, y, right, y + font.FONT_HEIGHT, 0x50000000);
            font.drawString(name, left, y, 0xFFFFFF);
            font.drawString(points, right - font.getStringWidth(points), y, 0xFFFFFF);
            if (row == scores.size()) {
                String title = objective.getDisplayName();
                drawRect(left - 2, y - font.FONT_HEIGHT - 1, right, y - 1, 0x60000000);
                drawRect(left - 2, y - 1, right, y, 0x50000000);
                font.drawString(title, left + width / 2 - font.getStringWidth(title) / 2, y - font.FONT_HEIGHT, 0xFFFFFF);
            }
        }
    }

    /** A worn pumpkin: the view dark all round but for a slit in the middle. */
    protected void renderPumpkinOverlay(ScaledResolution resolution) {
        int width = resolution.getScaledWidth(), height = resolution.getScaledHeight();
        int color = 0xF0180C00;
        drawRect(0, 0, width, height * 3 / 8, color);
        drawRect(0, height * 5 / 8, width, height, color);
        // Four dark rectangles stand in for the game's full-screen pumpkin blur texture.
        drawRect(0, height * 3 / 8, width / 4, height * 5 / 8, color);
        drawRect(width * 3 / 4, height * 3 / 8, width, height * 5 / 8, color);
    }

    /** Standing in a portal: the view turns purple, the more the longer the player stands in it. */
    protected void renderPortal(float timeInPortal, ScaledResolution resolution) {
        // Alpha rises linearly to 0.8 here, so a time of 0.5 gives 0.5 × 0.8 × 255 = 102. The game
        // raises a time below 1 to the fourth power, maps it into 0.2 to 1, and tints the portal
        // texture with it instead of a flat purple.
        int alpha = (int) (Math.min(1.0F, timeInPortal) * 0.8F * 255.0F);
        drawRect(0, 0, resolution.getScaledWidth(), resolution.getScaledHeight(), alpha << 24 | 0x8020C0);
    }

    /** The boss bar at the top while a boss is in view: its name over a bar of its health. */
    protected void renderBossHealth() {
        if (BossStatus.bossName != null && BossStatus.statusBarTime > 0) {
            --BossStatus.statusBarTime;
            int width = new ScaledResolution(mc).getScaledWidth();
            int left = width / 2 - 91;
            int filled = (int) (BossStatus.healthScale * 183F);
            drawRect(left, 12, left + 182, 17, 0xFF3A0A3A);
            if (filled > 0) drawRect(left, 12, left + Math.min(182, filled), 17, 0xFFE040E0);
            String name = BossStatus.bossName;
            getFontRenderer().drawStringWithShadow(name, (float) (width / 2 - getFontRenderer().getStringWidth(name) / 2), 2F,
                    0xFFFFFF);
        }
    }

    /** The action bar: the message shows over the hotbar for three seconds. */
    public void setRecordPlaying(String message, boolean isPlaying) {
        recordPlaying = message;
        recordPlayingUpFor = 60;
        recordIsPlaying = isPlaying;
    }

    public void setRecordPlaying(IChatComponent component, boolean isPlaying) {
        setRecordPlaying(component.getUnformattedText(), isPlaying);
    }

    /**
     * A title packet: a title starts the display, a subtitle replaces the one shown, times alone
     * change the fade in, stay and fade out ticks; all null and negative clears the titles.
     */
    public void displayTitle(String title, String subTitle, int fadeIn, int displayTime, int fadeOut) {
        if (title == null && subTitle == null && fadeIn < 0 && displayTime < 0 && fadeOut < 0) {
            displayedTitle = "";
            displayedSubTitle = "";
            titlesTimer = 0;
        } else if (title != null) {
            displayedTitle = title;
            titlesTimer = titleFadeIn + titleDisplayTime + titleFadeOut;
        } else if (subTitle != null) {
            displayedSubTitle = subTitle;
        } else {
            if (fadeIn >= 0) titleFadeIn = fadeIn;
            if (displayTime >= 0) titleDisplayTime = displayTime;
            if (fadeOut >= 0) titleFadeOut = fadeOut;
            if (titlesTimer > 0) titlesTimer = titleFadeIn + titleDisplayTime + titleFadeOut;
        }
    }

    public FontRenderer getFontRenderer() { return mc.fontRendererObj; }

    public GuiPlayerTabOverlay getTabList() { return overlayPlayerList; }

    protected boolean showCrosshair() {
        // F3 alone hides the crosshair here. The game keeps it while debug info is reduced and
        // also changes it in spectator mode.
        return !mc.gameSettings.showDebugInfo;
    }

    /** The hotbar: nine slots with the selected one framed, and the held item's name above it (an option). */
    protected void renderTooltip(ScaledResolution resolution, float partialTicks) {
        if (mc.thePlayer == null) return;
        InventoryPlayer inventory = mc.thePlayer.inventory;
        int left = resolution.getScaledWidth() / 2 - 91;
        int top = resolution.getScaledHeight() - 22;
        drawRect(left, top, left + 182, top + 22, 0x80000000);
        for (int slot = 0; slot < 9; slot++) {
            int x = left + 1 + slot * 20;
            if (slot == inventory.currentItem) drawRect(x - 1, top, x + 21, top + 22, 0xFFFFFFFF);
            drawRect(x + 1, top + 2, x + 19, top + 20, 0xFF8B8B8B);
            ItemStack stack = inventory.mainInventory[slot];
            if (stack != null) {
                mc.getRenderItem().renderItemAndEffectIntoGUI(stack, x + 2, top + 3);
                if (stack.stackSize > 1) {
                    String count = String.valueOf(stack.stackSize);
                    mc.fontRendererObj.drawStringWithShadow(count, x + 19 - mc.fontRendererObj.getStringWidth(count),
                            top + 11, 0xFFFFFF);
                }
            }
        }
        ItemStack held = inventory.getCurrentItem();
        // The name is drawn on every frame while the option is on. The game shows it only for a
        // short while after the held item changes, then fades it out.
        if (held != null && mc.gameSettings.heldItemTooltips) drawCenteredString(mc.fontRendererObj, held.getDisplayName(),
                resolution.getScaledWidth() / 2, top - 12, 0xFFFFFF);
    }

    public void updateTick() {
        if (recordPlayingUpFor > 0) --recordPlayingUpFor;
        if (titlesTimer > 0) {
            --titlesTimer;
            if (titlesTimer <= 0) {
                displayedTitle = "";
                displayedSubTitle = "";
            }
        }
        ++updateCounter;
    }

    public GuiNewChat getChatGUI() { return persistantChatGUI; }

    public int getUpdateCounter() { return updateCounter; }
}
