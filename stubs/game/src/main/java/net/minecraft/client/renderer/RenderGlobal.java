/*
 * Stand-in for the game: the world renderer's entity pass: every loaded entity but the view
 * entity in first person is drawn through the RenderManager.
 */
package net.minecraft.client.renderer;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;

public class RenderGlobal {
    private final Minecraft mc;
    private final RenderManager renderManager;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
        this.renderManager = mc.getRenderManager();
    }

    public void renderEntities(Entity renderViewEntity, float partialTicks) {
        renderManager.cacheActiveRenderInfo(mc.theWorld, mc.fontRendererObj, renderViewEntity, mc.gameSettings, partialTicks);
        for (Entity entity : new ArrayList<>(mc.theWorld.getLoadedEntityList())) {
            boolean self = entity == renderViewEntity && mc.gameSettings.thirdPersonView == 0;
            if (self || !entity.isInRangeToRender3d(renderManager.renderPosX, renderManager.renderPosY, renderManager.renderPosZ)) {
                continue;
            }
            renderManager.renderEntityStatic(entity, partialTicks, false);
        }
    }
}
