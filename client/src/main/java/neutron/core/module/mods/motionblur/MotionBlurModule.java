/*
 * Motion Blur: after the world is drawn and before the HUD, blends the previous blurred frame
 * over the new one and keeps the result for the next frame, so moving images leave a fading
 * trail. The kept frame lives in one texture the size of the framebuffer; it is dropped when the
 * size changes, the world unloads or the module turns off, and the first frame after that only
 * fills it.
 */
package neutron.core.module.mods.motionblur;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.ui.render.ScreenPass;

import org.lwjgl.opengl.GL11;

public final class MotionBlurModule extends Module {
    private final RenderAccess.MotionBlur access;
    private final NumberSetting strength;

    private int texture;
    private int width;
    private int height;
    private boolean filled;

    public MotionBlurModule(GameAccess game, RenderAccess.MotionBlur access) {
        super(game, "Motion Blur", "Leave a fading trail behind moving images", Category.RENDER);
        this.access = access;
        this.strength = register(new NumberSetting("Strength", 1D, 10D, 1D, 5D));
    }

    /**
     * Opacity of the previous frame drawn over the new one: strength 1..10 maps to 0.09..0.9,
     * capped below 1 so the trail always fades.
     */
    static float trailAlpha(double strength) {
        double clamped = Math.max(0D, Math.min(10D, strength));
        return (float) Math.min(0.9D, clamped * 0.09D);
    }

    public void apply() {
        if (access.world() == null) {
            release();
            return;
        }
        int[] size = game.framebufferSize();
        if (size == null || size[0] <= 0 || size[1] <= 0) return;
        if (texture == 0 || size[0] != width || size[1] != height) {
            release();
            allocate(size[0], size[1]);
        }
        int program = GlStateGuard.beginUntextured();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glOrtho(0, 1, 0, 1, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            if (filled) {
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glColor4f(1F, 1F, 1F, trailAlpha(strength.getDouble()));
                GL11.glBegin(GL11.GL_QUADS);
                GL11.glTexCoord2f(0F, 0F); GL11.glVertex2f(0F, 0F);
                GL11.glTexCoord2f(1F, 0F); GL11.glVertex2f(1F, 0F);
                GL11.glTexCoord2f(1F, 1F); GL11.glVertex2f(1F, 1F);
                GL11.glTexCoord2f(0F, 1F); GL11.glVertex2f(0F, 1F);
                GL11.glEnd();
            }
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            filled = true;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GlStateGuard.end(program);
        }
    }

    private void allocate(int w, int h) {
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        texture = ScreenPass.texture(w, h, GL11.GL_LINEAR);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        width = w;
        height = h;
        filled = false;
    }

    private void release() {
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
            texture = 0;
        }
        filled = false;
    }

    @Override
    protected void onDisable() {
        release();
    }
}
