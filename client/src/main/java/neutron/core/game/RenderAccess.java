/*
 * Gives feature code typed access to game client internals by reflection. Each inner class looks
 * up the classes, fields and methods it needs by their mapped names when it is constructed, so a
 * missing member shows up as a ReflectiveOperationException from that constructor rather than
 * later during play. After construction, every method reads, writes or calls through those cached
 * handles with GameAccessImpl.get and invoke, against the one client object held by the enclosing
 * instance. The inner classes are non-static, so each must be created from a RenderAccess and
 * shares its client class, mappings and client object.
 */
package neutron.core.game;

import static org.lwjgl.opengl.GL11.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.imageio.ImageIO;
import neutron.core.cosmetics.PreviewSkin;
import neutron.core.features.calculator.MathPreview;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.module.mods.chat.ChatModule;
import neutron.core.module.mods.f3display.F3DisplayModule;
import neutron.core.module.mods.fog.FogAccess;
import neutron.core.module.mods.minimap.MinimapTerrain;
import neutron.core.module.mods.snaplook.SnaplookModule;
import neutron.core.module.mods.soundchanger.SoundChangerModule;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.core.module.mods.timechanger.TimeChangerModule;
import neutron.core.module.mods.worldeditcui.WorldEditCuiModule;
import neutron.core.module.settings.ItemScales;
import neutron.core.portable.menu.ServerListButton;
import neutron.core.portable.ui.PixelRect;
import neutron.core.render.health.HealthDisplay;
import neutron.core.ui.render.GlCacheMirror;
import neutron.core.world.LightOverlayScan;
import neutron.spi.Canvas;
import neutron.spi.GameText;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;
import neutron.spi.port.WorldMarkers;
import neutron.spi.state.ReportedHealth;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public final class RenderAccess {

    /**
     * Class used to resolve client-level fields and methods such as the player, world and current
     * screen; minecraft is the instance they are read from.
     */
    private final Class<?> minecraftClass;
    private final Mappings mappings;
    private final Object minecraft;

    /**
     * Package-private, so only code in this package can build the accessor that every inner class
     * depends on.
     */
    RenderAccess(Class<?> minecraftClass, Mappings mappings, Object minecraft) {
        this.minecraftClass = minecraftClass;
        this.mappings = mappings;
        this.minecraft = minecraft;
    }

    /**
     * Draws a result preview for the expression typed into a text box, placed after the box's
     * text.
     */
    public final class Calculator {
        /**
         * Every handle below is resolved while a Calculator is being constructed, so one missing
         * mapped member makes the whole constructor throw.
         */
        private final Class<?> edit = type(GameClass.GUI_TEXT_FIELD);
        private final Field font = field(edit, Member.EDIT_FONT);
        private final Field value = field(edit, Member.EDIT_VALUE);
        private final Field x = field(edit, Member.EDIT_X);
        private final Field y = field(edit, Member.EDIT_Y);
        private final Field height = field(edit, Member.EDIT_HEIGHT);
        private final Field scroll = field(edit, Member.EDIT_SCROLL);
        private final Field cursor = field(edit, Member.EDIT_CURSOR);
        private final Field border = field(edit, Member.EDIT_BORDER);
        private final Field focus = field(edit, Member.MENU_FOCUS);
        private final Field max = field(edit, Member.EDIT_MAX);
        private final Method visible = method(edit, Member.EDIT_VISIBLE);
        private final Method inner = method(edit, Member.EDIT_INNER_WIDTH);
        private final Method width = method(type(GameClass.FONT_RENDERER), Member.STRING_WIDTH, String.class);
        private final Method paint = method(type(GameClass.FONT_RENDERER), Member.DRAW_STRING_WITH_SHADOW, String.class, float.class,
                float.class, int.class);

        public Calculator() throws ReflectiveOperationException {}

        /**
         * Box must be an instance of the text-field class whose fields were resolved above, or the
         * reflective reads fail.
         */
        public void draw(Object box) {
            // Hidden boxes are skipped before any other field is read.
            if (!(boolean) GameAccessImpl.invoke(visible, box)) return;
            String text = (String) GameAccessImpl.get(value, box);
            // A null result means there is nothing to preview, and nothing is drawn.
            String ghost = MathPreview.result(text);
            if (ghost == null) return;
            Object renderer = GameAccessImpl.get(font, box);
            boolean bordered = (boolean) GameAccessImpl.get(border, box);
            // Bordered boxes inset their text by 4 pixels, so the preview's left bound moves with
            // it, e.g. x = 10 gives left = 14.
            int left = (int) GameAccessImpl.get(x, box) + (bordered ? 4 : 0);
            // Append is true only when the box has focus, the cursor is at the very end of the
            // text and the text is still below the box's maximum length.
            boolean append = (boolean) GameAccessImpl.get(focus, box) && (int) GameAccessImpl.get(cursor, box) == text.length()
                    && text.length() < (int) GameAccessImpl.get(max, box);
            // MathPreview.position gets the scroll offset, a width function that measures strings
            // with this box's font renderer, and the inner area's left and right pixel bounds;
            // left plus the inner width gives the right bound.
            int start = MathPreview.position(text, (int) GameAccessImpl.get(scroll, box), ghost,
                    s -> (int) GameAccessImpl.invoke(width, renderer, s),
                    left, left + (int) GameAccessImpl.invoke(inner, box), append);
            // A negative start means the preview has no place to go, so nothing is painted.
            if (start < 0) return;
            // Bordered boxes centre the text vertically: a height of 20 gives (20 - 8) / 2 = 6, so
            // y = 30 gives top = 36; unbordered boxes draw at y.
            int top = (int) GameAccessImpl.get(y, box) + (bordered ? ((int) GameAccessImpl.get(height, box) - 8) / 2 : 0);
            // Painted with shadow at the computed pixel position, in a fixed colour value.
            GameAccessImpl.invoke(paint, renderer, ghost, (float) start, (float) top, -22016);
        }
    }

    /**
     * Gives the client's data directory, the plain text of a chat component, and a way to send
     * chat as the local player.
     */
    public final class AutoTextActions {
        private final Field directory = field(minecraftClass, Member.DATA_DIRECTORY);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Method plainText = method(type(GameClass.CHAT_COMPONENT), Member.CHAT_PLAIN_TEXT);
        private final Method sendChat = method(type(GameClass.PLAYER), Member.SEND_CHAT_MESSAGE, String.class);

        public AutoTextActions() throws ReflectiveOperationException {}

        public File dataDirectory() {
            return (File) GameAccessImpl.get(directory, minecraft);
        }

        public String plainText(Object component) {
            return (String) GameAccessImpl.invoke(plainText, component);
        }

        public void send(String message) {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // Sends nothing while the client's player field is null.
            if (localPlayer != null) GameAccessImpl.invoke(sendChat, localPlayer, message);
        }
    }

    public final class NickHider {
        private final Method session = method(minecraftClass, Member.GET_SESSION);
        private final Method username = method(type(GameClass.SESSION), Member.SESSION_USERNAME);

        public NickHider() throws ReflectiveOperationException {}

        /**
         * Returns null when the client has no session object, without calling the username method.
         */
        public String username() {
            Object current = GameAccessImpl.invoke(session, minecraft);
            return current == null ? null : (String) GameAccessImpl.invoke(username, current);
        }
    }

    /**
     * Replaces the skin and skin type with defaults only for the player-info entry that belongs to
     * the local player.
     */
    public final class NickHiderSkin {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Method uniqueId = method(type(GameClass.ENTITY), Member.GET_UNIQUE_ID);
        private final Method profile = method(type(GameClass.PLAYER_INFO), Member.PLAYER_INFO_PROFILE);
        /**
         * Looked up by the public name getId on whatever type the profile method returns, not
         * through the mappings.
         */
        private final Method profileId = profile.getReturnType().getMethod("getId");
        private final Class<?> defaults = type(GameClass.DEFAULT_PLAYER_SKIN);
        private final Method defaultSkin = method(defaults, Member.DEFAULT_SKIN, UUID.class);
        private final Method defaultSkinType = method(defaults, Member.DEFAULT_SKIN_TYPE, UUID.class);

        public NickHiderSkin() throws ReflectiveOperationException {}

        /**
         * Default skin is computed from the UUID by a static call (null receiver); any entry that
         * isn't the local player's keeps the vanilla value.
         */
        public Object skin(Object vanilla, Object info) {
            UUID id = localId(info);
            return id == null ? vanilla : GameAccessImpl.invoke(defaultSkin, null, id);
        }

        public String skinType(String vanilla, Object info) {
            UUID id = localId(info);
            return id == null ? vanilla : (String) GameAccessImpl.invoke(defaultSkinType, null, id);
        }

        /**
         * Yields the profile's UUID only when a local player exists, the entry's profile and its
         * id are non-null, and that id equals the local player's unique id; every other case gives
         * null so callers fall back to vanilla.
         */
        private UUID localId(Object info) {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            if (localPlayer == null) return null;
            Object gameProfile = GameAccessImpl.invoke(profile, info);
            UUID id = gameProfile == null ? null : (UUID) GameAccessImpl.invoke(profileId, gameProfile);
            return id != null && id.equals(GameAccessImpl.invoke(uniqueId, localPlayer)) ? id : null;
        }
    }

    /**
     * Supplies listener and sound data for subtitles: the listener's eye position and yaw, and a
     * played sound's id, volume, position and whether it is positional.
     */
    public final class AudioSubtitles {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Method onClientThread = method(minecraftClass, Member.ON_CLIENT_THREAD);
        private final Class<?> entity = type(GameClass.ENTITY);
        private final Field x = field(entity, Member.POS_X);
        private final Field y = field(entity, Member.POS_Y);
        private final Field z = field(entity, Member.POS_Z);
        private final Field yaw = field(entity, Member.ROTATION_YAW);
        private final Method eyeHeight = method(entity, Member.EYE_HEIGHT);
        private final Class<?> sound = type(GameClass.SOUND);
        private final Method soundLocation = method(sound, Member.SOUND_LOCATION);
        private final Method soundVolume = method(sound, Member.SOUND_VOLUME);
        private final Method soundX = method(sound, Member.SOUND_X);
        private final Method soundY = method(sound, Member.SOUND_Y);
        private final Method soundZ = method(sound, Member.SOUND_Z);
        private final Method attenuation = method(sound, Member.SOUND_ATTENUATION_TYPE);
        /**
         * Attenuation value that marks a non-positional sound; positional compares against it by
         * reference, not with equals.
         */
        private final Object none = constant(GameClass.SOUND_ATTENUATION, Member.NO_SOUND_ATTENUATION);

        public AudioSubtitles() throws ReflectiveOperationException {}

        public boolean isClientThread() {
            return (boolean) GameAccessImpl.invoke(onClientThread, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        /**
         * Y is the player's feet height plus eye height, e.g. y = 64.0 with an eye height of 1.62
         * gives 65.62.
         */
        public double[] listenerPosition(Object player) {
            return new double[] { (double) GameAccessImpl.get(x, player),
                    (double) GameAccessImpl.get(y, player) + (float) GameAccessImpl.invoke(eyeHeight, player),
                    (double) GameAccessImpl.get(z, player) };
        }

        public float yaw(Object player) {
            return (float) GameAccessImpl.get(yaw, player);
        }

        public String soundId(Object played) {
            return GameAccessImpl.invoke(soundLocation, played).toString();
        }

        /**
         * True for every attenuation object other than the one held in none.
         */
        public boolean positional(Object played) {
            return GameAccessImpl.invoke(attenuation, played) != none;
        }

        public float volume(Object played) {
            return (float) GameAccessImpl.invoke(soundVolume, played);
        }

        /**
         * Sound coordinates come back as floats and are widened to double in the array, so they
         * carry float precision only.
         */
        public double[] position(Object played) {
            return new double[] { (float) GameAccessImpl.invoke(soundX, played), (float) GameAccessImpl.invoke(soundY, played),
                    (float) GameAccessImpl.invoke(soundZ, played) };
        }
    }

    /**
     * Sends chat as the local player, doing nothing when there is none.
     */
    public final class ChatSender {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Method sendChat = method(type(GameClass.PLAYER), Member.SEND_CHAT_MESSAGE, String.class);

        public ChatSender() throws ReflectiveOperationException {}

        public void send(String text) {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            if (localPlayer != null) GameAccessImpl.invoke(sendChat, localPlayer, text);
        }
    }

    /** Tells container screens apart and whether a world is loaded. */
    public final class InventoryScreens {
        private final Class<?> container = type(GameClass.GUI_CONTAINER);
        private final Field world = field(minecraftClass, Member.WORLD);

        public InventoryScreens() throws ReflectiveOperationException {}

        /**
         * isInstance is false for null, so a closed screen counts as no container.
         */
        public boolean isContainer(Object screen) {
            return container.isInstance(screen);
        }

        public boolean isInWorld() {
            return GameAccessImpl.get(world, minecraft) != null;
        }
    }

    /** Potion-effect state and the horizontal position of inventory screens. */
    public final class InventoryLayout {
        private final Class<?> effectRenderer = type(GameClass.INVENTORY_EFFECT_RENDERER);
        private final Class<?> container = type(GameClass.GUI_CONTAINER);
        private final Field currentScreen = field(minecraftClass, Member.CURRENT_SCREEN);
        private final Field player = field(minecraftClass, Member.PLAYER);
        /**
         * Placed after effectRenderer because field initializers run in textual order and
         * getUpdateEffectsMethod reads that field.
         */
        private final Method updateEffects = getUpdateEffectsMethod();
        private final Field width = field(type(GameClass.SCREEN), Member.SCREEN_WIDTH);
        private final Field size = field(container, Member.CONTAINER_WIDTH);
        private final Field left = field(container, Member.CONTAINER_LEFT);
        private final Field activeEffects = field(effectRenderer, Member.DRAW_INVENTORY_EFFECTS);


        public InventoryLayout() throws ReflectiveOperationException {}
      /**
       * getDeclaredMethod finds only methods declared on the effect-renderer class itself, not
       * inherited ones; setAccessible lets a non-public method be called.
       */
      private Method getUpdateEffectsMethod() throws NoSuchMethodException {
            Method method = effectRenderer
                    .getDeclaredMethod(Member.UPDATE_ACTIVE_POTION_EFFECTS.in(mappings));
            method.setAccessible(true);
            return method;
      }

      public Object currentScreen() {return GameAccessImpl.get(currentScreen, minecraft);}

      /**
       * Returns false and skips the update when there is no local player, so callers can tell
       * whether the effects were refreshed.
       */
      public boolean refresh(Object screen) {
          if (GameAccessImpl.get(player, minecraft) == null) return false;
          GameAccessImpl.invoke(updateEffects, screen);
          return true;
      }

      /**
       * The field is read only after the instance check succeeds, since it belongs to the
       * effect-renderer class.
       */
      public boolean showsEffects(Object screen) {return effectRenderer.isInstance(screen) && (boolean) GameAccessImpl.get(activeEffects, screen);}

      /**
       * Integer division truncates, e.g. a screen width of 400 and a container width of 176 give
       * (400 - 176) / 2 = 112.
       */
      public int centeredLeft(Object screen) {return ((int) GameAccessImpl.get(width, screen) - (int) GameAccessImpl.get(size, screen)) / 2;}

      public int left(Object screen) {return (int) GameAccessImpl.get(left, screen);}

      /**
       * Writes the container's left position through the enclosing class's set helper.
       */
      public void setLeft(Object screen, int value) {set(left, screen, value);}
    }

    /** Reads and overrides a screen's width and height. */
    public final class InventoryTooltip {
        private final Field width = field(type(GameClass.SCREEN), Member.SCREEN_WIDTH);
        private final Field height = field(type(GameClass.SCREEN), Member.SCREEN_HEIGHT);

        public InventoryTooltip() throws ReflectiveOperationException {}

        public int width(Object screen) {
            return (int) GameAccessImpl.get(width, screen);
        }

        public int height(Object screen) {
            return (int) GameAccessImpl.get(height, screen);
        }

        /**
         * Writes width first, then height, to the screen's fields; no range check is made on
         * either value.
         */
        public void resize(Object screen, int newWidth, int newHeight) {
            set(width, screen, newWidth);
            set(height, screen, newHeight);
        }
    }

    /** Reads and writes the client's right-click delay. */
    public final class FastUse {
        private final Field rightClickDelay = field(minecraftClass, Member.RIGHT_CLICK_DELAY);

        public FastUse() throws ReflectiveOperationException {}

        public int get() {
            return (int) GameAccessImpl.get(rightClickDelay, minecraft);
        }

        public void set(int ticks) {
            // Qualified with RenderAccess because this class's own set method would otherwise hide
            // the enclosing helper of the same name.
            RenderAccess.set(rightClickDelay, minecraft, ticks);
        }
    }

    /** World, local player and player position. */
    public final class Momentum {
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field player = field(minecraftClass, Member.PLAYER);
        /**
         * Holds the entity's X, Y and Z field handles in that order; position passes them with the
         * player to vector to build a Vec.
         */
        private final Field[] position = fields(GameClass.ENTITY, Member.POS_X, Member.POS_Y, Member.POS_Z);

        public Momentum() throws ReflectiveOperationException {}

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Vec position(Object localPlayer) {
            return vector(position, localPlayer);
        }
    }

    /** Resource-pack compatibility and modification-date facts for the organizer. */
    public final class PackOrganizer {
        private final Class<?> packScreen = type(GameClass.PACK_SCREEN);
        private final Class<?> found = type(GameClass.PACK_FOUND);
        private final Class<?> entry = type(GameClass.PACK_REPOSITORY_ENTRY);
        private final Field screen = field(minecraftClass, Member.CURRENT_SCREEN);
        private final Field width = field(type(GameClass.SCREEN), Member.SCREEN_WIDTH);
        private final Field available = field(packScreen, Member.AVAILABLE_PACK_LIST);
        private final Method repositoryEntry = method(found, Member.FOUND_PACK_ENTRY);
        private final Method name = method(entry, Member.PACK_NAME);
        private final Method format;
        private final Field file;

        /**
         * Format and file are optional: each lookup failure is logged and leaves its handle null,
         * turning off only that feature, while any other missing member still makes the
         * constructor throw.
         */
        public PackOrganizer(Consumer<String> log) throws ReflectiveOperationException {
            // Locals are used because a final field can be assigned only once, after the try has
            // either succeeded or been caught.
            Method format = null;
            try {
                format = method(entry, Member.PACK_FORMAT);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                log.accept("Pack Organizer compatibility filter unavailable: " + exception);
            }
            this.format = format;
            Field file = null;
            try {
                file = field(entry, Member.PACK_FILE);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                log.accept("Pack Organizer date sorting unavailable: " + exception);
            }
            this.file = file;
        }

        public Object currentScreen() {
            return GameAccessImpl.get(screen, minecraft);
        }

        public boolean isPackScreen(Object current) {
            return packScreen.isInstance(current);
        }

        public int screenWidth(Object current) {
            return (int) GameAccessImpl.get(width, current);
        }

        /**
         * Reference comparison: true only when list is the very object held in the screen's
         * available-pack field.
         */
        public boolean isAvailableList(Object current, Object list) {
            return GameAccessImpl.get(available, current) == list;
        }

        public Object repositoryEntry(Object row) {
            // Rows that aren't of the found-pack type give null instead of failing the call.
            return found.isInstance(row) ? GameAccessImpl.invoke(repositoryEntry, row) : null;
        }

        public String name(Object pack) {
            return (String) GameAccessImpl.invoke(name, pack);
        }

        public boolean supportsCompatibility() {
            return format != null;
        }

        /**
         * Call only when supportsCompatibility is true, since format is null otherwise; a pack
         * format of 1 counts as compatible, any other value does not.
         */
        public boolean compatible(Object pack) {
            return (int) GameAccessImpl.invoke(format, pack) == 1;
        }

        public boolean supportsModified() {
            return file != null;
        }

        /**
         * Call only when supportsModified is true; a denied file check gives 0, the same value
         * File.lastModified returns for a file that doesn't exist.
         */
        public long modified(Object pack) {
            File source = (File) GameAccessImpl.get(file, pack);
            try {
                return source.lastModified();
            } catch (SecurityException denied) {
                return 0L;
            }
        }
    }

    /** World, local player and numeric item ids of stacks. */
    public final class Cooldowns {
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Class<?> item = type(GameClass.ITEM);
        private final Method stackItem = method(type(GameClass.ITEMSTACK), Member.GET_ITEM);
        private final Method itemId = method(item, Member.ITEM_ID, item);

        public Cooldowns() throws ReflectiveOperationException {}

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public int itemId(Object stack) {
            // First gets the stack's item, then passes it to the static id method (null receiver),
            // which takes an item as its only argument.
            return (int) GameAccessImpl.invoke(itemId, null, GameAccessImpl.invoke(stackItem, stack));
        }
    }

/*
 * Resolves game classes, fields and methods through Mappings and exposes them as small typed
 * helpers for particles, boss bar, scoreboard sidebars, chat, player profiles and tab-list ping
 * drawing. Each inner class resolves everything it needs in its field initializers, so building
 * one either succeeds with every member in place or throws ReflectiveOperationException. The inner
 * classes are non-static and share the outer minecraftClass and minecraft: instance fields such as
 * player or world are read from minecraft on every call rather than cached. Static game members
 * are read and invoked with a null receiver.
 */

    /**
     * Field initializers run in declaration order before the empty constructor body, so any
     * unresolved mapping aborts construction and no partly resolved Particles instance exists.
     */
    public final class Particles {
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
        private final Field perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);
        private final Class<?> crit = type(Mappings.GameClass.CRIT_FX);
        private final Class<?> explosion = type(Mappings.GameClass.EXPLOSION_FX);
        private final Class<?> largeExplosion = type(Mappings.GameClass.LARGE_EXPLOSION_FX);
        private final Class<?> hugeExplosion = type(Mappings.GameClass.HUGE_EXPLOSION_FX);
        private final Class<?> smoke = type(Mappings.GameClass.SMOKE_FX);
        private final Class<?> digging = type(Mappings.GameClass.DIGGING_FX);

        public Particles() throws ReflectiveOperationException {
        }

        public boolean isLocalPlayer(Object entity) {
            // Compares by identity against the player field read fresh on each call; a null entity
            // is always false, even when no player is loaded.
            return entity != null && entity == GameAccessImpl.get(player, minecraft);
        }

        public boolean isFirstPerson() {
            // Reads the settings object from the client, then its perspective field from it, and
            // unboxes it as an int; true only when that value is exactly 0.
            return (int) GameAccessImpl.get(perspective, GameAccessImpl.get(settings, minecraft)) == 0;
        }

        /**
         * isInstance returns false for null, so every particle check here is false for a null
         * argument.
         */
        public boolean isBlockDebris(Object particle) { return digging.isInstance(particle); }

        public boolean isCrit(Object particle) {
            return crit.isInstance(particle);
        }

        public boolean isExplosion(Object particle) {
            // Three separate classes are checked because each explosion size is its own type;
            // matching any one is enough.
            return explosion.isInstance(particle)
                    || largeExplosion.isInstance(particle)
                    || hugeExplosion.isInstance(particle);
        }

        public boolean isSmoke(Object particle) {
            return smoke.isInstance(particle);
        }
    }

    /**
     * Works on the renderer's layered particle lists so extra particle copies can be spawned,
     * capped and later removed.
     */
    public final class ParticleCopies {
        private final Class<?> effect = type(Mappings.GameClass.ENTITY_FX);
        private final Class<?> renderer = type(Mappings.GameClass.EFFECT_RENDERER);
        private final Field layers = field(renderer, Mappings.Member.FX_LAYERS);
        private final Method layer = method(effect, Mappings.Member.FX_LAYER);
        private final Method alpha = method(effect, Mappings.Member.FX_ALPHA);
        private final Method spawn = method(renderer, Mappings.Member.SPAWN_EFFECT_PARTICLE,
                int.class, double.class, double.class, double.class,
                double.class, double.class, double.class, int[].class);

        public ParticleCopies() throws ReflectiveOperationException {
        }

        public boolean hasRoom(Object owner, Object original) {
            // The renderer field holds a two-level array of lists; the first index is the
            // particle's own layer value, so this selects the pair of lists for that layer.
            List<?>[] layerLists = ((List<?>[][]) GameAccessImpl.get(layers, owner))[(int) GameAccessImpl.invoke(layer, original)];
            // The alpha value is unboxed as a float; exactly 1f picks list 1 and anything else
            // list 0. Example: layer 2 and alpha 0.5f check layers[2][0], which has room only
            // while it holds fewer than 4000 entries, so at 4000 this returns false.
            return layerLists[(float) GameAccessImpl.invoke(alpha, original) == 1f ? 1 : 0].size() < 4_000;
        }

        public Object spawn(Object owner, int id, double x, double y, double z,
                            double vx, double vy, double vz, int[] args) {
            // Delegates straight to the renderer's spawn method and returns whatever object it
            // yields, which callers can collect into the set given to remove.
            return GameAccessImpl.invoke(spawn, owner, id, x, y, z, vx, vy, vz, args);
        }

        public void remove(Object owner, Set<Object> copies) {
            // Copies are not tracked by position, so every layer and both lists in it are scanned.
            for (List<?>[] layerLists : (List<?>[][]) GameAccessImpl.get(layers, owner)) {
                // Membership uses the given set's contains, and the renderer's lists are changed
                // in place.
                for (List<?> list : layerLists) list.removeIf(copies::contains);
            }
        }
    }

    public final class ParticleStyle {
        /**
         * Fields are resolved in red, green, blue order, which the indices 0, 1 and 2 below depend
         * on.
         */
        private final Field[] rgb = fields(Mappings.GameClass.ENTITY_FX, Mappings.Member.PARTICLE_RED,
                Mappings.Member.PARTICLE_GREEN, Mappings.Member.PARTICLE_BLUE);

        public ParticleStyle() throws ReflectiveOperationException {
        }

        public Snapshot capture(Object particle) {
            return new Snapshot(particle);
        }

        /**
         * Holds the particle's color as it was at capture time, so apply can be called any number
         * of times and restore still returns the captured values.
         */
        public final class Snapshot {
            private final Object particle;
            private final float red, green, blue;

            private Snapshot(Object particle) {
                this.particle = particle;
                red = (float) GameAccessImpl.get(rgb[0], particle);
                green = (float) GameAccessImpl.get(rgb[1], particle);
                blue = (float) GameAccessImpl.get(rgb[2], particle);
            }

            /**
             * Takes the low 24 bits as 0xRRGGBB and scales each byte to 0..1; bits above 24 are
             * masked away. Example: 0xFF8000 gives red 255/255 = 1.0, green 128/255 ≈ 0.502, blue
             * 0.
             */
            public void apply(int color) {
                set(rgb[0], particle, ((color >> 16) & 0xff) / 255f);
                set(rgb[1], particle, ((color >> 8) & 0xff) / 255f);
                set(rgb[2], particle, (color & 0xff) / 255f);
            }

            /**
             * Writes the values from capture time, not the ones present just before apply.
             */
            public void restore() {
                set(rgb[0], particle, red);
                set(rgb[1], particle, green);
                set(rgb[2], particle, blue);
            }
        }
    }

    /**
     * The boss status members are static, so every read and write passes a null receiver.
     */
    public final class Bossbar {
        private final Class<?> status = type(Mappings.GameClass.BOSS_STATUS);
        private final Field name = field(status, Mappings.Member.BOSS_NAME);
        private final Field time = field(status, Mappings.Member.BOSS_STATUS_TIME);
        private final Field health = field(status, Mappings.Member.BOSS_HEALTH_SCALE);

        public Bossbar() throws ReflectiveOperationException {
        }

        public BossbarStatus capture() {
            String bossName = (String) GameAccessImpl.get(name, null);
            int remaining = (int) GameAccessImpl.get(time, null);
            // No snapshot when no boss name is set or the display timer is already used up.
            if (bossName == null || remaining <= 0) return null;

            BossbarStatus snapshot = new BossbarStatus(bossName, (float) GameAccessImpl.get(health, null));
            set(time, null, remaining - 1);
            return snapshot;
        }
    }

    /**
     * Immutable name and health pair; only Bossbar.capture creates one.
     */
    public static final class BossbarStatus {
        public final String name;
        public final float health;

        private BossbarStatus(String name, float health) {
            this.name = name;
            this.health = health;
        }
    }

    /**
     * Thin wrappers over scoreboard, objective and score methods; the other inner classes share
     * this one to read sidebars the same way.
     */
    public final class Scoreboard {
        private final Class<?> objective = type(Mappings.GameClass.SCORE_OBJECTIVE);
        private final Class<?> board = type(Mappings.GameClass.SCOREBOARD);
        private final Class<?> score = type(Mappings.GameClass.SCORE);
        private final Method objectiveBoard = method(objective, Mappings.Member.OBJECTIVE_SCOREBOARD);
        private final Method displayName = method(objective, Mappings.Member.OBJECTIVE_DISPLAY_NAME);
        private final Method sortedScores = method(board, Mappings.Member.SORTED_SCORES, objective);
        private final Method playerName = method(score, Mappings.Member.SCORE_PLAYER_NAME);
        private final Method points = method(score, Mappings.Member.SCORE_POINTS);
        /**
         * Also invoked directly by Bedwars, Hypixel and Skyblock to find a player's team on a
         * board.
         */
        private final Method playersTeam = method(board, Mappings.Member.PLAYERS_TEAM, String.class);
        private final Method formatName = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM),
                Mappings.Member.FORMAT_PLAYER_NAME, type(Mappings.GameClass.TEAM), String.class);

        public Scoreboard() throws ReflectiveOperationException {
        }

        public Object board(Object objective) {
            return GameAccessImpl.invoke(objectiveBoard, objective);
        }

        public String title(Object objective) {
            return (String) GameAccessImpl.invoke(displayName, objective);
        }

        public Collection<?> sortedScores(Object board, Object objective) {
            return (Collection<?>) GameAccessImpl.invoke(sortedScores, board, objective);
        }

        public String name(Object score) {
            return (String) GameAccessImpl.invoke(playerName, score);
        }

        public int points(Object score) {
            return (int) GameAccessImpl.invoke(points, score);
        }

        public String formattedName(Object board, String name) {
            // Looks up the player's team first, then calls the static formatter with that team and
            // the name; the team may be null when the player has none.
            return (String) GameAccessImpl.invoke(formatName, null, GameAccessImpl.invoke(playersTeam, board, name), name);
        }
    }

    public final class Bedwars {
        private static final int MAX_SIDEBAR_ROWS = 15;
        private final Scoreboard scoreboard = new Scoreboard();
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Method worldBoard = method(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_SCOREBOARD);
        private final Method objectiveAt = method(type(Mappings.GameClass.SCOREBOARD),
                Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
        private final Method teamFormat = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM), Mappings.Member.TEAM_CHAT_FORMAT);
        private final Method colorIndex = method(type(Mappings.GameClass.CHAT_FORMATTING), Mappings.Member.CHAT_COLOR_INDEX);
        private final Chat chat;

        /**
         * Chat is optional: any reflective, runtime or linkage failure while building it is passed
         * to the callback and leaves chat null, while the other mappings in this class still throw
         * on failure.
         */
        public Bedwars(Consumer<Throwable> chatUnavailable) throws ReflectiveOperationException {
            Chat chatAccess = null;
            try {
                chatAccess = new Chat();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
                chatUnavailable.accept(missing);
            }
            // Assigned once after the try so the final field is set on both paths.
            chat = chatAccess;
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Prefers the display slot tied to the player's team color, 3 plus the color index, and
         * falls back to slot 1. Example: color index 4 reads slot 7; if that slot is empty or the
         * player has no team, slot 1 is returned.
         */
        public Object sidebar(Object world, String playerName) {
            Object board = GameAccessImpl.invoke(worldBoard, world);
            Object team = GameAccessImpl.invoke(scoreboard.playersTeam, board, playerName);
            if (team != null) {
                int color = (int) GameAccessImpl.invoke(colorIndex, GameAccessImpl.invoke(teamFormat, team));
                // A negative color index skips the team slot, since 3 plus it would not be a team
                // slot.
                if (color >= 0) {
                    Object teamSidebar = GameAccessImpl.invoke(objectiveAt, board, 3 + color);
                    if (teamSidebar != null) return teamSidebar;
                }
            }
            return GameAccessImpl.invoke(objectiveAt, board, 1);
        }

        public String title(Object objective) {
            return scoreboard.title(objective);
        }

        /**
         * Drops null names and names starting with "#", then keeps the last 15 of the sorted names
         * in reverse order. Example: 20 names give skip 5, so indices 19 down to 5 become 15 rows
         * and the last sorted name is the first row.
         */
        public List<String> lines(Object objective) {
            Object board = scoreboard.board(objective);
            Collection<?> scores = scoreboard.sortedScores(board, objective);
            List<String> names = new ArrayList<>();
            for (Object score : scores) {
                String name = scoreboard.name(score);
                if (name != null && !name.startsWith("#")) names.add(name);
            }
            int skip = names.size() > 15 ? names.size() - 15 : 0;
            List<String> lines = new ArrayList<>(15);
            for (int i = names.size() - 1; i >= skip; i--) {
                // Each row is the name passed through the board's team formatting.
                lines.add(scoreboard.formattedName(board, names.get(i)));
            }
            return lines;
        }

        /**
         * Returns null when Chat could not be built in the constructor.
         */
        public Chat chat() {
            return chat;
        }
    }

    public final class Hypixel {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Method netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
        private final Method worldScoreboard = method(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_SCOREBOARD);
        private final Method objectiveAt = method(type(Mappings.GameClass.SCOREBOARD),
                Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
        private final Method teamFormat = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM), Mappings.Member.TEAM_CHAT_FORMAT);
        private final Method colorIndex = method(type(Mappings.GameClass.CHAT_FORMATTING), Mappings.Member.CHAT_FORMAT_COLOR_INDEX);
        private final Scoreboard scoreboard = new Scoreboard();

        public Hypixel() throws ReflectiveOperationException {
        }

        public Object connection() {
            return GameAccessImpl.invoke(netHandler, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Same slot choice as Bedwars.sidebar: slot 3 plus the team color index when set,
         * otherwise slot 1.
         */
        public Object sidebar(Object level, String playerName) {
            Object board = GameAccessImpl.invoke(worldScoreboard, level);
            Object team = GameAccessImpl.invoke(scoreboard.playersTeam, board, playerName);
            if (team != null) {
                int color = (int) GameAccessImpl.invoke(colorIndex, GameAccessImpl.invoke(teamFormat, team));
                if (color >= 0) {
                    Object objective = GameAccessImpl.invoke(objectiveAt, board, color + 3);
                    if (objective != null) return objective;
                }
            }
            return GameAccessImpl.invoke(objectiveAt, board, 1);
        }

        public String title(Object objective) {
            return scoreboard.title(objective);
        }

        public List<String> rows(Object objective) {
            Object board = scoreboard.board(objective);
            // Copied into a list so scores can be walked by index from the end.
            List<?> scores = new ArrayList<>(scoreboard.sortedScores(board, objective));
            List<String> rows = new ArrayList<>(Math.min(scores.size(), 15));
            // Walks from the last score backward and stops once 15 rows are kept, so filtered-out
            // names do not use up rows; the result matches Bedwars.lines.
            for (int i = scores.size() - 1; i >= 0 && rows.size() < 15; i--) {
                String name = scoreboard.name(scores.get(i));
                if (name != null && !name.startsWith("#"))
                    rows.add(scoreboard.formattedName(board, name));
            }
            return rows;
        }
    }

    /**
     * Resolves the player field and send method once, throwing here if either is missing.
     */
    public Consumer<String> hypixelChatSender() throws ReflectiveOperationException {
        Field player = field(minecraftClass, Mappings.Member.PLAYER);
        Method send = method(type(Mappings.GameClass.PLAYER), Mappings.Member.SEND_CHAT_MESSAGE, String.class);
        return message -> {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // The player is read again for every message, and messages are dropped when no player
            // exists.
            if (localPlayer != null) GameAccessImpl.invoke(send, localPlayer, message);
        };
    }

    public final class HypixelChat {
        private final Class<?> packet = type(Mappings.GameClass.CHAT_PACKET);
        private final Method packetType = method(packet, Mappings.Member.CHAT_PACKET_TYPE);
        private final Method component = method(packet, Mappings.Member.CHAT_PACKET_COMPONENT);
        private final Method plainText = method(type(Mappings.GameClass.CHAT_COMPONENT), Mappings.Member.CHAT_PLAIN_TEXT);

        public HypixelChat() throws ReflectiveOperationException {
        }

        /**
         * The packet's type byte is unboxed from a Byte; only types 0 and 1 yield plain text,
         * every other type returns null.
         */
        public String message(Object incoming) {
            byte type = (Byte) GameAccessImpl.invoke(packetType, incoming);
            return (type == 0 || type == 1)
                    ? (String) GameAccessImpl.invoke(plainText, GameAccessImpl.invoke(component, incoming))
                    : null;
        }
    }

    public final class HypixelStats {
        private final Method profile = method(type(Mappings.GameClass.PLAYER_INFO), Mappings.Member.PLAYER_INFO_PROFILE);
        /**
         * getId and getName are looked up by their plain names on the profile method's return
         * type, since that type comes from outside the mappings; getMethod finds public methods
         * only.
         */
        private final Method id = profile.getReturnType().getMethod("getId");
        private final Method name = profile.getReturnType().getMethod("getName");

        public HypixelStats() throws ReflectiveOperationException {
        }

        public Object profile(Object playerInfo) {
            return GameAccessImpl.invoke(profile, playerInfo);
        }

        public UUID id(Object gameProfile) {
            return (UUID) GameAccessImpl.invoke(id, gameProfile);
        }

        public String name(Object gameProfile) {
            return (String) GameAccessImpl.invoke(name, gameProfile);
        }
    }

    /**
     * Locates the current sidebar objective from the client's own world and player, using the same
     * slot rule as the other sidebar helpers.
     */
    public final class Skyblock {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Method worldScoreboard = method(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_SCOREBOARD);
        private final Method playerName = method(type(Mappings.GameClass.PLAYER), Mappings.Member.PLAYER_NAME);
        private final Method displaySlot = method(type(Mappings.GameClass.SCOREBOARD),
                Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
        private final Method teamFormat = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM), Mappings.Member.TEAM_CHAT_FORMAT);
        private final Method colorIndex = method(type(Mappings.GameClass.CHAT_FORMATTING), Mappings.Member.CHAT_COLOR_INDEX);
        private final Scoreboard scoreboard = new Scoreboard();

        public Skyblock() throws ReflectiveOperationException {
        }

        public Object objective() {
            Object level = GameAccessImpl.get(world, minecraft);
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // Null when no world or no player is loaded, so callers can call this at any time.
            if (level == null || localPlayer == null)
                return null;
            Object board = GameAccessImpl.invoke(worldScoreboard, level);
            // A world without a scoreboard also yields null rather than an exception.
            return board == null ? null : objective(board, (String) GameAccessImpl.invoke(playerName, localPlayer));
        }

        public Object objective(Object board, String name) {
            Object team = GameAccessImpl.invoke(scoreboard.playersTeam, board, name);
            if (team != null) {
                Object format = GameAccessImpl.invoke(teamFormat, team);
                int color = (int) GameAccessImpl.invoke(colorIndex, format);
                if (color >= 0) {
                    Object objective = GameAccessImpl.invoke(displaySlot, board, 3 + color);
                    if (objective != null) return objective;
                }
            }
            // Fallback when the player has no team, the color index is negative or the team slot
            // is empty.
            return GameAccessImpl.invoke(displaySlot, board, 1);
        }

        public String title(Object objective) {
            return scoreboard.title(objective);
        }

        /**
         * Same filtering and ordering as Bedwars.lines: at most 15 rows, newest sorted entry
         * first, "#" names skipped.
         */
        public List<String> visibleRows(Object objective) {
            Object board = scoreboard.board(objective);
            Collection<?> scores = scoreboard.sortedScores(board, objective);
            List<String> names = new ArrayList<>();
            for (Object score : scores) {
                String name = scoreboard.name(score);
                if (name != null && !name.startsWith("#")) names.add(name);
            }
            int start = names.size() > 15 ? names.size() - 15 : 0;
            List<String> rows = new ArrayList<>(15);
            for (int i = names.size() - 1; i >= start; i--) {
                rows.add(scoreboard.formattedName(board, names.get(i)));
            }
            return rows;
        }
    }

    /**
     * Resolves the plain-text method once; the returned function then calls it on each component
     * given.
     */
    public Function<Object, String> skyblockChatText() throws ReflectiveOperationException {
        Method plain = method(type(Mappings.GameClass.CHAT_COMPONENT), Mappings.Member.CHAT_PLAIN_TEXT);
        return component -> (String) GameAccessImpl.invoke(plain, component);
    }

    /**
     * Reads tab-list latency and draws text with the client font, then puts the GL texture and
     * color state back.
     */
    public final class TabPing {
        private final Class<?> fontType = type(Mappings.GameClass.FONT_RENDERER);
        private final Class<?> gl = type(Mappings.GameClass.GL_STATE_MANAGER);
        private final Field font = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
        private final Method response = method(type(Mappings.GameClass.PLAYER_INFO), Mappings.Member.GET_RESPONSE_TIME);
        private final Method width = method(fontType, Mappings.Member.STRING_WIDTH, String.class);
        private final Method draw = method(fontType, Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG,
                String.class, float.class, float.class, int.class, boolean.class);
        private final Method bind = method(gl, Mappings.Member.BIND_GL_TEXTURE, int.class);
        private final Method color = method(gl, Mappings.Member.GL_COLOR,
                float.class, float.class, float.class, float.class);

        public TabPing() throws ReflectiveOperationException {
        }

        public Object font() {
            return GameAccessImpl.get(font, minecraft);
        }

        public int latency(Object playerInfo) {
            return (int) GameAccessImpl.invoke(response, playerInfo);
        }

        public int width(Object font, String text) {
            return (int) GameAccessImpl.invoke(width, font, text);
        }

        public void draw(Object font, String text, int x, int y, int argb, boolean shadow) {
            // The mapped draw method takes float coordinates, so the ints are widened before the
            // call.
            GameAccessImpl.invoke(draw, font, text, (float) x, (float) y, argb, shadow);
        }

        /**
         * Both GL calls are static; after binding the given texture the color is reset to opaque
         * white (1, 1, 1, 1) so later drawing is not tinted by the text color.
         */
        public void restoreTextState(int texture) {
            GameAccessImpl.invoke(bind, null, texture);
            GameAccessImpl.invoke(color, null, 1f, 1f, 1f, 1f);
        }
    }

