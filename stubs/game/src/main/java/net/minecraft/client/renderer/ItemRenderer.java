/*
 * Stand-in for the game: draws the held item in first person (renderItemInFirstPerson): the
 * stack the hand holds (itemToRender, taken from the hotbar each tick) as a block in the lower
 * right of the view, or the bare arm when the hand is empty. It swings with the arm, drops out of
 * view and comes back up when the hand takes up another stack, takes the pose of its use (a
 * sword held across to block, a bow pulled back, food or drink brought to the mouth) and a map
 * is held up before the view. Over the view come the overlays of being inside a block, under
 * water and burning (renderOverlays).
 */
package net.minecraft.client.renderer;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.EnumAction;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemMap;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import org.lwjgl.opengl.GL11;

public class ItemRenderer {
    private final Minecraft mc;
    private ItemStack itemToRender;
    /** How far the held item is raised (1 up, 0 out of view), now and a tick ago. */
    private float equippedProgress;
    private float prevEquippedProgress;

    public ItemRenderer(Minecraft mc) {
        this.mc = mc;
    }

    public void renderItemInFirstPerson(float partialTicks) {
        float lowering = 1.0F - (prevEquippedProgress + (equippedProgress - prevEquippedProgress) * partialTicks);
        AbstractClientPlayer player = mc.thePlayer;
        float swing = player.getSwingProgress(partialTicks);
        float pitch = player.prevRotationPitch + (player.rotationPitch - player.prevRotationPitch) * partialTicks;
        GlStateManager.pushMatrix();
        GlStateManager.enableRescaleNormal();
        if (this.itemToRender != null) {
            if (this.itemToRender.getItem() instanceof ItemMap) {
                this.renderItemMap(player, pitch, lowering, swing);
            } else {
                if (player.getItemInUseCount() > 0) {
                    EnumAction action = this.itemToRender.getItemUseAction();
                    if (action == EnumAction.EAT || action == EnumAction.DRINK) this.performDrinking(player, partialTicks);
                    this.transformFirstPersonItem(lowering, 0.0F);
                    if (action == EnumAction.BLOCK) {
                        GlStateManager.translate(-0.25F, 0.1F, 0.1F);
                        GlStateManager.rotate(70F, 0F, 1F, 0F);
                    }
                    if (action == EnumAction.BOW) this.doBowTransformations(partialTicks, player);
                } else {
                    this.transformFirstPersonItem(lowering, swing);
                }
                this.renderItem(player, this.itemToRender, ItemCameraTransforms.TransformType.FIRST_PERSON);
            }
        } else if (!player.isInvisible()) {
            this.transformFirstPersonItem(lowering, swing);
            GlStateManager.translate(0.08F, -0.18F, 0F);
            drawCuboid(0.18F, 0.18F, 0.5F, 0xD8A077);
        }
        GlStateManager.popMatrix();
        GlStateManager.disableRescaleNormal();
    }

    /** The held item's place in the lower right, lower while it is lowered, tipped forward by the swing (0 to 1). */
    private void transformFirstPersonItem(float lowering, float swing) {
        GlStateManager.translate(0.56F, -0.42F - lowering * 0.6F, -0.72F);
        GlStateManager.rotate(MathHelper.sin(swing * (float) Math.PI) * -60F, 1F, 0F, 0F);
    }

    /** Drawing a bow: it tilts and comes back toward the eye as it is pulled (fully after a second). */
    private void doBowTransformations(float partialTicks, AbstractClientPlayer player) {
        float pulled = this.itemToRender.getMaxItemUseDuration() - (player.getItemInUseCount() - partialTicks + 1.0F);
        GlStateManager.rotate(-30F, 0F, 0F, 1F);
        GlStateManager.translate(-0.2F, 0.1F, Math.min(1.0F, pulled / 20.0F) * 0.3F);
    }

    /** Eating or drinking: the item comes to the mouth within a few ticks and stays there while it is used. */
    private void performDrinking(AbstractClientPlayer player, float partialTicks) {
        float left = player.getItemInUseCount() - partialTicks + 1.0F;
        float toward = Math.min(1.0F, (this.itemToRender.getMaxItemUseDuration() - left) / 4.0F);
        GlStateManager.translate(-0.45F * toward, 0.25F * toward, 0.0F);
    }

    /**
     * A held map: a sheet held up before the view (higher the lower the player looks), showing the
     * ground around the world's middle with the player as a red dot.
     */
    private void renderItemMap(AbstractClientPlayer player, float pitch, float lowering, float swing) {
        GlStateManager.translate(0.0F, -0.25F - lowering * 0.6F + Math.max(0.0F, pitch) / 400.0F, -0.7F);
        GlStateManager.rotate(MathHelper.sin(swing * (float) Math.PI) * -30F - 20F, 1F, 0F, 0F);
        GL11.glNormal3f(0.0F, 0.0F, -1.0F);
        drawCuboid(0.5F, 0.5F, 0.01F, 0xE8DDB5);
        GlStateManager.translate(0.0F, 0.0F, 0.01F);
        drawCuboid(0.42F, 0.42F, 0.01F, 0x7FB238);
        float half = World.RADIUS + 0.5F;
        float x = (float) Math.max(-half, Math.min(half, player.posX)) / half * 0.21F;
        float z = (float) Math.max(-half, Math.min(half, player.posZ)) / half * 0.21F;
        GlStateManager.translate(x, -z, 0.01F);
        drawCuboid(0.03F, 0.03F, 0.01F, 0xFF0000);
    }

