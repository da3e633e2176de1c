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
        default void handDebugEntry(Object object, float f, int i) {
        }

        /** Called by HAND_DEBUG_FOV. Vanilla: the incoming value. */
        default float handDebugFov(float vanilla) {
            return vanilla;
        }

        /** Called by HAND_DEBUG_ITEM. */
        default void handDebugItem(Object object, float f, int i) {
        }

        /** Called by HAND_DEBUG_EXIT. */
        default void handDebugExit(Object object, float f, int i) {
        }

        /** Called by VISUAL_LIGHT_WORLD, VISUAL_LIGHT_CACHE. Vanilla: the incoming value. */
        default int visualLight(int vanilla, Object object) {
            return vanilla;
        }

        /**
         * Called by VISUAL_FACES_AO, VISUAL_FACES_STANDARD, VISUAL_FACES_FORGE. Vanilla: the
         * incoming value.
         */
        default List visualFaces(List vanilla, Object object1, Object object2, Object object3,
                Object object4) {
            return vanilla;
        }

        /** Called by VISUAL_ATLAS. */
        default void visualAtlas(Object object1, Object object2) {
        }

        /**
         * Called by VISUAL_SKY, VISUAL_FOG, VISUAL_FOG_HELL, VISUAL_FOG_END. Vanilla: the incoming
         * value.
         */
        default Object visualColor(Object vanilla, Object object, boolean flag) {
            return vanilla;
        }

        /** Called by VISUAL_ANIMATION. Vanilla: true (the sprite animates). */
        default boolean visualAnimate(Object object) {
            return true;
        }

        /** Called by VISUAL_SAVE_OPTIONS, VISUAL_SAVE_OPTIFINE_OPTIONS. */
        default void visualBeforeSave() {
        }

        /** Called by VISUAL_PARTICLE. Vanilla: true (the particle is admitted). */
        default boolean visualAdmit(Object object) {
            return true;
        }

        /** Called by CENTERED_TITLE. Vanilla: false. */
        default boolean themeTitle(Object object, int i1, int i2, float f) {
            return false;
        }

        /** Called by CENTERED_CLICK. Vanilla: false. */
        default boolean themeClick(Object object, int i1, int i2, int i3) {
            return false;
        }

        /** Called by SPLASH_CONNECT. */
        default void themeConnecting(Object object, int i1, int i2) {
        }

        /** Called by SPLASH_TERRAIN. */
        default void themeTerrain() {
        }

        /** Called by SPLASH_WORLD. */
        default void themeWorld(int i) {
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
        default void remoteConnecting(Object object, InetAddress address) {
        }

        /** Called by PROXY_CHANNEL. */
        default void remoteChannel(Object object1, Object object2) {
        }

        /** Called by CALCULATOR. */
        default void textFieldPreview(Object object) {
        }

        /** Called by REPLAY_FRAME. */
        default void replayFrame(Object object1, Object object2) {
        }

        /** Called by REPLAY_LOCAL_PACKET. */
        default void replayLocalPacket(Object object1, Object object2) {
        }

        /** Called by QUIT. */
        default void saveBeforeQuit() {
        }

        /** Called by TICK. */
        default void tick() {
        }

        /** Called by MOUSE_EVENT. */
        default void mouseEvent(boolean flag) {
        }

        /** Called by KEYBOARD. */
        default void keyboardEvent(boolean flag) {
        }

        /** Called by REPLAY_WORLD_TICK, REPLAY_ENTITY_TICK. Vanilla: false. */
        default boolean skipReplayWorldTick(Object object) {
            return false;
        }

        /** Called by MULTIPLAYER_ACTION. Vanilla: false. */
        default boolean multiplayerSettingsClick(Object object1, Object object2) {
            return false;
        }

        /** Called by REPLAY_MENU_ACTION. Vanilla: false. */
        default boolean replayMenuClick(Object object) {
            return false;
        }

        /** Called by REPLAY_HUD_CANCEL. Vanilla: false. */
        default boolean replayViewerHideHud() {
            return false;
        }

        /** Called by HUD. */
        default void renderHud(float f) {
        }

        /** Called by ACTION_BAR. Vanilla: the incoming value. */
        default String actionBarText(Object object, String vanilla, int i1, int i2, int i3) {
            return vanilla;
        }

        /** Called by BOSSBAR. Vanilla: false. */
        default boolean replaceBossbar() {
            return false;
        }

        /** Called by MINIMAP_DIRTY. */
        default void minimapDirty(int i1, int i2, int i3, int i4) {
        }

        /** Called by BEFORE_HUD. */
        default void beforeHud() {
        }

        /** Called by NICK_HIDER_DRAW, NICK_HIDER_WIDTH. Vanilla: the incoming value. */
        default String nickHiderText(String vanilla) {
            return vanilla;
        }

        /** Called by NICK_HIDER_SKIN. Vanilla: the incoming value. */
        default Object nickHiderSkin(Object vanilla, Object object) {
            return vanilla;
        }

        /** Called by NICK_HIDER_SKIN_TYPE. Vanilla: the incoming value. */
        default String nickHiderSkinType(String vanilla, Object object) {
            return vanilla;
        }

        /** Called by SCOREBOARD. Vanilla: false. */
        default boolean replaceScoreboard(Object object) {
            return false;
        }

        /** Called by TITLES. Vanilla: the incoming value. */
        default String titleText(Object object, String vanilla, float f1, float f2, int i,
                boolean flag1, boolean flag2) {
            return vanilla;
        }

        /** Called by RAW_MOUSE. */
        default void rawMouse(Object object) {
        }

        /** Called by RAW_MOUSE_GRAB. */
        default void rawMouseGrab() {
        }

        /** Called by CONTROLS_INIT. */
        default void rawControlsInit(Object object) {
        }

        /** Called by CONTROLS_ACTION. */
        default void rawControlsClick(Object object) {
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
        default void renderWorld(float f) {
        }

        /** Called by MARKER_PICK_BLOCK. Vanilla: false. */
        default boolean removeMarkerAtTarget() {
            return false;
        }

        /** Called by WORLD_EDIT_PAYLOAD. */
        default void worldEditPayload(Object object1, Object object2) {
        }

        /** Called by FOV. Vanilla: the incoming value. */
        default float fieldOfView(float vanilla, boolean flag) {
            return vanilla;
        }

        /** Called by MOUSE_SENSITIVITY, SMOOTH_MOUSE_SENSITIVITY. Vanilla: the incoming value. */
        default float mouseSensitivity(float vanilla) {
            return vanilla;
        }

        /** Called by INVENTORY_BACKGROUND. Vanilla: false. */
        default boolean hideContainerBackground(Object object) {
            return false;
        }

        /** Called by INVENTORY_LAYOUT. */
        default void updateInventoryLayout(Object object) {
        }

        /** Called by HURT_CAMERA. Vanilla: false. */
        default boolean skipHurtCamera() {
            return false;
        }

        /** Called by SOUND_PLAYED. */
        default void soundPlayed(Object object) {
        }

        /** Called by MELEE_ATTACK. */
        default void meleeAttack(Object object1, Object object2) {
        }

        /** Called by KNOCKBACK_HURT. */
        default void knockbackHurt(Object object) {
        }

        /** Called by KNOCKBACK_VELOCITY_BEFORE, KNOCKBACK_EXPLOSION_BEFORE. */
        default void knockbackMotionBefore(Object object) {
        }

        /** Called by KNOCKBACK_VELOCITY_AFTER, KNOCKBACK_EXPLOSION_AFTER. */
        default void knockbackMotionAfter(Object object) {
        }

        /** Called by REWIND_INBOUND_PACKET. */
        default void rewindInboundPacket(Object object1, Object object2) {
        }

        /** Called by COOLDOWN_ITEM_USE. */
        default void cooldownItemUse(Object object1, Object object2) {
        }

        /** Called by SNEAK_HEIGHT. Vanilla: the incoming value. */
        default float cameraEyeHeight(float vanilla) {
            return vanilla;
        }

        /** Called by COSMETIC_LAYERS. */
        default void cosmeticLayers(Object object1, Object object2, float f) {
        }

        /** Called by COSMETIC_CAPE. Vanilla: false. */
        default boolean hideCosmeticCape(Object object) {
            return false;
        }

        /** Called by COSMETIC_HAND. */
        default void cosmeticHand(float f) {
        }

        /** Called by ITEM_SWING. Vanilla: the incoming value. */
        default float itemSwing(float vanilla, Object object, float f1, float f2) {
            return vanilla;
        }

        /** Called by ROD_POSE. */
        default void rodPose(Object object) {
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
        default boolean oldBowPose(Object object, float f) {
            return false;
        }

        /** Called by FOOD_POSE. Vanilla: false. */
        default boolean oldFoodPose(Object object, float f) {
            return false;
        }

        /** Called by ARMOR_TINT. Vanilla: the incoming value. */
        default boolean armorTint(boolean vanilla) {
            return vanilla;
        }

        /** Called by POTION_GLINT. Vanilla: the incoming value. */
        default boolean potionGlint(boolean vanilla, Object object) {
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
        default void healthMetadata(Object object, List list) {
        }

        /** Called by NAMETAG_VISIBILITY. Vanilla: the incoming value. */
        default boolean nametagVisible(boolean vanilla, Object object1, Object object2, double d1,
                double d2, double d3) {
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
        default String nametagText(Object object1, String vanilla, int i1, int i2, int i3,
                Object object2) {
            return vanilla;
        }

        /** Called by TIER_TAGGER_NAMETAG. Vanilla: the incoming value. */
        default String tierTaggerNametag(String vanilla, Object object) {
            return vanilla;
        }

        /** Called by TIER_TAGGER_TAB. Vanilla: the incoming value. */
        default String tierTaggerTab(String vanilla, Object object) {
            return vanilla;
        }

        /** Called by BLOCK_OVERLAY. Vanilla: false. */
        default boolean drawBlockOverlay(Object object1, Object object2, int i, float f) {
            return false;
        }

        /** Called by HIT_COLOR. Vanilla: the incoming value. */
        default FloatBuffer hitColor(FloatBuffer vanilla, boolean flag) {
            return vanilla;
        }

        /** Called by MOB_SIZE. */
        default void applyMobSize(Object object) {
        }

        /** Called by CELESTIAL_ANGLE. Vanilla: the incoming value. */
        default float celestialAngle(float vanilla, Object object) {
            return vanilla;
        }

        /** Called by SKY_HORIZON. Vanilla: the incoming value. */
        default double skyHorizon(double vanilla, Object object) {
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
        default float precipitationTint(float vanilla, int i) {
            return vanilla;
        }

        /** Called by FREELOOK_FRAME. Vanilla: the incoming value. */
        default boolean freelookFrame(boolean vanilla) {
            return vanilla;
        }

        /** Called by FREELOOK_TURN. Vanilla: false. */
        default boolean freelookTurn(Object object, float f1, float f2) {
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
        default void emotePose(Object object1, Object object2) {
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
        default int droppedItemPose(int vanilla, Object object1, double d1, double d2, double d3,
                float f, Object object2) {
            return vanilla;
        }

        /** Called by TWO_D_ITEMS. Vanilla: false. */
        default boolean drawDroppedItemSprite(Object object1, double d1, double d2, double d3,
                float f, Object object2) {
            return false;
        }

        /** Called by PLAYER_FOV_SAMPLE. Vanilla: the incoming value. */
        default float samplePlayerFov(float vanilla, Object object) {
            return vanilla;
        }

        /** Called by WORLD_FOV. Vanilla: the incoming value. */
        default float worldFov(float vanilla, float f) {
            return vanilla;
        }

        /** Called by TAB_PING. Vanilla: false. */
        default boolean drawNumericTabPing(int i1, int i2, int i3, Object object) {
            return false;
        }

        /** Called by TAB_PING_WIDTH. Vanilla: the incoming value. */
        default int tabPingWidth(int vanilla, List list) {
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
        default boolean renderScaledTab(Object object1, int i, Object object2, Object object3) {
            return false;
        }

        /** Called by HYPIXEL_STATS_TAB_NAME. Vanilla: the incoming value. */
        default String hypixelStatsTabName(String vanilla, Object object) {
            return vanilla;
        }

        /** Called by PARTICLE_FILTER. Vanilla: false. */
        default boolean skipParticle(Object object) {
            return false;
        }

        /** Called by PARTICLE_COPIES. */
        default void copyParticle(Object object1, Object object2, int i, double d1, double d2,
                double d3, double d4, double d5, double d6, int[] values) {
        }

        /** Called by PARTICLE_SCALE, PARTICLE_DEBRIS_SCALE. Vanilla: the incoming value. */
        default float particleScale(float vanilla) {
            return vanilla;
        }

        /** Called by PARTICLE_STYLE, PARTICLE_LIT_STYLE. */
        default void particleStyle(Object object, boolean flag) {
        }

        /** Called by PARTICLE_CRITICAL. Vanilla: the incoming value. */
        default boolean particleCritical(boolean vanilla, Object object) {
            return vanilla;
        }

        /** Called by PARTICLE_ENCHANT_CRITICAL. Vanilla: the incoming value. */
        default float particleEnchantCritical(float vanilla, Object object) {
            return vanilla;
        }

        /** Called by PARTICLE_POTION_COLOR. Vanilla: the incoming value. */
        default int particlePotionColor(int vanilla, Object object) {
            return vanilla;
        }

        /** Called by CHAT_BACKGROUND. Vanilla: the incoming value. */
        default int chatBackground(int vanilla) {
            return vanilla;
        }

        /** Called by CHAT_SHADOW. Vanilla: the incoming value. */
        default String chatText(Object object, String vanilla, float f1, float f2, int i) {
            return vanilla;
        }

        /** Called by CHAT_SLIDE. Vanilla: the incoming value. */
        default float chatOrigin(float vanilla, Object object) {
            return vanilla;
        }

        /** Called by CHAT_DRAW_VIEW, CHAT_HIT_VIEW. Vanilla: the incoming value. */
        default Object chatView(Object vanilla) {
            return vanilla;
        }

        /** Called by CHAT_SCALE. Vanilla: the incoming value. */
        default float chatScale(float vanilla, Object object) {
            return vanilla;
        }

        /** Called by CHAT_SET_LINE. */
        default void chatLineAdded(Object object, boolean flag) {
        }

        /** Called by CHAT_PRINT. */
        default void chatPrinted(Object object, int i) {
        }

        /** Called by CHAT_CLEAR. */
        default void chatCleared(Object object) {
        }

        /** Called by CHAT_DELETE. */
        default void chatDeleted(Object object, int i) {
        }

        /** Called by CHAT_RESET. */
        default void chatReset(Object object) {
        }

        /** Called by CHAT_KEY_SCROLL, CHAT_MOUSE_SCROLL. */
        default void chatScrolled(Object object, int i) {
        }

        /** Called by AUTO_TEXT_ACTIONS_CHAT. */
        default void autoTextActionsChat(Object object) {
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
        default String f3Text(Object object, String vanilla, int i1, int i2, int i3) {
            return vanilla;
        }

        /** Called by F3_FORGE_HUD. Vanilla: the incoming value. */
        default Set f3ForgeRows(List list, Set vanilla) {
            return vanilla;
        }

        /** Emitted by F3_FORGE_HUD before each debug text draw. Vanilla: the incoming value. */
        default String f3ForgeText(Object object, String vanilla, int i1, int i2, int i3, Set set) {
            return vanilla;
        }

        /**
         * Emitted by F3_FORGE_HUD before each debug row background. Vanilla: the incoming value.
         */
        default int f3ForgeBackground(int vanilla, Set set, String text) {
            return vanilla;
        }

        /** Called by HYPIXEL_CHAT. Vanilla: false. */
        default boolean hideHypixelChat(Object object1, Object object2) {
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
        default void screenshotWritten(boolean flag, Object object) {
        }

        /** Called by SCREENSHOT_TOAST. Vanilla: false. */
        default boolean screenshotToast(Object object) {
            return false;
        }

        /** Called by ITEM_TOOLTIP, CREATIVE_ITEM_TOOLTIP. Vanilla: false. */
        default boolean drawItemTooltip(Object object1, List list, int i1, int i2, Object object2,
                Object object3) {
            return false;
        }

        /** Called by INVENTORY_TOOLTIP. Vanilla: null, no context to end. */
        default Runnable beginInventoryTooltip(Object object, int[] values) {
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
        default void tooltipMouseInput(Object object) {
        }

        /** Called by TOOLTIP_CREATIVE_WHEEL. Vanilla: the incoming value. */
        default int tooltipCreativeWheel(int vanilla, Object object) {
            return vanilla;
        }

        /** Called by SKYBLOCK_CHAT. Vanilla: false. */
        default boolean hideSkyblockChat(Object object, int i) {
            return false;
        }

        /** Called by FOG_RESTORE_SETUP, FOG_RESTORE_PASS. */
        default void restoreFog() {
        }

        /** Called by FOG_SETUP. */
        default void setupFog(Object object, float f) {
        }

        /** Called by FOG_COLOR. */
        default void updateFogColor(Object object, float f) {
        }

        /** Called by PACK_AVAILABLE_VIEW. Vanilla: the incoming value. */
        default List availablePacks(List vanilla, Object object) {
            return vanilla;
        }

        /** Called by PACK_SEARCH_DRAW. */
        default void drawPackSearch(Object object) {
        }

        /** Called by PACK_SEARCH_CLICK. Vanilla: false. */
        default boolean clickPackSearch(Object object, int i1, int i2, int i3) {
            return false;
        }

        /** Called by PACK_SEARCH_KEY. Vanilla: false. */
        default boolean typePackSearch(Object object, char c, int i) {
            return false;
        }

        /** Called by GUI_SCALE_DRAW. Vanilla: null, no context to end. */
        default Runnable beginGuiScaleDraw(Object object, boolean flag) {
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
        default float soundVolume(float vanilla, Object object1, Object object2, Object object3) {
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

    public static void handDebugEntry(Object object, float f, int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).handDebugEntry(object, f, i);
    }

    public static float handDebugFov(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).handDebugFov(vanilla);
    }

    public static void handDebugItem(Object object, float f, int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).handDebugItem(object, f, i);
    }

    public static void handDebugExit(Object object, float f, int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).handDebugExit(object, f, i);
    }

    public static int visualLight(int vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualLight(vanilla, object);
    }

    public static List visualFaces(List vanilla, Object object1, Object object2, Object object3,
            Object object4) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualFaces(vanilla, object1, object2, object3, object4);
    }

    public static void visualAtlas(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).visualAtlas(object1, object2);
    }

    public static Object visualColor(Object vanilla, Object object, boolean flag) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualColor(vanilla, object, flag);
    }

    public static boolean visualAnimate(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualAnimate(object);
    }

    public static void visualBeforeSave() {
        Handler h = handler;
        (h != null ? h : VANILLA).visualBeforeSave();
    }

    public static boolean visualAdmit(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).visualAdmit(object);
    }

    public static boolean themeTitle(Object object, int i1, int i2, float f) {
        Handler h = handler;
        return (h != null ? h : VANILLA).themeTitle(object, i1, i2, f);
    }

    public static boolean themeClick(Object object, int i1, int i2, int i3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).themeClick(object, i1, i2, i3);
    }

    public static void themeConnecting(Object object, int i1, int i2) {
        Handler h = handler;
        (h != null ? h : VANILLA).themeConnecting(object, i1, i2);
    }

    public static void themeTerrain() {
        Handler h = handler;
        (h != null ? h : VANILLA).themeTerrain();
    }

    public static void themeWorld(int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).themeWorld(i);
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

    public static void remoteConnecting(Object object, InetAddress address) {
        Handler h = handler;
        (h != null ? h : VANILLA).remoteConnecting(object, address);
    }

    public static void remoteChannel(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).remoteChannel(object1, object2);
    }

    public static void textFieldPreview(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).textFieldPreview(object);
    }

    public static void replayFrame(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayFrame(object1, object2);
    }

    public static void replayLocalPacket(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).replayLocalPacket(object1, object2);
    }

    public static void saveBeforeQuit() {
        Handler h = handler;
        (h != null ? h : VANILLA).saveBeforeQuit();
    }

    public static void tick() {
        Handler h = handler;
        (h != null ? h : VANILLA).tick();
    }

    public static void mouseEvent(boolean flag) {
        Handler h = handler;
        (h != null ? h : VANILLA).mouseEvent(flag);
    }

    public static void keyboardEvent(boolean flag) {
        Handler h = handler;
        (h != null ? h : VANILLA).keyboardEvent(flag);
    }

    public static boolean skipReplayWorldTick(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).skipReplayWorldTick(object);
    }

    public static boolean multiplayerSettingsClick(Object object1, Object object2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).multiplayerSettingsClick(object1, object2);
    }

    public static boolean replayMenuClick(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).replayMenuClick(object);
    }

    public static boolean replayViewerHideHud() {
        Handler h = handler;
        return (h != null ? h : VANILLA).replayViewerHideHud();
    }

    public static void renderHud(float f) {
        Handler h = handler;
        (h != null ? h : VANILLA).renderHud(f);
    }

    public static String actionBarText(Object object, String vanilla, int i1, int i2, int i3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).actionBarText(object, vanilla, i1, i2, i3);
    }

    public static boolean replaceBossbar() {
        Handler h = handler;
        return (h != null ? h : VANILLA).replaceBossbar();
    }

    public static void minimapDirty(int i1, int i2, int i3, int i4) {
        Handler h = handler;
        (h != null ? h : VANILLA).minimapDirty(i1, i2, i3, i4);
    }

    public static void beforeHud() {
        Handler h = handler;
        (h != null ? h : VANILLA).beforeHud();
    }

    public static String nickHiderText(String vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nickHiderText(vanilla);
    }

    public static Object nickHiderSkin(Object vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nickHiderSkin(vanilla, object);
    }

    public static String nickHiderSkinType(String vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nickHiderSkinType(vanilla, object);
    }

    public static boolean replaceScoreboard(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).replaceScoreboard(object);
    }

    public static String titleText(Object object, String vanilla, float f1, float f2, int i,
            boolean flag1, boolean flag2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).titleText(object, vanilla, f1, f2, i, flag1, flag2);
    }

    public static void rawMouse(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).rawMouse(object);
    }

    public static void rawMouseGrab() {
        Handler h = handler;
        (h != null ? h : VANILLA).rawMouseGrab();
    }

    public static void rawControlsInit(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).rawControlsInit(object);
    }

    public static void rawControlsClick(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).rawControlsClick(object);
    }

    public static int mouseWheel(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).mouseWheel(vanilla);
    }

    public static boolean crosshair(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).crosshair(vanilla);
    }

    public static void renderWorld(float f) {
        Handler h = handler;
        (h != null ? h : VANILLA).renderWorld(f);
    }

    public static boolean removeMarkerAtTarget() {
        Handler h = handler;
        return (h != null ? h : VANILLA).removeMarkerAtTarget();
    }

    public static void worldEditPayload(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).worldEditPayload(object1, object2);
    }

    public static float fieldOfView(float vanilla, boolean flag) {
        Handler h = handler;
        return (h != null ? h : VANILLA).fieldOfView(vanilla, flag);
    }

    public static float mouseSensitivity(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).mouseSensitivity(vanilla);
    }

    public static boolean hideContainerBackground(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideContainerBackground(object);
    }

    public static void updateInventoryLayout(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).updateInventoryLayout(object);
    }

    public static boolean skipHurtCamera() {
        Handler h = handler;
        return (h != null ? h : VANILLA).skipHurtCamera();
    }

    public static void soundPlayed(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).soundPlayed(object);
    }

    public static void meleeAttack(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).meleeAttack(object1, object2);
    }

    public static void knockbackHurt(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).knockbackHurt(object);
    }

    public static void knockbackMotionBefore(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).knockbackMotionBefore(object);
    }

    public static void knockbackMotionAfter(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).knockbackMotionAfter(object);
    }

    public static void rewindInboundPacket(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).rewindInboundPacket(object1, object2);
    }

    public static void cooldownItemUse(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).cooldownItemUse(object1, object2);
    }

    public static float cameraEyeHeight(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).cameraEyeHeight(vanilla);
    }

    public static void cosmeticLayers(Object object1, Object object2, float f) {
        Handler h = handler;
        (h != null ? h : VANILLA).cosmeticLayers(object1, object2, f);
    }

    public static boolean hideCosmeticCape(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideCosmeticCape(object);
    }

    public static void cosmeticHand(float f) {
        Handler h = handler;
        (h != null ? h : VANILLA).cosmeticHand(f);
    }

    public static float itemSwing(float vanilla, Object object, float f1, float f2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).itemSwing(vanilla, object, f1, f2);
    }

    public static void rodPose(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).rodPose(object);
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

    public static boolean oldBowPose(Object object, float f) {
        Handler h = handler;
        return (h != null ? h : VANILLA).oldBowPose(object, f);
    }

    public static boolean oldFoodPose(Object object, float f) {
        Handler h = handler;
        return (h != null ? h : VANILLA).oldFoodPose(object, f);
    }

    public static boolean armorTint(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).armorTint(vanilla);
    }

    public static boolean potionGlint(boolean vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).potionGlint(vanilla, object);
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

    public static void healthMetadata(Object object, List list) {
        Handler h = handler;
        (h != null ? h : VANILLA).healthMetadata(object, list);
    }

    public static boolean nametagVisible(boolean vanilla, Object object1, Object object2, double d1,
            double d2, double d3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nametagVisible(vanilla, object1, object2, d1, d2, d3);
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

    public static String nametagText(Object object1, String vanilla, int i1, int i2, int i3,
            Object object2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).nametagText(object1, vanilla, i1, i2, i3, object2);
    }

    public static String tierTaggerNametag(String vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tierTaggerNametag(vanilla, object);
    }

    public static String tierTaggerTab(String vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tierTaggerTab(vanilla, object);
    }

    public static boolean drawBlockOverlay(Object object1, Object object2, int i, float f) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawBlockOverlay(object1, object2, i, f);
    }

    public static FloatBuffer hitColor(FloatBuffer vanilla, boolean flag) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hitColor(vanilla, flag);
    }

    public static void applyMobSize(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).applyMobSize(object);
    }

    public static float celestialAngle(float vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).celestialAngle(vanilla, object);
    }

    public static double skyHorizon(double vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).skyHorizon(vanilla, object);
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

    public static float precipitationTint(float vanilla, int i) {
        Handler h = handler;
        return (h != null ? h : VANILLA).precipitationTint(vanilla, i);
    }

    public static boolean freelookFrame(boolean vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookFrame(vanilla);
    }

    public static boolean freelookTurn(Object object, float f1, float f2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).freelookTurn(object, f1, f2);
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

    public static void emotePose(Object object1, Object object2) {
        Handler h = handler;
        (h != null ? h : VANILLA).emotePose(object1, object2);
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

    public static int droppedItemPose(int vanilla, Object object1, double d1, double d2, double d3,
            float f, Object object2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).droppedItemPose(vanilla, object1, d1, d2, d3, f, object2);
    }

    public static boolean drawDroppedItemSprite(Object object1, double d1, double d2, double d3,
            float f, Object object2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawDroppedItemSprite(object1, d1, d2, d3, f, object2);
    }

    public static float samplePlayerFov(float vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).samplePlayerFov(vanilla, object);
    }

    public static float worldFov(float vanilla, float f) {
        Handler h = handler;
        return (h != null ? h : VANILLA).worldFov(vanilla, f);
    }

    public static boolean drawNumericTabPing(int i1, int i2, int i3, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawNumericTabPing(i1, i2, i3, object);
    }

    public static int tabPingWidth(int vanilla, List list) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tabPingWidth(vanilla, list);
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

    public static boolean renderScaledTab(Object object1, int i, Object object2, Object object3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).renderScaledTab(object1, i, object2, object3);
    }

    public static String hypixelStatsTabName(String vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hypixelStatsTabName(vanilla, object);
    }

    public static boolean skipParticle(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).skipParticle(object);
    }

    public static void copyParticle(Object object1, Object object2, int i, double d1, double d2,
            double d3, double d4, double d5, double d6, int[] values) {
        Handler h = handler;
        (h != null ? h : VANILLA).copyParticle(object1, object2, i, d1, d2, d3, d4, d5, d6, values);
    }

    public static float particleScale(float vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particleScale(vanilla);
    }

    public static void particleStyle(Object object, boolean flag) {
        Handler h = handler;
        (h != null ? h : VANILLA).particleStyle(object, flag);
    }

    public static boolean particleCritical(boolean vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particleCritical(vanilla, object);
    }

    public static float particleEnchantCritical(float vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particleEnchantCritical(vanilla, object);
    }

    public static int particlePotionColor(int vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).particlePotionColor(vanilla, object);
    }

    public static int chatBackground(int vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatBackground(vanilla);
    }

    public static String chatText(Object object, String vanilla, float f1, float f2, int i) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatText(object, vanilla, f1, f2, i);
    }

    public static float chatOrigin(float vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatOrigin(vanilla, object);
    }

    public static Object chatView(Object vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatView(vanilla);
    }

    public static float chatScale(float vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).chatScale(vanilla, object);
    }

    public static void chatLineAdded(Object object, boolean flag) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatLineAdded(object, flag);
    }

    public static void chatPrinted(Object object, int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatPrinted(object, i);
    }

    public static void chatCleared(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatCleared(object);
    }

    public static void chatDeleted(Object object, int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatDeleted(object, i);
    }

    public static void chatReset(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatReset(object);
    }

    public static void chatScrolled(Object object, int i) {
        Handler h = handler;
        (h != null ? h : VANILLA).chatScrolled(object, i);
    }

    public static void autoTextActionsChat(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).autoTextActionsChat(object);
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

    public static String f3Text(Object object, String vanilla, int i1, int i2, int i3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3Text(object, vanilla, i1, i2, i3);
    }

    public static Set f3ForgeRows(List list, Set vanilla) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3ForgeRows(list, vanilla);
    }

    public static String f3ForgeText(Object object, String vanilla, int i1, int i2, int i3,
            Set set) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3ForgeText(object, vanilla, i1, i2, i3, set);
    }

    public static int f3ForgeBackground(int vanilla, Set set, String text) {
        Handler h = handler;
        return (h != null ? h : VANILLA).f3ForgeBackground(vanilla, set, text);
    }

    public static boolean hideHypixelChat(Object object1, Object object2) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideHypixelChat(object1, object2);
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

    public static void screenshotWritten(boolean flag, Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).screenshotWritten(flag, object);
    }

    public static boolean screenshotToast(Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).screenshotToast(object);
    }

    public static boolean drawItemTooltip(Object object1, List list, int i1, int i2, Object object2,
            Object object3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).drawItemTooltip(object1, list, i1, i2, object2, object3);
    }

    public static Runnable beginInventoryTooltip(Object object, int[] values) {
        Handler h = handler;
        return (h != null ? h : VANILLA).beginInventoryTooltip(object, values);
    }

    public static void endInventoryTooltip(Runnable context) {
        Handler h = handler;
        (h != null ? h : VANILLA).endInventoryTooltip(context);
    }

    public static void tooltipMouseInput(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).tooltipMouseInput(object);
    }

    public static int tooltipCreativeWheel(int vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).tooltipCreativeWheel(vanilla, object);
    }

    public static boolean hideSkyblockChat(Object object, int i) {
        Handler h = handler;
        return (h != null ? h : VANILLA).hideSkyblockChat(object, i);
    }

    public static void restoreFog() {
        Handler h = handler;
        (h != null ? h : VANILLA).restoreFog();
    }

    public static void setupFog(Object object, float f) {
        Handler h = handler;
        (h != null ? h : VANILLA).setupFog(object, f);
    }

    public static void updateFogColor(Object object, float f) {
        Handler h = handler;
        (h != null ? h : VANILLA).updateFogColor(object, f);
    }

    public static List availablePacks(List vanilla, Object object) {
        Handler h = handler;
        return (h != null ? h : VANILLA).availablePacks(vanilla, object);
    }

    public static void drawPackSearch(Object object) {
        Handler h = handler;
        (h != null ? h : VANILLA).drawPackSearch(object);
    }

    public static boolean clickPackSearch(Object object, int i1, int i2, int i3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).clickPackSearch(object, i1, i2, i3);
    }

    public static boolean typePackSearch(Object object, char c, int i) {
        Handler h = handler;
        return (h != null ? h : VANILLA).typePackSearch(object, c, i);
    }

    public static Runnable beginGuiScaleDraw(Object object, boolean flag) {
        Handler h = handler;
        return (h != null ? h : VANILLA).beginGuiScaleDraw(object, flag);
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

    public static float soundVolume(float vanilla, Object object1, Object object2, Object object3) {
        Handler h = handler;
        return (h != null ? h : VANILLA).soundVolume(vanilla, object1, object2, object3);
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