/*
 * Gives other code reflective access to the running game client, so it can read and change
 * rendering, menu, input and held-item state while handling game objects only as Object. Each
 * inner class resolves its fields, methods and constructors through the enclosing instance's
 * mappings when it is constructed. A member that cannot be resolved therefore surfaces as a
 * ReflectiveOperationException from that constructor, not on first use. Every inner class shares
 * the enclosing minecraftClass, mappings and minecraft instance, and reads or invokes through
 * GameAccessImpl, unboxing results to primitives. The classes are inner rather than static, so
 * each one must be created from a RenderAccess instance.
 */

    public final class TabScale {
        /**
         * Resolved as an instance initializer; the target method takes an int followed by the
         * scoreboard and objective types, in that order.
         */
        private final Method render = RenderAccess.this.method(
                RenderAccess.this.type(Mappings.GameClass.PLAYER_TAB_OVERLAY), Mappings.Member.RENDER_PLAYER_LIST,
                int.class, RenderAccess.this.type(Mappings.GameClass.SCOREBOARD),
                RenderAccess.this.type(Mappings.GameClass.SCORE_OBJECTIVE));

        /**
         * Field initializers run as part of this constructor, and Java lets an initializer throw a
         * checked exception only if every constructor declares it, hence the throws clause with an
         * empty body.
         */
        public TabScale() throws ReflectiveOperationException {
        }

        public void render(Object overlay, int width, Object board, Object objective) {
            // The overlay is the receiver, and width, board and objective are passed through
            // unchanged.
            GameAccessImpl.invoke(render, overlay, width, board, objective);
        }
    }
    public final class Crosshair {
        private final Field settings = RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.SETTINGS);
        private final Field player = RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.PLAYER);
        private final Field perspective = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SETTINGS),
                Mappings.Member.THIRD_PERSON);
        private final Field motionX = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.ENTITY),
                Mappings.Member.MOTION_X);
        private final Field motionZ = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.ENTITY),
                Mappings.Member.MOTION_Z);

        public Crosshair() throws ReflectiveOperationException {
        }

        public boolean thirdPerson() {
            // Reads the settings object from the client, then its perspective int; any nonzero
            // value counts as third person, so 0 gives false and 1 or 2 give true.
            return (Integer)GameAccessImpl.get(this.perspective, GameAccessImpl.get(this.settings, RenderAccess.this.minecraft)) != 0;
        }

        public boolean moving() {
            Object localPlayer = GameAccessImpl.get(this.player, RenderAccess.this.minecraft);
            // With no player on the client there is no motion to read, so the method reports
            // stationary instead of reading fields from null.
            if (localPlayer == null) {
                return false;
            }
            double x = (Double)GameAccessImpl.get(this.motionX, localPlayer);
            double z = (Double)GameAccessImpl.get(this.motionZ, localPlayer);
            // Compares squared horizontal speed, so no square root is needed: x = 0.02 and z =
            // 0.02 give 0.0008, which is not moving, while x = 0.03 and z = 0.02 give 0.0013,
            // which is moving.
            return x * x + z * z > 1.0E-3;
        }
    }
    public final class TitleMenu {
    private final Class<?> title = RenderAccess.this.type(Mappings.GameClass.MAIN_MENU);
    private final Class<?> button = RenderAccess.this.type(Mappings.GameClass.BUTTON);
    private final Field buttons = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SCREEN),
            Mappings.Member.BUTTON_LIST);
    private final Field id = RenderAccess.this.field(this.button, Mappings.Member.TITLE_BUTTON_ID);
    private final Field enabled = RenderAccess.this.field(this.button, Mappings.Member.BUTTON_ENABLED);
    private final Field label = RenderAccess.this.field(this.button, Mappings.Member.BUTTON_LABEL);
    private final Field[] rect = RenderAccess.this.fields(Mappings.GameClass.BUTTON, Mappings.Member.VIEW_BUTTON_X,
            Mappings.Member.VIEW_BUTTON_Y, Mappings.Member.VIEW_BUTTON_WIDTH, Mappings.Member.VIEW_BUTTON_HEIGHT);
    /**
     * getDeclaredMethod finds only methods declared on the main menu class itself, including
     * non-public ones, which is why the constructor makes both of these accessible.
     */
    private final Method action = this.title.getDeclaredMethod(
            Mappings.Member.BUTTON_ACTION.in(RenderAccess.this.mappings), this.button);
    private final Method panorama = this.title.getDeclaredMethod(
            Mappings.Member.TITLE_PANORAMA.in(RenderAccess.this.mappings), int.class, int.class, float.class);
    private final Method session = RenderAccess.this.method(RenderAccess.this.minecraftClass,
            Mappings.Member.GET_SESSION);
    private final Method username = RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.SESSION),
            Mappings.Member.SESSION_USERNAME);

    public TitleMenu() throws ReflectiveOperationException {
        this.action.setAccessible(true);
        this.panorama.setAccessible(true);
    }

    public String username() {
        // The session is fetched on every call, so the name always comes from whichever session
        // the client holds at that moment.
        return (String)GameAccessImpl.invoke(this.username, GameAccessImpl.invoke(this.session, RenderAccess.this.minecraft));
    }

    public void panorama(Object screen, int x, int y, float ticks) {
        GameAccessImpl.invoke(this.panorama, screen, x, y, ticks);
    }

    public List<?> buttons(Object screen) {
        // Returns the screen's own list object, cast unchecked; its element type is not verified.
        return (List<?>)GameAccessImpl.get(this.buttons, screen);
    }

    public String label(Object widget) {
        return (String)GameAccessImpl.get(this.label, widget);
    }

    /**
     * The rect array holds x, y, width and height in that order, matching the argument order of
     * PixelRect.
     */
    public PixelRect rect(Object widget) {
        return new PixelRect(
                (Integer)GameAccessImpl.get(this.rect[0], widget),
                (Integer)GameAccessImpl.get(this.rect[1], widget),
                (Integer)GameAccessImpl.get(this.rect[2], widget),
                (Integer)GameAccessImpl.get(this.rect[3], widget));
    }

    /**
     * Writes the four coordinates back through the same ordered rect fields, casting each to int
     * first.
     */
    public void move(Object widget, PixelRect bounds) {
        set(this.rect[0], widget, (int)bounds.x);
        set(this.rect[1], widget, (int)bounds.y);
        set(this.rect[2], widget, (int)bounds.width);
        set(this.rect[3], widget, (int)bounds.height);
    }

    /**
     * Linear scan that returns the first widget whose id matches; it returns null when there is no
     * match or the list is empty.
     */
    public Object find(Object screen, int identifier) {
        for (Object widget : this.buttons(screen)) {
            if ((Integer)GameAccessImpl.get(this.id, widget) == identifier) {
                return widget;
            }
        }
        return null;
    }

    public void activate(Object screen, Object widget) {
        // A null widget short-circuits before the enabled flag is read, and a disabled widget
        // triggers no action.
        if (widget != null && (Boolean)GameAccessImpl.get(this.enabled, widget)) {
            GameAccessImpl.invoke(this.action, screen, widget);
        }
    }
    }
    public final class MultiplayerButton extends ServerListButton {
        private final Class<?> multiplayer = RenderAccess.this.type(Mappings.GameClass.MULTIPLAYER);
        private final Field current = RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.CURRENT_SCREEN);
        private final Field buttons = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SCREEN),
                Mappings.Member.BUTTON_LIST);
        private final Field width = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SCREEN),
                Mappings.Member.SCREEN_WIDTH);
        private final Field height = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SCREEN),
                Mappings.Member.SCREEN_HEIGHT);
        private final Field[] rect = RenderAccess.this.fields(Mappings.GameClass.BUTTON, Mappings.Member.VIEW_BUTTON_X,
                Mappings.Member.VIEW_BUTTON_Y, Mappings.Member.VIEW_BUTTON_WIDTH, Mappings.Member.VIEW_BUTTON_HEIGHT);
        /**
         * getConstructor finds only a public constructor with exactly five ints followed by a
         * String.
         */
        private final Constructor<?> constructor = RenderAccess.this.type(Mappings.GameClass.BUTTON)
                .getConstructor(int.class, int.class, int.class, int.class, int.class, String.class);

        public MultiplayerButton() throws ReflectiveOperationException {
        }

        /**
         * Runs once per call against whatever screen the client shows now; update receives the
         * screen's current size and live widget list.
         */
        public void tick(boolean enabled) {
            Object screen = GameAccessImpl.get(this.current, RenderAccess.this.minecraft);
            // isInstance is false for a null screen, so having no screen open also takes the clear
            // path.
            if (enabled && this.multiplayer.isInstance(screen)) {
                this.update(screen, (Integer)GameAccessImpl.get(this.width, screen),
                    (Integer)GameAccessImpl.get(this.height, screen), widgets(screen));
            } else {
                this.clear();
            }
        }

        private List<Object> widgets(Object screen) {
            // The list is the screen's own, so the add and remove calls below change the screen's
            // buttons in place.
            return (List<Object>)GameAccessImpl.get(this.buttons, screen);
        }

        protected PixelRect bounds(Object button) {
            return new PixelRect(
                (Integer)GameAccessImpl.get(this.rect[0], button), (Integer)GameAccessImpl.get(this.rect[1], button),
                (Integer)GameAccessImpl.get(this.rect[2], button), (Integer)GameAccessImpl.get(this.rect[3], button));
        }

        protected Object add(Object screen, int x) {
            try {
                // Fixed id, caller-chosen x, y of 4, a 54 by 20 size and a fixed label; the new
                // button is appended to the screen's list and returned.
                Object button = this.constructor.newInstance(5133123, x, 4, 54, 20, "Neutron");
                widgets(screen).add(button);
                return button;
            } catch (ReflectiveOperationException error) {
                // Wrapped unchecked because this method declares no checked exceptions.
                throw new IllegalStateException(error);
            }
        }

        protected void remove(Object screen, Object button) {
            // Removes the first equal element; it does nothing if the button is absent.
            widgets(screen).remove(button);
        }
    }
    public final class RawMouse {
        private final Field focused = RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.GAME_FOCUS);
        private final Field deltaX = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.MOUSE_HELPER),
                Mappings.Member.DELTA_X);
        private final Field deltaY = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.MOUSE_HELPER),
                Mappings.Member.DELTA_Y);
        private final Field buttons = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SCREEN),
                Mappings.Member.BUTTON_LIST);
        private final Field width = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SCREEN),
                Mappings.Member.SCREEN_WIDTH);
        private final Class<?> button = RenderAccess.this.type(Mappings.GameClass.BUTTON);
        private final Field label = RenderAccess.this.field(this.button, Mappings.Member.BUTTON_LABEL);
        private final Field enabled = RenderAccess.this.field(this.button, Mappings.Member.BUTTON_ENABLED);
        private final Constructor<?> constructor = this.button.getConstructor(
                int.class, int.class, int.class, int.class, int.class, String.class);

        public RawMouse() throws ReflectiveOperationException {
        }

        public boolean grabbed() {
            // The reflective game-focus flag is read first, and the two LWJGL checks run only if
            // it is true; all three must hold.
            return (Boolean)GameAccessImpl.get(this.focused, RenderAccess.this.minecraft)
                    && Mouse.isGrabbed() && Display.isActive();
        }

        public boolean vanillaMoved(Object helper) {
            // True when either delta is nonzero, so motion on one axis alone counts.
            return (Integer)GameAccessImpl.get(this.deltaX, helper) != 0
                    || (Integer)GameAccessImpl.get(this.deltaY, helper) != 0;
        }

        /**
         * Overwrites both deltas on the given helper and applies no clamping.
         */
        public void setMotion(Object helper, int x, int y) {
            set(this.deltaX, helper, x);
            set(this.deltaY, helper, y);
        }

        public List<Object> buttons(Object screen) {
            return (List<Object>)GameAccessImpl.get(this.buttons, screen);
        }

        public Object newButton(Object screen) {
            // Integer division places the button just right of the horizontal centre: a width of
            // 321 gives 160 + 5 = 165.
            int x = (Integer)GameAccessImpl.get(this.width, screen) / 2 + 5;
            try {
                // Created with an empty label; updateButton fills in the text and enabled state
                // afterwards.
                return this.constructor.newInstance(20050, x, 42, 150, 20, "");
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * The label always starts with "Raw Input: " followed by the caller's status text.
         */
        public void updateButton(Object button, String status, boolean enabled) {
            set(this.label, button, "Raw Input: " + status);
            set(this.enabled, button, enabled);
        }
    }
    public final class Zoom {
        private final Field focused = RenderAccess.this.field(RenderAccess.this.minecraftClass,
                Mappings.Member.GAME_FOCUS);
        private final Field settings;
        private final Field nativeBinding;
        private final Field keyCode;

        public Zoom(boolean detectNativeZoom) throws ReflectiveOperationException {
            // With detection off, all three fields stay null and only focus can be queried; with
            // it on, getField accepts only a public field and throws NoSuchFieldException if there
            // is none, which fails construction.
            this.settings = detectNativeZoom
                    ? RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.SETTINGS) : null;
            // OptiFine adds its own zoom key binding to the settings class.
            this.nativeBinding = detectNativeZoom
                    ? RenderAccess.this.type(Mappings.GameClass.SETTINGS).getField("ofKeyBindZoom") : null;
            this.keyCode = detectNativeZoom
                    ? RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.KEY_BINDING),
                            Mappings.Member.KEY_CODE) : null;
        }

        public boolean hasNativeZoom() {
            return this.nativeBinding != null;
        }

        /**
         * Returns 0 when detection is off, when the client has no settings object, or when the
         * binding is unset; otherwise it returns the binding's key code.
         */
        public int nativeZoomKey() {
            if (this.nativeBinding == null) {
                return 0;
            }
            Object options = GameAccessImpl.get(this.settings, RenderAccess.this.minecraft);
            Object binding = options == null ? null : GameAccessImpl.get(this.nativeBinding, options);
            return binding == null ? 0 : (Integer)GameAccessImpl.get(this.keyCode, binding);
        }

        public boolean focused() {
            return (Boolean)GameAccessImpl.get(this.focused, RenderAccess.this.minecraft);
        }
    }
    public final class HeldItems {
        private final MethodHandle renderer;
        private final MethodHandle stack;
        private final MethodHandle item;
        private final MethodHandle metadata;
        private final MethodHandle subtypes;
        private final MethodHandle name;
        private final Iterable<?> registry;
        /**
         * Created once so that every renderedScale call passes the same Function instead of a new
         * lambda.
         */
        private final Function<Object, String> registryId = this::registryId;

        public HeldItems() throws ReflectiveOperationException {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Bound to the client, so the handle takes no arguments when invoked.
            this.renderer = lookup.unreflect(RenderAccess.this.method(RenderAccess.this.minecraftClass,
                    Mappings.Member.FIRST_PERSON_RENDERER)).bindTo(RenderAccess.this.minecraft);
            this.stack = lookup.unreflectGetter(RenderAccess.this.field(
                    RenderAccess.this.type(Mappings.GameClass.ITEM_RENDERER), Mappings.Member.RENDERED_STACK));
            this.item = lookup.unreflect(RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.ITEM_STACK),
                    Mappings.Member.GET_ITEM));
            this.metadata = lookup.unreflect(RenderAccess.this.method(
                    RenderAccess.this.type(Mappings.GameClass.ITEM_STACK), Mappings.Member.STACK_METADATA));
            this.subtypes = lookup.unreflect(RenderAccess.this.method(
                    RenderAccess.this.type(Mappings.GameClass.ITEM), Mappings.Member.ITEM_HAS_SUBTYPES));
            Field all = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.ITEM),
                    Mappings.Member.ITEM_REGISTRY);
            // Static field, read with a null receiver; the registry reference is captured once,
            // and each iteration in choices walks its contents at that time.
            this.registry = (Iterable<?>)all.get(null);
            // Looked up on the field's declared type and bound to the registry, so the handle
            // takes only the item.
            this.name = lookup.unreflect(RenderAccess.this.method(all.getType(), Mappings.Member.REGISTRY_NAME,
                    Object.class)).bindTo(this.registry);
        }

        private Object renderedStack() throws Throwable {
            Object firstPerson = this.renderer.invoke();
            // A null first-person renderer yields null rather than a field read on null.
            return firstPerson == null ? null : this.stack.invoke(firstPerson);
        }

        private String registryId(Object item) {
            try {
                Object id = this.name.invoke(item);
                return id == null ? null : id.toString();
            } catch (Throwable failure) {
                // Every failure, including a Throwable from the handle, is rethrown as an
                // unchecked exception with this message.
                throw new IllegalStateException("Cannot read held item registry ID", failure);
            }
        }

        public double renderedScale(ItemScales scales, double fallback) {
            // With no overrides configured, the method returns early without touching any handle.
            if (scales.overrides().isEmpty()) {
                return fallback;
            }
            try {
                Object held = renderedStack();
                if (held == null) {
                    return fallback;
                }
                Object item = this.item.invoke(held);
                // Metadata counts only for items with subtypes; otherwise -1 is passed so that
                // scales can tell the two cases apart.
                int meta = (boolean) this.subtypes.invoke(item) ? (int) this.metadata.invoke(held) : -1;
                return scales.renderedScale(item, meta, this.registryId, fallback);
            } catch (Throwable failure) {
                throw new IllegalStateException("Cannot read rendered stack", failure);
            }
        }

        public List<String> choices() {
            Set<String> ids = new LinkedHashSet<>();
            try {
                Object held = renderedStack();
                if (held != null) {
                    Object item = this.item.invoke(held);
                    String base = registryId(item);
                    if (base != null && !base.equals("minecraft:air")) {
                        // The held entry comes first and carries a "#" suffix when the item has
                        // subtypes, e.g. metadata 3 gives base + "#3"; the plain base id can still
                        // be added later from the registry as a separate string.
                        ids.add((boolean) this.subtypes.invoke(item) ? base + "#" + ((int) this.metadata.invoke(held)) : base);
                    }
                }
            } catch (Throwable failure) {
                throw new IllegalStateException("Cannot read rendered stack", failure);
            }
            // The LinkedHashSet keeps first-seen order and drops duplicates, so the held entry
            // stays at the front.
            for (Object entry : this.registry) {
                String id = registryId(entry);
                // Air is skipped both here and for the held item, so it never appears among the
                // choices.
                if (id != null && !id.equals("minecraft:air")) {
                    ids.add(id);
                }
            }
            // Copies the set into a new list.
            return new ArrayList<>(ids);
        }
    }
    public final class Animations {
        private final Field settings = RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.SETTINGS);
        private final Field player = RenderAccess.this.field(RenderAccess.this.minecraftClass, Mappings.Member.PLAYER);
        private final Field attack = RenderAccess.this.field(RenderAccess.this.type(Mappings.GameClass.SETTINGS),
                Mappings.Member.ATTACK_BIND);
        private final Method keyDown = RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.KEY_BINDING),
                Mappings.Member.KEY_IS_DOWN);
        private final Method viewer = RenderAccess.this.method(RenderAccess.this.minecraftClass,
                Mappings.Member.VIEW_ENTITY);
        private final Method sneaking = RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.ENTITY),
                Mappings.Member.IS_SNEAKING);
        private final Method sleeping = RenderAccess.this.method(RenderAccess.this.type(
                Mappings.GameClass.ENTITY_PLAYER), Mappings.Member.IS_SLEEPING);
        private final Field renderedStack = RenderAccess.this.field(RenderAccess.this.type(
                Mappings.GameClass.ITEM_RENDERER), Mappings.Member.RENDERED_STACK);
        private final Method item = RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.ITEM_STACK),
                Mappings.Member.GET_ITEM);
        private final Method useAction = RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.ITEM_STACK),
                Mappings.Member.ITEM_USE_ACTION);
        private final Method maxUse = RenderAccess.this.method(RenderAccess.this.type(Mappings.GameClass.ITEM_STACK),
                Mappings.Member.MAX_USE_DURATION);
        private final Method inUse = RenderAccess.this.method(RenderAccess.this.type(
                Mappings.GameClass.ENTITY_PLAYER), Mappings.Member.ITEM_IN_USE);
        private final Method useCount = RenderAccess.this.method(RenderAccess.this.type(
                Mappings.GameClass.ENTITY_PLAYER), Mappings.Member.ITEM_USE_COUNT);
        private final Method swing = RenderAccess.this.method(RenderAccess.this.type(
                Mappings.GameClass.LIVING_ENTITY), Mappings.Member.SWING_PROGRESS, float.class);
        private final Class<?> fishingRod = RenderAccess.this.type(Mappings.GameClass.FISHING_ROD);
        /**
         * The use-action constants are read once, and the checks below compare them by identity.
         */
        private final Object eat = RenderAccess.this.constant(Mappings.GameClass.USE_ACTION, Mappings.Member.USE_EAT);
        private final Object drink = RenderAccess.this.constant(Mappings.GameClass.USE_ACTION, Mappings.Member.USE_DRINK);
        private final Object block = RenderAccess.this.constant(Mappings.GameClass.USE_ACTION, Mappings.Member.USE_BLOCK);
        private final Object bow = RenderAccess.this.constant(Mappings.GameClass.USE_ACTION, Mappings.Member.USE_BOW);

        public Animations() throws ReflectiveOperationException {
        }

        public Object player() {
            return GameAccessImpl.get(this.player, RenderAccess.this.minecraft);
        }

        public boolean attackDown() {
            return (Boolean)GameAccessImpl.invoke(this.keyDown,
                    GameAccessImpl.get(this.attack, GameAccessImpl.get(this.settings, RenderAccess.this.minecraft)));
        }

        public boolean blocking(Object localPlayer) {
            // The action is null when nothing is in use, so blocking, drawingBow and eating all
            // return false then.
            return this.action(localPlayer) == this.block;
        }

        public boolean drawingBow(Object localPlayer) {
            return this.action(localPlayer) == this.bow;
        }

        public boolean eating(Object localPlayer) {
            Object action = this.action(localPlayer);
            return action == this.eat || action == this.drink;
        }

        private Object action(Object localPlayer) {
            // No in-use stack means no action, which avoids invoking useAction on null.
            Object stack = GameAccessImpl.invoke(this.inUse, localPlayer);
            return stack == null ? null : GameAccessImpl.invoke(this.useAction, stack);
        }

        public boolean isRenderingUseItem(Object renderer, Object localPlayer) {
            // Identity comparison of the renderer's stack with the in-use stack; a positive use
            // count is also required.
            return GameAccessImpl.get(this.renderedStack, renderer) == GameAccessImpl.invoke(this.inUse, localPlayer)
                    && (Integer)GameAccessImpl.invoke(this.useCount, localPlayer) > 0;
        }

        public boolean renderingRod(Object renderer) {
            Object stack = GameAccessImpl.get(this.renderedStack, renderer);
            // Null stack gives false; otherwise the stack's item must be an instance of the
            // fishing-rod type.
            return stack != null && this.fishingRod.isInstance(GameAccessImpl.invoke(this.item, stack));
        }

        public float swing(Object localPlayer, float partialTicks) {
            return (Float)GameAccessImpl.invoke(this.swing, localPlayer, partialTicks);
        }

        public float remainingUse(Object localPlayer, float partialTicks) {
            // Adds one and subtracts the partial tick, e.g. a use count of 10 with partialTicks
            // 0.25 gives 10.75.
            return (Integer)GameAccessImpl.invoke(this.useCount, localPlayer) - partialTicks + 1.0F;
        }

        public int maximumUse(Object renderer) {
            // Reads the maximum use duration from the stack the renderer currently holds.
            return (Integer)GameAccessImpl.invoke(this.maxUse, GameAccessImpl.get(this.renderedStack, renderer));
        }

        public float snapEyeHeight(float vanillaEyeHeight) {
            Object localPlayer = this.player();
            // Falls back to the caller's value when there is no player, when the view entity is
            // not that same player object, or when the player is sleeping.
            if (localPlayer == null || GameAccessImpl.invoke(this.viewer, RenderAccess.this.minecraft) != localPlayer
                    || (Boolean)GameAccessImpl.invoke(this.sleeping, localPlayer)) {
                return vanillaEyeHeight;
            }
            // Otherwise returns 1.54 while sneaking and 1.62 when not, ignoring the vanilla value.
            return (Boolean)GameAccessImpl.invoke(this.sneaking, localPlayer) ? 1.54F : 1.62F;
        }
    }

