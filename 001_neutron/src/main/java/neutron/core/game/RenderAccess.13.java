/*
 * Reaches game rendering and world state through reflection, for a look-at overlay, the F3 text,
 * screenshot messages and chat text. Each nested class resolves its game classes, fields and
 * methods once, while it is constructed. After that, every read goes through GameAccessImpl.get
 * and every call through GameAccessImpl.invoke. All of them share the outer minecraftClass and
 * minecraft instance. For the overlay, target() picks a BlockTarget or EntityTarget from the
 * current crosshair hit, its name() and icon() describe it, and drawIcon renders the icon object
 * at a screen position.
 */
package neutron.core.game;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.module.mods.chat.ChatModule;
import neutron.core.module.mods.f3display.F3DisplayModule;
import neutron.core.ui.render.GlCacheMirror;
import org.lwjgl.opengl.GL11;

/**
 * The nested classes are inner, not static, so they can only be created through a RenderAccess
 * instance, and they reuse its minecraft object and its type/method/field/constant helpers.
 */
public final class RenderAccess {
    private final Class<?> minecraftClass;
    private final Object minecraft;

    /**
     * Each resolved member is held in a field initialiser, and these run in textual order. A field
     * that uses another one, such as relativeHardness using forgeHarvestTool, must be declared
     * after it.
     */
    public final class Waila {
        private final Class<?> itemClass = type(GameClass.ITEM);
        private final Class<?> droppedClass = type(GameClass.ITEM_ENTITY);
        private final Class<?> entityTypes = type(GameClass.ENTITY_TYPES);
        private final Method renderer = method(minecraftClass, Member.GUI_ITEM_RENDERER);
        private final Method draw = method(type(GameClass.RENDER_ITEM), Member.GUI_ITEM_DRAW,
                type(GameClass.ITEM_STACK), int.class, int.class);
        private final Method lighting = method(type(GameClass.GUI_LIGHTING), Member.GUI_ITEM_LIGHTING);
        private final Method bindTexture = method(type(GameClass.GL_STATE_MANAGER),
                Member.BIND_GL_TEXTURE, int.class);
        private final Class<?> glState = type(GameClass.GL_STATE_MANAGER);
        /**
         * Created lazily on the first drawIcon call, then reused for every later draw.
         */
        private GlCacheMirror cache;
        private final Method stackName = method(itemClass, Member.ITEM_STACK_DISPLAY_NAME,
                type(GameClass.ITEM_STACK));
        private final Method fromBlock = method(itemClass, Member.BLOCK_ITEM_FORM,
                type(GameClass.BLOCK));
        private final Method namedItem = method(itemClass, Member.ITEM_BY_NAME, String.class);
        private final Method picked = method(type(GameClass.BLOCK),
                Member.BLOCK_PICK_ITEM, type(GameClass.WORLD), type(GameClass.BLOCK_POS));
        private final Method damage = method(type(GameClass.BLOCK),
                Member.BLOCK_PICK_DAMAGE, type(GameClass.WORLD), type(GameClass.BLOCK_POS));
        private final Method dropped = method(droppedClass, Member.GET_ENTITY_ITEM);
        private final Method typeId = method(entityTypes, Member.ENTITY_TYPE_ID,
                type(GameClass.ENTITY));
        private final Field eggs = field(entityTypes, Member.ENTITY_EGGS);
        /**
         * Resolved here so that stack() only has to call newInstance: item, count, metadata.
         */
        private final Constructor<?> stack = type(GameClass.ITEM_STACK)
                .getConstructor(itemClass, int.class, int.class);

        /**
         * Returns null for a null item, so lookups that found no item pass straight through;
         * otherwise it builds a one-item stack with the given metadata.
         */
        private Object stack(Object item, int metadata) {
            if (item == null) return null;
            try {
                return stack.newInstance(item, 1, metadata);
            } catch (ReflectiveOperationException failure) {
                // The constructor was found at construction time, so a failure here is unexpected
                // and is rethrown unchecked.
                throw new IllegalStateException(failure);
            }
        }

