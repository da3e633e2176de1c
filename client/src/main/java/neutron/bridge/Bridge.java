/*
 * The bootstrap end of the hooks GameTransformer weaves into game classes: every patched game
 * method calls one of the public static methods here, and each forwards to the one Handler the
 * client core installs. It lives on the bootstrap class path, so it references java.* types only
 * (game objects travel as Object) and outlives any one core.jar; it is generated from
 * GameTransformer's Hook table.
 */
package neutron.bridge;

import java.io.File;
import java.net.InetAddress;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Set;

/**
 * GameTransformer only patches a hook whose Bridge method is a declared public static method with
 * the exact descriptor the Hook names, so names and descriptors here must not change. While no
 * handler is installed (hooks go live before the core's UI exists, and stay until restore) every
 * method behaves as the unpatched game would, through the defaults of Handler. A handler's
 * exception propagates to the patched game method.
 */
public final class Bridge {
    /**
     * The client core's side of the bridge, one method per Bridge method with the same name and
     * descriptor. Each default returns what the hook site would have without the client (the
     * incoming value, false for a cancel hook), so an implementation overrides only what it
     * handles.
     */
    public interface Handler {
        /** Called by HAND_DEBUG_ENTRY. */
        default void handDebugEntry(Object renderer, float ticks, int pass) {
        }

        /** Called by HAND_DEBUG_FOV. Vanilla: the incoming value. */
        default float handDebugFov(float vanilla) {
            return vanilla;
        }

        /** Called by HAND_DEBUG_ITEM. */
        default void handDebugItem(Object renderer, float ticks, int pass) {
        }

        /** Called by HAND_DEBUG_EXIT. */
        default void handDebugExit(Object renderer, float ticks, int pass) {
        }

        /** Called by VISUAL_LIGHT_WORLD, VISUAL_LIGHT_CACHE. Vanilla: the incoming value. */
        default int visualLight(int vanilla, Object position) {
            return vanilla;
        }

        /**
         * Called by VISUAL_FACES_AO, VISUAL_FACES_STANDARD, VISUAL_FACES_FORGE. Vanilla: the
         * incoming value.
         */
        default List visualFaces(List vanilla, Object world, Object block, Object position,
                Object side) {
            return vanilla;
        }

        /** Called by VISUAL_ATLAS. */
        default void visualAtlas(Object atlas, Object manager) {
        }

        /**
         * Called by VISUAL_SKY, VISUAL_FOG, VISUAL_FOG_HELL, VISUAL_FOG_END. Vanilla: the incoming
         * value.
         */
        default Object visualColor(Object vanilla, Object worldOrProvider, boolean fog) {
            return vanilla;
        }

        /** Called by VISUAL_ANIMATION. Vanilla: true (the sprite animates). */
        default boolean visualAnimate(Object sprite) {
            return true;
        }

        /** Called by VISUAL_SAVE_OPTIONS, VISUAL_SAVE_OPTIFINE_OPTIONS. */
        default void visualBeforeSave() {
        }

        /** Called by VISUAL_PARTICLE. Vanilla: true (the particle is admitted). */
        default boolean visualAdmit(Object particle) {
            return true;
        }

        /** Called by CENTERED_TITLE. Vanilla: false. */
        default boolean themeTitle(Object screen, int mouseX, int mouseY, float partialTicks) {
            return false;
        }

        /** Called by CENTERED_CLICK. Vanilla: false. */
        default boolean themeClick(Object screen, int mouseX, int mouseY, int button) {
            return false;
        }

        /** Called by SPLASH_CONNECT. */
        default void themeConnecting(Object screen, int mouseX, int mouseY) {
        }

        /** Called by SPLASH_TERRAIN. */
        default void themeTerrain() {
        }

        /** Called by SPLASH_WORLD. */
        default void themeWorld(int progress) {
        }

        /**
         * Called by MENU_BUTTON, MENU_OPTION_KNOB, MENU_KNOB, MENU_SOUND_KNOB, MENU_WORLD,
         * MENU_DIRT, MENU_LIST, MENU_STRIP, MENU_FIELD. Vanilla: false.
         */
        default boolean styleMenu(Object widget, int part, int x, int y, int width, int height,
                int state, String label) {
            return false;
        }

        /** Called by BLOCKLIST. Vanilla: false. */
        default boolean bypassBlockedServers() {
            return false;
        }

        /** Called by PROXY_CONNECT. */
        default void remoteConnecting(Object key, InetAddress address) {
        }

        /** Called by PROXY_CHANNEL. */
        default void remoteChannel(Object key, Object channel) {
        }

        /** Called by CALCULATOR. */
        default void textFieldPreview(Object field) {
        }

        /** Called by REPLAY_FRAME. */
        default void replayFrame(Object context, Object buffer) {
        }

        /** Called by REPLAY_LOCAL_PACKET. */
        default void replayLocalPacket(Object manager, Object packet) {
        }

        /** Called by QUIT. */
        default void saveBeforeQuit() {
        }

        /** Called by TICK. */
        default void tick() {
        }

        /** Called by MOUSE_EVENT. */
        default void mouseEvent(boolean next) {
        }

        /** Called by KEYBOARD. */
        default void keyboardEvent(boolean next) {
        }

        /** Called by REPLAY_WORLD_TICK, REPLAY_ENTITY_TICK. Vanilla: false. */
        default boolean skipReplayWorldTick(Object world) {
            return false;
        }

        /** Called by MULTIPLAYER_ACTION. Vanilla: false. */
        default boolean multiplayerSettingsClick(Object screen, Object button) {
            return false;
        }

        /** Called by REPLAY_MENU_ACTION. Vanilla: false. */
        default boolean replayMenuClick(Object button) {
            return false;
        }

        /** Called by REPLAY_HUD_CANCEL. Vanilla: false. */
        default boolean replayViewerHideHud() {
            return false;
        }

        /** Called by HUD. */
        default void renderHud(float partialTicks) {
        }

        /** Called by ACTION_BAR. Vanilla: the incoming value. */
        default String actionBarText(Object font, String vanilla, int x, int y, int color) {
            return vanilla;
        }

        /** Called by BOSSBAR. Vanilla: false. */
        default boolean replaceBossbar() {
            return false;
        }

        /** Called by MINIMAP_DIRTY. */
        default void minimapDirty(int minX, int minZ, int maxX, int maxZ) {
        }

        /** Called by BEFORE_HUD. */
        default void beforeHud() {
        }

        /** Called by NICK_HIDER_DRAW, NICK_HIDER_WIDTH. Vanilla: the incoming value. */
        default String nickHiderText(String vanilla) {
            return vanilla;
        }

        /** Called by NICK_HIDER_SKIN. Vanilla: the incoming value. */
        default Object nickHiderSkin(Object vanilla, Object info) {
            return vanilla;
        }

        /** Called by NICK_HIDER_SKIN_TYPE. Vanilla: the incoming value. */
        default String nickHiderSkinType(String vanilla, Object info) {
            return vanilla;
        }

        /** Called by SCOREBOARD. Vanilla: false. */
        default boolean replaceScoreboard(Object objective) {
            return false;
        }

        /** Called by TITLES. Vanilla: the incoming value. */
        default String titleText(Object font, String vanilla, float x, float y, int color,
                boolean shadow, boolean subtitle) {
            return vanilla;
        }

        /** Called by RAW_MOUSE. */
        default void rawMouse(Object helper) {
        }

        /** Called by RAW_MOUSE_GRAB. */
        default void rawMouseGrab() {
        }