/*
 * Reads live state from the running game client through reflection and turns it into plain values
 * for render-time overlays: entity hitboxes, primed-TNT fuse labels, reach measurement, PvP target
 * details and the selected block outline. Each inner class is non-static, so it shares the
 * enclosing minecraftClass and minecraft. Each one resolves its fields, methods and types once in
 * field initializers, so a failed lookup surfaces as a ReflectiveOperationException from its
 * constructor. Per-frame methods then read and call the game through GameAccessImpl and convert
 * game vectors and boxes into Vec and Box. Most drawing output is interpolated with partialTicks
 * and made relative to the camera or player.
 */

    /**
     * Immutable three-component vector; the arithmetic methods return new instances and never
     * modify the receiver.
     */
    public static final class Vec {
        public final double x;
        public final double y;
        public final double z;

        Vec(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Component-wise difference, for example (5, 64, 5) minus (2, 60, 1) gives (3, 4, 4); used
         * to turn world positions into camera-relative ones.
         */
        Vec minus(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }

        /**
         * Flips every component, so adding the result subtracts the original; BlockOutline uses
         * this to move a world box into player-relative space.
         */
        Vec negate() {
            return new Vec(-x, -y, -z);
        }
    }

    /**
     * Immutable axis-aligned box given by its min and max corners, in whatever space the producer
     * chose.
     */
    public static final class Box {
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double maxX;
        public final double maxY;
        public final double maxZ;

        Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Translates both corners by offset and pushes each face outward by expand, so each axis
         * grows by 2 * expand; for example minX 0 and maxX 1 with offset.x 10 and expand 0.002
         * become 9.998 and 11.002.
         */
        Box offset(Vec offset, double expand) {
            return new Box(minX + offset.x - expand, minY + offset.y - expand, minZ + offset.z - expand,
                    maxX + offset.x + expand, maxY + offset.y + expand, maxZ + offset.z + expand);
        }
    }

    @FunctionalInterface
    public interface EntityBoxConsumer {
        /**
         * The box is camera-relative; lookStart and lookDirection are both null unless look lines
         * were requested and the entity is a player or mob.
         */
        void accept(Box box, Vec lookStart, Vec lookDirection);
    }

    @FunctionalInterface
    public interface TntLabelConsumer {
        /**
         * feet is the camera-relative interpolated position, height is the entity's height field,
         * and fuse is the raw value of the TNT fuse field.
         */
        void accept(Vec feet, float height, int fuse);
    }

    /**
     * Collects the hitboxes of loaded entities, filtered by category, and hands each one to a
     * callback in camera space.
     */
    public final class Hitboxes {
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
        private final Field perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Method entities = method(type(Mappings.GameClass.WORLD), Mappings.Member.LOADED_ENTITIES);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Class<?> playerType = type(Mappings.GameClass.ENTITY_PLAYER);
        private final Class<?> mobType = type(Mappings.GameClass.MOB);
        private final Class<?> itemType = type(Mappings.GameClass.ITEM_ENTITY);
        private final Method inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class,
                double.class);
        private final Method invisible = method(entity, Mappings.Member.IS_INVISIBLE_TO, playerType);
        private final Method bounds = method(entity, Mappings.Member.ENTITY_BOUNDS);
        private final Method eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT);
        private final Method look = method(entity, Mappings.Member.GET_LOOK, float.class);
        private final Field[] lookFields = fields(Mappings.GameClass.VECTOR, Mappings.Member.VECTOR_X,
                Mappings.Member.VECTOR_Y, Mappings.Member.VECTOR_Z);
        private final Geometry geometry = new Geometry();

        public Hitboxes() throws ReflectiveOperationException {}

        /**
         * Returns without calling draw when the world, the local player or the view entity is
         * missing. Otherwise it walks the loaded entity list once per call and filters each entity
         * by category, first-person self, invisibility and render range.
         */
        public void forEach(float partialTicks, boolean players, boolean mobs, boolean items, boolean showLook,
                EntityBoxConsumer draw) {
            Object level = GameAccessImpl.get(world, minecraft);
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            if (level == null || localPlayer == null || camera == null) {
                return;
            }
            // A perspective value of 0 is treated as first person, which is what lets the viewer's
            // own box appear in other perspectives.
            boolean firstPerson = ((Integer) GameAccessImpl.get(perspective,
                    GameAccessImpl.get(settings, minecraft))).intValue() == 0;
            // The interpolated camera position is both the render-range test point and the origin
            // that every drawn position is measured from.
            Vec origin = geometry.interpolate(camera, partialTicks);
            for (Object candidate : (List<?>) GameAccessImpl.invoke(entities, level)) {
                // Players are tested first, so a player is governed only by the players flag.
                // Non-living entities pass only when items is set and they are item entities, and
                // anything else, such as TNT, is never drawn.
                boolean living = playerType.isInstance(candidate) || mobType.isInstance(candidate);
                boolean included = playerType.isInstance(candidate) ? players
                        : living ? mobs : items && itemType.isInstance(candidate);
                // The camera entity's own box is skipped only in first person.
                if (!included || candidate == camera && firstPerson
                        || ((Boolean) GameAccessImpl.invoke(invisible, candidate, localPlayer)).booleanValue()
                        || !((Boolean) GameAccessImpl.invoke(inRange, candidate, origin.x, origin.y, origin.z))
                        .booleanValue()) {
                    continue;
                }
                // The bounds box sits at the entity's current position. Shifting it by
                // (interpolated - origin) - current moves it to the interpolated camera-space
                // spot. For example, with current x 10, interpolated x 9.5 and origin x 8, the
                // shift is 1.5 - 10 = -8.5, so a minX of 9.7 becomes 1.2.
                Vec current = geometry.position(candidate);
                Vec position = geometry.interpolate(candidate, partialTicks).minus(origin);
                Box box = geometry.box(GameAccessImpl.invoke(bounds, candidate))
                        .offset(position.minus(current), 0.0D);
                Vec lookFrom = null;
                Vec direction = null;
                // The look line starts at the camera-relative feet plus the entity's eye height,
                // and its direction comes from the entity's look vector at the same partialTicks.
                if (showLook && living) {
                    lookFrom = new Vec(position.x,
                            position.y + ((Float) GameAccessImpl.invoke(eyeHeight, candidate)).floatValue(),
                            position.z);
                    direction = vector(lookFields, GameAccessImpl.invoke(look, candidate, partialTicks));
                }
                draw.accept(box, lookFrom, direction);
            }
        }
    }

    /**
     * Finds primed TNT the viewer can actually see and reports each one's fuse for labelling.
     */
    public final class TntCountdown {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
        private final Field hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
        private final Class<?> tnt = type(Mappings.GameClass.TNT_PRIMED);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Class<?> vec = type(Mappings.GameClass.VECTOR);
        private final Field fuse = field(tnt, Mappings.Member.TNT_FUSE);
        private final Field dead = field(entity, Mappings.Member.ENTITY_DEAD);
        private final Field height = field(entity, Mappings.Member.ENTITY_HEIGHT);
        private final Method invisible = method(entity, Mappings.Member.IS_INVISIBLE);
        private final Method inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class,
                double.class);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Method cameraOffset = method(type(Mappings.GameClass.ACTIVE_RENDER_INFO),
                Mappings.Member.CAMERA_POSITION_OFFSET);
        private final Field[] vectorFields = fields(Mappings.GameClass.VECTOR, Mappings.Member.VECTOR_X,
                Mappings.Member.VECTOR_Y, Mappings.Member.VECTOR_Z);
        /**
         * Constructor of the game's vector class, needed to build the start and end points of the
         * visibility ray.
         */
        private final Constructor<?> newVector = vec.getConstructor(double.class, double.class, double.class);
        private final Method entities = method(type(Mappings.GameClass.WORLD), Mappings.Member.LOADED_ENTITIES);
        private final Method trace = method(type(Mappings.GameClass.WORLD), Mappings.Member.RAY_TRACE_BLOCKS_FULL, vec,
                vec, boolean.class, boolean.class, boolean.class);
        private final Geometry geometry = new Geometry();

        /**
         * Rejects bindings whose field types or camera offset return type differ from what forEach
         * casts to. It throws NoSuchFieldException so callers handle a mismatch like any other
         * failed lookup.
         */
        public TntCountdown() throws ReflectiveOperationException {
            if (fuse.getType() != int.class || dead.getType() != boolean.class
                    || height.getType() != float.class || cameraOffset.getReturnType() != vec) {
                throw new NoSuchFieldException("TNT Countdown requires the 1.8.9 fuse and camera bindings");
            }
        }

        /**
         * Draws nothing while the GUI is hidden or there is no world or view entity. It skips
         * dead, invisible or out-of-range TNT, and TNT whose centre is blocked from the camera.
         */
        public void forEach(float partialTicks, TntLabelConsumer draw) {
            Object level = GameAccessImpl.get(world, minecraft);
            Object view = GameAccessImpl.invoke(viewer, minecraft);
            if (level == null || view == null
                    || ((Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft)))
                    .booleanValue()) {
                return;
            }
            Vec origin = geometry.interpolate(view, partialTicks);
            // Built lazily, only once a candidate needs a visibility ray.
            Object camera = null;
            for (Object candidate : (List<?>) GameAccessImpl.invoke(entities, level)) {
                if (!tnt.isInstance(candidate)
                        || ((Boolean) GameAccessImpl.get(dead, candidate)).booleanValue()
                        || ((Boolean) GameAccessImpl.invoke(invisible, candidate)).booleanValue()
                        || !((Boolean) GameAccessImpl.invoke(inRange, candidate, origin.x, origin.y, origin.z))
                        .booleanValue()) {
                    continue;
                }
                Vec position = geometry.interpolate(candidate, partialTicks);
                float entityHeight = (Float) GameAccessImpl.get(height, candidate);
                // The ray starts at the interpolated view position plus the camera offset.
                // cameraOffset is invoked with a null receiver, so it must be static. The point is
                // built once per call and reused for every TNT.
                if (camera == null) {
                    Vec offset = vector(vectorFields, GameAccessImpl.invoke(cameraOffset, null));
                    camera = createVector(origin.x + offset.x, origin.y + offset.y, origin.z + offset.z);
                }
                // The ray target is in world coordinates, halfway up the entity, because the block
                // trace works in world space rather than camera space.
                Object center = createVector(position.x, position.y + entityHeight / 2.0F, position.z);
                // A block between the camera and the TNT's center hides the label.
                if (GameAccessImpl.invoke(trace, level, camera, center, Boolean.FALSE, Boolean.TRUE,
                        Boolean.FALSE) != null) {
                    continue;
                }
                // Only the reported position is made camera-relative; the trace above needed world
                // coordinates.
                draw.accept(position.minus(origin), entityHeight,
                        ((Integer) GameAccessImpl.get(fuse, candidate)).intValue());
            }
        }

        /**
         * Wraps the checked reflective failure in an unchecked exception, since forEach declares
         * no checked exceptions.
         */
        private Object createVector(double x, double y, double z) {
            try {
                return newVector.newInstance(x, y, z);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not create a TNT visibility ray", error);
            }
        }
    }

    /**
     * Supplies world-space inputs for measuring hit distance: the local attacker's eye and a
     * target's bounds.
     */
    public final class Reach {
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Method eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT);
        private final Method bounds = method(entity, Mappings.Member.ENTITY_BOUNDS);
        private final Geometry geometry = new Geometry();

        public Reach() throws ReflectiveOperationException {}

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Returns null for any entity other than the local player. It uses the current,
         * non-interpolated position plus eye height, so the result is an absolute world point.
         */
        public Vec localEye(Object attacker) {
            if (attacker == null || attacker != GameAccessImpl.get(player, minecraft)) {
                return null;
            }
            Vec position = geometry.position(attacker);
            return new Vec(position.x, position.y + ((Float) GameAccessImpl.invoke(eyeHeight, attacker)).floatValue(),
                    position.z);
        }

        /**
         * Null-safe for both a null target and a null hitbox. The box is converted as-is, in world
         * coordinates and without any offset.
         */
        public Box bounds(Object target) {
            Object hitbox = target == null ? null : GameAccessImpl.invoke(bounds, target);
            return hitbox == null ? null : geometry.box(hitbox);
        }
    }

    /**
     * Answers per-target questions for a PvP overlay: whether a target is still valid and visible,
     * and its name, distance, health and displayed armor.
     */
    public final class PvpInfo {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Class<?> entity = type(Mappings.GameClass.ENTITY);
        private final Class<?> living = type(Mappings.GameClass.ENTITY_LIVING_BASE);
        private final Class<?> playerType = type(Mappings.GameClass.ENTITY_PLAYER);
        private final Class<?> stack = type(Mappings.GameClass.ITEM_STACK);
        private final Class<?> armorItem = type(Mappings.GameClass.ITEM_ARMOR);
        private final Class<?> livingRenderer = type(Mappings.GameClass.RENDERER_LIVING_ENTITY);
        private final Class<?> armorLayer = type(Mappings.GameClass.ARMOR_LAYER);
        private final Field entityWorld = field(entity, Mappings.Member.ENTITY_WORLD);
        private final Field dead = field(entity, Mappings.Member.ENTITY_DEAD);
        private final Field[] position = fields(Mappings.GameClass.ENTITY, Mappings.Member.POS_X,
                Mappings.Member.POS_Y, Mappings.Member.POS_Z);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Method entityId = method(entity, Mappings.Member.ENTITY_ID);
        private final Method entityById = method(type(Mappings.GameClass.WORLD), Mappings.Member.ENTITY_BY_ID,
                int.class);
        private final Method inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class,
                double.class);
        private final Method invisible = method(entity, Mappings.Member.IS_INVISIBLE_TO, playerType);
        private final Method canSee = method(living, Mappings.Member.CAN_SEE_ENTITY, entity);
        private final Method name = method(entity, Mappings.Member.PLAYER_NAME);
        private final Method distance = method(entity, Mappings.Member.ENTITY_DISTANCE, entity);
        private final Method health = method(living, Mappings.Member.ENTITY_HEALTH);
        private final Method maxHealth = method(living, Mappings.Member.ENTITY_MAX_HEALTH);
        private final Method armor = method(living, Mappings.Member.CURRENT_ARMOR, int.class);
        private final Method item = method(stack, Mappings.Member.GET_ITEM);
        private final Method itemName = method(type(Mappings.GameClass.ITEM), Mappings.Member.ITEM_STACK_DISPLAY_NAME,
                stack);
        private final Method renderManager = method(minecraftClass, Mappings.Member.GET_RENDER_MANAGER);
        private final Method entityRenderer = method(type(Mappings.GameClass.RENDER_MANAGER),
                Mappings.Member.ENTITY_RENDER_OBJECT, entity);
        private final Field renderLayers = field(livingRenderer, Mappings.Member.RENDER_LAYERS);
        private final Method spectator = method(playerType, Mappings.Member.IS_SPECTATOR);

        public PvpInfo() throws ReflectiveOperationException {}

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        /**
         * The living check comes first so that the entity fields are read only from entities. The
         * final id lookup must return this exact object, so a stale instance that the world no
         * longer tracks under its id fails.
         */
        public boolean isLoadedTarget(Object level, Object target) {
            return level != null && living.isInstance(target) && GameAccessImpl.get(entityWorld, target) == level
                    && !((Boolean) GameAccessImpl.get(dead, target)).booleanValue()
                    && GameAccessImpl.invoke(entityById, level, GameAccessImpl.invoke(entityId, target)) == target;
        }

        /**
         * False unless the camera is following this player and the player is not a spectator. The
         * player's raw position fields, not interpolated ones, are the render-range point. Line of
         * sight is checked last, after invisibility and range.
         */
        public boolean isVisible(Object player, Object target) {
            if (GameAccessImpl.invoke(viewer, minecraft) != player
                    || ((Boolean) GameAccessImpl.invoke(spectator, player)).booleanValue()) {
                return false;
            }
            Vec origin = vector(position, player);
            return !((Boolean) GameAccessImpl.invoke(invisible, target, player)).booleanValue()
                    && ((Boolean) GameAccessImpl.invoke(inRange, target, origin.x, origin.y, origin.z))
                    .booleanValue()
                    && ((Boolean) GameAccessImpl.invoke(canSee, player, target)).booleanValue();
        }

        public String name(Object target) {
            return (String) GameAccessImpl.invoke(name, target);
        }

        public float distance(Object player, Object target) {
            return ((Float) GameAccessImpl.invoke(distance, player, target)).floatValue();
        }

        public float health(Object target) {
            return ((Float) GameAccessImpl.invoke(health, target)).floatValue();
        }

        public float maxHealth(Object target) {
            return ((Float) GameAccessImpl.invoke(maxHealth, target)).floatValue();
        }

        /**
         * Spectator players never count. Otherwise the target's renderer must be a living-entity
         * renderer whose layer list holds an armor layer, so entities drawn without armor report
         * false.
         */
        public boolean rendersArmor(Object target) {
            if (playerType.isInstance(target)
                    && ((Boolean) GameAccessImpl.invoke(spectator, target)).booleanValue()) {
                return false;
            }
            Object renderer = GameAccessImpl.invoke(entityRenderer,
                    GameAccessImpl.invoke(renderManager, minecraft), target);
            if (!livingRenderer.isInstance(renderer)) {
                return false;
            }
            for (Object layer : (List<?>) GameAccessImpl.get(renderLayers, renderer)) {
                if (armorLayer.isInstance(layer)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The slot is passed straight to the game. The result is null for an empty slot or a
         * non-armor item; otherwise it is the item's display name for that stack.
         */
        public String armorName(Object target, int slot) {
            Object equipped = GameAccessImpl.invoke(armor, target, slot);
            Object equippedItem = equipped == null ? null : GameAccessImpl.invoke(item, equipped);
            return armorItem.isInstance(equippedItem)
                    ? (String) GameAccessImpl.invoke(itemName, equippedItem, equipped)
                    : null;
        }
    }

    /**
     * Computes the outline box of the block under the crosshair, relative to the player's
     * interpolated position.
     */
    public final class BlockOutline {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field hitType = field(type(Mappings.GameClass.HIT_RESULT), Mappings.Member.HIT_TYPE);
        /**
         * Enum constant compared by identity against the hit result's type.
         */
        private final Object blockHit = constant(Mappings.GameClass.HIT_TYPE, Mappings.Member.BLOCK_HIT);
        private final Class<?> pos = type(Mappings.GameClass.BLOCK_POS);
        private final Class<?> levelType = type(Mappings.GameClass.WORLD);
        private final Class<?> blockType = type(Mappings.GameClass.BLOCK);
        /**
         * Material constant compared by identity to reject air blocks.
         */
        private final Object air = constant(Mappings.GameClass.MATERIAL, Mappings.Member.AIR_MATERIAL);
        private final Method hitPos = method(type(Mappings.GameClass.HIT_RESULT), Mappings.Member.HIT_BLOCK_POS);
        private final Method blockState = method(levelType, Mappings.Member.BLOCK_STATE_AT, pos);
        private final Method block = method(type(Mappings.GameClass.BLOCK_STATE), Mappings.Member.STATE_BLOCK);
        private final Method material = method(blockType, Mappings.Member.BLOCK_MATERIAL);
        private final Method border = method(levelType, Mappings.Member.GET_WORLD_BORDER);
        private final Method contains = method(type(Mappings.GameClass.WORLD_BORDER), Mappings.Member.BORDER_CONTAINS,
                pos);
        private final Method setBounds = method(blockType, Mappings.Member.SET_BLOCK_BOUNDS,
                type(Mappings.GameClass.BLOCK_ACCESS), pos);
        private final Method selected = method(blockType, Mappings.Member.SELECTED_BOUNDS, levelType, pos);
        private final Field[] bounds = fields(Mappings.GameClass.BLOCK, Mappings.Member.BLOCK_MIN_X,
                Mappings.Member.BLOCK_MIN_Y, Mappings.Member.BLOCK_MIN_Z, Mappings.Member.BLOCK_MAX_X,
                Mappings.Member.BLOCK_MAX_Y, Mappings.Member.BLOCK_MAX_Z);
        private final Geometry geometry = new Geometry();

        public BlockOutline() throws ReflectiveOperationException {}

        /**
         * Returns null when there is no hit, no world, a non-block hit, a position outside the
         * world border, an air block, or no selection box.
         */
        public Box selection(Object player, Object hit, float partialTicks) {
            Object level = GameAccessImpl.get(world, minecraft);
            if (hit == null || level == null || GameAccessImpl.get(hitType, hit) != blockHit) {
                return null;
            }
            Object position = GameAccessImpl.invoke(hitPos, hit);
            if (!((Boolean) GameAccessImpl.invoke(contains,
                    GameAccessImpl.invoke(border, level), position)).booleanValue()) {
                return null;
            }
            Object target = GameAccessImpl.invoke(block,
                    GameAccessImpl.invoke(blockState, level, position));
            if (GameAccessImpl.invoke(material, target) == air) {
                return null;
            }
            // The block's bounds are shared state that setBounds overwrites, so they are restored afterwards.
            double[] previous = new double[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                // The cast assumes the six bound fields hold doubles; their values are saved in
                // field order so the same index can restore them.
                previous[i] = (Double) GameAccessImpl.get(bounds[i], target);
            }
            try {
                // setBounds must run before selected, because the selection box is read from the
                // block's bounds as set for this position.
                GameAccessImpl.invoke(setBounds, target, level, position);
                Object box = GameAccessImpl.invoke(selected, target, level, position);
                if (box == null) {
                    return null;
                }
                // Converts the world box to player-relative space and widens it by 0.002 on every
                // face. For example, a block spanning x 100 to 101 seen from x 99.5 becomes 0.498
                // to 1.502.
                return geometry.box(box).offset(geometry.interpolate(player, partialTicks).negate(), 0.002D);
            } finally {
                // Runs even on the early null return or an exception, so the block's bound fields,
                // shared by every position of that block, go back to their saved values.
                for (int i = 0; i < bounds.length; i++) {
                    set(bounds[i], target, previous[i]);
                }
            }
        }
    }

/*
 * Exposes the running game to render and HUD modules through reflection. Each nested class
 * resolves the game classes, fields and methods it needs from the mapping tables as it is
 * constructed, then reads or calls them against the one game instance held by the outer object.
 * The nested classes are inner classes, so each is bound to one RenderAccess and shares its
 * minecraftClass and minecraft values. A failed lookup comes out of the nested constructor as a
 * ReflectiveOperationException, and a few optional lookups leave a null member instead. Positions
 * come back as immutable Vec values, with camera positions blended between the previous and
 * current tick.
 */

    /**
     * Bridges the WorldEdit CUI module to the game: it reads the world and interpolated camera,
     * finds a live connection, and sends or parses custom-payload packets on the WECUI channel.
     * All lookups run as field initialisers, so construction fails as a whole if any member cannot
     * be resolved.
     */
    public final class WorldEditCui implements WorldEditCuiModule.Access {
        private final Field world = field(minecraftClass, Member.WORLD);
        /**
         * Reuses ChunkBorders for camera interpolation instead of resolving the entity position
         * fields a second time.
         */
        private final ChunkBorders positions = new ChunkBorders();
        private final Class<?> handler = type(GameClass.NET_HANDLER);
        private final Method netHandler = method(minecraftClass, Member.GET_NET_HANDLER);
        private final Method networkManager = method(handler, Member.GET_NETWORK_MANAGER);
        private final Method channelOpen = method(type(GameClass.NETWORK_MANAGER), Member.IS_CHANNEL_OPEN);
        private final Method send = method(handler, Member.ADD_TO_SEND_QUEUE, type(GameClass.PACKET));

        private final Class<?> incoming = type(GameClass.SERVER_CUSTOM_PAYLOAD);
        private final Method channel = method(incoming, Member.PAYLOAD_CHANNEL);
        private final Method data = method(incoming, Member.PAYLOAD_DATA);

        private final Class<?> packetBuffer = type(GameClass.PACKET_BUFFER);
        private final ClassLoader loader = minecraftClass.getClassLoader();
        /**
         * Netty classes are loaded through the game's class loader with initialisation off, so
         * ByteBuf is the same type the packet buffer constructor expects.
         */
        private final Class<?> byteBuf = Class.forName("io.netty.buffer.ByteBuf", false, loader);
        private final Method wrappedBuffer = Class.forName("io.netty.buffer.Unpooled", false, loader)
                .getMethod("wrappedBuffer", byte[].class);
        private final Method readableBytes = byteBuf.getMethod("readableBytes");
        private final Method readerIndex = byteBuf.getMethod("readerIndex");
        private final Method getBytes = byteBuf.getMethod("getBytes", int.class, byte[].class);
        private final Constructor<?> buffer = packetBuffer.getConstructor(byteBuf);
        /**
         * Outgoing payload constructor taking a channel name and a packet buffer.
         */
        private final Constructor<?> outgoing = type(GameClass.CLIENT_CUSTOM_PAYLOAD)
                .getConstructor(String.class, packetBuffer);

        public WorldEditCui() throws ReflectiveOperationException {
        }

        @Override
        public Object world() {
            return GameAccessImpl.get(world, RenderAccess.this.minecraft);
        }

        @Override
        public Vec cameraPosition(float partialTicks) {
            return positions.cameraPosition(partialTicks);
        }

        @Override
        public Object connectedHandler() {
            // Returns the net handler only when it exists, has a network manager and that manager
            // reports its channel open; any missing step yields null, so null means no usable
            // connection.
            Object current = GameAccessImpl.invoke(netHandler, minecraft);
            Object manager = current == null
                    ? null
                    : GameAccessImpl.invoke(networkManager, current);
            return manager != null && (Boolean) GameAccessImpl.invoke(channelOpen, manager)
                    ? current
                    : null;
        }

        @Override
        public void send(Object current, String channel, String message) {
            // Encodes the message as UTF-8, wraps the bytes in a ByteBuf and then in the game's
            // packet buffer before building the payload; current is expected to be a handler
            // returned by connectedHandler.
            Object bytes = GameAccessImpl.invoke(wrappedBuffer, null,
                    (Object) message.getBytes(StandardCharsets.UTF_8));
            try {
                GameAccessImpl.invoke(send, current, outgoing.newInstance(channel, buffer.newInstance(bytes)));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not construct a WECUI payload", error);
            }
        }

        @Override
        public String selectionMessage(Object packet) {
            // Only payloads on the WECUI channel are read; any other channel, including a null
            // one, gives null.
            if (!"WECUI".equals(GameAccessImpl.invoke(channel, packet))) {
                return null;
            }
            Object bytes = GameAccessImpl.invoke(data, packet);
            int length = (int) GameAccessImpl.invoke(readableBytes, bytes);
            // Empty payloads and payloads over 256 bytes are ignored, so a 300-byte payload
            // returns null rather than a truncated string.
            if (length <= 0 || length > 256) {
                return null;
            }
            byte[] message = new byte[length];
            // Copies from the current reader index with the absolute getBytes, which leaves the
            // buffer's reader index where it was.
            GameAccessImpl.invoke(getBytes, bytes, GameAccessImpl.invoke(readerIndex, bytes), message);
            return new String(message, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads entity positions for the local player and for the view entity; WorldEditCui and
     * LightOverlay both delegate their camera placement here.
     */
    public final class ChunkBorders {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Method viewer = method(minecraftClass, Member.VIEW_ENTITY);
        /**
         * Current and previous-tick coordinate fields, in x, y, z order, read together by vector.
         */
        private final Field[] current = fields(GameClass.ENTITY, Member.POS_X, Member.POS_Y, Member.POS_Z);
        private final Field[] last = fields(GameClass.ENTITY, Member.LAST_X, Member.LAST_Y, Member.LAST_Z);

        public ChunkBorders() throws ReflectiveOperationException {
        }

        public Vec playerPosition() {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // Null when the game has no player object.
            return localPlayer == null ? null : vector(current, localPlayer);
        }

        public Vec cameraPosition(float partialTicks) {
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            if (camera == null) {
                return null;
            }

            // Linear blend from the last tick to this one: last x 10, current x 12 and
            // partialTicks 0.25 give 10 + 2 × 0.25 = 10.5.
            Vec previous = vector(last, camera);
            Vec now = vector(current, camera);
            return new Vec(
                    previous.x + (now.x - previous.x) * partialTicks,
                    previous.y + (now.y - previous.y) * partialTicks,
                    previous.z + (now.z - previous.z) * partialTicks);
        }
    }

    /**
     * Supplies the minimap with the world, player, positions, yaw, terrain column samples, biome
     * and world time. Biome and time members are optional: if they cannot be resolved the
     * constructor still succeeds and those readers return null.
     */
    public final class Minimap {
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Geometry geometry = new Geometry();
        private final Class<?> entity = type(GameClass.ENTITY);
        private final Field yaw = field(entity, Member.ROTATION_YAW);
        private final Field previousYaw = field(entity, Member.PREV_ROTATION_YAW);
        private final Class<?> chunk = type(GameClass.CHUNK);
        private final Class<?> emptyChunk = type(GameClass.EMPTY_CHUNK);
        private final Class<?> worldType = type(GameClass.WORLD);
        private final Class<?> blockPos = type(GameClass.BLOCK_POS);
        private final Class<?> mutablePos = type(GameClass.MUTABLE_BLOCK_POS);
        private final Class<?> blockState = type(GameClass.BLOCK_STATE);
        private final Class<?> mapColor = type(GameClass.MAP_COLOR);
        private final Method chunkAt = method(worldType, Member.CHUNK_AT, int.class, int.class);
        private final Method chunkHeight = method(chunk, Member.CHUNK_HEIGHT, int.class, int.class);
        private final Method chunkState = method(chunk, Member.CHUNK_STATE, blockPos);
        private final Method stateBlock = method(blockState, Member.STATE_BLOCK);
        private final Method blockMapColor = method(
                type(GameClass.BLOCK), Member.BLOCK_MAP_COLOR, blockState);
        private final Field mapColorRgb = field(mapColor, Member.MAP_COLOR_RGB);
        private final Field mapColorAir = field(mapColor, Member.MAP_COLOR_AIR);
        private final Method setPos = method(
                mutablePos, Member.MUTABLE_POS_SET, int.class, int.class, int.class);
        /**
         * One mutable block position reused by every sample and biome lookup, so calls on one
         * Minimap must not overlap.
         */
        private final Object cursor;
        private final BiomeReadout biome;
        private final Method time;

        public Minimap() throws ReflectiveOperationException {
            this.cursor = mutablePos.getConstructor().newInstance();
            BiomeReadout optionalBiome;
            try {
                optionalBiome = new BiomeReadout();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                optionalBiome = null;
            }
            this.biome = optionalBiome;
            Method optionalTime;
            try {
                // World time is optional in the same way; worldTime returns null when it is
                // absent.
                optionalTime = method(worldType, Member.WORLD_TIME);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                optionalTime = null;
            }
            this.time = optionalTime;
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Vec position(Object entity) {
            return geometry.position(entity);
        }

        public Vec position(Object entity, float partialTicks) {
            return geometry.interpolate(entity, partialTicks);
        }

        public float yaw(Object entity, float partialTicks) {
            float previous = (float) GameAccessImpl.get(previousYaw, entity);
            // Wrap the yaw change into [-180, 180) so interpolation takes the short way round.
            float delta = ((float) GameAccessImpl.get(yaw, entity) - previous) % 360.0F;
            // With previous 350 and current 10, delta is -340 % 360 = -340, wrapped to 20, so
            // partialTicks 0.5 gives 360 rather than swinging back through 180; the result is not
            // folded back into [0, 360).
            if (delta < -180.0F) {
                delta += 360.0F;
            } else if (delta >= 180.0F) {
                delta -= 360.0F;
            }
            return previous + delta * partialTicks;
        }

        /**
         * Returns the chunk at chunk coordinates, or null when the world hands back its empty
         * placeholder chunk type.
         */
        private Object loaded(Object level, int chunkX, int chunkZ) {
            Object loaded = GameAccessImpl.invoke(chunkAt, level, chunkX, chunkZ);
            return emptyChunk.isInstance(loaded) ? null : loaded;
        }

        public MinimapTerrain.Source chunks(Object level) {
            // The returned source captures level, so one source serves one world.
            return new MinimapTerrain.Source() {
                @Override
                public Object loadedChunk(int x, int z) {
                    return loaded(level, x, z);
                }

                @Override
                public void sample(
                        Object chunk,
                        int x,
                        int z,
                        int[] colors,
                        int[] heights) {
                    // The transparent colour constant is read once per chunk and compared by
                    // reference.
                    Object transparent = GameAccessImpl.get(mapColorAir, null);
                    for (int dz = 0; dz < 16; dz++) {
                        for (int dx = 0; dx < 16; dx++) {
                            // Row-major index, so dx 3 and dz 2 give pixel 35; colors and heights
                            // must each hold at least 256 entries.
                            int pixel = dz * 16 + dx;
                            // A column with no visible block keeps height -1 and leaves its colors
                            // entry unchanged from whatever the caller put there.
                            heights[pixel] = -1;
                            // The height map value is capped at 255 before the downward walk.
                            int top = Math.min(255, (int) GameAccessImpl.invoke(
                                    chunkHeight, chunk, dx, dz));
                            // Walk down from the height map to the first block with a visible map colour.
                            for (int y = top; y >= 0; y--) {
                                // Chunk-local dx and dz become world coordinates, so chunk x -2
                                // with dx 3 gives block x -29.
                                GameAccessImpl.invoke(
                                        setPos, cursor, x * 16 + dx, y, z * 16 + dz);
                                Object state = GameAccessImpl.invoke(chunkState, chunk, cursor);
                                Object color = GameAccessImpl.invoke(
                                        blockMapColor,
                                        GameAccessImpl.invoke(stateBlock, state),
                                        state);
                                if (color == null || color == transparent) {
                                    continue;
                                }
                                colors[pixel] = (int) GameAccessImpl.get(mapColorRgb, color);
                                heights[pixel] = y;
                                break;
                            }
                        }
                    }
                }
            };
        }

        public Object biome(Object level, Vec position) {
            // Floors the position to a block; x >> 4 then floors to the chunk coordinate, so block
            // x -1 maps to chunk -1, not 0.
            int x = (int) Math.floor(position.x);
            int z = (int) Math.floor(position.z);
            // Returns null when biome lookup is unavailable or the chunk is not loaded, so
            // unloaded terrain is never queried.
            if (biome == null || loaded(level, x >> 4, z >> 4) == null) {
                return null;
            }
            GameAccessImpl.invoke(setPos, cursor, x, (int) Math.floor(position.y), z);
            return GameAccessImpl.invoke(biome.at, level, cursor);
        }

        /**
         * Dereferences the biome readout, so it is only meaningful for a value that biome returned
         * non-null.
         */
        public String biomeName(Object value) {
            return (String) GameAccessImpl.get(biome.name, value);
        }

        public int biomeColor(Object value) {
            return (int) GameAccessImpl.get(biome.color, value);
        }

        public Long worldTime(Object level) {
            // Boxed Long so that an unavailable time lookup can be reported as null.
            return time == null
                    ? null
                    : (long) GameAccessImpl.invoke(time, level);
        }

        /**
         * Groups the biome members so they resolve together or not at all.
         */
        private final class BiomeReadout {
            final Method at = method(worldType, Member.GET_BIOME, blockPos);
            final Field name = field(type(GameClass.BIOME), Member.BIOME_NAME);
            final Field color = field(type(GameClass.BIOME), Member.BIOME_COLOR);

            BiomeReadout() throws ReflectiveOperationException {
            }
        }
    }

    /**
     * Feeds LightOverlayScan with per-chunk block, light and spawn queries plus player and camera
     * positions. Sky-light members are optional and only change what skyLight reports.
     */
    public final class LightOverlay {
        private final ChunkBorders positions = new ChunkBorders();
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Class<?> chunk = type(GameClass.CHUNK);
        private final Class<?> emptyChunk = type(GameClass.EMPTY_CHUNK);
        private final Class<?> worldType = type(GameClass.WORLD);
        private final Class<?> lightType = type(GameClass.LIGHT_TYPE);
        private final Class<?> blockPos = type(GameClass.BLOCK_POS);
        private final Class<?> mutablePos = type(GameClass.MUTABLE_BLOCK_POS);
        private final Class<?> placement = type(GameClass.SPAWN_PLACEMENT_TYPE);
        /**
         * Kept so that each chunks call can build its own cursor.
         */
        private final Constructor<?> posConstructor = mutablePos.getConstructor();
        private final Method chunkAt = method(worldType, Member.CHUNK_AT, int.class, int.class);
        private final Method topSection = method(chunk, Member.CHUNK_TOP_SECTION);
        private final Method chunkBlock = method(
                chunk, Member.CHUNK_BLOCK, int.class, int.class, int.class);
        private final Method chunkLight = method(
                chunk, Member.CHUNK_LIGHT, lightType, blockPos);
        private final Method setPos = method(
                mutablePos, Member.MUTABLE_POS_SET, int.class, int.class, int.class);
        private final Method canSpawn = method(
                type(GameClass.SPAWNER_ANIMALS), Member.CAN_SPAWN_AT,
                placement, worldType, blockPos);
        private final Field air = field(type(GameClass.BLOCKS), Member.AIR_BLOCK);
        private final Field blockLight = field(lightType, Member.BLOCK_LIGHT_TYPE);
        private final Field onGround = field(placement, Member.GROUND_SPAWN_TYPE);
        private final SkyLight sky;

        public LightOverlay() throws ReflectiveOperationException {
            // Only reflective and linkage failures disable sky light here; a runtime exception
            // from the lookup still propagates out of the constructor.
            SkyLight optional;
            try {
                optional = new SkyLight();
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                optional = null;
            }
            this.sky = optional;
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Vec playerPosition() {
            return positions.playerPosition();
        }

        public Vec cameraPosition(float partialTicks) {
            return positions.cameraPosition(partialTicks);
        }

        public LightOverlayScan.ChunkSource chunks(
                Object level,
                boolean distinguishSky) {
            // A fresh cursor per source: every at call on that source overwrites it, so a position
            // passed to the game is valid only until the next query on the same source.
            Object cursor;
            try {
                cursor = posConstructor.newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            // Static constants are read once with a null receiver and captured by the returned
            // source.
            Object airBlock = GameAccessImpl.get(air, null);
            Object blockChannel = GameAccessImpl.get(blockLight, null);
            Object ground = GameAccessImpl.get(onGround, null);
            // Sky light is only read when requested and the dimension has a sky.
            Object skyChannel = distinguishSky && sky != null && sky.hasSky(level)
                    ? GameAccessImpl.get(sky.channel, null)
                    : null;
            // The world's sky subtraction is sampled once here, so a source keeps the value from
            // the moment chunks was called.
            int skySubtraction = skyChannel == null
                    ? 0
                    : (int) GameAccessImpl.invoke(sky.subtraction, level);

            return (chunkX, chunkZ) -> {
                Object loaded = GameAccessImpl.invoke(chunkAt, level, chunkX, chunkZ);
                // Missing or placeholder chunks produce null so the scan can skip them.
                if (loaded == null || emptyChunk.isInstance(loaded)) {
                    return null;
                }
                return new LightOverlayScan.Chunk() {
                    @Override
                    public int highestSurface() {
                        // Adds 16 to the top section value and caps it at 255, so 64 becomes 80
                        // and 248 becomes 255.
                        return Math.min(
                                255,
                                (int) GameAccessImpl.invoke(topSection, loaded) + 16);
                    }

                    @Override
                    public boolean isAir(int x, int y, int z) {
                        // Heights at or above 256 count as air without calling into the chunk;
                        // lower positions compare the block by reference with the air constant.
                        return y >= 256
                                || GameAccessImpl.invoke(
                                        chunkBlock, loaded, x, y, z) == airBlock;
                    }

                    @Override
                    public boolean canSpawn(int x, int y, int z) {
                        // Static spawn check for ground placement, evaluated against the world
                        // rather than the loaded chunk.
                        return (boolean) GameAccessImpl.invoke(
                                canSpawn, null, ground, level, at(x, y, z));
                    }

                    @Override
                    public int blockLight(int x, int y, int z) {
                        return (int) GameAccessImpl.invoke(
                                chunkLight, loaded, blockChannel, at(x, y, z));
                    }

                    @Override
                    public int skyLight(int x, int y, int z) {
                        // Zero when sky light is not distinguished; otherwise raw sky light minus
                        // the subtraction, floored at zero, so 15 with subtraction 11 gives 4 and
                        // 3 gives 0.
                        return skyChannel == null
                                ? 0
                                : Math.max(
                                        0,
                                        (int) GameAccessImpl.invoke(chunkLight, loaded,
                                                skyChannel,
                                                at(x, y, z))
                                                - skySubtraction);
                    }

                    // The position handed to the game is the value returned by setPos on this
                    // source's cursor.
                    private Object at(int x, int y, int z) {
                        return GameAccessImpl.invoke(
                                setPos, cursor, x, y, z);
                    }
                };
            };
        }

        /**
         * Resolved as a unit, so any missing member disables sky light for the whole overlay.
         */
        private final class SkyLight {
            final Field channel = field(lightType, Member.SKY_LIGHT_TYPE);
            final Field provider = field(worldType, Member.WORLD_PROVIDER);
            final Method noSky = method(type(GameClass.WORLD_PROVIDER),
                    Member.PROVIDER_HAS_NO_SKY);
            final Method subtraction = method(worldType,
                    Member.SKY_LIGHT_SUBTRACTED);

            SkyLight() throws ReflectiveOperationException {
            }

            /**
             * True when the world's provider does not report having no sky.
             */
            boolean hasSky(Object level) {
                return !(boolean) GameAccessImpl.invoke(
                        noSky, GameAccessImpl.get(provider, level));
            }
        }
    }

    /**
     * Gives the knockback module the player, the world and an entity's motion vector.
     */
    public final class Knockback {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Field[] motion = fields(
                GameClass.ENTITY, Member.MOTION_X, Member.MOTION_Y, Member.MOTION_Z);

        public Knockback() throws ReflectiveOperationException {
            // Rejects motion fields not declared double, so a mapping mismatch fails at
            // construction rather than when motion is first read.
            for (Field component : motion) {
                if (component.getType() != double.class) {
                    throw new NoSuchFieldException("Unexpected knockback motion field type: " + component);
                }
            }
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public Vec motion(Object entity) {
            return vector(motion, entity);
        }
    }

    /**
     * Lets the combo module read the player, the world and a living entity's hurt time.
     */
    public final class Combo {
        private final Field player = field(minecraftClass, Member.PLAYER);
        private final Field world = field(minecraftClass, Member.WORLD);
        private final Class<?> living = type(GameClass.ENTITY_LIVING_BASE);
        private final Field hurtTime = field(living, Member.HURT_TIME);

        public Combo() throws ReflectiveOperationException {
            // Requires an int hurt-time field and a player field whose type is a living entity, so
            // hurtTime can always be read from the player value.
            if (hurtTime.getType() != int.class || !living.isAssignableFrom(player.getType())) {
                throw new NoSuchFieldException("Unexpected Combo player or hurt time field type");
            }
        }

        public Object player() {
            return GameAccessImpl.get(player, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        public boolean isLiving(Object entity) {
            // Callers should check this before hurtTime, which reads a field declared on the
            // living-entity class.
            return living.isInstance(entity);
        }

        public int hurtTime(Object entity) {
            return (int) GameAccessImpl.get(hurtTime, entity);
        }
    }

/*
 * Reaches into a running game client by reflection, using member and class handles resolved
 * through the mapping tables, and groups them into helpers for kill sounds, world markers, marker
 * chat, team view and waypoints. Each inner helper is non-static, so it reads the same `minecraft`
 * instance and class held by the enclosing object. Each helper resolves all its handles in its
 * field initializers; a failed lookup surfaces as a ReflectiveOperationException from its
 * constructor, before any accessor runs. Accessors then read fields or invoke methods on the live
 * game objects, mostly returning raw objects or boxed values that callers pass back into other
 * accessors.
 */

    /**
     * Creates positioned sound records, plays them through the client's sound handler and
     * remembers each one with its start time. That lets pruneSounds forget finished sounds and
     * stopSounds silence the ones still tracked.
     */
    public final class KillSounds {
        /**
         * Entries younger than one second are kept even if the handler reports them as not
         * playing. Without this, a sound queued but not yet reported as playing would be dropped
         * at once and could not be stopped later.
         */
        private static final long SOUND_START_GRACE_NANOS = 1_000_000_000L;
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER),
                world = field(minecraftClass, Mappings.Member.WORLD),
                entityWorld = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ENTITY_WORLD);
        private final Class<?> living = type(Mappings.GameClass.ENTITY_LIVING_BASE), handlerType = type(Mappings.GameClass.SOUND_HANDLER),
                soundType = type(Mappings.GameClass.SOUND), resourceType = type(Mappings.GameClass.RESOURCE_LOCATION);
        private final Field deathTime = field(living, Mappings.Member.DEATH_TIME);
        private final Method health = method(living, Mappings.Member.ENTITY_HEALTH),
                soundHandler = method(minecraftClass, Mappings.Member.GET_SOUND_HANDLER),
                playSound = method(handlerType, Mappings.Member.PLAY_SOUND, soundType),
                stopSound = method(handlerType, Mappings.Member.STOP_SOUND, soundType),
                isSoundPlaying = method(handlerType, Mappings.Member.IS_SOUND_PLAYING, soundType);
        private final Constructor<?> resource, record;
        private final Object noAttenuation;
        /**
         * Keyed by reference, because the handler is queried and stopped with the exact record
         * instance that was played, without relying on the game's equals or hashCode. Values are
         * the `now` passed to play, so pruneSounds must use the same nanosecond clock.
         */
        private final Map<Object, Long> sounds = new IdentityHashMap<>();

        public KillSounds() throws ReflectiveOperationException {
            resource = resourceType.getConstructor(String.class);
            // Arguments in order: location, volume, pitch, repeat flag, repeat delay, attenuation,
            // and x, y, z. The constructor is looked up as declared rather than public, hence the
            // setAccessible call.
            record = type(Mappings.GameClass.POSITIONED_SOUND_RECORD).getDeclaredConstructor(resourceType, float.class, float.class, boolean.class, int.class, type(Mappings.GameClass.SOUND_ATTENUATION), float.class, float.class, float.class);
            noAttenuation = constant(Mappings.GameClass.SOUND_ATTENUATION, Mappings.Member.NO_SOUND_ATTENUATION);
            record.setAccessible(true);
        }

        public Object player() { return GameAccessImpl.get(player, minecraft); }
        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public boolean isLivingInWorld(Object target, Object level) { return living.isInstance(target) && GameAccessImpl.get(entityWorld, target) == level; }
        /**
         * Treats a target as dying once its death timer has started or its health is at or below
         * zero; either test alone is enough.
         */
        public boolean isDying(Object target) { return (Integer) GameAccessImpl.get(deathTime, target) > 0 || (Float) GameAccessImpl.invoke(health, target) <= 0.0F; }

        public void play(String event, float volume, float pitch, long now) {
            try {
                Object handler = GameAccessImpl.invoke(soundHandler, minecraft);
                // Every event is placed in the "minecraft" namespace, so "a.b" becomes the
                // resource "minecraft:a.b".
                Object location = resource.newInstance("minecraft:" + event);
                Object sound = record.newInstance(location, volume, pitch, false, 0, noAttenuation, 0.0F, 0.0F, 0.0F);
                // Registering before playSound means that if playing throws, the record is still
                // tracked and a later stopSounds will try to stop it.
                sounds.put(sound, now);
                GameAccessImpl.invoke(playSound, handler, sound);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not create kill sound " + event, error);
            }
        }

        public void pruneSounds(long now) {
            if (sounds.isEmpty()) return;
            Object handler = GameAccessImpl.invoke(soundHandler, minecraft);
            // The handler is fetched once per call. Example: a sound played at now=5.0e9 and
            // pruned at 5.5e9 is 0.5e9 old and kept; at 6.2e9 it is removed only if the handler
            // says it is no longer playing.
            sounds.entrySet().removeIf(entry -> now - entry.getValue() >= SOUND_START_GRACE_NANOS
                    && !(Boolean) GameAccessImpl.invoke(isSoundPlaying, handler, entry.getKey()));
        }

        public void stopSounds() {
            if (sounds.isEmpty()) return;
            try {
                Object handler = GameAccessImpl.invoke(soundHandler, minecraft);
                for (Object sound : sounds.keySet()) GameAccessImpl.invoke(stopSound, handler, sound);
            } finally {
                sounds.clear();
            }
        }
    }

    /**
     * Reads what the crosshair targets, the camera origin and the local player position, for
     * placing world markers.
     */
    public final class Markers {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD),
                player = field(minecraftClass, Mappings.Member.PLAYER),
                focused = field(minecraftClass, Mappings.Member.GAME_FOCUS),
                mouseOver = field(minecraftClass, Mappings.Member.MOUSE_OVER);
        private final Class<?> hitResult = type(Mappings.GameClass.HIT_RESULT);
        private final Field hitType = field(hitResult, Mappings.Member.HIT_TYPE),
                hitSide = field(hitResult, Mappings.Member.HIT_SIDE),
                hitVector = field(hitResult, Mappings.Member.HIT_VECTOR),
                hitEntity = field(hitResult, Mappings.Member.HIT_ENTITY);
        private final Object blockHit = constant(Mappings.GameClass.HIT_TYPE, Mappings.Member.BLOCK_HIT),
                entityHit = constant(Mappings.GameClass.HIT_TYPE, Mappings.Member.ENTITY_HIT);
        private final Field entityWorld = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ENTITY_WORLD);
        private final Method invisible = method(type(Mappings.GameClass.ENTITY), Mappings.Member.IS_INVISIBLE_TO, type(Mappings.GameClass.ENTITY_PLAYER)),
                viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Class<?> facing = type(Mappings.GameClass.FACING);
        private final Method offsetX = method(facing, Mappings.Member.FACING_OFFSET_X),
                offsetY = method(facing, Mappings.Member.FACING_OFFSET_Y),
                offsetZ = method(facing, Mappings.Member.FACING_OFFSET_Z);
        private final Field[] coordinates = fields(Mappings.GameClass.VECTOR, Mappings.Member.VECTOR_X, Mappings.Member.VECTOR_Y, Mappings.Member.VECTOR_Z);
        private final Geometry geometry = new Geometry();

        public Markers() throws ReflectiveOperationException {}

        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public boolean focused() { return (Boolean) GameAccessImpl.get(focused, minecraft); }

        // Returns the targeted world point and, for blocks, the struck face.
        public WorldMarkers.Point target() {
            Object hit = GameAccessImpl.get(mouseOver, minecraft), localPlayer = GameAccessImpl.get(player, minecraft), level = world();
            // Nothing is targetable until a hit result, a local player and a world all exist.
            if (hit == null || localPlayer == null || level == null) return null;
            Object kind = GameAccessImpl.get(hitType, hit);
            // Hit kinds are compared by identity with the enum constants resolved at construction.
            // An entity hit is rejected if the entity belongs to another world or is invisible to
            // the local player, and any kind other than block or entity yields null.
            if (kind == entityHit) {
                Object entity = GameAccessImpl.get(hitEntity, hit);
                if (entity == null || GameAccessImpl.get(entityWorld, entity) != level || (Boolean) GameAccessImpl.invoke(invisible, entity, localPlayer)) return null;
            } else if (kind != blockHit) return null;

            Object point = GameAccessImpl.get(hitVector, hit);
            if (point == null) return null;
            Vec location = vector(coordinates, point);
            // Only block hits carry a face; entity hits produce a point without a side.
            Object side = kind == blockHit ? GameAccessImpl.get(hitSide, hit) : null;
            // The face is turned into its three integer axis offsets through the facing methods,
            // so callers never see the game's facing type.
            return side == null ? new WorldMarkers.Point(location.x, location.y, location.z)
                    : new WorldMarkers.Point(location.x, location.y, location.z,
                    (Integer) GameAccessImpl.invoke(offsetX, side),
                    (Integer) GameAccessImpl.invoke(offsetY, side),
                    (Integer) GameAccessImpl.invoke(offsetZ, side));
        }

        public Vec origin(float partialTicks) {
            // Uses the view entity rather than the player, so the origin follows the camera when
            // it is attached to another entity.
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            return camera == null ? null : geometry.interpolate(camera, partialTicks);
        }

        public Vec playerPosition(float partialTicks) {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            return localPlayer == null ? null : geometry.interpolate(localPlayer, partialTicks);
        }
    }

    /**
     * Resolves the HUD, chat and text handles once, then returns a consumer that prints each
     * message to the chat overlay with id 0. Messages are dropped silently while the HUD is null.
     * Reflective failures are rethrown unchecked because Consumer cannot throw checked exceptions.
     */
    public Consumer<String> markerChat() throws ReflectiveOperationException {
        Field hud = field(minecraftClass, Mappings.Member.INGAME_GUI);
        Method hudChat = method(type(Mappings.GameClass.HUD), Mappings.Member.HUD_CHAT),
                print = method(type(Mappings.GameClass.GUI_NEW_CHAT), Mappings.Member.CHAT_PRINT, type(Mappings.GameClass.CHAT_COMPONENT), int.class);
        Constructor<?> text = type(Mappings.GameClass.CHAT_TEXT).getConstructor(String.class);
        return message -> {
            Object overlay = GameAccessImpl.get(hud, minecraft);
            if (overlay == null) return;
            try {
                GameAccessImpl.invoke(print, GameAccessImpl.invoke(hudChat, overlay), text.newInstance(message), 0);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not show marker chat notification", error);
            }
        };
    }

    /**
     * Lists loaded players and tests which are eligible and visible from the camera, using both
     * interpolated and current positions.
     */
    public final class TeamView {
        private final Class<?> entity = type(Mappings.GameClass.ENTITY), playerType = type(Mappings.GameClass.ENTITY_PLAYER), worldType = type(Mappings.GameClass.WORLD), vector = type(Mappings.GameClass.VECTOR);
        private final Field world = field(minecraftClass, Mappings.Member.WORLD), player = field(minecraftClass, Mappings.Member.PLAYER),
                dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY),
                settings = field(minecraftClass, Mappings.Member.SETTINGS), hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY),
                entities = method(worldType, Mappings.Member.LOADED_ENTITIES), name = method(playerType, Mappings.Member.PLAYER_NAME),
                team = method(playerType, Mappings.Member.ENTITY_TEAM), invisible = method(entity, Mappings.Member.IS_INVISIBLE),
                spectator = method(playerType, Mappings.Member.IS_SPECTATOR), health = method(playerType, Mappings.Member.ENTITY_HEALTH),
                range = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class, double.class), bounds = method(entity, Mappings.Member.ENTITY_BOUNDS), eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT),
                rayTrace = method(worldType, Mappings.Member.RAY_TRACE_BLOCKS, vector, vector);
        private final Constructor<?> vectorConstructor = vector.getConstructor(double.class, double.class, double.class);
        private final Geometry geometry = new Geometry();

        public TeamView() throws ReflectiveOperationException {}
        public File dataDirectory() { return (File) GameAccessImpl.get(dataDirectory, minecraft); }
        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public Object player() { return GameAccessImpl.get(player, minecraft); }
        public Object viewer() { return GameAccessImpl.invoke(viewer, minecraft); }
        /**
         * Reads the hide-GUI flag from the client's settings object.
         */
        public boolean guiHidden() { return (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft)); }
        public List<?> entities(Object level) { return (List<?>) GameAccessImpl.invoke(entities, level); }

        public boolean eligible(Object candidate, Object local, Object camera, Vec origin) {
            // The isInstance check must precede the player-only methods (spectator, health);
            // short-circuiting keeps them from being invoked on non-player entities. Identity
            // checks exclude the local player and the camera entity, and the range test against
            // origin runs last.
            return candidate != local && candidate != camera && playerType.isInstance(candidate)
                    && !(Boolean) GameAccessImpl.invoke(invisible, candidate)
                    && !(Boolean) GameAccessImpl.invoke(spectator, candidate)
                    && (Float) GameAccessImpl.invoke(health, candidate) > 0.0F
                    && (Boolean) GameAccessImpl.invoke(range, candidate, origin.x, origin.y, origin.z);
        }
        public String name(Object entity) { return (String) GameAccessImpl.invoke(name, entity); }
        public Object team(Object entity) { return GameAccessImpl.invoke(team, entity); }
        public Vec position(Object entity, float partialTicks) { return geometry.interpolate(entity, partialTicks); }
        /**
         * Height is the bounding box top minus the entity's current feet position, not the
         * interpolated one. Example: maxY 65.8 with y 64.0 gives 1.8.
         */
        public double height(Object entity) { return geometry.box(GameAccessImpl.invoke(bounds, entity)).maxY - geometry.position(entity).y; }
        public double eyeHeight(Object entity) { return (Float) GameAccessImpl.invoke(eyeHeight, entity); }

        public boolean canSeePlayer(Object level, Vec origin, double[] cameraOffset, Vec position, double eyeHeight) {
            try {
                // The ray runs from origin shifted by the first three elements of cameraOffset to
                // the target's eye point at position.y + eyeHeight. Example: origin y 70, offset y
                // 0.1 and target y 64 with eye height 1.62 traces from y 70.1 to y 65.62.
                Object camera = vectorConstructor.newInstance(origin.x + cameraOffset[0], origin.y + cameraOffset[1], origin.z + cameraOffset[2]),
                        eyes = vectorConstructor.newInstance(position.x, position.y + eyeHeight, position.z);
                // A null ray trace result means no block lies between the two points, so the
                // player counts as visible.
                return GameAccessImpl.invoke(rayTrace, level, camera, eyes) == null;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not construct Team View sight line", error);
            }
        }
    }

    /**
     * Supplies positions, liveness and a per-world scope key so waypoints can be stored and shown
     * for the current save or server and dimension.
     */
    public final class Waypoints {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD), player = field(minecraftClass, Mappings.Member.PLAYER),
                focused = field(minecraftClass, Mappings.Member.GAME_FOCUS), dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY),
                provider = field(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_PROVIDER), serverIp = field(type(Mappings.GameClass.SERVER_DATA), Mappings.Member.SERVER_IP);
        private final Method dimension = method(type(Mappings.GameClass.WORLD_PROVIDER), Mappings.Member.PROVIDER_DIMENSION),
                singleplayer = method(minecraftClass, Mappings.Member.IS_SINGLEPLAYER), integratedServer = method(minecraftClass, Mappings.Member.GET_INTEGRATED_SERVER),
                folder = method(type(Mappings.GameClass.INTEGRATED_SERVER), Mappings.Member.WORLD_FOLDER), serverData = method(minecraftClass, Mappings.Member.GET_CURRENT_SERVER_DATA),
                netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER), networkManager = method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER),
                peer = method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.REMOTE_ADDRESS), health = method(type(Mappings.GameClass.LIVING_ENTITY), Mappings.Member.ENTITY_HEALTH),
                viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
        private final Geometry geometry = new Geometry();

        public Waypoints() throws ReflectiveOperationException {}
        public File dataDirectory() { return (File) GameAccessImpl.get(dataDirectory, minecraft); }
        public Object world() { return GameAccessImpl.get(world, minecraft); }
        public Object player() { return GameAccessImpl.get(player, minecraft); }
        public boolean focused() { return (Boolean) GameAccessImpl.get(focused, minecraft); }
        /**
         * Counts the local player as alive only while health is strictly above zero.
         */
        public boolean alive(Object localPlayer) { return (Float) GameAccessImpl.invoke(health, localPlayer) > 0.0F; }
        /**
         * Current position without interpolation, as opposed to the partial-tick overload below.
         */
        public Vec position(Object localPlayer) { return geometry.position(localPlayer); }
        public Vec position(Object localPlayer, float partialTicks) { return geometry.interpolate(localPlayer, partialTicks); }
        public Vec origin(float partialTicks) {
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            return camera == null ? null : geometry.interpolate(camera, partialTicks);
        }

        // Scope key: the save folder in singleplayer, otherwise the server address,
        // followed by the dimension id.
        public String scope(Object level) {
            // No world means no scope. In singleplayer a missing or empty save folder also yields
            // null. Example: folder "World1" in dimension -1 gives "save:" plus the absolute path
            // ending in saves/World1, then "#-1".
            if (level == null) return null;
            int id = (Integer) GameAccessImpl.invoke(dimension, GameAccessImpl.get(provider, level));
            if ((Boolean) GameAccessImpl.invoke(singleplayer, minecraft)) {
                Object server = GameAccessImpl.invoke(integratedServer, minecraft);
                String name = server == null ? null : (String) GameAccessImpl.invoke(folder, server);
                if (name == null || name.isEmpty()) return null;
                File directory = (File) GameAccessImpl.get(dataDirectory, minecraft);
                // The path is made absolute and normalized so the same save always yields the same
                // key, however the data directory was spelled.
                return "save:" + directory.toPath().resolve("saves").resolve(name).toAbsolutePath().normalize() + "#" + id;
            }
            String address = serverAddress();
            // In multiplayer the key is "server:" plus the normalized address, then "#" and the
            // dimension id, or null when no address is known.
            return address == null ? null : "server:" + address + "#" + id;
        }

        /**
         * Prefers the server entry's address, trimmed and lowercased. Otherwise it falls back to
         * the live connection's remote socket, and returns null when neither is available or the
         * remote is not an InetSocketAddress.
         */
        private String serverAddress() {
            Object data = GameAccessImpl.invoke(serverData, minecraft);
            String address = data == null ? null : (String) GameAccessImpl.get(serverIp, data);
            if (address != null && !address.trim().isEmpty()) return address.trim().toLowerCase(Locale.ROOT);
            Object handler = GameAccessImpl.invoke(netHandler, minecraft);
            Object manager = handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
            Object remote = manager == null ? null : GameAccessImpl.invoke(peer, manager);
            if (!(remote instanceof InetSocketAddress)) return null;
            InetSocketAddress socket = (InetSocketAddress) remote;
            // getHostString returns the hostname or literal as held, without a reverse lookup, and
            // lowercasing keeps keys case-insensitive.
            String host = socket.getHostString().toLowerCase(Locale.ROOT);
            // Hosts containing ':' are IPv6 literals and are bracketed, so the colon before the
            // port stays unambiguous: host h becomes "[h]:port".
            if (host.indexOf(':') >= 0) host = '[' + host + ']';
            return host + ':' + socket.getPort();
        }
    }