        /**
         * Draws an item stack with the game's GUI item renderer at (x, y), scaled by guiScale. It
         * saves and later restores matrix and attribute state so that the caller's render state is
         * unchanged afterwards.
         */
        public void drawIcon(Object icon, float x, float y, float guiScale) {
            if (cache == null) cache = new GlCacheMirror(glState);
            // Paired with transfer(true) in the finally block, so the two calls always bracket the
            // draw, even when it throws.
            cache.transfer(false);
            // Everything pushed here is popped in reverse order in the finally block; changing one
            // side without the other unbalances the GL stacks.
            GL11.glPushAttrib(0x000FFFFF);
            GL11.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            // Flattening projection Z shrinks the item model's depth, so a 3D block icon does not
            // clip through the rest of the GUI.
            GL11.glScalef(1.0F, 1.0F, 0.001F);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            try {
                GameAccessImpl.invoke(lighting, null);
                GL11.glTranslatef(x, y, 0.0F);
                GL11.glScalef(guiScale, guiScale, 1.0F);
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                GL11.glEnable(GL11.GL_ALPHA_TEST);
                GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                // LEQUAL together with the tiny depth range below puts the icon right at the near
                // plane, so it draws over anything already in the depth buffer.
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                GL11.glDepthMask(true);
                GL11.glDepthRange(0.0, 0.0001);
                // Binds texture 0 through the game's state manager rather than plain GL, so the
                // game's own cached binding stays in step before the renderer binds its atlas.
                GameAccessImpl.invoke(bindTexture, null, 0);
                // The renderer is fetched from the minecraft instance on every draw, not cached,
                // then asked to draw the stack at the local origin already translated to (x, y).
                GameAccessImpl.invoke(draw, GameAccessImpl.invoke(renderer, minecraft), icon, 0, 0);
            } finally {
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPopClientAttrib();
                GL11.glPopAttrib();
                cache.transfer(true);
            }
        }

        private final Class<?> hitClass = type(GameClass.HIT_RESULT);
        private final Class<?> posClass = type(GameClass.BLOCK_POS);
        private final Class<?> stateClass = type(GameClass.BLOCK_STATE);
        private final Class<?> blockClass = type(GameClass.BLOCK);
        private final Class<?> worldClass = type(GameClass.WORLD);
        private final Class<?> entityClass = type(GameClass.ENTITY);
        private final Class<?> playerClass = type(GameClass.ENTITY_PLAYER);
        private final Class<?> livingClass = type(GameClass.ENTITY_LIVING_BASE);
        private final Class<?> capabilitiesClass = type(GameClass.CAPABILITIES);
        /**
         * The fields below are used by target() and the Target subclasses; the Forge-only lookups
         * may resolve to null.
         */
        private final Field mouseOver = field(minecraftClass, Member.MOUSE_OVER);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field hitType = field(hitClass, Member.HIT_TYPE);
        private final Field hitEntity = field(hitClass, Member.HIT_ENTITY);
        /**
         * Hit kinds are compared by identity in target(), so these must be the same constant
         * objects the game stores in a hit result.
         */
        private final Object blockHit = constant(GameClass.HIT_TYPE, Member.BLOCK_HIT);
        private final Object entityHit = constant(GameClass.HIT_TYPE, Member.ENTITY_HIT);
        /**
         * Read with a null receiver in registryId(), so it is expected to be static.
         */
        private final Field registry = field(blockClass, Member.BLOCK_REGISTRY);
        private final Field inventory = field(playerClass, Member.PLAYER_INVENTORY_FIELD);
        private final Field capabilities = field(playerClass, Member.CAPABILITIES_FIELD);
        private final Field creative = field(capabilitiesClass, Member.CAPABILITIES_CREATIVE);
        private final Object air = constant(GameClass.MATERIAL, Member.AIR_MATERIAL);
        private final Method hitPos = method(hitClass, Member.HIT_BLOCK_POS);
        private final Method blockLoaded = method(worldClass, Member.IS_BLOCK_LOADED, posClass);
        private final Method blockState = method(worldClass, Member.BLOCK_STATE_AT, posClass);
        private final Method stateBlock = method(stateClass, Member.STATE_BLOCK);
        private final Method blockName = method(blockClass, Member.BLOCK_LOCALIZED_NAME);
        private final Method registryName = method(registry.getType(), Member.REGISTRY_NAME,
                Object.class);
        private final Method x = method(posClass, Member.BLOCK_POS_X);
        private final Method y = method(posClass, Member.BLOCK_POS_Y);
        private final Method z = method(posClass, Member.BLOCK_POS_Z);
        private final Method light = method(worldClass, Member.BLOCK_LIGHT, posClass);
        private final Method material = method(blockClass, Member.BLOCK_MATERIAL);
        private final Method toolNotRequired = method(type(GameClass.MATERIAL),
                Member.MATERIAL_TOOL_NOT_REQUIRED);
        private final Method canHarvest = method(inventory.getType(),
                Member.HELD_ITEM_CAN_HARVEST, blockClass);
        private final Method hardness = method(blockClass, Member.BLOCK_HARDNESS, worldClass, posClass);
        /**
         * Null when the block class has no getHarvestTool(state); harvestHint then skips straight
         * to the material check.
         */
        private final Method forgeHarvestTool = forgeHarvestTool();
        private final Method forgePick = forgePick();
        /**
         * Looked up by its plain name, not through the mappings, and null when absent, so icon()
         * can use it only when present.
         */
        private Method forgePick() {
            try {
                return blockClass.getMethod("getPickBlock", hitClass, worldClass, posClass, playerClass);
            } catch (NoSuchMethodException vanilla) {
                return null;
            }
        }
        /**
         * Only resolved when forgeHarvestTool is absent. With the Forge method present this stays
         * null, and damagePerTick then returns NaN.
         */
        private final Method relativeHardness = forgeHarvestTool == null
                ? method(blockClass, Member.RELATIVE_BLOCK_HARDNESS, playerClass, worldClass, posClass)
                : null;
        private final Method spectator = method(playerClass, Member.IS_SPECTATOR);
        private final Method invisible = method(entityClass, Member.IS_INVISIBLE_TO, playerClass);
        private final Method entityName = method(entityClass, Member.PLAYER_NAME);
        private final Method health = method(livingClass, Member.ENTITY_HEALTH);
        private final Method maxHealth = method(livingClass, Member.ENTITY_MAX_HEALTH);