        /** Called by CONTROLS_INIT. */
        default void rawControlsInit(Object screen) {
        }

        /** Called by CONTROLS_ACTION. */
        default void rawControlsClick(Object button) {
        }

        /** Called by WHEEL. Vanilla: the incoming value. */
        default int mouseWheel(int vanilla) {
            return vanilla;
        }

        /** Called by CROSSHAIR. Vanilla: the incoming value. */
        default boolean crosshair(boolean vanilla) {
            return vanilla;
        }

        /** Called by WORLD. */
        default void renderWorld(float partialTicks) {
        }

        /** Called by MARKER_PICK_BLOCK. Vanilla: false. */
        default boolean removeMarkerAtTarget() {
            return false;
        }

        /** Called by WORLD_EDIT_PAYLOAD. */
        default void worldEditPayload(Object netHandler, Object packet) {
        }

        /** Called by FOV. Vanilla: the incoming value. */
        default float fieldOfView(float vanilla, boolean world) {
            return vanilla;
        }

        /** Called by MOUSE_SENSITIVITY, SMOOTH_MOUSE_SENSITIVITY. Vanilla: the incoming value. */
        default float mouseSensitivity(float vanilla) {
            return vanilla;
        }

        /** Called by INVENTORY_BACKGROUND. Vanilla: false. */
        default boolean hideContainerBackground(Object screen) {
            return false;
        }

        /** Called by INVENTORY_LAYOUT. */
        default void updateInventoryLayout(Object screen) {
        }

        /** Called by HURT_CAMERA. Vanilla: false. */
        default boolean skipHurtCamera() {
            return false;
        }

        /** Called by SOUND_PLAYED. */
        default void soundPlayed(Object sound) {
        }

        /** Called by MELEE_ATTACK. */
        default void meleeAttack(Object attacker, Object target) {
        }

        /** Called by KNOCKBACK_HURT. */
        default void knockbackHurt(Object player) {
        }

        /** Called by KNOCKBACK_VELOCITY_BEFORE, KNOCKBACK_EXPLOSION_BEFORE. */
        default void knockbackMotionBefore(Object entity) {
        }

        /** Called by KNOCKBACK_VELOCITY_AFTER, KNOCKBACK_EXPLOSION_AFTER. */
        default void knockbackMotionAfter(Object entity) {
        }

        /** Called by REWIND_INBOUND_PACKET. */
        default void rewindInboundPacket(Object manager, Object packet) {
        }

        /** Called by COOLDOWN_ITEM_USE. */
        default void cooldownItemUse(Object player, Object stack) {
        }

        /** Called by SNEAK_HEIGHT. Vanilla: the incoming value. */
        default float cameraEyeHeight(float vanilla) {
            return vanilla;
        }

        /** Called by COSMETIC_LAYERS. */
        default void cosmeticLayers(Object renderer, Object player, float partial) {
        }

        /** Called by COSMETIC_CAPE. Vanilla: false. */
        default boolean hideCosmeticCape(Object player) {
            return false;
        }

        /** Called by COSMETIC_HAND. */
        default void cosmeticHand(float partial) {
        }

        /** Called by ITEM_SWING. Vanilla: the incoming value. */
        default float itemSwing(float vanilla, Object renderer, float partialTicks, float angle) {
            return vanilla;
        }

        /** Called by ROD_POSE. */
        default void rodPose(Object renderer) {
        }

        /** Called by HELD_ITEM_OFFSET. */
        default void heldItemOffset() {
        }

        /** Called by HELD_ITEM_POSE. */
        default void heldItemPose() {
        }

        /** Called by HELD_MAP_POSE. */
        default void heldMapPose() {
        }

        /** Called by HELD_MAP_RESTORE. */
        default void restoreHeldMapPose() {
        }

        /** Called by BOW_POSE. Vanilla: false. */
        default boolean oldBowPose(Object renderer, float partialTicks) {
            return false;
        }

        /** Called by FOOD_POSE. Vanilla: false. */
        default boolean oldFoodPose(Object renderer, float partialTicks) {
            return false;
        }

        /** Called by ARMOR_TINT. Vanilla: the incoming value. */
        default boolean armorTint(boolean vanilla) {
            return vanilla;
        }

        /** Called by POTION_GLINT. Vanilla: the incoming value. */
        default boolean potionGlint(boolean vanilla, Object stack) {
            return vanilla;
        }

        /** Called by BADGE_TAB_WIDTH. Vanilla: the incoming value. */
        default int badgeTabWidth(String text, int vanilla, Object info) {
            return vanilla;
        }

        /** Called by BADGE_TAB_DRAW. Vanilla: the incoming value. */
        default int badgeTabX(int vanilla, int y, Object info, String text) {
            return vanilla;
        }

        /** Called by BADGE_LABEL, BADGE_SNEAK_LABEL. */
        default void drawHeadBadge(int x, int y, Object entity, String text) {
        }

        /** Called by HEALTH_METADATA. */
        default void healthMetadata(Object tracker, List entries) {
        }

        /** Called by NAMETAG_VISIBILITY. Vanilla: the incoming value. */
        default boolean nametagVisible(boolean vanilla, Object entity, Object renderer, double x,
                double y, double z) {
            return vanilla;
        }

        /** Called by NAMETAG_HIDE_LABEL. Vanilla: false. */
        default boolean hideNametag() {
            return false;
        }

        /** Called by NAMETAG_LABEL_SCALE, NAMETAG_SNEAK_SCALE. */
        default void applyNametagScale() {
        }

        /** Called by NAMETAG_SCORE_OFFSET. Vanilla: the incoming value. */
        default float nametagScale(float vanilla) {
            return vanilla;
        }

        /** Called by NAMETAG_LABEL_ALPHA, NAMETAG_SNEAK_ALPHA. Vanilla: the incoming value. */
        default float nametagAlpha(float vanilla) {
            return vanilla;
        }

        /** Called by NAMETAG_LABEL_TEXT, NAMETAG_SNEAK_TEXT. Vanilla: the incoming value. */
        default String nametagText(Object font, String vanilla, int x, int y, int color,
                Object entity) {
            return vanilla;
        }

        /** Called by TIER_TAGGER_NAMETAG. Vanilla: the incoming value. */
        default String tierTaggerNametag(String vanilla, Object entity) {
            return vanilla;
        }

        /** Called by TIER_TAGGER_TAB. Vanilla: the incoming value. */
        default String tierTaggerTab(String vanilla, Object info) {
            return vanilla;
        }

        /** Called by BLOCK_OVERLAY. Vanilla: false. */
        default boolean drawBlockOverlay(Object player, Object hit, int pass, float partialTicks) {
            return false;
        }

        /** Called by HIT_COLOR. Vanilla: the incoming value. */
        default FloatBuffer hitColor(FloatBuffer vanilla, boolean hurt) {
            return vanilla;
        }

        /** Called by MOB_SIZE. */
        default void applyMobSize(Object entity) {
        }

        /** Called by CELESTIAL_ANGLE. Vanilla: the incoming value. */
        default float celestialAngle(float vanilla, Object world) {
            return vanilla;
        }

        /** Called by SKY_HORIZON. Vanilla: the incoming value. */
        default double skyHorizon(double vanilla, Object world) {
            return vanilla;
        }

        /**
         * Called by WEATHER_PRECIPITATION, WEATHER_FOG_RAIN, WEATHER_SKY_OBJECTS, WEATHER_SKY_RAIN,
         * WEATHER_CLOUD_RAIN, WEATHER_LIGHT_RAIN. Vanilla: the incoming value.
         */
        default float rainStrength(float vanilla) {
            return vanilla;
        }

