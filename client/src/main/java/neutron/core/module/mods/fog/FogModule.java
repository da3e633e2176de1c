/*
 * Fog: reshapes the world fog vanilla sets up. setupFog runs at the end of the renderer's fog
 * setup: it reads the linear range vanilla chose, saves vanilla's fog state and applies the
 * module's own range (or removes the fog) for air, and may clear water and lava fog. restoreFog,
 * which runs before the next setup and after each world pass, puts the saved vanilla state back,
 * so the hand, the HUD and anything drawn later see vanilla fog. updateFogColor replaces the sky
 * clear colour and the fog colour when a custom colour is chosen. Blindness fog is never touched.
 */
package neutron.core.module.mods.fog;

import java.nio.FloatBuffer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class FogModule extends Module {
    /** Start and end put past any render distance, so "removed" fog never reaches geometry. */
    static final float REMOVED_START = 1.0E6F;
    static final float REMOVED_END = 2.0E6F;

    private final FogAccess access;
    /** Null on the OptiFine path, whose own fog options set the distances. */
    private final BoolSetting remove;
    private final NumberSetting start;
    private final NumberSetting end;
    private final BoolSetting waterFog;
    private final BoolSetting lavaFog;
    private final BoolSetting dimensionFog;
    private final BoolSetting customColor;
    private final ColorSetting color;

    private final FloatBuffer colorBuffer = BufferUtils.createFloatBuffer(16);
    /** Vanilla fog mode, start, end and density the last setupFog replaced; valid while saved is true. */
    private int savedMode;
    private float savedStart;
    private float savedEnd;
    private float savedDensity;
    private boolean saved;

    /**
     * visualFeaturesAllowed is false where OptiFine runs the visual path; its own fog settings
     * own the distances then, so only the medium toggles and the colour are offered.
     */
    public FogModule(GameAccess game, FogAccess access, boolean visualFeaturesAllowed) {
        super(game, "Fog", "Change the distance and colour of world fog", Category.RENDER);
        this.access = access;
        if (visualFeaturesAllowed) {
            remove = register(new BoolSetting("Remove Fog", false));
            start = register(new NumberSetting("Start", 0D, 100D, 5D, 75D));
            end = register(new NumberSetting("End", 10D, 200D, 5D, 100D));
        } else {
            remove = null;
            start = null;
            end = null;
        }
        waterFog = register(new BoolSetting("Water Fog", true));
        lavaFog = register(new BoolSetting("Lava Fog", true));
        dimensionFog = register(new BoolSetting("Nether Fog", true));
        customColor = register(new BoolSetting("Custom Color", false));
        color = register(new ColorSetting("Color", 0xC0D8FF));
    }

    /** The manifest entry: every setting, with no game behind it. */
    public static FogModule forCatalog() {
        return new FogModule(null, null, true);
    }

    /**
     * The linear fog range for air, from the end distance vanilla chose (its far plane):
     * start and end are percentages of it, end is kept at least one block past start, and
     * removed fog lies beyond any view distance.
     */
    static float[] airRange(float vanillaEnd, boolean removed, double startPercent, double endPercent) {
        if (removed) return new float[] { REMOVED_START, REMOVED_END };
        float from = (float) (vanillaEnd * startPercent / 100D);
        float to = (float) (vanillaEnd * endPercent / 100D);
        return new float[] { from, Math.max(to, from + 1F) };
    }

    public void setupFog(Object renderer, float partialTicks) {
        Object viewer = access.viewer();
        if (viewer == null || access.blind(viewer)) return;
        FogAccess.Medium medium = access.medium(viewer, partialTicks);
        float[] range = null;
        if (medium == FogAccess.Medium.WATER) {
            if (!waterFog.isOn()) range = new float[] { REMOVED_START, REMOVED_END };
        } else if (medium == FogAccess.Medium.LAVA) {
            if (!lavaFog.isOn()) range = new float[] { REMOVED_START, REMOVED_END };
        } else if (!access.cloudFog(renderer)) {
            boolean close = access.dimensionFog(viewer);
            if (close && !dimensionFog.isOn() || !close && remove != null) {
                float vanillaEnd = GL11.glGetFloat(GL11.GL_FOG_END);
                // The nether's close fog ends at half the far plane (at most 96 blocks), so its
                // own end is doubled to get back to the far plane the air range is taken from.
                float far = close ? vanillaEnd * 2F : vanillaEnd;
                range = remove == null
                        ? airRange(far, false, 75D, 100D)
                        : airRange(far, remove.isOn(), start.getDouble(), end.getDouble());
            }
        }
        if (customColor.isOn()) {
            int rgb = color.get();
            colorBuffer.clear();
            colorBuffer.put(((rgb >> 16) & 0xFF) / 255F).put(((rgb >> 8) & 0xFF) / 255F)
                    .put((rgb & 0xFF) / 255F).put(1F).flip();
            GL11.glFog(GL11.GL_FOG_COLOR, colorBuffer);
        }
        if (range == null) return;
        // Vanilla sets its fog afresh before every call, so the latest state is the one to restore.
        savedMode = GL11.glGetInteger(GL11.GL_FOG_MODE);
        savedStart = GL11.glGetFloat(GL11.GL_FOG_START);
        savedEnd = GL11.glGetFloat(GL11.GL_FOG_END);
        savedDensity = GL11.glGetFloat(GL11.GL_FOG_DENSITY);
        saved = true;
        access.linear(range[0], range[1]);
    }

    /** Replaces the sky clear colour with the custom colour while that option is on. */
    public void updateFogColor(Object renderer, float partialTicks) {
        if (!customColor.isOn() || access.viewer() == null) return;
        int rgb = color.get();
        access.clearColor(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F);
    }

    /** Puts back the vanilla fog state setupFog replaced; a no-op when nothing was replaced. */
    public void restoreFog() {
        if (!saved) return;
        saved = false;
        access.restore(savedMode, savedStart, savedEnd, savedDensity);
    }
}
