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
package neutron.core.game;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import neutron.core.mapping.Mappings;
import neutron.core.module.settings.ItemScales;
import neutron.core.portable.menu.ServerListButton;
import neutron.core.portable.ui.PixelRect;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public final class RenderAccess {
    /**
     * Owner type for every client-level field and method looked up below.
     */
    private final Class<?> minecraftClass;
    /**
     * Supplies the mapped member names; TitleMenu calls in(mappings) on it directly for its
     * declared-method lookups.
     */
    private final Mappings mappings;
    /**
     * The client object that every inner class reads and invokes against, so all of them act on
     * this one instance.
     */
    private final Object minecraft;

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
}
