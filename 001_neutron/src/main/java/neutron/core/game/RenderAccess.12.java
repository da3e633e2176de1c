/*
 * Lets feature code read from the running game through reflection: its screens, inventory,
 * entities and resource packs. Each nested class resolves the game classes, fields and methods it
 * needs through the mappings when it is constructed, using the outer instance's game class and
 * game object. A required member that cannot be resolved makes construction fail with a reflective
 * exception. Optional members are stored as null and checked before each use. The public methods
 * then read fields or invoke methods on the shared game object or on objects passed in, and return
 * plain values or game objects meant to be passed back into the same class.
 */
package neutron.core.game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;

/**
 * Holds the game class, the mappings and the game instance that every nested accessor reads. The
 * accessors are inner classes, so each one can only be created from an existing instance.
 */
public final class RenderAccess {
    private final Class<?> minecraftClass;
    private final Mappings mappings;
    private final Object minecraft;

    /**
     * Finds the hovered slot and its stack size, measures tooltip text and draws it, for container
     * screens. The field initializers run before the constructor body, so a missing required
     * member aborts construction before the creative-screen and font-aware lookups are tried.
     */
    public final class ScrollableTooltips {
        private final Class<?> screenType = type(GameClass.SCREEN);
        private final Class<?> containerType = type(GameClass.GUI_CONTAINER);
        /**
         * Null when the creative container class cannot be loaded; creativeContainer then always
         * returns false.
         */
        private final Class<?> creativeType;
        private final Class<?> fontType = type(GameClass.FONT_RENDERER);
        private final Field currentScreen = field(minecraftClass, Member.CURRENT_SCREEN);
        private final Field displayWidth = field(minecraftClass, Member.DISPLAY_WIDTH);
        private final Field displayHeight = field(minecraftClass, Member.DISPLAY_HEIGHT);
        private final Field screenWidth = field(screenType, Member.SCREEN_WIDTH);
        private final Field screenHeight = field(screenType, Member.SCREEN_HEIGHT);
        private final Field screenFont = field(screenType, Member.SCREEN_FONT);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field inventory =
                field(type(GameClass.ENTITY_PLAYER), Member.PLAYER_INVENTORY_FIELD);
        private final Field stackSize = field(type(GameClass.ITEM_STACK), Member.STACK_SIZE);
        /**
         * Resolved on the declared type of the inventory field, so it depends on inventory being
         * initialized first; keep the declaration order.
         */
        private final Method cursorStack =
                method(inventory.getType(), Member.CURSOR_STACK);
        private final Method slotStack = method(type(GameClass.SLOT), Member.SLOT_STACK);
        private final Method stringWidth =
                method(fontType, Member.STRING_WIDTH, String.class);
        private final Method slotAt;
        private final Method draw;
        /**
         * Null when the screen type has no four-argument overload taking a font; draw and
         * wouldWrapText check for this.
         */
        private final Method drawWithFont;

        public ScrollableTooltips() throws ReflectiveOperationException {
            Class<?> creative;
            try {
                creative = type(GameClass.GUI_CONTAINER_CREATIVE);
            } catch (ClassNotFoundException | LinkageError unavailable) {
                creative = null;
            }
            creativeType = creative;
            // getDeclaredMethod only sees methods declared directly on the container type, not
            // inherited ones. setAccessible is needed because the method may not be public.
            slotAt =
                    containerType.getDeclaredMethod(
                            Member.SLOT_AT_POSITION.in(mappings), int.class, int.class);
            slotAt.setAccessible(true);
            draw =
                    screenType.getDeclaredMethod(
                            Member.DRAW_HOVERING_TEXT.in(mappings),
                            List.class,
                            int.class,
                            int.class);
            draw.setAccessible(true);
            Method forgeDraw;
            try {
                // Looked up by a literal name rather than through the mappings.
                // NoSuchMethodException just means the overload is absent.
                forgeDraw =
                        screenType.getDeclaredMethod(
                                "drawHoveringText",
                                List.class,
                                int.class,
                                int.class,
                                fontType);
                forgeDraw.setAccessible(true);
            } catch (NoSuchMethodException vanilla) {
                forgeDraw = null;
            }
            drawWithFont = forgeDraw;
        }