/*
 * Gives typed, reflective access to game state for several client features: the day counter, the
 * locator bar, the positional-audio link, playtime, the height limit and quickplay. Each inner
 * class resolves its fields and methods once, in its constructor, through the Mappings keys, and
 * throws ReflectiveOperationException if a required member is missing. Later calls only read or
 * invoke those handles through GameAccessImpl. The non-static inner classes share the enclosing
 * instance's minecraft object, so they must be created from a RenderAccess instance. Most readers
 * return null, or NaN for a coordinate, when no world, player or connection is present.
 */

  /**
   * Reads the loaded world's time; it fails at construction rather than later if the member has
   * the wrong shape.
   */
  public final class DayCounter {
    private final Field world;
    private final Method worldTime;

    public DayCounter() throws ReflectiveOperationException {
      world = field(minecraftClass, Mappings.Member.WORLD);
      worldTime = method(type(Mappings.GameClass.WORLD), Mappings.Member.GET_WORLD_TIME);
      // The return type is checked here so that the cast to Long in worldTime cannot fail on a
      // mismatched method.
      if (worldTime.getReturnType() != long.class) {
        throw new NoSuchMethodException("Expected World.getWorldTime() to return long");
      }
    }

    /**
     * Returns null while no world is loaded, so callers must treat null as "no time available",
     * not zero.
     */
    public Long worldTime() {
      Object level = GameAccessImpl.get(world, minecraft);
      return level == null ? null : (Long) GameAccessImpl.invoke(worldTime, level);
    }
  }

  /**
   * Supplies the local player's view for the locator bar, plus optional waypoint and teammate
   * sources.
   */
  public final class LocatorBar {
    private final Waypoints waypoints;
    private final Teammates teammates;
    private final Field world;
    private final Field player;
    private final Field settings;
    private final Field perspective;
    private final Class<?> entity;
    private final Method viewer;
    private final Field yaw;
    private final Field previousYaw;
    private final Geometry geometry;

    public LocatorBar() throws ReflectiveOperationException {
      world = field(minecraftClass, Mappings.Member.WORLD);
      player = field(minecraftClass, Mappings.Member.PLAYER);
      settings = field(minecraftClass, Mappings.Member.SETTINGS);
      perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);
      entity = type(Mappings.GameClass.ENTITY);
      viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
      yaw = field(entity, Mappings.Member.ROTATION_YAW);
      previousYaw = field(entity, Mappings.Member.PREV_ROTATION_YAW);
      geometry = new Geometry();
      // Waypoint support is optional: any reflective, runtime or linkage failure is logged and
      // leaves the field null instead of failing the whole bar.
      Waypoints saved = null;
      try {
        saved = new Waypoints();
      } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
        System.err.println("[Neutron] Locator Bar waypoints unavailable: " + missing);
      }
      waypoints = saved;
      // Teammates get the same optional treatment, so either accessor may return null and callers
      // must check.
      Teammates team = null;
      try {
        team = new Teammates();
      } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
        System.err.println("[Neutron] Locator Bar teammates unavailable: " + missing);
      }
      teammates = team;
    }

    public Waypoints waypoints() {
      return waypoints;
    }

    public Teammates teammates() {
      return teammates;
    }

    public Object world() {
      return GameAccessImpl.get(world, minecraft);
    }

    /**
     * Returns null unless a world and local player exist and the camera entity is that same player
     * object, compared by identity, so spectating another entity hides the bar.
     */
    public View view(float partialTicks) {
      Object level = world();
      Object localPlayer = GameAccessImpl.get(player, minecraft);
      if (level == null || localPlayer == null || GameAccessImpl.invoke(viewer, minecraft) != localPlayer) return null;
      float from = (Float) GameAccessImpl.get(previousYaw, localPlayer);
      float to = (Float) GameAccessImpl.get(yaw, localPlayer);
      // Interpolates along the shortest arc: IEEEremainder maps the raw difference into -180..180,
      // so from 350, to 10 gives a difference of 20 rather than -340, and a partialTicks of 0.5
      // yields 360, not 180.
      float heading = from + (float) Math.IEEEremainder(to - from, 360.0) * partialTicks;
      // Front-facing third person looks back towards the player.
      if ((Integer) GameAccessImpl.get(perspective, GameAccessImpl.get(settings, minecraft)) == 2) heading += 180.0f;
      // The position is interpolated with the same partialTicks as the heading, so both describe
      // the same frame.
      return new View(level, localPlayer, geometry.interpolate(localPlayer, partialTicks), heading);
    }

    /**
     * Snapshot of one frame's view; world and player stay private so that only the enclosing bar's
     * helpers can pass them back into game calls.
     */
    public final class View {
      private final Object world;
      private final Object player;
      public final Vec position;
      public final float yaw;

      private View(Object world, Object player, Vec position, float yaw) {
        this.world = world;
        this.player = player;
        this.position = position;
        this.yaw = yaw;
      }
    }

    /**
     * Finds visible, living, non-spectating players on the local player's team; all members are
     * required, so a failure here is reported by the LocatorBar constructor.
     */
    public final class Teammates {
      private final Class<?> playerType;
      private final Class<?> living;
      private final Field players;
      private final Method team;
      private final Method spectator;
      private final Method health;
      private final Method invisible;
      private final Method inRange;
      private final Method canSee;

      private Teammates() throws ReflectiveOperationException {
        playerType = type(Mappings.GameClass.ENTITY_PLAYER);
        living = type(Mappings.GameClass.LIVING_ENTITY);
        players = field(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_PLAYERS);
        team = method(playerType, Mappings.Member.PLAYER_TEAM);
        spectator = method(playerType, Mappings.Member.IS_SPECTATOR);
        health = method(living, Mappings.Member.ENTITY_HEALTH);
        invisible = method(entity, Mappings.Member.IS_INVISIBLE_TO, playerType);
        inRange = method(entity, Mappings.Member.IN_RENDER_RANGE, double.class, double.class, double.class);
        canSee = method(living, Mappings.Member.CAN_SEE_ENTITY, entity);
      }

      /**
       * Calls consume with the interpolated position of each qualifying teammate and does nothing
       * when the viewer has no team or is a spectator.
       */
      public void forEach(View view, float partialTicks, Consumer<Vec> consume) {
        Object ownTeam = GameAccessImpl.invoke(team, view.player);
        if (ownTeam == null || (Boolean) GameAccessImpl.invoke(spectator, view.player)) return;
        // The list is read fresh on every call, so results follow the world as players join or
        // leave.
        for (Object candidate : (List<?>) GameAccessImpl.get(players, view.world)) {
          // The instance check runs first, so the reflective player methods that follow are only
          // invoked on player objects; teams are compared by identity, not equality.
          if (!playerType.isInstance(candidate)
              || candidate == view.player
              || GameAccessImpl.invoke(team, candidate) != ownTeam
              || (Boolean) GameAccessImpl.invoke(spectator, candidate)
              || (Float) GameAccessImpl.invoke(health, candidate) <= 0.0f
              || (Boolean) GameAccessImpl.invoke(invisible, candidate, view.player)
              || !(Boolean) GameAccessImpl.invoke(inRange, candidate, view.position.x, view.position.y, view.position.z)
              || !(Boolean) GameAccessImpl.invoke(canSee, view.player, candidate)) {
            continue;
          }
          consume.accept(geometry.interpolate(candidate, partialTicks));
        }
      }
    }
  }

  /**
   * Supplies positions, orientation and server identity for a positional-audio link.
   */
  public final class MumbleLink {
    private final Geometry geometry;
    private final Field world;
    private final Field player;
    private final Method viewer;
    private final Class<?> entity;
    private final Field yaw;
    private final Field pitch;
    private final Method eyeHeight;
    private final Method netHandler;
    private final Method networkManager;
    private final Method remoteAddress;

    public MumbleLink() throws ReflectiveOperationException {
      geometry = new Geometry();
      world = field(minecraftClass, Mappings.Member.WORLD);
      player = field(minecraftClass, Mappings.Member.PLAYER);
      viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
      entity = type(Mappings.GameClass.ENTITY);
      yaw = field(entity, Mappings.Member.ROTATION_YAW);
      pitch = field(entity, Mappings.Member.ROTATION_PITCH);
      eyeHeight = method(entity, Mappings.Member.EYE_HEIGHT);
      netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
      networkManager =
          method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER);
      remoteAddress =
          method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.REMOTE_ADDRESS);
    }

    public Object world() {
      return GameAccessImpl.get(world, minecraft);
    }

    public Object player() {
      return GameAccessImpl.get(player, minecraft);
    }

    public Object viewer() {
      return GameAccessImpl.invoke(viewer, minecraft);
    }

    /**
     * Adds the eye height to the y of the uninterpolated position, so it follows tick positions,
     * unlike renderOrigin.
     */
    public Vec eyePosition(Object target) {
      Vec feet = geometry.position(target);
      return new Vec(feet.x, feet.y + (Float) GameAccessImpl.invoke(eyeHeight, target), feet.z);
    }

    /**
     * Frame-interpolated position, matching what is drawn for the given partialTicks.
     */
    public Vec renderOrigin(Object target, float partialTicks) {
      return geometry.interpolate(target, partialTicks);
    }

    public float yaw(Object target) {
      return (Float) GameAccessImpl.get(yaw, target);
    }

    public float pitch(Object target) {
      return (Float) GameAccessImpl.get(pitch, target);
    }

    /**
     * Walks handler to network manager to remote address and returns null if any step is null or
     * the address is not an InetSocketAddress.
     */
    public String remoteServerAddress() {
      Object handler = GameAccessImpl.invoke(netHandler, minecraft);
      Object manager = handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
      Object address = manager == null ? null : GameAccessImpl.invoke(remoteAddress, manager);
      if (!(address instanceof java.net.InetSocketAddress)) return null;
      java.net.InetSocketAddress socket = (java.net.InetSocketAddress) address;
      // getHostString returns the stored host name or literal without a reverse lookup, so this
      // call does no DNS work.
      String host = socket.getHostString();
      // IPv6 literals are bracketed so the port stays unambiguous.
      if (host.indexOf(':') >= 0) host = "[" + host + "]";
      // A host containing colons comes out as "[host]:port", while a plain name stays "host:port".
      return host + ":" + socket.getPort();
    }
  }

  /**
   * Exposes the current connection and the game's data directory for playtime tracking.
   */
  public final class Playtime {
    private final Method netHandler;
    private final Method networkManager;
    private final Method remoteAddress;
    private final Field dataDirectory;

    public Playtime() throws ReflectiveOperationException {
      netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
      networkManager =
          method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER);
      remoteAddress =
          method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.REMOTE_ADDRESS);
      // Only the data directory is optional: a missing field is logged and leaves it null, while
      // the network members stay required.
      Field directory = null;
      try {
        directory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);
      } catch (NoSuchFieldException | RuntimeException missing) {
        System.err.println("[Neutron] Playtime totals unavailable: " + missing);
      }
      dataDirectory = directory;
    }

    /**
     * Returns null when no net handler exists, for example before joining a server.
     */
    public Object connection() {
      Object handler = GameAccessImpl.invoke(netHandler, minecraft);
      return handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
    }

    /**
     * Callers must pass a non-null connection from connection(); non-socket addresses yield null.
     */
    public java.net.InetSocketAddress peer(Object connection) {
      Object address = GameAccessImpl.invoke(remoteAddress, connection);
      return address instanceof java.net.InetSocketAddress ? (java.net.InetSocketAddress) address : null;
    }

    /**
     * Returns null when the field could not be resolved at construction.
     */
    public java.io.File dataDirectory() {
      return dataDirectory == null ? null : (java.io.File) GameAccessImpl.get(dataDirectory, minecraft);
    }
  }

  /**
   * Combines the local player's height with server identity and the data directory.
   */
  public final class HeightLimit {
    private final Playtime network;
    private final Field player;
    private final Field y;

    /**
     * Builds its own Playtime, so a missing network member also makes this constructor throw.
     */
    public HeightLimit() throws ReflectiveOperationException {
      player = field(minecraftClass, Mappings.Member.PLAYER);
      y = field(type(Mappings.GameClass.ENTITY), Mappings.Member.POS_Y);
      network = new Playtime();
    }

    /**
     * NaN, not zero, signals "no player", so comparisons against a limit are false rather than
     * passing at y zero.
     */
    public double playerY() {
      Object localPlayer = GameAccessImpl.get(player, minecraft);
      return localPlayer == null ? Double.NaN : (Double) GameAccessImpl.get(y, localPlayer);
    }

    public java.io.File dataDirectory() {
      return network.dataDirectory();
    }

    /**
     * Formats the peer the same way as MumbleLink.remoteServerAddress, bracketing hosts that
     * contain colons.
     */
    public String remoteAddress() {
      Object connection = network.connection();
      java.net.InetSocketAddress peer = connection == null ? null : network.peer(connection);
      if (peer == null) return null;
      String host = peer.getHostString();
      if (host.indexOf(':') >= 0) host = "[" + host + "]";
      return host + ":" + peer.getPort();
    }
  }

  /**
   * Gives quickplay the data directory, a gate for when it may act, and a way to send a command as
   * chat.
   */
  public final class Quickplay {
    private final Field dataDirectory;
    private final Field world;
    private final Field player;
    private final Field focused;
    private final Field settings;
    private final Field hideGui;
    private final Method singleplayer;
    private final Method sendChat;

    public Quickplay() throws ReflectiveOperationException {
      // Unlike Playtime, the data directory is required here, so a missing field makes this
      // constructor throw.
      dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);
      world = field(minecraftClass, Mappings.Member.WORLD);
      player = field(minecraftClass, Mappings.Member.PLAYER);
      focused = field(minecraftClass, Mappings.Member.GAME_FOCUS);
      settings = field(minecraftClass, Mappings.Member.SETTINGS);
      hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
      singleplayer = method(minecraftClass, Mappings.Member.IS_SINGLEPLAYER);
      sendChat =
          method(type(Mappings.GameClass.PLAYER), Mappings.Member.SEND_CHAT_MESSAGE, String.class);
    }

    public java.io.File dataDirectory() {
      return (java.io.File) GameAccessImpl.get(dataDirectory, minecraft);
    }

    /**
     * Returns the world only while the game has focus, the GUI is shown, the session is not
     * singleplayer and a player exists; otherwise it returns null.
     */
    public Object activeWorld() {
      if (!(Boolean) GameAccessImpl.get(focused, minecraft)
          || (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft))
          || (Boolean) GameAccessImpl.invoke(singleplayer, minecraft)
          || GameAccessImpl.get(player, minecraft) == null) return null;
      return GameAccessImpl.get(world, minecraft);
    }

    /**
     * Sends command through the current player's chat, so a player must exist; a non-null result
     * from activeWorld meets that.
     */
    public void join(String command) {
      GameAccessImpl.invoke(sendChat, GameAccessImpl.get(player, minecraft), command);
    }
  }

  /**
   * Pairs each owning game class with the member key to look up on it.
   */
  private enum ViewerQuery {
    SWING_ITEM(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_SWING_ITEM),
    GET_HELD_ITEM(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.GET_HELD_ITEM),
    GET_PLAYER_INFO_MAP(Mappings.GameClass.NET_HANDLER, Mappings.Member.VIEW_GET_PLAYER_INFO_MAP),
    GET_SESSION(Mappings.GameClass.MINECRAFT, Mappings.Member.GET_SESSION),
    GET_NET_HANDLER(Mappings.GameClass.MINECRAFT, Mappings.Member.GET_NET_HANDLER),
    VIEW_GET_PROFILE(Mappings.GameClass.SESSION, Mappings.Member.VIEW_GET_PROFILE),
    WORLD_TIME(Mappings.GameClass.WORLD, Mappings.Member.WORLD_TIME),
    VIEW_GET_SEED(Mappings.GameClass.WORLD, Mappings.Member.VIEW_GET_SEED),
    VIEW_GET_DIFFICULTY(Mappings.GameClass.WORLD, Mappings.Member.VIEW_GET_DIFFICULTY),
    WORLD_SCOREBOARD(Mappings.GameClass.WORLD, Mappings.Member.WORLD_SCOREBOARD),
    PROVIDER_DIMENSION(Mappings.GameClass.WORLD_PROVIDER, Mappings.Member.PROVIDER_DIMENSION),
    ENTITY_ID(Mappings.GameClass.ENTITY, Mappings.Member.ENTITY_ID),
    IS_INVISIBLE(Mappings.GameClass.ENTITY, Mappings.Member.IS_INVISIBLE),
    IS_SNEAKING(Mappings.GameClass.ENTITY, Mappings.Member.IS_SNEAKING),
    GET_UNIQUE_ID(Mappings.GameClass.ENTITY, Mappings.Member.GET_UNIQUE_ID),
    VIEW_GET_GAME_PROFILE(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.VIEW_GET_GAME_PROFILE),
    VIEW_GET_CURRENT_GAME_TYPE(
        Mappings.GameClass.PLAYER_CONTROLLER, Mappings.Member.VIEW_GET_CURRENT_GAME_TYPE),
    VIEW_GET_SCORE_OBJECTIVES(
        Mappings.GameClass.SCOREBOARD, Mappings.Member.VIEW_GET_SCORE_OBJECTIVES),
    VIEW_GET_SCORES(Mappings.GameClass.SCOREBOARD, Mappings.Member.VIEW_GET_SCORES),
    VIEW_GET_TEAMS(Mappings.GameClass.SCOREBOARD, Mappings.Member.VIEW_GET_TEAMS),
    PLAYER_INFO_PROFILE(Mappings.GameClass.PLAYER_INFO, Mappings.Member.PLAYER_INFO_PROFILE),
    PLAYER_NAME(Mappings.GameClass.ENTITY, Mappings.Member.PLAYER_NAME),
    DISPLAY_NAME(Mappings.GameClass.ENTITY, Mappings.Member.DISPLAY_NAME),
    OBJECTIVE_DISPLAY_NAME(
        Mappings.GameClass.SCORE_OBJECTIVE, Mappings.Member.OBJECTIVE_DISPLAY_NAME),
    ITEM_DISPLAY_NAME(Mappings.GameClass.ITEMSTACK, Mappings.Member.ITEM_DISPLAY_NAME),
    FORMATTED_TEXT(Mappings.GameClass.CHAT_COMPONENT, Mappings.Member.FORMATTED_TEXT),
    CHAT_PLAIN_TEXT(Mappings.GameClass.CHAT_COMPONENT, Mappings.Member.CHAT_PLAIN_TEXT);

    final Mappings.GameClass owner;
    final Mappings.Member member;

    ViewerQuery(Mappings.GameClass owner, Mappings.Member member) {
      this.owner = owner;
      this.member = member;
    }
  }

