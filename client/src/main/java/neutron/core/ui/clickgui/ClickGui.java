/*
 * Runs the in-game click menu: a draggable, resizable window that shows a grid of modules,
 * per-module settings, interface options, video groups, profiles, accounts and a wardrobe, plus an
 * in-place HUD editor that takes over input and drawing while active. Each render call first lays
 * the window out for the framebuffer size, then draws the current page and rebuilds a list of
 * clickable rectangles. Mouse and key events are checked against that list afterwards, so whatever
 * was drawn last frame decides what a click does. Page flags such as the selected module, video
 * group and open pages are reset together by a single view switch. Every change that should
 * survive is written to the shared GUI state and handed to the save listener.
 */
package neutron.core.ui.clickgui;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.config.SaveResult;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ItemScales;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.accounts.AccountsPage;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.menu.ClickGuiShell;
import neutron.core.portable.menu.DeveloperSettings;
import neutron.core.portable.menu.InterfacePage;
import neutron.core.portable.menu.ItemScaleEditor;
import neutron.core.portable.menu.MenuModule;
import neutron.core.portable.menu.MenuRail;
import neutron.core.portable.menu.MenuSetting;
import neutron.core.portable.menu.ModuleFilters;
import neutron.core.portable.menu.ModuleGrid;
import neutron.core.portable.menu.ModuleSearch;
import neutron.core.portable.menu.ModuleSearchView;
import neutron.core.portable.menu.PreviewRotation;
import neutron.core.portable.menu.ProfilesPage;
import neutron.core.portable.menu.SettingsPanel;
import neutron.core.portable.menu.VideoGroup;
import neutron.core.portable.menu.VideoPage;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.ModuleIcons;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;
import neutron.core.ui.theme.ThemeScreens;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Two coordinate spaces are in use. Framebuffer pixels arrive from input and render calls, while
 * the window position, sizes and hit rectangles are kept in canvas units, which are framebuffer
 * pixels divided by the menu scale. The unscale helper converts from the first space into the
 * second.
 */
public final class ClickGui {
    public static final int WIN_W = 780;
    public static final int WIN_H = 560;
    public static final int TITLE_H = 60;
    public static final int SIDE_W = 150;
    public static final int LIST_W = 240;
    /**
     * Holds one set of collapsed section names per module, keyed by object identity so that two
     * modules which compare equal still keep separate sets; changeView creates a set the first
     * time a module opens and reuses it afterwards, so collapse state lasts between visits.
     */
    private final Map<Module, Set<String>> collapsedSettings = new IdentityHashMap<Module, Set<String>>();
    /**
     * The settings panel starts with no owner and is rebound by changeView; any change it makes is
     * saved through persist.
     */
    private final SettingsPanel settingsPanel = new SettingsPanel(null, this::persist);
    private static final int PAD = 20;
    /**
     * GAP plus MIN_CARD_W is 180, the same column pitch that gridColumns divides by.
     */
    private static final int GAP = 9;
    private static final int MIN_CARD_W = 171;
    private static final int CLASSIC_GRID_GAP = 12;
    private static final int CLASSIC_MIN_CARD_W = 206;
    private static final int CLASSIC_CARD_H = 100;
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 20;
    private static final int SEARCH_LIMIT = 128;
    private static final Category[] CATEGORIES;
    /**
     * Filled once in the static block: a null entry meaning all categories, then each category's
     * display name, then the Enabled and Favorites filter labels.
     */
    private static final List<String> CLASSIC_FILTERS;
    private final ModuleManager modules;
    private final Runnable close;
    private final HudEditor hudEditor;
    private final HudDragLayer hudDrag;
    /**
     * Page flags for the interface, profiles and accounts pages. changeView clears all three, so
     * at most one of them is set at a time after any view switch.
     */
    private boolean styleOpen;
    private boolean profilesOpen;
    private boolean accountsOpen;
    /**
     * Stays null until setProfiles is called; the Profiles menu link and the Interface page's
     * profiles button are only offered when it is present.
     */
    private ProfilesPage profiles;

    public void tickProfiles() {
        if (this.profiles != null) {
            this.profiles.tick();
        }
    }

    /**
     * Forwards to the profiles page when one is bound; it does nothing before setProfiles has been
     * called.
     */
    public void finishProfiles() {
        if (this.profiles != null) {
            this.profiles.finish();
        }
    }

    /**
     * Each call builds a fresh page and drops any state the old one held. Menu links are not
     * refreshed here, so a newly bound store shows up as a link on the next open or package
     * change.
     */
    public void setProfiles(final NamedProfiles store) {
        this.profiles = new ProfilesPage(store, null);
    }

    private final AccountsPage accountsPage = new AccountsPage();
    private boolean categoriesOpen;
    private VideoGroup videoGroup;

    public void accounts(final GameAccounts accounts) {
        this.accountsPage.bind(accounts);
    }

    /**
     * Maps each available video group to its modules. It is rebuilt by refreshMenuLinks, and its
     * key set decides which videoGroup values stay valid.
     */
    private Map<VideoGroup, List<Module>> videoModules = Collections.emptyMap();
    /**
     * Until refreshMenuLinks first runs, only the Interface link is offered.
     */
    private List<MenuRail.Link> menuLinks = Collections.singletonList(MenuRail.Link.INTERFACE);
    /**
     * Recorded on every render and reused by layout calls and UI frames that run outside render,
     * such as a preset click or resetting the window.
     */
    private int framebufferWidth;
    private int framebufferHeight;
    /**
     * While editingHud is set, the HUD editor receives all input and drawing. returnToGui decides
     * whether closing the editor reopens the menu or hands control back to the caller.
     */
    private boolean editingHud;
    private boolean returnToGui;
    public final Config.GuiState gui = new Config.GuiState();
    /**
     * Modules shown in the grid, copied from the manager's catalog on each refreshMenuLinks.
     */
    private List<Module> menuModules = Collections.emptyList();
    private final ModuleCatalogSearch catalogSearch = new ModuleCatalogSearch();
    /**
     * Click targets collected while drawing the current frame, in the order they were drawn.
     * mouseClicked takes the first rectangle that contains the pointer. Anything that changes what
     * is on screen clears this list so that stale targets cannot fire before the next frame
     * rebuilds it.
     */
    private final List<Hit> hits = new ArrayList<Hit>();
    /**
     * Caches the HSV state of each open color editor. Without it, repeated RGB/HSV round trips
     * would lose the hue of grey colors while the user drags saturation or brightness.
     */
    private final Map<ColorSetting, ColorPicker> colorPickers = new IdentityHashMap<ColorSetting, ColorPicker>();
    /**
     * The module grid and every settings-style page scroll independently. Only the grid offset is
     * saved in the GUI state.
     */
    private final Scroll gridScroll = new Scroll();
    private final Scroll settingsScroll = new Scroll();
    private Runnable saveListener;
    private final DeveloperSettings developer;
    /**
     * Screen size in canvas units. A value of zero means no layout has happened yet, which persist
     * and layout both check.
     */
    private float screenWidth;
    private float screenHeight;
    private float windowWidth;
    private float windowHeight;
    private boolean classicLayout;
    /**
     * Top-left corner of the window in canvas units; getWinX and getWinY convert it back to
     * framebuffer pixels.
     */
    private float x;
    private float y;
    /**
     * uiScale maps canvas units to framebuffer pixels. animationScale is the extra zoom around the
     * window centre used by the open and close animations.
     */
    private float uiScale;
    private float animationScale;
    /**
     * Window centre in canvas units. It is set during render and used both as the pivot of the
     * zoom animation and by unscale to undo that zoom on pointer coordinates.
     */
    private float centerX;
    private float centerY;
    /**
     * Vertical limits of the scrolling body. They are set while drawing, and clippedHit, inBody
     * and drawScrollbar rely on them.
     */
    private float bodyTop;
    private float bodyBottom;
    private Category category;
    private final TextBuffer search;
    private boolean searchFocused;
    private Module selected;
    /**
     * Set when the settings page was opened directly from outside the grid. In that mode Back and
     * Escape close the whole menu, and HUD dragging and the Edit HUD button are hidden.
     */
    private boolean fromServerList;
    private boolean fromSenden;

    /**
     * True when the settings page was opened from outside the menu, either by the server-list path
     * or by the Senden path.
     */
    private boolean externalSettings() {
        return this.fromServerList || this.fromSenden;
    }

    /**
     * Matches on the module's display name only, whichever path opened it.
     */
    public boolean showingSendenSettings() {
        return this.selected != null && this.selected.getName().equals("Senden");
    }

    public boolean inSendenSettings() {
        return this.fromSenden;
    }

    /**
     * changeView is called first because it resets the view state; the Senden flag is set after it
     * so the switch does not undo it.
     */
    public void openSendenSettings(final Module module) {
        this.videoGroup = null;
        this.changeView(module);
        this.fromSenden = true;
    }

    private final WardrobeView wardrobe;
    /**
     * For the cosmetics module, false shows the wardrobe and true shows its ordinary settings
     * list. changeView always resets it to false.
     */
    private boolean wardrobeSettings;
    private boolean draggingWindow;
    /**
     * Non-null only while a resize drag from a window edge or corner is in progress.
     */
    private ClickGuiShell.Resize windowResize;
    private final PreviewRotation previewRotation;
    private float pointerX;
    /**
     * Offset from the window's top-left corner to the point where a title-bar drag started, kept
     * so the window does not jump under the pointer.
     */
    private float dragX;
    private float dragY;
    /**
     * Set by a slider's or hue strip's hit action and cleared on mouse release. While set, every
     * frame pushes the pointer's x into the slider's callback.
     */
    private Slider draggingSlider;
    /**
     * Keybind setting that is waiting for the next key or mouse button; the next keyTyped or
     * mouseClicked fills it in.
     */
    private KeybindSetting capturingSettingKey;
    private TextField textField;
    /**
     * opening runs for 180 ms when the menu appears. closing runs for 140 ms, and render calls the
     * close callback once it finishes.
     */
    private AnimState.Timed opening;
    private AnimState.Timed closing;
    private final Config config;

    public ClickGui(final ModuleManager modules, final Runnable close) {
        this(modules, close, null);
    }

    /**
     * config may be null. In that case the saved-module filter in refreshMenuLinks is empty, and
     * setManualSaveListener must not be called. The HUD drag layer and the HUD editor share this
     * instance's GUI state and save through persist.
     */
    public ClickGui(final ModuleManager modules, final Runnable close, final Config config) {
        this.developer = new DeveloperSettings();
        this.uiScale = 1.0f;
        this.animationScale = 1.0f;
        this.search = new TextBuffer("", 128, false);
        this.wardrobe = new WardrobeView();
        this.previewRotation = new PreviewRotation();
        this.config = config;
        this.modules = modules;
        this.close = close;
        this.hudDrag = new HudDragLayer(modules, this.gui, this::persist);
        this.hudEditor = new HudEditor(modules, this.gui, this::persist);
    }

    public void localCosmetics(final LocalCosmeticStore store) {
        this.wardrobe.localCosmetics(store);
    }

    public void setSaveListener(final Runnable listener) {
        this.saveListener = listener;
    }

    /**
     * Points the developer panel at the config file and profile id, and wraps the listener so that
     * the menu state is written before the manual save runs. The wrapped listener's future is
     * returned unchanged.
     */
    public void setManualSaveListener(final Supplier<CompletableFuture<SaveResult>> listener) {
        this.developer.preferences(this.config.file());
        this.developer.profileId(this.config::currentProfileId);
        this.developer.resultSaver(() -> {
            this.persist();
            return listener.get();
        });
    }

    /**
     * Restores category, grid scroll and search text from the GUI state, using an empty search
     * when none was stored. Call it after the state has been loaded and before the first render.
     */
    public void applyState() {
        this.category = Category.byName(this.gui.category);
        this.gridScroll.jump(this.gui.listScroll);
        this.search.reset((this.gui.search == null) ? "" : this.gui.search);
    }

    /**
     * Converts the canvas x position to framebuffer pixels, for example x 100 at scale 1.5 gives
     * 150. This is also the form persist stores.
     */
    public float getWinX() {
        return this.x * this.uiScale;
    }

    public float getWinY() {
        return this.y * this.uiScale;
    }

    /**
     * The profiles page refreshes only on a real open. The open animation also runs when the HUD
     * editor hands control back to the menu.
     */
    public void onOpen() {
        if (this.profiles != null) {
            this.profiles.refreshOnOpen();
        }
        this.animateOpen();
    }

    /**
     * Reloads presets and menu links, and drops any stale hits and close animation, before
     * starting the 180 ms ease-out that render turns into opacity and zoom.
     */
    private void animateOpen() {
        if (this.gui.presets != null) {
            this.gui.presets.reload();
        }
        this.refreshMenuLinks();
        this.hits.clear();
        this.closing = null;
        this.opening = new AnimState.Timed(180L, AnimState.OUT_CUBIC);
    }

    public boolean isEditingHud() {
        return this.editingHud;
    }