        /**
         * True only when the screen is a container, it is the screen currently shown, a local
         * player exists, and the cursor stack is null.
         */
        public boolean activeContainer(Object screen) {
            if (containerType.isInstance(screen)
                    && screen == GameAccessImpl.get(currentScreen, minecraft)) {
                Object localPlayer = GameAccessImpl.get(player, minecraft);
                return localPlayer != null
                        && GameAccessImpl.invoke(
                                        cursorStack,
                                        GameAccessImpl.get(inventory, localPlayer))
                                == null;
            }
            return false;
        }

        public boolean creativeContainer(Object screen) {
            return creativeType != null && creativeType.isInstance(screen);
        }

        public int width(Object screen) {
            return (int) GameAccessImpl.get(screenWidth, screen);
        }

        public int height(Object screen) {
            return (int) GameAccessImpl.get(screenHeight, screen);
        }

        public Object slotAt(Object screen, int x, int y) {
            return GameAccessImpl.invoke(slotAt, screen, x, y);
        }

        /**
         * Maps raw display coordinates to screen coordinates and flips the y axis. For a 1920x1080
         * display, a 480x270 screen and an event at (960, 540): x = 960*480/1920 = 240 and y = 270
         * - 540*270/1080 - 1 = 134. A zero or negative display size returns null instead of
         * dividing by zero.
         */
        public Object eventSlot(Object screen, int eventX, int eventY) {
            int wide = (int) GameAccessImpl.get(displayWidth, minecraft);
            int high = (int) GameAccessImpl.get(displayHeight, minecraft);
            if (wide <= 0 || high <= 0) {
                return null;
            }
            return slotAt(
                    screen,
                    eventX * width(screen) / wide,
                    height(screen) - eventY * height(screen) / high - 1);
        }

        /**
         * A null slot gives null without invoking anything.
         */
        public Object stack(Object slot) {
            return slot == null ? null : GameAccessImpl.invoke(slotStack, slot);
        }

        public int count(Object stack) {
            return (int) GameAccessImpl.get(stackSize, stack);
        }

        /**
         * With no font given, the screen's own font field is used. The result is the widest line,
         * and an empty list gives 0.
         */
        public int textWidth(Object screen, Object font, List<String> lines) {
            Object renderer = font == null ? GameAccessImpl.get(screenFont, screen) : font;
            int width = 0;
            for (String line : lines) {
                width =
                        Math.max(
                                width,
                                (int) GameAccessImpl.invoke(stringWidth, renderer, line));
            }
            return width;
        }

        /**
         * Always false without the font-aware overload. Otherwise it tests whether text placed 16
         * to the right of the mouse overruns the width and fewer than textWidth units remain left
         * of mouseX - 20. With width 400 and mouseX 100: a textWidth of 350 gives 466 > 400 and 80
         * < 350, so the result is true. With mouseX 300 and textWidth 120, the 280 < 120 test
         * fails, so the result is false.
         */
        public boolean wouldWrapText(int width, int mouseX, int textWidth) {
            return drawWithFont != null
                    && mouseX + 16 + textWidth > width
                    && mouseX - 20 < textWidth;
        }

        public void draw(
                Object screen,
                Object font,
                List<String> lines,
                int x,
                int y) {
            // The font-aware overload is used only when a font is supplied and the overload was
            // found.
            if (font == null || drawWithFont == null) {
                GameAccessImpl.invoke(draw, screen, lines, x, y);
            } else {
                GameAccessImpl.invoke(drawWithFont, screen, lines, x, y, font);
            }
        }
    }

    /**
     * Reads an item stack's metadata and passes it to the potion type's splash check. That check
     * is invoked with a null receiver, so it must be a static method.
     */
    public final class ShinyPots {
        private final Method metadata =
                method(type(GameClass.ITEM_STACK), Member.STACK_METADATA);
        private final Method isSplash =
                method(type(GameClass.ITEM_POTION), Member.IS_SPLASH_POTION, int.class);

        public ShinyPots() throws ReflectiveOperationException {}

