/*
 * Core's side of the Bridge. The hooks GameTransformer patches into the game call Bridge's static
 * methods, and Bridge forwards them to the one handler Core installs. Every Handler method defaults
 * to the vanilla behaviour; this class answers them from the joined runtime: the UI (NeutronUi)
 * takes the ticks, keys, HUD pass and the click GUI screen, the render modules (RenderModules)
 * take the rest, most of them as plain delegation to the method of the same name and descriptor,
 * and the game access serves the screen bookkeeping. Hooks with no implementer in the runtime
 * (the Forge F3 rows) keep the vanilla default.
 */
package neutron.core;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.FloatBuffer;
import java.util.List;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.Module;
import neutron.core.module.mods.senden.SendenModule;
import neutron.core.module.mods.vanillastyle.MenuStyleModule;
import neutron.core.module.render.RenderModules;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.ui.NeutronUi;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.ThemeScreens;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Each of the four references is set once, when Core builds the handler at the end of a start
 * whose client-thread step finished, so render and ui are both non-null here. Core clears Bridge's
 * handler before it releases them, so no hook reaches a disposed part through this object. The
 * only state that changes is drawScreen and openedByKey, which the hook methods read and write
 * without any locking.
 */
final class CoreHandler implements Bridge.Handler {
    /**
     * These references are never replaced. A runtime built again needs a new handler, which Core
     * creates on each start.
     */
    private final GameAccessImpl game;
    private final Mappings mappings;
    private final RenderModules render;
    private final NeutronUi ui;
    /** The game screen's drawScreen(int, int, float), looked up on the first screen capture. */
    private Method drawScreen;
    /**
     * Set while the game still handles the key press that opened a screen: it hands that press on
     * to the new screen, which must not read it again (F7 would close the Senden panel it opened).
     */
    private boolean openedByKey;

    /**
     * Core calls this only after buildRuntime ran to its end, so the ui passed in already has its
     * click GUI and module manager.
     */
    CoreHandler(GameAccessImpl game, Mappings mappings, RenderModules render, NeutronUi ui) {
        this.game = game;
        this.mappings = mappings;
        this.render = render;
        this.ui = ui;
    }

    // ---- Lifecycle, input and HUD: the UI first, then the render modules.

    @Override public void tick() {
        // Each tick makes one call to the UI and then three render-module ticks in this order.
        // None of them is guarded, so an exception from one propagates out of the hook and the
        // later calls are skipped for that tick.
        ui.onTick();
        render.tickDisabledWardrobe();
        render.replayEndTick();
        render.tickMultiplayerButton();
    }

    /**
     * After Keyboard.next() in the game's tick: a key going down while no screen is open (a
     * screen reads its own keys) reaches the UI's key bindings. Auto-repeats and character-only
     * events (key 0) do not.
     */
    @Override public void keyboardEvent(boolean next) {
        // The flag is cleared on every keyboard event, a key-up included, so it covers only the
        // one press that opened a screen and never a later key.
        openedByKey = false;
        // next false means Keyboard.next() found no event. Key-up events and auto-repeats also
        // return here, after the flag was already cleared.
        if (!next || !Keyboard.getEventKeyState() || Keyboard.isRepeatEvent()) return;
        int key = Keyboard.getEventKey();
        // An open screen takes the key itself. For example, with no screen open, pressing F7
        // reaches ui.onKeyPressed, which may open the Senden panel.
        if (key != Keyboard.KEY_NONE && !game.isScreenOpen()) {
            ui.onKeyPressed(key);
            // Read after the press: true only when this press opened a screen. Using the earlier
            // example, the game then hands F7 on to the panel, and clickGuiKeyTyped swallows it
            // instead of letting it close the panel again.
            openedByKey = game.isScreenOpen();
        }
    }

    /**
     * After Mouse.next(): a button going down while no screen is open reaches the key bindings
     * as button - 100, the code KeybindSetting stores mouse buttons under.
     */
    @Override public void mouseEvent(boolean next) {
        // Key-up events and the end of the queue return early. Mouse presses never set
        // openedByKey.
        if (!next || !Mouse.getEventButtonState()) return;
        int button = Mouse.getEventButton();
        // LWJGL reports -1 for events with no button (movement or wheel), which the check drops.
        // Left button 0 becomes -100 and right button 1 becomes -99, so mouse codes never meet a
        // keyboard key code.
        if (button >= 0 && !game.isScreenOpen()) ui.onKeyPressed(button - 100);
    }

    /** The HUD pass in scaled screen units, skipped while held-item debug owns the screen. */
    @Override public void renderHud(float partialTicks) {
        // A true answer skips the whole UI HUD pass for this frame, not only part of it.
        if (render.suspendDebugHud()) return;
        // Element 0 is the scaled width and element 1 the scaled height, in the order renderHud
        // takes them.
        int[] size = game.scaledSize();
        ui.renderHud(size[0], size[1], partialTicks);
    }

