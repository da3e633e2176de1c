/*
 * Gives typed access to the game's chat overlay, GUI scaling and player view through reflection,
 * resolving each class and member name through the Mappings instance against the Minecraft class's
 * own class loader. The three inner classes are non-static, so they read the outer instance's
 * minecraftClass, mappings and minecraft object, and their field initializers look up every member
 * once at construction. Vec and Box are immutable value types, and the two consumer interfaces
 * take them as callback arguments. Callers get raw game objects back and must pass them to the
 * matching accessor.
 */
package neutron.core.game;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import neutron.core.mapping.Mappings;

public final class RenderAccess {

  private final Class<?> minecraftClass;
  private final Mappings mappings;
  /**
   * The game's main instance; every accessor that reads global state, such as the HUD, the font,
   * the settings or the player, reads it from here.
   */
  private final Object minecraft;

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
     * Componentwise difference, this minus other, as a new Vec; neither operand is changed.
     */
    Vec minus(Vec other) {
      return new Vec(x - other.x, y - other.y, z - other.z);
    }

    Vec negate() {
      return new Vec(-x, -y, -z);
    }
  }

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
     * Shifts every corner by offset and grows each face outward by expand: a box from 0 to 1,
     * offset by 2 and expanded by 0.1, spans 1.9 to 3.1.
     */
    Box offset(Vec offset, double expand) {
      return new Box(
          minX + offset.x - expand,
          minY + offset.y - expand,
          minZ + offset.z - expand,
          maxX + offset.x + expand,
          maxY + offset.y + expand,
          maxZ + offset.z + expand);
    }
  }

  @FunctionalInterface
  public interface EntityBoxConsumer {
    void accept(Box box, Vec low, Vec high);
  }

  @FunctionalInterface
  public interface TntLabelConsumer {
    void accept(Vec position, float fuse, int color);
  }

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