        /**
         * The metadata value returned as an object is unboxed by reflection into the int parameter
         * of the splash check.
         */
        public boolean isSplash(Object stack) {
            return (boolean) GameAccessImpl.invoke(isSplash, null,
                    GameAccessImpl.invoke(metadata, stack));
        }
    }
    /**
     * Categories returned by MobSize.group. SELF is a player entity that is the local player.
     */
    public enum MobGroup {
        SELF,
        PLAYER,
        HOSTILE,
        PASSIVE,
        NPC,
        OTHER
    }

    public final class MobSize {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Class<?> playerType = type(GameClass.ENTITY_PLAYER);
        private final Class<?> hostileType = type(GameClass.HOSTILE_MOB);
        private final Class<?> animalType = type(GameClass.ANIMAL_MARKER);
        private final Class<?> npcType = type(GameClass.NPC_MARKER);

        public MobSize() throws ReflectiveOperationException {}

        /**
         * Null maps to OTHER. Self is decided by reference identity with the game's current player
         * field.
         */
        public MobGroup group(Object entity) {
            if (entity == null) {
                return MobGroup.OTHER;
            }
            boolean self = playerType.isInstance(entity)
                    && entity == GameAccessImpl.get(player, minecraft);
            return group(entity.getClass(), self);
        }

        /**
         * The order of the checks decides ties. A type that is both hostile and NPC gives HOSTILE,
         * and one that is both NPC and animal gives NPC. Anything matching none of the types gives
         * OTHER.
         */
        private MobGroup group(Class<?> entityType, boolean self) {
            if (playerType.isAssignableFrom(entityType)) {
                return self ? MobGroup.SELF : MobGroup.PLAYER;
            }
            if (hostileType.isAssignableFrom(entityType)) {
                return MobGroup.HOSTILE;
            }
            if (npcType.isAssignableFrom(entityType)) {
                return MobGroup.NPC;
            }
            return animalType.isAssignableFrom(entityType)
                    ? MobGroup.PASSIVE
                    : MobGroup.OTHER;
        }
    }

    /**
     * Finds the horse under the crosshair and reads its health, speed and jump values.
     */
    public final class HorseStats {
        private final Class<?> horseClass = type(GameClass.ENTITY_HORSE);
        private final Class<?> livingClass = type(GameClass.ENTITY_LIVING_BASE);
        private final Class<?> entityClass = type(GameClass.ENTITY);
        private final Class<?> hitClass = type(GameClass.HIT_RESULT);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field mouseOver = field(minecraftClass, Member.MOUSE_OVER);
        private final Field hitType = field(hitClass, Member.HIT_TYPE);
        private final Field hitEntity = field(hitClass, Member.HIT_ENTITY);
        private final Field entityWorld = field(entityClass, Member.ENTITY_WORLD);
        /**
         * Compared by reference in target, so it must be the same object the hit result stores.
         */
        private final Object entityHit =
                constant(GameClass.HIT_TYPE, Member.ENTITY_HIT);
        private final Object movementSpeed =
                constant(GameClass.SHARED_ATTRIBUTES, Member.MOVEMENT_SPEED_ATTRIBUTE);
        private final Method invisible =
                method(
                        entityClass,
                        Member.IS_INVISIBLE_TO,
                        type(GameClass.ENTITY_PLAYER));
        private final Method maxHealth =
                method(livingClass, Member.ENTITY_MAX_HEALTH);
        private final Method attribute =
                method(
                        livingClass,
                        Member.ENTITY_ATTRIBUTE,
                        type(GameClass.ATTRIBUTE));
        private final Method attributeValue =
                method(type(GameClass.ATTRIBUTE_INSTANCE), Member.ATTRIBUTE_VALUE);
        private final Method jumpStrength =
                method(horseClass, Member.HORSE_JUMP_STRENGTH);

        public HorseStats() throws ReflectiveOperationException {}

        /**
         * Returns null unless a world, a player and a mouse-over hit all exist and the hit type is
         * the entity constant. Then the hit entity is returned only if it is a horse, lives in the
         * current world and is not invisible to the local player.
         */
        public Object target() {
            Object level = GameAccessImpl.get(world, minecraft);
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            Object hit = GameAccessImpl.get(mouseOver, minecraft);
            if (level == null || localPlayer == null || hit == null
                    || GameAccessImpl.get(hitType, hit) != entityHit) {
                return null;
            }
            Object entity = GameAccessImpl.get(hitEntity, hit);
            return horseClass.isInstance(entity)
                    && GameAccessImpl.get(entityWorld, entity) == level
                    && !((boolean) GameAccessImpl.invoke(invisible, entity, localPlayer))
                    ? entity
                    : null;
        }

