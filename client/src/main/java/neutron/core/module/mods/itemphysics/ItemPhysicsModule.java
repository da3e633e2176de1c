/*
 * Poses a dropped item's render matrix so it tumbles while airborne and lies flat when grounded.
 * applyPose reads entity and model data through the access object. It takes yaw from the hover
 * start, pitch from age and the rotation speed setting, and a height lift from the model's ground
 * transform. It then replaces the current GL matrix with that pose.
 */
package neutron.core.module.mods.itemphysics;

import neutron.core.features.itemphysics.ItemPitch;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

public final class ItemPhysicsModule extends Module {
    private static final float FLAT_COPY_SPACING = 0.046875f;
    private static final float FLAT_MODEL_HALF_DEPTH = 0.03125f;

    private final RenderAccess.ItemPhysics access;
    private final NumberSetting rotationSpeed =
            register(new NumberSetting("Rotation Speed", 0.1, 4.0, 0.1, 0.5));

    public ItemPhysicsModule(GameAccess game, RenderAccess.ItemPhysics access) {
        super(game, "Item Physics",
                "Makes dropped items tumble in the air and lie flat on the ground.", Category.RENDER);
        this.access = access;
    }

    public void applyPose(int itemCount, Object entity, double renderX, double renderY, double renderZ,
            float partialTicks, Object model) {
        boolean grounded = access.grounded(entity);
        boolean gui3d = access.isGui3d(model);

        float yaw = (float) Math.toDegrees(access.hoverStart(entity));
        // Grounded items pass age 0, because their pitch is a fixed 90 degrees. Airborne example:
        // age 10, partial 0.5 and speed 0.5 give 10.5*0.5*18 = 94.5 degrees.
        float pitch = pitch(grounded, grounded ? 0 : access.age(entity),
                partialTicks, rotationSpeed.getDouble());
        // Only flat (non-gui3d) models get a stack depth offset.
        float depth = gui3d ? 0f : flatStackRadius(itemCount);

        Object transform = access.groundTransform(model);
        float groundScale = access.groundScale(transform, grounded);
        // Airborne items are lifted by a quarter of the ground scale's magnitude, whatever the
        // model type.
        float y = grounded
                ? restHeight(gui3d, groundScale, access.groundDepthTranslation(transform), depth)
                : 0.25f * Math.abs(groundScale);

        replacePose((float) renderX, (float) renderY + y, (float) renderZ, yaw, pitch, depth);
    }

    // Replaces the current matrix with a fresh one carrying this pose.
    private static void replacePose(float x, float y, float z, float yaw, float pitch, float depth) {
        // The pop and push discard the matrix the caller pushed and start a fresh one. The caller
        // must push first, and the stack depth is unchanged afterwards.
        GL11.glPopMatrix();
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, z);
        GL11.glRotatef(yaw, 0f, 1f, 0f);
        GL11.glRotatef(pitch, 1f, 0f, 0f);

        if (depth > 0f) {
            GL11.glTranslatef(0f, 0f, -depth);
        }
    }

    static float pitch(boolean grounded, int age, float partialTicks, double rotationSpeed) {
        return ItemPitch.degrees(grounded, (double) age + partialTicks, rotationSpeed);
    }

    /**
     * Half the span of copies spaced 0.046875 apart: 3 items give 0.046875*2/2 = 0.046875, and a
     * single item gives 0.
     */
    static float flatStackRadius(int itemCount) {
        return FLAT_COPY_SPACING * (itemCount - 1) / 2f;
    }

    static float restHeight(boolean gui3d, float groundScale, float groundDepthTranslation,
            float depth) {
        // 3D models rest a quarter of the scale plus half the depth translation up. Flat models
        // rest their half-thickness times the scale, plus the full translation and the stack
        // depth.
        return gui3d
                ? 0.25f * Math.abs(groundScale) + 0.5f * groundDepthTranslation
                : FLAT_MODEL_HALF_DEPTH * Math.abs(groundScale) + groundDepthTranslation + depth;
    }
}