    /**
     * Ends any settings or HUD drag before the editor takes over input. When returning to the menu
     * from a HUD module's settings page, the editor is focused on that module's placements.
     */
    public void openHudEditor(final boolean returnToGui) {
        this.settingsPanel.clearInteraction();
        this.hudDrag.finishDrag();
        this.hudEditor.clear();
        if (returnToGui && this.selected instanceof HudOverlayModule) {
            this.hudEditor.focus(((HudOverlayModule) this.selected).placements());
        }
        this.returnToGui = returnToGui;
        this.editingHud = true;
    }

    /**
     * Cancels every drag in progress and the close animation. The selected module is kept for the
     * next open only when reopenModuleSettings is on and the page was not opened through Senden;
     * otherwise the menu goes back to the grid. Both external flags are then cleared and the state
     * is saved.
     */
    public void onClose() {
        this.hudDrag.finishDrag();
        this.editingHud = false;
        this.hudEditor.clear();
        this.draggingWindow = false;
        this.windowResize = null;
        this.previewRotation.cancel();
        this.closing = null;
        this.searchFocused = false;
        if (!this.fromSenden && this.selected != null && this.gui.style.reopenModuleSettings.isOn()) {
            this.clearInteraction();
        } else {
            this.videoGroup = null;
            this.changeView(null);
        }
        this.fromSenden = false;
        this.fromServerList = false;
        this.persist();
    }

    /**
     * Writes position, category, grid scroll and search text into the GUI state, then notifies the
     * save listener. Position is only written once a layout has run, because screenWidth is zero
     * before that and x and y have not been computed. The settings pane offset is always stored as
     * zero.
     */
    private void persist() {
        if (this.screenWidth > 0.0f && this.screenHeight > 0.0f) {
            this.gui.x = this.getWinX();
            this.gui.y = this.getWinY();
        }
        this.gui.category = ((this.category == null) ? null : this.category.name());
        this.gui.listScroll = this.gridScroll.target;
        this.gui.paneScroll = 0.0f;
        this.gui.search = this.search.value();
        if (this.saveListener != null) {
            this.saveListener.run();
        }
    }

    /**
     * Lets the wardrobe register a drag area clipped to the body. Pressing inside it starts
     * rotating the preview from the last pointer x and the stored yaw.
     */
    void previewDragArea(final float x, final float y, final float width, final float height) {
        this.clippedHit(x, y, width, height, () -> this.previewRotation.begin(this.pointerX, this.gui.wardrobeYaw), null);
    }

    public void releaseWardrobePreview() {
        this.previewRotation.cancel();
        this.wardrobe.release();
    }

    /**
     * Clears the search cache and stale hits, and leaves the module's settings if that module was
     * the one being shown.
     */
    public void packageRemoved(final Module module) {
        this.catalogSearch.invalidate();
        this.hits.clear();
        if (this.selected == module) {
            this.changeView(null);
        }
    }

    /**
     * Drops a video group that is no longer available. If the shown module's package has gone, the
     * menu returns to the grid, and when the page came from the server list the whole menu closes
     * instead.
     */
    public void packagesChanged() {
        this.hits.clear();
        this.hudDrag.finishDrag();
        this.hudEditor.clear();
        this.refreshMenuLinks();
        if (!this.videoModules.containsKey(this.videoGroup)) {
            this.videoGroup = null;
        }
        if (this.selected != null && !this.selected.isPackageInstalled()) {
            this.changeView(null);
            if (this.fromServerList) {
                this.requestClose();
            }
        }
    }

    /**
     * Same sequence as the Senden path: changeView first, then the flag.
     */
    public void openServerConnections(final Module module) {
        this.videoGroup = null;
        this.changeView(module);
        this.fromServerList = true;
    }

    /**
     * Back from an external page closes the menu. From wardrobe settings it returns to the
     * wardrobe of the same module, because changeView resets wardrobeSettings. videoGroup is
     * cleared only when no module is selected, so a module opened from the video page goes back to
     * that page rather than the grid.
     */
    private void goBack() {
        if (this.externalSettings()) {
            this.requestClose();
            return;
        }
        if (this.selected == null) {
            this.videoGroup = null;
        }
        this.changeView(this.wardrobeSettings ? this.selected : null);
    }

    /**
     * Lets the wardrobe set its scroll offset directly, with no easing. Hits are dropped because
     * they were placed at the old offset.
     */
    void wardrobeScroll(final float position) {
        this.settingsScroll.jump(position);
        this.hits.clear();
    }

    float wardrobeScroll() {
        return this.settingsScroll.position;
    }

    /**
     * The single view switch. Unavailable modules are ignored, so clicking one does nothing.
     * Otherwise every page flag and pending interaction is reset, the settings scroll goes back to
     * the top, and the settings panel is rebound to either an empty list or the module's settings.
     */
    private void changeView(final Module module) {
        if (module instanceof ModuleManager.UnavailableModule) {
            return;
        }
        this.accountsOpen = false;
        this.clearInteraction();
        this.wardrobeSettings = false;
        this.selected = module;
        this.styleOpen = false;
        this.profilesOpen = false;
        this.developer.unfocus();
        this.settingsScroll.jump(0.0f);
        if (module == null) {
            this.settingsPanel.bind(Collections.emptyList(), Collections.emptySet());
        } else {
            final List<MenuSetting<?>> settings = new ArrayList<MenuSetting<?>>();
            // Modules with their own menu link, and Server Connections, are not toggled from a
            // grid card, so they get an Enabled switch at the top of their settings. It saves
            // immediately.
            if (MenuRail.Link.dedicatedModule(module.getName()) || "Server Connections".equals(module.getName())) {
                settings.add(MenuSetting.toggle("Enabled", module::isEnabled, enabled -> {
                    module.setEnabled(enabled);
                    this.persist();
                }));
            }
            for (final Setting<?> setting : module.getSettings()) {
                // An item-scale setting expands into the dedicated editor controls, which read the
                // module's Scale number setting. That cast assumes any module with item scales
                // also has a numeric Scale setting.
                if (setting instanceof ItemScales) {
                    final ItemScales scales = (ItemScales) setting;
                    final NumberSetting scale = (NumberSetting) module.getSetting("Scale");
                    settings.addAll(ItemScaleEditor.controls(scales.choices(), ((Setting<Object>) setting)::get, scales::set, scale::getDouble));
                } else {
                    settings.add(MenuSetting.local(setting, ClickGui::keyName));
                }
            }
            // The module's own keybind row is always added last, after every declared setting.
            settings.add(MenuSetting.moduleKey(ClickGui::keyName, module::getKeybind, module::setKeybind, 0));
            this.settingsPanel.bind(settings, this.collapsedSettings.computeIfAbsent(module, key -> new LinkedHashSet<String>()));
        }
    }

    /**
     * Cancels every transient interaction: open color editors, text field, slider drag, key
     * capture, dropdown, search focus and wardrobe rotation. Hits are cleared because they belong
     * to what was on screen before.
     */
    private void clearInteraction() {
        this.settingsPanel.clearInteraction();
        this.releaseWardrobePreview();
        this.draggingSlider = null;
        this.textField = null;
        this.categoriesOpen = false;
        this.colorPickers.clear();
        this.searchFocused = false;
        this.clearCapture();
        this.hits.clear();
    }

    private void clearCapture() {
        this.capturingSettingKey = null;
    }

    /**
     * True when the generic settings panel is on screen: a module is selected, the interface page
     * is not open, and, for the cosmetics module, its settings view was picked instead of the
     * wardrobe.
     */
    private boolean moduleSettingsOpen() {
        return this.selected != null && !this.styleOpen && (!(this.selected instanceof CosmeticsModule) || this.wardrobeSettings);
    }

    /**
     * The Senden path closes at once through onClose. Otherwise a 140 ms close animation starts
     * once; calling this again while it runs does not restart it, and render calls the close
     * callback after it finishes.
     */
    private void requestClose() {
        if (this.fromSenden) {
            this.onClose();
            return;
        }
        if (this.closing == null) {
            this.closing = new AnimState.Timed(140L, AnimState.IN_OUT_CUBIC);
        }
    }

    /**
     * Input is handled in strict precedence: HUD editor, a pending key capture, HUD dragging
     * outside the window, the menu key bound to a mouse button, window resize, the settings panel,
     * then the hit list from the last frame. Window dragging from the title bar comes last. Only
     * the left and right buttons get past the busy-state check.
     */
    public void mouseClicked(float mx, float my, final int button) {
        if (this.editingHud) {
            this.hudEditor.mouseClicked(mx, my, button);
            return;
        }
        // While the panel waits for a key, any mouse button is passed to it as the captured input.
        // The coordinates are irrelevant, so zeros are sent.
        if (this.moduleSettingsOpen() && this.settingsPanel.capturingKey() && this.closing == null) {
            this.settingsPanel.press(0.0f, 0.0f, button);
            return;
        }
        // Mouse buttons are stored as negative key codes (button - 100).
        if (this.capturingSettingKey != null && this.capturingSettingKey.allowsMouse() && button >= 0 && button < 100) {
            this.capturingSettingKey.set(button - 100);
            this.clearCapture();
            this.persist();
            return;
        }
        // A click outside the window goes to the HUD drag layer first, but only when the menu is
        // not closing, not external and not rotating the preview. A consumed click also ends text
        // editing and closes the category dropdown.
        if (!this.externalSettings() && this.closing == null && !this.previewRotation.dragging() && !this.insideWindow(mx, my) && this.hudDrag.mouseClicked(mx, my, button, this.framebufferWidth, this.framebufferHeight)) {
            this.finishTextEdit(true);
            this.categoriesOpen = false;
            return;
        }
        if (this.hudDrag.isDragging()) {
            return;
        }
        // Uses the same negative encoding as mouse keybinds, so a menu key bound to a mouse button
        // closes the menu.
        if (this.gui.isMenuKey(button - 100)) {
            this.requestClose();
            return;
        }
        // Ignores clicks while any drag or the close animation is running, and ignores buttons
        // other than left and right.
        if (this.closing != null || this.draggingWindow || this.windowResize != null || this.previewRotation.dragging() || this.draggingSlider != null || (button != 0 && button != 1)) {
            return;
        }
        // From here on, coordinates are in canvas units with the open-animation zoom removed. They
        // match the hit rectangles recorded while drawing.
        mx = this.unscale(mx, this.centerX);
        final float canvasY = this.unscale(my, this.centerY);
        this.pointerX = mx;
        // A left press on a window edge starts a resize and wins over anything drawn under that
        // edge.
        if (button == 0) {
            this.windowResize = ClickGuiShell.beginResize(new PixelRect(this.x, this.y, this.windowWidth, this.windowHeight), mx, canvasY);
            if (this.windowResize != null) {
                return;
            }
        }
        this.searchFocused = false;
        this.clearCapture();
        // When the panel consumes the press and starts a drag, the settings scroll is frozen at
        // its current position so content does not slide under the pointer.
        if (this.moduleSettingsOpen() && this.settingsPanel.press(mx, canvasY, button)) {
            if (this.settingsPanel.dragging()) {
                this.settingsScroll.target = this.settingsScroll.position;
            }
            return;
        }
        // Hits are in drawing order, so the first match is whatever was registered earliest.
        // Layers drawn later, such as the category dropdown, clear the list before adding their
        // own targets.
        for (final Hit hit : this.hits) {
            if (contains(mx, canvasY, hit.x, hit.y, hit.w, hit.h)) {
                // A left click on a text box opens editing for that setting, committing any other
                // open field first, and places the caret without running an action.
                if (button == 0 && hit instanceof TextHit) {
                    final TextHit text = (TextHit) hit;
                    if (this.textField == null || this.textField.setting != text.setting) {
                        this.finishTextEdit(true);
                        this.textField = new TextField(text.setting);
                    }
                    // The 8 units match the padding drawTextInput puts before the text, and adding
                    // the field's scroll turns the screen position into an offset within the full
                    // string.
                    this.textField.moveCaret(text.font, mx - text.x - 8.0f + this.textField.scroll);
                    return;
                }
                this.finishTextEdit(true);
                final Runnable action = (button == 0) ? hit.left : hit.right;
                if (action != null) {
                    action.run();
                    // An action that started a slider drag is applied at once at the press
                    // position. Saving waits until release; any other action saves right away.
                    if (this.draggingSlider != null) {
                        this.settingsScroll.target = this.settingsScroll.position;
                        this.draggingSlider.update(mx);
                    } else {
                        this.persist();
                    }
                }
                return;
            }
        }
        // A click on empty space commits any text edit. If the dropdown was open, the click only
        // closes it.
        this.finishTextEdit(true);
        if (this.categoriesOpen) {
            this.categoriesOpen = false;
            this.hits.clear();
            return;
        }
        // The top 60 units of the window act as the title bar and start a window drag.
        if (button == 0 && contains(mx, canvasY, this.x, this.y, this.windowWidth, 60.0f)) {
            this.draggingWindow = true;
            this.dragX = mx - this.x;
            this.dragY = canvasY - this.y;
        }
    }