        /**
         * Declares the checked exception because several field initialisers, such as the
         * getConstructor call, can throw it.
         */
        public Waila() throws ReflectiveOperationException {
        }

        private Method forgeHarvestTool() {
            try {
                return blockClass.getMethod("getHarvestTool", stateClass);
            } catch (NoSuchMethodException vanilla) {
                return null;
            }
        }

        /**
         * Returns null when the world, player or hit is missing, when the block is unloaded or its
         * material is air, when the entity is invisible to the player, or when entities are off.
         * Any other hit kind also gives null.
         */
        public Target target(boolean showEntities) {
            Object level = GameAccessImpl.get(world, minecraft);
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            Object hit = GameAccessImpl.get(mouseOver, minecraft);
            if (level == null || localPlayer == null || hit == null) return null;
            Object kind = GameAccessImpl.get(hitType, hit);
            if (kind == blockHit) {
                Object position = GameAccessImpl.invoke(hitPos, hit);
                // Checking that the block is loaded before reading its state avoids querying an
                // unloaded chunk.
                if (position == null || !(Boolean) GameAccessImpl.invoke(blockLoaded, level, position)) return null;
                Object state = GameAccessImpl.invoke(blockState, level, position);
                Object block = GameAccessImpl.invoke(stateBlock, state);
                Object substance = GameAccessImpl.invoke(material, block);
                return substance == air ? null : new BlockTarget(level, localPlayer, position,
                        state, block, substance, hit);
            }
            if (kind == entityHit && showEntities) {
                Object entity = GameAccessImpl.get(hitEntity, hit);
                // Invisibility is judged relative to the local player, so an entity this player is
                // allowed to see still shows.
                if (entity != null && !(Boolean) GameAccessImpl.invoke(invisible, entity, localPlayer)) {
                    return new EntityTarget(entity);
                }
            }
            return null;
        }

        public abstract class Target {
            public abstract String name();
            public abstract Object icon();
        }

        /**
         * Holds everything read at hit time, so the later name, icon and hint calls all describe
         * the same block and player.
         */
        public final class BlockTarget extends Target {
            private final Object level;
            private final Object localPlayer;
            private final Object position;
            private final Object state;
            private final Object block;
            private final Object substance;
            private final Object hit;
            /**
             * Non-null only for a flower pot that holds something; this is the item picked from
             * the pot.
             */
            private final Object pottedPlant;
            private final int potMetadata;

