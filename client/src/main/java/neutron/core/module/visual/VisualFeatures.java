/*
 * The renderer features the client offers when OptiFine is absent: Connected Textures, Texture
 * Animations, Dynamic Lights and Custom Colors, built together from the game object and mappings.
 * RenderModules registers them through register(manager, hooks), which rejects each one whose
 * hooks did not install, and the Bridge handler forwards the visual* hooks to the answering
 * methods here (light, faces, atlas, color, animate). A module that is not registered is never
 * enabled, so its answers leave the game's values unchanged.
 */
package neutron.core.module.visual;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.hook.GameTransformer;
import neutron.core.mapping.Mappings;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;

/** Container of the four resource-pack renderer features. */
public final class VisualFeatures {
    /** Feature names in registration order, also used when every feature is rejected at once. */
    private static final String[] NAMES = {
            ConnectedTextures.NAME, TextureAnimations.NAME, DynamicLights.NAME, CustomColors.NAME };

    private final ConnectedTextures connectedTextures;
    private final TextureAnimations textureAnimations;
    private final DynamicLights dynamicLights;
    private final CustomColors customColors;

    public VisualFeatures(GameAccess game, Object minecraft, Mappings mappings) {
        connectedTextures = new ConnectedTextures(game, minecraft, mappings);
        textureAnimations = new TextureAnimations(game, minecraft, mappings);
        dynamicLights = new DynamicLights(game, minecraft, mappings);
        customColors = new CustomColors(game, minecraft, mappings);
    }

    /** Registers every feature without checking hooks, for the manifest. */
    public void register(ModuleManager manager) {
        for (Module module : modules()) manager.register(module);
    }

    /**
     * Registers each feature whose hooks all installed and rejects the others with the first
     * missing hook. The Forge face hook and the Nether and End fog hooks are optional: without
     * them Forge terrain keeps its faces and those dimensions keep their fog.
     */
    public void register(ModuleManager manager, GameTransformer hooks) {
        register(manager, hooks, connectedTextures, GameTransformer.Hook.VISUAL_ATLAS,
                GameTransformer.Hook.VISUAL_FACES_AO, GameTransformer.Hook.VISUAL_FACES_STANDARD);
        register(manager, hooks, textureAnimations, GameTransformer.Hook.VISUAL_ANIMATION);
        register(manager, hooks, dynamicLights, GameTransformer.Hook.VISUAL_LIGHT_WORLD,
                GameTransformer.Hook.VISUAL_LIGHT_CACHE);
        register(manager, hooks, customColors, GameTransformer.Hook.VISUAL_SKY, GameTransformer.Hook.VISUAL_FOG);
    }

    private static void register(ModuleManager manager, GameTransformer hooks, Module module,
            GameTransformer.Hook... required) {
        for (GameTransformer.Hook hook : required) {
            if (!hooks.has(hook)) {
                manager.reject(module.getName(), "Missing hook " + hook);
                return;
            }
        }
        manager.register(module);
    }

    /** Rejects every feature with one reason, when neither visual path could be built. */
    public static void rejectAll(ModuleManager manager, String reason) {
        for (String name : NAMES) manager.reject(name, reason);
    }

    private Module[] modules() {
        return new Module[] { connectedTextures, textureAnimations, dynamicLights, customColors };
    }

    /** Answers visualLight: the packed light at a block position with dynamic lights added. */
    public int light(int vanilla, Object position) {
        return dynamicLights.light(position, vanilla);
    }

    /**
     * Answers visualFaces: the quads of one block side, some replaced by connected-texture tiles;
     * the hook passes the world, block, position and side after the game's own list.
     */
    public List<?> faces(List<?> vanilla, Object world, Object block, Object position, Object side) {
        return connectedTextures.faces(world, block, position, side, vanilla);
    }

    /** Answers visualAtlas: an atlas is about to be stitched from the given resource manager. */
    public void atlas(Object atlas, Object manager) {
        connectedTextures.atlas(atlas, manager);
    }

    /**
     * Answers visualColor: the sky colour of a world (fog false) or the fog colour of a world
     * provider (fog true), recoloured by the resource pack.
     */
    public Object color(Object vanilla, Object worldOrProvider, boolean fog) {
        return customColors.color(worldOrProvider, vanilla, fog);
    }

    /** Answers visualAnimate: whether the sprite's animation may advance. */
    public boolean animate(Object sprite) {
        return textureAnimations.animate(sprite);
    }
}