        /**
         * Called by WEATHER_FOG_THUNDER, WEATHER_SKY_THUNDER, WEATHER_CLOUD_THUNDER,
         * WEATHER_LIGHT_THUNDER. Vanilla: the incoming value.
         */
        default float thunderStrength(float vanilla) {
            return vanilla;
        }

        /** Called by WEATHER_BIOME. Vanilla: the incoming value. */
        default boolean precipitationAllowed(boolean vanilla) {
            return vanilla;
        }

        /** Called by WEATHER_TEMPERATURE. Vanilla: the incoming value. */
        default float precipitationTemperature(float vanilla) {
            return vanilla;
        }

        /** Called by WEATHER_TINT. Vanilla: the incoming value. */
        default float precipitationTint(float vanilla, int shift) {
            return vanilla;
        }

        /** Called by FREELOOK_FRAME. Vanilla: the incoming value. */
        default boolean freelookFrame(boolean vanilla) {
            return vanilla;
        }

        /** Called by FREELOOK_TURN. Vanilla: false. */
        default boolean freelookTurn(Object entity, float yaw, float pitch) {
            return false;
        }

        /**
         * Called by FREELOOK_CAMERA_YAW, FREELOOK_BILLBOARD_YAW, FREELOOK_TERRAIN_YAW,
         * FREELOOK_CHUNK_YAW, FREELOOK_PARTICLE_YAW. Vanilla: the incoming value.
         */
        default float freelookYaw(float vanilla) {
            return vanilla;
        }

        /**
         * Called by FREELOOK_CAMERA_PITCH, FREELOOK_BILLBOARD_PITCH, FREELOOK_TERRAIN_PITCH,
         * FREELOOK_CHUNK_PITCH, FREELOOK_PARTICLE_PITCH. Vanilla: the incoming value.
         */
        default float freelookPitch(float vanilla) {
            return vanilla;
        }

        /**
         * Called by FREELOOK_CAMERA_VIEW, FREELOOK_HAND_VIEW, FREELOOK_PARTICLE_VIEW,
         * FREELOOK_ENTITIES_VIEW, FREELOOK_BILLBOARD_VIEW, FREELOOK_TERRAIN_VIEW. Vanilla: the
         * incoming value.
         */
        default int freelookPerspective(int vanilla) {
            return vanilla;
        }

        /** Called by EMOTE_POSE. */
        default void emotePose(Object model, Object actor) {
        }

        /**
         * Called by SKIN_HAT, SKIN_CLOTHING, SKIN_RIGHT_SLEEVE, SKIN_LEFT_SLEEVE. Vanilla: false.
         */
        default boolean drawSkinLayer(Object model, Object part, Object entity, float scale,
                int partIndex) {
            return false;
        }

        /** Called by SKIN_RESOURCE_RELOAD. */
        default void reloadSkinLayers() {
        }

        /** Called by SNAPLOOK_FRAME_END. */
        default void snaplookFrameEnd() {
        }

        /** Called by SNAPLOOK_SCREEN. */
        default void snaplookScreenChanged() {
        }

        /** Called by ITEM_PHYSICS. Vanilla: the incoming value. */
        default int droppedItemPose(int vanilla, Object entity, double x, double y, double z,
                float partialTicks, Object model) {
            return vanilla;
        }

        /** Called by TWO_D_ITEMS. Vanilla: false. */
        default boolean drawDroppedItemSprite(Object entity, double x, double y, double z,
                float partialTicks, Object model) {
            return false;
        }

        /** Called by PLAYER_FOV_SAMPLE. Vanilla: the incoming value. */
        default float samplePlayerFov(float vanilla, Object renderer) {
            return vanilla;
        }

        /** Called by WORLD_FOV. Vanilla: the incoming value. */
        default float worldFov(float vanilla, float partialTicks) {
            return vanilla;
        }

        /** Called by TAB_PING. Vanilla: false. */
        default boolean drawNumericTabPing(int width, int x, int y, Object info) {
            return false;
        }

        /** Called by TAB_PING_WIDTH. Vanilla: the incoming value. */
        default int tabPingWidth(int vanilla, List players) {
            return vanilla;
        }

        /** Called by TAB_HEADER. Vanilla: the incoming value. */
        default Object tabHeader(Object vanilla) {
            return vanilla;
        }

        /** Called by TAB_FOOTER. Vanilla: the incoming value. */
        default Object tabFooter(Object vanilla) {
            return vanilla;
        }

        /** Called by TAB_BACKGROUND. Vanilla: the incoming value. */
        default int tabBackground(int vanilla) {
            return vanilla;
        }

        /** Called by TAB_HEADS. Vanilla: the incoming value. */
        default boolean tabHeads(boolean vanilla) {
            return vanilla;
        }

        /** Called by TAB_SCALE. Vanilla: false. */
        default boolean renderScaledTab(Object overlay, int width, Object board, Object objective) {
            return false;
        }

        /** Called by HYPIXEL_STATS_TAB_NAME. Vanilla: the incoming value. */
        default String hypixelStatsTabName(String vanilla, Object playerInfo) {
            return vanilla;
        }

        /** Called by PARTICLE_FILTER. Vanilla: false. */
        default boolean skipParticle(Object particle) {
            return false;
        }

        /** Called by PARTICLE_COPIES. */
        default void copyParticle(Object original, Object renderer, int id, double x, double y,
                double z, double vx, double vy, double vz, int[] args) {
        }

        /** Called by PARTICLE_SCALE, PARTICLE_DEBRIS_SCALE. Vanilla: the incoming value. */
        default float particleScale(float vanilla) {
            return vanilla;
        }

        /** Called by PARTICLE_STYLE, PARTICLE_LIT_STYLE. */
        default void particleStyle(Object particle, boolean begin) {
        }

        /** Called by PARTICLE_CRITICAL. Vanilla: the incoming value. */
        default boolean particleCritical(boolean vanilla, Object attacker) {
            return vanilla;
        }

        /** Called by PARTICLE_ENCHANT_CRITICAL. Vanilla: the incoming value. */
        default float particleEnchantCritical(float vanilla, Object attacker) {
            return vanilla;
        }

        /** Called by PARTICLE_POTION_COLOR. Vanilla: the incoming value. */
        default int particlePotionColor(int vanilla, Object entity) {
            return vanilla;
        }

        /** Called by CHAT_BACKGROUND. Vanilla: the incoming value. */
        default int chatBackground(int vanilla) {
            return vanilla;
        }

        /** Called by CHAT_SHADOW. Vanilla: the incoming value. */
        default String chatText(Object font, String vanilla, float x, float y, int color) {
            return vanilla;
        }

        /** Called by CHAT_SLIDE. Vanilla: the incoming value. */
        default float chatOrigin(float vanilla, Object chat) {
            return vanilla;
        }

        /** Called by CHAT_DRAW_VIEW, CHAT_HIT_VIEW. Vanilla: the incoming value. */
        default Object chatView(Object vanilla) {
            return vanilla;
        }

        /** Called by CHAT_SCALE. Vanilla: the incoming value. */
        default float chatScale(float vanilla, Object chat) {
            return vanilla;
        }

        /** Called by CHAT_SET_LINE. */
        default void chatLineAdded(Object chat, boolean displayOnly) {
        }

        /** Called by CHAT_PRINT. */
        default void chatPrinted(Object chat, int id) {
        }

        /** Called by CHAT_CLEAR. */
        default void chatCleared(Object chat) {
        }