/*
 * Gives code reflective access to a running game instance, using names resolved through Mappings
 * and loading the Netty and Forge types named here through the game class's own loader. Replay
 * reads the player, data directory, pose and live connection, and measures Netty buffers;
 * ReplayLocal turns clientbound PLAY packets into byte arrays; ReplayViewer goes the other way,
 * wrapping bytes in packet buffers, decoding them and building embedded channels around a handler.
 * The inner classes are non-static, so each needs a RenderAccess, and they share its
 * minecraftClass, mappings and minecraft fields. ReplayBuffer does the raw ByteBuf reads for all
 * of them.
 */

  public final class Replay {
    private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
    private final Field directory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);
    private final Method netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
    private final Method networkManager = method(type(Mappings.GameClass.NET_HANDLER), Mappings.Member.GET_NETWORK_MANAGER);
    private final Field channel = field(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.NETWORK_CHANNEL);
    private final Method isLocal = method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.NETWORK_LOCAL);
    private final Method isOpen = method(type(Mappings.GameClass.NETWORK_MANAGER), Mappings.Member.IS_CHANNEL_OPEN);
    /**
     * Netty is loaded with initialize set to false through the game's loader, so the handle
     * belongs to the same ChannelHandlerContext type the game's pipeline uses.
     */
    private final Method contextChannel = Class.forName("io.netty.channel.ChannelHandlerContext", false, minecraftClass.getClassLoader()).getMethod("channel");
    private final ReplayBuffer buffers = new ReplayBuffer();
    private final Field[] position = fields(Mappings.GameClass.ENTITY, Mappings.Member.POS_X, Mappings.Member.POS_Y, Mappings.Member.POS_Z);
    private final Field yaw = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_YAW);
    private final Field pitch = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_PITCH);

    /**
     * All field initializers above run here, so a mapping that cannot be resolved makes
     * construction throw instead of failing on a later call.
     */
    public Replay() throws ReflectiveOperationException {}

    public File dataDirectory() { return (File) GameAccessImpl.get(directory, minecraft); }

    public Object player() { return GameAccessImpl.get(player, minecraft); }

    /** Returns the current network manager while its channel is open, otherwise null. */
    public Object connection() {
      Object handler = GameAccessImpl.invoke(netHandler, minecraft);
      Object connection = handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
      // Null covers three cases: no net handler, no network manager, or a manager whose channel
      // reports closed. The open check assumes the mapped method returns a non-null Boolean.
      return connection == null || !((Boolean) GameAccessImpl.invoke(isOpen, connection)).booleanValue() ? null : connection;
    }

    public boolean local(Object connection) { return ((Boolean) GameAccessImpl.invoke(isLocal, connection)).booleanValue(); }

    public Object channel(Object connection) { return GameAccessImpl.get(channel, connection); }

    public Object contextChannel(Object context) { return GameAccessImpl.invoke(contextChannel, context); }

    /**
     * Counts only readable bytes, so for a partly read buffer the size is writer index minus
     * reader index.
     */
    public int frameSize(Object buffer) { return buffers.size(buffer); }

    public byte[] copyFrame(Object buffer, int size) { return buffers.copy(buffer, size); }

    public Vec position(Object localPlayer) { return vector(position, localPlayer); }

    public float yaw(Object localPlayer) { return ((Float) GameAccessImpl.get(yaw, localPlayer)).floatValue(); }

    public float pitch(Object localPlayer) { return ((Float) GameAccessImpl.get(pitch, localPlayer)).floatValue(); }
  }

  /** In-process serialization of clientbound PLAY packets, including Forge FML proxy packets. */
  public final class ReplayLocal {
    private final ReplayBuffer buffers = new ReplayBuffer();
    private final Class<?> packet = type(Mappings.GameClass.PACKET);
    private final Class<?> packetBuffer = type(Mappings.GameClass.PACKET_BUFFER);
    private final Class<?> state = type(Mappings.GameClass.CONNECTION_STATE);
    private final Class<?> direction = type(Mappings.GameClass.PACKET_DIRECTION);
    private final Field play = field(state, Mappings.Member.PLAY_STATE);
    private final Field clientbound = field(direction, Mappings.Member.CLIENTBOUND_DIRECTION);
    private final Method packetId = method(state, Mappings.Member.GET_PACKET_ID, direction, packet);
    private final Method writePacket = method(packet, Mappings.Member.WRITE_PACKET_DATA, packetBuffer);
    private final Method writeVarInt = method(packetBuffer, Mappings.Member.WRITE_VARINT, int.class);
    /**
     * The packet buffer is built around a raw ByteBuf, so this constructor takes the Netty type
     * that ReplayBuffer loaded.
     */
    private final Constructor<?> wrap = packetBuffer.getConstructor(buffers.type);
    private final Method unpooled = Class.forName("io.netty.buffer.Unpooled", false, minecraftClass.getClassLoader()).getMethod("buffer", int.class, int.class);
    private final Method release = buffers.type.getMethod("release");
    private final Method duplicate = buffers.type.getMethod("duplicate");
    private final Class<?> customPayload = type(Mappings.GameClass.SERVER_CUSTOM_PAYLOAD);
    private final Constructor<?> newPayload = customPayload.getConstructor(String.class, packetBuffer);
    private final Method payloadChannel = method(customPayload, Mappings.Member.PAYLOAD_CHANNEL);
    private final Method payloadBuffer = method(customPayload, Mappings.Member.PAYLOAD_DATA);

    public ReplayLocal() throws ReflectiveOperationException {}

    /** Serializes one packet as its var-int id followed by its data; returns null when it has no PLAY id. */
    public byte[] encode(Object packet, int maximum) throws ReflectiveOperationException {
      Object payload = packet;
      // Forge proxy packets are written as vanilla custom payload packets.
      if ("net.minecraftforge.fml.common.network.internal.FMLProxyPacket".equals(packet.getClass().getName())) {
        payload = proxyPayload(packet, duplicate, wrap, newPayload);
      }
      // The id is looked up for the PLAY state and clientbound direction, which are read as static
      // constants, hence the null targets.
      Integer id = (Integer) GameAccessImpl.invoke(packetId, GameAccessImpl.get(this.play, null), GameAccessImpl.get(clientbound, null), payload);
      // Null means the packet type has no PLAY clientbound id, and nothing has been allocated yet
      // at this point.
      if (id == null) return null;
      // Only an exact custom payload packet is rebuilt. Writing it through a duplicate leaves the
      // original's shared buffer indices untouched. Proxy packets were already replaced above and
      // do not match here.
      if (packet.getClass() == customPayload) {
        Object source = GameAccessImpl.invoke(duplicate, GameAccessImpl.invoke(payloadBuffer, packet));
        payload = newPayload.newInstance(GameAccessImpl.invoke(payloadChannel, packet), wrap.newInstance(source));
      }
      // Initial capacity is capped at 256 and the hard cap is maximum. With maximum 2097152 the
      // buffer starts at 256 bytes and may grow to 2097152; with maximum 100 both values are 100.
      // A packet larger than maximum makes Netty throw while writing.
      Object out = GameAccessImpl.invoke(unpooled, null, Math.min(256, maximum), maximum);
      try {
        Object buffer = wrap.newInstance(out);
        GameAccessImpl.invoke(writeVarInt, buffer, id);
        GameAccessImpl.invoke(writePacket, payload, buffer);
        // The bytes are copied out before the finally block releases the buffer, so the returned
        // array does not depend on the buffer.
        return buffers.copy(out, buffers.size(out));
      } finally {
        // Released on every path, including a failed write, so the unpooled buffer is never left
        // allocated.
        GameAccessImpl.invoke(release, out);
      }
    }
  }

  /** Copies a Forge proxy packet's channel and payload into a new custom payload packet. */
  static Object proxyPayload(Object proxy, Method duplicate, Constructor<?> wrap, Constructor<?> payload)
      throws ReflectiveOperationException {
    Method channel = proxy.getClass().getMethod("channel");
    Method source = proxy.getClass().getMethod("payload");
    // A duplicate shares the proxy's bytes but has its own reader and writer indices, so writing
    // the new packet does not move the proxy's payload.
    Object copy = GameAccessImpl.invoke(duplicate, GameAccessImpl.invoke(source, proxy));
    return payload.newInstance(GameAccessImpl.invoke(channel, proxy), wrap.newInstance(copy));
  }

  private final class ReplayBuffer {
    /**
     * Wraps only the ByteBuf calls needed to measure and copy a buffer without consuming it.
     */
    private final Class<?> type = Class.forName("io.netty.buffer.ByteBuf", false, minecraftClass.getClassLoader());
    private final Method readableBytes = type.getMethod("readableBytes");
    private final Method readerIndex = type.getMethod("readerIndex");
    private final Method getBytes = type.getMethod("getBytes", int.class, byte[].class);

    ReplayBuffer() throws ReflectiveOperationException {}

    int size(Object buffer) { return ((Integer) GameAccessImpl.invoke(readableBytes, buffer)).intValue(); }

    byte[] copy(Object buffer, int size) {
      byte[] bytes = new byte[size];
      // getBytes with an explicit index does not advance the reader index, so the source buffer
      // can still be read afterwards. A size above the readable bytes makes Netty throw.
      GameAccessImpl.invoke(getBytes, buffer, GameAccessImpl.invoke(readerIndex, buffer), bytes);
      return bytes;
    }
  }

  public final class ReplayViewer {
    /**
     * These three caches are filled on first lookup and keyed by member or class alone. The owner
     * and parameter types passed later for an already cached member are not consulted again.
     */
    private final Map<Mappings.Member, Field> fields = new EnumMap<Mappings.Member, Field>(Mappings.Member.class);
    private final Map<Mappings.Member, Method> methods = new EnumMap<Mappings.Member, Method>(Mappings.Member.class);
    private final Map<Mappings.GameClass, Class<?>> types = new EnumMap<Mappings.GameClass, Class<?>>(Mappings.GameClass.class);
    /**
     * Created lazily by buffers(), so the Netty handles are looked up only when a buffer is first
     * needed.
     */
    private Buffers buffers;
    private ReplayLocal encoder;
    private Map<Integer, Class<?>> packetTypes;

    /**
     * Groups the Netty allocation and wrapping handles. The constructor throws if any of them
     * cannot be found, and then none is cached.
     */
    private final class Buffers {
      final ReplayBuffer bytes = new ReplayBuffer();
      final Class<?> unpooled = library("io.netty.buffer.Unpooled");
      final Method allocate = unpooled.getMethod("buffer");
      final Method wrapped = unpooled.getMethod("wrappedBuffer", byte[].class);
      final Method release = bytes.type.getMethod("release");
      final Constructor<?> packetBuffer = resolve(Mappings.GameClass.PACKET_BUFFER).getConstructor(bytes.type);

      Buffers() throws ReflectiveOperationException {}
    }

    Object minecraft() { return minecraft; }

    /** Resolves a mapped game class and caches it. */
    Class<?> resolve(Mappings.GameClass type) {
      Class<?> found = types.get(type);
      if (found == null) {
        try {
          found = RenderAccess.this.type(type);
        } catch (ClassNotFoundException error) {
          // A missing class becomes an unchecked exception carrying the enum name, so callers of
          // resolve need not handle ClassNotFoundException.
          throw new IllegalStateException(type.name(), error);
        }
        types.put(type, found);
      }
      return found;
    }

    Class<?> resolveMcp(String name) throws ClassNotFoundException {
      return mappings.gameClassMcp(name, minecraftClass.getClassLoader());
    }

    /** Loads a class through the game's class loader without initializing it. */
    Class<?> library(String name) throws ClassNotFoundException {
      return Class.forName(name, false, minecraftClass.getClassLoader());
    }

    /**
     * Tries every declared constructor with the right arity, private ones included. An
     * IllegalArgumentException means the argument types did not fit and the next candidate is
     * tried. Exceptions thrown inside a matching constructor propagate immediately.
     */
    Object construct(Class<?> owner, Object... arguments) throws ReflectiveOperationException {
      for (Constructor<?> candidate : owner.getDeclaredConstructors()) {
        if (candidate.getParameterCount() != arguments.length) continue;
        candidate.setAccessible(true);
        try {
          return candidate.newInstance(arguments);
        } catch (IllegalArgumentException ignored) {
          // The argument types don't fit; try the next constructor with the same arity.
        }
      }
      throw new NoSuchMethodException(owner.getName() + " constructor with " + arguments.length + " compatible arguments");
    }

    /**
     * Creates an embedded Netty channel with the given handler first in its pipeline and fires
     * channel activation; the channel is finished again if setting it up fails.
     */
    Object embeddedChannel(Object handler) throws ReflectiveOperationException {
      Class<?> handlerType = library("io.netty.channel.ChannelHandler");
      // The adapter array is passed as one argument, so construct picks a one-parameter
      // EmbeddedChannel constructor that takes the handler array.
      Object handlers = Array.newInstance(handlerType, 1);
      Array.set(handlers, 0, construct(library("io.netty.channel.ChannelInboundHandlerAdapter")));
      Object channel = construct(library("io.netty.channel.embedded.EmbeddedChannel"), handlers);
      try {
        Object pipeline = channel.getClass().getMethod("pipeline").invoke(channel);
        Class<?> pipelineType = library("io.netty.channel.ChannelPipeline");
        // addFirst places the given handler ahead of the placeholder adapter under the name
        // packet_handler.
        pipelineType.getMethod("addFirst", String.class, handlerType).invoke(pipeline, "packet_handler", handler);
        // Mark the pipeline active for the added handler.
        pipelineType.getMethod("fireChannelActive").invoke(pipeline);
        return channel;
      } catch (ReflectiveOperationException | RuntimeException error) {
        // Finishing closes the half-built channel before the original error is rethrown unchanged.
        finish(channel);
        throw error;
      }
    }

    /** Returns the Forge handshake channel of a dispatcher attached to the manager, or null without Forge. */
    Object attachForgeDispatcher(Object handler) throws ReflectiveOperationException {
      Class<?> dispatcher;
      try {
        // Without a public channel method on the handler, or without the Forge dispatcher class,
        // the game is treated as vanilla and null is returned.
        handler.getClass().getMethod("channel");
        dispatcher = library("net.minecraftforge.fml.common.network.handshake.NetworkDispatcher");
      } catch (NoSuchMethodException | ClassNotFoundException vanilla) {
        return null;
      }
      Field handshake = dispatcher.getDeclaredField("handshakeChannel");
      handshake.setAccessible(true);
      Method allocate = dispatcher.getMethod("allocAndSet", resolve(Mappings.GameClass.NETWORK_MANAGER));
      // allocAndSet is static and takes the network manager, so the handler passed in must be an
      // instance of the mapped NETWORK_MANAGER class.
      Object created = allocate.invoke(null, handler);
      return handshake.get(created);
    }

    Queue<?> outbound(Object channel) throws ReflectiveOperationException {
      Method access = channel.getClass().getMethod("outboundMessages");
      // Returns the embedded channel's queue of messages written outbound, read directly from the
      // live channel.
      return (Queue<?>) access.invoke(channel);
    }

    void finish(Object channel) throws ReflectiveOperationException {
      channel.getClass().getMethod("finish").invoke(channel);
    }

    Field mappedField(Mappings.GameClass owner, Mappings.Member name) {
      Field found = fields.get(name);
      if (found == null) {
        try {
          found = field(resolve(owner), name);
        } catch (ReflectiveOperationException error) {
          throw new IllegalStateException(name.name(), error);
        }
        fields.put(name, found);
      }
      return found;
    }

    Object read(Mappings.GameClass owner, Mappings.Member name, Object target) {
      return GameAccessImpl.get(mappedField(owner, name), target);
    }

    void write(Mappings.GameClass owner, Mappings.Member name, Object target, Object value) {
      set(mappedField(owner, name), target, value);
    }

    Method bind(Mappings.GameClass owner, Mappings.Member name, Class<?>... parameters) {
      Method found = methods.get(name);
      if (found == null) {
        try {
          found = method(resolve(owner), name, parameters);
        } catch (ReflectiveOperationException error) {
          throw new IllegalStateException(name.name(), error);
        }
        methods.put(name, found);
      }
      return found;
    }

    private Buffers buffers() throws ReflectiveOperationException {
      if (buffers == null) buffers = new Buffers();
      return buffers;
    }

    Object buffer(byte[] packet) throws ReflectiveOperationException {
      Buffers available = buffers();
      // A null array yields an empty growable buffer; otherwise Netty wraps the given array rather
      // than copying it, so the packet buffer reads those bytes in place.
      Object raw = packet == null ? GameAccessImpl.invoke(available.allocate, null)
          : GameAccessImpl.invoke(available.wrapped, null, new Object[]{packet});
      try {
        return available.packetBuffer.newInstance(raw);
      } catch (ReflectiveOperationException | RuntimeException error) {
        // If wrapping in a packet buffer fails, the raw buffer is released before the error is
        // rethrown, so nothing is left allocated.
        GameAccessImpl.invoke(available.release, raw);
        throw error;
      }
    }

    void release(Object buffer) throws ReflectiveOperationException {
      GameAccessImpl.invoke(buffers().release, buffer);
    }

    byte[] copy(Object buffer) throws ReflectiveOperationException {
      ReplayBuffer low = buffers().bytes;
      // Copies from the reader index without advancing it, so the caller still owns the buffer and
      // must release it.
      return low.copy(buffer, low.size(buffer));
    }

    Object decode(Object packetBuffer) throws ReflectiveOperationException {
      // The clientbound PLAY id-to-class map is copied once on first decode and then reused for
      // later calls.
      if (packetTypes == null) {
        Object play = constant(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.PLAY_STATE);
        Object clientbound = constant(Mappings.GameClass.PACKET_DIRECTION, Mappings.Member.CLIENTBOUND_DIRECTION);
        Map<?, ?> direction = (Map<?, ?>) read(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.VIEW_DIRECTION_MAPS, play);
        packetTypes = new HashMap<Integer, Class<?>>((Map<Integer, Class<?>>) direction.get(clientbound));
      }
      // Reading the id advances the buffer's reader index, so the packet reads its data from the
      // bytes that follow the id.
      int id = ((Integer) GameAccessImpl.invoke(bind(Mappings.GameClass.PACKET_BUFFER,
          Mappings.Member.VIEW_READ_VAR_INT_FROM_BUFFER), packetBuffer)).intValue();
      Class<?> packetType = packetTypes.get(Integer.valueOf(id));
      if (packetType == null) throw new IllegalArgumentException("Unknown PLAY packet " + id);
      // Each packet class needs a public no-argument constructor; the mapped read method then
      // fills the new instance from the buffer.
      Object packet = packetType.getConstructor().newInstance();
      GameAccessImpl.invoke(bind(Mappings.GameClass.PACKET, Mappings.Member.VIEW_READ_PACKET_DATA, resolve(Mappings.GameClass.PACKET_BUFFER)), packet, packetBuffer);
      return packet;
    }

    byte[] encode(Object packet) throws ReflectiveOperationException {
      if (encoder == null) encoder = new ReplayLocal();
      // The cap is 2097152 bytes, which is 2 * 1024 * 1024. The ReplayLocal encoder is created on
      // first use and reused afterwards.
      return encoder.encode(packet, 2097152);
    }

    /** Invokes a no-argument method by MCP or SRG name, using the mapped method where one is known. */
    Object invokeMapped(Object target, String name) throws ReflectiveOperationException {
      if (target == null) throw new IllegalArgumentException("Missing target for " + name);
      // A query matches when the name equals its member's MCP or SRG name and the target is an
      // instance of its owner. The first match wins.
      for (ViewerQuery query : ViewerQuery.values()) {
        if ((query.member.in(Mappings.MCP).equals(name) || query.member.in(Mappings.SRG).equals(name))
            && resolve(query.owner).isInstance(target)) {
          return GameAccessImpl.invoke(bind(query.owner, query.member), target);
        }
      }
      // With no mapped match, a public no-argument method with that exact name is called on the
      // target's runtime class.
      return target.getClass().getMethod(name).invoke(target);
    }

  }

