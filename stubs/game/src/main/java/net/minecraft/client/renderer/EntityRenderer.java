/*
 * Stand-in for the game: draws each frame of Minecraft 1.8.9: turns the player by the mouse, then
 * the world pass (sky, fog, the flat block grid in its light through the field of view, clouds,
 * entities, rain), then the HUD and the open screen over it. Gamma brightens the ground, as the
 * real light map does.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.util.BlockPos;
import net.minecraft.world.ChunkCache;
import net.minecraft.world.World;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.culling.ICamera;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

public class EntityRenderer {
    private final Minecraft mc;
    private final float farPlaneDistance = 64F;
    private int groundList;
    /** The sun's brightness the ground list was built with. */
    private float groundSun = -1;
    /** Whether the world pass ends with the first-person hand. */
    private boolean renderHand = true;
    /** The view widening of the player's speed, eased toward its target each tick. */
    private float fovModifierHand = 1.0F;
    private float fovModifierHandPrev = 1.0F;
    /** The mouse sensitivity as the smooth (cinematic) camera scales it, updated each tick. */
    private float smoothCamSensitivity;
    /** Whether the camera is among the clouds (the fog then closes in); never in the flat world. */
    private boolean cloudFog;
    private float fogColorRed;
    private float fogColorGreen;
    private float fogColorBlue;
    /** Frames drawn, handed to the terrain setup. */
    private int frameCount;

    public EntityRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** Once a tick: the smooth camera's sensitivity and the speed widening of the view. */
    public void updateRenderer() {
        float sensitivity = this.mc.gameSettings.mouseSensitivity * 0.6F + 0.2F;
        smoothCamSensitivity = sensitivity * sensitivity * sensitivity * 8.0F;
        updateFovModifierHand();
    }

    private void updateFovModifierHand() {
        float modifier = 1.0F;
        if (mc.getRenderViewEntity() instanceof AbstractClientPlayer) {
            AbstractClientPlayer player = (AbstractClientPlayer) mc.getRenderViewEntity();
            modifier = player.getFovModifier();
        }
        fovModifierHandPrev = fovModifierHand;
        fovModifierHand += (modifier - fovModifierHand) * 0.5F;
        if (fovModifierHand > 1.5F) fovModifierHand = 1.5F;
        if (fovModifierHand < 0.1F) fovModifierHand = 0.1F;
    }

    public void updateCameraAndRender(float partialTicks, long nanoTime) {
        mc.mcProfiler.startSection("gameRenderer");
        // Whether the window has the input focus; the mouse turns the player only then.
        boolean active = Display.isActive();
        if (mc.inGameHasFocus && active && mc.thePlayer != null) {
            mc.mouseHelper.mouseXYChange();
            float sensitivity = mc.gameSettings.mouseSensitivity * 0.6F + 0.2F;
            float factor = sensitivity * sensitivity * sensitivity * 8.0F;
            mc.thePlayer.setAngles(mc.mouseHelper.deltaX * factor, mc.mouseHelper.deltaY * factor);
        }
        ScaledResolution resolution = new ScaledResolution(mc);
        int width = resolution.getScaledWidth();
        int height = resolution.getScaledHeight();
        int mouseX = Mouse.getX() * width / mc.displayWidth;
        int mouseY = height - Mouse.getY() * height / mc.displayHeight - 1;
        if (mc.theWorld != null) {
            renderWorld(partialTicks, nanoTime);
            this.mc.mcProfiler.endStartSection("gui");
            if (!mc.gameSettings.hideGUI || mc.currentScreen != null) {
                setupOverlayRendering();
                mc.ingameGUI.renderGameOverlay(partialTicks);
            }
        } else {
            GL11.glViewport(0, 0, mc.displayWidth, mc.displayHeight);
            GL11.glClearColor(0, 0, 0, 1);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            setupOverlayRendering();
        }
        if (mc.currentScreen != null) {
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            mc.currentScreen.drawScreen(mouseX, mouseY, partialTicks);
        }
        mc.mcProfiler.endSection();
    }

    public void renderWorld(float partialTicks, long finishTimeNano) {
        getMouseOver(partialTicks);
        renderWorldPass(2, partialTicks, finishTimeNano);
    }

    private void renderWorldPass(int pass, float partialTicks, long finishTimeNano) {
        GL11.glViewport(0, 0, mc.displayWidth, mc.displayHeight);
        updateFogColor(partialTicks);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        setupCameraTransform(partialTicks, pass);
        ActiveRenderInfo.updateRenderInfo(mc.thePlayer, mc.gameSettings.thirdPersonView == 2);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        setupFog(0, partialTicks);
        mc.renderGlobal.renderSky(partialTicks, pass);
        float light = 0.75F + 0.25F * Math.max(0F, Math.min(1F, mc.gameSettings.gammaSetting));
        Entity view = mc.getRenderViewEntity();
        double x = view.lastTickPosX + (view.posX - view.lastTickPosX) * partialTicks;
        double y = view.lastTickPosY + (view.posY - view.lastTickPosY) * partialTicks;
        double z = view.lastTickPosZ + (view.posZ - view.lastTickPosZ) * partialTicks;
        Vec3 camera = ActiveRenderInfo.getPosition();
        ICamera frustum = new Frustum(camera.addVector(x, y, z), mc.renderGlobal.getViewVector(view, partialTicks));
        mc.renderGlobal.setupTerrain(view, partialTicks, frustum, frameCount++, mc.thePlayer.isSpectator());
        GL11.glPushMatrix();
        float sun = mc.theWorld.getSunBrightness(partialTicks);
        if (groundList == 0 || mc.renderGlobal.terrainDirty || Math.abs(sun - groundSun) > 0.01F) groundList = compileGround(sun);
        GL11.glColor4f(light, light, light, 1);
        // The terrain is in world coordinates, the camera at the view entity's feet.
        GL11.glTranslated(-(view.prevPosX + (view.posX - view.prevPosX) * partialTicks),
                -(view.prevPosY + (view.posY - view.prevPosY) * partialTicks),
                -(view.prevPosZ + (view.posZ - view.prevPosZ) * partialTicks));
        GL11.glCallList(groundList);
        // The blocks above the ground that setupTerrain chose, textured from the block atlas, through their models.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mc.getTextureMapBlocks().getGlTextureId());
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        WorldRenderer worldRenderer = Tessellator.getInstance().getWorldRenderer();
        worldRenderer.begin(GL11.GL_QUADS, DefaultVertexFormats.POSITION_TEX_COLOR);
        for (BlockPos pos : mc.renderGlobal.renderInfos) {
            mc.getBlockRendererDispatcher().renderBlock(mc.theWorld.getBlockState(pos), pos, mc.theWorld, worldRenderer);
        }
        Tessellator.getInstance().draw();
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        for (java.util.Map.Entry<BlockPos, net.minecraft.block.Block> set : mc.theWorld.placedBlocks().entrySet()) {
            if (set.getValue() != net.minecraft.init.Blocks.air) drawBlock(set.getKey(), set.getValue().getMaterial(), light);
        }
        GL11.glPopMatrix();
        mc.renderGlobal.renderClouds(partialTicks, pass);
        mc.renderGlobal.renderEntities(view, frustum, partialTicks);
        mc.effectRenderer.renderLitParticles(view, partialTicks);
        mc.effectRenderer.renderParticles(view, partialTicks);
        if (mc.objectMouseOver != null && view instanceof EntityPlayer && !mc.gameSettings.hideGUI) {
            mc.renderGlobal.drawSelectionBox((EntityPlayer) view, mc.objectMouseOver, 0, partialTicks);
        }
        renderRainSnow(partialTicks);
        if (this.renderHand) {
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            renderHand(partialTicks, pass);
        }
        GL11.glDisable(GL11.GL_FOG);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1, 1, 1, 1);
    }

    /**
     * The top faces of the ground as one display list, in a checkerboard of two greens, each shaded
     * by the light the terrain's ChunkCache gives its block; rebuilt when blocks were marked for
     * redrawing or the sun's brightness changed.
     */
    private int compileGround(float sun) {
        int list = groundList == 0 ? GL11.glGenLists(1) : groundList;
        groundSun = sun;
        mc.renderGlobal.terrainDirty = false;
        ChunkCache cache = new ChunkCache(mc.theWorld, new BlockPos(-World.RADIUS, 0, -World.RADIUS),
                new BlockPos(World.RADIUS, World.GROUND, World.RADIUS), 1);
        GL11.glNewList(list, GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_QUADS);
        float y = World.GROUND + 1;
        for (int x = -World.RADIUS; x <= World.RADIUS; x++) {
            for (int z = -World.RADIUS; z <= World.RADIUS; z++) {
                float shade = ((x + z) & 1) == 0 ? 1F : 0.88F;
                shade *= brightness(cache.getCombinedLight(new BlockPos(x, World.GROUND, z), 0), sun);
                GL11.glColor3f(0.36F * shade, 0.62F * shade, 0.24F * shade);
                GL11.glVertex3f(x, y, z);
                GL11.glVertex3f(x, y, z + 1);
                GL11.glVertex3f(x + 1, y, z + 1);
                GL11.glVertex3f(x + 1, y, z);
            }
        }
        GL11.glEnd();
        GL11.glEndList();
        return list;
    }

    /**
     * What the light map makes of packed light: the brighter of sky light, dimmed by the sun's
     * height, and block light, never quite black.
     */
    private static float brightness(int combinedLight, float sunBrightness) {
        int sky = combinedLight >> 20 & 15;
        int block = combinedLight >> 4 & 15;
        return 0.15F + 0.85F * Math.max(sky * sunBrightness, block) / 15.0F;
    }

    /**
     * Rain, or snow where it is cold, in the columns within 5 blocks of the view entity: short
     * falling streaks (flakes) over the ground, as strong as the rain.
     */
    protected void renderRainSnow(float partialTicks) {
        float rain = mc.theWorld.getRainStrength(partialTicks);
        if (rain <= 0.0F) return;
        World world = mc.theWorld;
        Entity view = mc.getRenderViewEntity();
        double x = view.lastTickPosX + (view.posX - view.lastTickPosX) * partialTicks;
        double y = view.lastTickPosY + (view.posY - view.lastTickPosY) * partialTicks;
        double z = view.lastTickPosZ + (view.posZ - view.lastTickPosZ) * partialTicks;
        float time = world.getTotalWorldTime() + partialTicks;
        GlStateManager.disableTexture2D();
        GlStateManager.enableBlend();
        GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glLineWidth(2.0F);
        WorldRenderer buffer = Tessellator.getInstance().getWorldRenderer();
        buffer.begin(GL11.GL_LINES, DefaultVertexFormats.POSITION_TEX_COLOR);
        for (int bx = (int) Math.floor(x) - 5; bx <= (int) Math.floor(x) + 5; bx++) {
            for (int bz = (int) Math.floor(z) - 5; bz <= (int) Math.floor(z) + 5; bz++) {
                BlockPos pos = new BlockPos(bx, World.GROUND + 1, bz);
                net.minecraft.world.biome.BiomeGenBase biome = world.getBiomeGenForCoords(pos);
                if (!biome.canRain()) continue;
                float temperature = world.getWorldChunkManager().getTemperatureAtHeight(biome.getFloatTemperature(pos), pos.getY());
                boolean snow = temperature < 0.15F;
                float speed = snow ? 0.1F : 0.8F;
                float length = snow ? 0.1F : 0.7F;
                for (int i = 0; i < 4; i++) {
                    // Each column's drops start at their own height, so the streaks do not line up.
                    double top = World.GROUND + 1 + ((i * 2.5 + (bx * 7 + bz * 13 & 7) * 0.3 - time * speed) % 10.0 + 10.0) % 10.0;
                    double dx = bx + 0.5 - x, dz = bz + 0.5 - z;
                    float red = snow ? 1.0F : 0.6F, green = snow ? 1.0F : 0.7F;
                    buffer.pos(dx, top - y, dz).color(red, green, 1.0F, 0.8F * rain).endVertex();
                    buffer.pos(dx + (snow ? 0.1 : 0), top - length - y, dz).color(red, green, 1.0F, 0.8F * rain).endVertex();
                }
            }
        }
        Tessellator.getInstance().draw();
        GlStateManager.disableBlend();
        GlStateManager.enableTexture2D();
    }

    /** A block set by command: a cube in its material's map colour, see-through unless solid (water, a portal). */
    private void drawBlock(BlockPos pos, net.minecraft.block.material.Material material, float light) {
        int rgb = material.getMaterialMapColor().colorValue;
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f((rgb >> 16 & 255) / 255F * light, (rgb >> 8 & 255) / 255F * light, (rgb & 255) / 255F * light,
                material.isSolid() ? 1F : 0.6F);
        float x0 = pos.getX(), y0 = pos.getY(), z0 = pos.getZ();
        float x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y1, z0);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y0, z0);
        GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x0, y1, z1);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x0, y1, z0);
        GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y0, z1);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * The fog colour, which the screen is cleared to: the dimension's fog, a quarter of the way to
     * the sky's colour under a sky, darker in rain and thunder and black under blindness.
     */
    private void updateFogColor(float partialTicks) {
        World world = mc.theWorld;
        Vec3 fog = world.getFogColor(partialTicks);
        fogColorRed = (float) fog.xCoord;
        fogColorGreen = (float) fog.yCoord;
        fogColorBlue = (float) fog.zCoord;
        if (!world.provider.getHasNoSky()) {
            Vec3 sky = world.getSkyColor(mc.getRenderViewEntity(), partialTicks);
            fogColorRed += ((float) sky.xCoord - fogColorRed) * 0.25F;
            fogColorGreen += ((float) sky.yCoord - fogColorGreen) * 0.25F;
            fogColorBlue += ((float) sky.zCoord - fogColorBlue) * 0.25F;
        }
        float rain = world.getRainStrength(partialTicks);
        if (rain > 0.0F) {
            fogColorRed *= 1.0F - rain * 0.5F;
            fogColorGreen *= 1.0F - rain * 0.5F;
            fogColorBlue *= 1.0F - rain * 0.4F;
        }
        float thunder = world.getThunderStrength(partialTicks);
        if (thunder > 0.0F) {
            fogColorRed *= 1.0F - thunder * 0.5F;
            fogColorGreen *= 1.0F - thunder * 0.5F;
            fogColorBlue *= 1.0F - thunder * 0.5F;
        }
        if (mc.thePlayer != null) {
            for (net.minecraft.potion.PotionEffect effect : mc.thePlayer.getActivePotionEffects()) {
                if (effect.getPotionID() == 15) {
                    fogColorRed = fogColorGreen = fogColorBlue = 0.0F;
                }
            }
        }
        GlStateManager.clearColor(fogColorRed, fogColorGreen, fogColorBlue, 0.0F);
    }

    /** Linear fog from half the view distance to its end, in the fog colour (close under blindness). */
    private void setupFog(int startCoords, float partialTicks) {
        Entity entity = this.mc.getRenderViewEntity();
        float start = farPlaneDistance * 0.5F;
        float end = farPlaneDistance;
        if (entity instanceof net.minecraft.entity.EntityLivingBase) {
            for (net.minecraft.potion.PotionEffect effect : ((net.minecraft.entity.EntityLivingBase) entity).getActivePotionEffects()) {
                if (effect.getPotionID() == 15) {
                    start = 0.0F;
                    end = 5.0F;
                }
            }
        }
        GL11.glFog(GL11.GL_FOG_COLOR, (java.nio.FloatBuffer) BufferUtils.createFloatBuffer(4)
                .put(fogColorRed).put(fogColorGreen).put(fogColorBlue).put(1F).flip());
        GlStateManager.setFog(GL11.GL_LINEAR);
        GlStateManager.setFogStart(start);
        GlStateManager.setFogEnd(end);
        GlStateManager.enableFog();
    }

    /** The camera tilts sideways for a moment when the view entity is hurt. */
    private void hurtCameraEffect(float partialTicks) {
        if (mc.getRenderViewEntity() instanceof net.minecraft.entity.EntityLivingBase) {
            net.minecraft.entity.EntityLivingBase entity = (net.minecraft.entity.EntityLivingBase) mc.getRenderViewEntity();
            float left = entity.hurtTime - partialTicks;
            if (left < 0.0F || entity.maxHurtTime == 0) return;
            left /= (float) entity.maxHurtTime;
            left = (float) Math.sin(left * left * left * left * Math.PI);
            GlStateManager.rotate(-left * 14.0F, 0.0F, 0.0F, 1.0F);
        }
    }

    /** While the player walks, the camera dips and rolls a little with each step. */
    private void setupViewBobbing(float partialTicks) {
        if (!(mc.getRenderViewEntity() instanceof EntityPlayer)) return;
        EntityPlayer player = (EntityPlayer) mc.getRenderViewEntity();
        float step = (player.prevDistanceWalkedModified
                + (player.distanceWalkedModified - player.prevDistanceWalkedModified) * partialTicks) * (float) Math.PI;
        float sway = player.prevCameraYaw + (player.cameraYaw - player.prevCameraYaw) * partialTicks;
        GlStateManager.translate(0.0F, -Math.abs((float) Math.sin(step)) * sway, 0.0F);
        GlStateManager.rotate((float) Math.sin(step) * sway * 30.0F, 0.0F, 0.0F, 1.0F);
    }

    private void setupCameraTransform(float partialTicks, int pass) {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        Project.gluPerspective(getFOVModifier(partialTicks, true), (float) mc.displayWidth / mc.displayHeight,
                0.05F, farPlaneDistance * 2);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        Entity view = mc.getRenderViewEntity();
        if (view == null) return;
        hurtCameraEffect(partialTicks);
        if (mc.gameSettings.viewBobbing) setupViewBobbing(partialTicks);
        orientCamera(partialTicks);
    }

    /** Turns the camera to the view entity's angles, at its eyes or, in third person, 4 blocks back. */
    private void orientCamera(float partialTicks) {
        Entity view = mc.getRenderViewEntity();
        float pitch = view.prevRotationPitch + (view.rotationPitch - view.prevRotationPitch) * partialTicks;
        float yaw = view.prevRotationYaw + (view.rotationYaw - view.prevRotationYaw) * partialTicks;
        // Third person (F5): the camera 4 blocks back along the view, turned round for the front view.
        if (mc.gameSettings.thirdPersonView > 0) {
            GL11.glTranslatef(0, 0, -4);
            if (mc.gameSettings.thirdPersonView == 2) GL11.glRotatef(180, 0, 1, 0);
        }
        GL11.glRotatef(pitch, 1, 0, 0);
        GL11.glRotatef(yaw + 180, 0, 1, 0);
        // Camera-relative from here: the origin is the view entity's (interpolated) feet.
        GL11.glTranslatef(0, -view.getEyeHeight(), 0);
    }

    /**
     * Finds what the crosshair points at: the nearest block within reach (4.5 blocks), unless an
     * entity's box lies nearer on the line of sight within 3 blocks.
     */
    public void getMouseOver(float partialTicks) {
        Entity view = mc.getRenderViewEntity();
        if (view == null || mc.theWorld == null) return;
        double reach = 4.5;
        mc.objectMouseOver = view.rayTrace(reach, partialTicks);
        Vec3 eyes = view.getPositionEyes(partialTicks);
        double blockDistance = mc.objectMouseOver != null ? mc.objectMouseOver.hitVec.distanceTo(eyes) : reach;
        Vec3 look = view.getLook(partialTicks);
        Vec3 far = eyes.addVector(look.xCoord * reach, look.yCoord * reach, look.zCoord * reach);
        Entity pointed = null;
        Vec3 pointedAt = null;
        double nearest = Math.min(3.0, blockDistance);
        for (Entity entity : mc.theWorld.getLoadedEntityList()) {
            if (entity == view || entity.isDead) continue;
            AxisAlignedBB box = entity.getEntityBoundingBox().expand(0.1, 0.1, 0.1);
            if (box.isVecInside(eyes)) {
                pointed = entity;
                pointedAt = eyes;
                nearest = 0;
                continue;
            }
            MovingObjectPosition hit = box.calculateIntercept(eyes, far);
            if (hit != null && eyes.distanceTo(hit.hitVec) < nearest) {
                pointed = entity;
                pointedAt = hit.hitVec;
                nearest = eyes.distanceTo(hit.hitVec);
            }
        }
        if (pointed != null) mc.objectMouseOver = new MovingObjectPosition(pointed, pointedAt);
    }

    /**
     * The first-person hand: the held item as a block in the lower right of the view, drawn with
     * its own projection so it never reaches into the world.
     */
    private void renderHand(float partialTicks, int pass) {
        if (mc.gameSettings.thirdPersonView != 0 || mc.thePlayer == null) return;
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        Project.gluPerspective(getFOVModifier(partialTicks, false), (float) mc.displayWidth / mc.displayHeight, 0.05F,
                farPlaneDistance * 2);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        mc.getItemRenderer().renderItemInFirstPerson(partialTicks);
        mc.getItemRenderer().renderOverlays(partialTicks);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    /** The vertical field of view in degrees: the FOV option, or 70 without it. */
    private float getFOVModifier(float partialTicks, boolean useFOVSetting) {
        float fov = 70F;
        if (useFOVSetting) {
            fov = mc.gameSettings.fovSetting;
            fov *= this.fovModifierHandPrev + (this.fovModifierHand - this.fovModifierHandPrev) * partialTicks;
        }
        return fov;
    }

    /** Switches to GUI drawing: an orthographic view in scaled pixels, origin top left. */
    public void setupOverlayRendering() {
        ScaledResolution resolution = new ScaledResolution(mc);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, resolution.getScaledWidth_double(), resolution.getScaledHeight_double(), 0, 1000, 3000);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glTranslatef(0, 0, -2000);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
    }
}
