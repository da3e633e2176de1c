/*
 * The visual path taken when OptiFine is present. OptiFine draws connected textures, dynamic
 * lights, custom colours, better grass and natural textures itself, so the modules of those names
 * turn OptiFine's own options on while enabled instead of hooking the renderer, and put the
 * user's values back when disabled. Before the game or OptiFine writes its options file,
 * beforeSave puts them back too, so the overrides are never saved; the next tick applies them
 * again without a reload. Texture Animations works as without OptiFine, through the animation
 * hook, when that hook installed.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;

/** Renderer features handed over to OptiFine's options, plus Texture Animations. */
public final class OptiFineVisuals {
    /** OptiFine's value of its quality options meaning Fancy. */
    private static final int FANCY = 2;

    private final TextureAnimations animations;
    private final boolean animationHook;
    private final List<OptionModule> options = new ArrayList<>();
    /** Option modules whose OptiFine fields are missing, rejected by register. */
    private final List<String> absent = new ArrayList<>();

    public OptiFineVisuals(GameAccess game, Object minecraft, Mappings mappings, boolean animationHook) {
        this.animations = new TextureAnimations(game, minecraft, mappings);
        this.animationHook = animationHook;
        Game handles = Game.resolve(minecraft, mappings);
        option(game, handles, ConnectedTextures.NAME, "Turn on OptiFine's connected textures.", true,
                "ofConnectedTextures", FANCY);
        option(game, handles, DynamicLights.NAME, "Turn on OptiFine's dynamic lights.", false,
                "ofDynamicLights", FANCY);
        option(game, handles, CustomColors.NAME, "Turn on OptiFine's custom colors.", true,
                "ofCustomColors", true);
        option(game, handles, "Better Grass and Snow", "Turn on OptiFine's better grass and snow.", false,
                "ofBetterGrass", FANCY, "ofBetterSnow", true);
        option(game, handles, "Natural Textures", "Turn on OptiFine's natural textures.", true,
                "ofNaturalTextures", true);
    }

    private void option(GameAccess game, Game handles, String name, String description, boolean resources,
            Object... fieldsAndValues) {
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field field = handles == null ? null : handles.option((String) fieldsAndValues[i]);
            if (field == null) continue;
            fields.add(field);
            values.add(fieldsAndValues[i + 1]);
        }
        if (fields.isEmpty()) absent.add(name);
        else options.add(new OptionModule(game, name, description, handles, resources, fields, values));
    }

    /**
     * Registers Texture Animations when its hook installed and every option module OptiFine offers;
     * the others are rejected with the reason.
     */
    public void register(ModuleManager manager) {
        if (animationHook) manager.register(animations);
        else manager.reject(TextureAnimations.NAME, "Missing hook VISUAL_ANIMATION");
        for (OptionModule option : options) manager.register(option);
        for (String name : absent) manager.reject(name, "Not offered by this OptiFine version");
    }

    /** Puts the user's option values back before the options file is written. */
    public void beforeSave() {
        for (OptionModule option : options) option.restore(true);
    }

    /** Whether the sprite's animation may advance; true without the animation hook. */
    public boolean animate(Object sprite) {
        return !animationHook || animations.animate(sprite);
    }

    /** The settings object and the two reloads an option change may need. */
    private static final class Game {
        final Object minecraft;
        final Field settings;
        final Method refreshResources;
        final Field renderGlobal;
        final Method loadRenderers;

        private Game(Object minecraft, Mappings mappings) throws ReflectiveOperationException {
            this.minecraft = minecraft;
            Class<?> mc = minecraft.getClass();
            settings = mc.getField(Mappings.Member.SETTINGS.in(mappings));
            refreshResources = mc.getMethod(name(mappings, "e", "func_110436_a", "refreshResources"));
            renderGlobal = mc.getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
            loadRenderers = renderGlobal.getType().getMethod(name(mappings, "a", "func_72712_a", "loadRenderers"));
        }

        static Game resolve(Object minecraft, Mappings mappings) {
            if (minecraft == null || mappings == null) return null;
            try {
                return new Game(minecraft, mappings);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return null;
            }
        }

        private static String name(Mappings mappings, String notch, String srg, String mcp) {
            return mappings == Mappings.NOTCH ? notch : mappings == Mappings.SRG ? srg : mcp;
        }

        /** OptiFine adds its options as public instance fields of the settings class. */
        Field option(String name) {
            try {
                return settings.getType().getField(name);
            } catch (NoSuchFieldException | SecurityException missing) {
                return null;
            }
        }

        Object settings() throws IllegalAccessException {
            return settings.get(minecraft);
        }

        /** OptiFine rereads texture-related options on a resource reload, the others on a renderer rebuild. */
        void reload(boolean resources) {
            try {
                if (resources) {
                    refreshResources.invoke(minecraft);
                } else {
                    Object renderer = renderGlobal.get(minecraft);
                    if (renderer != null) loadRenderers.invoke(renderer);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // The new value takes effect at OptiFine's next reload instead.
            }
        }
    }

    /** One module that holds OptiFine option fields at their "on" values while enabled. */
    private static final class OptionModule extends Module {
        private final Game game;
        private final boolean resources;
        private final List<Field> fields;
        private final List<Object> values;
        private final Object[] originals;
        /** Whether the fields currently hold this module's values. */
        private boolean applied;
        /** Set when beforeSave restored the fields, so reapplying them needs no reload. */
        private boolean quiet;

        OptionModule(GameAccess access, String name, String description, Game game, boolean resources,
                List<Field> fields, List<Object> values) {
            super(access, name, description, Category.RENDER);
            this.game = game;
            this.resources = resources;
            this.fields = fields;
            this.values = values;
            this.originals = new Object[fields.size()];
        }

        @Override
        public synchronized void onTick() {
            if (applied || !isEnabled()) return;
            try {
                Object settings = game.settings();
                if (settings == null) return;
                boolean changed = false;
                for (int i = 0; i < fields.size(); i++) {
                    Object current = fields.get(i).get(settings);
                    originals[i] = current;
                    if (!values.get(i).equals(current)) {
                        fields.get(i).set(settings, values.get(i));
                        changed = true;
                    }
                }
                applied = true;
                if (changed && !quiet) game.reload(resources);
                quiet = false;
            } catch (IllegalAccessException | RuntimeException unavailable) {
                applied = false;
            }
        }

        @Override
        protected void onDisable() {
            restore(false);
        }

        /**
         * Writes back the values found before applying, except where the field no longer holds
         * this module's value (the user changed it in OptiFine's menu meanwhile).
         */
        synchronized void restore(boolean forSave) {
            if (!applied) return;
            applied = false;
            quiet = forSave;
            try {
                Object settings = game.settings();
                if (settings == null) return;
                boolean changed = false;
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    if (values.get(i).equals(field.get(settings)) && !values.get(i).equals(originals[i])) {
                        field.set(settings, originals[i]);
                        changed = true;
                    }
                }
                if (changed && !forSave) game.reload(resources);
            } catch (IllegalAccessException | RuntimeException unavailable) {
                // The fields keep the module's values until the next restore.
            }
        }
    }
}
