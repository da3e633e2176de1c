/*
 * A render module that moves, rotates and scales first-person held items directly on the
 * fixed-function GL modelview matrix. offset() translates by the three offset settings. pose()
 * reads the rotations, takes the base Scale or a per-item scale from the HeldItems bridge, and
 * hands them to ItemTransform.model through the GL-backed POSE adapter. On the map path pose()
 * pushes a GL frame and records it in mapMatrixPushed, so every pose(true) must later be matched
 * by restoreMapPose(). onDisable() also pops that frame.
 */
package neutron.core.module.mods.itemcustomizer;

import java.util.Collections;
import java.util.List;

import neutron.core.features.itemcustomizer.ItemTransform;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ItemScales;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

public final class ItemCustomizerModule extends Module {

    // GL pose bridged through the shared transform.
    private static final ItemTransform.Pose POSE = new ItemTransform.Pose() {
        @Override
        public void translate(float x, float y, float z) {
            GL11.glTranslatef(x, y, z);
        }

        @Override
        public void rotateX(float d) {
            // glRotatef takes the angle in degrees, and the unit vector picks the X axis as the
            // rotation axis.
            GL11.glRotatef(d, 1.0f, 0.0f, 0.0f);
        }

        @Override
        public void rotateY(float d) {
            GL11.glRotatef(d, 0.0f, 1.0f, 0.0f);
        }

        @Override
        public void rotateZ(float d) {
            GL11.glRotatef(d, 0.0f, 0.0f, 1.0f);
        }

        @Override
        public void scale(float f) {
            GL11.glScalef(f, f, f);
        }
    };

    /**
     * These offsets match the "X Offset" to "Z Offset" keys read in Held.configure and default to
     * 0, so by default there is no translation.
     */
    private final NumberSetting offsetX = register(new NumberSetting("X Offset", -0.5, 0.5, 0.01, 0.0));
    private final NumberSetting offsetY = register(new NumberSetting("Y Offset", -0.5, 0.5, 0.01, 0.0));
    private final NumberSetting offsetZ = register(new NumberSetting("Z Offset", -0.5, 0.5, 0.01, 0.0));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.25, 2.0, 0.05, 1.0));
    /**
     * The overrides setting gets itemChoices as a method reference, so its choices are read from
     * the bridge each time they are needed.
     */
    private final ItemScales overrides = register(new ItemScales(this::itemChoices));

    private final RenderAccess.HeldItems items;
    private final NumberSetting rotationX = register(new NumberSetting("X Rotation", -180.0, 180.0, 1.0, 0.0));
    private final NumberSetting rotationY = register(new NumberSetting("Y Rotation", -180.0, 180.0, 1.0, 0.0));
    private final NumberSetting rotationZ = register(new NumberSetting("Z Rotation", -180.0, 180.0, 1.0, 0.0));
    /**
     * mapMatrixPushed is true exactly while a frame pushed by pose(true) is still open, which
     * keeps pushes and pops paired.
     */
    private boolean mapMatrixPushed;

    public ItemCustomizerModule(GameAccess game) {
        // With no bridge, pose() uses only the base Scale and the overrides setting offers no
        // choices.
        this(game, null);
    }

    public ItemCustomizerModule(GameAccess game, RenderAccess.HeldItems items) {
        super(game, "Item Customizer", "Adjust the position, size and rotation of first-person held items.",
                Category.RENDER);
        this.items = items;
    }

    /**
     * forCatalog() builds a module with no game and no bridge and adds the Shield Height and Totem
     * Size settings, which the normal constructors do not register; Held.configure reads the same
     * keys.
     */
    public static ItemCustomizerModule forCatalog() {
        ItemCustomizerModule module = new ItemCustomizerModule(null);
        module.register(new NumberSetting("Shield Height", 0.0, 1.0, 0.01, 0.25));
        module.register(new NumberSetting("Totem Size", 0.05, 2.0, 0.05, 0.5));
        return module;
    }

    /**
     * Feeds the overrides setting with the HeldItems bridge's choices
     * (empty when there is none).
     */
    private List<String> itemChoices() {
        return items == null ? Collections.emptyList() : items.choices();
    }

    /** Applies the positional offset (skipped when zero). */
    public void offset() {
        float x = offsetX.getFloat();
        float y = offsetY.getFloat();
        float z = offsetZ.getFloat();
        // The exact comparison with zero skips the GL call while all three settings are at their
        // default.
        if (x != 0.0F || y != 0.0F || z != 0.0F) {
            GL11.glTranslatef(x, y, z);
        }
    }

    /**
     * Applies the item pose (rotation + scale); skipped entirely when no-op. On the map path
     * the pose is wrapped in a GL modelview frame that is popped again by
     * {@link #restoreMapPose}.
     */
    public void pose(boolean map) {
        float rx = rotationX.getFloat();
        float ry = rotationY.getFloat();
        float rz = rotationZ.getFloat();
        // With a bridge, the bridge works out the scale from the overrides and the base Scale.
        float s = items == null ? scale.getFloat() : (float) items.renderedScale(overrides, scale.getDouble());
        // When nothing changes, no frame is pushed, so a later restoreMapPose() has nothing to
        // pop.
        if (!ItemTransform.changed(rx, ry, rz, s)) {
            return;
        }
        if (map) {
            if (mapMatrixPushed) { // close a frame that is still open
                GL11.glPopMatrix();
                mapMatrixPushed = false;
            }
            // Pushing before the model is applied means restoreMapPose() can undo exactly this map
            // transform.
            GL11.glPushMatrix();
            mapMatrixPushed = true;
        }
        // Outside the map path the transform goes straight onto the current matrix, so the
        // caller's own frame has to contain it.
        ItemTransform.model(POSE, map, rx, ry, rz, s);
    }

    /**
     * Pops the matrix frame pushed by {@link #pose} on the map path. No-op when nothing is
     * pushed, so it is safe to call unconditionally.
     */
    public void restoreMapPose() {
        // The flag check means this pops only a frame this module pushed, so it never pops a
        // caller's frame.
        if (mapMatrixPushed) {
            GL11.glPopMatrix();
            mapMatrixPushed = false;
        }
    }

    @Override
    protected void onDisable() {
        restoreMapPose(); // never leave the matrix pushed when the module is turned off
    }
}