/*
 * Wraps the game client and its class through reflection, resolving fields, methods, constructors
 * and constants by mapping keys into small typed views: packet capture and player position,
 * interpolated entity geometry, sky angle access, camera focus and perspective, field-of-view
 * inputs, and text drawing. Each view looks its members up once, when it is built, so a failed
 * lookup surfaces as a ReflectiveOperationException from its constructor or factory method. Later
 * reads and calls all go through GameAccessImpl.get and invoke on the shared minecraft object, so
 * every view sees live game state at call time.
 */

    /**
     * Gives the recording side the current world, network connection, local player position, data
     * directory and a byte copy of incoming packets. Field initializers run in textual order, so
     * byteBuf, packet and packetBuffer must stay above the members built from them; moving
     * wrapBuffer above byteBuf would pass null to getConstructor.
     */
    public final class Rewind {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);

        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);

        private final Field[] position = fields(
                Mappings.GameClass.ENTITY,
                Mappings.Member.POS_X,
                Mappings.Member.POS_Y,
                Mappings.Member.POS_Z
        );

        private final Field dataDirectory = field(minecraftClass, Mappings.Member.DATA_DIRECTORY);

        private final Method netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);

        private final Method networkManager = method(
                type(Mappings.GameClass.NET_HANDLER),
                Mappings.Member.GET_NETWORK_MANAGER
        );

        private final Class<?> byteBuf = nettyType("io.netty.buffer.ByteBuf");

        private final Class<?> packet = type(Mappings.GameClass.PACKET);

        private final Class<?> packetBuffer = type(Mappings.GameClass.PACKET_BUFFER);

        private final Class<?> customPayload = type(Mappings.GameClass.SERVER_CUSTOM_PAYLOAD);

        /**
         * Constructor taking the game's own ByteBuf class, which is why byteBuf comes from the
         * game's loader; a ByteBuf class from another loader would not match.
         */
        private final Constructor<?> wrapBuffer = packetBuffer.getConstructor(byteBuf);

        /**
         * Static Unpooled.buffer(initialCapacity, maxCapacity), used to cap how large a serialized
         * packet may grow.
         */
        private final Method allocate = nettyType("io.netty.buffer.Unpooled")
                .getMethod("buffer", int.class, int.class);

        private final Method readerIndex = byteBuf.getMethod("readerIndex");

        private final Method readableBytes = byteBuf.getMethod("readableBytes");

        private final Method getBytes = byteBuf.getMethod("getBytes", int.class, byte[].class);

        /**
         * writeBytes(src, srcIndex, length) copies without moving src's reader index, so a payload
         * copied this way is still unread for the game.
         */
        private final Method copyBytes = byteBuf.getMethod("writeBytes", byteBuf, int.class, int.class);

        private final Method release = byteBuf.getMethod("release");

        /**
         * Play state and clientbound direction are fixed here, the only combination packet ids are
         * asked for.
         */
        private final Object play = constant(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.PLAY_STATE);

        private final Object clientbound = constant(
                Mappings.GameClass.PACKET_DIRECTION,
                Mappings.Member.CLIENTBOUND_DIRECTION
        );

        private final Method packetId = method(
                type(Mappings.GameClass.CONNECTION_STATE),
                Mappings.Member.GET_PACKET_ID,
                type(Mappings.GameClass.PACKET_DIRECTION),
                packet
        );

        private final Method writePacket = method(packet, Mappings.Member.WRITE_PACKET_DATA, packetBuffer);

        private final Method payloadChannel = method(customPayload, Mappings.Member.PAYLOAD_CHANNEL);

        private final Method payloadData = method(customPayload, Mappings.Member.PAYLOAD_DATA);

        private final Method writeString = method(packetBuffer, Mappings.Member.WRITE_PACKET_STRING, String.class);

        public Rewind() throws ReflectiveOperationException {
        }

        /**
         * Loads a Netty class without running its static initializer, from the loader that defined
         * the client class, so it matches the types the game's classes use from that loader.
         */
        private Class<?> nettyType(String name) throws ClassNotFoundException {
            return Class.forName(name, false, minecraftClass.getClassLoader());
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Returns null when there is no network handler, which keeps the second call from running
         * on a null target.
         */
        public Object connection() {
            Object handler = GameAccessImpl.invoke(netHandler, minecraft);

            return handler == null ? null : GameAccessImpl.invoke(networkManager, handler);
        }

        /**
         * Null when there is no local player; otherwise builds a Vec from the three position
         * fields in x, y, z order.
         */
        public Vec position() {
            Object localPlayer = GameAccessImpl.get(player, minecraft);

            return localPlayer == null ? null : vector(position, localPlayer);
        }

        public File dataDirectory() {
            return (File) GameAccessImpl.get(dataDirectory, minecraft);
        }

        /**
         * Asks the play state for the packet's clientbound id; the boxed Integer is passed on as
         * is, so a null result reaches the caller without being unboxed.
         */
        public Integer clientboundPacketId(Object inbound) {
            return (Integer) GameAccessImpl.invoke(packetId, play, clientbound, inbound);
        }

        /**
         * Serializes one inbound packet into a new buffer capped at maxBytes and returns a copy of
         * its bytes. The initial capacity is the smaller of 256 and the cap: maxBytes 100 gives a
         * 100-byte buffer that cannot grow, maxBytes 4096 starts at 256 and may grow to 4096.
         * Netty rejects writes past the cap, so an oversized packet fails instead of being cut
         * short.
         */
        public byte[] packetBytes(Object inbound, int maxBytes) throws ReflectiveOperationException {
            Object output = GameAccessImpl.invoke(allocate, null, Math.min(256, maxBytes), maxBytes);

            try {
                // The packet buffer wraps output, so what is written through it is read back from
                // output.
                Object buffer = wrapBuffer.newInstance(output);

                // Custom payload packets are written by hand as the channel string followed by the
                // payload's unread bytes; every other packet uses its own write method.
                if (customPayload.isInstance(inbound)) {
                    Object payload = GameAccessImpl.invoke(payloadData, inbound);

                    GameAccessImpl.invoke(writeString, buffer, GameAccessImpl.invoke(payloadChannel, inbound));
                    // Copies from the payload's current reader index for its readable length,
                    // leaving the payload's own indices as they were.
                    GameAccessImpl.invoke(copyBytes, output, payload, GameAccessImpl.invoke(readerIndex, payload),
                            GameAccessImpl.invoke(readableBytes, payload));
                } else {
                    GameAccessImpl.invoke(writePacket, inbound, buffer);
                }

                // A new buffer has never been read, so its readable bytes are everything written
                // and the copy starts at index 0; getBytes moves no index.
                byte[] bytes = new byte[(Integer) GameAccessImpl.invoke(readableBytes, output)];

                GameAccessImpl.invoke(getBytes, output, 0, bytes);

                return bytes;
            } finally {
                // Released on every path, including a failed serialization, since the caller only
                // ever gets the copied array.
                GameAccessImpl.invoke(release, output);
            }
        }
    }

    /**
     * Reads entity positions and box bounds; last and current both list x, y, z, so vectors built
     * from either line up component by component.
     */
    private final class Geometry {
        private final Field[] last = fields(Mappings.GameClass.ENTITY, Mappings.Member.LAST_X, Mappings.Member.LAST_Y, Mappings.Member.LAST_Z);

        private final Field[] current = fields(Mappings.GameClass.ENTITY, Mappings.Member.POS_X, Mappings.Member.POS_Y, Mappings.Member.POS_Z);

        /**
         * This order fixes the indices box() uses: 0 to 2 are the minimums, 3 to 5 the maximums.
         */
        private final Field[] box = fields(
                Mappings.GameClass.AABB,
                Mappings.Member.MIN_X,
                Mappings.Member.MIN_Y,
                Mappings.Member.MIN_Z,
                Mappings.Member.MAX_X,
                Mappings.Member.MAX_Y,
                Mappings.Member.MAX_Z
        );

        Geometry() throws ReflectiveOperationException {
        }

        Vec position(Object entity) {
            return vector(current, entity);
        }

        /**
         * Blends linearly from the previous-tick position toward the current one: partialTicks 0
         * gives the previous position, 1 the current. With previous x 10, current x 12 and
         * partialTicks 0.25, x is 10 + 2 * 0.25 = 10.5. Nothing clamps partialTicks, so values
         * outside 0 to 1 extrapolate.
         */
        Vec interpolate(Object entity, float partialTicks) {
            Vec previous = vector(last, entity);
            Vec now = position(entity);

            return new Vec(
                    previous.x + (now.x - previous.x) * partialTicks,
                    previous.y + (now.y - previous.y) * partialTicks,
                    previous.z + (now.z - previous.z) * partialTicks
            );
        }

        /**
         * Each boxed Double is unboxed straight into the Box constructor in the index order fixed
         * by the box field list.
         */
        Box box(Object bounds) {
            return new Box(
                    (Double) GameAccessImpl.get(box[0], bounds),
                    (Double) GameAccessImpl.get(box[1], bounds),
                    (Double) GameAccessImpl.get(box[2], bounds),
                    (Double) GameAccessImpl.get(box[3], bounds),
                    (Double) GameAccessImpl.get(box[4], bounds),
                    (Double) GameAccessImpl.get(box[5], bounds)
            );
        }
    }

    /**
     * Resolves the world, provider and celestial-angle members once per call and returns a view
     * over them; calling again repeats the lookups.
     */
    public TimeChangerModule.SkyAccess timeChanger() throws ReflectiveOperationException {
        Field world = field(minecraftClass, Mappings.Member.WORLD);
        Field provider = field(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_PROVIDER_FIELD);
        Class<?> surface = type(Mappings.GameClass.WORLD_PROVIDER_SURFACE);
        Method calculateAngle = method(
                provider.getType(),
                Mappings.Member.CALCULATE_CELESTIAL_ANGLE,
                long.class,
                float.class
        );

        return new TimeChangerModule.SkyAccess() {
            // Accepts only the level that is currently the client's world, compared by identity,
            // and only when its provider is the surface provider type; a null level, any other
            // level or any other provider gives null.
            public Object surfaceProvider(Object level) {
                if (level == null || level != GameAccessImpl.get(world, minecraft)) {
                    return null;
                }

                Object candidate = GameAccessImpl.get(provider, level);

                return candidate != null && surface.isInstance(candidate) ? candidate : null;
            }

            // The angle comes back boxed from the reflective call and is unboxed here.
            public float celestialAngle(Object surfaceProvider, long ticks, float partialTick) {
                return (Float) GameAccessImpl.invoke(calculateAngle, surfaceProvider, ticks, partialTick);
            }
        };
    }

    /**
     * Lets freelook decide when it may act on the local player, read rotations and force terrain
     * to rebuild.
     */
    public final class Freelook {
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);

        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);

        private final Field focused = field(minecraftClass, Mappings.Member.GAME_FOCUS);

        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);

        private final Method sleeping = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.IS_SLEEPING
        );

        private final Field debugCamera = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.DEBUG_CAMERA);

        private final Field renderGlobal = field(minecraftClass, Mappings.Member.RENDER_GLOBAL);

        private final Method invalidateTerrain = method(
                type(Mappings.GameClass.RENDER_GLOBAL),
                Mappings.Member.INVALIDATE_TERRAIN
        );

        private final Field yaw = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_YAW);

        private final Field pitch = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ROTATION_PITCH);

        public Freelook() throws ReflectiveOperationException {
        }

        /**
         * Returns the local player only while the game has focus, the debug camera setting is off,
         * the player is the current view entity and it is not sleeping; any failed check gives
         * null. The chain stops at the first failure, so the sleeping check never runs on a null
         * player.
         */
        public Object focusedPlayer() {
            if (!(Boolean) GameAccessImpl.get(focused, minecraft)
                    || (Boolean) GameAccessImpl.get(debugCamera, GameAccessImpl.get(settings, minecraft))) {
                return null;
            }

            Object localPlayer = GameAccessImpl.get(player, minecraft);

            return localPlayer != null
                    && localPlayer == GameAccessImpl.invoke(viewer, minecraft)
                    && !(Boolean) GameAccessImpl.invoke(sleeping, localPlayer)
                    ? localPlayer
                    : null;
        }

        /**
         * A no-op while the renderer field is null.
         */
        public void refreshTerrain() {
            Object renderer = GameAccessImpl.get(renderGlobal, minecraft);

            if (renderer != null) {
                GameAccessImpl.invoke(invalidateTerrain, renderer);
            }
        }

        /**
         * Reads the current rotation fields of any instance of the mapped entity class, not just
         * the player.
         */
        public float yaw(Object entity) {
            return (Float) GameAccessImpl.get(yaw, entity);
        }

        public float pitch(Object entity) {
            return (Float) GameAccessImpl.get(pitch, entity);
        }
    }

    /**
     * Same focus rules and terrain refresh as Freelook, plus read and write access to the
     * third-person perspective setting, for the snaplook CameraAccess contract.
     */
    public final class Snaplook implements SnaplookModule.CameraAccess {
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);

        private final Field perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);

        private final Field focused = field(minecraftClass, Mappings.Member.GAME_FOCUS);

        private final Field debugCamera = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.DEBUG_CAMERA);

        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);

        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);

        private final Method sleeping = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.IS_SLEEPING
        );

        private final Field renderGlobal = field(minecraftClass, Mappings.Member.RENDER_GLOBAL);

        private final Method invalidateTerrain = method(
                type(Mappings.GameClass.RENDER_GLOBAL),
                Mappings.Member.INVALIDATE_TERRAIN
        );

        public Snaplook() throws ReflectiveOperationException {
        }

        public Object focusedPlayer() {
            // Reads the debug flag through settings(), the same settings object the perspective
            // methods take.
            if (!(Boolean) GameAccessImpl.get(focused, minecraft)
                    || (Boolean) GameAccessImpl.get(debugCamera, settings())) {
                return null;
            }

            Object localPlayer = GameAccessImpl.get(player, minecraft);

            return localPlayer != null
                    && localPlayer == GameAccessImpl.invoke(viewer, minecraft)
                    && !(Boolean) GameAccessImpl.invoke(sleeping, localPlayer)
                    ? localPlayer
                    : null;
        }

        public Object settings() {
            return GameAccessImpl.get(settings, minecraft);
        }

        /**
         * Takes the settings object from settings(), so one lookup can serve a read and a
         * following write.
         */
        public int perspective(Object settings) {
            return (Integer) GameAccessImpl.get(perspective, settings);
        }

        /**
         * Writes through RenderAccess.set; the value is stored as given, with no range check here.
         */
        public void setPerspective(Object settings, int value) {
            RenderAccess.set(perspective, settings, value);
        }

        public void refreshTerrain() {
            Object renderer = GameAccessImpl.get(renderGlobal, minecraft);

            if (renderer != null) {
                GameAccessImpl.invoke(invalidateTerrain, renderer);
            }
        }
    }

    /**
     * Gathers the inputs a field-of-view calculation needs: base FOV setting, the renderer's
     * current multiplier, flying state, walk speed, movement speed attribute values and bow use
     * time.
     */
    public final class Fov {
        private final Class<?> clientPlayer = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);

        private final Class<?> bowItem = type(Mappings.GameClass.BOW_ITEM);

        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);

        private final Field baseFov = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.FOV_SETTING);

        private final Field currentFov = field(
                type(Mappings.GameClass.ENTITY_RENDERER),
                Mappings.Member.CURRENT_PLAYER_FOV
        );

        private final Field capabilities = field(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.CAPABILITIES_FIELD
        );

        private final Field flying = field(
                type(Mappings.GameClass.CAPABILITIES),
                Mappings.Member.CAPABILITIES_FLYING
        );

        private final Method walkSpeed = method(
                type(Mappings.GameClass.CAPABILITIES),
                Mappings.Member.WALK_SPEED
        );

        private final Method viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);

        private final Field movementSpeed = field(
                type(Mappings.GameClass.SHARED_ATTRIBUTES),
                Mappings.Member.MOVEMENT_SPEED_ATTRIBUTE
        );

        private final Method attribute = method(
                type(Mappings.GameClass.LIVING_ENTITY),
                Mappings.Member.ENTITY_ATTRIBUTE,
                type(Mappings.GameClass.ATTRIBUTE)
        );

        private final Method attributeBaseValue = method(
                type(Mappings.GameClass.ATTRIBUTE_INSTANCE),
                Mappings.Member.ATTRIBUTE_BASE_VALUE
        );

        private final Method attributeValue = method(
                type(Mappings.GameClass.ATTRIBUTE_INSTANCE),
                Mappings.Member.ATTRIBUTE_VALUE
        );

        private final Method modifier = method(
                type(Mappings.GameClass.ATTRIBUTE_INSTANCE),
                Mappings.Member.GET_MODIFIER,
                UUID.class
        );

        private final Method operation = method(
                type(Mappings.GameClass.ATTRIBUTE_MODIFIER),
                Mappings.Member.MODIFIER_OPERATION
        );

        private final Method amount = method(
                type(Mappings.GameClass.ATTRIBUTE_MODIFIER),
                Mappings.Member.MODIFIER_AMOUNT
        );

        private final Method inUse = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.ITEM_IN_USE
        );

        private final Method item = method(type(Mappings.GameClass.ITEM_STACK), Mappings.Member.GET_ITEM);

        private final Method useDuration = method(
                type(Mappings.GameClass.ENTITY_PLAYER),
                Mappings.Member.ITEM_USE_DURATION
        );

        public Fov() throws ReflectiveOperationException {
        }

        /**
         * Null when the view entity is not a client player, including when it is null, since
         * isInstance is false for null.
         */
        public Object viewedPlayer() {
            Object player = GameAccessImpl.invoke(viewer, minecraft);

            return clientPlayer.isInstance(player) ? player : null;
        }

        public float base() {
            return (Float) GameAccessImpl.get(baseFov, GameAccessImpl.get(settings, minecraft));
        }

        public float currentMultiplier(Object renderer) {
            return (Float) GameAccessImpl.get(currentFov, renderer);
        }

        public Object capabilities(Object player) {
            return GameAccessImpl.get(capabilities, player);
        }

        public boolean flying(Object playerCapabilities) {
            return (Boolean) GameAccessImpl.get(flying, playerCapabilities);
        }

        public float walkSpeed(Object playerCapabilities) {
            return (Float) GameAccessImpl.invoke(walkSpeed, playerCapabilities);
        }

        public Object movementSpeed(Object player) {
            // The movement speed attribute key is a static field, hence the null target.
            return GameAccessImpl.invoke(attribute, player, GameAccessImpl.get(movementSpeed, null));
        }

        public double baseSpeed(Object speed) {
            return (Double) GameAccessImpl.invoke(attributeBaseValue, speed);
        }

        public double speedValue(Object speed) {
            return (Double) GameAccessImpl.invoke(attributeValue, speed);
        }

        /**
         * Returns the modifier's amount only when a modifier with this id exists and its operation
         * code is 2; otherwise 0.0. A modifier with operation 2 and amount 0.3 gives 0.3, one with
         * operation 0 gives 0.0.
         */
        public double speedModifier(Object speed, UUID id) {
            Object entry = GameAccessImpl.invoke(modifier, speed, id);

            return entry != null && (Integer) GameAccessImpl.invoke(operation, entry) == 2
                    ? (Double) GameAccessImpl.invoke(amount, entry)
                    : 0.0D;
        }

        /**
         * Returns the use duration only while the item in use is a bow; with nothing in use, or
         * any other item, it returns 0.
         */
        public int bowTicks(Object player) {
            Object stack = GameAccessImpl.invoke(inUse, player);

            return stack != null && bowItem.isInstance(GameAccessImpl.invoke(item, stack))
                    ? (Integer) GameAccessImpl.invoke(useDuration, player)
                    : 0;
        }
    }

    /**
     * Builds a text renderer over the game's font, resolving the font, width, draw and
     * texture-bind members once per call.
     */
    public GameText gameText() throws ReflectiveOperationException {
        Class<?> fontClass = type(Mappings.GameClass.FONT_RENDERER);
        Field font = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
        Method width = method(fontClass, Mappings.Member.STRING_WIDTH, String.class);
        Method draw = method(
                fontClass,
                Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG,
                String.class,
                float.class,
                float.class,
                int.class,
                boolean.class
        );
        Class<?> gl = type(Mappings.GameClass.GL_STATE_MANAGER);
        Method bind = method(gl, Mappings.Member.BIND_GL_TEXTURE, int.class);

        return new GameText() {
            private GlCacheMirror cache;

            // The font field is read on every call, so a font the game replaces is picked up; the
            // int width widens to float.
            public float width(String text) {
                return (Integer) GameAccessImpl.invoke(width, GameAccessImpl.get(font, minecraft), text);
            }

            @Override
            public void draw(Object ignored, String text, int argb, boolean shadow) {
                // The unsigned shift yields alpha as 0 to 255; a signed shift would make alpha of
                // 128 or more negative and skip it. Alpha below 4 returns at once, e.g. 0x03FFFFFF
                // has alpha 3.
                if (argb >>> 24 < 4) {
                    return;
                }

                // Created on the first draw and reused by every later one.
                if (cache == null) {
                    cache = new GlCacheMirror(gl);
                }

                // transfer(false) here and transfer(true) in finally always pair around the push
                // and pop of GL attribute state, even when drawing throws.
                cache.transfer(false);
                GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);

                try {
                    // Texture 0 is bound both through the game's state manager and directly
                    // through GL11, so the game's tracked binding and the real one agree.
                    GameAccessImpl.invoke(bind, null, 0);

                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                    GL11.glEnable(GL11.GL_TEXTURE_2D);
                    GL11.glEnable(GL11.GL_ALPHA_TEST);
                    // The alpha reference is one step out of 255.
                    GL11.glAlphaFunc(GL11.GL_GREATER, 1.0F / 255.0F);

                    // Draws at the origin; the first argument of draw is ignored and shadow goes
                    // straight to the font's shadow flag.
                    GameAccessImpl.invoke(draw, GameAccessImpl.get(font, minecraft), text, 0.0F, 0.0F, argb, shadow);
                } finally {
                    GL11.glPopAttrib();
                    cache.transfer(true);
                }
            }
        };
    }

