/*
 * Stand-in for the game: the world renderer's sky and clouds, and its entity pass: every loaded
 * entity but the view entity in first person is drawn through the RenderManager. It also chooses the terrain blocks
 * the camera sees (setupTerrain), anew when the view entity moved or turned or blocks changed.
 */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class RenderGlobal implements net.minecraft.world.IWorldAccess {
    private final Minecraft mc;
    private final RenderManager renderManager;
    /** The blocks above the ground that the camera saw when setupTerrain last chose; the world pass draws these. */
    public final List<BlockPos> renderInfos = new ArrayList<>();
    /** Whether blocks were marked for redrawing since the ground was last built. */
    boolean terrainDirty;
    /** Whether the terrain must be chosen again (blocks changed, renderers reloaded). */
    private boolean displayListEntitiesDirty = true;
    private double lastViewEntityX;
    private double lastViewEntityY;
    private double lastViewEntityZ;
    private float lastViewEntityYaw;
    private float lastViewEntityPitch;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
        this.renderManager = mc.getRenderManager();
    }

    /** The thin dark outline around the block the crosshair points at. */
    public void drawSelectionBox(EntityPlayer player, MovingObjectPosition hit, int execute, float partialTicks) {
        if (execute == 0 && hit.typeOfHit == MovingObjectPosition.MovingObjectType.BLOCK) {
            GlStateManager.enableBlend();
            GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GlStateManager.color(0.0F, 0.0F, 0.0F, 0.4F);
            GL11.glLineWidth(2.0F);
            GlStateManager.disableTexture2D();
            GlStateManager.depthMask(false);
            BlockPos pos = hit.getBlockPos();
            Block block = mc.theWorld.getBlockState(pos).getBlock();
            if (block.getMaterial() != Material.air && mc.theWorld.getWorldBorder().contains(pos)) {
                block.setBlockBoundsBasedOnState(mc.theWorld, pos);
                double x = player.lastTickPosX + (player.posX - player.lastTickPosX) * partialTicks;
                double y = player.lastTickPosY + (player.posY - player.lastTickPosY) * partialTicks;
                double z = player.lastTickPosZ + (player.posZ - player.lastTickPosZ) * partialTicks;
                drawSelectionBoundingBox(block.getSelectedBoundingBox(mc.theWorld, pos).expand(0.002, 0.002, 0.002)
                        .offset(-x, -y, -z));
            }
            GlStateManager.depthMask(true);
            GlStateManager.enableTexture2D();
            GlStateManager.disableBlend();
            GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** The twelve edges of the box as lines. */
    public static void drawSelectionBoundingBox(AxisAlignedBB box) {
        GL11.glBegin(GL11.GL_LINE_STRIP);
        GL11.glVertex3d(box.minX, box.minY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.maxZ);
        GL11.glVertex3d(box.minX, box.minY, box.maxZ);
        GL11.glVertex3d(box.minX, box.minY, box.minZ);
        GL11.glEnd();
        GL11.glBegin(GL11.GL_LINE_STRIP);
        GL11.glVertex3d(box.minX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.maxZ);
        GL11.glVertex3d(box.minX, box.maxY, box.maxZ);
        GL11.glVertex3d(box.minX, box.maxY, box.minZ);
        GL11.glEnd();
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(box.minX, box.minY, box.minZ);
        GL11.glVertex3d(box.minX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.minZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.maxZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.maxZ);
        GL11.glVertex3d(box.minX, box.minY, box.maxZ);
        GL11.glVertex3d(box.minX, box.maxY, box.maxZ);
        GL11.glEnd();
    }

    /** Draws the entities in range that the camera sees; the view entity itself only in third person. */
    public void renderEntities(Entity renderViewEntity, ICamera camera, float partialTicks) {
        renderManager.cacheActiveRenderInfo(mc.theWorld, mc.fontRendererObj, renderViewEntity,
                mc.objectMouseOver == null ? null : mc.objectMouseOver.entityHit, mc.gameSettings, partialTicks);
        for (Entity entity : new ArrayList<>(mc.theWorld.getLoadedEntityList())) {
            boolean self = entity == renderViewEntity && mc.gameSettings.thirdPersonView == 0;
            if (self || !entity.isInRangeToRender3d(renderManager.renderPosX, renderManager.renderPosY, renderManager.renderPosZ)
                    || !camera.isBoundingBoxInFrustum(entity.getEntityBoundingBox())) {
                continue;
            }
            renderManager.renderEntityStatic(entity, partialTicks, false);
        }
    }

    /** The direction the camera looks, from the entity's view angles (turned round for the front view). */
    public Vector3f getViewVector(Entity entity, double partialTicks) {
        float pitch = (float) (entity.prevRotationPitch + (entity.rotationPitch - entity.prevRotationPitch) * partialTicks);
        float yaw = (float) (entity.prevRotationYaw + (entity.rotationYaw - entity.prevRotationYaw) * partialTicks);
        if (Minecraft.getMinecraft().gameSettings.thirdPersonView == 2) pitch += 180.0F;
        float cosYaw = MathHelper.cos(-yaw * 0.017453292F - (float) Math.PI);
        float sinYaw = MathHelper.sin(-yaw * 0.017453292F - (float) Math.PI);
        float cosPitch = -MathHelper.cos(-pitch * 0.017453292F);
        float sinPitch = MathHelper.sin(-pitch * 0.017453292F);
        return new Vector3f(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch);
    }

    /**
     * The sky of a world with one: a plane in the sky's colour above the camera, fading into the
     * fog toward the horizon, and the sun and the moon on their path, which rain hides.
     */
    public void renderSky(float partialTicks, int pass) {
        if (mc.theWorld.provider.getHasNoSky()) return;
        net.minecraft.util.Vec3 sky = mc.theWorld.getSkyColor(mc.getRenderViewEntity(), partialTicks);
        GlStateManager.disableTexture2D();
        GlStateManager.depthMask(false);
        GL11.glColor3d(sky.xCoord, sky.yCoord, sky.zCoord);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(-384, 16, -384); GL11.glVertex3f(-384, 16, 384); GL11.glVertex3f(384, 16, 384); GL11.glVertex3f(384, 16, -384);
        GL11.glEnd();
        float alpha = 1.0F - mc.theWorld.getRainStrength(partialTicks);
        GL11.glDisable(GL11.GL_FOG);
        GlStateManager.enableBlend();
        GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glPushMatrix();
        GL11.glRotatef(-90.0F, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(mc.theWorld.getCelestialAngle(partialTicks) * 360.0F, 1.0F, 0.0F, 0.0F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor4f(1.0F, 1.0F, 0.7F, alpha);
        GL11.glVertex3f(-15, 100, -15); GL11.glVertex3f(15, 100, -15); GL11.glVertex3f(15, 100, 15); GL11.glVertex3f(-15, 100, 15);
        GL11.glColor4f(0.85F, 0.85F, 0.95F, alpha);
        GL11.glVertex3f(-10, -100, -10); GL11.glVertex3f(-10, -100, 10); GL11.glVertex3f(10, -100, 10); GL11.glVertex3f(10, -100, -10);
        GL11.glEnd();
        GL11.glPopMatrix();
        GlStateManager.disableBlend();
        GL11.glEnable(GL11.GL_FOG);
        GlStateManager.depthMask(true);
    }

    /**
     * Clouds 30 blocks above the ground in the clouds' colour, drifting east, as the options say:
     * none, flat (fast) or four blocks deep with their sides a shade darker (fancy).
     */
    public void renderClouds(float partialTicks, int pass) {
        if (mc.theWorld.provider.getHasNoSky() || mc.gameSettings.clouds == 0) return;
        net.minecraft.util.Vec3 colour = mc.theWorld.getCloudColour(partialTicks);
        Entity view = mc.getRenderViewEntity();
        double x = view.lastTickPosX + (view.posX - view.lastTickPosX) * partialTicks;
        double y = view.lastTickPosY + (view.posY - view.lastTickPosY) * partialTicks;
        double z = view.lastTickPosZ + (view.posZ - view.lastTickPosZ) * partialTicks;
        double drift = (mc.theWorld.getTotalWorldTime() + partialTicks) * 0.03 % 24.0;
        double depth = mc.gameSettings.clouds == 2 ? 4 : 0;
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = -4; i <= 4; i++) {
            for (int j = -4; j <= 4; j++) {
                if ((i * 3 + j * 5 & 3) != 0) continue;
                double x0 = i * 24 + drift - x, z0 = j * 24 - z, top = net.minecraft.world.World.GROUND + 30 - y;
                GL11.glColor3d(colour.xCoord, colour.yCoord, colour.zCoord);
                GL11.glVertex3d(x0, top, z0); GL11.glVertex3d(x0 + 12, top, z0); GL11.glVertex3d(x0 + 12, top, z0 + 12); GL11.glVertex3d(x0, top, z0 + 12);
                if (depth == 0) continue;
                double up = top + depth;
                GL11.glVertex3d(x0, up, z0); GL11.glVertex3d(x0, up, z0 + 12); GL11.glVertex3d(x0 + 12, up, z0 + 12); GL11.glVertex3d(x0 + 12, up, z0);
                GL11.glColor3d(colour.xCoord * 0.8, colour.yCoord * 0.8, colour.zCoord * 0.8);
                double[] cx = {x0, x0 + 12, x0 + 12, x0}, cz = {z0, z0, z0 + 12, z0 + 12};
                for (int k = 0, n = 1; k < 4; k++, n = (k + 1) % 4) {
                    GL11.glVertex3d(cx[n], top, cz[n]); GL11.glVertex3d(cx[k], top, cz[k]); GL11.glVertex3d(cx[k], up, cz[k]); GL11.glVertex3d(cx[n], up, cz[n]);
                }
            }
        }
        GL11.glEnd();
    }

    /** The terrain is chosen again at the next frame. */
    public void setDisplayListEntitiesDirty() {
        displayListEntitiesDirty = true;
    }

    /**
     * Chooses the blocks to draw: when the view entity moved or turned since the last choice, or the
     * terrain is dirty, those the camera sees; otherwise the last choice stays.
     */
    public void setupTerrain(Entity viewEntity, double partialTicks, ICamera camera, int frameCount, boolean playerSpectator) {
        float yaw = viewEntity.rotationYaw, pitch = viewEntity.rotationPitch;
        if (!displayListEntitiesDirty && viewEntity.posX == lastViewEntityX && viewEntity.posY == lastViewEntityY
                && viewEntity.posZ == lastViewEntityZ && yaw == lastViewEntityYaw && pitch == lastViewEntityPitch) return;
        displayListEntitiesDirty = false;
        lastViewEntityX = viewEntity.posX;
        lastViewEntityY = viewEntity.posY;
        lastViewEntityZ = viewEntity.posZ;
        lastViewEntityYaw = yaw;
        lastViewEntityPitch = pitch;
        renderInfos.clear();
        for (BlockPos pos : mc.theWorld.pillarBlocks()) {
            if (camera.isBoundingBoxInFrustum(new AxisAlignedBB(pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1))) renderInfos.add(pos);
        }
    }

    /** Rebuilds all terrain: chosen again at the next frame. */
    public void loadRenderers() {
        setDisplayListEntitiesDirty();
        terrainDirty = true;
    }

    /** A block changed: the blocks around it are drawn anew. */
    @Override
    public void markBlockForUpdate(BlockPos pos) {
        markBlocksForUpdate(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1, pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    /** Marks the terrain in the box (block coordinates, inclusive) for drawing anew. */
    public void markBlocksForUpdate(int x1, int y1, int z1, int x2, int y2, int z2) {
        displayListEntitiesDirty = true;
        terrainDirty = true;
    }
}
