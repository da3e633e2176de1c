/*
 * The GL side of Menu Blur: a two-pass (horizontal, then vertical) Gaussian blur of the current
 * picture, blended over it at the fade opacity, followed by a tinted background. Works without
 * framebuffer objects: the picture is copied into a texture, the horizontal pass is drawn and
 * copied into a second texture, the original is put back and the vertical pass of the second
 * texture is blended over it. Shader and textures live until close(). Needs OpenGL 2.0.
 */
package neutron.core.module.mods.menublur;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import neutron.core.ui.render.ScreenPass;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

final class GaussianBlur implements AutoCloseable {
    /** Largest radius the shader's weight table holds. */
    static final int MAX_RADIUS = 20;

    private static final String FRAGMENT = "#version 110\n"
            + "uniform sampler2D picture;\n"
            + "uniform vec2 step;\n"
            + "uniform int radius;\n"
            + "uniform float weights[" + (MAX_RADIUS + 1) + "];\n"
            + "uniform float alpha;\n"
            + "varying vec2 uv;\n"
            + "void main() {\n"
            + "  vec3 sum = texture2D(picture, uv).rgb * weights[0];\n"
            + "  for (int i = 1; i <= " + MAX_RADIUS + "; i++) {\n"
            + "    if (i > radius) break;\n"
            + "    sum += texture2D(picture, uv + step * float(i)).rgb * weights[i];\n"
            + "    sum += texture2D(picture, uv - step * float(i)).rgb * weights[i];\n"
            + "  }\n"
            + "  gl_FragColor = vec4(sum, alpha);\n"
            + "}\n";

    private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    private final FloatBuffer weightBuffer = BufferUtils.createFloatBuffer(MAX_RADIUS + 1);
    private int program;
    private int original;
    private int horizontal;
    private int width;
    private int height;

    /**
     * Normalised one-sided Gaussian weights for a radius: entry i weighs the samples i texels
     * away on both sides, sigma is half the radius (at least 1), and weights[0] plus twice the
     * rest sum to 1. The radius is clamped to 1..MAX_RADIUS.
     */
    static float[] weights(int radius) {
        int r = Math.max(1, Math.min(MAX_RADIUS, radius));
        double sigma = Math.max(1D, r / 2D);
        float[] result = new float[r + 1];
        double total = 0D;
        for (int i = 0; i <= r; i++) {
            double w = Math.exp(-(i * i) / (2D * sigma * sigma));
            result[i] = (float) w;
            total += i == 0 ? w : 2D * w;
        }
        for (int i = 0; i <= r; i++) result[i] /= (float) total;
        return result;
    }

    /** Blurs the current picture by radius texels, blended at opacity, then tints it with background (ARGB). */
    void draw(int radius, float opacity, int background) {
        ScreenPass.requireShaders("Menu Blur");
        viewport.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        int x = viewport.get(0);
        int y = viewport.get(1);
        int w = viewport.get(2);
        int h = viewport.get(3);
        if (w <= 0 || h <= 0 || opacity <= 0F) return;
        if (program == 0) {
            program = ScreenPass.program("Menu Blur", ScreenPass.PASS_THROUGH_VERTEX, FRAGMENT);
        }
        float[] kernel = weights(radius);

        int[] saved = ScreenPass.begin();
        try {
            if (original == 0 || w != width || h != height) allocate(w, h);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, original);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, w, h);
            GL20.glUseProgram(program);
            weightBuffer.clear();
            weightBuffer.put(kernel).flip();
            GL20.glUniform1(GL20.glGetUniformLocation(program, "weights"), weightBuffer);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "radius"), kernel.length - 1);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "picture"), 0);
            int step = GL20.glGetUniformLocation(program, "step");
            int alpha = GL20.glGetUniformLocation(program, "alpha");

            // Horizontal pass, drawn opaque, then kept.
            GL11.glDisable(GL11.GL_BLEND);
            GL20.glUniform2f(step, 1F / w, 0F);
            GL20.glUniform1f(alpha, 1F);
            quad();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, horizontal);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, w, h);

            // Put the original back (radius 0 is a plain copy), then blend the vertical pass.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, original);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "radius"), 0);
            weightBuffer.clear();
            weightBuffer.put(0, 1F);
            GL20.glUniform1(GL20.glGetUniformLocation(program, "weights"), weightBuffer);
            quad();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, horizontal);
            weightBuffer.clear();
            weightBuffer.put(kernel).flip();
            GL20.glUniform1(GL20.glGetUniformLocation(program, "weights"), weightBuffer);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "radius"), kernel.length - 1);
            GL20.glUniform2f(step, 0F, 1F / h);
            GL20.glUniform1f(alpha, opacity);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            quad();

            GL20.glUseProgram(0);
            float tint = (background >>> 24) / 255F * opacity;
            if (tint > 0F) {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glColor4f(((background >> 16) & 0xFF) / 255F, ((background >> 8) & 0xFF) / 255F,
                        (background & 0xFF) / 255F, tint);
                quad();
            }
        } finally {
            ScreenPass.end(saved);
        }
    }

    /** Frees the shader and both textures. */
    @Override
    public void close() {
        if (original != 0) GL11.glDeleteTextures(original);
        if (horizontal != 0) GL11.glDeleteTextures(horizontal);
        if (program != 0) GL20.glDeleteProgram(program);
        original = 0;
        horizontal = 0;
        program = 0;
    }

    /** A full-viewport quad; with the shader bound positions pass straight through, without it
     * the fixed pipeline's matrices are bypassed by loading identities. */
    private static void quad() {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0F, 0F); GL11.glVertex2f(-1F, -1F);
        GL11.glTexCoord2f(1F, 0F); GL11.glVertex2f(1F, -1F);
        GL11.glTexCoord2f(1F, 1F); GL11.glVertex2f(1F, 1F);
        GL11.glTexCoord2f(0F, 1F); GL11.glVertex2f(-1F, 1F);
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    private void allocate(int w, int h) {
        if (original != 0) GL11.glDeleteTextures(original);
        if (horizontal != 0) GL11.glDeleteTextures(horizontal);
        original = ScreenPass.texture(w, h, GL11.GL_LINEAR);
        horizontal = ScreenPass.texture(w, h, GL11.GL_LINEAR);
        width = w;
        height = h;
    }
}
