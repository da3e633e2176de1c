/*
 * Stand-in for the game: the renderer of players: the player model in the player's skin, with
 * worn armour and cape layers, and over the name
 * tag the player's score in the below-name objective (display slot 2) when there is one.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerCape;
import net.minecraft.util.ResourceLocation;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;

public class RenderPlayer extends RendererLivingEntity<AbstractClientPlayer> {
    public RenderPlayer(RenderManager renderManager) {
        super(renderManager, new ModelPlayer(0.0F, false));
        this.addLayer(new LayerBipedArmor(this));
        this.addLayer(new LayerCape(this));
    }

    @Override
    protected ResourceLocation getEntityTexture(AbstractClientPlayer entity) {
        return entity.getLocationSkin();
    }

    public ModelPlayer getMainModel() {
        return (ModelPlayer) this.mainModel;
    }

    /** The first-person right arm in the player's skin. */
    public void renderRightArm(AbstractClientPlayer player) {
        net.minecraft.client.Minecraft.getMinecraft().getTextureManager().bindTexture(player.getLocationSkin());
        getMainModel().setRotationAngles(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0625F, player);
        getMainModel().renderRightArm();
    }

    /** The first-person left arm in the player's skin. */
    public void renderLeftArm(AbstractClientPlayer player) {
        net.minecraft.client.Minecraft.getMinecraft().getTextureManager().bindTexture(player.getLocationSkin());
        getMainModel().setRotationAngles(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0625F, player);
        getMainModel().renderLeftArm();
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
