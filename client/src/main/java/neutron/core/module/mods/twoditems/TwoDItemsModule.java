/*
 * 2D Items: dropped items are drawn as one flat picture that always faces the camera, instead of
 * several spinning 3D copies. The picture is the model's front-facing (south) quads, so a block
 * shows its front face; a model with none (one the game draws with its own renderer, such as a
 * chest's) shows its particle sprite. The item renderer asks draw() before it positions the
 * copies; true means the picture was drawn and vanilla draws no copy.
 */
package neutron.core.module.mods.twoditems;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class TwoDItemsModule extends Module {
    private final RenderAccess.TwoDItems access;
    private final NumberSetting size;
    private final BoolSetting bobbing;
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    public TwoDItemsModule(GameAccess game, RenderAccess.TwoDItems access) {
        super(game, "2D Items", "Draw dropped items as flat sprites facing you", Category.RENDER);
        this.access = access;
        this.size = register(new NumberSetting("Size", 0.5D, 2D, 0.05D, 1D));
        this.bobbing = register(new BoolSetting("Bobbing", true));
    }

    /** Vanilla's bob height for a dropped item: 0..0.2 blocks, one cycle every 20π ticks. */
    static float bob(int age, float partialTicks, float hoverStart) {
        return (float) Math.sin((age + partialTicks) / 10F + hoverStart) * 0.1F + 0.1F;
    }

    public boolean draw(Object entity, double x, double y, double z, float partialTicks, Object model) {
        Object stack = access.stack(entity);
        Object item = access.item(stack);
        if (item == null || model == null) return false;
        List<Object> quads = new ArrayList<>();
        for (Object quad : access.generalQuads(model)) {
            if (access.facesFront(quad)) quads.add(quad);
        }
        quads.addAll(access.frontQuads(model));
        float[] uv = quads.isEmpty() ? access.particleUv(model) : null;
        if (quads.isEmpty() && uv == null) return false;

        float scale = size.getFloat() * 0.5F;
        float lift = bobbing.isOn() ? bob(access.age(entity), partialTicks, access.hoverStart(entity)) : 0.1F;
        GL11.glPushMatrix();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glTranslated(x, y + lift + 0.5F * scale, z);
            // Keep the translation, drop the view rotation: the sprite faces the camera.
            matrix.clear();
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 3; row++) {
                    matrix.put(column * 4 + row, column == row ? 1F : 0F);
                }
            }
            GL11.glLoadMatrix(matrix);
            GL11.glScalef(scale, scale, scale);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBegin(GL11.GL_QUADS);
            // Without a front-facing quad, the particle sprite upright and untinted.
            for (int corner = 0; uv != null && corner < 4; corner++) {
                boolean right = corner == 1 || corner == 2, top = corner >= 2;
                GL11.glColor4f(1F, 1F, 1F, 1F);
                GL11.glTexCoord2f(uv[right ? 1 : 0], uv[top ? 2 : 3]);
                GL11.glVertex3f(right ? 0.5F : -0.5F, top ? 0.5F : -0.5F, 0F);
            }
            for (Object quad : quads) {
                int rgb = access.color(quad, item, stack);
                GL11.glColor4ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, (byte) 0xFF);
                int[] data = access.vertexData(quad);
                int stride = data.length / 4;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int at = vertex * stride;
                    GL11.glTexCoord2f(Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]));
                    // Model space runs 0..1 with the face at the front; centre it on the origin.
                    GL11.glVertex3f(Float.intBitsToFloat(data[at]) - 0.5F,
                            Float.intBitsToFloat(data[at + 1]) - 0.5F, 0F);
                }
            }
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
        return true;
    }
}