/*
 * Gives the client's render features reflective access to game classes, methods and fields, looked
 * up by name through Mappings. Each inner class resolves its handles once in its constructor,
 * which throws ReflectiveOperationException if any lookup fails, and then reads or calls them
 * through GameAccessImpl.get and invoke. The calls go either to the shared minecraft instance or
 * to objects the caller passes in. The inner classes are non-static, so they all share the
 * enclosing minecraftClass, mappings and minecraft. HealthIndicator holds its own Nametag for
 * player, settings and text access, and draws with immediate-mode GL, restoring the texture
 * binding and GL attributes it changes.
 */

	/** Action bar text drawn with a caller-provided font renderer. */
	public final class ActionBar {
		private final Method drawString;

		public ActionBar() throws ReflectiveOperationException {
			drawString = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG, String.class,
					float.class, float.class, int.class, boolean.class);
		}

		/**
		 * Uses the float-coordinate draw overload with an explicit shadow flag, passing the
		 * caller's font renderer as the receiver.
		 */
		public void drawText(Object fontRenderer, String text, float x,
				float y, int color, boolean shadow) {
			GameAccessImpl.invoke(drawString, fontRenderer, text, x, y, color, shadow);
		}
	}

	/** Title and subtitle text drawn with a caller-provided font renderer. */
	public final class Titles {
		private final Method drawString;

		public Titles() throws ReflectiveOperationException {
			drawString = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG, String.class,
					float.class, float.class, int.class, boolean.class);
		}

		public void drawText(Object fontRenderer, String text, float x,
				float y, int color, boolean shadow) {
			GameAccessImpl.invoke(drawString, fontRenderer, text, x, y, color, shadow);
		}
	}

	/** Sets the enchantment glint color through the game's GL state manager. */
	public final class Glint {
		private final Method color;

		public Glint() throws ReflectiveOperationException {
			color = method(type(Mappings.GameClass.GL_STATE_MANAGER),
					Mappings.Member.GL_COLOR, float.class, float.class,
					float.class, float.class);
		}

		/**
		 * Invoked with a null receiver, so the resolved state-manager method has to be static.
		 */
		public void color(float red, float green, float blue, float alpha) {
			GameAccessImpl.invoke(color, null, red, green, blue, alpha);
		}
	}

	/** Player checks and identity for Tier Tagger nametags. */
	public final class TierTaggerName {
		private final Class<?> playerClass;
		private final Method id;

		public TierTaggerName() throws ReflectiveOperationException {
			playerClass = type(Mappings.GameClass.ENTITY_PLAYER);
			id = method(playerClass, Mappings.Member.GET_UNIQUE_ID);
		}

		/**
		 * Plain instanceof test against the resolved player class; a null entity gives false.
		 */
		public boolean isPlayer(Object entity) {
			return playerClass.isInstance(entity);
		}

		public UUID id(Object player) {
			return (UUID) GameAccessImpl.invoke(id, player);
		}
	}

	/** Player identity for Tier Tagger's tab list entries. */
	public final class TierTaggerTab {
		private final Method profile, id;

		public TierTaggerTab() throws ReflectiveOperationException {
			profile = method(type(Mappings.GameClass.PLAYER_INFO),
					Mappings.Member.PLAYER_INFO_PROFILE);
			// The id getter is looked up with getMethod on whatever type the profile accessor
			// returns, so it must be public on that type.
			id = profile.getReturnType().getMethod("getId");
		}

		public UUID id(Object playerInfo) {
			// A null profile yields a null id rather than an invoke on null.
			Object game = GameAccessImpl.invoke(profile, playerInfo);
			return game == null ? null : (UUID) GameAccessImpl.invoke(id, game);
		}
	}

	/** Health, score and texture access for health indicators and the target HUD. */
	public final class HealthIndicator
			implements TargetHudAccess, HealthDisplay.Painter {
		/**
		 * Created before the constructor body runs, so a lookup failure in Nametag also aborts
		 * HealthIndicator construction.
		 */
		public final Nametag names = new Nametag();
		private final Class<?> livingClass, mobClass, playerClass, entityClass,
				objectiveClass, scoreboardClass;
		private final Method getHealth, getMaxHealth, getAbsorption,
				getName, watchedKey, watchedValue, dataWatcher, scoreboard,
				displaySlot, renderType, scoreObjectiveName, scoreObjectiveTitle,
				scoreboardHasScore, getOrCreateScore, scoreValue,
				textWidth, livingLabel, teamOf,
				distanceTo, isSpectator, isInvisible, getSkinLocation,
				getTextureManager, bind;
		private final Field world, fontRenderer, worldPlayers;
		/**
		 * Holds health values recorded by metadata and read back by synced for entities other than
		 * the local player.
		 */
		private final ReportedHealth reported = new ReportedHealth();
		private final Method bindId;
		private final Object icons;

		/** Project a nearest-player sample into the renderer-facing Target Hud input. */
		public TargetHudAccess.Target sample(Object player, String name,
				Object skin) {
			// If the synced health is not finite (for example NaN), the objective score stands in
			// and absorption is reported as 0; score itself may still be NaN.
			float health = synced(player);
			boolean known = Float.isFinite(health);
			return new TargetHudAccess.Target(player, skin, name,
					known ? health : score(player), maximum(player),
					known ? absorption(player) : 0.0F);
		}

		/** Scan the loaded players and return the nearest match. */
		public TargetHudAccess.Target nearest(double range, boolean teammates) {
			Object level = GameAccessImpl.get(world, minecraft);
			Object local = GameAccessImpl.get(names.player, minecraft);
			// No world or no local player means no target.
			if (level == null || local == null) return null;
			Object localTeam = GameAccessImpl.invoke(teamOf, local);
			TargetHudAccess.Nearest nearest =
					new TargetHudAccess.Nearest(range, teammates);
			// The world's player field is cast to a List; each entry that is not an instance of
			// the skin getter's declaring class is skipped, so the later skin call always has a
			// valid receiver.
			for (Object candidate : (List<?>) GameAccessImpl.get(worldPlayers, level)) {
				if (!getSkinLocation.getDeclaringClass().isInstance(candidate))
					continue;
				// Team match is by identity, and a local player with no team never counts any
				// candidate as a teammate; the distance comes from the squared-distance method.
				nearest.consider(candidate,
						(String) GameAccessImpl.invoke(getName, candidate),
						(Double) GameAccessImpl.invoke(distanceTo, local, candidate),
						local == candidate,
						localTeam != null
								&& localTeam == GameAccessImpl.invoke(teamOf, candidate),
						(Boolean) GameAccessImpl.invoke(isSpectator, candidate),
						(Boolean) GameAccessImpl.invoke(isInvisible, candidate));
			}
			// Only the chosen actor has its skin resolved, which happens once after the scan.
			return nearest.actor == null ? null
					: sample(nearest.actor, nearest.name,
							GameAccessImpl.invoke(getSkinLocation, nearest.actor));
		}

		/** Draw the skin's face and its hat layer. */
		public void face(Canvas canvas, Object skin, float x, float y,
				float size) {
			// With a 64-pixel atlas, the face at (8,8) covers texture coordinates 0.125 to 0.25,
			// and the hat at (40,8) covers 0.625 to 0.75. The hat is drawn second so it sits on
			// top.
			blit(skin, 64.0F, 8, 8, 8, x, y, size);
			blit(skin, 64.0F, 40, 8, 8, x, y, size);
		}

		public void heart(Canvas canvas, HealthIndicatorAccess.Heart heart,
				float x, float y) {
			// Icons sheet is treated as 256 pixels wide with 9-pixel cells in row 0; for example
			// u=16 maps to 16/256=0.0625 through 25/256. The canvas argument is not used.
			blit(icons, 256.0F, heart.u, 0, 9, x, y, 9.0F);
		}

		public void heart(HealthIndicatorAccess.Heart step, float x, float y) {
			// Convenience overload that passes a null canvas, which the drawing path never reads.
			heart(null, step, x, y);
		}

		private void blit(Object texture, float atlas, int u, int v, int region,
				float x, float y, float size) {
			// Remembers the raw GL texture bound before the draw, so the game texture bound below
			// does not leak into later drawing.
			int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
			// Saves the enable flags and the current color, which the glEnable and glColor4f calls
			// below change.
			glPushAttrib(GL_ENABLE_BIT | GL_CURRENT_BIT);
			try {
				// Binding goes through the game's texture manager, so texture is expected to be a
				// resource location such as icons or a skin.
				GameAccessImpl.invoke(bind,
						GameAccessImpl.invoke(getTextureManager, minecraft), texture);
				glEnable(GL_TEXTURE_2D);
				glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				// Quad vertices go counter-clockwise from the top-left; texture coordinates are
				// pixel offsets divided by the atlas size.
				glBegin(GL_QUADS);
				glTexCoord2f(u / atlas, v / atlas);
				glVertex2f(x, y);
				glTexCoord2f(u / atlas, (v + region) / atlas);
				glVertex2f(x, y + size);
				glTexCoord2f((u + region) / atlas, (v + region) / atlas);
				glVertex2f(x + size, y + size);
				glTexCoord2f((u + region) / atlas, v / atlas);
				glVertex2f(x + size, y);
				glEnd();
			} finally {
				// Runs in finally, so the earlier binding and attributes come back even if the
				// bind or the draw throws.
				GameAccessImpl.invoke(bindId, null, previous);
				glPopAttrib();
			}
		}

		public void rect(float x, float y, float width, float height,
				int argb) {
			glPushAttrib(GL_ENABLE_BIT | GL_CURRENT_BIT);
			try {
				glDisable(GL_TEXTURE_2D);
				glDisable(GL_CULL_FACE);
				// Channels are unpacked from ARGB, and each byte cast keeps the low 8 bits; for
				// example 0x80FF0000 gives red 255, green 0, blue 0, alpha 128 (the unsigned shift
				// keeps alpha non-negative).
				glColor4ub((byte) (argb >> 16), (byte) (argb >> 8),
						(byte) argb, (byte) (argb >>> 24));
				glRectf(x, y, x + width, y + height);
			} finally {
				glPopAttrib();
			}
		}

		public float width(String text) {
			// The integer width from the font renderer is widened to float.
			return (Integer) GameAccessImpl.invoke(textWidth,
					GameAccessImpl.get(fontRenderer, minecraft), text);
		}

		/** Draws unshadowed text at rounded coordinates. */
		public void text(String value, float x, float y, int argb) {
			// Coordinates are rounded (10.6 becomes 11) before the int overload casts them back to
			// float.
			names.drawText(GameAccessImpl.get(fontRenderer, minecraft), value,
					Math.round(x), Math.round(y), argb, false);
		}

		public HealthIndicator() throws ReflectiveOperationException {
			livingClass = type(Mappings.GameClass.LIVING_ENTITY);
			mobClass = type(Mappings.GameClass.MOB);
			playerClass = type(Mappings.GameClass.ENTITY_PLAYER);
			entityClass = type(Mappings.GameClass.ENTITY);
			dataWatcher = method(entityClass, Mappings.Member.ENTITY_TRACKER);
			Class<?> watcherClass = type(Mappings.GameClass.WATCHABLE);
			watchedKey = method(watcherClass, Mappings.Member.WATCHED_ID);
			watchedValue = method(watcherClass, Mappings.Member.WATCHED_VALUE);
			getHealth = method(livingClass, Mappings.Member.ENTITY_HEALTH);
			getMaxHealth = method(livingClass, Mappings.Member.ENTITY_MAX_HEALTH);
			getAbsorption = method(livingClass, Mappings.Member.ABSORPTION);
			getName = method(entityClass, Mappings.Member.PLAYER_NAME);
			world = field(minecraftClass, Mappings.Member.WORLD);
			Class<?> worldClass = type(Mappings.GameClass.WORLD);
			scoreboard = method(worldClass, Mappings.Member.WORLD_SCOREBOARD);
			objectiveClass = type(Mappings.GameClass.SCORE_OBJECTIVE);
			scoreboardClass = type(Mappings.GameClass.SCOREBOARD);
			displaySlot = method(scoreboardClass,
					Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
			renderType = method(objectiveClass, Mappings.Member.SCORE_RENDER_TYPE);
			scoreObjectiveName = method(objectiveClass, Mappings.Member.OBJECTIVE_ID);
			scoreObjectiveTitle = method(objectiveClass,
					Mappings.Member.OBJECTIVE_DISPLAY_NAME);
			scoreboardHasScore = method(scoreboardClass,
					Mappings.Member.HAS_SCORE, String.class, objectiveClass);
			getOrCreateScore = method(scoreboardClass,
					Mappings.Member.GET_SCORE, String.class, objectiveClass);
			scoreValue = method(type(Mappings.GameClass.SCORE),
					Mappings.Member.SCORE_POINTS);
			fontRenderer = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
			textWidth = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.STRING_WIDTH, String.class);
			// Looked up with getDeclaredMethod on the render class itself, so inherited methods
			// are not found but non-public ones are; hence setAccessible below.
			livingLabel = type(Mappings.GameClass.RENDER).getDeclaredMethod(
					Mappings.Member.RENDER_LIVING_LABEL.in(mappings), entityClass,
					String.class, double.class, double.class, double.class, int.class);
			worldPlayers = field(worldClass, Mappings.Member.WORLD_PLAYERS);
			teamOf = method(playerClass, Mappings.Member.ENTITY_TEAM);
			distanceTo = method(entityClass,
					Mappings.Member.DISTANCE_SQUARED_TO_ENTITY, entityClass);
			isSpectator = method(playerClass, Mappings.Member.IS_SPECTATOR);
			isInvisible = method(entityClass, Mappings.Member.IS_INVISIBLE);
			getSkinLocation = method(type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER),
					Mappings.Member.SKIN_LOCATION);
			getTextureManager = method(minecraftClass,
					Mappings.Member.GET_TEXTURE_MANAGER);
			Class<?> resourceClass = type(Mappings.GameClass.RESOURCE_LOCATION);
			bind = method(type(Mappings.GameClass.TEXTURE_MANAGER),
					Mappings.Member.BIND_GAME_TEXTURE, resourceClass);
			bindId = method(type(Mappings.GameClass.GL_STATE_MANAGER),
					Mappings.Member.BIND_GL_TEXTURE, int.class);
			// Builds one resource location for the icons sheet, reused by every heart draw.
			icons = resourceClass.getConstructor(String.class)
					.newInstance("textures/gui/icons.png");
			livingLabel.setAccessible(true);
		}

		public void drawEmptyLabel(Object renderer, Object actor, double x,
				double y, double z) {
			// Passes empty label text, with 64 as the final int argument of the label method.
			GameAccessImpl.invoke(livingLabel, renderer, actor, "", x, y, z, 64);
		}

		public boolean player(Object entity) {
			return playerClass.isInstance(entity);
		}

		public boolean mob(Object entity) {
			return mobClass.isInstance(entity);
		}

		/** Visible when a local player exists, the GUI is shown and the entity is not invisible to that player. */
		public boolean visible(Object entity) {
			Object player = GameAccessImpl.get(names.player, minecraft);
			// A hidden GUI or a missing local player hides the indicator; invisibility is tested
			// against the local player.
			return player != null && !names.guiHidden()
				&& !(Boolean) GameAccessImpl.invoke(names.invisible, entity, player);
		}

		/** Records only watched entry 6, the health value; every other entry is ignored. */
		public void metadata(Object tracker, List<?> entries) {
			if (entries == null) return;
			for (Object entry : entries) {
				// Both the key cast and the value check assume the watched-entry accessors return
				// Integer and, for this key, possibly a Float; a value of any other type is
				// dropped.
				if ((Integer) GameAccessImpl.invoke(watchedKey, entry) == 6) {
					Object next = GameAccessImpl.invoke(watchedValue, entry);
					if (next instanceof Float)
						reported.record(GameAccessImpl.get(world, minecraft), tracker,
								(Float) next);
				}
			}
		}

		/** The local player's health is read directly; other entities go through the reported values. */
		public float synced(Object player) {
			// Identity check against the client's player field, so only the exact local instance
			// bypasses reported values.
			if (names.isOwn(player)) return (Float) GameAccessImpl.invoke(getHealth, player);
			// Passes the current world, the entity's tracker object and its current health to
			// ReportedHealth.read.
			return reported.read(GameAccessImpl.get(world, minecraft),
					GameAccessImpl.invoke(dataWatcher, player),
					(Float) GameAccessImpl.invoke(getHealth, player));
		}

		public float maximum(Object player) {
			return (Float) GameAccessImpl.invoke(getMaxHealth, player);
		}

		public float absorption(Object player) {
			return (Float) GameAccessImpl.invoke(getAbsorption, player);
		}

		/** Read a positive health objective score, or NaN when none is found. */
		public float score(Object player) {
			Object level = GameAccessImpl.get(world, minecraft);
			// Non-player entities and a missing world both yield NaN.
			if (level == null || !player(player)) return Float.NaN;
			Object board = GameAccessImpl.invoke(scoreboard, level);
			String name = (String) GameAccessImpl.invoke(getName, player);
			// Visits display slot 2 and then slot 0; the step of 2 skips slot 1, and the loop ends
			// at -2.
			for (int slot = 2; slot >= 0; slot -= 2) {
				Object objective = GameAccessImpl.invoke(displaySlot, board, slot);
				// Empty slots and objectives without a score for this name are skipped.
				if (objective == null || !(Boolean) GameAccessImpl.invoke(scoreboardHasScore,
						board, name, objective)) continue;
				// Render type is matched by enum constant name, so the enum class itself never has
				// to be resolved.
				boolean renderTypeMatches = "HEARTS".equals(
						((Enum<?>) GameAccessImpl.invoke(renderType, objective)).name());
				if (!HealthIndicatorAccess.healthObjective(renderTypeMatches,
						(String) GameAccessImpl.invoke(scoreObjectiveName, objective),
						(String) GameAccessImpl.invoke(scoreObjectiveTitle, objective)))
					continue;
				int value = (Integer) GameAccessImpl.invoke(scoreValue,
						GameAccessImpl.invoke(getOrCreateScore, board, name, objective));
				// The first positive score wins; zero or negative values fall through to the next
				// slot and finally to NaN.
				if (value > 0) return value;
			}
			return Float.NaN;
		}

		public void draw(HealthIndicatorAccess.Label label, int textY,
				HealthDisplay.Animation animation) {
			glPushMatrix();
			try {
				// Origin moves to two units above textY before scaling, so the offsets below are
				// in scaled units.
				glTranslatef(0.0F, textY - 2, 0.0F);
				glScalef(label.scale, label.scale, 1.0F);
				// Centered horizontally, drawn upward from the translated origin.
				HealthDisplay.draw(label, this,
						-HealthDisplay.width(label, this) / 2.0F,
						-HealthDisplay.height(label), animation);
			} finally {
				// Pops the matrix pushed above, even when drawing throws.
				glPopMatrix();
				// Leave the GL color neutral for whatever is drawn next.
				glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			}
		}
	}

	/** Player label access. */
	public final class Nametag {
		private final Field player;
		private final Method invisible;
		private final Field settings, thirdPerson, hideGui,
				passenger, vehicle;
		private final Method entityDisplayName, componentText,
				drawString;
		public Nametag() throws ReflectiveOperationException {
			player = field(minecraftClass, Mappings.Member.PLAYER);
			settings = field(minecraftClass, Mappings.Member.SETTINGS);
			thirdPerson = field(type(Mappings.GameClass.SETTINGS),
					Mappings.Member.THIRD_PERSON);
			hideGui = field(type(Mappings.GameClass.SETTINGS),
					Mappings.Member.HIDE_GUI);
			passenger = field(type(Mappings.GameClass.ENTITY),
					Mappings.Member.RIDDEN_BY);
			vehicle = field(type(Mappings.GameClass.ENTITY),
					Mappings.Member.RIDING);
			invisible = method(type(Mappings.GameClass.ENTITY),
					Mappings.Member.IS_INVISIBLE_TO, type(Mappings.GameClass.ENTITY_PLAYER));
			entityDisplayName = method(type(Mappings.GameClass.ENTITY),
					Mappings.Member.DISPLAY_NAME);
			componentText = method(type(Mappings.GameClass.CHAT_COMPONENT),
					Mappings.Member.FORMATTED_TEXT);
			drawString = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG, String.class,
					float.class, float.class, int.class, boolean.class);
		}

		public boolean isOwn(Object entity) {
			// A null entity is never treated as the local player.
			return entity != null && entity == GameAccessImpl.get(player, minecraft);
		}

		public boolean guiHidden() {
			// Reads the hide-GUI flag from the current settings object on every call.
			return (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft));
		}

		/** Own label needs a third-person view, a shown GUI, no vehicle and visibility to oneself. */
		public boolean canShowOwn(Object entity) {
			// A third-person value of 0 blocks the own label; riding a vehicle or being invisible
			// to oneself also blocks it.
			return (Integer) GameAccessImpl.get(thirdPerson,
					GameAccessImpl.get(settings, minecraft)) != 0
				&& !guiHidden() && GameAccessImpl.get(vehicle, entity) == null
				&& !(Boolean) GameAccessImpl.invoke(invisible, entity, entity);
		}

		public boolean hasPassenger(Object entity) {
			// A non-null rider field means something is riding the entity.
			return GameAccessImpl.get(passenger, entity) != null;
		}

		/** Match only Minecraft's exact name and the decoration Tier Tagger itself composed. */
		public boolean isDisplayName(Object entity, String text) {
			String game = (String) GameAccessImpl.invoke(componentText,
					GameAccessImpl.invoke(entityDisplayName, entity));
			// Compares against the formatted text of the entity's display name component.
			return text.equals(game) || TierTaggerModule.isDecoratedName(text, game);
		}

		public void drawText(Object fontRenderer, String text, int x, int y,
				int color, boolean shadow) {
			// Int coordinates are widened to float to match the resolved float-based draw method.
			GameAccessImpl.invoke(drawString, fontRenderer, text, (float) x, (float) y,
					color, shadow);
		}
	}

	/**
	 * Expects three fields holding Double values, in x, y, z order, read from the same object.
	 */
	private static Vec vector(Field[] f, Object o) {
		return new Vec((Double) GameAccessImpl.get(f[0], o),
				(Double) GameAccessImpl.get(f[1], o), (Double) GameAccessImpl.get(f[2], o));
	}

	/** World access for Motion Blur. */
	public final class MotionBlur {
		private final Field world;
		public MotionBlur() throws ReflectiveOperationException {
			world = field(minecraftClass, Mappings.Member.WORLD);
		}

		public Object world() {
			// May be null when the client has no world loaded.
			return GameAccessImpl.get(world, minecraft);
		}
	}

	/** The client GUI families Menu Blur distinguishes. */
	public enum MenuScreen { INVENTORY, CHAT, PAUSE, CONTAINER, OTHER }

	/** Current screen access and classification for Menu Blur. */
	public final class MenuBlur {
		private final Field currentScreen;
		private final Class<?> inventory, creativeInventory, chat, pause,
				container;

		public MenuBlur() throws ReflectiveOperationException {
			currentScreen = field(minecraftClass, Mappings.Member.CURRENT_SCREEN);
			inventory = type(Mappings.GameClass.GUI_INVENTORY);
			creativeInventory = type(Mappings.GameClass.GUI_CONTAINER_CREATIVE);
			chat = type(Mappings.GameClass.GUI_CHAT);
			pause = type(Mappings.GameClass.GUI_INGAME_MENU);
			container = type(Mappings.GameClass.GUI_CONTAINER);
		}

		public Object screen() {
			// Returns the open screen object, which is null when no screen is open.
			return GameAccessImpl.get(currentScreen, minecraft);
		}

		public MenuScreen kind(Object screen) {
			// Inventory classes are checked before the container test, so a screen matching both
			// is reported as INVENTORY; a null screen matches nothing and gives OTHER.
			if (inventory.isInstance(screen)
					|| creativeInventory.isInstance(screen))
				return MenuScreen.INVENTORY;
			if (chat.isInstance(screen)) return MenuScreen.CHAT;
			if (pause.isInstance(screen)) return MenuScreen.PAUSE;
			return container.isInstance(screen) ? MenuScreen.CONTAINER
					: MenuScreen.OTHER;
		}
	}

