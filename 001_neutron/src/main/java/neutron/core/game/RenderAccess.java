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
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;
import neutron.core.features.calculator.MathPreview;
import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;

public final class RenderAccess {

    /**
     * Immutable three-component vector; minus and negate return new instances, so a Vec that has
     * been handed out never changes.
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
         * Component-wise difference this minus other, e.g. (5, 2, 1) minus (1, 1, 1) gives (4, 1,
         * 0).
         */
        Vec minus(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }

        Vec negate() {
            return new Vec(-x, -y, -z);
        }
    }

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
}