    /**
     * The HUD drag layer always hears the release, even while the HUD editor is active, so a drag
     * it owns can end. Only left releases do anything else. Each finished drag applies the final
     * pointer position once more before saving.
     */
    public void mouseReleased(final float mx, final float my, final int button) {
        this.hudDrag.mouseReleased(mx, my, button);
        if (this.editingHud) {
            this.hudEditor.mouseReleased(mx, my, button);
            return;
        }
        if (button != 0) {
            return;
        }
        // When the settings panel handles the release, the preview, slider and window drags are
        // not checked.
        if (this.moduleSettingsOpen() && this.settingsPanel.release(this.unscale(mx, this.centerX), button)) {
            return;
        }
        // A finished preview rotation stores the final yaw and saves it.
        if (this.previewRotation.finish(this.unscale(mx, this.centerX))) {
            this.gui.wardrobeYaw = this.previewRotation.yaw();
            this.persist();
        }
        if (this.draggingSlider != null) {
            this.draggingSlider.update(this.unscale(mx, this.centerX));
            this.draggingSlider = null;
            this.persist();
        }
        if (this.windowResize != null) {
            this.resizeWindow(mx, my);
            this.windowResize = null;
            this.persist();
        }
        if (this.draggingWindow) {
            this.updateWindowDrag(mx, my);
            this.draggingWindow = false;
            this.persist();
        }
    }

    /**
     * HUD editor first, then HUD scrolling outside the window. The wheel is ignored during any
     * drag, while closing or while the dropdown is open, and only counts when the pointer is
     * inside the window body.
     */
    public void mouseScrolled(float mx, float my, final int delta) {
        if (this.editingHud) {
            this.hudEditor.mouseScrolled(mx, my, delta);
            return;
        }
        if (!this.externalSettings() && !this.insideWindow(mx, my) && this.hudDrag.mouseScrolled(mx, my, delta)) {
            return;
        }
        if (this.closing != null || this.draggingWindow || this.windowResize != null || this.previewRotation.dragging() || this.draggingSlider != null || this.settingsPanel.dragging() || this.hudDrag.isDragging() || this.categoriesOpen) {
            return;
        }
        mx = this.unscale(mx, this.centerX);
        my = this.unscale(my, this.centerY);
        if (contains(mx, my, this.x + 1.0f, this.bodyTop, this.windowWidth - 2.0f, this.bodyBottom - this.bodyTop)) {
            if (this.moduleSettingsOpen() && this.settingsPanel.scrollOptions(mx, my, delta)) {
                return;
            }
            // Every page other than the module grid shares settingsScroll.
            final Scroll scroll = (this.selected != null || this.videoGroup != null || this.styleOpen || this.profilesOpen) ? this.settingsScroll : this.gridScroll;
            // Moves the target only; Scroll.update eases position towards it during drawing. For
            // example, a delta of 120 moves the target up 45.6 units, clamped to between 0 and the
            // last computed maximum.
            scroll.target = clamp(scroll.target - delta * 0.38f, scroll.max);
            this.settingsPanel.invalidateTargets();
        }
    }

