/*
 * Stand-in for the game: the renderer of players: a box in the player colour, and over the name
 * tag the player's score in the below-name objective (display slot 2) when there is one.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.entity.layers.LayerCape;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;

public class RenderPlayer extends RendererLivingEntity<AbstractClientPlayer> {
    public RenderPlayer(RenderManager renderManager) {
        super(renderManager, new ModelPlayer(0.0F, false));
        this.addLayer(new LayerCape(this));
    }

    @Override
    protected int boxColor(AbstractClientPlayer entity) {
        return 0x3C64C8;
    }

    @Override
    protected void renderOffsetLivingLabel(AbstractClientPlayer entity, double x, double y, double z, String text,
            float scale, double distanceSq) {
        if (distanceSq < 100.0D) {
            Scoreboard scoreboard = entity.worldObj.getScoreboard();
            ScoreObjective objective = scoreboard.getObjectiveInDisplaySlot(2);
            if (objective != null) {
                Score score = scoreboard.getValueFromObjective(entity.getName(), objective);
                renderLivingLabel(entity, score.getScorePoints() + " " + objective.getDisplayName(), x, y, z, 64);
                y += (double) ((float) getFontRendererFromRenderManager().FONT_HEIGHT * 1.15F * scale);
            }
        }
        super.renderOffsetLivingLabel(entity, x, y, z, text, scale, distanceSq);
    }
}