        /** Called by CHAT_DELETE. */
        default void chatDeleted(Object chat, int id) {
        }

        /** Called by CHAT_RESET. */
        default void chatReset(Object chat) {
        }

        /** Called by CHAT_KEY_SCROLL, CHAT_MOUSE_SCROLL. */
        default void chatScrolled(Object chat, int amount) {
        }

        /** Called by AUTO_TEXT_ACTIONS_CHAT. */
        default void autoTextActionsChat(Object component) {
        }

        /** Called by F3_LEFT_BACKGROUND, F3_RIGHT_BACKGROUND. Vanilla: the incoming value. */
        default int f3Background(int vanilla) {
            return vanilla;
        }

        /** Called by F3_LEFT_LINES. Vanilla: the incoming value. */
        default List f3LeftLines(List vanilla) {
            return vanilla;
        }

        /** Called by F3_RIGHT_LINES. Vanilla: the incoming value. */
        default List f3RightLines(List vanilla) {
            return vanilla;
        }

        /** Called by F3_LEFT_TEXT, F3_RIGHT_TEXT. Vanilla: the incoming value. */
        default String f3Text(Object font, String vanilla, int x, int y, int color) {
            return vanilla;
        }

        /** Called by F3_FORGE_HUD. Vanilla: the incoming value. */
        default Set f3ForgeRows(List lines, Set vanilla) {
            return vanilla;
        }

        /** Emitted by F3_FORGE_HUD before each debug text draw. Vanilla: the incoming value. */
        default String f3ForgeText(Object font, String vanilla, int x, int y, int color, Set rows) {
            return vanilla;
        }

        /**
         * Emitted by F3_FORGE_HUD before each debug row background. Vanilla: the incoming value.
         */
        default int f3ForgeBackground(int vanilla, Set rows, String text) {
            return vanilla;
        }

        /** Called by HYPIXEL_CHAT. Vanilla: false. */
        default boolean hideHypixelChat(Object connection, Object packet) {
            return false;
        }

        /** Called by OVERLAY_PUMPKIN. Vanilla: false. */
        default boolean hidePumpkinOverlay() {
            return false;
        }

        /** Called by OVERLAY_PORTAL. Vanilla: false. */
        default boolean hidePortalOverlay() {
            return false;
        }

        /** Called by OVERLAY_WATER. Vanilla: false. */
        default boolean hideWaterOverlay() {
            return false;
        }

        /** Called by OVERLAY_IN_BLOCK. Vanilla: false. */
        default boolean hideInBlockOverlay() {
            return false;
        }

        /** Called by OVERLAY_FIRE_HEIGHT. Vanilla: the incoming value. */
        default float fireOverlayY(float vanilla) {
            return vanilla;
        }

        /** Called by OVERLAY_FIRE_OPACITY. Vanilla: the incoming value. */
        default float fireOverlayAlpha(float vanilla) {
            return vanilla;
        }

        /** Called by SCREENSHOT_DIRECTORY. Vanilla: the incoming value. */
        default File screenshotDirectory(File vanilla) {
            return vanilla;
        }

        /** Called by SCREENSHOT_WRITTEN. */
        default void screenshotWritten(boolean written, Object image) {
        }

        /** Called by SCREENSHOT_TOAST. Vanilla: false. */
        default boolean screenshotToast(Object message) {
            return false;
        }

        /** Called by ITEM_TOOLTIP, CREATIVE_ITEM_TOOLTIP. Vanilla: false. */
        default boolean drawItemTooltip(Object screen, List lines, int x, int y, Object font,
                Object stack) {
            return false;
        }

        /** Called by INVENTORY_TOOLTIP. Vanilla: null, no context to end. */
        default Runnable beginInventoryTooltip(Object screen, int[] cursor) {
            return null;
        }

        /**
         * Emitted after the hovering-text call of INVENTORY_TOOLTIP, also when it throws. Vanilla:
         * runs the context the begin call returned.
         */
        default void endInventoryTooltip(Runnable context) {
            if (context != null) {
                context.run();
            }
        }

        /** Called by TOOLTIP_MOUSE_INPUT. */
        default void tooltipMouseInput(Object screen) {
        }

        /** Called by TOOLTIP_CREATIVE_WHEEL. Vanilla: the incoming value. */
        default int tooltipCreativeWheel(int vanilla, Object screen) {
            return vanilla;
        }

        /** Called by SKYBLOCK_CHAT. Vanilla: false. */
        default boolean hideSkyblockChat(Object component, int id) {
            return false;
        }

        /** Called by FOG_RESTORE_SETUP, FOG_RESTORE_PASS. */
        default void restoreFog() {
        }

        /** Called by FOG_SETUP. */
        default void setupFog(Object renderer, float partialTicks) {
        }

        /** Called by FOG_COLOR. */
        default void updateFogColor(Object renderer, float partialTicks) {
        }

        /** Called by PACK_AVAILABLE_VIEW. Vanilla: the incoming value. */
        default List availablePacks(List vanilla, Object list) {
            return vanilla;
        }

        /** Called by PACK_SEARCH_DRAW. */
        default void drawPackSearch(Object screen) {
        }

        /** Called by PACK_SEARCH_CLICK. Vanilla: false. */
        default boolean clickPackSearch(Object screen, int mouseX, int mouseY, int button) {
            return false;
        }

        /** Called by PACK_SEARCH_KEY. Vanilla: false. */
        default boolean typePackSearch(Object screen, char character, int key) {
            return false;
        }

        /** Called by GUI_SCALE_DRAW. Vanilla: null, no context to end. */
        default Runnable beginGuiScaleDraw(Object renderer, boolean menu) {
            return null;
        }

        /**
         * Emitted after the draw GUI_SCALE_DRAW wraps, also when it throws. Vanilla: runs the
         * context the begin call returned.
         */
        default void endGuiScaleDraw(Runnable context) {
            if (context != null) {
                context.run();
            }
        }

        /** Emitted by the GUI_SCALE_DRAW patch around the screen draw. */
        default void captureScreen(Object screen, int mouseX, int mouseY, float partialTicks) {
        }

        /** Called by GUI_SCALE_RESOLUTION. Vanilla: the incoming value. */
        default int guiScale(int vanilla) {
            return vanilla;
        }

        /** Called by GUI_SCALE_MENU_MOUSE. Vanilla: the incoming value. */
        default Object guiScaleMenuMouse(Object vanilla) {
            return vanilla;
        }

        /** Called by GUI_SCALE_CHAT_MOUSE. Vanilla: the incoming value. */
        default Object guiScaleChatMouse(Object vanilla) {
            return vanilla;
        }

        /**
         * Called by GUI_SCALE_LAYOUT. Vanilla: the incoming width (high half) and height (low
         * half).
         */
        default long guiScaleLayout(Object screen, int width, int height) {
            return ((long) width << 32) | (height & 0xFFFFFFFFL);
        }

        /**
         * Called by SOUND_VOLUME, SOUND_TICK_VOLUME, SOUND_CATEGORY_VOLUME. Vanilla: the incoming
         * value.
         */
        default float soundVolume(float vanilla, Object manager, Object sound, Object category) {
            return vanilla;
        }

        /** Called by ITEM_GLINT_COLOR. Vanilla: the incoming value. */
        default int itemGlintColor(int vanilla) {
            return vanilla;
        }

        /** Called by ITEM_GLINT_HIDE, ARMOR_GLINT_HIDE. Vanilla: false. */
        default boolean hideGlint() {
            return false;
        }