    /**
     * Returns true only when the HUD editor closes without returning to the menu; every other path
     * returns false. The HUD editor, profile naming and open settings-panel editors each get the
     * key before the menu's own shortcuts.
     */
    public boolean keyTyped(final char c, final int key) {
        if (this.editingHud) {
            if (this.hudEditor.keyTyped(key)) {
                this.editingHud = false;
                this.hudEditor.clear();
                this.persist();
                if (!this.returnToGui) {
                    return true;
                }
                this.animateOpen();
            }
            return false;
        }
        if (this.closing != null) {
            return false;
        }
        // While a profile is being named, keys that the page does not handle become typed
        // characters, except when Control is held.
        if (this.profilesOpen && this.profiles.naming()) {
            final boolean control = LegacyTextInput.control();
            if (!this.profiles.key(key, control, LegacyTextInput.shift()) && !control) {
                this.profiles.text(c);
            }
            this.hits.clear();
            return false;
        }
        // Escape with a module page open starts closing the whole menu. The key is still offered
        // to the settings panel and text editing below, but the later shortcut branch stops early.
        final boolean escapeModule = key == Keyboard.KEY_ESCAPE && this.selected != null;
        if (escapeModule) {
            this.requestClose();
        }
        // Control with F focuses the search box and selects its text, but only on the bare module
        // grid.
        if (key == Keyboard.KEY_F && LegacyTextInput.control() && this.selected == null && this.videoGroup == null && !this.styleOpen && !this.profilesOpen && !this.categoriesOpen) {
            this.searchFocused = true;
            this.search.selectAll();
            return false;
        }
        if (this.moduleSettingsOpen() && this.settingsPanel.key(key, false, LegacyTextInput.control(), LegacyTextInput.shift(), c)) {
            return false;
        }
        // In a text field, Escape drops the edit without committing, and Enter or keypad Enter
        // commits it while keeping the field open if the value is refused.
        if (this.textField != null) {
            if (key == Keyboard.KEY_ESCAPE) {
                this.textField = null;
            } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
                this.finishTextEdit(false);
            } else {
                this.textField.keyTyped(c, key);
            }
        } else if (this.capturingSettingKey != null) {
            // During key capture, Escape clears the binding to 0, which keyName shows as "None",
            // instead of binding Escape.
            final int bind = (key == Keyboard.KEY_ESCAPE) ? 0 : key;
            this.capturingSettingKey.set(bind);
            this.clearCapture();
            this.persist();
        } else {
            // On the interface page the developer panel may consume keys before any navigation.
            if (this.styleOpen && this.developer.key(key, LegacyTextInput.shift())) {
                return false;
            }
            if (escapeModule) {
                return false;
            }
            if (this.categoriesOpen && key == Keyboard.KEY_ESCAPE) {
                this.categoriesOpen = false;
                this.hits.clear();
            } else if (key == Keyboard.KEY_ESCAPE && (this.videoGroup != null || this.styleOpen || this.profilesOpen)) {
                this.goBack();
                this.persist();
            } else if (this.searchFocused && key != Keyboard.KEY_ESCAPE) {
                this.editSearch(c, key);
            } else if (key == Keyboard.KEY_ESCAPE || this.gui.isMenuKey((key == 0) ? (c + 256) : key)) {
                this.requestClose();
            } else if (this.selected == null && this.videoGroup == null && !this.styleOpen && !this.profilesOpen && !this.categoriesOpen && !this.accountsOpen) {
                this.editSearch(c, key);
            }
        }
        return false;
    }

    /**
     * Commits the open text field. Saving happens only if the stored value actually changed. When
     * the commit is refused, the field stays open after Enter so the invalid marker shows, but is
     * discarded when the user clicked elsewhere.
     */
    private void finishTextEdit(final boolean clickedAway) {
        if (this.textField == null) {
            return;
        }
        final String previous = this.textField.setting.get();
        if (this.textField.commit()) {
            final boolean changed = !previous.equals(this.textField.setting.get());
            this.textField = null;
            if (changed) {
                this.persist();
            }
        } else if (clickedAway) {
            this.textField = null;
        }
    }

    /**
     * Enter just unfocuses. A printable character typed without Control focuses the box first,
     * while control characters and shortcuts are ignored while unfocused. The grid scrolls back to
     * the top only when the text really changed.
     */
    private void editSearch(final char c, final int key) {
        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            this.searchFocused = false;
            return;
        }
        if (!this.searchFocused && !LegacyTextInput.control() && !Character.isISOControl(c)) {
            this.searchFocused = true;
        }
        if (!this.searchFocused) {
            return;
        }
        final String previous = this.search.value();
        LegacyTextInput.edit(this.search, c, key);
        if (previous.equals(this.search.value())) {
            return;
        }
        this.gridScroll.jump(0.0f);
        this.hits.clear();
    }

    /**
     * Convenience overloads that fill in a GUI scale of 2 and zero partial ticks.
     */
    public void render(final Renderer r, final AnimState anims, final float mx, final float my, final int width, final int height) {
        this.render(r, anims, mx, my, width, height, 2);
    }

    public void render(final Renderer r, final AnimState anims, final float mx, final float my, final int width, final int height, final int guiScale) {
        this.render(r, anims, mx, my, width, height, guiScale, 0.0f);
    }

    /**
     * A finished close animation ends the menu here, before any drawing, so the close callback
     * runs exactly once. Then layout, window drag and resize are updated, the backdrop and HUD
     * layer are drawn, and the window is drawn inside a matrix that scales by uiScale and then
     * zooms around the window centre.
     */
    public void render(final Renderer r, final AnimState anims, final float mx, final float my, final int width, final int height, final int guiScale, final float partialTicks) {
        if (this.editingHud) {
            this.hudEditor.render(r, mx, my, width, height, partialTicks);
            return;
        }
        if (this.closing != null && this.closing.done()) {
            this.closing = null;
            this.close.run();
            return;
        }
        anims.update();
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        this.layout(width, height);
        // Opacity is the opening progress multiplied by the remaining close progress, for example
        // 0.8 opening and 0.25 closing gives 0.8 × 0.75 = 0.6.
        float opacity = (this.opening == null) ? 1.0f : this.opening.value();
        if (this.closing != null) {
            opacity *= 1.0f - this.closing.value();
        }
        if (this.draggingWindow && !this.hudDrag.isDragging()) {
            this.updateWindowDrag(mx, my);
        }
        if (this.windowResize != null && !this.hudDrag.isDragging()) {
            this.resizeWindow(mx, my);
        }
        this.centerX = this.x + this.windowWidth / 2.0f;
        this.centerY = this.y + this.windowHeight / 2.0f;
        // Opacity 0 gives a 0.96 zoom and opacity 1 gives 1.0. The zoom is forced to 1 during any
        // drag so pointer conversion does not change under the cursor.
        this.animationScale = ((this.draggingWindow || this.windowResize != null || this.previewRotation.dragging() || this.draggingSlider != null || this.settingsPanel.dragging()) ? 1.0f : (0.96f + 0.04f * opacity));
        r.rect(0.0f, 0.0f, width, height, Theme.fade(this.gui.style.scrim.argb(), opacity));
        if (!this.externalSettings()) {
            // The HUD layer only sees the real pointer when it owns a drag or the pointer is
            // outside the window. Otherwise the pointer is moved far off-screen so nothing in it
            // shows hover.
            final boolean hudHover = this.hudDrag.isDragging() || !this.insideWindow(mx, my);
            this.hudDrag.render(r, anims, hudHover ? mx : -10000.0f, hudHover ? my : -10000.0f, width, height, opacity);
        }
        // While a HUD element is being dragged, the menu gets an off-screen pointer so nothing
        // inside it shows hover.
        final float adjustedMx = this.hudDrag.isDragging() ? -10000.0f : this.unscale(mx, this.centerX);
        final float adjustedMy = this.hudDrag.isDragging() ? -10000.0f : this.unscale(my, this.centerY);
        if (this.previewRotation.dragging()) {
            this.gui.wardrobeYaw = this.previewRotation.move(adjustedMx);
        }
        if (this.draggingSlider != null) {
            this.draggingSlider.update(adjustedMx);
        }
        // Hits are rebuilt from scratch by drawWindow below, which is why every click is judged
        // against the frame that was last drawn.
        this.hits.clear();
        // The try/finally keeps the GL matrix stack balanced even if drawing throws.
        GL11.glPushMatrix();
        try {
            GL11.glScalef(this.uiScale, this.uiScale, 1.0f);
            GL11.glTranslatef(this.centerX, this.centerY, 0.0f);
            GL11.glScalef(this.animationScale, this.animationScale, 1.0f);
            GL11.glTranslatef(-this.centerX, -this.centerY, 0.0f);
            this.drawWindow(r, anims, adjustedMx, adjustedMy, opacity);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Hit test against the whole window in canvas units, after removing the scale and zoom from
     * the framebuffer coordinates.
     */
    private boolean insideWindow(final float mx, final float my) {
        return contains(this.unscale(mx, this.centerX), this.unscale(my, this.centerY), this.x, this.y, this.windowWidth, this.windowHeight);
    }

    public float getWindowWidth() {
        return this.windowWidth;
    }

    public float getWindowHeight() {
        return this.windowHeight;
    }

    public float getMenuScale() {
        return this.uiScale;
    }

    /**
     * Scale for non-classic layouts only, without the interface scale factor that layout applies.
     */
    static float menuScale(final int width, final int height, final boolean auto, final float manual) {
        return ClickGuiShell.scale(width, height, false, auto, manual);
    }

    /**
     * Columns of a 171-unit card plus 9-unit gap that fit, never less than one; for example a
     * width of 740 gives (740 + 9) / 180 ≈ 4.16, so 4 columns.
     */
    static int gridColumns(final float contentWidth) {
        return Math.max(1, (int) ((contentWidth + 9.0f) / 180.0f));
    }

    /**
     * Recomputes scale, screen size and window size only when the classic flag, screen size or
     * scale changed. The window is placed from the saved position on the first layout, re-centred
     * across a layout switch, and otherwise shifted so its centre follows half the change in
     * screen and window size. The result is then rounded and clamped on screen.
     */
    private void layout(final int width, final int height) {
        final boolean classic = this.gui.style.isClassic();
        final boolean auto = this.gui.style.autoScale.isOn();
        final float manual = this.gui.style.scale.getFloat();
        float nextScale = ClickGuiShell.scale(width, height, classic, auto, manual, this.gui.interfaceScale.factor());
        // While a slider is dragged the scale is held, so dragging the scale slider cannot resize
        // the window under the pointer mid-drag.
        if (this.draggingSlider != null && classic == this.classicLayout) {
            nextScale = this.uiScale;
        }
        final float nextWidth = width / nextScale;
        final float nextHeight = height / nextScale;
        if (classic == this.classicLayout && this.screenWidth == nextWidth && this.screenHeight == nextHeight && this.uiScale == nextScale) {
            return;
        }
        final float oldWidth = this.windowWidth;
        final float oldHeight = this.windowHeight;
        final boolean switchedLayout = this.screenWidth > 0.0f && classic != this.classicLayout;
        this.classicLayout = classic;
        // Stored size wins over the default width and height, within the screen, with a floor of
        // 360 by 228 units.
        this.windowWidth = ClickGuiShell.dimension(this.gui.width, ClickGuiShell.width(nextWidth, classic), nextWidth, 360.0f);
        this.windowHeight = ClickGuiShell.dimension(this.gui.height, ClickGuiShell.height(nextHeight), nextHeight, 228.0f);
        // First layout, or after resetMenuWindow zeroed the screen size: the position comes from
        // the stored framebuffer coordinates.
        if (this.screenWidth == 0.0f) {
            this.x = ClickGuiShell.initialPosition(this.gui.x, this.windowWidth, nextWidth, nextScale);
            this.y = ClickGuiShell.initialPosition(this.gui.y, this.windowHeight, nextHeight, nextScale);
        } else if (switchedLayout) {
            this.x = (this.x + oldWidth / 2.0f) * this.uiScale / nextScale - this.windowWidth / 2.0f;
            this.y = (this.y + oldHeight / 2.0f) * this.uiScale / nextScale - this.windowHeight / 2.0f;
            this.draggingWindow = false;
            this.windowResize = null;
        } else {
            this.x += (nextWidth - this.screenWidth - this.windowWidth + oldWidth) / 2.0f;
            this.y += (nextHeight - this.screenHeight - this.windowHeight + oldHeight) / 2.0f;
            this.draggingWindow = false;
            this.windowResize = null;
        }
        this.screenWidth = nextWidth;
        this.screenHeight = nextHeight;
        this.uiScale = nextScale;
        this.clampPosition();
        // A layout switch or a slider drag cut off by a resize is ended here and saved, because
        // the slider's geometry no longer matches the screen.
        if (switchedLayout || this.draggingSlider != null) {
            this.draggingSlider = null;
            this.persist();
        }
    }

    /**
     * Recomputes bounds from the pointer; Shift and Control are passed through as modifiers. The
     * new size is stored in the GUI state at once, but saving waits for the release.
     */
    private void resizeWindow(final float mx, final float my) {
        final PixelRect bounds = this.windowResize.at(this.unscale(mx, this.centerX), this.unscale(my, this.centerY), this.screenWidth, this.screenHeight, LegacyTextInput.shift(), LegacyTextInput.control());
        this.x = bounds.x;
        this.y = bounds.y;
        this.windowWidth = bounds.width;
        this.windowHeight = bounds.height;
        this.gui.width = this.windowWidth;
        this.gui.height = this.windowHeight;
    }

    /**
     * Stores -1 for size and position and zeroes the screen size, so the layout below takes its
     * first-layout branch and rebuilds the window from those stored values. The result is then
     * saved.
     */
    private void resetMenuWindow() {
        this.draggingWindow = false;
        this.windowResize = null;
        this.gui.height = -1.0f;
        this.gui.width = -1.0f;
        this.gui.y = -1.0f;
        this.gui.x = -1.0f;
        this.screenWidth = 0.0f;
        this.screenHeight = 0.0f;
        this.settingsScroll.jump(0.0f);
        this.layout(this.framebufferWidth, this.framebufferHeight);
        this.hits.clear();
        this.persist();
    }

    /**
     * The margin is 12 framebuffer pixels expressed in canvas units, so it stays the same on
     * screen at any scale.
     */
    private void updateWindowDrag(final float mx, final float my) {
        this.x = ClickGuiShell.dragPosition(this.unscale(mx, this.centerX) - this.dragX, this.windowWidth, this.screenWidth, 12.0f / this.uiScale);
        this.y = ClickGuiShell.dragPosition(this.unscale(my, this.centerY) - this.dragY, this.windowHeight, this.screenHeight, 12.0f / this.uiScale);
    }

    /**
     * Rounds to whole units and keeps the window inside the screen. When the window is larger than
     * the screen, clamp returns 0, so the top-left corner stays visible.
     */
    private void clampPosition() {
        this.x = Math.round(clamp(this.x, this.screenWidth - this.windowWidth));
        this.y = Math.round(clamp(this.y, this.screenHeight - this.windowHeight));
    }

    /**
     * Undoes the menu scale and the zoom about the given centre, so framebuffer coordinates become
     * the canvas units used by hits.
     */
    private float unscale(final float coordinate, final float center) {
        return ClickGuiShell.pointer(coordinate, this.uiScale, center, this.animationScale);
    }

    /**
     * Draws the frame and header buttons, then one of three bodies: the accounts page filling the
     * window, a settings-style page, or the module grid with either a side rail or a filter
     * dropdown. The argument e is the current opacity and fades every colour. It also sets bodyTop
     * and bodyBottom for later clipping and scrolling.
     */
    private void drawWindow(final Renderer r, final AnimState anims, final float mx, final float my, final float e) {
        final boolean classic = this.gui.style.isClassic();
        ClickGuiShell.window(r, this.gui.style, this.x, this.y, this.windowWidth, this.windowHeight, e);
        // Two small bars form the resize grip in the bottom-right corner.
        r.rect(this.x + this.windowWidth - 12.0f, this.y + this.windowHeight - 4.0f, 8.0f, 2.0f, Theme.fade(-5592406, e));
        r.rect(this.x + this.windowWidth - 4.0f, this.y + this.windowHeight - 12.0f, 2.0f, 8.0f, Theme.fade(-5592406, e));
        // Accounts replace the whole window content, including the close button, and return to the
        // grid through the page's own callback.
        if (this.accountsOpen) {
            final UiFrame frame = new UiFrame(new MenuCanvas(r), this.framebufferWidth, this.framebufferHeight);
            final PixelRect area = new PixelRect(this.x, this.y, this.windowWidth, this.windowHeight);
            frame.clipped(area, () -> this.accountsPage.draw(frame, this.menuTheme(r), area, (b, action) -> this.hits.add(new Hit(b.x, b.y, b.width, b.height, action, null)), () -> this.changeView(null)));
            return;
        }
        // The close button is always drawn first, so its hit wins over anything registered later
        // in the same place.
        final float closeX = this.x + this.windowWidth - 20.0f - 32.0f;
        this.presetButton(r, anims, "close", "×", closeX, this.y + 14.0f, 32.0f, 32.0f, mx, my, false, e);
        this.hits.add(new Hit(closeX, this.y + 14.0f, 32.0f, 32.0f, this::requestClose, null));
        // External pages have no Edit HUD button, so the title may extend up to the close button.
        // The replay viewer needs a wider button, which moves editX further left.
        float editX = this.externalSettings() ? closeX : (closeX - 82.0f);
        final boolean wardrobeOpen = this.selected instanceof CosmeticsModule && !this.wardrobeSettings;
        if (this.selected instanceof ReplayViewerModule) {
            editX = closeX - 115.0f;
            this.presetButton(r, anims, "replayCenter", "Replay Center", editX, this.y + 14.0f, 107.0f, 32.0f, mx, my, false, e);
            final ReplayViewerModule viewer = (ReplayViewerModule) this.selected;
            this.hits.add(new Hit(editX, this.y + 14.0f, 107.0f, 32.0f, viewer::openReplayCenter, null));
        } else if (wardrobeOpen) {
            this.presetButton(r, anims, "wardrobeSettings", "Settings", editX, this.y + 14.0f, 74.0f, 32.0f, mx, my, false, e);
            this.hits.add(new Hit(editX, this.y + 14.0f, 74.0f, 32.0f, () -> {
                this.changeView(this.selected);
                this.wardrobeSettings = true;
            }, null));
        } else if (!this.externalSettings()) {
            this.presetButton(r, anims, "editHud", "Edit HUD", editX, this.y + 14.0f, 74.0f, 32.0f, mx, my, false, e);
            this.hits.add(new Hit(editX, this.y + 14.0f, 74.0f, 32.0f, () -> this.openHudEditor(true), null));
        }
        // Leaves a 20-unit margin under the body; drawGrid's footer may raise it further.
        this.bodyBottom = this.y + this.windowHeight - 20.0f;
        if (this.selected != null || this.videoGroup != null || this.styleOpen || this.profilesOpen) {
            this.drawSettings(r, anims, mx, my, e, editX);
            return;
        }
        // The header takes 90 units in classic layout and 136 otherwise. The rail is used only
        // when it fits alongside the filters and links.
        final float bodyHeight = this.windowHeight - (classic ? 90 : 136);
        // When the rail fits, the filter list shows there, so any open dropdown is closed.
        final boolean rail = MenuRail.fits(this.windowWidth - 40.0f, bodyHeight, 370.0f, CLASSIC_FILTERS.size(), this.menuLinks.size());
        if (rail) {
            this.categoriesOpen = false;
        }
        r.atom(this.x + 20.0f, this.y + 18.0f, 24, Theme.fade(r.theme.accent(), e));
        // Classic layout with a rail puts the search box in the title bar, right-aligned before
        // the header buttons and at most 274 units wide, so the grid starts just under the title
        // bar.
        if (classic && rail) {
            r.menuText(r.title, "Neutron", this.x + 20.0f + 34.0f, this.y + 15.0f, Theme.fade(this.gui.style.text.get(), e));
            final float titleEnd = this.x + 20.0f + 34.0f + r.title.width("Neutron");
            final float searchW = Math.min(274.0f, editX - titleEnd - 16.0f);
            this.drawSearch(r, editX - searchW - 8.0f, this.y + 14.0f, searchW, e);
            this.bodyTop = this.y + 60.0f + 10.0f;
            this.drawGrid(r, anims, mx, my, e, rail);
            return;
        }
        r.menuText(r.title, classic ? "Neutron" : ((this.windowWidth >= 480.0f) ? "Available mods" : "Modules"), this.x + 20.0f + 35.0f, this.y + 15.0f, Theme.fade(this.gui.style.text.get(), e));
        r.rect(this.x + 20.0f, this.y + 60.0f - 1.0f, this.windowWidth - 40.0f, 1.0f, Theme.fade(352321535, e));
        // Without a rail, a 148-unit filter button sits to the right of the search box with a
        // 9-unit gap. With a rail the search box spans the full width.
        final float filterW = rail ? 0.0f : 148.0f;
        final float searchW2 = this.windowWidth - 40.0f - (rail ? 0.0f : (filterW + 9.0f));
        final float filterX = this.x + this.windowWidth - 20.0f - filterW;
        final float rowY = this.y + 60.0f + 12.0f;
        this.drawSearch(r, this.x + 20.0f, rowY, searchW2, e);
        if (!rail) {
            String filter = this.gui.filters.label((this.category == null) ? null : this.category.display());
            filter = r.label.ellipsis(filter, filterW - 26.0f);
            this.presetButton(r, anims, "category", filter, filterX, rowY, filterW, 32.0f, mx, my, this.categoriesOpen, e);
            r.chevron(filterX + filterW - 16.0f, rowY + 16.0f, Theme.fade(-5592406, e));
            this.hits.add(new Hit(filterX, rowY, filterW, 32.0f, () -> this.categoriesOpen = !this.categoriesOpen, null));
        }
        this.bodyTop = rowY + 44.0f;
        // The grid gets an off-screen pointer while the dropdown is open so cards under it do not
        // show hover. The dropdown is drawn afterwards and replaces the hit list.
        this.drawGrid(r, anims, this.categoriesOpen ? -10000.0f : mx, my, e, rail);
        if (this.categoriesOpen) {
            this.drawCategories(r, filterX, rowY + 36.0f, filterW, mx, my, e);
        }
    }

    /**
     * Draws the search box and registers a hit that focuses it. While focused, the text scrolls
     * left so the caret stays visible, and the selection is drawn behind it. While unfocused, an
     * empty box shows the filter hint and long text ends with an ellipsis.
     */
    private void drawSearch(final Renderer r, final float left, final float top, final float width, final float e) {
        final boolean classic = this.gui.style.isClassic();
        r.rounded(left, top, width, 32.0f, 6.0f, Theme.fade(classic ? this.gui.style.tile.argb() : -299881674, e));
        r.ring(left, top, width, 32.0f, 6.0f, 1.0f, Theme.fade(this.searchFocused ? r.theme.accent() : (classic ? this.gui.style.border.argb() : 352321535), e));
        r.magnifier(left + 9.0f, top + 9.0f, Theme.fade(-5592406, e));
        final float textX = left + 29.0f;
        final float textWidth = width - 37.0f;
        final float textY = top + (32 - r.body.drawHeight) / 2.0f;
        if (this.searchFocused) {
            // advance is the caret's x offset within the text. Any part beyond the box width, plus
            // 2 units, is scrolled off to the left.
            final float advance = r.body.width(this.search.value().substring(0, this.search.caret()));
            final float drawX = textX - Math.max(0.0f, advance - textWidth + 2.0f);
            r.pushScissor(textX, top + 1.0f, textWidth, 30.0f);
            try {
                final float start = r.body.width(this.search.value().substring(0, this.search.start()));
                final float end = r.body.width(this.search.value().substring(0, this.search.end()));
                if (start < end) {
                    r.rect(drawX + start, top + 9.0f, end - start, 14.0f, Theme.fade(Theme.alpha(r.theme.accent(), 0.35f), e));
                }
                r.menuText(r.body, this.search.value(), drawX, textY, Theme.fade(this.gui.style.text.get(), e));
                // Caret blinks every 500 ms.
                if (System.currentTimeMillis() / 500L % 2L == 0L) {
                    r.rect(drawX + advance + 1.0f, top + 9.0f, 1.0f, 14.0f, Theme.fade(this.gui.style.text.get(), e));
                }
            } finally {
                r.popScissor();
            }
        } else {
            final String label = this.search.value().isEmpty() ? this.gui.filters.searchHint(textWidth) : this.search.value();
            r.menuText(r.body, r.body.ellipsis(label, textWidth), textX, textY, Theme.fade(this.search.value().isEmpty() ? -5592406 : ((int) this.gui.style.text.get()), e));
        }
        this.hits.add(new Hit(left, top, width, 32.0f, () -> this.searchFocused = true, null));
    }

    /**
     * Clears all earlier hits so that, while open, only the dropdown rows can be clicked; a click
     * elsewhere finds no hit and just closes it. Rows are 24 units tall with 4 units of padding
     * above and below the list.
     */
    private void drawCategories(final Renderer r, final float left, final float top, final float width, final float mx, final float my, final float e) {
        this.hits.clear();
        final int row = 24;
        final int height = row * CLASSIC_FILTERS.size() + 8;
        r.rounded(left, top, width, height, 7.0f, Theme.fade(-15724528, e));
        r.ring(left, top, width, height, 7.0f, 1.0f, Theme.fade(352321535, e));
        for (int i = 0; i < CLASSIC_FILTERS.size(); ++i) {
            final String item = CLASSIC_FILTERS.get(i);
            final float cy = top + 4.0f + i * row;
            final boolean over = contains(mx, my, left, cy, width, row);
            final boolean active = this.activeFilter(item);
            if (over || active) {
                r.rounded(left + 4.0f, cy, width - 8.0f, row, 4.0f, Theme.fade(318767103, e));
            }
            r.menuText(r.label, (item == null) ? "All categories" : item, left + 12.0f, cy + 2.0f, Theme.fade(active ? r.theme.accent() : ((int) this.gui.style.text.get()), e));
            this.hits.add(new Hit(left, cy, width, row, () -> this.selectFilter(item), null));
        }
    }

    /**
     * Mode labels match on the active filter mode. Category names match on the current category,
     * and the null "All categories" entry additionally needs the ALL mode, so it is not
     * highlighted while Enabled or Favorites is active.
     */
    private boolean activeFilter(final String item) {
        final ModuleFilters.Mode mode = ModuleFilters.named(item);
        return (mode != null) ? (this.gui.filters.mode() == mode) : (this.category == Category.byName(item) && (item != null || this.gui.filters.mode() == ModuleFilters.Mode.ALL));
    }

    /**
     * Picking a mode toggles that mode. Picking a category sets it, and the null entry also
     * toggles ALL. In every case the dropdown closes and the grid returns to the top.
     */
    private void selectFilter(final String item) {
        final ModuleFilters.Mode mode = ModuleFilters.named(item);
        if (mode != null) {
            this.gui.filters.toggleFilter(mode);
        } else {
            this.category = Category.byName(item);
            if (item == null) {
                this.gui.filters.toggleFilter(ModuleFilters.Mode.ALL);
            }
        }
        this.categoriesOpen = false;
        this.gridScroll.jump(0.0f);
        this.hits.clear();
    }

    /**
     * The accounts and chip actions open the accounts page, and the wardrobe action opens the
     * cosmetics module when it exists. Every other action, including wardrobe without cosmetics,
     * opens the interface page.
     */
    public void titlePage(final ThemeScreens.Action action) {
        if (action == ThemeScreens.Action.ACCOUNTS || action == ThemeScreens.Action.CHIP) {
            this.changeView(null);
            this.accountsOpen = true;
        } else if (action == ThemeScreens.Action.WARDROBE && this.modules.get("Cosmetics") != null) {
            this.changeView(this.modules.get("Cosmetics"));
        } else {
            this.openInterfaceSettings();
        }
    }

    private void openInterfaceSettings() {
        this.changeView(null);
        this.styleOpen = true;
    }

    /**
     * Takes the first group in the map's iteration order, so the map must not be empty.
     */
    private void openVideoSettings() {
        this.changeView(null);
        this.videoGroup = this.videoModules.keySet().iterator().next();
    }

    /**
     * Rebuilds the grid modules, the video groups and the menu links from the module manager.
     * Links exist only for features that are present: video when any group has modules, cosmetics
     * and emotes when those modules exist, and profiles when a page is bound.
     */
    public void refreshMenuLinks() {
        final Map<String, Module> catalog = this.modules.menuModules((this.config == null) ? Collections.emptySet() : this.config.savedModuleNames());
        this.menuModules = new ArrayList<Module>(catalog.values());
        this.videoModules = VideoGroup.available(catalog::get);
        this.menuLinks = MenuRail.Link.available(!this.videoModules.isEmpty(), this.modules.get("Cosmetics") != null, this.modules.get("Emotes") != null, this.profiles != null);
    }

    /**
     * Registers one rail or footer link. The action runs when clicked, not when drawn, so it sees
     * the state at click time.
     */
    private void menuLink(final PixelRect bounds, final MenuRail.Link link) {
        this.hits.add(new Hit(bounds.x, bounds.y, bounds.width, bounds.height, () -> {
            switch (link) {
                case INTERFACE: {
                    this.openInterfaceSettings();
                    break;
                }
                case PROFILES: {
                    this.changeView(null);
                    this.profilesOpen = true;
                    this.profiles.open();
                    break;
                }
                case ACCOUNTS: {
                    this.changeView(null);
                    this.accountsOpen = true;
                    break;
                }
                case VIDEO: {
                    this.openVideoSettings();
                    break;
                }
                case COSMETICS:
                case EMOTES: {
                    // Cosmetics and Emotes links open the module whose name equals the link label.
                    this.changeView(this.modules.get(link.label()));
                    break;
                }
            }
        }, null));
    }

    /**
     * Refreshes the search cache from the current text, category and filters, lays out the rail or
     * footer around the body, then draws either the settings-match view or the plain grid. Cards
     * register their hits through the actions callback, and scrolling goes through gridScroll.
     */
    private void drawGrid(final Renderer r, final AnimState anims, final float mx, final float my, final float e, final boolean rail) {
        this.catalogSearch.update(this.search.value(), this.menuModules, this.category, this.gui.filters);
        final float left = this.x + 20.0f;
        final float width = this.windowWidth - 40.0f;
        final float height = Math.max(0.0f, this.bodyBottom - this.bodyTop);
        final UiTheme theme = this.menuTheme(r);
        final UiFrame frame = new UiFrame(new MenuCanvas(r), this.framebufferWidth, this.framebufferHeight);
        PixelRect body = new PixelRect(left, this.bodyTop, width, height);
        if (rail) {
            // The rail takes part of the body and returns the rectangle left for the grid.
            body = MenuRail.draw(frame, theme, body, "Browse modules", CLASSIC_FILTERS, this::activeFilter, (b, item) -> this.hits.add(new Hit(b.x, b.y, b.width, b.height, () -> this.selectFilter(item), null)), this.menuLinks, this::menuLink, mx, my, e);
        } else {
            // Without a rail, the link footer is drawn at the bottom and raises bodyBottom, so the
            // grid ends above it.
            this.bodyBottom = MenuRail.footer(frame, theme, body, this.menuLinks, this::menuLink, mx, my, e);
            body = new PixelRect(left, this.bodyTop, width, Math.max(0.0f, this.bodyBottom - this.bodyTop));
        }
        // Adapts Module to the grid's needs. Unavailable modules get a message instead of a
        // toggle, and opening settings goes through changeView, which ignores them.
        final ModuleGrid.Model<Module> model = new ModuleGrid.Model<Module>() {
            @Override
            public String unavailable(final Module module) {
                return (module instanceof ModuleManager.UnavailableModule) ? MenuModule.unavailableOn("1.8.9", module.getDescription()) : null;
            }

            @Override
            public String name(final Module module) {
                return module.getName();
            }

            @Override
            public String glyph(final Module module) {
                return ModuleIcons.glyph(module.getName(), module.getCategory());
            }

            @Override
            public boolean enabled(final Module module) {
                return module.isEnabled();
            }

            @Override
            public String category(final Module module) {
                return module.getCategory().display();
            }

            public boolean canFavorite() {
                return true;
            }

            @Override
            public boolean favorite(final Module module) {
                return ClickGui.this.gui.filters.favorite(module.getName());
            }

            @Override
            public void toggleFavorite(final Module module) {
                ClickGui.this.gui.filters.toggleFavorite(module.getName());
            }

            @Override
            public void toggle(final Module module) {
                module.toggle();
            }

            @Override
            public void settings(final Module module) {
                ClickGui.this.changeView(module);
            }
        };
        // The grid reports its own content limit each frame; gridScroll clamps and eases towards
        // its target and returns the position to draw at.
        final ModuleGrid.Scroll scroll = (limit, dt) -> {
            this.gridScroll.update(limit, dt);
            return this.gridScroll.position;
        };
        final ModuleGrid.Hits actions = (hitX, hitY, w, h, primary, secondary) -> this.hits.add(new Hit(hitX, hitY, w, h, primary, secondary));
        // When the search text matches individual settings, the match view lists them; picking one
        // opens its module and scrolls the panel to that setting.
        final List<ModuleSearch.Match<Module>> matches = this.catalogSearch.settings();
        if (!matches.isEmpty()) {
            ModuleSearchView.draw(frame, theme, this.gui.style.isClassic(), r.theme.onAccent(), body, this.catalogSearch.modules(), matches, model, match -> {
                this.changeView(match.module);
                this.settingsPanel.reveal(match.setting.key);
            }, scroll, actions, anims.dt(), mx, my, e);
        } else {
            ModuleGrid.draw(frame, theme, this.gui.style.isClassic(), r.theme.onAccent(), this.catalogSearch.modules(), model, !this.catalogSearch.searching(), body, anims, scroll, actions, mx, my, e);
        }
    }

    private UiTheme menuTheme(final Renderer r) {
        return this.gui.style.theme(r.theme.accent());
    }

    /**
     * Draws the Back button and then one of five pages in priority order: profiles, video groups,
     * wardrobe, interface, module settings. Each page sets bodyTop and gives its content height to
     * settingsScroll, whose maximum is content height minus body height.
     */
    private void drawSettings(final Renderer r, final AnimState anims, final float mx, final float my, final float e, final float editX) {
        this.presetButton(r, anims, "back", "‹  Back", this.x + 20.0f, this.y + 14.0f, 72.0f, 32.0f, mx, my, false, e);
        this.hits.add(new Hit(this.x + 20.0f, this.y + 14.0f, 72.0f, 32.0f, this::goBack, null));
        final float titleX = this.x + 20.0f + 86.0f;
        if (this.profilesOpen) {
            r.menuText(r.title, "Profiles", titleX, this.y + 15.0f, Theme.fade(this.gui.style.text.get(), e));
            final UiFrame frame = new UiFrame(new MenuCanvas(r), this.framebufferWidth, this.framebufferHeight);
            final PixelRect body = InterfacePage.body(new PixelRect(this.x, this.y, this.windowWidth, this.windowHeight), this.bodyBottom);
            this.bodyTop = body.y;
            // For example, 900 units of profiles in a 400-unit body allow 500 units of scroll;
            // shorter content gives a maximum of 0.
            this.settingsScroll.update(this.profiles.height() - body.height, anims.dt());
            this.profiles.draw(frame, this.menuTheme(r), body, this.settingsScroll.position, mx, my, (b, action) -> this.clippedHit(b.x, b.y, b.width, b.height, () -> {
                action.run();
                this.hits.clear();
            }, null));
            this.drawScrollbar(r, this.x + this.windowWidth - 10.0f, this.settingsScroll, e);
            return;
        }
        // The video page is shown only while no module is selected. A module opened from it shows
        // its own settings and keeps videoGroup for the way back.
        if (this.videoGroup != null && this.selected == null) {
            this.drawVideoSettings(r, anims, mx, my, e, editX, titleX);
            return;
        }
        // The wardrobe is drawn scrolled and clipped to the body. Pointer y outside the body
        // becomes negative infinity so nothing hidden above or below can show hover.
        if (!this.styleOpen && this.selected instanceof CosmeticsModule && !this.wardrobeSettings) {
            r.menuText(r.title, r.title.ellipsis("Wardrobe", editX - titleX - 8.0f), titleX, this.y + 15.0f, Theme.fade(this.gui.style.text.get(), e));
            final float bodyTop = this.y + 60.0f;
            this.bodyTop = bodyTop;
            final float width2 = this.windowWidth - 40.0f;
            final float height2 = this.bodyBottom - bodyTop;
            final float atomY = this.bodyTop;
            this.settingsScroll.update(this.wardrobe.height(width2) - height2, anims.dt());
            r.pushScissor(this.x + 20.0f, this.bodyTop, width2, height2);
            try {
                this.wardrobe.draw(this, r, anims, (CosmeticsModule) this.selected, this.x + 20.0f, atomY - this.settingsScroll.position, width2, this.bodyTop, this.bodyBottom, mx, this.inBody(my) ? my : Float.NEGATIVE_INFINITY, e);
            } finally {
                r.popScissor();
            }
            this.drawScrollbar(r, this.x + this.windowWidth - 10.0f, this.settingsScroll, e);
            return;
        }
        r.menuText(r.title, r.title.ellipsis(this.styleOpen ? "Interface" : this.selected.getName(), editX - titleX - 10.0f), titleX, this.y + 8.0f, Theme.fade(this.gui.style.text.get(), e));
        if (!this.styleOpen) {
            final String section = (this.videoGroup == null) ? "Module settings" : ("Video settings / " + this.videoGroup.label);
            r.menuText(r.caption, r.caption.ellipsis(section, editX - titleX - 10.0f), titleX, this.y + 35.0f, Theme.fade(-5592406, e));
        }
        final float width = Math.min(600.0f, this.windowWidth - 40.0f);
        final float left = this.x + (this.windowWidth - width) / 2.0f;
        // Module pages leave 25 extra units under the title for the section caption; the interface
        // page has no caption.
        this.bodyTop = this.y + 60.0f + (this.styleOpen ? 0 : 25);
        final float height3 = Math.max(0.0f, this.bodyBottom - this.bodyTop);
        final UiFrame frame2 = new UiFrame(new MenuCanvas(r), this.framebufferWidth, this.framebufferHeight);
        if (this.styleOpen) {
            final List<Setting<?>> settings = this.interfaceSettings(r);
            final PixelRect body = InterfacePage.body(new PixelRect(this.x, this.y, this.windowWidth, this.windowHeight), this.bodyBottom);
            final Setting<?> scale = this.gui.interfaceScale.percent;
            // Interface content height depends on each row's settingHeight, the developer panel,
            // body width, whether profiles exist and the presets.
            this.settingsScroll.update(InterfacePage.contentHeight(scale, settings, setting -> settingHeight(setting, r.theme.accentSetting()), this.developer, body.width, this.profiles != null, this.gui.presets) - body.height, anims.dt());
            // The developer panel can ask to reveal a focused control; the scroll then jumps there
            // instead of easing.
            final float revealed = this.developer.revealOffset(this.settingsScroll.position, this.settingsScroll.max, body);
            if (revealed != this.settingsScroll.position) {
                this.settingsScroll.jump(revealed);
            }
            // Reset window, open profiles, and a preset-change callback that drops colour editors
            // and hits and saves, are passed in as actions. Drawing each row goes back through
            // this class's controls below.
            InterfacePage.draw(frame2, body, this.settingsScroll.position, this.gui.style.preset(), Theme.fade(this.gui.style.text.get(), e), scale, settings, setting -> settingHeight(setting, r.theme.accentSetting()), this::resetMenuWindow, (this.profiles == null) ? null : () -> {
                this.changeView(null);
                this.profilesOpen = true;
                this.profiles.open();
            }, this.developer, this.gui.presets, () -> {
                this.colorPickers.clear();
                this.hits.clear();
                this.persist();
            }, new InterfacePage.Controls<Setting<?>>() {
                public void plate(final PixelRect b) {
                    ClickGui.settingPlate(r, b.x, b.y, b.width, b.height, e);
                }

                public void preset(final String name, final PixelRect b, final boolean active) {
                    ClickGui.this.drawPresetButton(r, anims, name, b.x, b.y, mx, my, e);
                }

                @Override
                public void setting(final Setting<?> setting, final PixelRect b) {
                    ClickGui.this.drawSetting(r, anims, setting, b.x, b.y, b.width, mx, my, e);
                }

                public void action(final String label, final PixelRect b, final boolean focused, final Runnable invoke) {
                    ClickGui.this.presetButton(r, anims, "developer:" + label, label, b.x, b.y, b.width, b.height, mx, ClickGui.this.inBody(my) ? my : -1.0f, focused, e);
                    ClickGui.this.clippedHit(b.x, b.y, b.width, b.height, invoke, null);
                }
            });
            this.drawScrollbar(r, left + width + 6.0f, this.settingsScroll, e);
            return;
        }
        final PixelRect body2 = new PixelRect(this.x + 20.0f, this.bodyTop, this.windowWidth - 40.0f, height3);
        // The settings panel draws the selected module's rows. The Scrolling adapter lets it
        // report its content height each frame and jump to a revealed setting. The HUD example, if
        // any, is shown beside the rows.
        this.settingsPanel.draw(frame2, this.menuTheme(r), body2, this.selected.getDescription(), this.gui.style.isClassic(), r.theme.onAccent(), mx, my, e, new SettingsPanel.Scrolling() {
            public float limit(final float maximum) {
                ClickGui.this.settingsScroll.update(maximum, anims.dt());
                return ClickGui.this.settingsScroll.position;
            }

            public void jump(final float offset) {
                ClickGui.this.settingsScroll.jump(offset);
            }
        }, this.moduleExample(r));
    }

    /**
     * Returns the example of the first placement that is hidden or has no bounds yet; when every
     * placement is visible and placed, there is no example.
     */
    private HudPreview moduleExample(final Renderer renderer) {
        if (!(this.selected instanceof HudOverlayModule)) {
            return null;
        }
        for (final HudPlacement part : ((HudOverlayModule) this.selected).placements()) {
            if (!part.visible() || part.bounds() == null) {
                return part.example(renderer);
            }
        }
        return null;
    }

    /**
     * Draws group tabs and the rows of the current group. A tab click switches group and scrolls
     * to the top. A left click on a switch toggles the module, and a right click there or any
     * click on the row opens its settings.
     */
    private void drawVideoSettings(final Renderer r, final AnimState anims, final float mx, final float my, final float e, final float editX, final float titleX) {
        // Shortens the title to "Video" when the full title would run into the header buttons.
        final String title = (r.title.width("Video settings") <= editX - titleX - 8.0f) ? "Video settings" : "Video";
        r.menuText(r.title, title, titleX, this.y + 15.0f, Theme.fade(this.gui.style.text.get(), e));
        final boolean classic = this.gui.style.isClassic();
        final UiFrame frame = new UiFrame(new MenuCanvas(r), this.framebufferWidth, this.framebufferHeight);
        final VideoPage.Controls<VideoGroup, Module> controls = new VideoPage.Controls<VideoGroup, Module>() {
            @Override
            public void tab(final VideoGroup group, final PixelRect b, final boolean active) {
                ClickGui.this.presetButton(r, anims, "video:" + group.label, group.label, b.x, b.y, b.width, b.height, mx, my, active, e);
                ClickGui.this.hits.add(new Hit(b.x, b.y, b.width, b.height, () -> {
                    ClickGui.this.videoGroup = group;
                    ClickGui.this.settingsScroll.jump(0.0f);
                    ClickGui.this.hits.clear();
                }, null));
            }

            @Override
            public void plate(final Module module, final PixelRect b, final boolean hovered) {
                final float radius = classic ? ClickGui.this.gui.style.tileRadius.getFloat() : 6.0f;
                if (classic) {
                    r.rounded(b.x, b.y, b.width, b.height, radius, Theme.fade(ClickGui.this.gui.style.tile.argb(), e));
                    r.ring(b.x, b.y, b.width, b.height, radius, 1.0f, Theme.fade(ClickGui.this.gui.style.border.argb(), e));
                } else {
                    ClickGui.settingPlate(r, b.x, b.y, b.width, b.height, e);
                }
                if (hovered) {
                    r.rounded(b.x, b.y, b.width, b.height, radius, Theme.fade(184549375, e));
                }
            }

            @Override
            public String unavailable(final Module module) {
                return (module instanceof ModuleManager.UnavailableModule) ? MenuModule.unavailableOn("1.8.9", module.getDescription()) : null;
            }

            @Override
            public String name(final Module module) {
                return module.getName();
            }

            @Override
            public String description(final Module module) {
                return module.getDescription();
            }

            @Override
            public String icon(final Module module) {
                return ModuleIcons.glyph(module.getName(), module.getCategory());
            }

            @Override
            public void toggle(final Module module, final PixelRect b) {
                ClickGui.this.drawSwitch(r, b.x, b.y, ClickGui.switchAmount(anims, "video:" + module.getName(), module.isEnabled()), e);
            }

            @Override
            public void actions(final Module module, final PixelRect switchHit, final PixelRect row) {
                final Runnable settings = () -> ClickGui.this.changeView(module);
                ClickGui.this.clippedHit(switchHit.x, switchHit.y, switchHit.width, switchHit.height, module::toggle, settings);
                ClickGui.this.clippedHit(row.x, row.y, row.width, row.height, settings, settings);
            }
        };
        final PixelRect page = new PixelRect(this.x, this.y, this.windowWidth, this.windowHeight);
        final PixelRect body = VideoPage.tabs(frame, page, this.bodyBottom, classic, this.videoModules, group -> group.label, this.videoGroup, controls);
        this.bodyTop = body.y;
        final List<Module> available = this.videoModules.get(this.videoGroup);
        this.settingsScroll.update(VideoPage.contentHeight(available.size()) - body.height, anims.dt());
        VideoPage.rows(frame, this.menuTheme(r), body, this.settingsScroll.position, available, classic, mx, my, Theme.fade(this.gui.style.text.get(), e), Theme.fade(-5592406, e), Theme.fade(r.theme.accent(), e), controls);
        this.drawScrollbar(r, classic ? (body.x + body.width + 6.0f) : (this.x + this.windowWidth - 10.0f), this.settingsScroll, e);
    }

    /**
     * Preset buttons are fixed at 72 by 28 units. The active one is the preset whose name equals
     * the current style's preset.
     */
    private void drawPresetButton(final Renderer r, final AnimState anims, final String name, final float left, final float top, final float mx, final float my, final float e) {
        this.presetButton(r, anims, "preset:" + name, name, left, top, 72.0f, 28.0f, mx, this.inBody(my) ? my : -1.0f, name.equals(this.gui.style.preset()), e);
        this.clippedHit(left, top, 72.0f, 28.0f, () -> {
            this.gui.style.selectPreset(name, r.theme);
            this.colorPickers.clear();
            this.hits.clear();
            // Layout runs right after picking a preset because it may change scale or classic
            // mode, and hits are rebuilt on the next frame.
            this.layout(this.framebufferWidth, this.framebufferHeight);
        }, null);
    }

    /**
     * Builds the interface page rows. For example, with no presets, style settings [A, B, C], auto
     * scale off and the blur setting present, the steps give [A, acc, B, C], then [A, blur, acc,
     * B, C], then [reopen, A, blur, acc, B, C], and finally [reopen, A, blur, acc, B, search, C].
     */
    private List<Setting<?>> interfaceSettings(final Renderer r) {
        final List<Setting<?>> settings = new ArrayList<Setting<?>>();
        if (this.gui.presets == null || this.gui.presets.editable()) {
            settings.addAll(this.gui.style.settings);
        }
        if (this.gui.presets != null) {
            settings.add(0, this.gui.presets.name);
        }
        if (this.gui.style.autoScale.isOn()) {
            settings.remove(this.gui.style.scale);
        }
        if (this.gui.presets == null) {
            settings.add(1, r.theme.accentSetting());
        }
        final Module blur = this.modules.get("Menu Blur");
        if (this.gui.presets == null && blur != null && blur.getSetting("Blur ClickGUI") instanceof BoolSetting) {
            settings.add(1, blur.getSetting("Blur ClickGUI"));
        }
        settings.add(0, this.gui.style.reopenModuleSettings);
        settings.add(settings.size() - 1, this.gui.filters.searchSettings);
        return settings;
    }

    /**
     * Row heights in units: the accent colour uses 72 because it has only a hue strip, other
     * colours 144 for the hue, saturation and brightness rows, numbers and text 72, and everything
     * else 48.
     */
    private static int settingHeight(final Setting<?> setting, final ColorSetting accent) {
        if (setting instanceof ColorSetting) {
            return (setting == accent) ? 72 : 144;
        }
        return (setting instanceof NumberSetting || setting instanceof StringSetting) ? 72 : 48;
    }

    /**
     * Greedy word wrap on runs of spaces. A word is moved to a new line only when the current line
     * is not empty, so one word wider than the limit stays on its own line. For example, "a bb
     * ccc" with room for four characters gives "a bb" and "ccc".
     */
    static List<String> wrapHint(final FontRenderer font, final String hint, final float width) {
        if (hint.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> lines = new ArrayList<String>();
        String line = "";
        for (final String word : hint.split(" +")) {
            final String next = line.isEmpty() ? word : (line + ' ' + word);
            if (!line.isEmpty() && font.width(next) > width) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        lines.add(line);
        return lines;
    }

    private static void settingPlate(final Renderer r, final float x, final float y, final float w, final float h, final float e) {
        r.rounded(x, y, w, h, 6.0f, Theme.fade(-14671840, e));
        r.ring(x, y, w, h, 6.0f, 1.0f, Theme.fade(352321535, e));
    }

    /**
     * Draws one interface row by setting type and registers its click targets clipped to the body.
     * Changes to style settings mark the style as custom so it no longer counts as an unchanged
     * preset.
     */
    private void drawSetting(final Renderer r, final AnimState anims, final Setting<?> setting, final float left, final float top, final float width, final float mx, final float my, final float e) {
        // The style's scale and auto-scale settings are shown under menu-specific labels.
        final String name = (setting == this.gui.style.scale) ? "ClickGUI scale" : ((setting == this.gui.style.autoScale) ? "Auto ClickGUI scale" : setting.getName());
        if (setting instanceof BoolSetting) {
            final BoolSetting bool = (BoolSetting) setting;
            this.fieldLabel(r, name, left, top, width - 36.0f - 12.0f, 48.0f, e);
            final float sx = left + width - 36.0f;
            final float sy = top + 14.0f;
            // The Blur ClickGUI switch shows as on only when both the setting and the Menu Blur
            // module are on. Turning it on also enables the module.
            final Module blur = (this.gui.presets == null && this.styleOpen && name.equals("Blur ClickGUI")) ? this.modules.get("Menu Blur") : null;
            final boolean enabled = bool.isOn() && (blur == null || blur.isEnabled());
            final String owner = this.styleOpen ? "Interface" : this.selected.getName();
            // The animation key includes the page owner and setting name, so identical names on
            // different pages animate separately.
            this.drawSwitch(r, sx, sy, switchAmount(anims, owner + ":bool:" + name, enabled), e);
            this.clippedHit(sx, sy, 36.0f, 20.0f, () -> {
                bool.set(!enabled);
                if (this.gui.style.settings.contains(bool)) {
                    this.gui.style.markCustom();
                }
                if (blur != null && !enabled) {
                    blur.setEnabled(true);
                }
            }, null);
        } else if (setting instanceof KeybindSetting) {
            final KeybindSetting key = (KeybindSetting) setting;
            this.drawKeybind(r, anims, name, (int) key.get(), this.capturingSettingKey == key, () -> this.capturingSettingKey = key, left, top, width, mx, my, e);
        } else if (setting instanceof ModeSetting) {
            final ModeSetting mode = (ModeSetting) setting;
            final String value = ((String) mode.get()).isEmpty() ? "None" : ((String) mode.get());
            // For example, with a 300-unit row the button is capped at 174 units and is at least
            // 78 units wide.
            final float buttonW = Math.min(width * 0.58f, Math.max(78.0f, r.label.width(value) + 32.0f));
            final float buttonX = left + width - buttonW;
            this.fieldLabel(r, name, left, top, width - buttonW - 10.0f, 48.0f, e);
            this.presetButton(r, anims, "mode:" + name, value + "  ›", buttonX, top + 10.0f, buttonW, 28.0f, mx, this.inBody(my) ? my : -1.0f, false, e);
            // A left click cycles the mode forward and a right click cycles it backward.
            this.clippedHit(buttonX, top + 10.0f, buttonW, 28.0f, () -> mode.cycle(1), () -> mode.cycle(-1));
        } else if (setting instanceof NumberSetting) {
            final NumberSetting number = (NumberSetting) setting;
            final double current = number.getDouble();
            // Rounds to 16 significant digits and drops trailing zeros, so 0.30000000000000004
            // shows as 0.3 and 2.0 as 2. Non-finite values show as NaN or Infinity.
            String value = Double.isFinite(current) ? BigDecimal.valueOf(current).round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString() : Double.toString(current);
            if (number == this.gui.interfaceScale.percent) {
                value += "%";
            }
            this.fieldValue(r, name, value, left, top + 2.0f, width, e);
            // A range with max not above min draws an empty slider instead of dividing by a zero
            // span.
            final float fraction = (number.getMax() > number.getMin()) ? number.fraction() : 0.0f;
            this.drawSlider(r, left + 7.0f, top + 50.0f, width - 14.0f, fraction, f -> {
                final double before = number.getDouble();
                number.setFraction(f);
                // Marks the style custom only when the stored value actually moved, so dragging
                // without a change leaves a preset untouched.
                if (before != number.getDouble() && this.gui.style.settings.contains(number)) {
                    this.gui.style.markCustom();
                }
            }, e);
        } else if (setting instanceof StringSetting) {
            this.drawTextField(r, (StringSetting) setting, left, top, width, e);
        } else if (setting instanceof ColorSetting) {
            this.drawColor(r, (ColorSetting) setting, left, top, width, e);
        }
    }

    private void drawTextField(final Renderer r, final StringSetting setting, final float left, final float top, final float width, final float e) {
        final boolean invalid = this.textField != null && this.textField.setting == setting && this.textField.invalid;
        this.fieldLabel(r, invalid ? (setting.getName() + " · Invalid value") : setting.getName(), left, top + 2.0f, width, 28.0f, e);
        this.drawTextInput(r, setting, left, top + 32.0f, width, e);
    }

    /**
     * Draws a single-line text box, with the live edit when this setting's field is open and the
     * stored value otherwise. Its hit is clipped to the body like clippedHit, but as a TextHit so
     * a click places the caret. Returns the text that was drawn.
     */
    String drawTextInput(final Renderer r, final StringSetting setting, final float left, final float top, final float width, final float e) {
        final TextField field = (this.textField != null && this.textField.setting == setting) ? this.textField : null;
        final boolean invalid = field != null && field.invalid;
        final float y = Math.round(top);
        final float left2 = Math.round(left);
        final float h = 30.0f;
        r.rounded(left2, y, width, h, 6.0f, Theme.fade(-15724528, e));
        final int border = invalid ? -43691 : ((field != null) ? r.theme.accent() : 352321535);
        r.ring(left2, y, width, h, 6.0f, 1.0f, Theme.fade(border, e));
        final FontRenderer font = r.body;
        final String display = (field != null) ? field.display() : TextField.display(setting, setting.get());
        final float contentX = left2 + 8.0f;
        final float contentW = width - 16.0f;
        float caretX = 0.0f;
        float scroll = 0.0f;
        if (field != null) {
            caretX = field.caretX(font, display);
            // The stored scroll is first clamped to the overflow width, and then the caret is kept
            // in view.
            scroll = clamp(field.scroll, Math.max(0.0f, font.width(display) - contentW + 2.0f));
            // Keep the caret inside the visible part of the field.
            scroll = (float) Math.round(Math.max(caretX - contentW + 2.0f, Math.min(scroll, caretX)));
            field.scroll = scroll;
        }
        final float textY = (float) Math.round(y + (h - font.drawHeight) / 2.0f);
        r.pushScissor(contentX, y + 1.0f, contentW, h - 2.0f);
        try {
            if (field != null) {
                final float start = field.selectionStart(font, display);
                final float end = field.selectionEnd(font, display);
                if (start < end) {
                    r.rect(contentX - scroll + start, textY, end - start, font.drawHeight, Theme.fade(Theme.alpha(r.theme.accent(), 0.35f), e));
                }
            }
            // An empty box that is not being edited shows the placeholder instead.
            if (display.isEmpty() && field == null) {
                r.menuText(font, setting.getPlaceholder(), contentX, textY, Theme.fade(-5592406, e));
            } else {
                r.menuText(font, display, contentX - scroll, textY, Theme.fade(this.gui.style.text.get(), e));
            }
            if (field != null) {
                r.rect((float) Math.round(contentX + caretX - scroll), textY, 1.0f, font.drawHeight, Theme.fade(this.gui.style.text.get(), e));
            }
        } finally {
            r.popScissor();
        }
        final float start = Math.max(y, this.bodyTop);
        final float end = Math.min(y + h, this.bodyBottom);
        if (start < end) {
            this.hits.add(new TextHit(left2, start, width, end - start, setting, font));
        }
        return display;
    }

    /**
     * Draws a hue strip for every colour and, except for the accent, saturation and brightness
     * sliders that share one cached HSV state. The accent hue is snapped through Theme.accentAt,
     * while other colours are rebuilt from HSV.
     */
    private void drawColor(final Renderer r, final ColorSetting color, final float left, final float top, final float width, final float e) {
        final int rgb = color.get();
        ColorPicker picker = this.colorPickers.get(color);
        // The cached editor is rebuilt whenever the stored colour differs from what it last wrote,
        // so a change made elsewhere shows up.
        if (picker == null || picker.rgb != rgb) {
            picker = new ColorPicker(color);
            this.colorPickers.put(color, picker);
        }
        final ColorPicker control = picker;
        final boolean accent = color == r.theme.accentSetting();
        // Shows the low 24 bits as six hex digits; the alpha byte is not displayed.
        final String value = String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
        r.rounded(left + width - 14.0f, top + 11.0f, 14.0f, 14.0f, 4.0f, Theme.fade(rgb, e));
        r.ring(left + width - 14.0f, top + 11.0f, 14.0f, 14.0f, 4.0f, 1.0f, Theme.fade(352321535, e));
        this.fieldValue(r, color.getName(), value, left, top + 2.0f, width - 22.0f, e);
        final float railX = left + 7.0f;
        final float railW = width - 14.0f;
        final float railY = top + 50.0f;
        r.hueStrip(railX, railY - 6.0f, railW, 12.0f, Math.round(e * 255.0f));
        final float hue = control.hsv[0] * 360.0f;
        // The strip spans 0 to 359 degrees, so hue 360 or above pins the knob to the right end.
        this.sliderKnob(r, railX + railW * Math.min(hue / 359.0f, 1.0f), railY, Theme.accentAt(hue), e);
        this.clippedHit(railX - 7.0f, railY - 11.0f, railW + 14.0f, 22.0f, () -> this.draggingSlider = new Slider(railX, railW, fraction -> {
            final int before = color.get();
            final float degrees = fraction * 359.0f;
            // For example, a fraction of 0.5 gives 179.5 degrees; the accent is rounded to 180,
            // while other colours keep 179.5 / 360 as the HSV hue.
            if (accent) {
                color.set(Theme.accentAt(Math.round(degrees)));
            } else {
                control.set(0, degrees / 360.0f);
            }
            if (color.get() != before && (accent || this.gui.style.settings.contains(color))) {
                this.gui.style.markCustom();
            }
        }), null);
        if (!accent) {
            final float labels = 72.0f;
            this.fieldLabel(r, "Saturation", left, top + 72.0f, labels, 28.0f, e);
            this.fieldLabel(r, "Brightness", left, top + 104.0f, labels, 28.0f, e);
            this.drawSlider(r, railX + labels, top + 86.0f, railW - labels, control.hsv[1], fraction -> this.adjustColor(control, 1, fraction), e);
            this.drawSlider(r, railX + labels, top + 118.0f, railW - labels, control.hsv[2], fraction -> this.adjustColor(control, 2, fraction), e);
        }
    }

    /**
     * Sets saturation (channel 1) or brightness (channel 2), and marks the style custom only when
     * the RGB result changed.
     */
    private void adjustColor(final ColorPicker control, final int channel, final float fraction) {
        final int before = control.rgb;
        control.set(channel, fraction);
        if (control.rgb != before && this.gui.style.settings.contains(control.setting)) {
            this.gui.style.markCustom();
        }
    }

    /**
     * The hit is 7 units wider on each side and 22 units tall, so the knob at either end can be
     * grabbed. A press starts a slider drag that mouseClicked applies at once.
     */
    private void drawSlider(final Renderer r, final float left, final float cy, final float width, final float fraction, final FractionUpdate update, final float e) {
        final float filled = width * fraction;
        r.rounded(left, cy - 2.0f, width, 4.0f, 999.0f, Theme.fade(620756991, e));
        if (filled > 0.0f) {
            r.rounded(left, cy - 2.0f, filled, 4.0f, 999.0f, Theme.fade(r.theme.accent(), e));
        }
        this.sliderKnob(r, left + filled, cy, r.theme.accent(), e);
        this.clippedHit(left - 7.0f, cy - 11.0f, width + 14.0f, 22.0f, () -> this.draggingSlider = new Slider(left, width, update), null);
    }

    /**
     * Lets the wardrobe register its own slider areas through the same drag and clipping rules.
     */
    void paletteHit(final float x, final float y, final float width, final float height, final FractionUpdate update) {
        this.clippedHit(x, y, width, height, () -> this.draggingSlider = new Slider(x, width, update), null);
    }

    private void sliderKnob(final Renderer r, final float cx, final float cy, final int color, final float e) {
        r.rounded(cx - 7.0f, cy - 7.0f, 14.0f, 14.0f, 999.0f, Theme.fade(color, e));
        r.ring(cx - 7.0f, cy - 7.0f, 14.0f, 14.0f, 999.0f, 2.0f, Theme.fade(this.gui.style.text.get(), e));
    }

    /**
     * While capturing, the button text tells the user whether a mouse button is accepted as well
     * as a key.
     */
    private void drawKeybind(final Renderer r, final AnimState anims, final String label, final int key, final boolean capture, final Runnable activate, final float left, final float top, final float width, final float mx, final float my, final float e) {
        String value = keyName(key);
        if (capture) {
            value = ((this.capturingSettingKey != null && this.capturingSettingKey.allowsMouse()) ? "Press key or button" : "Press a key");
        }
        final float buttonW = Math.min(width * 0.58f, Math.max(78.0f, r.label.width(value) + 24.0f));
        final float buttonX = left + width - buttonW;
        this.fieldLabel(r, label, left, top, width - buttonW - 10.0f, 48.0f, e);
        this.presetButton(r, anims, "bind:" + label, value, buttonX, top + 10.0f, buttonW, 28.0f, mx, this.inBody(my) ? my : -1.0f, capture, e);
        this.clippedHit(buttonX, top + 10.0f, buttonW, 28.0f, activate, null);
    }

    /**
     * Hover fades over time per id, so each button needs a distinct id. An active button uses the
     * accent colours instead of the hover mix.
     */
    void presetButton(final Renderer r, final AnimState anims, final String id, final String label, final float x, final float y, final float w, final float h, final float mx, final float my, final boolean active, final float e) {
        final float hover = hover(anims, id, contains(mx, my, x, y, w, h));
        final boolean classic = this.gui.style.isClassic();
        final int fill = classic ? Theme.fade(184549375, hover) : Theme.mix(-299881674, -14671840, hover);
        final int text = Theme.mix(classic ? -5592406 : -2958369, this.gui.style.text.get(), hover);
        r.rounded(x, y, w, h, 6.0f, Theme.fade(active ? r.theme.accentSoft() : fill, e));
        r.ring(x, y, w, h, 6.0f, 1.0f, Theme.fade(active ? Theme.alpha(r.theme.accent(), 0.55f) : 352321535, e));
        r.menuTextCentered(r.label, r.label.ellipsis(label, w - 10.0f), x, y, w, h, Theme.fade(active ? r.theme.accent() : text, e));
    }

    private void fieldLabel(final Renderer r, final String label, final float x, final float y, final float width, final float height, final float e) {
        r.menuText(r.body, r.body.ellipsis(label, width), x, y + (height - r.body.drawHeight) / 2.0f, Theme.fade(this.gui.style.text.get(), e));
    }

    /**
     * The value may take at most 55% of the width; the label gets the rest minus an 8-unit gap.
     */
    private void fieldValue(final Renderer r, final String label, final String value, final float x, final float y, final float width, final float e) {
        final String display = r.value.ellipsis(value, width * 0.55f);
        final float valueWidth = r.value.width(display);
        this.fieldLabel(r, label, x, y, width - valueWidth - 8.0f, 32.0f, e);
        r.menuText(r.value, display, x + width - valueWidth, y + (32 - r.value.drawHeight) / 2, Theme.fade(-5592406, e));
    }

    /**
     * Eases towards 1 when on and 0 when off, per key, at rate 20.
     */
    private static float switchAmount(final AnimState anims, final String key, final boolean on) {
        return anims.approach("switch:" + key, on ? 1.0f : 0.0f, 20.0f);
    }

    /**
     * A 36 by 20 track; the 14-unit knob moves from x + 3 at amount 0 to x + 19 at amount 1.
     */
    private void drawSwitch(final Renderer r, final float x, final float y, final float amount, final float e) {
        final boolean classic = this.gui.style.isClassic();
        final int offTrack = classic ? 620756991 : -11971744;
        final int onTrack = classic ? r.theme.accent() : Theme.mix(r.theme.accent(), -16777216, 0.18f);
        final int knob = classic ? Theme.mix(this.gui.style.text.get(), r.theme.onAccent(), amount) : this.gui.style.text.get();
        r.rounded(x, y, 36.0f, 20.0f, 999.0f, Theme.fade(Theme.mix(offTrack, onTrack, amount), e));
        r.rounded(x + 3.0f + 16.0f * amount, y + 3.0f, 14.0f, 14.0f, 999.0f, Theme.fade(knob, e));
    }

    /**
     * Draws nothing when there is nothing to scroll or the body is under 12 units. For example, a
     * 400-unit body with 400 units of overflow gets a 200-unit thumb, drawn 100 units down when
     * the position is 200.
     */
    private void drawScrollbar(final Renderer r, final float x, final Scroll scroll, final float e) {
        final float height = this.bodyBottom - this.bodyTop;
        if (scroll.max <= 0.0f || height < 12.0f) {
            return;
        }
        final float thumb = Math.max(12.0f, height * height / (height + scroll.max));
        final boolean classic = this.gui.style.isClassic();
        final float width = classic ? 2.0f : 3.0f;
        r.rounded(x, this.bodyTop, width, height, width / 2.0f, Theme.fade(352321535, e));
        r.rounded(x, this.bodyTop + (height - thumb) * scroll.position / scroll.max, width, thumb, width / 2.0f, Theme.fade(classic ? -5592406 : r.theme.accent(), e));
    }

    /**
     * True for pointer y in [bodyTop, bodyBottom). Callers use it to hide hover for controls
     * scrolled out of view.
     */
    private boolean inBody(final float my) {
        return my >= this.bodyTop && my < this.bodyBottom;
    }

    /**
     * Trims a hit vertically to the body, so rows scrolled partly out of view are only clickable
     * where visible. For example, y = bodyTop - 10 and h = 30 becomes a 20-unit hit at bodyTop,
     * and a row entirely outside adds nothing.
     */
    void clippedHit(final float x, final float y, final float w, final float h, final Runnable left, final Runnable right) {
        final float start = Math.max(y, this.bodyTop);
        final float end = Math.min(y + h, this.bodyBottom);
        if (start < end) {
            this.hits.add(new Hit(x, start, w, end - start, left, right));
        }
    }

    /**
     * Starts each new hover key at 0 so a button first drawn under the pointer fades in rather
     * than appearing at full hover.
     */
    private static float hover(final AnimState anims, final String part, final boolean over) {
        final String key = "hover:" + part;
        if (!anims.has(key)) {
            anims.set(key, 0.0f);
        }
        return anims.approach(key, over ? 1.0f : 0.0f, 22.0f);
    }

    /**
     * Returns value limited to [0, max]. When max is negative, the lower bound wins and the result
     * is 0.
     */
    private static float clamp(final float value, final float max) {
        return Math.max(0.0f, Math.min(value, max));
    }

    /**
     * Half-open test, so rectangles that share an edge never both contain the same point.
     */
    private static boolean contains(final float mx, final float my, final float x, final float y, final float w, final float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Names a stored binding. Zero means none, both Shift keys get explicit names, values from
     * -100 to -1 are mouse buttons counted from 1, codes 0 to 255 use LWJGL's key names, and
     * anything else is shown as a raw number.
     */
    private static String keyName(final int key) {
        if (key == 0) {
            return "None";
        }
        if (key == Keyboard.KEY_RSHIFT) {
            return "Right Shift";
        }
        if (key == Keyboard.KEY_LSHIFT) {
            return "Left Shift";
        }
        // For example, -100 shows as "Button 1" and -99 as "Button 2", matching the button - 100
        // encoding used when capturing.
        if (key >= -100 && key < 0) {
            return "Button " + (key + 101);
        }
        if (key >= 0 && key < 256) {
            final String name = Keyboard.getKeyName(key);
            return (name == null) ? ("Key " + key) : name;
        }
        return "Key " + key;
    }

    static {
        // The order here is the order of the rail and the dropdown: the null "All categories"
        // entry first, then categories, then the Enabled and Favorites modes.
        CATEGORIES = Category.values();
        (CLASSIC_FILTERS = new ArrayList<String>()).add(null);
        for (final Category category : ClickGui.CATEGORIES) {
            ClickGui.CLASSIC_FILTERS.add(category.display());
        }
        ClickGui.CLASSIC_FILTERS.add(ModuleFilters.Mode.ENABLED.label);
        ClickGui.CLASSIC_FILTERS.add(ModuleFilters.Mode.FAVORITES.label);
    }

    /**
     * A clickable rectangle in canvas units with actions for the left and right buttons; either
     * action may be null, and then that button does nothing.
     */
    private static class Hit
    {
        final float x;
        final float y;
        final float w;
        final float h;
        final Runnable left;
        final Runnable right;

        Hit(final float x, final float y, final float w, final float h, final Runnable left, final Runnable right) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Marks a text box; mouseClicked opens or moves the caret in an editor for this setting
     * instead of running an action. The font is kept for measuring the caret position.
     */
    private static final class TextHit extends Hit {
        final StringSetting setting;
        final FontRenderer font;

        TextHit(final float x, final float y, final float w, final float h, final StringSetting setting, final FontRenderer font) {
            super(x, y, w, h, null, null);
            this.setting = setting;
            this.font = font;
        }
    }

    /**
     * position is what is drawn and target is where it is heading. max is the scroll limit from
     * the latest update, and the wheel clamps against it.
     */
    private static final class Scroll
    {
        float position;
        float target;
        float max;

        void jump(final float value) {
            this.position = value;
            this.target = value;
        }

        /**
         * Clamps both values to the new limit before easing. For example, with dt = 0.05 the step
         * factor is 1 - e^-1 ≈ 0.632, so moving from 0 towards 100 reaches about 63.2 in one
         * frame.
         */
        void update(final float limit, final float dt) {
            this.max = Math.max(0.0f, limit);
            this.target = clamp(this.target, this.max);
            this.position = clamp(this.position, this.max);
            // Exponential easing towards the target, snapping when close.
            this.position += (this.target - this.position) * (1.0f - (float) Math.exp(-20.0f * dt));
            if (Math.abs(this.target - this.position) < 0.25f) {
                this.position = this.target;
            }
        }
    }

    /**
     * Keeps HSV separately from the RGB value so hue and saturation survive while brightness is at
     * zero. rgb records the last colour written, so drawColor can detect outside changes.
     */
    private static final class ColorPicker
    {
        final ColorSetting setting;
        final float[] hsv;
        int rgb;

        ColorPicker(final ColorSetting setting) {
            this.setting = setting;
            this.rgb = setting.get();
            // Color.RGBtoHSB returns hue, saturation and brightness in the range 0 to 1.
            this.hsv = Color.RGBtoHSB(this.rgb >> 16 & 0xFF, this.rgb >> 8 & 0xFF, this.rgb & 0xFF, null);
        }

        /**
         * Changes one channel, rebuilds RGB with hue in degrees, and writes it straight to the
         * setting.
         */
        void set(final int channel, final float value) {
            this.hsv[channel] = value;
            this.rgb = Theme.hsv(this.hsv[0] * 360.0f, this.hsv[1], this.hsv[2]);
            this.setting.set(this.rgb);
        }
    }

    /**
     * An active horizontal drag. The pointer x is mapped onto the rail and handed to the callback.
     */
    private static final class Slider
    {
        final float x;
        final float width;
        final FractionUpdate update;

        Slider(final float x, final float width, final FractionUpdate update) {
            this.x = x;
            this.width = width;
            this.update = update;
        }

        /**
         * For example, with the rail at x 100 and width 200, a pointer at 150 gives 0.25.
         * Positions past either end are clamped to 0 or 1.
         */
        void update(final float mx) {
            this.update.set(Theme.clamp01((mx - this.x) / this.width));
        }
    }

    /**
     * Receives a fraction from 0 to 1 from a slider drag.
     */
    interface FractionUpdate
    {
        void set(final float fraction);
    }
}
