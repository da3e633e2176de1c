/*
 * Holds one on/off setting per sprite family and answers, for each animated sprite, whether it may
 * advance. The public constructor finds the sprite class through the game's class loader; the
 * package constructor then binds a handle to its icon-name method and maps every legacy icon name,
 * prefixed with the minecraft namespace, to its family's setting. animate reads a sprite's name
 * through that handle and looks it up; any missing piece (module off, class or method not found,
 * unknown name, failing call) lets the sprite animate.
 */
package neutron.core.module.visual;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import neutron.core.features.textureanimations.AnimationCategory;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;

/**
 * Per-category switches that decide whether each animated atlas sprite is allowed to advance
 * its frames. A sprite whose family is on is ticked as vanilla; a sprite whose family is off
 * is not advanced.
 */
public final class TextureAnimations extends Module {

    static final String NAME = "Texture Animations";

    /**
     * Keyed by full icon name such as minecraft:blocks/water_still; both water names share the one
     * Water setting object, so a single toggle covers both.
     */
    private final Map<String, BoolSetting> animationSettings = new HashMap<>();
    /**
     * Null when the sprite class or accessor could not be found, which makes animate always return
     * true.
     */
    private final MethodHandle iconName;

    /** Resolves the sprite type from the running game's class loader. */
    public TextureAnimations(final GameAccess game, final Object minecraft, final Mappings mappings) {
        this(game, resolveSpriteClass(minecraft, mappings), mappings);
    }

    TextureAnimations(
            final GameAccess game, final Class<?> spriteClass, final Mappings mappings) {
        super(game, NAME, "Choose which animated atlas textures advance each tick.",
                Category.RENDER);
        this.iconName = bindIconName(spriteClass, mappings);
        for (final AnimationCategory category : AnimationCategory.values()) {
            // Every family starts on, so nothing is paused until a user turns one off.
            final BoolSetting setting = (BoolSetting) register(new BoolSetting(category.setting, true));
            for (final String path : category.legacyPaths()) {
                animationSettings.put("minecraft:" + path, setting);
            }
        }
    }

    /** The animated-sprite type of the running build, or null if it cannot be resolved. */
    static Class<?> resolveSpriteClass(final Object minecraft, final Mappings mappings) {
        if (minecraft == null || mappings == null) {
            return null;
        }
        try {
            return Mappings.GameClass.TEXTURE_ATLAS_SPRITE.resolve(
                    mappings, minecraft.getClass().getClassLoader());
        } catch (final ClassNotFoundException | LinkageError | SecurityException unavailable) {
            return null;
        }
    }

    /**
     * Binds the atlas icon-name accessor once, so the animation hook itself is a bare
     * invocation rather than a reflection or lookup per sprite.
     */
    static MethodHandle bindIconName(final Class<?> spriteClass, final Mappings mappings) {
        if (spriteClass == null || mappings == null) {
            return null;
        }
        final String methodName;
        // The accessor's name depends on the mappings in use; any other mappings leave the handle
        // null.
        switch (mappings) {
            case NOTCH:
                methodName = "i";
                break;
            case SRG:
                methodName = "func_94215_i";
                break;
            case MCP:
                methodName = "getIconName";
                break;
            default:
                return null;
        }
        try {
            // publicLookup only finds public methods. asType widens the receiver to Object so
            // animate can use invokeExact with an Object argument; without it the exact-type call
            // would fail on every sprite and leave everything animating.
            return MethodHandles.publicLookup()
                    .findVirtual(spriteClass, methodName, MethodType.methodType(String.class))
                    .asType(MethodType.methodType(String.class, Object.class));
        } catch (final ReflectiveOperationException | LinkageError | SecurityException unavailable) {
            return null;
        }
    }

    /**
     * Whether the given sprite may animate. A sprite that cannot be classified, or whose
     * family has no setting, is left animating as vanilla.
     */
    public boolean animate(final Object sprite) {
        if (!isEnabled() || iconName == null || sprite == null) {
            return true;
        }
        try {
            final String name = (String) iconName.invokeExact(sprite);
            final BoolSetting setting = animationSettings.get(name);
            // A name with no entry, such as a sprite outside these families, gets null and is
            // allowed to animate.
            return setting == null || setting.isOn();
        } catch (final Throwable unavailable) {
            return true;
        }
    }
}