/*
 * Gives typed, reflective access to game rendering state. Each inner class resolves its game
 * classes, fields and methods once, in its constructor, through `Mappings` and the
 * `type`/`field`/`method` helpers. Its accessors then read or call those handles through
 * `GameAccessImpl.get`/`invoke`, mostly on the shared `minecraft` instance. The inner classes are
 * non-static, so each one reads the enclosing instance's `minecraftClass`, `mappings` and
 * `minecraft`. A constructor throws `ReflectiveOperationException` when a member cannot be
 * resolved, so callers build an accessor once and reuse it. `WardrobeSkin` owns a `ThreeDSkins`
 * for player and texture lookups, and `fog()` passes the same three values on to `FogAccess`.
 */

    /**
     * Reads the local player's health for the damage tint.
     */
    public final class DamageTint {
        private final Field player;
        private final Field settings;
        private final Field hideGui;
        private final Method health;
        private final Method maxHealth;
        private final Method spectator;

        public DamageTint() throws ReflectiveOperationException {
            // Every handle is resolved here, before any accessor runs, so a missing mapping fails
            // construction instead of failing later during rendering.
            player = field(minecraftClass, Mappings.Member.PLAYER);
            settings = field(minecraftClass, Mappings.Member.SETTINGS);
            hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
            health = method(type(Mappings.GameClass.LIVING_ENTITY), Mappings.Member.ENTITY_HEALTH);
            maxHealth = method(type(Mappings.GameClass.LIVING_ENTITY), Mappings.Member.ENTITY_MAX_HEALTH);
            spectator = method(type(Mappings.GameClass.ENTITY_PLAYER), Mappings.Member.IS_SPECTATOR);
        }

        /**
         * Returns NaN when there is no player, the GUI is hidden, the player is a
         * spectator or the maximum health is not positive.
         */
        public float healthFraction() {
            // The checks short-circuit in order: the settings and spectator reads only happen once
            // a player exists, and the spectator method is only invoked on a non-null player.
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            if (localPlayer == null
                    || (boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft))
                    || (boolean) GameAccessImpl.invoke(spectator, localPlayer)) {
                return Float.NaN;
            }
            // Dividing only when the maximum is positive avoids an infinite or NaN ratio; for
            // example, health 10 and maximum 20 give 0.5, while a maximum of 0 gives NaN.
            float maximum = (float) GameAccessImpl.invoke(maxHealth, localPlayer);
            return maximum > 0.0F ? (float) GameAccessImpl.invoke(health, localPlayer) / maximum : Float.NaN;
        }
    }

    /**
     * Reads item entity state and ground transforms of baked models for item physics.
     */
    public final class ItemPhysics {
        private final Field grounded;
        private final Field hover;
        private final Method age;
        private final Method gui3d;
        private final Method cameraTransforms;
        private final Field ground;
        private final Field scale;
        private final Field translation;
        private final Field vectorY;
        private final Field vectorZ;

        public ItemPhysics() throws ReflectiveOperationException {
            grounded = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ON_GROUND);
            hover = field(type(Mappings.GameClass.ITEM_ENTITY), Mappings.Member.HOVER_START);
            age = method(type(Mappings.GameClass.ITEM_ENTITY), Mappings.Member.ITEM_AGE);
            gui3d = method(type(Mappings.GameClass.BAKED_MODEL), Mappings.Member.IS_GUI_3D);
            cameraTransforms = method(type(Mappings.GameClass.BAKED_MODEL), Mappings.Member.GET_ITEM_CAMERA_TRANSFORMS);
            ground = field(type(Mappings.GameClass.ITEM_CAMERA_TRANSFORMS), Mappings.Member.GROUND_TRANSFORM);
            scale = field(type(Mappings.GameClass.ITEM_TRANSFORM), Mappings.Member.ITEM_TRANSFORM_SCALE);
            translation = field(type(Mappings.GameClass.ITEM_TRANSFORM), Mappings.Member.ITEM_TRANSFORM_TRANSLATION);
            // `getField` finds public fields only, and these are taken from the type of the scale
            // field. `groundDepthTranslation` reads `vectorZ` from the translation value too, so
            // that value must be an instance of the same vector type.
            vectorY = scale.getType().getField("y");
            vectorZ = scale.getType().getField("z");
        }

        public boolean grounded(Object entity) {
            return (boolean) GameAccessImpl.get(grounded, entity);
        }

        public float hoverStart(Object entity) {
            return (float) GameAccessImpl.get(hover, entity);
        }

        public int age(Object entity) {
            return (int) GameAccessImpl.invoke(age, entity);
        }

        public boolean isGui3d(Object model) {
            return (boolean) GameAccessImpl.invoke(gui3d, model);
        }

        public Object groundTransform(Object model) {
            // Two reads are made: first the model's camera-transforms object, then its ground
            // transform field; a null transforms object is passed straight to the field read.
            return GameAccessImpl.get(ground, GameAccessImpl.invoke(cameraTransforms, model));
        }

        public float groundScale(Object transform, boolean depth) {
            // `depth` picks the component: for a scale vector of (0.5, 0.25, 0.75), true returns
            // 0.75 (z) and false returns 0.25 (y).
            return (float) GameAccessImpl.get(depth ? vectorZ : vectorY, GameAccessImpl.get(scale, transform));
        }

        public float groundDepthTranslation(Object transform) {
            return (float) GameAccessImpl.get(vectorZ, GameAccessImpl.get(translation, transform));
        }
    }

    /**
     * Supplies the local player's skin as a preview skin.
     */
    public final class WardrobeSkin implements PreviewSkin.Source {
        /**
         * This field initializer runs the `ThreeDSkins` constructor, so any member that fails to
         * resolve there also makes this constructor throw.
         */
        private final ThreeDSkins skins = new ThreeDSkins();
        private final Method skin;
        private final Method model;
        private final Method resources;
        private final Method resource;
        private final Method stream;
        private final Class<?> dynamic;
        private final Method pixels;
        private final Field width;
        private final Field height;
        /**
         * `revision` is the identity key of the cache: the downloaded image when one exists,
         * otherwise the texture object. It is compared with `==`, so an equal but distinct object
         * still counts as a change.
         */
        private Object revision;
        private boolean cachedSlim;
        private PreviewSkin cached;

        public WardrobeSkin() throws ReflectiveOperationException {
            Class<?> player = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);
            skin = method(player, Mappings.Member.SKIN_LOCATION);
            model = method(player, Mappings.Member.PLAYER_SKIN_TYPE);
            resources = method(minecraftClass, Mappings.Member.GET_RESOURCE_MANAGER);
            resource = method(type(Mappings.GameClass.RESOURCE_MANAGER), Mappings.Member.GET_RESOURCE,
                    type(Mappings.GameClass.RESOURCE_LOCATION));
            stream = method(type(Mappings.GameClass.RESOURCE), Mappings.Member.RESOURCE_STREAM);
            dynamic = type(Mappings.GameClass.DYNAMIC_TEXTURE);
            pixels = method(dynamic, Mappings.Member.DYNAMIC_PIXELS);
            width = field(dynamic, Mappings.Member.DYNAMIC_WIDTH);
            height = field(dynamic, Mappings.Member.DYNAMIC_HEIGHT);
        }

        /**
         * Takes the skin image from the downloaded texture, else from a dynamic
         * texture's pixels, else from the skin resource. Only 64x32 and 64x64
         * skins are accepted; the result is cached until the texture or the
         * model type changes.
         */
        @Override
        public PreviewSkin get() {
            try {
                Object self = skins.localPlayer();
                if (self == null) return null;
                Object tex = skins.skinTexture(self);
                if (tex == null) return null;
                BufferedImage image = skins.downloadedImage(tex);
                Object current = image == null ? tex : image;
                // Any model type other than the exact string "slim", null included, is treated as
                // the wide arm model.
                boolean slim = "slim".equals(GameAccessImpl.invoke(model, self));
                // On the first call `revision` is null while `current` is not, so the lookup
                // always falls through and builds the skin.
                if (current == revision && slim == cachedSlim) return cached;
                // The dynamic texture is only used when no downloaded image exists. Its size is
                // checked before its pixel array is copied, so a wrongly sized texture is never
                // read.
                if (image == null && dynamic.isInstance(tex)) {
                    int w = (int) GameAccessImpl.get(width, tex), h = (int) GameAccessImpl.get(height, tex);
                    // A 64x32 or 64x64 texture passes this check; a 128x128 texture returns null
                    // without touching the cache.
                    if (w != 64 || (h != 32 && h != 64)) return null;
                    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    // The pixel array is copied row by row into the ARGB image, starting at offset
                    // 0 with a row stride of `w`.
                    image.setRGB(0, 0, w, h, (int[]) GameAccessImpl.invoke(pixels, tex), 0, w);
                }
                if (image == null) {
                    // As a last resort, the skin location is opened through the resource manager.
                    // The try-with-resources block closes the stream even if decoding fails, and
                    // `ImageIO.read` returns null when no reader accepts the data.
                    Object entry = GameAccessImpl.invoke(resource, GameAccessImpl.invoke(resources, minecraft),
                            GameAccessImpl.invoke(skin, self));
                    try (InputStream in = (InputStream) GameAccessImpl.invoke(stream, entry)) {
                        image = ImageIO.read(in);
                    }
                }
                // This size check also covers downloaded and resource images. A rejection leaves
                // the previous cache in place, so the next call tries again.
                if (image == null || image.getWidth() != 64
                        || (image.getHeight() != 32 && image.getHeight() != 64)) return null;
                // The cache key and slim flag are only updated after a valid skin exists, so a
                // failed attempt never marks a texture as handled.
                cached = new PreviewSkin(image, slim);
                revision = current;
                cachedSlim = slim;
                return cached;
            } catch (Exception | LinkageError unavailable) {
                return null;
            }
        }

        @Override
        public void clear() {
            // Clearing `revision` is enough to force a rebuild, because a null key never matches a
            // non-null `current`; `cachedSlim` is left as it is.
            revision = null;
            cached = null;
        }
    }

    /**
     * Reflective access for rendering 3D player skins.
     */
    public final class ThreeDSkins {
        private final Class<?> modelPlayer;
        private final Class<?> clientPlayer;
        private final Class<?> abstractTexture;
        private final Class<?> downloadTexture;
        private final Class<?> entity;
        private final Class<?> part;
        private final Field player;
        private final Method viewer;
        private final Method distance;
        private final Method skin;
        private final Method textures;
        private final Method texture;
        private final Field textureId;
        private final Field uploaded;
        private final Field image;
        private final Field slim;
        private final Field hidden;
        private final Field visible;
        private final Field children;
        /**
         * Each array holds the x, y and z members at indices 0, 1 and 2, in the order they are
         * passed to `fields`.
         */
        private final Field[] offset;
        private final Field[] pivot;
        private final Field[] rotation;

        public ThreeDSkins() throws ReflectiveOperationException {
            modelPlayer = type(Mappings.GameClass.MODEL_PLAYER);
            clientPlayer = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);
            abstractTexture = type(Mappings.GameClass.ABSTRACT_TEXTURE);
            downloadTexture = type(Mappings.GameClass.DOWNLOAD_TEXTURE);
            entity = type(Mappings.GameClass.ENTITY);
            part = type(Mappings.GameClass.MODEL_RENDERER);
            player = field(minecraftClass, Mappings.Member.PLAYER);
            viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
            // The distance method is resolved with an entity parameter and is called on the
            // target, with the camera entity as the argument.
            distance = method(entity, Mappings.Member.DISTANCE_SQUARED_TO_ENTITY, entity);
            skin = method(clientPlayer, Mappings.Member.SKIN_LOCATION);
            textures = method(minecraftClass, Mappings.Member.GET_TEXTURE_MANAGER);
            texture = method(type(Mappings.GameClass.TEXTURE_MANAGER), Mappings.Member.GET_TEXTURE,
                    type(Mappings.GameClass.RESOURCE_LOCATION));
            textureId = field(abstractTexture, Mappings.Member.GL_TEXTURE_ID);
            uploaded = field(downloadTexture, Mappings.Member.DOWNLOAD_TEXTURE_UPLOADED);
            image = field(downloadTexture, Mappings.Member.DOWNLOAD_TEXTURE_IMAGE);
            slim = field(modelPlayer, Mappings.Member.MODEL_SLIM_ARMS);
            hidden = field(part, Mappings.Member.MODEL_PART_HIDDEN);
            visible = field(part, Mappings.Member.MODEL_PART_VISIBLE);
            children = field(part, Mappings.Member.MODEL_PART_CHILDREN);
            offset = fields(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_OFFSET_X,
                    Mappings.Member.MODEL_OFFSET_Y, Mappings.Member.MODEL_OFFSET_Z);
            pivot = fields(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_PIVOT_X,
                    Mappings.Member.MODEL_PIVOT_Y, Mappings.Member.MODEL_PIVOT_Z);
            rotation = fields(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_ROTATION_X,
                    Mappings.Member.MODEL_ROTATION_Y, Mappings.Member.MODEL_ROTATION_Z);
        }

        public boolean isPlayerModel(Object model) { return modelPlayer.isInstance(model); }

        public boolean isPlayer(Object candidate) { return clientPlayer.isInstance(candidate); }

        public Object localPlayer() { return GameAccessImpl.get(player, minecraft); }

        public double distanceSquared(Object target) {
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            // With no view entity, positive infinity makes every distance-threshold comparison
            // treat the target as out of range.
            return camera == null ? Double.POSITIVE_INFINITY
                    : (double) GameAccessImpl.invoke(distance, target, camera);
        }

        public boolean drawable(Object renderer) {
            // Only parts that are visible, not hidden, and have no children count as drawable; a
            // null child list counts as having no children.
            if ((boolean) GameAccessImpl.get(hidden, renderer) || !(boolean) GameAccessImpl.get(visible, renderer)) return false;
            List<?> childModels = (List<?>) GameAccessImpl.get(children, renderer);
            return childModels == null || childModels.isEmpty();
        }

        public boolean slim(Object model) { return (boolean) GameAccessImpl.get(slim, model); }

        public Object skinTexture(Object target) {
            return GameAccessImpl.invoke(texture, GameAccessImpl.invoke(textures, minecraft),
                    GameAccessImpl.invoke(skin, target));
        }

        /** Returns -1 for textures that are not abstract textures and for
         * download textures that have not been uploaded yet. */
        public int textureId(Object skinTexture) {
            // Both conditions are checked before the ID field is read, so the ID is never read
            // from a non-abstract texture or from a download texture that is not yet uploaded.
            if (!abstractTexture.isInstance(skinTexture)
                    || (downloadTexture.isInstance(skinTexture) && !(boolean) GameAccessImpl.get(uploaded, skinTexture))) return -1;
            return (int) GameAccessImpl.get(textureId, skinTexture);
        }

        /** Returns the image of a download texture, or null for other textures. */
        public BufferedImage downloadedImage(Object skinTexture) {
            return downloadTexture.isInstance(skinTexture) ? (BufferedImage) GameAccessImpl.get(image, skinTexture) : null;
        }

        /** Translates by the part's offset and scaled pivot, then rotates about Z, Y and X. */
        public void applyPartTransform(Object renderer, float scale) {
            // Each axis is the offset plus the pivot times `scale`; for example, offset 0, pivot 5
            // and scale 0.0625 give a translation of 0.3125.
            float x = (float) GameAccessImpl.get(offset[0], renderer) + scale * (float) GameAccessImpl.get(pivot[0], renderer);
            float y = (float) GameAccessImpl.get(offset[1], renderer) + scale * (float) GameAccessImpl.get(pivot[1], renderer);
            float z = (float) GameAccessImpl.get(offset[2], renderer) + scale * (float) GameAccessImpl.get(pivot[2], renderer);
            GL11.glTranslatef(x, y, z);
            // Counting down from axis 2 applies Z, then Y, then X. Zero angles are skipped, and
            // radians are converted to the degrees `glRotatef` expects, so π/2 becomes 90.
            for (int axis = 2; axis >= 0; axis--) {
                float radians = (float) GameAccessImpl.get(rotation[axis], renderer);
                if (radians != 0.0F) {
                    GL11.glRotatef(radians * (180.0F / (float) Math.PI),
                            axis == 0 ? 1.0F : 0.0F, axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                }
            }
        }
    }

    /**
     * Reflective access for rendering dropped items as 2D.
     */
    public final class TwoDItems {
        private final Class<?> entityType;
        private final Class<?> stackType;
        private final Class<?> modelType;
        private final Class<?> quadType;
        private final Class<?> spriteType;
        /**
         * The south facing constant serves both as the face argument of `frontQuads` and as the
         * reference that `facesFront` compares against with `==`.
         */
        private final Object south;
        private final Method age;
        private final Field hover;
        private final Method entityStack;
        private final Method stackItem;
        private final Method itemColor;
        private final Method generalQuads;
        private final Method faceQuads;
        private final Method particleTexture;
        private final Method vertexData;
        private final Method tintIndex;
        private final Method face;
        private final Method minU;
        private final Method maxU;
        private final Method minV;
        private final Method maxV;

        public TwoDItems() throws ReflectiveOperationException {
            entityType = type(Mappings.GameClass.ITEM_ENTITY);
            stackType = type(Mappings.GameClass.ITEM_STACK);
            modelType = type(Mappings.GameClass.BAKED_MODEL);
            quadType = type(Mappings.GameClass.BAKED_QUAD);
            spriteType = type(Mappings.GameClass.TEXTURE_ATLAS_SPRITE);
            south = constant(Mappings.GameClass.FACING, Mappings.Member.SOUTH);
            age = method(entityType, Mappings.Member.ITEM_AGE);
            hover = field(entityType, Mappings.Member.HOVER_START);
            entityStack = method(entityType, Mappings.Member.GET_ENTITY_ITEM);
            stackItem = method(stackType, Mappings.Member.GET_ITEM);
            itemColor = method(type(Mappings.GameClass.ITEM), Mappings.Member.ITEM_STACK_COLOR, stackType, int.class);
            generalQuads = method(modelType, Mappings.Member.GENERAL_QUADS);
            faceQuads = method(modelType, Mappings.Member.FACE_QUADS, type(Mappings.GameClass.FACING));
            particleTexture = method(modelType, Mappings.Member.PARTICLE_TEXTURE);
            vertexData = method(quadType, Mappings.Member.QUAD_VERTEX_DATA);
            tintIndex = method(quadType, Mappings.Member.QUAD_TINT_INDEX);
            face = method(quadType, Mappings.Member.QUAD_FACE);
            minU = method(spriteType, Mappings.Member.SPRITE_MIN_U);
            maxU = method(spriteType, Mappings.Member.SPRITE_MAX_U);
            minV = method(spriteType, Mappings.Member.SPRITE_MIN_V);
            maxV = method(spriteType, Mappings.Member.SPRITE_MAX_V);
        }

        public int age(Object entity) { return (int) GameAccessImpl.invoke(age, entity); }
        public float hoverStart(Object entity) { return (float) GameAccessImpl.get(hover, entity); }
        public Object stack(Object entity) { return GameAccessImpl.invoke(entityStack, entity); }
        /**
         * A null stack gives a null item, without calling into the game.
         */
        public Object item(Object stack) { return stack == null ? null : GameAccessImpl.invoke(stackItem, stack); }
        public List<?> generalQuads(Object model) { return (List<?>) GameAccessImpl.invoke(generalQuads, model); }
        public List<?> frontQuads(Object model) { return (List<?>) GameAccessImpl.invoke(faceQuads, model, south); }
        public boolean facesFront(Object quad) { return GameAccessImpl.invoke(face, quad) == south; }
        public int[] vertexData(Object quad) { return (int[]) GameAccessImpl.invoke(vertexData, quad); }

        public int color(Object quad, Object item, Object stack) {
            int tint = (int) GameAccessImpl.invoke(tintIndex, quad);
            // A negative tint index means the quad is untinted and returns plain white 0xFFFFFF;
            // for example, tint -1 gives 0xFFFFFF, while tint 0 asks the item for its color for
            // that stack.
            return tint < 0 ? 0xFFFFFF : (int) GameAccessImpl.invoke(itemColor, item, stack, tint);
        }

        public float[] particleUv(Object model) {
            Object sprite = GameAccessImpl.invoke(particleTexture, model);
            // The array order is minU, maxU, minV, maxV. A model without a particle sprite gives
            // null instead of an array.
            return sprite == null ? null : new float[] {
                    (float) GameAccessImpl.invoke(minU, sprite), (float) GameAccessImpl.invoke(maxU, sprite),
                    (float) GameAccessImpl.invoke(minV, sprite), (float) GameAccessImpl.invoke(maxV, sprite)
            };
        }
    }

    /**
     * Reads category volumes and reapplies the sound manager's normalized volume
     * to playing sounds.
     */
    public final class SoundChanger implements SoundChangerModule.VolumeAccess {
        private final Class<?> managerType;
        private final Class<?> soundType;
        private final Class<?> categoryType;
        private final Field soundSystem;
        private final Field channels;
        private final Field entries;
        private final Method location;
        private final Method normalizedVolume;
        private final Method categoryVolume;
        private final Method setVolume;

        public SoundChanger() throws ReflectiveOperationException {
            managerType = type(Mappings.GameClass.SOUND_MANAGER);
            soundType = type(Mappings.GameClass.SOUND);
            categoryType = type(Mappings.GameClass.SOUND_CATEGORY);
            soundSystem = field(managerType, Mappings.Member.SOUND_SYSTEM);
            channels = field(managerType, Mappings.Member.SOUND_CHANNELS);
            entries = field(managerType, Mappings.Member.PLAYING_SOUND_ENTRIES);
            location = method(soundType, Mappings.Member.SOUND_LOCATION);
            // Both manager methods are looked up by their mapped names with `getDeclaredMethod`,
            // which does not search superclasses. They are made accessible below, so non-public
            // declarations can be invoked.
            normalizedVolume = managerType.getDeclaredMethod(Mappings.Member.NORMALIZED_SOUND_VOLUME.in(mappings),
                    soundType, type(Mappings.GameClass.SOUND_POOL_ENTRY), categoryType);
            categoryVolume = managerType.getDeclaredMethod(
                    Mappings.Member.GET_SOUND_CATEGORY_VOLUME.in(mappings), categoryType);
            // `setVolume` is looked up as a public method on the declared type of the sound-system
            // field. It takes (String, float), so the channel values passed as its first argument
            // must be strings.
            setVolume = soundSystem.getType().getMethod("setVolume", String.class, float.class);
            normalizedVolume.setAccessible(true);
            categoryVolume.setAccessible(true);
        }

        public String soundEvent(Object sound) {
            Object event = GameAccessImpl.invoke(location, sound);
            // A sound without a location gives null rather than failing on `toString`.
            return event == null ? null : event.toString();
        }

        public float categoryVolume(Object manager, Object category) {
            return (float) GameAccessImpl.invoke(categoryVolume, manager, category);
        }

        /**
         * Sets each given sound that still has an active channel and entry back
         * to the volume the manager computes for it.
         */
        public void restoreVolumes(Object manager, Map<Object, Object> categories) {
            Object system = GameAccessImpl.get(soundSystem, manager);
            // Without a sound system there are no channels to update, so nothing is changed.
            if (system == null) return;
            Map<?, ?> activeChannels = (Map<?, ?>) GameAccessImpl.get(channels, manager);
            Map<?, ?> activeEntries = (Map<?, ?>) GameAccessImpl.get(entries, manager);
            // Only the given sounds are visited; a sound that has lost either its channel or its
            // playing entry is skipped. Each volume is recomputed by the manager from the sound,
            // its entry and its mapped category.
            categories.forEach((sound, category) -> {
                Object channel = activeChannels.get(sound);
                Object entry = activeEntries.get(sound);
                if (channel != null && entry != null) {
                    GameAccessImpl.invoke(setVolume, system, channel,
                            GameAccessImpl.invoke(normalizedVolume, manager, sound, entry, category));
                }
            });
        }
    }

    public FogAccess fog() throws ReflectiveOperationException {
        // A new `FogAccess` is built on every call and resolves its own members, so this can throw
        // just as the inner constructors can.
        return new FogAccess(minecraftClass, mappings, minecraft);
    }

/*
 * Lets feature code read from the running game through reflection: its screens, inventory,
 * entities and resource packs. Each nested class resolves the game classes, fields and methods it
 * needs through the mappings when it is constructed, using the outer instance's game class and
 * game object. A required member that cannot be resolved makes construction fail with a reflective
 * exception. Optional members are stored as null and checked before each use. The public methods
 * then read fields or invoke methods on the shared game object or on objects passed in, and return
 * plain values or game objects meant to be passed back into the same class.
 */

/**
 * Holds the game class, the mappings and the game instance that every nested accessor reads. The
 * accessors are inner classes, so each one can only be created from an existing instance.
 */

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

/*
 * Reaches game rendering and world state through reflection, for a look-at overlay, the F3 text,
 * screenshot messages and chat text. Each nested class resolves its game classes, fields and
 * methods once, while it is constructed. After that, every read goes through GameAccessImpl.get
 * and every call through GameAccessImpl.invoke. All of them share the outer minecraftClass and
 * minecraft instance. For the overlay, target() picks a BlockTarget or EntityTarget from the
 * current crosshair hit, its name() and icon() describe it, and drawIcon renders the icon object
 * at a screen position.
 */

/**
 * The nested classes are inner, not static, so they can only be created through a RenderAccess
 * instance, and they reuse its minecraft object and its type/method/field/constant helpers.
 */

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

/*
 * Gives typed access to the game's chat overlay, GUI scaling and player view through reflection,
 * resolving each class and member name through the Mappings instance against the Minecraft class's
 * own class loader. The three inner classes are non-static, so they read the outer instance's
 * minecraftClass, mappings and minecraft object, and their field initializers look up every member
 * once at construction. Vec and Box are immutable value types, and the two consumer interfaces
 * take them as callback arguments. Callers get raw game objects back and must pass them to the
 * matching accessor.
 */

  /**
   * Each handle is resolved when a Chat is constructed, so one wrong mapping makes the whole
   * constructor throw.
   */
  public final class Chat {
    private final Class<?> gui = type(Mappings.GameClass.GUI_NEW_CHAT);
    private final Class<?> line = type(Mappings.GameClass.CHAT_LINE);
    private final Class<?> component = type(Mappings.GameClass.CHAT_COMPONENT);
    private final Constructor<?> newGui = gui.getConstructor(minecraftClass);
    private final Constructor<?> newLine = line.getConstructor(int.class, component, int.class);
    private final Constructor<?> newText =
        type(Mappings.GameClass.CHAT_TEXT).getConstructor(String.class);
    private final Field hud = field(minecraftClass, Mappings.Member.INGAME_GUI);
    private final Field font = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
    private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
    private final Field colours = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.CHAT_COLOURS);
    private final Field messages = field(gui, Mappings.Member.CHAT_MESSAGES);
    private final Field drawn = field(gui, Mappings.Member.CHAT_DRAWN_LINES);
    private final Field position = field(gui, Mappings.Member.CHAT_SCROLL_POSITION);
    private final Field scrolled = field(gui, Mappings.Member.CHAT_SCROLLED);
    private final Method hudChat = method(type(Mappings.GameClass.HUD), Mappings.Member.HUD_CHAT);
    private final Method scroll = method(gui, Mappings.Member.CHAT_SCROLL, int.class);
    private final Method width = method(gui, Mappings.Member.CHAT_WIDTH);
    private final Method scale = method(gui, Mappings.Member.CHAT_SCALE);
    private final Method lineCount = method(gui, Mappings.Member.CHAT_LINE_COUNT);
    private final Method content = method(line, Mappings.Member.CHAT_LINE_CONTENT);
    private final Method tick = method(line, Mappings.Member.CHAT_LINE_TICK);
    private final Method id = method(line, Mappings.Member.CHAT_LINE_ID);
    private final Method append =
        method(component, Mappings.Member.CHAT_APPEND, component);
    private final Method copy = method(component, Mappings.Member.CHAT_COPY);
    private final Method plain = method(component, Mappings.Member.CHAT_PLAIN_TEXT);
    private final Method split = method(
        type(Mappings.GameClass.CHAT_SPLITTER),
        Mappings.Member.CHAT_WRAP,
        component,
        int.class,
        type(Mappings.GameClass.FONT_RENDERER),
        boolean.class,
        boolean.class);

    /**
     * The explicit throws clause is needed because the field initializers throw checked reflective
     * exceptions, and Java makes every constructor declare them.
     */
    public Chat() throws ReflectiveOperationException {

    }

    /**
     * Identity comparison: true only for the exact chat object held by the current HUD, and false
     * while the HUD field is null.
     */
    public boolean isGameChat(Object chat) {
      Object overlay = GameAccessImpl.get(hud, minecraft);
      return overlay != null && GameAccessImpl.invoke(hudChat, overlay) == chat;
    }

    /**
     * Builds a separate chat GUI bound to the same game instance; it does not replace the HUD's
     * chat.
     */
    public Object newView() {
      return construct(newGui, minecraft);
    }

    public List<?> messages(Object chat) {
      return (List<?>) GameAccessImpl.get(messages, chat);
    }

    /**
     * Returns an empty immutable list instead of failing when no HUD exists yet.
     */
    public List<?> gameMessages() {
      Object overlay = GameAccessImpl.get(hud, minecraft);
      return overlay == null ? Collections.emptyList() : messages(GameAccessImpl.invoke(hudChat, overlay));
    }

    public List<Object> drawn(Object chat) {
      return (List<Object>) GameAccessImpl.get(drawn, chat);
    }

    public int position(Object chat) {
      return (int) GameAccessImpl.get(position, chat);
    }

    /**
     * Keeps the scroll offset within 0 to drawn lines minus visible lines: with 30 drawn and 20
     * visible, 15 becomes 10 and -3 becomes 0. With fewer drawn lines than visible ones, max is
     * negative and the result is 0.
     */
    public void position(Object chat, int value) {
      int max = drawn(chat).size() - (int) GameAccessImpl.invoke(lineCount, chat);
      int clamped = Math.max(0, Math.min(max, value));
      set(position, chat, clamped);
      // At the bottom, the scrolled flag is cleared so the game treats the view as unscrolled.
      if (clamped == 0) {
        set(scrolled, chat, false);
      }
    }

    public void scroll(Object chat, int amount) {
      GameAccessImpl.invoke(scroll, chat, amount);
    }

    /**
     * Sets the flag only when the view is actually scrolled up, the opposite of the clearing done
     * by position(Object, int).
     */
    public void markScrolled(Object chat) {
      if (position(chat) > 0) {
        set(scrolled, chat, true);
      }
    }

    public int width(Object chat) {
      return (int) GameAccessImpl.invoke(width, chat);
    }

    public float scale(Object chat) {
      return (float) GameAccessImpl.invoke(scale, chat);
    }

    public Object font() {
      return GameAccessImpl.get(font, minecraft);
    }

    /**
     * Reads the chat colour option through the settings object held by the game instance.
     */
    public boolean colours() {
      return (boolean) GameAccessImpl.get(colours, GameAccessImpl.get(settings, minecraft));
    }

    public Object content(Object line) {
      return GameAccessImpl.invoke(content, line);
    }

    public int id(Object line) {
      return (int) GameAccessImpl.invoke(id, line);
    }

    public String plain(Object text) {
      return (String) GameAccessImpl.invoke(plain, text);
    }

    /**
     * Wraps one stored chat line to the given pixel width and appends the resulting lines to
     * output, each with the source line's tick and id.
     */
    public void wrap(List<Object> output, Object source, int width, String prefix, String suffix) {
      Object message = content(source);
      // Decoration is built only when at least one of prefix and suffix is non-empty. A root text
      // is made from the prefix, even an empty one, and the result of copy on the message is
      // appended rather than the message itself.
      if (!prefix.isEmpty() || !suffix.isEmpty()) {
        Object root = construct(newText, prefix);
        GameAccessImpl.invoke(append, root, GameAccessImpl.invoke(copy, message));
        if (!suffix.isEmpty()) {
          GameAccessImpl.invoke(append, root, construct(newText, suffix));
        }
        message = root;
      }
      // The splitter method is invoked with a null receiver, so it is called as a static method,
      // with the current font and both boolean flags false.
      List<?> parts =
          (List<?>) GameAccessImpl.invoke(split, null, message, width, font(), false, false);
      int update = (int) GameAccessImpl.invoke(tick, source);
      int lineId = id(source);
      // Iterates the wrapped parts from last to first, so output receives the bottom part of the
      // message before the top one.
      for (int i = parts.size() - 1; i >= 0; i--) {
        output.add(construct(newLine, update, parts.get(i), lineId));
      }
    }

    /**
     * Turns reflective construction failures into unchecked IllegalStateException, so the public
     * methods declare no checked exceptions.
     */
    private Object construct(Constructor<?> constructor, Object... args) {
      try {
        return constructor.newInstance(args);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }

  }

  public final class GuiScale {
    private final Class<?> resolutionType = type(Mappings.GameClass.RESOLUTION);
    private final Constructor<?> resolution = resolutionType.getConstructor(minecraftClass);
    private final Method scaledWidth = method(resolutionType, Mappings.Member.SCALED_WIDTH);
    private final Method scaledHeight = method(resolutionType, Mappings.Member.SCALED_HEIGHT);
    private final Method setupOverlay = method(type(Mappings.GameClass.ENTITY_RENDERER), Mappings.Member.SETUP_OVERLAY_RENDERING);
    private final Field currentScreen = field(minecraftClass, Mappings.Member.CURRENT_SCREEN);
    private final Class<?> screenType = type(Mappings.GameClass.SCREEN);
    private final Field screenWidth = field(screenType, Mappings.Member.SCREEN_WIDTH);
    private final Field screenHeight = field(screenType, Mappings.Member.SCREEN_HEIGHT);
    private final Method resize = method(screenType, Mappings.Member.SCREEN_RESIZE, minecraftClass, int.class, int.class);

    public GuiScale() throws ReflectiveOperationException {

    }

    /**
     * Builds a fresh resolution object on each call, so the result reflects the window size at
     * that moment.
     */
    public Object resolution() {
      try {
        return resolution.newInstance(minecraft);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Could not construct ScaledResolution", error);
      }
    }

    /**
     * Returns a two-element array, scaled width first and height second, in the form
     * resizeIfNeeded expects.
     */
    public int[] dimensions(Object resolution) {
      return new int[] {
          (int) GameAccessImpl.invoke(scaledWidth, resolution),
          (int) GameAccessImpl.invoke(scaledHeight, resolution)
      };
    }

    public Object currentScreen() {
      return GameAccessImpl.get(currentScreen, minecraft);
    }

    /**
     * size must hold at least width and height, as produced by dimensions. The screen is resized
     * only when either stored dimension differs, so repeated calls with the same size do nothing.
     */
    public void resizeIfNeeded(Object screen, int[] size) {
      if ((int) GameAccessImpl.get(screenWidth, screen) != size[0]
          || (int) GameAccessImpl.get(screenHeight, screen) != size[1]) {
        GameAccessImpl.invoke(resize, screen, minecraft, size[0], size[1]);
      }
    }

    public void setupOverlay(Object renderer) {
      GameAccessImpl.invoke(setupOverlay, renderer);
    }

  }

  public final class ViewAngles {
    private final Class<?> entity = type(Mappings.GameClass.ENTITY);
    private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
    private final Field yaw = field(entity, Mappings.Member.ROTATION_YAW);
    private final Field pitch = field(entity, Mappings.Member.ROTATION_PITCH);
    /**
     * Optional lookups: these arrays are null when a member cannot be resolved, and the has
     * methods report that.
     */
    private final Field[] perspective = optionalPerspective();
    private final Field[] position = optionalEntityFields(Mappings.Member.POS_X, Mappings.Member.POS_Y, Mappings.Member.POS_Z);
    private final Field[] lastPosition = optionalEntityFields(Mappings.Member.LAST_X, Mappings.Member.LAST_Y, Mappings.Member.LAST_Z);

    public ViewAngles() throws ReflectiveOperationException {

    }

    public boolean hasPerspective() {
      return perspective != null;
    }

    public boolean hasAltitude() {
      return position != null;
    }

    public boolean hasSpeed() {
      return position != null && lastPosition != null;
    }

    public Object player() {
      return GameAccessImpl.get(player, minecraft);
    }

    /**
     * Requires hasPerspective to be true, since perspective is null otherwise. Reads the
     * third-person setting through the settings object and treats value 0 as first person.
     */
    public boolean isFirstPerson() {
      return (int) GameAccessImpl.get(perspective[1], GameAccessImpl.get(perspective[0], minecraft)) == 0;
    }

    public float yaw(Object localPlayer) {
      return (float) GameAccessImpl.get(yaw, localPlayer);
    }

    public float pitch(Object localPlayer) {
      return (float) GameAccessImpl.get(pitch, localPlayer);
    }

    /**
     * Requires hasAltitude; index 1 holds the Y coordinate because the fields are requested in X,
     * Y, Z order.
     */
    public double altitude(Object localPlayer) {
      return (double) GameAccessImpl.get(position[1], localPlayer);
    }

    // Distance moved since the last tick, scaled by 20 ticks per second.
    public double speed(Object localPlayer) {
      // Subtracts the previous tick's coordinates from the current ones. A step of (0.3, 0, 0.4)
      // has length 0.5, giving 10 blocks per second. Requires hasSpeed.
      Vec delta = vector(position, localPlayer).minus(vector(lastPosition, localPlayer));
      return 20.0 * Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z);
    }

    private Field[] optionalPerspective() {
      try {
        return new Field[] {
            field(minecraftClass, Mappings.Member.SETTINGS),
            field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON)
        };
      } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
        return null;
      }
    }

    private Field[] optionalEntityFields(Mappings.Member... members) {
      try {
        return fields(Mappings.GameClass.ENTITY, members);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
        return null;
      }
    }

  }

  /**
   * Resolves through the game's class loader, so classes are looked up where the game itself is
   * loaded.
   */
  private Class<?> type(Mappings.GameClass type) throws ClassNotFoundException {
    return type.resolve(mappings, minecraftClass.getClassLoader());
  }

  private Object constant(Mappings.GameClass owner, Mappings.Member member)
      throws ReflectiveOperationException {
    return field(type(owner), member).get(null);
  }

  /**
   * Fails on the first unresolvable name; the returned array keeps the order of names.
   */
  private Field[] fields(Mappings.GameClass owner, Mappings.Member... names)
      throws ReflectiveOperationException {
    Class<?> type = type(owner);
    Field[] result = new Field[names.length];
    for (int i = 0; i < names.length; i++) {
      result[i] = field(type, names[i]);
    }
    return result;
  }

  /**
   * getDeclaredField searches only the owner class itself, not its superclasses, so the member
   * must be declared exactly there.
   */
  private Field field(Class<?> owner, Mappings.Member member) throws NoSuchFieldException {
    Field result = owner.getDeclaredField(member.in(mappings));
    result.setAccessible(true);
    return result;
  }

  private Method method(Class<?> owner, Mappings.Member member, Class<?>... parameters)
      throws NoSuchMethodException {
    // getMethod finds public methods, inherited ones included, matching the exact parameter types.
    Method result = owner.getMethod(member.in(mappings), parameters);
    result.setAccessible(true);
    return result;
  }

  /**
   * Wraps the checked access exception so callers inside lambdas or public methods need no throws
   * clause.
   */
  private static void set(Field field, Object owner, Object value) {
    try {
      field.set(owner, value);
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }
}