            private BlockTarget(Object level, Object localPlayer, Object position, Object state,
                                Object block, Object substance, Object hit) {
                this.hit = hit;
                this.level = level;
                this.localPlayer = localPlayer;
                this.position = position;
                this.state = state;
                this.block = block;
                this.substance = substance;
                // A flower pot's pick item is its contents. If that equals the plain flower_pot
                // item, the pot is empty and pottedPlant stays null, so the block is treated
                // normally.
                Object plant = "minecraft:flower_pot".equals(registryId())
                        ? GameAccessImpl.invoke(picked, block, level, position) : null;
                pottedPlant = plant == null || plant == GameAccessImpl.invoke(namedItem, null, "minecraft:flower_pot")
                        ? null : plant;
                // The pick damage is read only when a plant was found; otherwise it is 0 and
                // unused.
                potMetadata = pottedPlant == null ? 0 : (int) GameAccessImpl.invoke(damage, block, level, position);
            }

            @Override
            public String name() {
                if (pottedPlant != null) {
                    // Falls back to the block's own name when the plant stack has a null or empty
                    // display name.
                    String plant = (String) GameAccessImpl.invoke(stackName, pottedPlant,
                            stack(pottedPlant, potMetadata));
                    if (plant != null && !plant.isEmpty()) return "Potted " + plant;
                }
                return (String) GameAccessImpl.invoke(blockName, block);
            }

            @Override
            public Object icon() {
                // Fallback order: potted plant stack, the block's item form, the Forge pick stack,
                // the vanilla pick item with its pick damage as metadata, a water or lava bucket
                // for fluid ids, and finally null.
                if (pottedPlant != null) return stack(pottedPlant, potMetadata);
                Object item = GameAccessImpl.invoke(fromBlock, null, block);
                if (item == null && forgePick != null) {
                    // The Forge pick result is already a full stack, so it is returned as is
                    // without going through stack().
                    Object nativeStack = GameAccessImpl.invoke(forgePick, block, hit, level, position, localPlayer);
                    if (nativeStack != null) return nativeStack;
                }
                if (item == null) item = GameAccessImpl.invoke(picked, block, level, position);
                // For example, a picked item with pick damage 2 becomes a one-item stack with
                // metadata 2.
                if (item != null) return stack(item, (int) GameAccessImpl.invoke(damage, block, level, position));
                String id = registryId();
                // Fluid blocks are reached only after the item lookups find nothing; both still
                // and flowing ids map to the same bucket.
                if ("minecraft:water".equals(id) || "minecraft:flowing_water".equals(id)) {
                    return stack(GameAccessImpl.invoke(namedItem, null, "minecraft:water_bucket"), 0);
                }
                if ("minecraft:lava".equals(id) || "minecraft:flowing_lava".equals(id)) {
                    return stack(GameAccessImpl.invoke(namedItem, null, "minecraft:lava_bucket"), 0);
                }
                return null;
            }

            public String registryId() {
                // The registry is read from a static field and asked for the block's key; a null
                // key gives a null id, which matches none of the string checks.
                Object id = GameAccessImpl.invoke(registryName, GameAccessImpl.get(registry, null), block);
                return id == null ? null : id.toString();
            }

            public String coordinates() {
                return "X " + GameAccessImpl.invoke(x, position) + "  Y " + GameAccessImpl.invoke(y, position)
                        + "  Z " + GameAccessImpl.invoke(z, position);
            }

            public int light() {
                return (int) GameAccessImpl.invoke(light, level, position);
            }

            public String harvestHint() {
                // A negative hardness means no harvest hint at all; a hardness of 0 or more
                // continues to the tool checks.
                if ((float) GameAccessImpl.invoke(hardness, block, level, position) < 0.0F) return null;
                if (forgeHarvestTool != null) {
                    String tool = (String) GameAccessImpl.invoke(forgeHarvestTool, block, state);
                    if (tool != null && !tool.isEmpty()) return "Harvest tool: " + tool;
                }
                // With no Forge tool name, a material that needs no tool wins; otherwise the
                // answer depends on whether the player's inventory says the held item can harvest
                // this block.
                if ((Boolean) GameAccessImpl.invoke(toolNotRequired, substance)) return "No harvest tool needed";
                return (Boolean) GameAccessImpl.invoke(canHarvest,
                        GameAccessImpl.get(inventory, localPlayer), block)
                        ? "Held tool can harvest" : "Different tool needed to harvest";
            }

            /**
             * Returns NaN when the mining rate can't be computed: when the Forge tool method
             * exists, or when the player is a spectator. Creative mode gives 1.0, meaning a full
             * break in one tick.
             */
            public float damagePerTick() {
                if (relativeHardness == null
                        || (Boolean) GameAccessImpl.invoke(spectator, localPlayer)) return Float.NaN;
                if ((Boolean) GameAccessImpl.get(creative, GameAccessImpl.get(capabilities, localPlayer))) return 1.0F;
                return (float) GameAccessImpl.invoke(relativeHardness, block, localPlayer, level, position);
            }
        }