    /** The overlays over the first-person view: inside a solid block, under water, burning. */
    public void renderOverlays(float partialTicks) {
        EntityPlayerSP player = mc.thePlayer;
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GlStateManager.disableDepth();
        GlStateManager.disableTexture2D();
        GlStateManager.enableBlend();
        GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        BlockPos eyes = new BlockPos(player.posX, player.posY + player.getEyeHeight(), player.posZ);
        net.minecraft.block.Block block = mc.theWorld.getBlockState(eyes).getBlock();
        if (block.getMaterial().isSolid()) this.renderBlockInHand(partialTicks, new TextureAtlasSprite(
                "minecraft:blocks/" + net.minecraft.block.Block.blockRegistry.getNameForObject(block).getResourcePath()));
        if (!player.isSpectator()) {
            if (player.isInsideOfMaterial(Material.water)) this.renderWaterOverlayTexture(partialTicks);
            if (player.isBurning()) this.renderFireInFirstPerson(partialTicks);
        }
        GlStateManager.disableBlend();
        GlStateManager.enableTexture2D();
        GlStateManager.enableDepth();
        GlStateManager.color(1F, 1F, 1F, 1F);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    /** Inside a block: the block's face (the stand-in's textures are plain) darkened over the whole view. */
    private void renderBlockInHand(float partialTicks, TextureAtlasSprite sprite) {
        GlStateManager.color(0.1F, 0.1F, 0.1F, 0.95F);
        drawQuad(-1.0F, -1.0F, 1.0F, 1.0F);
    }

    /** Under water: the view tinted blue. */
    private void renderWaterOverlayTexture(float partialTicks) {
        GlStateManager.color(0.15F, 0.25F, 0.9F, 0.5F);
        drawQuad(-1.0F, -1.0F, 1.0F, 1.0F);
    }

    /** Burning: a flame at each side of the lower view, flickering. */
    private void renderFireInFirstPerson(float partialTicks) {
        float time = mc.thePlayer.ticksExisted + partialTicks;
        GlStateManager.color(1.0F, 0.5F, 0.1F, 0.9F);
        for (int side = -1; side <= 1; side += 2) {
            GlStateManager.pushMatrix();
            GlStateManager.translate(side * 0.5F, -0.3F, 0.0F);
            drawQuad(-0.45F, -0.7F, 0.45F, 0.25F + MathHelper.sin(time * 0.7F + side) * 0.08F);
            GlStateManager.popMatrix();
        }
    }

    private static void drawQuad(float x0, float y0, float x1, float y1) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x0, y0, -0.5F);
        GL11.glVertex3f(x1, y0, -0.5F);
        GL11.glVertex3f(x1, y1, -0.5F);
        GL11.glVertex3f(x0, y1, -0.5F);
        GL11.glEnd();
    }

    /**
     * The item as a cube (blocks) or a flat blade (other items) in a colour of its name; an
     * enchanted one shimmers with the glint (RenderItem.renderEffect) over it.
     */
    public void renderItem(EntityLivingBase entity, ItemStack stack, ItemCameraTransforms.TransformType transform) {
        if (stack == null) return;
        int rgb = 0x404040 + (stack.getDisplayName().hashCode() & 0xBFBFBF);
        GlStateManager.rotate(-20F, 0F, 1F, 0F);
        if (stack.getItem() instanceof ItemBlock) {
            drawCuboid(0.3F, 0.3F, 0.3F, rgb);
        } else {
            GlStateManager.rotate(35F, 1F, 0F, 0F);
            drawCuboid(0.06F, 0.5F, 0.06F, rgb);
        }
        if (stack.hasEffect()) {
            // The block item's unit cube, sized to the cuboid.
            boolean block = stack.getItem() instanceof ItemBlock;
            GlStateManager.scale(block ? 0.3F : 0.06F, block ? 0.3F : 0.5F, block ? 0.3F : 0.06F);
            GlStateManager.translate(-0.5F, -0.5F, -0.5F);
            mc.getRenderItem().renderEffect(net.minecraft.client.resources.model.SimpleBakedModel.BLOCK_ITEM);
        }
    }

    /** Called every tick: the hand takes up the hotbar's selected stack. */
    public void updateEquippedItem() {
        ItemStack held = mc.thePlayer == null ? null : mc.thePlayer.inventory.getCurrentItem();
        // Another stack: the item drops out of view first, then the new one comes up.
        prevEquippedProgress = equippedProgress;
        if (held != itemToRender) {
            equippedProgress = Math.max(0.0F, equippedProgress - 0.4F);
            if (equippedProgress == 0.0F) itemToRender = held;
        } else {
            equippedProgress = Math.min(1.0F, equippedProgress + 0.4F);
        }
    }

    private static void drawCuboid(float width, float height, float depth, int rgb) {
        float r = (rgb >> 16 & 255) / 255F, g = (rgb >> 8 & 255) / 255F, b = (rgb & 255) / 255F;
        float x0 = -width / 2, x1 = width / 2, y0 = -height / 2, y1 = height / 2, z0 = -depth / 2, z1 = depth / 2;
        GlStateManager.disableTexture2D();
        GlStateManager.enableDepth();
        GlStateManager.disableLighting();
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor3f(r, g, b);
        GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y1, z0);
        GL11.glColor3f(r * 0.5F, g * 0.5F, b * 0.5F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x0, y0, z1);
        GL11.glColor3f(r * 0.8F, g * 0.8F, b * 0.8F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y0, z0);
        GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x0, y1, z1);
        GL11.glColor3f(r * 0.65F, g * 0.65F, b * 0.65F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x0, y1, z0);
        GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y0, z1);
        GL11.glEnd();
        GlStateManager.enableTexture2D();
        GlStateManager.color(1F, 1F, 1F, 1F);
    }
}
