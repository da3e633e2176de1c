/*
 * Stand-in for the game: draws each frame of Minecraft 1.8.9: turns the player by the mouse, then
 * the world pass (sky colour, fog and the flat block grid through the field of view), then the
 * HUD and the open screen over it. Gamma brightens the ground, as the real light map does.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.culling.ICamera;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

public class EntityRenderer {
    private static final float[] SKY = {0.62F, 0.76F, 1.0F};
    private final Minecraft mc;
    private final float farPlaneDistance = 64F;
    private int groundList;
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
        float light = 0.75F + 0.25F * Math.max(0F, Math.min(1F, mc.gameSettings.gammaSetting));
        Entity view = mc.getRenderViewEntity();
        double x = view.lastTickPosX + (view.posX - view.lastTickPosX) * partialTicks;
        double y = view.lastTickPosY + (view.posY - view.lastTickPosY) * partialTicks;
        double z = view.lastTickPosZ + (view.posZ - view.lastTickPosZ) * partialTicks;
        Vec3 camera = ActiveRenderInfo.getPosition();
        ICamera frustum = new Frustum(camera.addVector(x, y, z), mc.renderGlobal.getViewVector(view, partialTicks));
        mc.renderGlobal.setupTerrain(view, partialTicks, frustum, frameCount++, mc.thePlayer.isSpectator());
        GL11.glPushMatrix();
        if (groundList == 0) groundList = compileGround();
        GL11.glColor4f(light, light, light, 1);
        // The terrain is in world coordinates, the camera at the view entity's feet.
        GL11.glTranslated(-(view.prevPosX + (view.posX - view.prevPosX) * partialTicks),
                -(view.prevPosY + (view.posY - view.prevPosY) * partialTicks),
                -(view.prevPosZ + (view.posZ - view.prevPosZ) * partialTicks));
        GL11.glCallList(groundList);
        for (BlockPos pos : mc.renderGlobal.renderInfos) drawBlock(pos, 0.55F * light);
        GL11.glPopMatrix();
        mc.renderGlobal.renderEntities(view, frustum, partialTicks);
        if (mc.objectMouseOver != null && view instanceof EntityPlayer && !mc.gameSettings.hideGUI) {
            mc.renderGlobal.drawSelectionBox((EntityPlayer) view, mc.objectMouseOver, 0, partialTicks);
        }
        if (this.renderHand) {
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            renderHand(partialTicks, pass);
        }
        GL11.glDisable(GL11.GL_FOG);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1, 1, 1, 1);
    }

    /** The top faces of the ground as one display list, in a checkerboard of two greens. */
    private int compileGround() {
        int list = GL11.glGenLists(1);
        GL11.glNewList(list, GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_QUADS);
        float y = World.GROUND + 1;
        for (int x = -World.RADIUS; x <= World.RADIUS; x++) {
            for (int z = -World.RADIUS; z <= World.RADIUS; z++) {
                float shade = ((x + z) & 1) == 0 ? 1F : 0.88F;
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

    /** One grey cube, its sides darker than its top so the edges show. */
    private void drawBlock(BlockPos pos, float grey) {
        float x0 = pos.getX(), y0 = pos.getY(), z0 = pos.getZ();
        float x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor3f(grey, grey, grey);
        GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y1, z0);
        GL11.glColor3f(grey * 0.8F, grey * 0.8F, grey * 0.8F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y0, z0);
        GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x0, y1, z1);
        GL11.glColor3f(grey * 0.6F, grey * 0.6F, grey * 0.6F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x0, y1, z0);
        GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y0, z1);
        GL11.glEnd();
    }

    /** The sky and fog colour: the sky's, darker under blindness; the screen is cleared to it. */
    private void updateFogColor(float partialTicks) {
        // The sky darkens from sunset to night with the time of day.
        float daylight = mc.theWorld.getSunBrightness(partialTicks);
        fogColorRed = SKY[0] * daylight;
        fogColorGreen = SKY[1] * daylight;
        fogColorBlue = SKY[2] * daylight;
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