        public final class EntityTarget extends Target {
            private final Object entity;

            private EntityTarget(Object entity) {
                this.entity = entity;
            }

            @Override
            public String name() {
                return (String) GameAccessImpl.invoke(entityName, entity);
            }

            @Override
            public Object icon() {
                // Dropped items show their own stack; players get a skull with the fixed metadata
                // 3.
                if (droppedClass.isInstance(entity)) return GameAccessImpl.invoke(dropped, entity);
                if (playerClass.isInstance(entity)) {
                    return stack(GameAccessImpl.invoke(namedItem, null, "minecraft:skull"), 3);
                }
                // Mobs with an egg entry show a spawn egg whose metadata is their type id, so id
                // 50 would give egg metadata 50. Anything else falls back to a name tag.
                int id = (int) GameAccessImpl.invoke(typeId, null, entity);
                if (((Map<?, ?>) GameAccessImpl.get(eggs, null)).containsKey(id)) {
                    return stack(GameAccessImpl.invoke(namedItem, null, "minecraft:spawn_egg"), id);
                }
                return stack(GameAccessImpl.invoke(namedItem, null, "minecraft:name_tag"), 0);
            }

            /**
             * Callers should check this before health() and maxHealth(), which only exist on
             * living entities.
             */
            public boolean hasHealth() {
                return livingClass.isInstance(entity);
            }

            public float health() {
                return (Float) GameAccessImpl.invoke(health, entity);
            }

            public float maxHealth() {
                return (Float) GameAccessImpl.invoke(maxHealth, entity);
            }
        }
    }
    /**
     * Adapts the game's font renderer to the F3 module's TextDraw interface; the renderer instance
     * is passed in on each call, not stored.
     */
    public final class F3Text implements F3DisplayModule.TextDraw {
        private final Class<?> font = type(GameClass.FONT_RENDERER);
        private final Method width = method(font, Member.STRING_WIDTH, String.class);
        private final Method draw = method(font, Member.DRAW_STRING_WITH_SHADOW_FLAG,
                String.class, float.class, float.class, int.class, boolean.class);

        public F3Text() throws ReflectiveOperationException {
        }

        public int width(Object renderer, String text) {
            return (int) GameAccessImpl.invoke(width, renderer, text);
        }

        public void draw(Object renderer, String text, int x, int y, int color, boolean shadow) {
            // Integer coordinates are widened to float to match the resolved method's parameter
            // types.
            GameAccessImpl.invoke(draw, renderer, text, (float) x, (float) y, color, shadow);
        }
    }
    /**
     * Helps decide when to show a screenshot toast by recognising the game's own success message
     * and reading whether the GUI is hidden.
     */
    public final class ScreenshotToast {
        private final Class<?> translation = type(GameClass.CHAT_TRANSLATION);
        private final Method key = method(translation, Member.CHAT_TRANSLATION_KEY);
        private final Field settings = field(minecraftClass, Member.SETTINGS);
        private final Field hideGui = field(type(GameClass.SETTINGS), Member.HIDE_GUI);

        public ScreenshotToast() throws ReflectiveOperationException {
        }

        public boolean isSuccess(Object message) {
            // Only translatable messages are checked, and only the exact key screenshot.success
            // counts as success.
            return translation.isInstance(message)
                    && "screenshot.success".equals(GameAccessImpl.invoke(key, message));
        }

        public boolean guiHidden() {
            // Reads the settings object fresh from the minecraft instance on each call, so changes
            // to the hide-GUI toggle are seen at once.
            return (boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft));
        }
    }
    /**
     * Resolves the draw method once and returns a lambda that captures it; the font renderer is
     * supplied on each call.
     */
    public ChatModule.TextDraw chatText() throws ReflectiveOperationException {
        Method draw = method(type(GameClass.FONT_RENDERER),
                Member.DRAW_STRING_WITH_SHADOW_FLAG,
                String.class, float.class, float.class, int.class, boolean.class);
        // Chat text is always drawn with the shadow flag off, whatever the caller's color.
        return (font, text, x, y, color) -> GameAccessImpl.invoke(draw, font, text, x, y, color, false);
    }

}
