/*
 * Stand-in for the game: the layer that draws a player's cape. The stand-in has no skin server,
 * so no player has a cape texture and the layer draws nothing; it is here because a cape layer
 * is part of every player renderer.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderPlayer;

public class LayerCape implements LayerRenderer<AbstractClientPlayer> {
    private final RenderPlayer playerRenderer;

    public LayerCape(RenderPlayer playerRenderer) {
        this.playerRenderer = playerRenderer;
    }

    @Override
    public void doRenderLayer(AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        // No cape texture for anyone (see above).
    }

    @Override
    public boolean shouldCombineTextures() {
        return false;
    }
}