        /** Called by ITEM_GLINT_SCALE, ARMOR_GLINT_SCALE. Vanilla: the incoming value. */
        default float glintScale(float vanilla) {
            return vanilla;
        }

        /** Called by ITEM_GLINT_SPEED. Vanilla: the incoming value. */
        default long itemGlintTime(long vanilla) {
            return vanilla;
        }

        /** Called by ARMOR_GLINT_COLOR. */
        default void applyArmorGlintColor() {
        }

        /** Called by ARMOR_GLINT_RESTORE. */
        default void restoreArmorGlintColor() {
        }

        /** Called by ARMOR_GLINT_SPEED. Vanilla: the incoming value. */
        default float armorGlintSpeed(float vanilla) {
            return vanilla;
        }

        /**
         * Click GUI screen (ScreenClass) drawScreen(mouseX, mouseY, partialTicks), with the
         * screen's width and height. The core's handler delegates the clickGui* methods to
         * NeutronUi (renderClickGui, mouseClicked, mouseReleased, mouseScrolled, keyTyped,
         * onClickGuiClosed).
         */
        default void clickGuiDraw(Object screen, int mouseX, int mouseY, int width, int height,
                float partialTicks) {
        }

        /** Click GUI screen mouseClicked(mouseX, mouseY, button). */
        default void clickGuiMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        }

        /** Click GUI screen mouseReleased(mouseX, mouseY, button). */
        default void clickGuiMouseReleased(Object screen, int mouseX, int mouseY, int button) {
        }

        /**
         * Click GUI screen handleMouseInput, after the vanilla handling, for a wheel event: the
         * event position in screen coordinates and the wheel delta.
         */
        default void clickGuiMouseScrolled(Object screen, int mouseX, int mouseY, int delta) {
        }

        /**
         * Click GUI screen keyTyped; true when the client took the key, false lets
         * GuiScreen.keyTyped run (Escape closes the screen), so a click GUI left open without a
         * handler can still be closed. Vanilla: false.
         */
        default boolean clickGuiKeyTyped(Object screen, char character, int keyCode) {
            return false;
        }

        /** Click GUI screen onGuiClosed. */
        default void clickGuiClosed(Object screen) {
        }

        /**
         * Replay screen (ReplayScreenClass) drawScreen(mouseX, mouseY, partialTicks), with the
         * screen's width and height. The core's handler delegates the replayScreen* methods to the
         * RenderModules methods of the same name and descriptor.
         */
        default void replayScreenDraw(Object screen, int mouseX, int mouseY, int width, int height,
                float partialTicks) {
        }