        public float maxHealth(Object horse) {
            return (float) GameAccessImpl.invoke(maxHealth, horse);
        }

        /**
         * Looks up the horse's attribute instance for the shared movement-speed attribute, then
         * reads its value.
         */
        public double movementSpeed(Object horse) {
            return (double) GameAccessImpl.invoke(
                    attributeValue,
                    GameAccessImpl.invoke(attribute, horse, movementSpeed));
        }

        public double jumpStrength(Object horse) {
            return (double) GameAccessImpl.invoke(jumpStrength, horse);
        }
    }

    /**
     * Picks the resource pack with highest priority and reads its name, description and icon. The
     * server pack, the description and the icon are optional and may be unavailable.
     */
    public final class PackDisplay {
        private final Class<?> repositoryType =
                type(GameClass.RESOURCE_PACK_REPOSITORY);
        private final Class<?> entryType =
                type(GameClass.RESOURCE_PACK_ENTRY);
        private final Method repository =
                method(minecraftClass, Member.GET_PACK_REPOSITORY);
        private final Method selectedPacks =
                method(repositoryType, Member.GET_SELECTED_PACKS);
        private final Method entryName =
                method(entryType, Member.PACK_ENTRY_NAME);
        private final Method serverPack =
                optionalPackMethod(repositoryType, Member.GET_SERVER_PACK);
        private final Method entryDescription =
                optionalPackMethod(entryType, Member.PACK_ENTRY_DESCRIPTION);
        /**
         * Null when the entry type has no icon field; icon then always returns null.
         */
        private final Field entryIcon;

        public PackDisplay() throws ReflectiveOperationException {
            Field icon;
            try {
                icon = field(entryType, Member.PACK_ENTRY_ICON);
            } catch (NoSuchFieldException missing) {
                icon = null;
            }
            entryIcon = icon;
        }

        /**
         * Turns only a missing method into null. The callers test for null before invoking.
         */
        private Method optionalPackMethod(Class<?> owner, Member member) {
            try {
                return method(owner, member);
            } catch (NoSuchMethodException missing) {
                return null;
            }
        }

        /**
         * An active server pack wins unless ignoreServerPack is set or the server-pack method is
         * absent. Otherwise the last entry of the selected list is returned, or null when that
         * list is empty.
         */
        public Object topPack(boolean ignoreServerPack) {
            Object currentRepository =
                    GameAccessImpl.invoke(repository, minecraft);
            if (currentRepository == null) {
                return null;
            }
            if (!ignoreServerPack && serverPack != null) {
                Object activeServerPack =
                        GameAccessImpl.invoke(serverPack, currentRepository);
                if (activeServerPack != null) {
                    return activeServerPack;
                }
            }
            @SuppressWarnings("unchecked")
            List<Object> entries =
                    (List<Object>) GameAccessImpl.invoke(
                            selectedPacks,
                            currentRepository);
            return entries.isEmpty() ? null : entries.get(entries.size() - 1);
        }

        /**
         * Null means no pack, shown as "Default". A non-entry object, such as the value returned
         * from the server-pack method, gets a fixed label.
         */
        public String name(Object pack) {
            if (pack == null) {
                return "Default";
            }
            return entryType.isInstance(pack)
                    ? (String) GameAccessImpl.invoke(entryName, pack)
                    : "Server Resource Pack";
        }

        /**
         * Gives an empty string for null, for non-entry packs, or when the description method is
         * absent.
         */
        public String description(Object pack) {
            return entryDescription == null || !entryType.isInstance(pack)
                    ? ""
                    : (String) GameAccessImpl.invoke(entryDescription, pack);
        }

        /**
         * Gives null for null, for non-entry packs, or when the icon field is absent.
         */
        public BufferedImage icon(Object pack) {
            return entryIcon == null || !entryType.isInstance(pack)
                    ? null
                    : (BufferedImage) GameAccessImpl.get(entryIcon, pack);
        }
    }

}
