/*
 * Moves the GL matrix from a player's model space to where a slot's item sits. The layer hook
 * runs with the matrix in the living renderer's model space (in blocks, y down); this scales it
 * to model pixels and places the slot: the cape hangs from the neck at the back, head and face
 * items turn with the head (read from the renderer's biped model, which is already posed for
 * this player), wings and shield sit on the upper back, and pets are placed by their own follow
 * state. Only players drawn by a humanoid model get cosmetics.
 */
package neutron.core.cosmetics;

import java.lang.reflect.Field;

import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;

import static org.lwjgl.opengl.GL11.*;

/** Places slot items on a player model. */
final class WorldAttachments {
    private final Class<?> livingRenderer;
    private final Class<?> biped;
    private final Field mainModel;
    private final Field head, rotationX, rotationY, pivotY;

    WorldAttachments(GameAccessImpl game) {
        PlayerInputs.Lookup lookup = game == null ? null
                : new PlayerInputs.Lookup(game.visualMinecraft().getClass(), game.visualMappings());
        livingRenderer = lookup == null ? null : lookup.type(Mappings.GameClass.LIVING_RENDERER);
        biped = lookup == null ? null : lookup.type(Mappings.GameClass.MODEL_BIPED);
        Class<?> modelBase = lookup == null ? null : lookup.type(Mappings.GameClass.MODEL_BASE);
        mainModel = modelField(livingRenderer, modelBase);
        head = lookup == null ? null : lookup.field(Mappings.GameClass.MODEL_BIPED, Mappings.Member.EMOTE_HEAD);
        rotationX = lookup == null ? null : lookup.field(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_ROTATION_X);
        rotationY = lookup == null ? null : lookup.field(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_ROTATION_Y);
        pivotY = lookup == null ? null : lookup.field(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_PIVOT_Y);
    }

    /**
     * The renderer's main model field. It has no mapping entry; RendererLivingEntity declares one
     * field of the model base type, so it is found by that type.
     */
    private static Field modelField(Class<?> renderer, Class<?> modelBase) {
        if (renderer == null || modelBase == null) return null;
        for (Field field : renderer.getDeclaredFields()) {
            if (field.getType() == modelBase) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /** Applies the slot's placement; false when the renderer is not one that wears cosmetics. */
    boolean attach(Object renderer, Slot slot, Frame frame) {
        if (livingRenderer == null || mainModel == null || !livingRenderer.isInstance(renderer)) return false;
        Object model;
        try { model = mainModel.get(renderer); }
        catch (ReflectiveOperationException | RuntimeException unavailable) { return false; }
        if (model == null || biped == null || !biped.isInstance(model)) return false;
        float headPivot = 0, headX = frame.headPitch, headY = frame.headYaw;
        try {
            Object part = head == null ? null : head.get(model);
            if (part != null && rotationX != null && rotationY != null && pivotY != null) {
                headX = (float) Math.toDegrees(rotationX.getFloat(part));
                headY = (float) Math.toDegrees(rotationY.getFloat(part));
                headPivot = pivotY.getFloat(part);
            }
        } catch (ReflectiveOperationException | RuntimeException unavailable) { /* Sampled values stay. */ }
        glScalef(0.0625f, 0.0625f, 0.0625f);
        place(slot, frame, headPivot, headY, headX);
        return true;
    }

    /**
     * Places a slot in model pixels, relative to the neck (y down, the back toward +z). Shared
     * with the wardrobe preview, which has no game model.
     */
    static void place(Slot slot, Frame frame, float headPivot, float headYaw, float headPitch) {
        switch (slot) {
            case CAPE:
                glTranslatef(0, 0, 2);
                break;
            case HEAD:
            case FACE:
                glTranslatef(0, headPivot, 0);
                glRotatef(headYaw, 0, 1, 0);
                glRotatef(headPitch, 1, 0, 0);
                break;
            case WINGS:
            case SHIELD:
                // A sneaking body leans forward by 0.5 radians about the neck.
                if (frame.sneaking) glRotatef(28.6f, 1, 0, 0);
                if (slot == Slot.WINGS) glTranslatef(0, 3, 2);
                else {
                    glTranslatef(0, 6, 2.5f);
                    glRotatef(180, 0, 1, 0);
                }
                break;
            default:
                break;
        }
    }
}