        /** Replay screen mouseClicked(mouseX, mouseY, button). */
        default void replayScreenMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        }

        /** Replay screen mouseReleased(mouseX, mouseY, button). */
        default void replayScreenMouseReleased(Object screen, int mouseX, int mouseY, int button) {
        }

        /**
         * Replay screen handleMouseInput, after the vanilla handling, with the screen's width and
         * height.
         */
        default void replayScreenMouseInput(Object screen, int width, int height) {
        }

        /**
         * Replay screen keyTyped; true when the client took the key, false lets GuiScreen.keyTyped
         * run (Escape closes the screen). Vanilla: false.
         */
        default boolean replayScreenKeyTyped(Object screen, char character, int keyCode) {
            return false;
        }

        /** Replay screen onGuiClosed. */
        default void replayScreenClosed(Object screen) {
        }
    }

    /** Used while no handler is installed; every call gives the vanilla result. */
    private static final Handler VANILLA = new Handler() {
    };

    private static volatile Handler handler;

    private Bridge() {
    }

    /** Installs the handler every hook forwards to; null uninstalls it. */
    public static void setHandler(Handler h) {
        handler = h;
    }

    public static void handDebugEntry(Object renderer, float ticks, int pass) {
        Handler h = handler;
        (h != null ? h : VANILLA).handDebugEntry(renderer, ticks, pass);
    }

    public static float handDebugFov(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).handDebugFov(vanilla);
    }

    public static void handDebugItem(Object renderer, float ticks, int pass) {
        Handler h = handler;
        (h != null ? h : VANILLA).handDebugItem(renderer, ticks, pass);
    }

    public static void handDebugExit(Object renderer, float ticks, int pass) {
        Handler h = handler;
        (h != null ? h : VANILLA).handDebugExit(renderer, ticks, pass);
    }

    public static int visualLight(int vanilla, Object position) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualLight(vanilla, position);
    }

    public static List visualFaces(List vanilla, Object world, Object block, Object position,
            Object side) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualFaces(vanilla, world, block, position, side);
    }

    public static void visualAtlas(Object atlas, Object manager) {
        Handler h = handler;
        (h != null ? h : VANILLA).visualAtlas(atlas, manager);
    }

    public static Object visualColor(Object vanilla, Object worldOrProvider, boolean fog) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualColor(vanilla, worldOrProvider, fog);
    }

    public static boolean visualAnimate(Object sprite) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualAnimate(sprite);
    }

    public static void visualBeforeSave() {
        Handler h = handler;
        (h != null ? h : VANILLA).visualBeforeSave();
    }

    public static boolean visualAdmit(Object particle) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualAdmit(particle);
    }

    public static boolean themeTitle(Object screen, int mouseX, int mouseY, float partialTicks) {
        Handler h = handler;
        return (h != null ? h : VANILLA).themeTitle(screen, mouseX, mouseY, partialTicks);
    }

    public static boolean themeClick(Object screen, int mouseX, int mouseY, int button) {
        Handler h = handler;
        return (h != null ? h : VANILLA).themeClick(screen, mouseX, mouseY, button);
    }

    public static void themeConnecting(Object screen, int mouseX, int mouseY) {
        Handler h = handler;
        (h != null ? h : VANILLA).themeConnecting(screen, mouseX, mouseY);
    }

    public static void themeTerrain() {
        Handler h = handler;
        (h != null ? h : VANILLA).themeTerrain();
    }

    public static void themeWorld(int progress) {
        Handler h = handler;
        (h != null ? h : VANILLA).themeWorld(progress);
    }

    public static boolean styleMenu(Object widget, int part, int x, int y, int width, int height,
            int state, String label) {
        Handler h = handler;
        return (h != null ? h : VANILLA).styleMenu(widget, part, x, y, width, height, state, label);
    }

    public static boolean bypassBlockedServers() {
        Handler h = handler;
        return (h != null ? h : VANILLA).bypassBlockedServers();
    }

    public static void remoteConnecting(Object key, InetAddress address) {
        Handler h = handler;
        (h != null ? h : VANILLA).remoteConnecting(key, address);
    }

    public static void remoteChannel(Object key, Object channel) {
        Handler h = handler;
        (h != null ? h : VANILLA).remoteChannel(key, channel);
    }

    public static void textFieldPreview(Object field) {
        Handler h = handler;
        (h != null ? h : VANILLA).textFieldPreview(field);
    }

    public static void replayFrame(Object context, Object buffer) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayFrame(context, buffer);
    }

    public static void replayLocalPacket(Object manager, Object packet) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayLocalPacket(manager, packet);
    }

    public static void saveBeforeQuit() {
        Handler h = handler;
        (h != null ? h : VANILLA).saveBeforeQuit();
    }

    public static void tick() {
        Handler h = handler;
        (h != null ? h : VANILLA).tick();
    }

    public static void mouseEvent(boolean next) {
        Handler h = handler;
        (h != null ? h : VANILLA).mouseEvent(next);
    }

    public static void keyboardEvent(boolean next) {
        Handler h = handler;
        (h != null ? h : VANILLA).keyboardEvent(next);
    }

    public static boolean skipReplayWorldTick(Object world) {
        Handler h = handler;
        return (h != null ? h : VANILLA).skipReplayWorldTick(world);
    }

    public static boolean multiplayerSettingsClick(Object screen, Object button) {
        Handler h = handler;
        return (h != null ? h : VANILLA).multiplayerSettingsClick(screen, button);
    }

    public static boolean replayMenuClick(Object button) {
        Handler h = handler;
        return (h != null ? h : VANILLA).replayMenuClick(button);
    }

    public static boolean replayViewerHideHud() {
        Handler h = handler;
        return (h != null ? h : VANILLA).replayViewerHideHud();
    }

    public static void renderHud(float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).renderHud(partialTicks);
    }

    public static String actionBarText(Object font, String vanilla, int x, int y, int color) {
        Handler h = handler;
        return (h != null ? h : VANILLA).actionBarText(font, vanilla, x, y, color);
    }

    public static boolean replaceBossbar() {
        Handler h = handler;
        return (h != null ? h : VANILLA).replaceBossbar();
    }

    public static void minimapDirty(int minX, int minZ, int maxX, int maxZ) {
        Handler h = handler;
        (h != null ? h : VANILLA).minimapDirty(minX, minZ, maxX, maxZ);
    }

    public static void beforeHud() {
        Handler h = handler;
        (h != null ? h : VANILLA).beforeHud();
    }

    public static String nickHiderText(String vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nickHiderText(vanilla);
    }

    public static Object nickHiderSkin(Object vanilla, Object info) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nickHiderSkin(vanilla, info);
    }

    public static String nickHiderSkinType(String vanilla, Object info) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nickHiderSkinType(vanilla, info);
    }

    public static boolean replaceScoreboard(Object objective) {
        Handler h = handler;
        return (h != null ? h : VANILLA).replaceScoreboard(objective);
    }

    public static String titleText(Object font, String vanilla, float x, float y, int color,
            boolean shadow, boolean subtitle) {
        Handler h = handler;
        return (h != null ? h : VANILLA).titleText(font, vanilla, x, y, color, shadow, subtitle);
    }

    public static void rawMouse(Object helper) {
        Handler h = handler;
        (h != null ? h : VANILLA).rawMouse(helper);
    }

    public static void rawMouseGrab() {
        Handler h = handler;
        (h != null ? h : VANILLA).rawMouseGrab();
    }

    public static void rawControlsInit(Object screen) {
        Handler h = handler;
        (h != null ? h : VANILLA).rawControlsInit(screen);
    }

    public static void rawControlsClick(Object button) {
        Handler h = handler;
        (h != null ? h : VANILLA).rawControlsClick(button);
    }

    public static int mouseWheel(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).mouseWheel(vanilla);
    }

    public static boolean crosshair(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).crosshair(vanilla);
    }

    public static void renderWorld(float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).renderWorld(partialTicks);
    }

    public static boolean removeMarkerAtTarget() {
        Handler h = handler;
        return (h != null ? h : VANILLA).removeMarkerAtTarget();
    }

    public static void worldEditPayload(Object netHandler, Object packet) {
        Handler h = handler;
        (h != null ? h : VANILLA).worldEditPayload(netHandler, packet);
    }

    public static float fieldOfView(float vanilla, boolean world) {
        Handler h = handler;
        return (h != null ? h : VANILLA).fieldOfView(vanilla, world);
    }

    public static float mouseSensitivity(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).mouseSensitivity(vanilla);
    }

    public static boolean hideContainerBackground(Object screen) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideContainerBackground(screen);
    }

    public static void updateInventoryLayout(Object screen) {
        Handler h = handler;
        (h != null ? h : VANILLA).updateInventoryLayout(screen);
    }

    public static boolean skipHurtCamera() {
        Handler h = handler;
        return (h != null ? h : VANILLA).skipHurtCamera();
    }

    public static void soundPlayed(Object sound) {
        Handler h = handler;
        (h != null ? h : VANILLA).soundPlayed(sound);
    }

    public static void meleeAttack(Object attacker, Object target) {
        Handler h = handler;
        (h != null ? h : VANILLA).meleeAttack(attacker, target);
    }

    public static void knockbackHurt(Object player) {
        Handler h = handler;
        (h != null ? h : VANILLA).knockbackHurt(player);
    }

    public static void knockbackMotionBefore(Object entity) {
        Handler h = handler;
        (h != null ? h : VANILLA).knockbackMotionBefore(entity);
    }

    public static void knockbackMotionAfter(Object entity) {
        Handler h = handler;
        (h != null ? h : VANILLA).knockbackMotionAfter(entity);
    }

    public static void rewindInboundPacket(Object manager, Object packet) {
        Handler h = handler;
        (h != null ? h : VANILLA).rewindInboundPacket(manager, packet);
    }

    public static void cooldownItemUse(Object player, Object stack) {
        Handler h = handler;
        (h != null ? h : VANILLA).cooldownItemUse(player, stack);
    }

    public static float cameraEyeHeight(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).cameraEyeHeight(vanilla);
    }

    public static void cosmeticLayers(Object renderer, Object player, float partial) {
        Handler h = handler;
        (h != null ? h : VANILLA).cosmeticLayers(renderer, player, partial);
    }

    public static boolean hideCosmeticCape(Object player) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideCosmeticCape(player);
    }

    public static void cosmeticHand(float partial) {
        Handler h = handler;
        (h != null ? h : VANILLA).cosmeticHand(partial);
    }

    public static float itemSwing(float vanilla, Object renderer, float partialTicks, float angle) {
        Handler h = handler;
        return (h != null ? h : VANILLA).itemSwing(vanilla, renderer, partialTicks, angle);
    }

    public static void rodPose(Object renderer) {
        Handler h = handler;
        (h != null ? h : VANILLA).rodPose(renderer);
    }

    public static void heldItemOffset() {
        Handler h = handler;
        (h != null ? h : VANILLA).heldItemOffset();
    }

    public static void heldItemPose() {
        Handler h = handler;
        (h != null ? h : VANILLA).heldItemPose();
    }

    public static void heldMapPose() {
        Handler h = handler;
        (h != null ? h : VANILLA).heldMapPose();
    }

    public static void restoreHeldMapPose() {
        Handler h = handler;
        (h != null ? h : VANILLA).restoreHeldMapPose();
    }

    public static boolean oldBowPose(Object renderer, float partialTicks) {
        Handler h = handler;
        return (h != null ? h : VANILLA).oldBowPose(renderer, partialTicks);
    }

    public static boolean oldFoodPose(Object renderer, float partialTicks) {
        Handler h = handler;
        return (h != null ? h : VANILLA).oldFoodPose(renderer, partialTicks);
    }

    public static boolean armorTint(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).armorTint(vanilla);
    }

    public static boolean potionGlint(boolean vanilla, Object stack) {
        Handler h = handler;
        return (h != null ? h : VANILLA).potionGlint(vanilla, stack);
    }

    public static int badgeTabWidth(String text, int vanilla, Object info) {
        Handler h = handler;
        return (h != null ? h : VANILLA).badgeTabWidth(text, vanilla, info);
    }

    public static int badgeTabX(int vanilla, int y, Object info, String text) {
        Handler h = handler;
        return (h != null ? h : VANILLA).badgeTabX(vanilla, y, info, text);
    }

    public static void drawHeadBadge(int x, int y, Object entity, String text) {
        Handler h = handler;
        (h != null ? h : VANILLA).drawHeadBadge(x, y, entity, text);
    }

    public static void healthMetadata(Object tracker, List entries) {
        Handler h = handler;
        (h != null ? h : VANILLA).healthMetadata(tracker, entries);
    }

    public static boolean nametagVisible(boolean vanilla, Object entity, Object renderer, double x,
            double y, double z) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nametagVisible(vanilla, entity, renderer, x, y, z);
    }

    public static boolean hideNametag() {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideNametag();
    }

    public static void applyNametagScale() {
        Handler h = handler;
        (h != null ? h : VANILLA).applyNametagScale();
    }

    public static float nametagScale(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nametagScale(vanilla);
    }

    public static float nametagAlpha(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nametagAlpha(vanilla);
    }

    public static String nametagText(Object font, String vanilla, int x, int y, int color,
            Object entity) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nametagText(font, vanilla, x, y, color, entity);
    }

    public static String tierTaggerNametag(String vanilla, Object entity) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tierTaggerNametag(vanilla, entity);
    }

    public static String tierTaggerTab(String vanilla, Object info) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tierTaggerTab(vanilla, info);
    }

    public static boolean drawBlockOverlay(Object player, Object hit, int pass, float partialTicks) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawBlockOverlay(player, hit, pass, partialTicks);
    }

    public static FloatBuffer hitColor(FloatBuffer vanilla, boolean hurt) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hitColor(vanilla, hurt);
    }

    public static void applyMobSize(Object entity) {
        Handler h = handler;
        (h != null ? h : VANILLA).applyMobSize(entity);
    }

    public static float celestialAngle(float vanilla, Object world) {
        Handler h = handler;
        return (h != null ? h : VANILLA).celestialAngle(vanilla, world);
    }

    public static double skyHorizon(double vanilla, Object world) {
        Handler h = handler;
        return (h != null ? h : VANILLA).skyHorizon(vanilla, world);
    }

    public static float rainStrength(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).rainStrength(vanilla);
    }

    public static float thunderStrength(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).thunderStrength(vanilla);
    }

    public static boolean precipitationAllowed(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).precipitationAllowed(vanilla);
    }

    public static float precipitationTemperature(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).precipitationTemperature(vanilla);
    }

    public static float precipitationTint(float vanilla, int shift) {
        Handler h = handler;
        return (h != null ? h : VANILLA).precipitationTint(vanilla, shift);
    }

    public static boolean freelookFrame(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookFrame(vanilla);
    }

    public static boolean freelookTurn(Object entity, float yaw, float pitch) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookTurn(entity, yaw, pitch);
    }

    public static float freelookYaw(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookYaw(vanilla);
    }

    public static float freelookPitch(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookPitch(vanilla);
    }

    public static int freelookPerspective(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookPerspective(vanilla);
    }

    public static void emotePose(Object model, Object actor) {
        Handler h = handler;
        (h != null ? h : VANILLA).emotePose(model, actor);
    }

    public static boolean drawSkinLayer(Object model, Object part, Object entity, float scale,
            int partIndex) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawSkinLayer(model, part, entity, scale, partIndex);
    }

    public static void reloadSkinLayers() {
        Handler h = handler;
        (h != null ? h : VANILLA).reloadSkinLayers();
    }

    public static void snaplookFrameEnd() {
        Handler h = handler;
        (h != null ? h : VANILLA).snaplookFrameEnd();
    }

    public static void snaplookScreenChanged() {
        Handler h = handler;
        (h != null ? h : VANILLA).snaplookScreenChanged();
    }

    public static int droppedItemPose(int vanilla, Object entity, double x, double y, double z,
            float partialTicks, Object model) {
        Handler h = handler;
        return (h != null ? h : VANILLA).droppedItemPose(vanilla, entity, x, y, z, partialTicks, model);
    }

    public static boolean drawDroppedItemSprite(Object entity, double x, double y, double z,
            float partialTicks, Object model) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawDroppedItemSprite(entity, x, y, z, partialTicks, model);
    }

    public static float samplePlayerFov(float vanilla, Object renderer) {
        Handler h = handler;
        return (h != null ? h : VANILLA).samplePlayerFov(vanilla, renderer);
    }

    public static float worldFov(float vanilla, float partialTicks) {
        Handler h = handler;
        return (h != null ? h : VANILLA).worldFov(vanilla, partialTicks);
    }

    public static boolean drawNumericTabPing(int width, int x, int y, Object info) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawNumericTabPing(width, x, y, info);
    }

    public static int tabPingWidth(int vanilla, List players) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tabPingWidth(vanilla, players);
    }

    public static Object tabHeader(Object vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tabHeader(vanilla);
    }

    public static Object tabFooter(Object vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tabFooter(vanilla);
    }

    public static int tabBackground(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tabBackground(vanilla);
    }

    public static boolean tabHeads(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tabHeads(vanilla);
    }

    public static boolean renderScaledTab(Object overlay, int width, Object board, Object objective) {
        Handler h = handler;
        return (h != null ? h : VANILLA).renderScaledTab(overlay, width, board, objective);
    }

    public static String hypixelStatsTabName(String vanilla, Object playerInfo) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hypixelStatsTabName(vanilla, playerInfo);
    }

    public static boolean skipParticle(Object particle) {
        Handler h = handler;
        return (h != null ? h : VANILLA).skipParticle(particle);
    }

    public static void copyParticle(Object original, Object renderer, int id, double x, double y,
            double z, double vx, double vy, double vz, int[] args) {
        Handler h = handler;
        (h != null ? h : VANILLA).copyParticle(original, renderer, id, x, y, z, vx, vy, vz, args);
    }

    public static float particleScale(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particleScale(vanilla);
    }

    public static void particleStyle(Object particle, boolean begin) {
        Handler h = handler;
        (h != null ? h : VANILLA).particleStyle(particle, begin);
    }

    public static boolean particleCritical(boolean vanilla, Object attacker) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particleCritical(vanilla, attacker);
    }

    public static float particleEnchantCritical(float vanilla, Object attacker) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particleEnchantCritical(vanilla, attacker);
    }

    public static int particlePotionColor(int vanilla, Object entity) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particlePotionColor(vanilla, entity);
    }

    public static int chatBackground(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatBackground(vanilla);
    }

    public static String chatText(Object font, String vanilla, float x, float y, int color) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatText(font, vanilla, x, y, color);
    }

    public static float chatOrigin(float vanilla, Object chat) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatOrigin(vanilla, chat);
    }

    public static Object chatView(Object vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatView(vanilla);
    }

    public static float chatScale(float vanilla, Object chat) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatScale(vanilla, chat);
    }

    public static void chatLineAdded(Object chat, boolean displayOnly) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatLineAdded(chat, displayOnly);
    }

    public static void chatPrinted(Object chat, int id) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatPrinted(chat, id);
    }

    public static void chatCleared(Object chat) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatCleared(chat);
    }

    public static void chatDeleted(Object chat, int id) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatDeleted(chat, id);
    }

    public static void chatReset(Object chat) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatReset(chat);
    }

    public static void chatScrolled(Object chat, int amount) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatScrolled(chat, amount);
    }

    public static void autoTextActionsChat(Object component) {
        Handler h = handler;
        (h != null ? h : VANILLA).autoTextActionsChat(component);
    }

    public static int f3Background(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3Background(vanilla);
    }

    public static List f3LeftLines(List vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3LeftLines(vanilla);
    }

    public static List f3RightLines(List vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3RightLines(vanilla);
    }

    public static String f3Text(Object font, String vanilla, int x, int y, int color) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3Text(font, vanilla, x, y, color);
    }

    public static Set f3ForgeRows(List lines, Set vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3ForgeRows(lines, vanilla);
    }

    public static String f3ForgeText(Object font, String vanilla, int x, int y, int color,
            Set rows) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3ForgeText(font, vanilla, x, y, color, rows);
    }

    public static int f3ForgeBackground(int vanilla, Set rows, String text) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3ForgeBackground(vanilla, rows, text);
    }

    public static boolean hideHypixelChat(Object connection, Object packet) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideHypixelChat(connection, packet);
    }

    public static boolean hidePumpkinOverlay() {
        Handler h = handler;
        return (h != null ? h : VANILLA).hidePumpkinOverlay();
    }

    public static boolean hidePortalOverlay() {
        Handler h = handler;
        return (h != null ? h : VANILLA).hidePortalOverlay();
    }

    public static boolean hideWaterOverlay() {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideWaterOverlay();
    }

    public static boolean hideInBlockOverlay() {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideInBlockOverlay();
    }

    public static float fireOverlayY(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).fireOverlayY(vanilla);
    }

    public static float fireOverlayAlpha(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).fireOverlayAlpha(vanilla);
    }

    public static File screenshotDirectory(File vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).screenshotDirectory(vanilla);
    }

    public static void screenshotWritten(boolean written, Object image) {
        Handler h = handler;
        (h != null ? h : VANILLA).screenshotWritten(written, image);
    }

    public static boolean screenshotToast(Object message) {
        Handler h = handler;
        return (h != null ? h : VANILLA).screenshotToast(message);
    }

    public static boolean drawItemTooltip(Object screen, List lines, int x, int y, Object font,
            Object stack) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawItemTooltip(screen, lines, x, y, font, stack);
    }

    public static Runnable beginInventoryTooltip(Object screen, int[] cursor) {
        Handler h = handler;
        return (h != null ? h : VANILLA).beginInventoryTooltip(screen, cursor);
    }

    public static void endInventoryTooltip(Runnable context) {
        Handler h = handler;
        (h != null ? h : VANILLA).endInventoryTooltip(context);
    }

    public static void tooltipMouseInput(Object screen) {
        Handler h = handler;
        (h != null ? h : VANILLA).tooltipMouseInput(screen);
    }

    public static int tooltipCreativeWheel(int vanilla, Object screen) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tooltipCreativeWheel(vanilla, screen);
    }

    public static boolean hideSkyblockChat(Object component, int id) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideSkyblockChat(component, id);
    }

    public static void restoreFog() {
        Handler h = handler;
        (h != null ? h : VANILLA).restoreFog();
    }

    public static void setupFog(Object renderer, float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).setupFog(renderer, partialTicks);
    }

    public static void updateFogColor(Object renderer, float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).updateFogColor(renderer, partialTicks);
    }

    public static List availablePacks(List vanilla, Object list) {
        Handler h = handler;
        return (h != null ? h : VANILLA).availablePacks(vanilla, list);
    }

    public static void drawPackSearch(Object screen) {
        Handler h = handler;
        (h != null ? h : VANILLA).drawPackSearch(screen);
    }

    public static boolean clickPackSearch(Object screen, int mouseX, int mouseY, int button) {
        Handler h = handler;
        return (h != null ? h : VANILLA).clickPackSearch(screen, mouseX, mouseY, button);
    }

    public static boolean typePackSearch(Object screen, char character, int key) {
        Handler h = handler;
        return (h != null ? h : VANILLA).typePackSearch(screen, character, key);
    }

    public static Runnable beginGuiScaleDraw(Object renderer, boolean menu) {
        Handler h = handler;
        return (h != null ? h : VANILLA).beginGuiScaleDraw(renderer, menu);
    }

    public static void endGuiScaleDraw(Runnable context) {
        Handler h = handler;
        (h != null ? h : VANILLA).endGuiScaleDraw(context);
    }

    public static void captureScreen(Object screen, int mouseX, int mouseY, float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).captureScreen(screen, mouseX, mouseY, partialTicks);
    }

    public static int guiScale(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).guiScale(vanilla);
    }

    public static Object guiScaleMenuMouse(Object vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).guiScaleMenuMouse(vanilla);
    }

    public static Object guiScaleChatMouse(Object vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).guiScaleChatMouse(vanilla);
    }

    public static long guiScaleLayout(Object screen, int width, int height) {
        Handler h = handler;
        return (h != null ? h : VANILLA).guiScaleLayout(screen, width, height);
    }

    public static float soundVolume(float vanilla, Object manager, Object sound, Object category) {
        Handler h = handler;
        return (h != null ? h : VANILLA).soundVolume(vanilla, manager, sound, category);
    }

    public static int itemGlintColor(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).itemGlintColor(vanilla);
    }

    public static boolean hideGlint() {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideGlint();
    }

    public static float glintScale(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).glintScale(vanilla);
    }

    public static long itemGlintTime(long vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).itemGlintTime(vanilla);
    }

    public static void applyArmorGlintColor() {
        Handler h = handler;
        (h != null ? h : VANILLA).applyArmorGlintColor();
    }

    public static void restoreArmorGlintColor() {
        Handler h = handler;
        (h != null ? h : VANILLA).restoreArmorGlintColor();
    }

    public static float armorGlintSpeed(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).armorGlintSpeed(vanilla);
    }

    public static void clickGuiDraw(Object screen, int mouseX, int mouseY, int width, int height,
            float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).clickGuiDraw(screen, mouseX, mouseY, width, height, partialTicks);
    }

    public static void clickGuiMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        Handler h = handler;
        (h != null ? h : VANILLA).clickGuiMouseClicked(screen, mouseX, mouseY, button);
    }

    public static void clickGuiMouseReleased(Object screen, int mouseX, int mouseY, int button) {
        Handler h = handler;
        (h != null ? h : VANILLA).clickGuiMouseReleased(screen, mouseX, mouseY, button);
    }

    public static void clickGuiMouseScrolled(Object screen, int mouseX, int mouseY, int delta) {
        Handler h = handler;
        (h != null ? h : VANILLA).clickGuiMouseScrolled(screen, mouseX, mouseY, delta);
    }

    public static boolean clickGuiKeyTyped(Object screen, char character, int keyCode) {
        Handler h = handler;
        return (h != null ? h : VANILLA).clickGuiKeyTyped(screen, character, keyCode);
    }

    public static void clickGuiClosed(Object screen) {
        Handler h = handler;
        (h != null ? h : VANILLA).clickGuiClosed(screen);
    }

    public static void replayScreenDraw(Object screen, int mouseX, int mouseY, int width,
            int height, float partialTicks) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayScreenDraw(screen, mouseX, mouseY, width, height, partialTicks);
    }

    public static void replayScreenMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayScreenMouseClicked(screen, mouseX, mouseY, button);
    }

    public static void replayScreenMouseReleased(Object screen, int mouseX, int mouseY,
            int button) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayScreenMouseReleased(screen, mouseX, mouseY, button);
    }

    public static void replayScreenMouseInput(Object screen, int width, int height) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayScreenMouseInput(screen, width, height);
    }

    public static boolean replayScreenKeyTyped(Object screen, char character, int keyCode) {
        Handler h = handler;
        return (h != null ? h : VANILLA).replayScreenKeyTyped(screen, character, keyCode);
    }

    public static void replayScreenClosed(Object screen) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayScreenClosed(screen);
    }
}