    @Override public void beforeHud() {
        // The render modules get, for this pass, whether the click GUI is editing the HUD layout.
        render.beforeHud(ui.getClickGui().isEditingHud());
    }

    /** The game is shutting down: the settings are written while the UI still holds them. */
    @Override public void saveBeforeQuit() {
        // Only the UI's settings are written. The render modules get no call from this hook.
        ui.saveSettings();
    }

    // ---- The click GUI screen (ScreenClass) drives the UI.

    @Override
    public void clickGuiDraw(Object screen, int mouseX, int mouseY, int width, int height,
            float partialTicks) {
        // The screen object is not passed on; the UI draws its single click GUI at the size the
        // screen reports.
        ui.renderClickGui(mouseX, mouseY, width, height, partialTicks);
    }

    @Override public void clickGuiMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        ui.mouseClicked(mouseX, mouseY, button);
    }

    @Override public void clickGuiMouseReleased(Object screen, int mouseX, int mouseY, int button) {
        ui.mouseReleased(mouseX, mouseY, button);
    }

    @Override public void clickGuiMouseScrolled(Object screen, int mouseX, int mouseY, int delta) {
        ui.mouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * Always true: the click GUI handles Escape itself (closing a page before the menu), so the
     * game's keyTyped must never close the screen behind it.
     */
    @Override public boolean clickGuiKeyTyped(Object screen, char character, int keyCode) {
        // The first keyTyped after a key opened the screen consumes the flag and is not given to
        // the UI. Returning true still stops the game's own handling.
        if (openedByKey) {
            openedByKey = false;
            return true;
        }
        // Every other key, Escape included, goes to the UI, and the game's keyTyped is suppressed
        // as for the swallowed press.
        ui.keyTyped(character, keyCode);
        return true;
    }

    @Override public void clickGuiClosed(Object screen) {
        // The UI hears of the close first, then the game access forgets the screen object.
        ui.onClickGuiClosed();
        game.screenRemoved(screen);
    }

    // ---- Menus and screens.

    /** Paints a vanilla menu part in the menu style when the style takes that part. */
    @Override
    public boolean styleMenu(Object widget, int part, int x, int y, int width, int height,
            int state, String label) {
        // The style is read from the click GUI on every call, so a style change applies from the
        // next painted part. False is returned when no painter takes this part, or when the
        // painter's draw returns false.
        MenuStyle style = ui.getClickGui().gui.style;
        MenuStyleModule painter = render.menuStyleFor(style, part);
        return painter != null
                && painter.draw(ui.menuRenderer(), style, widget, part, x, y, width, height, state,
                        label);
    }

    /** The title screen in the menu style, over the game's panorama, while the style takes it. */
    @Override public boolean themeTitle(Object screen, int mouseX, int mouseY, float partialTicks) {
        // Both a painter that takes whole screens and a title menu are needed. Otherwise the
        // answer is false without drawing anything.
        MenuStyle style = ui.getClickGui().gui.style;
        MenuStyleModule painter = render.screenStyleFor(style);
        return painter != null && render.titleMenu() != null
                && painter.title(ui.menuRenderer(), style, render.titleMenu(), screen, mouseX, mouseY, partialTicks);
    }

    /**
     * A click on the themed title screen reaches its buttons as they are laid out there; the account
     * chip and the Accounts, Wardrobe and Settings buttons open the menu at their page, and leaving
     * it shows the title screen again.
     */
    @Override public boolean themeClick(Object screen, int mouseX, int mouseY, int button) {
        // With no whole-screen painter or no title menu, false is returned and the click is not
        // handled here.
        MenuStyleModule painter = render.screenStyleFor(ui.getClickGui().gui.style);
        if (painter == null || render.titleMenu() == null) return false;
        // A non-null action means the click hit one of the controls that open the menu. Null hands
        // the click to the painter's own title-screen buttons.
        ThemeScreens.Action action = painter.titleControl(mouseX, mouseY, button);
        if (action == null) return painter.click(render.titleMenu(), screen, mouseX, mouseY, button);
        // true is returned even when openClickGuiFrom fails and no page is set, so the click is
        // consumed either way.
        if (game.openClickGuiFrom(screen)) ui.getClickGui().titlePage(action);
        return true;
    }

    /** The connecting screen's splash, with the screen's own buttons over it. */
    @Override public void themeConnecting(Object screen, int mouseX, int mouseY) {
        // -1 is the progress given to splashes with no percentage, the same value themeTerrain
        // uses. The screen's buttons are drawn only when a splash was drawn and a title menu
        // exists.
        MenuStyleModule painter = splash(-1);
        if (painter != null && render.titleMenu() != null) {
            painter.buttons(ui.menuRenderer(), ui.getClickGui().gui.style, render.titleMenu(), screen, mouseX, mouseY);
        }
    }

    /**
     * Only the splash is drawn here; the painter returned by splash is not used.
     */
    @Override public void themeTerrain() {
        splash(-1);
    }

    /** The world-loading screen's splash shows its progress in percent. */
    @Override public void themeWorld(int progress) {
        // The progress goes to the splash as given; only the connecting and terrain splashes use
        // -1.
        splash(progress);
    }

    /** Draws the loading splash when the style takes whole screens; returns the painter that did, or null. */
    private MenuStyleModule splash(int progress) {
        // The painter comes from the same whole-screen lookup as the title screen, so the splashes
        // and the title screen follow the same style.
        MenuStyle style = ui.getClickGui().gui.style;
        MenuStyleModule painter = render.screenStyleFor(style);
        // With no painter nothing is drawn, and null tells the caller to skip what it draws on
        // top.
        if (painter != null) painter.splash(ui.menuRenderer(), style, progress);
        return painter;
    }

    /**
     * Before the open screen draws, a Senden share waiting for it draws the screen into the
     * shared frame too.
     */
    @Override public void captureScreen(Object screen, int mouseX, int mouseY, float partialTicks) {
        // The module is looked up by name on each call. Anything other than a SendenModule, null
        // included, and a null screen both end the capture before any reflection.
        Module senden = ui.getModuleManager().definition("Senden");
        if (!(senden instanceof SendenModule) || screen == null) return;
        ((SendenModule) senden).client.captureScreen(() -> {
            try {
                // The method is resolved once, from the game's base screen class in the screen's
                // own loader, and then reused for every screen. Method.invoke dispatches
                // virtually, so each screen's own override draws.
                if (drawScreen == null) {
                    drawScreen = Mappings.GameClass.SCREEN
                            .resolve(mappings, screen.getClass().getClassLoader())
                            .getMethod(Mappings.Member.DRAW_SCREEN.in(mappings), int.class, int.class,
                                    float.class);
                }
                // The two ints and the float are boxed for the reflective call, in the declared
                // int, int, float order.
                drawScreen.invoke(screen, mouseX, mouseY, partialTicks);
            } catch (ReflectiveOperationException failure) {
                // Any reflection failure becomes an unchecked exception that carries the cause,
                // thrown from inside the lambda.
                throw new IllegalStateException("Screen could not be drawn for the share", failure);
            }
        });
    }

    // ---- GUI scale.

    @Override public void endGuiScaleDraw(Runnable context) {
        // A null context is skipped. Any other context is run once, here.
        if (context != null) context.run();
    }

    @Override public Object guiScaleMenuMouse(Object vanilla) {
        // true marks the menu's mouse resolution.
        return render.guiScaleMouseResolution(vanilla, true);
    }

    @Override public Object guiScaleChatMouse(Object vanilla) {
        // false marks the chat's mouse resolution; the call is otherwise the same as for the menu.
        return render.guiScaleMouseResolution(vanilla, false);
    }

    /** Width in the high half, height in the low half; the game's own size without GUI Scale. */
    @Override public long guiScaleLayout(Object screen, int width, int height) {
        // A null answer from render keeps the size the hook passed in.
        int[] size = render.guiScaleMenuDimensions(screen);
        if (size != null) {
            width = size[0];
            height = size[1];
        }
        // For example, width 427 and height 240 give (427L << 32) | 240, that is
        // 0x000001AB000000F0. The mask stops a negative height from filling the high half with
        // sign bits. The reader takes the width with >>> 32 and the height with a cast to int.
        return ((long) width << 32) | (height & 0xFFFFFFFFL);
    }

    // ---- Visual features: the path RenderModules bound (VisualFeatures or OptiFine's).

    @Override public int visualLight(int vanilla, Object position) {
        // Null from render means no path is bound, so the game's value comes back untouched.
        VisualFeatures visual = render.visualFeatures();
        return visual == null ? vanilla : visual.light(vanilla, position);
    }

    @Override
    public List visualFaces(List vanilla, Object world, Object block, Object position,
            Object side) {
        // Same rule as visualLight: with no bound path the vanilla face list is returned as the
        // same list object.
        VisualFeatures visual = render.visualFeatures();
        return visual == null ? vanilla : visual.faces(vanilla, world, block, position, side);
    }

    @Override public void visualAtlas(Object atlas, Object manager) {
        // No value to return, so with no bound path the atlas hook does nothing.
        VisualFeatures visual = render.visualFeatures();
        if (visual != null) visual.atlas(atlas, manager);
    }

    /** The sky colour of a world (fog false) or the fog colour of a world provider (fog true). */
    @Override public Object visualColor(Object vanilla, Object worldOrProvider, boolean fog) {
        // The fog flag is passed on as is, so one method serves both the sky colour and the fog
        // colour.
        VisualFeatures visual = render.visualFeatures();
        return visual == null ? vanilla : visual.color(vanilla, worldOrProvider, fog);
    }

    @Override public boolean visualAnimate(Object sprite) {
        // Unlike the other visual hooks, this one skips the visualFeatures lookup and asks render
        // directly.
        return render.animate(sprite);
    }

    @Override public void visualBeforeSave() {
        // Returns nothing; it only runs before the game writes its options.
        render.restoreGraphicsOptionsForSave();
    }

    @Override public boolean visualAdmit(Object particle) {
        // The particle's admission is render's answer, unchanged.
        return render.admitParticle(particle);
    }

    // ---- Held item and hand: stages and pose calls the render modules name apart.

    @Override public void handDebugEntry(Object renderer, float ticks, int pass) {
        // Stage numbers follow the hand pass: 0 at entry, 1 at the item, 2 at exit. All three
        // share handDebug.
        render.handDebug(0, renderer, ticks, pass);
    }

    @Override public float handDebugFov(float degrees) {
        // The FOV is only sampled; the same degrees are returned, so the hook's value never
        // changes here.
        render.handDebugFov(degrees);
        return degrees;
    }

    /**
     * Stage 1 is the item draw, between entry and exit.
     */
    @Override public void handDebugItem(Object renderer, float ticks, int pass) {
        render.handDebug(1, renderer, ticks, pass);
    }

    @Override public void handDebugExit(Object renderer, float ticks, int pass) {
        // Stage 2 closes the pass that stage 0 opened.
        render.handDebug(2, renderer, ticks, pass);
    }

    /** The last float, the swing angle local the hook reloads, is not used. */
    @Override
    public float itemSwing(float swing, Object renderer, float partialTicks, float angle) {
        // Only the swing and partial ticks reach render; the swing returned is render's.
        return render.itemSwing(swing, renderer, partialTicks);
    }

    @Override public void heldItemPose() {
        // false marks the held item's pose.
        render.heldItemPose(false);
    }

    @Override public void heldMapPose() {
        // true marks the held map's pose; the method is the same as for items.
        render.heldItemPose(true);
    }

    @Override
    public int droppedItemPose(int copies, Object entity, double x, double y, double z,
            float partialTicks, Object model) {
        // Render only applies a pose; the copy count goes back as the hook passed it.
        render.droppedItemPose(copies, entity, x, y, z, partialTicks, model);
        return copies;
    }

    /** A pose the emote cannot apply through the game's model fails the draw loudly. */
    @Override public void emotePose(Object model, Object actor) {
        // The checked reflection failure is rethrown unchecked with its cause, so the hook's draw
        // stops.
        try {
            render.emotePose(model, actor);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Emote pose could not be applied", failure);
        }
    }

    // ---- Camera and FOV samples that hand back the value they were given.

    @Override public float samplePlayerFov(float multiplier, Object renderer) {
        // The multiplier is only sampled and comes back unchanged.
        render.samplePlayerFov(multiplier, renderer);
        return multiplier;
    }

    @Override public boolean freelookFrame(boolean displayActive) {
        // The display state is handed back as received, so the game's frame logic is not altered
        // here.
        render.freelookFrame(displayActive);
        return displayActive;
    }

    // ---- Weather.

    @Override public float rainStrength(float vanilla) {
        // false asks for rain strength.
        return render.weatherStrength(vanilla, false);
    }

    @Override public float thunderStrength(float vanilla) {
        // true asks for thunder strength; both share weatherStrength.
        return render.weatherStrength(vanilla, true);
    }

    // ---- Nametags, raw input, screenshots, inventory.

    /** An entity whose nametag stays hidden may still get its health drawn. */
    @Override
    public boolean nametagVisible(boolean vanilla, Object entity, Object renderer, double x,
            double y, double z) {
        // Health is drawn only when the answer is false, at the same x, y and z the nametag would
        // use.
        boolean visible = render.nametagVisible(vanilla, entity);
        if (!visible) render.unnamedHealth(renderer, entity, x, y, z);
        return visible;
    }

    @Override public void rawControlsClick(Object button) {
        // The toggle is passed as a method reference, so render can switch a module through the UI
        // without holding the UI itself.
        render.rawControlsClick(button, ui::toggleModule);
    }

    /** Only a screenshot that was written counts. */
    @Override public void screenshotWritten(boolean written, Object image) {
        // An unwritten screenshot makes no call at all.
        if (written) render.screenshotWritten(image);
    }

    @Override public void endInventoryTooltip(Runnable context) {
        // Same rule as endGuiScaleDraw: a non-null context is run once, a null one is ignored.
        if (context != null) context.run();
    }

    // ---- Plain delegation: RenderModules has the same name and descriptor.

    @Override public boolean bypassBlockedServers() {
        // From here on each method passes its arguments in order and returns render's result
        // unchanged. Renaming or changing a RenderModules method breaks compilation here rather
        // than failing at the hook.
        return render.bypassBlockedServers();
    }

    @Override public void remoteConnecting(Object key, InetAddress address) {
        // Returns nothing; the address goes on as the hook supplied it.
        render.remoteConnecting(key, address);
    }

    @Override public void remoteChannel(Object key, Object channel) {
        render.remoteChannel(key, channel);
    }

    @Override public void textFieldPreview(Object field) {
        render.textFieldPreview(field);
    }

    @Override public void replayFrame(Object context, Object buffer) {
        render.replayFrame(context, buffer);
    }

    @Override public void replayLocalPacket(Object manager, Object packet) {
        render.replayLocalPacket(manager, packet);
    }

    /** The server list's button opens Server Connections' page; leaving it shows the list again. */
    @Override public boolean multiplayerSettingsClick(Object screen, Object button) {
        // A null module means the button was not Server Connections' button. The GUI is opened
        // only after that check, and the page is set only when it opened.
        Module connections = render.multiplayerSettings(button);
        if (connections == null || !game.openClickGuiFrom(screen)) return false;
        // Reached only when both checks passed; true consumes the click.
        ui.getClickGui().openServerConnections(connections);
        return true;
    }

    @Override public boolean replayMenuClick(Object button) {
        return render.replayMenuClick(button);
    }

    @Override public boolean skipReplayWorldTick(Object world) {
        return render.skipReplayWorldTick(world);
    }

    @Override public boolean replayViewerHideHud() {
        return render.replayViewerHideHud();
    }

    /**
     * The string render returns goes back to the hook as its answer.
     */
    @Override public String actionBarText(Object font, String text, int x, int y, int color) {
        return render.actionBarText(font, text, x, y, color);
    }

    @Override public boolean replaceBossbar() {
        return render.replaceBossbar();
    }

    @Override public void minimapDirty(int minX, int minZ, int maxX, int maxZ) {
        render.minimapDirty(minX, minZ, maxX, maxZ);
    }

    @Override public String nickHiderText(String text) {
        return render.nickHiderText(text);
    }

    @Override public Object nickHiderSkin(Object vanilla, Object info) {
        return render.nickHiderSkin(vanilla, info);
    }

    @Override public String nickHiderSkinType(String vanilla, Object info) {
        return render.nickHiderSkinType(vanilla, info);
    }

    @Override public boolean replaceScoreboard(Object objective) {
        return render.replaceScoreboard(objective);
    }

    @Override
    public String titleText(Object font, String text, float x, float y, int color, boolean shadow,
            boolean subtitle) {
        return render.titleText(font, text, x, y, color, shadow, subtitle);
    }

    @Override public void rawMouse(Object helper) {
        render.rawMouse(helper);
    }

    @Override public void rawMouseGrab() {
        render.rawMouseGrab();
    }

    @Override public void rawControlsInit(Object screen) {
        render.rawControlsInit(screen);
    }

    /**
     * The wheel delta comes back as render's int, which may differ from the one passed in.
     */
    @Override public int mouseWheel(int delta) {
        return render.mouseWheel(delta);
    }

    @Override public boolean crosshair(boolean visible) {
        return render.crosshair(visible);
    }

    @Override public void renderWorld(float partialTicks) {
        render.renderWorld(partialTicks);
    }

    @Override public boolean removeMarkerAtTarget() {
        return render.removeMarkerAtTarget();
    }

    @Override public void worldEditPayload(Object netHandler, Object packet) {
        render.worldEditPayload(netHandler, packet);
    }

    /**
     * The world flag is passed through, so one render method answers both FOV cases.
     */
    @Override public float fieldOfView(float fov, boolean world) {
        return render.fieldOfView(fov, world);
    }

    @Override public float mouseSensitivity(float sensitivity) {
        return render.mouseSensitivity(sensitivity);
    }

    @Override public boolean hideContainerBackground(Object screen) {
        return render.hideContainerBackground(screen);
    }

    @Override public void updateInventoryLayout(Object screen) {
        render.updateInventoryLayout(screen);
    }

    @Override public boolean skipHurtCamera() {
        return render.skipHurtCamera();
    }

    @Override public void soundPlayed(Object sound) {
        render.soundPlayed(sound);
    }

    @Override public void meleeAttack(Object attacker, Object target) {
        render.meleeAttack(attacker, target);
    }

    @Override public void knockbackHurt(Object player) {
        render.knockbackHurt(player);
    }

    @Override public void knockbackMotionBefore(Object entity) {
        render.knockbackMotionBefore(entity);
    }

    @Override public void knockbackMotionAfter(Object entity) {
        render.knockbackMotionAfter(entity);
    }

    @Override public void rewindInboundPacket(Object manager, Object packet) {
        render.rewindInboundPacket(manager, packet);
    }

    @Override public void cooldownItemUse(Object player, Object stack) {
        render.cooldownItemUse(player, stack);
    }

    @Override public float cameraEyeHeight(float height) {
        return render.cameraEyeHeight(height);
    }

    @Override public void cosmeticLayers(Object renderer, Object player, float partial) {
        render.cosmeticLayers(renderer, player, partial);
    }

    @Override public boolean hideCosmeticCape(Object player) {
        return render.hideCosmeticCape(player);
    }

    @Override public void cosmeticHand(float partial) {
        render.cosmeticHand(partial);
    }

    @Override public void rodPose(Object renderer) {
        render.rodPose(renderer);
    }

    @Override public void heldItemOffset() {
        render.heldItemOffset();
    }

    @Override public void restoreHeldMapPose() {
        render.restoreHeldMapPose();
    }

    @Override public boolean oldBowPose(Object renderer, float partialTicks) {
        return render.oldBowPose(renderer, partialTicks);
    }

    @Override public boolean oldFoodPose(Object renderer, float partialTicks) {
        return render.oldFoodPose(renderer, partialTicks);
    }

    @Override public boolean armorTint(boolean vanilla) {
        return render.armorTint(vanilla);
    }

    @Override public boolean potionGlint(boolean vanilla, Object stack) {
        return render.potionGlint(vanilla, stack);
    }

    @Override public int badgeTabWidth(String text, int width, Object info) {
        return render.badgeTabWidth(text, width, info);
    }

    @Override public int badgeTabX(int x, int y, Object info, String text) {
        return render.badgeTabX(x, y, info, text);
    }

    @Override public void drawHeadBadge(int x, int y, Object entity, String text) {
        render.drawHeadBadge(x, y, entity, text);
    }

    /**
     * The entries list is the hook's own object, so any change render makes to it is what the hook
     * sees afterwards.
     */
    @Override public void healthMetadata(Object tracker, List entries) {
        render.healthMetadata(tracker, entries);
    }

    @Override public boolean hideNametag() {
        return render.hideNametag();
    }

    @Override public void applyNametagScale() {
        render.applyNametagScale();
    }

    @Override public float nametagScale(float vanilla) {
        return render.nametagScale(vanilla);
    }

    @Override public float nametagAlpha(float vanilla) {
        return render.nametagAlpha(vanilla);
    }

    @Override
    public String nametagText(Object font, String text, int x, int y, int color, Object entity) {
        return render.nametagText(font, text, x, y, color, entity);
    }

    @Override public String tierTaggerNametag(String vanilla, Object entity) {
        return render.tierTaggerNametag(vanilla, entity);
    }

    @Override public String tierTaggerTab(String vanilla, Object info) {
        return render.tierTaggerTab(vanilla, info);
    }

    @Override
    public boolean drawBlockOverlay(Object player, Object hit, int pass, float partialTicks) {
        return render.drawBlockOverlay(player, hit, pass, partialTicks);
    }

    /**
     * The vanilla buffer reference is passed through, and render's returned buffer is the answer.
     */
    @Override public FloatBuffer hitColor(FloatBuffer vanilla, boolean hurt) {
        return render.hitColor(vanilla, hurt);
    }

    @Override public void applyMobSize(Object entity) {
        render.applyMobSize(entity);
    }

    @Override public float celestialAngle(float vanilla, Object world) {
        return render.celestialAngle(vanilla, world);
    }

    @Override public double skyHorizon(double vanilla, Object world) {
        return render.skyHorizon(vanilla, world);
    }

    @Override public boolean precipitationAllowed(boolean vanilla) {
        return render.precipitationAllowed(vanilla);
    }

    @Override public float precipitationTemperature(float vanilla) {
        return render.precipitationTemperature(vanilla);
    }

    @Override public float precipitationTint(float vanilla, int shift) {
        return render.precipitationTint(vanilla, shift);
    }

    /**
     * The boolean answer goes back to the hook unchanged.
     */
    @Override public boolean freelookTurn(Object entity, float yaw, float pitch) {
        return render.freelookTurn(entity, yaw, pitch);
    }

    @Override public float freelookYaw(float vanilla) {
        return render.freelookYaw(vanilla);
    }

    @Override public float freelookPitch(float vanilla) {
        return render.freelookPitch(vanilla);
    }

    @Override public int freelookPerspective(int vanilla) {
        return render.freelookPerspective(vanilla);
    }

    @Override
    public boolean drawSkinLayer(Object model, Object renderer, Object player, float scale,
            int part) {
        return render.drawSkinLayer(model, renderer, player, scale, part);
    }

    @Override public void reloadSkinLayers() {
        render.reloadSkinLayers();
    }

    @Override public void snaplookFrameEnd() {
        render.snaplookFrameEnd();
    }

    @Override public void snaplookScreenChanged() {
        render.snaplookScreenChanged();
    }

    @Override
    public boolean drawDroppedItemSprite(Object entity, double x, double y, double z,
            float partialTicks, Object model) {
        return render.drawDroppedItemSprite(entity, x, y, z, partialTicks, model);
    }

    @Override public float worldFov(float degrees, float partialTicks) {
        return render.worldFov(degrees, partialTicks);
    }

    @Override public boolean drawNumericTabPing(int width, int x, int y, Object info) {
        return render.drawNumericTabPing(width, x, y, info);
    }

    @Override public int tabPingWidth(int vanilla, List players) {
        // The players list is passed as the same raw List object the hook holds.
        return render.tabPingWidth(vanilla, players);
    }

    @Override public Object tabHeader(Object vanilla) {
        return render.tabHeader(vanilla);
    }

    @Override public Object tabFooter(Object vanilla) {
        return render.tabFooter(vanilla);
    }

    @Override public int tabBackground(int vanilla) {
        return render.tabBackground(vanilla);
    }

    @Override public boolean tabHeads(boolean vanilla) {
        return render.tabHeads(vanilla);
    }

    @Override
    public boolean renderScaledTab(Object overlay, int width, Object board, Object objective) {
        return render.renderScaledTab(overlay, width, board, objective);
    }

    @Override public String hypixelStatsTabName(String vanilla, Object playerInfo) {
        return render.hypixelStatsTabName(vanilla, playerInfo);
    }

    @Override public boolean skipParticle(Object particle) {
        return render.skipParticle(particle);
    }

    @Override
    public void copyParticle(Object original, Object renderer, int id, double x, double y,
            double z, double vx, double vy, double vz, int[] args) {
        // The args array is the caller's own, passed by reference with the coordinates and
        // velocities in order.
        render.copyParticle(original, renderer, id, x, y, z, vx, vy, vz, args);
    }

    @Override public float particleScale(float vanilla) {
        return render.particleScale(vanilla);
    }

    @Override public void particleStyle(Object particle, boolean begin) {
        render.particleStyle(particle, begin);
    }

    @Override public boolean particleCritical(boolean vanilla, Object attacker) {
        return render.particleCritical(vanilla, attacker);
    }

    @Override public float particleEnchantCritical(float vanilla, Object attacker) {
        return render.particleEnchantCritical(vanilla, attacker);
    }

    @Override public int particlePotionColor(int vanilla, Object entity) {
        return render.particlePotionColor(vanilla, entity);
    }

    @Override public int chatBackground(int vanilla) {
        return render.chatBackground(vanilla);
    }

    @Override public String chatText(Object font, String text, float x, float y, int color) {
        return render.chatText(font, text, x, y, color);
    }

    @Override public float chatOrigin(float y, Object chat) {
        return render.chatOrigin(y, chat);
    }

    @Override public Object chatView(Object chat) {
        return render.chatView(chat);
    }

    @Override public float chatScale(float vanilla, Object chat) {
        return render.chatScale(vanilla, chat);
    }

    @Override public void chatLineAdded(Object chat, boolean displayOnly) {
        render.chatLineAdded(chat, displayOnly);
    }

    @Override public void chatPrinted(Object chat, int id) {
        render.chatPrinted(chat, id);
    }

    @Override public void chatCleared(Object chat) {
        render.chatCleared(chat);
    }

    @Override public void chatDeleted(Object chat, int id) {
        render.chatDeleted(chat, id);
    }

    @Override public void chatReset(Object chat) {
        render.chatReset(chat);
    }

    @Override public void chatScrolled(Object chat, int amount) {
        render.chatScrolled(chat, amount);
    }

    @Override public void autoTextActionsChat(Object component) {
        render.autoTextActionsChat(component);
    }

    @Override public int f3Background(int vanilla) {
        return render.f3Background(vanilla);
    }

    /**
     * The left and right F3 lists go to separate render methods as raw Lists.
     */
    @Override public List f3LeftLines(List vanilla) {
        return render.f3LeftLines(vanilla);
    }

    @Override public List f3RightLines(List vanilla) {
        return render.f3RightLines(vanilla);
    }

    @Override public String f3Text(Object font, String text, int x, int y, int color) {
        return render.f3Text(font, text, x, y, color);
    }

    @Override public boolean hideHypixelChat(Object connection, Object packet) {
        return render.hideHypixelChat(connection, packet);
    }

    @Override public boolean hidePumpkinOverlay() {
        return render.hidePumpkinOverlay();
    }

    @Override public boolean hidePortalOverlay() {
        return render.hidePortalOverlay();
    }

    @Override public boolean hideWaterOverlay() {
        return render.hideWaterOverlay();
    }

    @Override public boolean hideInBlockOverlay() {
        return render.hideInBlockOverlay();
    }

    @Override public float fireOverlayY(float vanilla) {
        return render.fireOverlayY(vanilla);
    }

    @Override public float fireOverlayAlpha(float vanilla) {
        return render.fireOverlayAlpha(vanilla);
    }

    @Override public File screenshotDirectory(File vanilla) {
        return render.screenshotDirectory(vanilla);
    }

    @Override public boolean screenshotToast(Object message) {
        return render.screenshotToast(message);
    }

    @Override
    public boolean drawItemTooltip(Object screen, List lines, int x, int y, Object font,
            Object stack) {
        return render.drawItemTooltip(screen, lines, x, y, font, stack);
    }

    /**
     * cursor is the hook's own array, so any element render writes is visible to the hook. The
     * Runnable returned is the hook's to run later.
     */
    @Override public Runnable beginInventoryTooltip(Object screen, int[] cursor) {
        return render.beginInventoryTooltip(screen, cursor);
    }

    @Override public void tooltipMouseInput(Object screen) {
        render.tooltipMouseInput(screen);
    }

    @Override public int tooltipCreativeWheel(int delta, Object screen) {
        return render.tooltipCreativeWheel(delta, screen);
    }

    @Override public boolean hideSkyblockChat(Object component, int id) {
        return render.hideSkyblockChat(component, id);
    }

    /**
     * restoreFog takes no arguments, unlike setupFog and updateFogColor below.
     */
    @Override public void restoreFog() {
        render.restoreFog();
    }

    @Override public void setupFog(Object renderer, float partialTicks) {
        render.setupFog(renderer, partialTicks);
    }

    @Override public void updateFogColor(Object renderer, float partialTicks) {
        render.updateFogColor(renderer, partialTicks);
    }

    @Override public List availablePacks(List vanilla, Object list) {
        return render.availablePacks(vanilla, list);
    }

    @Override public void drawPackSearch(Object screen) {
        render.drawPackSearch(screen);
    }

    @Override public boolean clickPackSearch(Object screen, int mouseX, int mouseY, int button) {
        return render.clickPackSearch(screen, mouseX, mouseY, button);
    }

    @Override public boolean typePackSearch(Object screen, char character, int key) {
        return render.typePackSearch(screen, character, key);
    }

    /**
     * The Runnable returned belongs to the hook; endGuiScaleDraw above runs whatever non-null
     * context the hook hands back.
     */
    @Override public Runnable beginGuiScaleDraw(Object renderer, boolean menu) {
        return render.beginGuiScaleDraw(renderer, menu);
    }

    @Override public int guiScale(int vanilla) {
        return render.guiScale(vanilla);
    }

    @Override
    public float soundVolume(float vanilla, Object manager, Object sound, Object category) {
        return render.soundVolume(vanilla, manager, sound, category);
    }

    @Override public int itemGlintColor(int vanilla) {
        return render.itemGlintColor(vanilla);
    }

    @Override public boolean hideGlint() {
        return render.hideGlint();
    }

    @Override public float glintScale(float vanilla) {
        return render.glintScale(vanilla);
    }

    /**
     * The time is a long, passed and returned with no narrowing.
     */
    @Override public long itemGlintTime(long vanilla) {
        return render.itemGlintTime(vanilla);
    }

    @Override public void applyArmorGlintColor() {
        render.applyArmorGlintColor();
    }

    @Override public void restoreArmorGlintColor() {
        render.restoreArmorGlintColor();
    }

    @Override public float armorGlintSpeed(float vanilla) {
        return render.armorGlintSpeed(vanilla);
    }

    @Override
    public void replayScreenDraw(Object screen, int mouseX, int mouseY, int width, int height,
            float partialTicks) {
        // Unlike the click GUI methods, the replay screen methods pass the screen object on to
        // render.
        render.replayScreenDraw(screen, mouseX, mouseY, width, height, partialTicks);
    }

    @Override
    public void replayScreenMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        render.replayScreenMouseClicked(screen, mouseX, mouseY, button);
    }

    @Override
    public void replayScreenMouseReleased(Object screen, int mouseX, int mouseY, int button) {
        render.replayScreenMouseReleased(screen, mouseX, mouseY, button);
    }

    @Override public void replayScreenMouseInput(Object screen, int width, int height) {
        render.replayScreenMouseInput(screen, width, height);
    }

    @Override public boolean replayScreenKeyTyped(Object screen, char character, int keyCode) {
        // Unlike clickGuiKeyTyped, the answer here is render's, not always true.
        return render.replayScreenKeyTyped(screen, character, keyCode);
    }

    @Override public void replayScreenClosed(Object screen) {
        // Closing reaches render alone, with the closed screen object.
        render.replayScreenClosed(screen);
    }
}
