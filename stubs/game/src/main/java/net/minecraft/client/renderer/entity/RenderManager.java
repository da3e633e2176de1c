/*
 * Stand-in for the game: picks the renderer of each entity and draws it relative to the camera
 * (the view entity's interpolated feet position, renderPosX/Y/Z), with the view angles name tags
 * turn to face (playerViewX/Y).
 */
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.world.World;

public class RenderManager {
    /** Renderers by entity class; the most specific registered class of an entity wins. */
    private final Map<Class<? extends Entity>, Render<? extends Entity>> entityRenderMap = new LinkedHashMap<>();
    private final FontRenderer textRenderer;
    public double renderPosX;
    public double renderPosY;
    public double renderPosZ;
    public float playerViewY;
    public float playerViewX;
    public Entity livingPlayer;
    /** The entity the crosshair points at, or null. */
    public Entity pointedEntity;
    public World worldObj;
    public GameSettings options;

    public RenderManager(FontRenderer font) {
        this.textRenderer = font;
        entityRenderMap.put(AbstractClientPlayer.class, new RenderPlayer(this));
        entityRenderMap.put(EntityItem.class, new RenderEntityItem(this));
        entityRenderMap.put(EntityLivingBase.class, new RendererLivingEntity<>(this));
        entityRenderMap.put(Entity.class, new Render<>(this));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Render<T> getEntityRenderObject(Entity entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            Render<? extends Entity> render = entityRenderMap.get(type);
            if (render != null) return (Render<T>) render;
        }
        return null;
    }

    /** Called once a frame before the entities are drawn. */
    public void cacheActiveRenderInfo(World world, FontRenderer font, Entity viewer, Entity pointed, GameSettings settings,
            float partialTicks) {
        worldObj = world;
        options = settings;
        livingPlayer = viewer;
        pointedEntity = pointed;
        playerViewY = viewer.prevRotationYaw + (viewer.rotationYaw - viewer.prevRotationYaw) * partialTicks;
        playerViewX = viewer.prevRotationPitch + (viewer.rotationPitch - viewer.prevRotationPitch) * partialTicks;
        if (settings.thirdPersonView == 2) playerViewY += 180F;
        renderPosX = viewer.lastTickPosX + (viewer.posX - viewer.lastTickPosX) * partialTicks;
        renderPosY = viewer.lastTickPosY + (viewer.posY - viewer.lastTickPosY) * partialTicks;
        renderPosZ = viewer.lastTickPosZ + (viewer.posZ - viewer.lastTickPosZ) * partialTicks;
    }

    /** Draws the entity at its position between the last tick and this one. */
    public boolean renderEntityStatic(Entity entity, float partialTicks, boolean hideDebugBox) {
        double x = entity.lastTickPosX + (entity.posX - entity.lastTickPosX) * partialTicks;
        double y = entity.lastTickPosY + (entity.posY - entity.lastTickPosY) * partialTicks;
        double z = entity.lastTickPosZ + (entity.posZ - entity.lastTickPosZ) * partialTicks;
        float yaw = entity.prevRotationYaw + (entity.rotationYaw - entity.prevRotationYaw) * partialTicks;
        return doRenderEntity(entity, x - renderPosX, y - renderPosY, z - renderPosZ, yaw, partialTicks, hideDebugBox);
    }

    public boolean doRenderEntity(Entity entity, double x, double y, double z, float yaw, float partialTicks,
            boolean hideDebugBox) {
        Render<Entity> render = getEntityRenderObject(entity);
        if (render == null) return false;
        render.doRender(entity, x, y, z, yaw, partialTicks);
        if (options.entityShadows) render.doRenderShadowAndFire(entity, x, y, z, yaw, partialTicks);
        return true;
    }

    public FontRenderer getFontRenderer() { return textRenderer; }
}
