/*
 * Decides at startup which client-side render and gameplay modules can run against the current
 * game, then relays game hook callbacks to them. The constructor checks each module's required
 * hooks and reflective bindings through bind. A failure leaves the field null and records its
 * reason in unavailable. register later hands the bound modules and every recorded rejection to a
 * ModuleManager. After that, each public dispatch method checks that its module is bound, and
 * usually enabled, before forwarding; otherwise it returns the vanilla value it was given or does
 * nothing. registerForManifest is a separate static path that lists every module without touching
 * game services.
 */
package neutron.core.module.render;

import java.io.File;
import java.net.InetAddress;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.CosmeticsRuntime;
import neutron.core.game.BadgeVisibility;
import neutron.core.game.GameAccess;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.game.ReplayGameBridge;
import neutron.core.hook.GameTransformer;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.actionbar.ActionBarModule;
import neutron.core.module.mods.audiosubtitles.AudioSubtitlesModule;
import neutron.core.module.mods.autotextactions.AutoTextActionsModule;
import neutron.core.module.mods.badges.BadgeArt;
import neutron.core.module.mods.badges.BadgeHeadRenderer;
import neutron.core.module.mods.badges.BadgeTabRenderer;
import neutron.core.module.mods.badges.LegacyBadgeAccounts;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.module.mods.bossbar.BossbarModule;
import neutron.core.module.mods.calculator.CalculatorModule;
import neutron.core.module.mods.chat.ChatModule;
import neutron.core.module.mods.chunkborders.ChunkBordersModule;
import neutron.core.module.mods.colorsaturation.ColorSaturationModule;
import neutron.core.module.mods.combo.ComboModule;
import neutron.core.module.mods.connections.ServerConnectionsModule;
import neutron.core.module.mods.cooldowns.CooldownsModule;
import neutron.core.module.mods.damagetint.DamageTintModule;
import neutron.core.module.mods.emotes.EmoteAccess;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.f3display.F3DisplayModule;
import neutron.core.module.mods.fog.FogModule;
import neutron.core.module.mods.fov.FovModule;
import neutron.core.module.mods.freelook.FreelookModule;
import neutron.core.module.mods.glintcolorizer.GlintColorizerModule;
import neutron.core.module.mods.guiscale.GuiScaleModule;
import neutron.core.module.mods.healthindicator.HealthIndicatorModule;
import neutron.core.module.mods.heightlimit.HeightLimitModule;
import neutron.core.module.mods.hitcolor.HitColorModule;
import neutron.core.module.mods.hypixelmod.HypixelModule;
import neutron.core.module.mods.hypixelstats.HypixelStatsModule;
import neutron.core.module.mods.inventorymod.InventoryModule;
import neutron.core.module.mods.itemcustomizer.ItemCustomizerModule;
import neutron.core.module.mods.itemphysics.ItemPhysicsModule;
import neutron.core.module.mods.killsounds.KillSoundsModule;
import neutron.core.module.mods.knockbacktrainer.KnockbackTrainerModule;
import neutron.core.module.mods.lightoverlay.LightOverlayModule;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.menublur.MenuBlurModule;
import neutron.core.module.mods.minimap.MinimapModule;
import neutron.core.module.mods.mobsize.MobSizeModule;
import neutron.core.module.mods.motionblur.MotionBlurModule;
import neutron.core.module.mods.mumblelink.MumbleLinkModule;
import neutron.core.module.mods.nametag.NametagModule;
import neutron.core.module.mods.nickhider.NickHiderModule;
import neutron.core.module.mods.overlaymod.OverlayModModule;
import neutron.core.module.mods.packorganizer.PackOrganizerModule;
import neutron.core.module.mods.particlechanger.ParticleChangerModule;
import neutron.core.module.mods.pvpinfo.PvpInfoModule;
import neutron.core.module.mods.reachdisplay.ReachDisplayModule;
import neutron.core.module.mods.replaymod.ReplayMod;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.mods.rewind.RewindModule;
import neutron.core.module.mods.scoreboard.ScoreboardModule;
import neutron.core.module.mods.screenshot.ScreenshotModule;
import neutron.core.module.mods.scrollabletooltips.ScrollableTooltipsModule;
import neutron.core.module.mods.shinypots.ShinyPotsModule;
import neutron.core.module.mods.skyblock.SkyblockModule;
import neutron.core.module.mods.snaplook.SnaplookModule;
import neutron.core.module.mods.soundchanger.SoundChangerModule;
import neutron.core.module.mods.tab.TabModule;
import neutron.core.module.mods.targethud.TargetHudModule;
import neutron.core.module.mods.teamview.TeamViewModule;
import neutron.core.module.mods.threedskins.ThreeDSkinsModule;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.core.module.mods.timechanger.TimeChangerModule;
import neutron.core.module.mods.titles.TitlesModule;
import neutron.core.module.mods.tntcountdown.TntCountdownModule;
import neutron.core.module.mods.twoditems.TwoDItemsModule;
import neutron.core.module.mods.vanillastyle.MenuStyleModule;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.core.module.mods.weatherchanger.WeatherChangerModule;
import neutron.core.module.mods.worldeditcui.WorldEditCuiModule;
import neutron.core.module.visual.OptiFineVisuals;
import neutron.core.module.visual.RenderDetails;
import neutron.core.module.visual.RenderPerformance;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.net.SocksRoute;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.replay.export.FrameCapture;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.theme.MenuStyle;

/** Binds game-specific render access and provides null-safe listener dispatch. */
public final class RenderModules {
	/**
	 * Non-null only when both the proxy connect hook and the proxy channel hook exist. Without it,
	 * remoteConnecting and remoteChannel do nothing and connections proceed untouched.
	 */
	private final SocksRoute socks;
	/**
	 * Built when either the SOCKS route or the blocklist hook exists. Its two boolean arguments
	 * tell it which of those two features it may offer.
	 */
	private final ServerConnectionsModule connections;
	/** The server list's button to the module's page; null without the module or the list's action hook. */
	private final RenderAccess.MultiplayerButton multiplayerButton;
	/** The title screen's buttons, panorama and player name; null without the title hook. */
	private final RenderAccess.TitleMenu titleMenu;
	private final CalculatorModule calculator;
	/**
	 * Bound first in the constructor. Besides its own hooks, it can suspend HUD drawing through
	 * suspendDebugHud and world drawing through suspendWorld. Several dispatch methods consult
	 * these before anything else.
	 */
	private final HandDebugModule handDebug;
	private final ParticleChangerModule particleChanger;
	private final ReplayViewerModule replayViewer;
	/**
	 * Taken straight from the game access. replayEndTick calls endTick on it every tick, whether
	 * or not any replay module bound.
	 */
	private final ReplayGameBridge replayBridge;
	/**
	 * Whether the menu action hook exists. replayEndTick only updates or clears the menu button
	 * when it does.
	 */
	private final boolean replayMenuAvailable;
	private final ReplayMod replay;
	private final ComboModule combo;
	private final AudioSubtitlesModule audioSubtitles;
	private final OldAnimationsModule animations;
	private final HitboxesModule hitboxes;
	private final CrosshairModule crosshair;
	private final RawInputModule rawInput;
	private final ZoomModule zoom;
	private final BlockOverlayModule blockOverlay;
	private final NoHurtCamModule noHurtCam;
	private final ChunkBordersModule chunkBorders;
	/**
	 * Always constructed, but registered and dispatched to only when cosmeticsRuntime bound,
	 * because the runtime carries the layer, cape and reload hooks.
	 */
	private final CosmeticsModule cosmetics;
	private final CosmeticsRuntime cosmeticsRuntime;
	private final HitColorModule hitColor;
	private final ReachDisplayModule reachDisplay;
	private final PvpInfoModule pvpInfo;
	private final TimeChangerModule timeChanger;
	private final MotionBlurModule motionBlur;
	private final ColorSaturationModule colorSaturation;
	private final WeatherChangerModule weatherChanger;
	private final FreelookModule freelook;
	private final SnaplookModule snaplook;
	private final EmotesModule emotes;
	private final ItemPhysicsModule itemPhysics;
	private final FovModule fov;
	private final PackOrganizerModule packOrganizer;
	private final SkyblockModule skyblock;
	private final ChatModule chat;
	private final ScreenshotModule screenshot;
	private final GuiScaleModule guiScale;
	private final WorldEditCuiModule worldEditCui;
	private final FogModule fog;
	private final HypixelModule hypixel;
	private final ScrollableTooltipsModule scrollableTooltips;
	private final ScoreboardModule scoreboard;
	private final BossbarModule bossbar;
	private final HealthIndicatorModule healthIndicator;
	/**
	 * Shared by targetHud and healthIndicator. healthMetadata feeds it whenever it bound, even
	 * with both modules off, so their data keeps tracking the entities.
	 */
	private final RenderAccess.HealthIndicator healthSource;
	private final TargetHudModule targetHud;
	private final NametagModule nametag;
	private final TierTaggerModule tierTagger;
	/**
	 * Bound with no hook requirements, so only a failing constructor leaves it null. When null,
	 * tab and head badges are skipped and visibleRemotePlayer always answers false.
	 */
	private final BadgeVisibility badgeVisibility;
	private final NeutronBadgesModule badges;
	/**
	 * Tab badges need both the width hook and the draw hook. The width pass reserves space that
	 * only the draw pass fills, so one without the other would leave gaps.
	 */
	private final boolean badgeTabAvailable;
	/** Badges measured during tab-width calculation, drawn once for the row. */
	private final WeakHashMap<Object, String> measuredBadges = new WeakHashMap<>();
	private final WaypointsModule waypoints;
	private final MarkersModule markers;
	private final MinimapModule minimap;
	private final TeamViewModule teamView;
	private final TntCountdownModule tntCountdown;
	private final DamageTintModule damageTint;
	private final MenuStyleModule menuStyle;
	private final MenuBlurModule menuBlur;
	private final ShinyPotsModule shinyPots;
	private final ActionBarModule actionBar;
	private final TitlesModule titles;
	private final HypixelStatsModule hypixelStats;
	private final TabModule tab;
	private final SoundChangerModule soundChanger;
	private final KillSoundsModule killSounds;
	private final MobSizeModule mobSize;
	private final GlintColorizerModule glintColorizer;
	private final CooldownsModule cooldowns;
	private final LightOverlayModule lightOverlay;
	private final ThreeDSkinsModule threeDSkins;
	private final TwoDItemsModule twoDItems;
	private final AutoTextActionsModule autoTextActions;
	private final NickHiderModule nickHider;
	private final F3DisplayModule f3Display;
	private final HeightLimitModule heightLimit;
	private final InventoryModule inventory;
	private final ItemCustomizerModule itemCustomizer;
	/**
	 * Map poses from Item Customizer are applied only when both the held-map pose hook and the
	 * restore hook exist, so every applied map pose has a hook that can undo it.
	 */
	private final boolean heldMapPoseAvailable;
	private final KnockbackTrainerModule knockbackTrainer;
	/**
	 * Gates the null-entity case of the knockback motion callbacks. A null entity reaches the
	 * trainer only when both explosion hooks were installed.
	 */
	private final boolean knockbackExplosions;
	private final MumbleLinkModule mumbleLink;
	private final OverlayModModule overlayMod;
	private final RewindModule rewind;
	/**
	 * Maps a module name to its rejection reason, in the order the rejections happened. register
	 * forwards every entry to the manager. The constructor also reads it back: Target HUD reuses
	 * the Health Indicator reason. Putting an existing name again replaces the reason but keeps
	 * the entry's first position.
	 */
	private final Map<String, String> unavailable = new LinkedHashMap<>();
	/**
	 * Kept past construction because register needs it to register visual features and to decide
	 * which rejection reason applies to them.
	 */
	private final GameTransformer hooks;
	private final VisualFeatures visualFeatures;
	private final OptiFineVisuals optiFineVisuals;
	private final RenderDetails renderDetails;
	private final RenderPerformance renderPerformance;

	/** True while Server Connections bypasses a blocklist intercept. */
	public boolean bypassBlockedServers() {
		// False when the module was never built, so a missing module never bypasses a blocklist
		// intercept.
		return connections != null && connections.bypass();
	}

	/** Keeps the button on the server list while the module's package is installed. */
	public void tickMultiplayerButton() {
		if (multiplayerButton != null) {
			multiplayerButton.tick(connections.isPackageInstalled());
		}
	}

	/** The module whose page the server list's button opens, when the click was on that button. */
	public Module multiplayerSettings(Object button) {
		return multiplayerButton != null && multiplayerButton.isButton(button) ? connections : null;
	}

	/** Starts routing one Minecraft server connection. */
	public void remoteConnecting(Object key, InetAddress address) {
		// socks exists only when both proxy hooks exist, so a connection never starts routing
		// without the hook that later configures its channel.
		if (socks != null) {
			socks.connecting(key, address);
		}
	}

	/** Configures a newly initialized server channel for the SOCKS route. */
	public void remoteChannel(Object key, Object channel) {
		if (socks != null) {
			socks.initialize(key, channel);
		}
	}

	/** Draws the calculator preview for a text field. */
	public void textFieldPreview(Object field) {
		if (calculator != null) {
			// The calculator preview only draws when its hook bound. The method does not check the
			// module's enabled state and leaves that to the module.
			calculator.draw(field);
		}
	}

	/** Records held item render state without changing the render flow. */
	public void handDebug(int stage, Object renderer, float ticks, int pass) {
		if (handDebug != null) {
			// Forwards whenever the debug module bound, with no enabled check. Each stage and pass
			// value is handed through unchanged.
			handDebug.capture(stage, renderer, ticks, pass);
		}
	}

	/** Records the hand field of view for held-item debug. */
	public void handDebugFov(float degrees) {
		if (handDebug != null) {
			handDebug.fov(degrees);
		}
	}

	/** Hides normal HUD contents while held-item debug owns the screen. */
	public boolean suspendDebugHud() {
		return handDebug != null && handDebug.suspendHud();
	}

	/** Visual features bound for this game, or null. */
	public VisualFeatures visualFeatures() {
		return visualFeatures;
	}

	/** Prepares graphics options before they are saved. */
	public void restoreGraphicsOptionsForSave() {
		// renderDetails prepares options only while it is enabled. optiFineVisuals runs its step
		// whenever it bound, with no enabled check. Both run before the game writes its options.
		if (renderDetails != null && renderDetails.isEnabled()) {
			renderDetails.beforeSave();
		}
		if (optiFineVisuals != null) {
			optiFineVisuals.beforeSave();
		}
	}

	/** True unless render performance is active and rejects the particle. */
	public boolean admitParticle(Object particle) {
		return renderPerformance == null || !renderPerformance.isEnabled()
				|| renderPerformance.admit(particle);
	}

	/** False when the sprite's texture animation is suppressed. */
	public boolean animate(Object sprite) {
		// visualFeatures and optiFineVisuals are never both bound, because the constructor chooses
		// one path by visualFeaturesAllowed. When visualFeatures is bound its answer is final.
		// With neither bound, every sprite keeps animating.
		if (visualFeatures != null) {
			return visualFeatures.animate(sprite);
		}
		return optiFineVisuals == null || optiFineVisuals.animate(sprite);
	}

	/** Hands the local cosmetics store to the cosmetics runtime. */
	public void localCosmetics(LocalCosmeticStore store) {
		if (cosmeticsRuntime != null) {
			cosmeticsRuntime.localCosmetics(store);
		}
	}

	/**
	 * Each bind records its own failure and returns null, so one missing module never stops the
	 * ones after it. A few orderings matter. handDebug binds first. healthSource must bind before
	 * Target HUD copies its reason. waypoints must exist before the minimap receives it.
	 * badgeVisibility must exist before badges wire their suppliers. log receives one line per
	 * rejection and per lost optional feature.
	 */
	public RenderModules(GameAccessImpl game, GameTransformer hooks, Consumer<String> log) {
		// Field initializers such as unavailable and measuredBadges run before this body, so bind
		// can record a rejection from the very first statement. Held-item debug needs all four of
		// its entry, fov, item and exit hooks.
		handDebug = bind("Held Item Debug", hooks, log, () -> new HandDebugModule(game, log),
				GameTransformer.Hook.HAND_DEBUG_ENTRY, GameTransformer.Hook.HAND_DEBUG_FOV,
				GameTransformer.Hook.HAND_DEBUG_ITEM, GameTransformer.Hook.HAND_DEBUG_EXIT);
		this.hooks = hooks;
		// visualFeaturesAllowed picks one of two visual paths. When it is true, visualFeatures
		// binds here and optiFineVisuals stays null. When it is false, the reverse happens.
		// VisualFeatures lists no required hooks, so only a failing constructor rejects it.
		visualFeatures = hooks.visualFeaturesAllowed()
				? bind("Visual features", hooks, log, () -> new VisualFeatures(game,
						game.visualMinecraft(), game.visualMappings()))
				: null;
		renderPerformance = bind("Render Performance", hooks, log,
				() -> new RenderPerformance(game, game.visualMinecraft(), game.visualMappings()),
				GameTransformer.Hook.VISUAL_PARTICLE);
		// Saving graphics settings needs the options-save hook on both paths, and also the extra
		// options-save hook on the non-allowed path. optiFineVisuals and renderDetails require the
		// same array, so a missing save hook rejects both.
		boolean optiFine = !hooks.visualFeaturesAllowed();
		GameTransformer.Hook[] settingsHooks = optiFine
				? new GameTransformer.Hook[] {
						GameTransformer.Hook.VISUAL_SAVE_OPTIONS,
						GameTransformer.Hook.VISUAL_SAVE_OPTIFINE_OPTIONS }
				: new GameTransformer.Hook[] { GameTransformer.Hook.VISUAL_SAVE_OPTIONS };
		// The animation hook is passed as a flag rather than listed as required. The module
		// therefore still binds without it and receives false.
		optiFineVisuals = optiFine
				? bind("OptiFine visual features", hooks, log, () -> new OptiFineVisuals(game,
						game.visualMinecraft(), game.visualMappings(),
						hooks.has(GameTransformer.Hook.VISUAL_ANIMATION)), settingsHooks)
				: null;
		renderDetails = bind("Render Details", hooks, log, () -> new RenderDetails(
				game, game.visualMinecraft(), game.visualMappings(), optiFine), settingsHooks);
		RenderAccess access = game.renderAccess();
		socks = hooks.has(GameTransformer.Hook.PROXY_CONNECT)
				&& hooks.has(GameTransformer.Hook.PROXY_CHANNEL) ? new SocksRoute() : null;
		// Built directly rather than through bind, so a failure in its constructor is not caught
		// here. The rejection is recorded by hand when neither the proxy route nor the blocklist
		// hook exists.
		connections = socks != null || hooks.has(GameTransformer.Hook.BLOCKLIST)
				? new ServerConnectionsModule(game, socks, socks != null,
						hooks.has(GameTransformer.Hook.BLOCKLIST)) : null;
		if (connections == null) {
			reject("Server Connections", "No multiplayer connection hooks", log);
		}
		RenderAccess.MultiplayerButton serverListButton = null;
		if (connections != null && hooks.has(GameTransformer.Hook.MULTIPLAYER_ACTION)) {
			try {
				serverListButton = access.new MultiplayerButton();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Server Connections button unavailable: " + error);
			}
		}
		multiplayerButton = serverListButton;
		RenderAccess.TitleMenu title = null;
		if (hooks.has(GameTransformer.Hook.CENTERED_TITLE)) {
			try {
				title = access.new TitleMenu();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Title menu unavailable: " + error);
			}
		}
		titleMenu = title;
		// access.new Calculator() creates an inner-class instance of RenderAccess. It runs inside
		// the factory lambda, so a reflective failure in the access constructor becomes a recorded
		// rejection instead of escaping this constructor.
		calculator = bind("Text Field Calculator", hooks, log,
				() -> new CalculatorModule(game, access.new Calculator()),
				GameTransformer.Hook.CALCULATOR);
		cosmetics = new CosmeticsModule(game);
		// The runtime needs the layer, cape and skin-reload hooks. The first-person hand hook is
		// optional: its absence is only logged and the runtime stays bound.
		cosmeticsRuntime = bind("Cosmetics", hooks, log, () -> new CosmeticsRuntime(game, cosmetics),
				GameTransformer.Hook.COSMETIC_LAYERS, GameTransformer.Hook.COSMETIC_CAPE,
				GameTransformer.Hook.SKIN_RESOURCE_RELOAD);
		if (cosmeticsRuntime != null && !hooks.has(GameTransformer.Hook.COSMETIC_HAND)) {
			log.accept("Cosmetics: first-person shield unavailable "
					+ "(missing COSMETIC_HAND)");
		}
		autoTextActions = bind("Auto Text Actions", hooks, log,
				() -> new AutoTextActionsModule(game, access.new AutoTextActions()),
				GameTransformer.Hook.AUTO_TEXT_ACTIONS_CHAT);
		// bindNickHiderSkin runs inside the factory, so it only executes after the draw and width
		// hooks passed. A null skin access is handed to the module as is.
		nickHider = bind("Nick Hider", hooks, log, () -> new NickHiderModule(game,
				access.new NickHider(), bindNickHiderSkin(access, hooks, log)),
				GameTransformer.Hook.NICK_HIDER_DRAW, GameTransformer.Hook.NICK_HIDER_WIDTH);
		// Shares TAB_PING with the tab module. drawNumericTabPing notifies this module of each
		// visible row from that same hook.
		hypixelStats = bind("Hypixel Stats", hooks, log,
				() -> new HypixelStatsModule(game, access.new HypixelStats()),
				GameTransformer.Hook.HYPIXEL_STATS_TAB_NAME, GameTransformer.Hook.TAB_PING);
		// The two optional features are resolved before the module is built. Each helper logs its
		// own reason and yields null. Only a missing background hook or a failing screens access
		// rejects the whole Inventory module.
		inventory = bind("Inventory", hooks, log, () -> new InventoryModule(
						game,
						access.new InventoryScreens(),
						bindInventoryOption(hooks.has(GameTransformer.Hook.INVENTORY_LAYOUT),
								() -> access.new InventoryLayout(), log, "potion effect layout"),
						bindInventoryOption(hooks.has(GameTransformer.Hook.INVENTORY_TOOLTIP),
								() -> access.new InventoryTooltip(), log, "tooltip scale")),
				GameTransformer.Hook.INVENTORY_BACKGROUND);
		// bindTabScale yields null silently without TAB_SCALE and logs only a binding failure.
		// Only the ping and ping-width hooks are required.
		tab = bind("Tab", hooks, log,
				() -> new TabModule(game, access.new TabPing(), bindTabScale(access, hooks, log)),
				GameTransformer.Hook.TAB_PING, GameTransformer.Hook.TAB_PING_WIDTH);
		// The copies option needs PARTICLE_COPIES. The style option binds if either the plain or
		// the lit style hook is present. Neither option can reject the module; only
		// PARTICLE_FILTER is required.
		particleChanger = bind("Particle Changer", hooks, log, () -> new ParticleChangerModule(
						game, access.new Particles(),
						bindParticleOption(hooks.has(GameTransformer.Hook.PARTICLE_COPIES), () -> access.new ParticleCopies(), log),
						bindParticleOption(hooks.has(GameTransformer.Hook.PARTICLE_STYLE)
								|| hooks.has(GameTransformer.Hook.PARTICLE_LIT_STYLE),
								() -> access.new ParticleStyle(), log)),
				GameTransformer.Hook.PARTICLE_FILTER);
		replayBridge = game.replayBridge();
		// Read here once and kept for replayEndTick, which runs every tick and should not repeat
		// the lookup.
		replayMenuAvailable = hooks.has(GameTransformer.Hook.REPLAY_MENU_ACTION);
		// Needs the world, HUD-cancel and both replay tick hooks. Its bridge comes from a separate
		// game.replayBridge() call, not from the replayBridge field.
		replayViewer = bind("Replay Viewer", hooks, log,
				() -> new ReplayViewerModule(game, game.replayBridge(), log),
				GameTransformer.Hook.WORLD, GameTransformer.Hook.REPLAY_HUD_CANCEL,
				GameTransformer.Hook.REPLAY_ENTITY_TICK,
				GameTransformer.Hook.REPLAY_WORLD_TICK);
		// Singleplayer recording is optional. bindReplayLocal returns null without
		// REPLAY_LOCAL_PACKET or on failure, and the module still binds with just the tick and
		// frame hooks.
		replay = bind("Replay Mod", hooks, log, () -> new ReplayMod(game,
				access.new Replay(), bindReplayLocal(access, hooks, log), log,
				game.replayBridge()),
				GameTransformer.Hook.TICK, GameTransformer.Hook.REPLAY_FRAME);
		combo = bind("Combo", hooks, log,
				() -> new ComboModule(game, access.new Combo()),
				GameTransformer.Hook.MELEE_ATTACK);
		audioSubtitles = bind("Audio Subtitles", hooks, log,
				() -> new AudioSubtitlesModule(game, access.new AudioSubtitles()),
				GameTransformer.Hook.SOUND_PLAYED);
		// Both the Hypixel and Skyblock modules depend on the server address feature. Without it
		// neither factory runs, and both names get the same recorded reason below.
		boolean hasServerAddress = game.supports(GameAccess.Feature.SERVER_ADDRESS);
		// Chat features need HYPIXEL_CHAT. The packet access and the sender bind in one try block,
		// so the logged text reflects which step failed. If HypixelChat throws, chatPackets is
		// still null and both chat features are reported lost. If only hypixelChatSender throws,
		// chatPackets stays set and only the sender feature is reported.
		hypixel = hasServerAddress ? bind("Hypixel Mod", hooks, log, () -> {
			RenderAccess.Hypixel sidebar = access.new Hypixel();
			RenderAccess.HypixelChat chatPackets = null;
			Consumer<String> sendChat = null;
			if (hooks.has(GameTransformer.Hook.HYPIXEL_CHAT)) {
				try {
					chatPackets = access.new HypixelChat();
					sendChat = access.hypixelChatSender();
				} catch (ReflectiveOperationException | RuntimeException
						| LinkageError error) {
					String feature = chatPackets == null
							? "chat filtering and Auto GG" : "Auto GG";
					log.accept("Hypixel Mod " + feature + " unavailable: " + error);
				}
			} else {
				log.accept("Hypixel Mod chat filtering and Auto GG unavailable: "
						+ "missing chat hook");
			}
			// Built even with null chat access and a null sender, so sidebar features survive a
			// chat binding failure.
			return new HypixelModule(game, sidebar, chatPackets, sendChat);
		}) : null;
		// skyblockChatAccess logs both a missing hook and a failed binding, and returns null in
		// either case. The module still binds with its sidebar access.
		skyblock = hasServerAddress ? bind("Skyblock", hooks, log,
				() -> new SkyblockModule(game, access.new Skyblock(),
						skyblockChatAccess(access, hooks, log))) : null;
		if (!hasServerAddress) {
			reject("Hypixel Mod", "Missing game feature SERVER_ADDRESS", log);
			reject("Skyblock", "Missing game feature SERVER_ADDRESS", log);
		}
		// Requires SCOREBOARD. replaceScoreboard reaches the module only while it is enabled and
		// held-item debug is not suspending the HUD.
		scoreboard = bind("Scoreboard", hooks, log,
				() -> new ScoreboardModule(game, access.new Scoreboard()),
				GameTransformer.Hook.SCOREBOARD);
		bossbar = bind("Bossbar", hooks, log,
				() -> new BossbarModule(game, access.new Bossbar()),
				GameTransformer.Hook.BOSSBAR);
		// All six animation hooks are required, including ARMOR_TINT and SNEAK_HEIGHT, which other
		// dispatch methods also serve.
		animations = bind("Old Animations", hooks, log,
				() -> new OldAnimationsModule(game, access.new Animations()),
				GameTransformer.Hook.ITEM_SWING, GameTransformer.Hook.ROD_POSE,
				GameTransformer.Hook.BOW_POSE, GameTransformer.Hook.FOOD_POSE,
				GameTransformer.Hook.ARMOR_TINT, GameTransformer.Hook.SNEAK_HEIGHT);
		// One Hitboxes access is created per factory run. The lambda adapts it to the six-argument
		// callback HitboxesModule takes, forwarding the arguments in the same order.
		hitboxes = bind("Hitboxes", hooks, log, () -> {
			RenderAccess.Hitboxes hitboxes = access.new Hitboxes();
			return new HitboxesModule(game, (first, second, third, fourth,
					fifth, sixth) -> hitboxes.forEach(first, second, third,
							fourth, fifth, sixth));
		}, GameTransformer.Hook.WORLD);
		crosshair = bind("Custom Crosshair", hooks, log,
				() -> new CrosshairModule(game, access.new Crosshair()),
				GameTransformer.Hook.CROSSHAIR);
		rawInput = bind("Raw Input", hooks, log,
				() -> new RawInputModule(game, access.new RawMouse(), log),
				GameTransformer.Hook.RAW_MOUSE, GameTransformer.Hook.RAW_MOUSE_GRAB,
				GameTransformer.Hook.CONTROLS_INIT, GameTransformer.Hook.CONTROLS_ACTION);
		// The zoom access receives the inverse of visualFeaturesAllowed, the same condition that
		// selects the optiFineVisuals path.
		zoom = bind("Zoom", hooks, log,
				() -> new ZoomModule(game,
						access.new Zoom(!hooks.visualFeaturesAllowed())),
				GameTransformer.Hook.FOV, GameTransformer.Hook.WHEEL,
				GameTransformer.Hook.MOUSE_SENSITIVITY,
				GameTransformer.Hook.SMOOTH_MOUSE_SENSITIVITY);
		blockOverlay = bind("Block Overlay", hooks, log,
				() -> new BlockOverlayModule(game, access.new BlockOutline()),
				GameTransformer.Hook.BLOCK_OVERLAY);
		// Needs only the hurt-camera hook. skipHurtCamera returns its enabled state directly.
		noHurtCam = bind("No Hurt Cam", hooks, log,
				() -> new NoHurtCamModule(game), GameTransformer.Hook.HURT_CAMERA);
		chunkBorders = bind("Chunk Borders", hooks, log,
				() -> new ChunkBordersModule(game, access.new ChunkBorders()),
				GameTransformer.Hook.WORLD);
		worldEditCui = bind("WorldEdit CUI", hooks, log,
				() -> new WorldEditCuiModule(game, access.new WorldEditCui()),
				GameTransformer.Hook.TICK, GameTransformer.Hook.WORLD,
				GameTransformer.Hook.WORLD_EDIT_PAYLOAD);
		// Hit Color shares ARMOR_TINT with Old Animations. armorTint ORs both modules' answers
		// with vanilla's.
		hitColor = bind("Hit Color", hooks, log, () -> new HitColorModule(game),
				GameTransformer.Hook.HIT_COLOR, GameTransformer.Hook.ARMOR_TINT);
		reachDisplay = bind("Reach Display", hooks, log,
				() -> new ReachDisplayModule(game, access.new Reach()),
				GameTransformer.Hook.MELEE_ATTACK);
		pvpInfo = bind("PvP Info", hooks, log,
				() -> new PvpInfoModule(game, access.new PvpInfo()),
				GameTransformer.Hook.MELEE_ATTACK);
		// The access comes from a method call rather than an inner-class constructor. A failure is
		// still caught by bind.
		timeChanger = bind("Time Changer", hooks, log,
				() -> new TimeChangerModule(game, access.timeChanger()),
				GameTransformer.Hook.CELESTIAL_ANGLE, GameTransformer.Hook.SKY_HORIZON);
		motionBlur = bind("Motion Blur", hooks, log,
				() -> new MotionBlurModule(game, access.new MotionBlur()),
				GameTransformer.Hook.BEFORE_HUD);
		colorSaturation = bind("Color Saturation", hooks, log,
				() -> new ColorSaturationModule(game),
				GameTransformer.Hook.BEFORE_HUD);
		// All-or-nothing: any one of these thirteen weather hooks missing rejects the module. The
		// reason names the first missing hook in this order.
		weatherChanger = bind("Weather Changer", hooks, log,
				() -> new WeatherChangerModule(game),
				GameTransformer.Hook.WEATHER_PRECIPITATION,
				GameTransformer.Hook.WEATHER_FOG_RAIN,
				GameTransformer.Hook.WEATHER_FOG_THUNDER,
				GameTransformer.Hook.WEATHER_SKY_OBJECTS,
				GameTransformer.Hook.WEATHER_SKY_RAIN,
				GameTransformer.Hook.WEATHER_SKY_THUNDER,
				GameTransformer.Hook.WEATHER_CLOUD_RAIN,
				GameTransformer.Hook.WEATHER_CLOUD_THUNDER,
				GameTransformer.Hook.WEATHER_LIGHT_RAIN,
				GameTransformer.Hook.WEATHER_LIGHT_THUNDER,
				GameTransformer.Hook.WEATHER_BIOME,
				GameTransformer.Hook.WEATHER_TEMPERATURE,
				GameTransformer.Hook.WEATHER_TINT);
		// Freelook requires all eighteen of these hooks. The first absent one in this order
		// becomes its rejection reason.
		freelook = bind("Freelook", hooks, log,
				() -> new FreelookModule(game, access.new Freelook()),
				GameTransformer.Hook.FREELOOK_FRAME, GameTransformer.Hook.FREELOOK_TURN,
				GameTransformer.Hook.FREELOOK_CAMERA_YAW,
				GameTransformer.Hook.FREELOOK_CAMERA_PITCH,
				GameTransformer.Hook.FREELOOK_CAMERA_VIEW,
				GameTransformer.Hook.FREELOOK_HAND_VIEW,
				GameTransformer.Hook.FREELOOK_PARTICLE_VIEW,
				GameTransformer.Hook.FREELOOK_ENTITIES_VIEW,
				GameTransformer.Hook.FREELOOK_BILLBOARD_YAW,
				GameTransformer.Hook.FREELOOK_BILLBOARD_PITCH,
				GameTransformer.Hook.FREELOOK_BILLBOARD_VIEW,
				GameTransformer.Hook.FREELOOK_TERRAIN_YAW,
				GameTransformer.Hook.FREELOOK_TERRAIN_PITCH,
				GameTransformer.Hook.FREELOOK_TERRAIN_VIEW,
				GameTransformer.Hook.FREELOOK_CHUNK_YAW,
				GameTransformer.Hook.FREELOOK_CHUNK_PITCH,
				GameTransformer.Hook.FREELOOK_PARTICLE_YAW,
				GameTransformer.Hook.FREELOOK_PARTICLE_PITCH);
		// Emotes need the freelook frame and every freelook view hook, but none of the yaw or
		// pitch hooks. They can therefore bind where Freelook cannot. this::visibleRemotePlayer
		// reads nickHider and badgeVisibility each time it is called, not when the reference is
		// made. It sees the values those fields get later in this constructor.
		emotes = bind("Emotes", hooks, log,
				() -> new EmotesModule(game,
						new EmoteAccess(game, this::visibleRemotePlayer)),
				GameTransformer.Hook.EMOTE_POSE,
				GameTransformer.Hook.SNAPLOOK_SCREEN,
				GameTransformer.Hook.FREELOOK_FRAME,
				GameTransformer.Hook.FREELOOK_CAMERA_VIEW,
				GameTransformer.Hook.FREELOOK_HAND_VIEW,
				GameTransformer.Hook.FREELOOK_PARTICLE_VIEW,
				GameTransformer.Hook.FREELOOK_ENTITIES_VIEW,
				GameTransformer.Hook.FREELOOK_BILLBOARD_VIEW,
				GameTransformer.Hook.FREELOOK_TERRAIN_VIEW);
		// Shares FREELOOK_FRAME and SNAPLOOK_SCREEN with emotes. freelookFrame and
		// snaplookScreenChanged drive both modules from those hooks.
		snaplook = bind("Snaplook", hooks, log,
				() -> new SnaplookModule(game, access.new Snaplook()),
				GameTransformer.Hook.FREELOOK_FRAME,
				GameTransformer.Hook.SNAPLOOK_FRAME_END,
				GameTransformer.Hook.SNAPLOOK_SCREEN);
		itemPhysics = bind("Item Physics", hooks, log,
				() -> new ItemPhysicsModule(game, access.new ItemPhysics()),
				GameTransformer.Hook.ITEM_PHYSICS);
		fov = bind("FOV", hooks, log, () -> new FovModule(game, access.new Fov()),
				GameTransformer.Hook.PLAYER_FOV_SAMPLE, GameTransformer.Hook.WORLD_FOV);
		// Requires the four pack hooks. The access receives log so it can report its own problems.
		packOrganizer = bind("Pack Organizer", hooks, log,
				() -> new PackOrganizerModule(game, access.new PackOrganizer(log)),
				GameTransformer.Hook.PACK_AVAILABLE_VIEW, GameTransformer.Hook.PACK_SEARCH_DRAW,
				GameTransformer.Hook.PACK_SEARCH_CLICK, GameTransformer.Hook.PACK_SEARCH_KEY);
		// The module gets graded capabilities. It gets an optional view access needing five hooks,
		// and an optional shadow text access. It gets a line-editing flag that is true only when
		// set-line, clear and delete all exist, and a scale flag. Only the background hook is
		// required, so chat binds even with every optional part missing.
		chat = bind("Chat", hooks, log,
				() -> new ChatModule(game, chatViewAccess(access, hooks, log),
						chatTextAccess(access, hooks, log),
						hooks.has(GameTransformer.Hook.CHAT_SET_LINE)
								&& hooks.has(GameTransformer.Hook.CHAT_CLEAR)
								&& hooks.has(GameTransformer.Hook.CHAT_DELETE),
						hooks.has(GameTransformer.Hook.CHAT_SCALE)),
				GameTransformer.Hook.CHAT_BACKGROUND);
		// Screenshot is not bound through bind. It exists if any one of the directory hook, the
		// written hook or a bound toast access is available. It is rejected by hand only when all
		// three are missing.
		RenderAccess.ScreenshotToast screenshotToast = bindScreenshotToast(
				access, hooks, log);
		screenshot = hooks.has(GameTransformer.Hook.SCREENSHOT_DIRECTORY)
				|| hooks.has(GameTransformer.Hook.SCREENSHOT_WRITTEN)
				|| screenshotToast != null ? new ScreenshotModule(game, screenshotToast) : null;
		if (screenshot == null) {
			reject("Screenshot", "Missing screenshot directory, write and toast support", log);
		}
		// The layout flag needs both the layout hook and the menu-mouse hook. The draw and
		// resolution hooks are required.
		guiScale = bind("GUI Scale", hooks, log, () -> new GuiScaleModule(game,
				access.new GuiScale(), hooks.has(GameTransformer.Hook.GUI_SCALE_LAYOUT)
						&& hooks.has(GameTransformer.Hook.GUI_SCALE_MENU_MOUSE)),
				GameTransformer.Hook.GUI_SCALE_DRAW,
				GameTransformer.Hook.GUI_SCALE_RESOLUTION);
		// Fog receives visualFeaturesAllowed directly, the same switch that chooses between the
		// two visual paths.
		fog = bind("Fog", hooks, log,
				() -> new FogModule(game, access.fog(), hooks.visualFeaturesAllowed()),
				GameTransformer.Hook.FOG_RESTORE_SETUP, GameTransformer.Hook.FOG_SETUP,
				GameTransformer.Hook.FOG_COLOR, GameTransformer.Hook.FOG_RESTORE_PASS);
		scrollableTooltips = bind("Scrollable Tooltips", hooks, log,
				() -> new ScrollableTooltipsModule(game, access.new ScrollableTooltips()),
				GameTransformer.Hook.ITEM_TOOLTIP, GameTransformer.Hook.TOOLTIP_MOUSE_INPUT);
		// The health source binds under the Health Indicator name. A missing HEALTH_METADATA hook
		// or a failed access therefore stores its reason under that name.
		healthSource = bind("Health Indicator", hooks, log, () -> access.new HealthIndicator(),
				GameTransformer.Hook.HEALTH_METADATA);
		// Target HUD is built directly and needs only the health source. Its rejection copies the
		// reason just stored for Health Indicator, which is why this must follow that bind.
		targetHud = healthSource == null ? null
				: new TargetHudModule(game, healthSource);
		if (healthSource == null) {
			reject("Target HUD", unavailable.get("Health Indicator"), log);
		}
		// A second bind under the same name. When healthSource is null it is skipped, so the first
		// reason is not replaced. If healthSource bound but a visibility, badge label or alpha
		// hook is missing, this records a new reason under Health Indicator while targetHud still
		// exists.
		healthIndicator = healthSource == null ? null : bind("Health Indicator", hooks, log,
				() -> new HealthIndicatorModule(game, healthSource),
				GameTransformer.Hook.HEALTH_METADATA,
				GameTransformer.Hook.NAMETAG_VISIBILITY,
				GameTransformer.Hook.BADGE_LABEL,
				GameTransformer.Hook.BADGE_SNEAK_LABEL,
				GameTransformer.Hook.NAMETAG_LABEL_ALPHA);
		nametag = bind("Nametag", hooks, log, () -> new NametagModule(game, access.new Nametag()),
				GameTransformer.Hook.NAMETAG_VISIBILITY,
				GameTransformer.Hook.NAMETAG_HIDE_LABEL,
				GameTransformer.Hook.NAMETAG_LABEL_SCALE,
				GameTransformer.Hook.NAMETAG_SNEAK_SCALE,
				GameTransformer.Hook.NAMETAG_SCORE_OFFSET,
				GameTransformer.Hook.NAMETAG_LABEL_ALPHA,
				GameTransformer.Hook.NAMETAG_SNEAK_ALPHA,
				GameTransformer.Hook.NAMETAG_LABEL_TEXT,
				GameTransformer.Hook.NAMETAG_SNEAK_TEXT);
		// bindTierTagger returns null only when neither its nametag half nor its tab half bound.
		tierTagger = bindTierTagger(game, access, hooks, log);
		if (tierTagger == null) {
			reject("Tier Tagger", "Missing nametag and tab hooks or bindings", log);
		}
		badgeVisibility = bind("Badge visibility", hooks, log,
				() -> new BadgeVisibility(game));
		// Read independently of badges. badgeTabWidth checks it before any badge work.
		badgeTabAvailable = hooks.has(GameTransformer.Hook.BADGE_TAB_WIDTH)
				&& hooks.has(GameTransformer.Hook.BADGE_TAB_DRAW);
		// Badges bind with no required hooks and take their own name and tab access objects. The
		// account lookup is bound separately and may be passed as null. The local-player and world
		// suppliers are wired only when badgeVisibility exists. The cosmetics runtime learns about
		// badges only when it bound too.
		badges = bind("Neutron Badges", hooks, log,
				() -> new NeutronBadgesModule(game, access.new TierTaggerName(),
						access.new TierTaggerTab()));
		if (badges != null) {
			badges.setGameAccounts(bind("Badge account",
					hooks, log, () -> new LegacyBadgeAccounts(game)));
			if (badgeVisibility != null) {
				badges.setLocalPlayerIdSupplier(badgeVisibility::localId);
				badges.setWorldSupplier(badgeVisibility::worldIdentity);
			}
			if (cosmeticsRuntime != null) {
				cosmeticsRuntime.setBadges(badges, this::visibleRemotePlayer);
			}
		}
		waypoints = bind("Waypoints", hooks, log,
				() -> new WaypointsModule(game, access.new Waypoints()),
				GameTransformer.Hook.WORLD);
		// The sound and chat notification are optional extras, each in its own try block so one
		// failing does not lose the other. The module is built whenever the world, keyboard and
		// tick hooks exist.
		markers = bind("Markers", hooks, log, () -> {
			RenderAccess.Markers target = access.new Markers();
			RenderAccess.KillSounds ding = null;
			Consumer<String> chatNotify = null;
			try {
				ding = access.new KillSounds();
			} catch (ReflectiveOperationException | RuntimeException
					| LinkageError error) {
				log.accept("Markers sound unavailable: " + error);
			}
			try {
				chatNotify = access.markerChat();
			} catch (ReflectiveOperationException | RuntimeException
					| LinkageError error) {
				log.accept("Markers chat notification unavailable: " + error);
			}
			return new MarkersModule(game, target, ding, chatNotify);
		}, GameTransformer.Hook.WORLD, GameTransformer.Hook.KEYBOARD,
				GameTransformer.Hook.TICK);
		// waypoints was bound earlier and may be null here; the minimap receives it as is.
		// MINIMAP_DIRTY is passed as a flag rather than required.
		minimap = bind("Minimap", hooks, log,
				() -> new MinimapModule(game, access.new Minimap(), waypoints,
						hooks.has(GameTransformer.Hook.MINIMAP_DIRTY)),
				GameTransformer.Hook.TICK, GameTransformer.Hook.HUD);
		teamView = bind("Team View", hooks, log,
				() -> new TeamViewModule(game, access.new TeamView()),
				GameTransformer.Hook.WORLD);
		tntCountdown = bind("TNT Countdown", hooks, log,
				() -> new TntCountdownModule(game, access.new TntCountdown()),
				GameTransformer.Hook.WORLD);
		damageTint = bind("Damage Tint", hooks, log,
				() -> new DamageTintModule(game, access.new DamageTint()),
				GameTransformer.Hook.BEFORE_HUD);
		// Always built without bind, so menuStyle is never null. disposeMenuStyle and menuStyleFor
		// need no null check.
		menuStyle = new MenuStyleModule(game);
		menuBlur = bind("Menu Blur", hooks, log,
				() -> new MenuBlurModule(game, access.new MenuBlur()),
				GameTransformer.Hook.BEFORE_HUD);
		// As with markers, a failed splash access is logged and the module is built with null
		// access. Only POTION_GLINT is required.
		shinyPots = bind("Shiny Pots", hooks, log, () -> {
			RenderAccess.ShinyPots potionAccess = null;
			try {
				potionAccess = access.new ShinyPots();
			} catch (ReflectiveOperationException | RuntimeException
					| LinkageError error) {
				log.accept("Shiny Pots splash detection unavailable: " + error);
			}
			return new ShinyPotsModule(game, potionAccess);
		}, GameTransformer.Hook.POTION_GLINT);
		actionBar = bind("Action Bar", hooks, log,
				() -> new ActionBarModule(game, access.new ActionBar()),
				GameTransformer.Hook.ACTION_BAR);
		titles = bind("Titles", hooks, log,
				() -> new TitlesModule(game, access.new Titles()),
				GameTransformer.Hook.TITLES);
		soundChanger = bind("Sound Changer", hooks, log,
				() -> new SoundChangerModule(game, access.new SoundChanger()),
				GameTransformer.Hook.SOUND_VOLUME);
		killSounds = bind("Kill Sounds", hooks, log,
				() -> new KillSoundsModule(game, access.new KillSounds()),
				GameTransformer.Hook.MELEE_ATTACK, GameTransformer.Hook.TICK);
		mobSize = bind("Mob Size", hooks, log,
				() -> new MobSizeModule(game, access.new MobSize()),
				GameTransformer.Hook.MOB_SIZE);
		// Glint Colorizer exists when either the armor glint binding or the item glint hook is
		// present. The armor color is passed as a method reference, or null when only the item
		// hook is there. It is rejected by hand when both are missing.
		RenderAccess.Glint armorGlint = bindGlintArmor(access, hooks, log);
		glintColorizer = armorGlint != null
				|| hooks.has(GameTransformer.Hook.ITEM_GLINT_COLOR)
				? new GlintColorizerModule(game, armorGlint == null ? null : armorGlint::color)
				: null;
		if (glintColorizer == null) {
			reject("Glint Colorizer", "Missing item and armor glint color hooks or bindings", log);
		}
		cooldowns = bind("Cooldowns", hooks, log,
				() -> new CooldownsModule(game, access.new Cooldowns()),
				GameTransformer.Hook.COOLDOWN_ITEM_USE);
		lightOverlay = bind("Light Overlay", hooks, log,
				() -> new LightOverlayModule(game, access.new LightOverlay()),
				GameTransformer.Hook.TICK, GameTransformer.Hook.WORLD);
		// SKIN_RESOURCE_RELOAD is passed as a flag. The hat and clothing hooks are required.
		threeDSkins = bind("3D Skins", hooks, log, () -> new ThreeDSkinsModule(game,
				access.new ThreeDSkins(), hooks.has(GameTransformer.Hook.SKIN_RESOURCE_RELOAD)),
				GameTransformer.Hook.SKIN_HAT, GameTransformer.Hook.SKIN_CLOTHING);
		twoDItems = bind("2D Items", hooks, log,
				() -> new TwoDItemsModule(game, access.new TwoDItems()),
				GameTransformer.Hook.TWO_D_ITEMS);
		// The required hooks depend on which debug HUD the game uses. The usesForgeDebugHud path
		// needs its single HUD hook; otherwise both the left and right background hooks are
		// needed. Text styling through bindF3Text is optional.
		f3Display = bind("F3 Display", hooks, log, () -> new F3DisplayModule(
						game,
						bindF3Text(access, hooks, log)),
				hooks.usesForgeDebugHud()
						? new GameTransformer.Hook[] {
								GameTransformer.Hook.F3_FORGE_HUD }
						: new GameTransformer.Hook[] {
								GameTransformer.Hook.F3_LEFT_BACKGROUND,
								GameTransformer.Hook.F3_RIGHT_BACKGROUND });
		itemCustomizer = bind("Item Customizer", hooks, log,
				() -> new ItemCustomizerModule(game, access.new HeldItems()),
				GameTransformer.Hook.HELD_ITEM_OFFSET, GameTransformer.Hook.HELD_ITEM_POSE);
		heldMapPoseAvailable = hooks.has(GameTransformer.Hook.HELD_MAP_POSE)
				&& hooks.has(GameTransformer.Hook.HELD_MAP_RESTORE);
		// Velocity before and after are both required, so every recorded before step has a
		// matching after hook.
		knockbackTrainer = bind("Knockback Trainer", hooks, log,
				() -> new KnockbackTrainerModule(game, access.new Knockback()),
				GameTransformer.Hook.KNOCKBACK_HURT,
				GameTransformer.Hook.KNOCKBACK_VELOCITY_BEFORE,
				GameTransformer.Hook.KNOCKBACK_VELOCITY_AFTER);
		knockbackExplosions = hooks.has(GameTransformer.Hook.KNOCKBACK_EXPLOSION_BEFORE)
				&& hooks.has(GameTransformer.Hook.KNOCKBACK_EXPLOSION_AFTER);
		mumbleLink = bind("Mumble Link", hooks, log,
				() -> new MumbleLinkModule(game, access.new MumbleLink()),
				GameTransformer.Hook.TICK);
		// bindOverlayMod returns null when no overlay option found its hook, and the rejection is
		// recorded by hand.
		overlayMod = bindOverlayMod(game, hooks);
		if (overlayMod == null) {
			reject("Overlay Mod", "Missing screen overlay hooks", log);
		}
		// The plane reuses chunk-border access and is optional. Only the HUD hook is required.
		heightLimit = bind("Height Limit", hooks, log, () -> new HeightLimitModule(
					game, access.new HeightLimit(),
					bindHeightLimitPlane(access, hooks, log)),
				GameTransformer.Hook.HUD);
		rewind = bind("Rewind", hooks, log,
				() -> new RewindModule(game, access.new Rewind()),
				GameTransformer.Hook.REWIND_INBOUND_PACKET);
	}

	/**
	 * Needs both the skin and skin-type hooks. A missing hook returns null silently; only a
	 * binding failure is logged.
	 */
	private static RenderAccess.NickHiderSkin bindNickHiderSkin(
			RenderAccess access, GameTransformer hooks, Consumer<String> log) {
		if (hooks.has(GameTransformer.Hook.NICK_HIDER_SKIN)
				&& hooks.has(GameTransformer.Hook.NICK_HIDER_SKIN_TYPE)) {
			try {
				return access.new NickHiderSkin();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Nick Hider skin replacement unavailable: " + error);
			}
		}
		return null;
	}

	/**
	 * Each half binds on its own and logs its own failure. For example, with the nametag hook
	 * present and TierTaggerTab throwing, the module gets names and a null tab. When both halves
	 * are null the method returns null and the caller records the rejection.
	 */
	private static TierTaggerModule bindTierTagger(GameAccessImpl game,
			RenderAccess access, GameTransformer hooks, Consumer<String> log) {
		RenderAccess.TierTaggerName names = null;
		if (hooks.has(GameTransformer.Hook.TIER_TAGGER_NAMETAG)) {
			try {
				names = access.new TierTaggerName();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Tier Tagger nametags unavailable: " + error);
			}
		}
		RenderAccess.TierTaggerTab tab = null;
		if (hooks.has(GameTransformer.Hook.TIER_TAGGER_TAB)) {
			try {
				tab = access.new TierTaggerTab();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Tier Tagger tab list unavailable: " + error);
			}
		}
		return names == null && tab == null ? null
				: new TierTaggerModule(game, names, tab);
	}

	/**
	 * Returns chunk-border access used only for the height-limit plane. It requires the WORLD
	 * hook, which is where renderWorld draws the plane.
	 */
	private static RenderAccess.ChunkBorders bindHeightLimitPlane(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		if (hooks.has(GameTransformer.Hook.WORLD)) {
			try {
				return access.new ChunkBorders();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Height Limit plane unavailable: " + error);
			}
		}
		return null;
	}

	/**
	 * Unlike most helpers, this logs a missing hook as well, naming the option. Without
	 * INVENTORY_TOOLTIP, for example, it logs that the tooltip scale option is unavailable because
	 * the hook is missing.
	 */
	private static <T> T bindInventoryOption(boolean available,
			InventoryOption<T> factory, Consumer<String> log, String option) {
		if (available) {
			try {
				return factory.create();
			} catch (ReflectiveOperationException | RuntimeException
					| LinkageError error) {
				log.accept("Inventory " + option + " unavailable: " + error);
				return null;
			}
		}
		log.accept("Inventory " + option + " unavailable, missing hook");
		return null;
	}

	/** Null when no overlay option has its hook. */
	public static OverlayModModule bindOverlayMod(GameAccessImpl game, GameTransformer hooks) {
		// Powder snow has no overlay hook here
		OverlayModModule overlay = new OverlayModModule(game,
				option -> option != OverlayModModule.Option.POWDER_SNOW
						&& hooks.has(overlayHook(option)));
		// POWDER_SNOW is excluded by the predicate before overlayHook is asked, so that switch
		// never sees it. The module is kept only if it ends up with at least one setting under
		// this predicate.
		return overlay.getSettings().isEmpty() ? null : overlay;
	}

	/**
	 * Maps each remaining option to its hook. The default branch throws AssertionError, so any
	 * option not listed here must be filtered out before hooks.has is called, as POWDER_SNOW is.
	 * registerForManifest uses an accept-all predicate that never calls this.
	 */
	private static GameTransformer.Hook overlayHook(OverlayModModule.Option option) {
		switch (option) {
			case PUMPKIN:
				return GameTransformer.Hook.OVERLAY_PUMPKIN;
			case PORTAL:
				return GameTransformer.Hook.OVERLAY_PORTAL;
			case WATER:
				return GameTransformer.Hook.OVERLAY_WATER;
			case IN_BLOCK:
				return GameTransformer.Hook.OVERLAY_IN_BLOCK;
			case FIRE_HEIGHT:
				return GameTransformer.Hook.OVERLAY_FIRE_HEIGHT;
			case FIRE_OPACITY:
				return GameTransformer.Hook.OVERLAY_FIRE_OPACITY;
			default:
				throw new AssertionError(option);
		}
	}

	private static RenderAccess.TabScale bindTabScale(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		if (hooks.has(GameTransformer.Hook.TAB_SCALE)) {
			try {
				return access.new TabScale();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Tab scale unavailable: " + error);
			}
		}
		return null;
	}

	/**
	 * Armor color needs both the color hook and the restore hook. Without this access the
	 * colorizer can still bind on the item glint hook alone.
	 */
	private static RenderAccess.Glint bindGlintArmor(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		if (hooks.has(GameTransformer.Hook.ARMOR_GLINT_COLOR)
				&& hooks.has(GameTransformer.Hook.ARMOR_GLINT_RESTORE)) {
			try {
				return access.new Glint();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Armor glint color unavailable: " + error);
			}
		}
		return null;
	}

	private static RenderAccess.ReplayLocal bindReplayLocal(
			RenderAccess access, GameTransformer hooks, Consumer<String> log) {
		// Missing hook returns null silently; a failing access is logged, and in both cases Replay
		// Mod still binds.
		if (hooks.has(GameTransformer.Hook.REPLAY_LOCAL_PACKET)) {
			try {
				return access.new ReplayLocal();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Replay Mod singleplayer recording unavailable: " + error);
			}
		}
		return null;
	}

	/** Forwards a decoded packet frame to Replay Mod capture. */
	public void replayFrame(Object context, Object buffer) {
		// Gated on isPackageInstalled rather than isEnabled, so frames reach the module whenever
		// its package is installed, even while it is switched off.
		if (replay != null && replay.isPackageInstalled()) {
			replay.frame(context, buffer);
		}
	}

	/** Forwards a singleplayer packet to Replay Mod. */
	public void replayLocalPacket(Object manager, Object packet) {
		// Same gate as replayFrame. Singleplayer packets are forwarded whether or not this session
		// bound the local access.
		if (replay != null && replay.isPackageInstalled()) {
			replay.localPacket(manager, packet);
		}
	}

	/**
	 * Returns the text function from the access, or null. Both a missing hook and a failed binding
	 * are logged.
	 */
	private static Function<Object, String> skyblockChatAccess(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		if (hooks.has(GameTransformer.Hook.SKYBLOCK_CHAT)) {
			try {
				return access.skyblockChatText();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Skyblock chat filters unavailable: " + error);
				return null;
			}
		}
		log.accept("Skyblock chat filters unavailable: missing chat hook");
		return null;
	}

	/** Records and logs a module that cannot bind safely to this game. */
	private void reject(String name, String reason, Consumer<String> log) {
		// The map holds one reason per name, so a later reject of the same name replaces the
		// earlier reason.
		unavailable.put(name, reason);
		log.accept(name + " unavailable: " + reason);
	}

	/**
	 * These interfaces exist because Supplier cannot throw the checked
	 * ReflectiveOperationException that the access constructors declare. The three are identical
	 * apart from which helper accepts them.
	 */
	@FunctionalInterface
	private interface ModuleFactory<T> {
		T create() throws ReflectiveOperationException;
	}

	@FunctionalInterface
	private interface InventoryOption<T> {
		T create() throws ReflectiveOperationException;
	}

	@FunctionalInterface
	private interface ParticleOption<T> {
		T create() throws ReflectiveOperationException;
	}

	/**
	 * Hooks are checked in the given order, and the first missing one becomes the reason; Combo
	 * without its melee hook, for example, records Missing hook MELEE_ATTACK. The factory never
	 * runs then. A ReflectiveOperationException, RuntimeException or LinkageError from the factory
	 * is caught and its toString stored, so one failing module never aborts construction. With no
	 * hooks listed, only a factory failure can reject.
	 */
	private <T> T bind(String name, GameTransformer hooks, Consumer<String> log,
			ModuleFactory<T> factory, GameTransformer.Hook... required) {
		for (GameTransformer.Hook hook : required) {
			if (!hooks.has(hook)) {
				reject(name, "Missing hook " + hook, log);
				return null;
			}
		}
		try {
			return factory.create();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			reject(name, error.toString(), log);
			return null;
		}
	}

	/**
	 * Silent when the hook is absent, unlike bindInventoryOption. A binding failure is logged and
	 * null is returned.
	 */
	private static <T> T bindParticleOption(boolean available, ParticleOption<T> factory,
			Consumer<String> log) {
		if (available) {
			try {
				return factory.create();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Particle Changer option unavailable: " + error);
				return null;
			}
		}
		return null;
	}

	/** Registers stable manifest entries without binding game services. */
	public static void registerForManifest(ModuleManager manager) {
		// Every module here is built with null game access and null services only so the manager
		// learns its entry. No hook checks run. VisualFeatures registers its own entries, and Fog
		// and Item Customizer come from their forCatalog factories. Server connections get both
		// flags true, and the overlay predicate accepts every option, so overlayHook is never
		// consulted.
		new VisualFeatures(null, null, null).register(manager);
		manager.register(new RenderPerformance(null, null, null));
		manager.register(new RenderDetails(null, null, null));
		manager.register(new CosmeticsModule(null));
		manager.register(new AutoTextActionsModule(null, null));
		manager.register(new NickHiderModule(null, null, null));
		manager.register(new HypixelStatsModule(null, null));
		manager.register(new InventoryModule(null, null, null, null));
		manager.register(new TabModule(null, null, null));
		manager.register(new ParticleChangerModule(null, null, null, null));
		manager.register(new ComboModule(null, null));
		manager.register(new HypixelModule(null, null, null, null));
		manager.register(new ScoreboardModule(null, null));
		manager.register(new BossbarModule(null, null));
		manager.register(new OldAnimationsModule(null, null));
		manager.register(new HitboxesModule(null, null));
		manager.register(new CrosshairModule(null, null));
		manager.register(new RawInputModule(null, null, null));
		manager.register(new ZoomModule(null, null));
		manager.register(new BlockOverlayModule(null, null));
		manager.register(new NoHurtCamModule(null));
		manager.register(new ChunkBordersModule(null, null));
		manager.register(new HitColorModule(null));
		manager.register(new ReachDisplayModule(null, null));
		manager.register(new PvpInfoModule(null, null));
		manager.register(new TimeChangerModule(null, null));
		manager.register(new MotionBlurModule(null, null));
		manager.register(new ColorSaturationModule(null));
		manager.register(new WeatherChangerModule(null));
		manager.register(new FreelookModule(null, null));
		manager.register(new SnaplookModule(null, null));
		manager.register(new EmotesModule(null, null));
		manager.register(new ItemPhysicsModule(null, null));
		manager.register(new FovModule(null, null));
		manager.register(new PackOrganizerModule(null, null));
		manager.register(new SkyblockModule(null, null, null));
		manager.register(new ChatModule(null, null, null, false, false));
		manager.register(new ReplayViewerModule(null, null, null));
		manager.register(new ReplayMod(null, null, null, null));
		manager.register(new ScreenshotModule(null, null));
		manager.register(new GuiScaleModule(null, null, true));
		manager.register(FogModule.forCatalog());
		manager.register(new ServerConnectionsModule(null, null, true, true));
		manager.register(new CalculatorModule(null, null));
		manager.register(new HealthIndicatorModule(null, null));
		manager.register(new TargetHudModule(null, null));
		manager.register(new NametagModule(null, null));
		manager.register(new TierTaggerModule(null, null, null));
		manager.register(new NeutronBadgesModule(null, null, null));
		manager.register(new WaypointsModule(null, null));
		manager.register(new MarkersModule(null, null, null, null));
		manager.register(new MinimapModule(null, null, null, false));
		manager.register(new TeamViewModule(null, null));
		manager.register(new TntCountdownModule(null, null));
		manager.register(new WorldEditCuiModule(null, null));
		manager.register(new DamageTintModule(null, null));
		manager.register(new MenuBlurModule(null, null));
		manager.register(new ShinyPotsModule(null, null));
		manager.register(new ActionBarModule(null, null));
		manager.register(new TitlesModule(null, null));
		manager.register(new SoundChangerModule(null, null));
		manager.register(new KillSoundsModule(null, null));
		manager.register(new AudioSubtitlesModule(null, null));
		manager.register(new MobSizeModule(null, null));
		manager.register(new GlintColorizerModule(null, null));
		manager.register(new CooldownsModule(null, null));
		manager.register(new LightOverlayModule(null, null));
		manager.register(new ThreeDSkinsModule(null, null, false));
		manager.register(new TwoDItemsModule(null, null));
		manager.register(new F3DisplayModule(null, null));
		manager.register(new HeightLimitModule(null, null, null));
		manager.register(ItemCustomizerModule.forCatalog());
		manager.register(new KnockbackTrainerModule(null, null));
		manager.register(new MumbleLinkModule(null, null));
		manager.register(new OverlayModModule(null, option -> true));
		manager.register(new RewindModule(null, null));
		manager.register(new ScrollableTooltipsModule(null, null));
	}

	/**
	 * Registers bound modules and reports the rest, in a fixed order. Connections, calculator and
	 * held-item debug come first, then every recorded rejection, then the visual path. The
	 * remaining modules follow. Modules left null are skipped, because their reasons already went
	 * out through the unavailable map.
	 */
	public void register(ModuleManager manager) {
		if (connections != null) {
			manager.register(connections);
		}
		if (calculator != null) {
			manager.register(calculator);
		}
		if (handDebug != null) {
			manager.register(handDebug);
			handDebug.bind(manager);
		} else {
			// Held-item debug is rejected as a session module, using a definition built from
			// nulls. Its reason is found only if getName matches the name bind used; otherwise
			// null is passed.
			HandDebugModule definition = new HandDebugModule(null, null);
			manager.rejectSessionModule(definition, unavailable.get(definition.getName()));
		}
		// Forwards every reason gathered during construction, including those recorded by hand,
		// such as Screenshot, Glint Colorizer or Overlay Mod.
		unavailable.forEach(manager::reject);
		// Exactly one visual path can be bound. When neither is, every visual feature is rejected
		// with the reason stored for whichever path visualFeaturesAllowed selected.
		if (visualFeatures != null) {
			visualFeatures.register(manager, hooks);
		} else if (optiFineVisuals != null) {
			optiFineVisuals.register(manager);
		} else {
			VisualFeatures.rejectAll(manager, hooks.visualFeaturesAllowed()
					? unavailable.get("Visual features")
					: unavailable.get("OptiFine visual features"));
		}
		if (renderPerformance != null) {
			manager.register(renderPerformance);
		}
		if (renderDetails != null) {
			// A bound Render Details with no supported graphics settings is rejected here rather
			// than registered empty.
			if (renderDetails.getSettings().isEmpty()) {
				manager.reject("Render Details", "No supported game graphics settings");
			} else {
				manager.register(renderDetails);
			}
		}
		if (cosmeticsRuntime != null) {
			manager.register(cosmetics);
		}
		if (autoTextActions != null) {
			manager.register(autoTextActions);
		}
		if (bossbar != null) {
			manager.register(bossbar);
		}
		if (heightLimit != null) {
			manager.register(heightLimit);
		}
		if (scrollableTooltips != null) {
			manager.register(scrollableTooltips);
		}
		if (teamView != null) {
			manager.register(teamView);
		}
		if (tntCountdown != null) {
			manager.register(tntCountdown);
		}
		// These modules share a plain null-check registration. The array order is their
		// registration order.
		for (Module module : new Module[] { animations, hitboxes, crosshair, rawInput,
				zoom, blockOverlay, noHurtCam, chunkBorders, reachDisplay, timeChanger,
				motionBlur, weatherChanger, freelook, itemPhysics, fov, fog,
				nametag, healthIndicator, targetHud, waypoints, scoreboard }) {
			if (module != null) {
				manager.register(module);
			}
		}
		if (nickHider != null) {
			manager.register(nickHider);
		}
		if (emotes != null) {
			manager.register(emotes);
		}
		if (snaplook != null) {
			manager.register(snaplook);
		}
		if (markers != null) {
			manager.register(markers);
		}
		if (badges != null) {
			manager.register(badges);
		}
		if (tierTagger != null) {
			manager.register(tierTagger);
		}
		if (hypixel != null) {
			manager.register(hypixel);
		}
		if (inventory != null) {
			manager.register(inventory);
		}
		if (minimap != null) {
			manager.register(minimap);
		}
		if (packOrganizer != null) {
			manager.register(packOrganizer);
		}
		if (skyblock != null) {
			manager.register(skyblock);
		}
		if (chat != null) {
			manager.register(chat);
		}
		if (menuBlur != null) {
			manager.register(menuBlur);
		}
		if (replayViewer != null) {
			manager.register(replayViewer);
		}
		if (replay != null) {
			manager.register(replay);
		}
		if (screenshot != null) {
			manager.register(screenshot);
		}
		if (worldEditCui != null) {
			manager.register(worldEditCui);
		}
		if (hitColor != null) {
			manager.register(hitColor);
		}
		if (particleChanger != null) {
			manager.register(particleChanger);
		}
		if (combo != null) {
			manager.register(combo);
		}
		if (damageTint != null) {
			manager.register(damageTint);
		}
		if (colorSaturation != null) {
			manager.register(colorSaturation);
		}
		if (shinyPots != null) {
			manager.register(shinyPots);
		}
		if (actionBar != null) {
			manager.register(actionBar);
		}
		if (titles != null) {
			manager.register(titles);
		}
		if (hypixelStats != null) {
			manager.register(hypixelStats);
		}
		if (tab != null) {
			manager.register(tab);
		}
		if (soundChanger != null) {
			manager.register(soundChanger);
		}
		if (killSounds != null) {
			manager.register(killSounds);
		}
		if (audioSubtitles != null) {
			manager.register(audioSubtitles);
		}
		if (pvpInfo != null) {
			manager.register(pvpInfo);
		}
		if (mobSize != null) {
			manager.register(mobSize);
		}
		if (glintColorizer != null) {
			manager.register(glintColorizer);
		}
		if (cooldowns != null) {
			manager.register(cooldowns);
		}
		if (lightOverlay != null) {
			manager.register(lightOverlay);
		}
		if (threeDSkins != null) {
			manager.register(threeDSkins);
		}
		if (twoDItems != null) {
			manager.register(twoDItems);
		}
		if (f3Display != null) {
			manager.register(f3Display);
		}
		if (itemCustomizer != null) {
			manager.register(itemCustomizer);
		}
		if (knockbackTrainer != null) {
			manager.register(knockbackTrainer);
		}
		if (mumbleLink != null) {
			manager.register(mumbleLink);
		}
		if (overlayMod != null) {
			manager.register(overlayMod);
		}
		if (rewind != null) {
			manager.register(rewind);
		}
		if (guiScale != null) {
			manager.register(guiScale);
		}
	}

	private static RenderAccess.F3Text bindF3Text(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		// Any one of the left text, right text or debug HUD hooks is enough to attempt text
		// styling.
		if (hooks.has(GameTransformer.Hook.F3_LEFT_TEXT)
				|| hooks.has(GameTransformer.Hook.F3_RIGHT_TEXT)
				|| hooks.has(GameTransformer.Hook.F3_FORGE_HUD)) {
			try {
				return access.new F3Text();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("F3 Display text styling unavailable: " + error);
			}
		}
		return null;
	}

	public List<String> f3LeftLines(List<String> vanilla) {
		// Each F3 method returns its vanilla argument untouched while the module is absent or off.
		return enabled(f3Display) ? f3Display.leftLines(vanilla) : vanilla;
	}

	public List<String> f3RightLines(List<String> vanilla) {
		return enabled(f3Display) ? f3Display.rightLines(vanilla) : vanilla;
	}

	public int f3Background(int vanilla) {
		return enabled(f3Display) ? f3Display.background() : vanilla;
	}

	public String f3Text(Object font, String text, int x, int y, int color) {
		return enabled(f3Display) ? f3Display.text(font, text, x, y, color) : text;
	}

	public boolean hideContainerBackground(Object screen) {
		return enabled(inventory) && inventory.hideBackground(screen);
	}

	/** Updates the inventory layout of a screen while the module is on. */
	public void updateInventoryLayout(Object screen) {
		if (enabled(inventory)) {
			inventory.updateLayout(screen);
		}
	}

	/** Null while the inventory module is off. */
	public Runnable beginInventoryTooltip(Object screen, int[] cursor) {
		return enabled(inventory) ? inventory.beginTooltip(screen, cursor) : null;
	}

	/**
	 * Hurt events are recorded only while the trainer is on, so motion pairs never see a hurt
	 * recorded while it was off.
	 */
	public void knockbackHurt(Object player) {
		if (enabled(knockbackTrainer)) {
			knockbackTrainer.recordHurt(player);
		}
	}

	/** A null entity passes only when the explosion hooks are present. */
	public void knockbackMotionBefore(Object entity) {
		if (enabled(knockbackTrainer) && (entity != null || knockbackExplosions)) {
			knockbackTrainer.beforeMotion(entity);
		}
	}

	/** Pairs with {@link #knockbackMotionBefore}. */
	public void knockbackMotionAfter(Object entity) {
		if (enabled(knockbackTrainer) && (entity != null || knockbackExplosions)) {
			knockbackTrainer.afterMotion(entity);
		}
	}

	/** Marks minimap terrain changed by delivered world updates. */
	public void minimapDirty(int minX, int minZ, int maxX, int maxZ) {
		if (enabled(minimap)) {
			minimap.terrainChanged(minX, minZ, maxX, maxZ);
		}
	}

	/** Forwards an inbound packet to Rewind. */
	public void rewindInboundPacket(Object manager, Object packet) {
		// Like replayFrame, gated on package installation rather than enabled state.
		if (rewind != null && rewind.isPackageInstalled()) {
			rewind.recordPacket(manager, packet);
		}
	}

	/** Records an item use for Cooldowns. */
	public void cooldownItemUse(Object player, Object stack) {
		if (enabled(cooldowns)) {
			cooldowns.recordUse(player, stack);
		}
	}

	/** Null while GUI Scale is off, the module's handle otherwise. */
	public Runnable beginGuiScaleDraw(Object renderer, boolean menu) {
		return enabled(guiScale) ? guiScale.beginDraw(renderer, menu) : null;
	}

	/** The resolution scale, vanilla's when GUI Scale is unavailable. */
	public int guiScale(int vanilla) {
		// Unlike the other GUI Scale methods, this checks only that the module exists.
		// resolutionScale is called even while the module is off.
		return guiScale == null ? vanilla : guiScale.resolutionScale(vanilla);
	}

	/** The resolution used for mouse handling, vanilla's while GUI Scale is off. */
	public Object guiScaleMouseResolution(Object vanilla, boolean menu) {
		return enabled(guiScale) ? guiScale.mouseResolution(vanilla, menu) : vanilla;
	}

	/** Menu dimensions under GUI Scale. Null keeps the menu native. */
	public int[] guiScaleMenuDimensions(Object screen) {
		return enabled(guiScale) ? guiScale.menuDimensions(screen) : null;
	}

	/** Draws the custom crosshair and hides the native one. */
	public boolean crosshair(boolean visible) {
		// Held-item debug is checked first, so the native crosshair keeps its visibility while
		// debug owns the screen. Returning false hides the native crosshair only after the custom
		// one drew; an invisible crosshair stays invisible.
		if (suspendDebugHud()) {
			return visible;
		}
		if (visible && enabled(crosshair)) {
			crosshair.draw();
			return false;
		}
		return visible;
	}

	/** Renders action-bar text through the module, or returns the original text. */
	public String actionBarText(Object font, String text, int x, int y, int color) {
		if (suspendDebugHud()) {
			return text;
		}
		// With held-item debug active the text is returned untouched, bypassing the module.
		return enabled(actionBar) ? actionBar.draw(font, text, x, y, color) : text;
	}

	/** Renders title text through the module, or returns the original text. */
	public String titleText(Object font, String text, float x, float y,
			int color, boolean shadow, boolean subtitle) {
		if (suspendDebugHud()) {
			return text;
		}
		return enabled(titles) ? titles.draw(font, text, x, y, color, shadow, subtitle) : text;
	}

	private static RenderAccess.ScreenshotToast bindScreenshotToast(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		if (hooks.has(GameTransformer.Hook.SCREENSHOT_TOAST)) {
			try {
				return access.new ScreenshotToast();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Screenshot toast unavailable: " + error);
			}
		}
		return null;
	}

	public File screenshotDirectory(File vanilla) {
		return enabled(screenshot) ? screenshot.directory(vanilla) : vanilla;
	}

	public void screenshotWritten(Object image) {
		if (enabled(screenshot)) {
			screenshot.written(image);
		}
	}

	/** True when vanilla's chat message must not be shown. */
	public boolean screenshotToast(Object message) {
		return enabled(screenshot) && screenshot.replaceChat(message);
	}

	/**
	 * Each of the five view hooks must be present. A partial set logs which features are lost and
	 * returns null.
	 */
	private static RenderAccess.Chat chatViewAccess(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		// The view needs every hook it would intercept
		if (hooks.has(GameTransformer.Hook.CHAT_DRAW_VIEW)
				&& hooks.has(GameTransformer.Hook.CHAT_HIT_VIEW)
				&& hooks.has(GameTransformer.Hook.CHAT_RESET)
				&& hooks.has(GameTransformer.Hook.CHAT_KEY_SCROLL)
				&& hooks.has(GameTransformer.Hook.CHAT_MOUSE_SCROLL)) {
			try {
				return access.new Chat();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				log.accept("Chat view unavailable: " + error);
			}
		} else {
			log.accept("Chat history, timestamps, compaction and scale unavailable: "
					+ "missing chat view hooks");
		}
		return null;
	}

	private static ChatModule.TextDraw chatTextAccess(RenderAccess access,
			GameTransformer hooks, Consumer<String> log) {
		// A missing shadow hook returns null without logging, unlike the view access, which logs
		// missing hooks.
		if (!hooks.has(GameTransformer.Hook.CHAT_SHADOW)) {
			return null;
		}
		try {
			return access.chatText();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			log.accept("Chat text shadow option unavailable: " + error);
			return null;
		}
	}

	public int chatBackground(int vanilla) {
		return enabled(chat) ? chat.background(vanilla) : vanilla;
	}

	public String chatText(Object font, String text, float x, float y, int color) {
		return enabled(chat) ? chat.text(font, text, x, y, color) : text;
	}

	/**
	 * From here on, the chat parameter hides the field, so this.chat names the module. Each chat
	 * dispatch returns the vanilla value or does nothing while the module is absent or off.
	 */
	public float chatOrigin(float y, Object chat) {
		return enabled(this.chat) ? this.chat.origin(y, chat) : y;
	}

	public Object chatView(Object chat) {
		return enabled(this.chat) ? this.chat.view(chat) : chat;
	}

	public float chatScale(float vanilla, Object chat) {
		return enabled(this.chat) ? this.chat.scale(vanilla, chat) : vanilla;
	}

	public void chatLineAdded(Object chat, boolean displayOnly) {
		if (enabled(this.chat)) {
			this.chat.lineAdded(chat, displayOnly);
		}
	}

	public void chatPrinted(Object chat, int id) {
		if (enabled(this.chat)) {
			this.chat.printed(chat, id);
		}
	}

	public void chatCleared(Object chat) {
		if (enabled(this.chat)) {
			this.chat.cleared(chat);
		}
	}

	public void chatDeleted(Object chat, int id) {
		if (enabled(this.chat)) {
			this.chat.deleted(chat, id);
		}
	}

	public void chatReset(Object chat) {
		if (enabled(this.chat)) {
			this.chat.reset(chat);
		}
	}

	public void chatScrolled(Object chat, int amount) {
		if (enabled(this.chat)) {
			this.chat.scroll(chat, amount);
		}
	}

	public void autoTextActionsChat(Object component) {
		if (enabled(autoTextActions)) {
			autoTextActions.onChat(component);
		}
	}

	/** True when Hypixel Mod withholds the chat packet. */
	public boolean hideHypixelChat(Object connection, Object packet) {
		return enabled(hypixel) && hypixel.hideChat(connection, packet);
	}

	public boolean drawItemTooltip(Object screen, List<String> lines, int x, int y,
			Object font, Object stack) {
		return enabled(scrollableTooltips)
				&& scrollableTooltips.draw(screen, lines, x, y, font, stack);
	}

	public void tooltipMouseInput(Object screen) {
		if (enabled(scrollableTooltips)) {
			scrollableTooltips.mouseInput(screen);
		}
	}

	public int tooltipCreativeWheel(int delta, Object screen) {
		return enabled(scrollableTooltips)
				? scrollableTooltips.creativeWheel(delta, screen) : delta;
	}

	/** Withholds only chat with id zero. */
	public boolean hideSkyblockChat(Object component, int id) {
		// id is checked before the module, so a message with any nonzero id is never offered to
		// Skyblock.
		return id == 0 && enabled(skyblock)
				&& skyblock.hideChat(component);
	}

	/** True when the module captures the sidebar in place of the native one. */
	public boolean replaceScoreboard(Object objective) {
		if (suspendDebugHud()) {
			return false;
		}
		// Returning false under held-item debug leaves the native sidebar drawing path to the
		// game.
		return enabled(scoreboard) && scoreboard.captureSidebar(objective);
	}

	/** True when the module captures the bossbar in place of the native one. */
	public boolean replaceBossbar() {
		if (suspendDebugHud()) {
			return false;
		}
		return enabled(bossbar) && bossbar.captureBossbar();
	}

	public String hypixelStatsTabName(String vanilla, Object playerInfo) {
		return enabled(hypixelStats)
				? hypixelStats.tabName(vanilla, playerInfo) : vanilla;
	}

	/** Sets the font source used by the tab module. */
	public void neutronTabFont(Supplier<FontRenderer> source) {
		if (tab != null) {
			tab.neutronFontSource(source);
		}
	}

	/** Draws numeric latency for a tab row, true when vanilla's is replaced. */
	public boolean drawNumericTabPing(int width, int x, int y, Object info) {
		if (suspendDebugHud()) {
			return false;
		}
		// Every visible row reaches the ping hook
		if (enabled(hypixelStats)) {
			hypixelStats.visibleTabRow(info);
		}
		// Hypixel Stats is notified before the tab check, so it sees every visible row even when
		// the tab module is off.
		return enabled(tab) && tab.drawPing(width, x, y, info);
	}

	public int tabPingWidth(int vanilla, List<?> players) {
		return enabled(tab) ? tab.pingWidth(vanilla, players) : vanilla;
	}

	public Object tabHeader(Object vanilla) {
		return enabled(tab) ? tab.header(vanilla) : vanilla;
	}

	public Object tabFooter(Object vanilla) {
		return enabled(tab) ? tab.footer(vanilla) : vanilla;
	}

	public int tabBackground(int vanilla) {
		return enabled(tab) ? tab.background(vanilla) : vanilla;
	}

	public boolean tabHeads(boolean vanilla) {
		return enabled(tab) ? tab.heads(vanilla) : vanilla;
	}

	/** True when the tab module drew the scaled player list. */
	public boolean renderScaledTab(Object overlay, int width, Object board, Object objective) {
		if (suspendDebugHud()) {
			return false;
		}
		return enabled(tab) && tab.renderScaled(overlay, width, board, objective);
	}

	/** True when a marker at the current target was removed. */
	public boolean removeMarkerAtTarget() {
		return enabled(markers) && markers.removeAtTarget();
	}

	/** Updates the replay menu button and ends the bridge's tick. */
	public void replayEndTick() {
		// The bridge's tick always ends, even with no viewer or menu hook. With the package
		// installed, the button shows the viewer's notice; otherwise the button is cleared.
		if (replayViewer != null && replayMenuAvailable) {
			if (replayViewer.isPackageInstalled()) {
				replayBridge.updateMenuButton(replayViewer.replayNotice());
			} else {
				replayBridge.clearMenuButton();
			}
		}
		replayBridge.endTick();
	}

	/**
	 * Opens the Replay Center from its menu button.
	 *
	 * @return true when the click belonged to the replay button
	 */
	public boolean replayMenuClick(Object button) {
		// Requires only package installation, not the enabled state, so the Replay Center opens
		// from the menu even while the viewer is off.
		if (replayViewer != null && replayViewer.isPackageInstalled()
				&& replayBridge.isMenuButton(button)) {
			replayViewer.openReplayCenter();
			return true;
		}
		return false;
	}

	/** Draws the replay screen through the bridge host, or the viewer without one. */
	public void replayScreenDraw(Object screen, int mouseX, int mouseY, int width, int height, float partialTicks) {
		// Nothing is drawn while a frame capture runs. Otherwise a bridge screen host, when
		// present, takes over from the viewer. The input methods below route the same way but do
		// not check capture.
		if (enabled(replayViewer) && !FrameCapture.isCapturing()) {
			ReplayScreenHost host = replayBridge.screenHost();
			if (host == null) {
				replayViewer.replayScreenDraw(mouseX, mouseY, width, height, partialTicks);
			} else {
				host.drawScreen(mouseX, mouseY, width, height, partialTicks);
			}
			return;
		}
	}

	public void replayScreenMouseClicked(Object screen, int mouseX, int mouseY, int button) {
		if (!enabled(replayViewer)) {
			return;
		}
		ReplayScreenHost host = replayBridge.screenHost();
		if (host == null) {
			replayViewer.replayScreenMouseClicked(mouseX, mouseY, button);
		} else {
			host.mouseClicked(mouseX, mouseY, button);
		}
	}

	public void replayScreenMouseReleased(Object screen, int mouseX, int mouseY, int button) {
		if (!enabled(replayViewer)) {
			return;
		}
		ReplayScreenHost host = replayBridge.screenHost();
		if (host == null) {
			replayViewer.replayScreenMouseReleased(mouseX, mouseY, button);
		} else {
			host.mouseReleased(mouseX, mouseY, button);
		}
	}

	public void replayScreenMouseInput(Object screen, int width, int height) {
		if (!enabled(replayViewer)) {
			return;
		}
		ReplayScreenHost host = replayBridge.screenHost();
		if (host == null) {
			replayViewer.replayScreenMouseInput(width, height);
		} else {
			host.mouseInput(width, height);
		}
	}

	/** True when the Replay Viewer consumed the key. */
	public boolean replayScreenKeyTyped(Object screen, char character, int keyCode) {
		if (!enabled(replayViewer)) {
			return false;
		}
		ReplayScreenHost host = replayBridge.screenHost();
		// The key is consumed by whichever of host or viewer handles the screen. A disabled viewer
		// always reports it unconsumed.
		return host == null
				? replayViewer.replayScreenKeyTyped(character, keyCode)
				: host.keyTyped(character, keyCode);
	}

	public void replayScreenClosed(Object screen) {
		if (!enabled(replayViewer)) {
			return;
		}
		ReplayScreenHost host = replayBridge.screenHost();
		if (host == null) {
			replayViewer.replayScreenClosed();
		} else {
			host.screenClosed();
		}
	}

	public boolean replayViewerHideHud() {
		// An active capture hides the HUD on its own, even with the viewer unbound.
		return FrameCapture.isCapturing()
				|| (enabled(replayViewer) && replayViewer.hideVanillaHud());
	}

	/** True while a paused replay holds the world still. */
	public boolean skipReplayWorldTick(Object world) {
		return enabled(replayViewer) && replayViewer.skipWorldTick(world);
	}

	/** Runs every enabled world-space renderer. */
	public void renderWorld(float partialTicks) {
		// Held-item debug can suppress every world renderer at once. The replay world draws first
		// and is skipped during capture. The mumble link captures the camera before the overlays,
		// and the rest draw in this fixed order each frame.
		if (handDebug != null && handDebug.suspendWorld()) {
			return;
		}
		if (enabled(replayViewer) && !FrameCapture.isCapturing()) {
			replayViewer.renderWorld(partialTicks);
		}
		if (enabled(mumbleLink)) {
			mumbleLink.captureCamera(partialTicks);
		}
		if (enabled(teamView)) {
			teamView.draw(partialTicks);
		}
		if (enabled(tntCountdown)) {
			tntCountdown.draw(partialTicks);
		}
		if (enabled(hitboxes)) {
			hitboxes.draw(partialTicks);
		}
		if (enabled(chunkBorders)) {
			chunkBorders.draw(partialTicks);
		}
		if (enabled(worldEditCui)) {
			worldEditCui.draw(partialTicks);
		}
		if (enabled(waypoints)) {
			waypoints.draw(partialTicks);
		}
		if (enabled(markers)) {
			markers.draw(partialTicks);
		}
		if (enabled(lightOverlay)) {
			lightOverlay.draw(partialTicks);
		}
		if (enabled(heightLimit)) {
			heightLimit.drawPlane(partialTicks);
		}
	}

	public void worldEditPayload(Object netHandler, Object packet) {
		if (enabled(worldEditCui)) {
			worldEditCui.receive(netHandler, packet);
		}
	}

	public float fieldOfView(float fov, boolean world) {
		return enabled(zoom) ? zoom.fieldOfView(fov, world) : fov;
	}

	/** Applies screen effects after the world and before the HUD. */
	public void beforeHud(boolean editingHud) {
		// Effects apply in the order motion blur, saturation, damage tint and menu blur. Held-item
		// debug skips all of them.
		if (suspendDebugHud()) {
			return;
		}
		if (enabled(motionBlur)) {
			motionBlur.apply();
		}
		if (enabled(colorSaturation)) {
			colorSaturation.apply();
		}
		if (enabled(damageTint)) {
			damageTint.draw();
		}
		if (enabled(menuBlur)) {
			menuBlur.apply(editingHud);
		}
	}

	public void samplePlayerFov(float multiplier, Object renderer) {
		if (enabled(fov)) {
			fov.sample(multiplier, renderer);
		}
	}

	public float worldFov(float degrees, float partialTicks) {
		return enabled(fov) ? fov.worldFov(degrees, partialTicks) : degrees;
	}

	public void rawMouse(Object helper) {
		if (enabled(rawInput)) {
			rawInput.sample(helper);
		}
	}

	public void rawMouseGrab() {
		if (enabled(rawInput)) {
			rawInput.onGrab();
		}
	}

	public void rawControlsInit(Object screen) {
		// Adding the button needs only package installation. Clicking and removing need only that
		// the module object exists.
		if (rawInput != null && rawInput.isPackageInstalled()) {
			rawInput.addButton(screen);
		}
	}

	public void rawControlsClick(Object button, Consumer<String> toggle) {
		if (rawInput != null) {
			rawInput.click(button, toggle);
		}
	}

	public void removeRawControlsButton() {
		if (rawInput != null) {
			rawInput.removeButton();
		}
	}

	/** Scrolls the replay camera first, then passes the wheel to zoom. */
	public int mouseWheel(int delta) {
		// The replay camera gets first claim on the wheel. For example, in a replay whose camera
		// scroll returns true, a delta of 120 yields 0 and zoom never sees it. Otherwise zoom
		// receives the delta while it is on, and vanilla's delta is returned while it is off.
		if (enabled(replayViewer)
				&& replayViewer.inReplay()
				&& replayViewer.camera() != null
				&& replayViewer.camera().scroll(delta)) {
			return 0;
		}
		return enabled(zoom) ? zoom.mouseWheel(delta) : delta;
	}

	public float mouseSensitivity(float sensitivity) {
		return enabled(zoom) ? zoom.mouseSensitivity(sensitivity) : sensitivity;
	}

	/** Prevents the vanilla hurt camera while enabled. */
	public boolean skipHurtCamera() {
		return enabled(noHurtCam);
	}

	public float cameraEyeHeight(float height) {
		return enabled(animations) ? animations.cameraEyeHeight(height) : height;
	}

	public float itemSwing(float swing, Object renderer, float partialTicks) {
		return enabled(animations) ? animations.itemSwing(swing, renderer, partialTicks) : swing;
	}

	public void rodPose(Object renderer) {
		if (enabled(animations)) {
			animations.rodPose(renderer);
		}
	}

	public void heldItemOffset() {
		if (enabled(itemCustomizer)) {
			itemCustomizer.offset();
		}
	}

	public void heldItemPose(boolean map) {
		// Map poses need the held map hooks
		if (enabled(itemCustomizer) && (!map || heldMapPoseAvailable)) {
			itemCustomizer.pose(map);
		}
		// Held-item debug records the pose whether or not Item Customizer applied it.
		if (handDebug != null) {
			handDebug.pose(map);
		}
	}

	public void restoreHeldMapPose() {
		// Checks only that the module exists, so the restore also happens while the module is off.
		if (itemCustomizer != null) {
			itemCustomizer.restoreMapPose();
		}
	}

	public boolean oldBowPose(Object renderer, float partialTicks) {
		return enabled(animations) && animations.bowPose(renderer, partialTicks);
	}

	public boolean oldFoodPose(Object renderer, float partialTicks) {
		return enabled(animations) && animations.foodPose(renderer, partialTicks);
	}

	public boolean armorTint(boolean vanilla) {
		// True if vanilla already tints, or Hit Color colors armor, or Old Animations asks for the
		// tint. Any one of them is enough.
		return vanilla || (enabled(hitColor) && hitColor.colorArmor()) || (enabled(animations) && animations.armorTint());
	}

	/** Hit Color's entity tint, or vanilla's when the module is unavailable. */
	public FloatBuffer hitColor(FloatBuffer vanilla, boolean hurt) {
		// Consulted whenever bound, even while disabled. The off case is left to tint.
		return hitColor == null ? vanilla : hitColor.tint(vanilla, hurt);
	}

	/** True when the custom block overlay was drawn. */
	public boolean drawBlockOverlay(Object player, Object hit, int pass, float partialTicks) {
		// Like renderWorld, held-item debug suppression returns false without calling the module.
		if (handDebug != null && handDebug.suspendWorld()) {
			return false;
		}
		return enabled(blockOverlay) && blockOverlay.draw(player, hit, pass, partialTicks);
	}

	public float soundVolume(float vanilla, Object manager, Object sound, Object category) {
		// Consulted whenever bound, even while disabled, so the module decides the volume in every
		// state.
		return soundChanger == null ? vanilla
				: soundChanger.soundVolume(vanilla, manager, sound, category);
	}

	public boolean skipParticle(Object particle) {
		return enabled(particleChanger) && particleChanger.skipParticle(particle);
	}

	public void copyParticle(Object original, Object renderer, int id, double x, double y, double z, double vx, double vy, double vz, int[] args) {
		if (enabled(particleChanger)) {
			particleChanger.copyParticle(original, renderer, id, x, y, z, vx, vy, vz, args);
		}
	}

	public float particleScale(float vanilla) {
		return enabled(particleChanger) ? particleChanger.scale(vanilla) : vanilla;
	}

	public void particleStyle(Object particle, boolean begin) {
		if (enabled(particleChanger)) {
			particleChanger.styleParticle(particle, begin);
		}
	}

	public boolean particleCritical(boolean vanilla, Object attacker) {
		return enabled(particleChanger) ? particleChanger.critical(vanilla, attacker) : vanilla;
	}

	public float particleEnchantCritical(float vanilla, Object attacker) {
		return enabled(particleChanger) ? particleChanger.enchantCritical(vanilla, attacker) : vanilla;
	}

	public int particlePotionColor(int vanilla, Object entity) {
		return enabled(particleChanger) ? particleChanger.potionColor(vanilla, entity) : vanilla;
	}

	public void meleeAttack(Object attacker, Object target) {
		// One melee hook feeds four modules independently. Each receives the same attacker and
		// target only while it is enabled.
		if (enabled(reachDisplay)) {
			reachDisplay.recordAttack(attacker, target);
		}
		if (enabled(combo)) {
			combo.attack(attacker, target);
		}
		if (enabled(killSounds)) {
			killSounds.recordAttack(attacker, target);
		}
		if (enabled(pvpInfo)) {
			pvpInfo.recordAttack(attacker, target);
		}
	}

	/** Replaces the celestial angle with the chosen time. */
	public float celestialAngle(float vanilla, Object world) {
		return enabled(timeChanger) ? timeChanger.celestialAngle(vanilla, world) : vanilla;
	}

	/** Offsets the sky horizon with the chosen time. */
	public double skyHorizon(double vanilla, Object world) {
		return enabled(timeChanger) ? timeChanger.skyHorizon(vanilla, world) : vanilla;
	}

	/** Overrides the rain or thunder strength. */
	public float weatherStrength(float vanilla, boolean thunder) {
		// Weather methods forward whenever the module bound, enabled or not. The disabled case is
		// left to the module.
		return weatherChanger != null ? weatherChanger.weatherStrength(vanilla, thunder) : vanilla;
	}

	public boolean precipitationAllowed(boolean vanilla) {
		return weatherChanger != null ? weatherChanger.precipitationAllowed(vanilla) : vanilla;
	}

	public float precipitationTemperature(float vanilla) {
		return weatherChanger != null ? weatherChanger.precipitationTemperature(vanilla) : vanilla;
	}

	public float precipitationTint(float vanilla, int shift) {
		return weatherChanger != null ? weatherChanger.precipitationTint(vanilla, shift) : vanilla;
	}

	/** Updates the replay camera, freelook, snaplook and emotes for a frame. */
	public void freelookFrame(boolean displayActive) {
		// Camera sources update in priority order. The replay camera moves first when in a replay
		// and not capturing. Snaplook learns whether freelook is active. Emotes learn whether any
		// camera override, whether replay, freelook or snaplook, is active.
		if (enabled(replayViewer) && replayViewer.inReplay() && !FrameCapture.isCapturing()) {
			replayViewer.updateRenderCamera();
		}
		if (enabled(freelook)) {
			freelook.frame(displayActive);
		}
		if (enabled(snaplook)) {
			snaplook.frame(displayActive, enabled(freelook) && freelook.active());
		}
		if (enabled(emotes)) {
			emotes.update(displayActive,
					(enabled(replayViewer) && replayViewer.inReplay())
							|| (enabled(freelook) && freelook.active())
							|| (enabled(snaplook) && snaplook.active()));
		}
	}

	/** Routes a mouse turn to the replay camera before local freelook handling. */
	public boolean freelookTurn(Object entity, float yaw, float pitch) {
		// A replay camera that blocks mouse look consumes the turn, so true is returned. Otherwise
		// freelook decides.
		if (enabled(replayViewer)
				&& replayViewer.inReplay()
				&& replayViewer.camera() != null
				&& replayViewer.camera().blocksMouseLook(entity)) {
			return true;
		}
		return enabled(freelook) && freelook.turn(entity, yaw, pitch);
	}

	public float freelookYaw(float vanilla) {
		return enabled(freelook) ? freelook.yaw(vanilla) : vanilla;
	}

	public float freelookPitch(float vanilla) {
		return enabled(freelook) ? freelook.pitch(vanilla) : vanilla;
	}

	public int freelookPerspective(int vanilla) {
		// Freelook wins over Snaplook. For example, vanilla 0 with neither active and an emote
		// playing returns 2, while vanilla 1 comes back unchanged even during an emote.
		if (enabled(freelook) && freelook.active()) {
			return freelook.perspective(vanilla);
		}
		if (enabled(snaplook) && snaplook.active()) {
			return snaplook.perspective(vanilla);
		}
		// A playing emote moves the first-person camera to the front view
		return vanilla == 0 && enabled(emotes) && emotes.playing() ? 2 : vanilla;
	}

	public void snaplookFrameEnd() {
		// Restores whenever Snaplook is bound, enabled or not.
		if (snaplook != null) {
			snaplook.restorePerspective();
		}
	}

	private boolean visibleRemotePlayer(Object entity) {
		// False while Nick Hider is on, and false when badgeVisibility never bound. Both
		// EmoteAccess and the cosmetics runtime receive this predicate.
		return !enabled(nickHider) && badgeVisibility != null
				&& badgeVisibility.visiblePlayer(entity);
	}

	/** Applies an active emote to the player model. */
	public void emotePose(Object model, Object actor) throws ReflectiveOperationException {
		if (enabled(emotes)) {
			emotes.pose(model, actor);
		}
	}

	public void snaplookScreenChanged() {
		if (enabled(emotes)) {
			emotes.screenChanged();
		}
		if (enabled(snaplook)) {
			snaplook.screenChanged();
		}
	}

	public void droppedItemPose(int copies, Object entity, double x, double y, double z, float partialTicks, Object model) {
		if (enabled(itemPhysics)) {
			itemPhysics.applyPose(copies, entity, x, y, z, partialTicks, model);
		}
	}

	/** Draws a 3D-Skins layer, true when it replaced the vanilla one. */
	public boolean drawSkinLayer(Object model, Object renderer, Object player, float scale, int part) {
		return enabled(threeDSkins) && threeDSkins.draw(model, renderer, player, scale, part);
	}

	/** Keeps the wardrobe ticking while cosmetics are disabled. */
	public void tickDisabledWardrobe() {
		// The runtime must be bound for the wardrobe to tick here. While cosmetics are enabled
		// this method does nothing.
		if (cosmeticsRuntime != null && cosmetics.isPackageInstalled() && !cosmetics.isEnabled()) {
			cosmetics.onTick();
		}
	}

	/** Renders cosmetic layers while cosmetics or badges are enabled. */
	public void cosmeticLayers(Object renderer, Object player, float partial) {
		// Enabled badges alone are enough to draw layers, since the runtime received the badges
		// module in the constructor.
		if (cosmeticsRuntime != null && cosmetics.isPackageInstalled()
				&& (cosmetics.isEnabled() || enabled(badges))) {
			cosmeticsRuntime.layers(renderer, player, partial);
		}
	}

	/** True when the player's vanilla cape is hidden by the cosmetics runtime. */
	public boolean hideCosmeticCape(Object player) {
		return cosmeticsRuntime != null && cosmetics.isPackageInstalled()
				&& (cosmetics.isEnabled() || enabled(badges))
				&& cosmeticsRuntime.hideCape(player);
	}

	/** Renders first-person cosmetics while cosmetics are enabled. */
	public void cosmeticHand(float partial) {
		// Unlike layers and cape, this does not check package installation or badges.
		if (cosmeticsRuntime != null && cosmetics.isEnabled()) {
			cosmeticsRuntime.hand(partial);
		}
	}

	/** Releases badge art and cosmetic resources. */
	public void releaseCosmetics() {
		// Badge art is released even when no cosmetics runtime bound.
		BadgeArt.release();
		if (cosmeticsRuntime != null) {
			cosmeticsRuntime.release();
		}
	}

	/** Releases cosmetics and skin meshes before skins are reloaded. */
	public void reloadSkinLayers() {
		releaseCosmetics();
		// Meshes are cleared only while 3D Skins is on; cosmetics and badge art are released
		// either way.
		if (enabled(threeDSkins)) {
			threeDSkins.clearMeshes();
		}
	}

	/** Renders a dropped item as a 2D sprite, true when it replaced vanilla. */
	public boolean drawDroppedItemSprite(Object entity, double x, double y, double z, float partialTicks, Object model) {
		return enabled(twoDItems) && twoDItems.draw(entity, x, y, z, partialTicks, model);
	}

	/**
	 * Each overlay method checks only that the module bound. Each accessor decides for itself
	 * whether its option applies.
	 */
	public boolean hidePumpkinOverlay() {
		return overlayMod != null && overlayMod.hidePumpkinOverlay();
	}

	public boolean hidePortalOverlay() {
		return overlayMod != null && overlayMod.hidePortalOverlay();
	}

	public boolean hideWaterOverlay() {
		return overlayMod != null && overlayMod.hideWaterOverlay();
	}

	public boolean hideInBlockOverlay() {
		return overlayMod != null && overlayMod.hideInBlockOverlay();
	}

	public float fireOverlayY(float vanilla) {
		return overlayMod == null ? vanilla : overlayMod.fireOverlayY(vanilla);
	}

	public float fireOverlayAlpha(float vanilla) {
		return overlayMod == null ? vanilla : overlayMod.fireOverlayAlpha(vanilla);
	}

	public void setupFog(Object renderer, float partialTicks) {
		if (enabled(fog)) {
			fog.setupFog(renderer, partialTicks);
		}
	}

	/** Adjusts the fog color after the renderer writes it. */
	public void updateFogColor(Object renderer, float partialTicks) {
		if (enabled(fog)) {
			fog.updateFogColor(renderer, partialTicks);
		}
	}

	/** Restores fog state even while the module is disabled. */
	public void restoreFog() {
		if (fog != null) {
			fog.restoreFog();
		}
	}

	/**
	 * Measures the tab row and stores its badge for the draw pass, which
	 * consumes it once.
	 */
	public int badgeTabWidth(String text, int width, Object info) {
		// Any stale measurement for this row is removed first, so a row that now shows no badge
		// cannot reuse an old one. For example, width 80 with a badge 12 wide returns 92 and
		// stores the badge. When the width comes back 0, nothing is stored. The map has weak keys,
		// so rows that are no longer referenced drop their entries.
		measuredBadges.remove(info);
		if (!badgeTabAvailable || !enabled(badges) || enabled(nickHider)
				|| badgeVisibility == null) {
			return width;
		}
		String badge = badgeVisibility.visibleTab(info, text) ? badges.tabBadge(info) : null;
		int advance = BadgeTabRenderer.width(badge, badges.style());
		if (advance != 0) {
			measuredBadges.put(info, badge);
		}
		return width + advance;
	}

	/**
	 * Draws the measured badge before the name and consumes it. The badge is
	 * drawn only if it still matches the row's current badge.
	 */
	public int badgeTabX(int x, int y, Object info, String text) {
		// remove consumes the entry, so one measurement draws at most once. An entry exists only
		// if badgeTabWidth found badgeVisibility non-null. If the row's badge changed since
		// measuring, nothing is drawn and x comes back unchanged. x 10 with a matching 12-wide
		// badge returns 22.
		String measured = measuredBadges.remove(info);
		if (measured != null && enabled(badges) && !enabled(nickHider)
				&& badgeVisibility.visibleTab(info, text)
				&& measured.equals(badges.tabBadge(info))) {
			BadgeTabRenderer.draw(measured, badges.style(), x, y);
			return x + BadgeTabRenderer.width(measured, badges.style());
		}
		return x;
	}

	/** Draws the health indicator and the head badge to the left of the label. */
	public void drawHeadBadge(int x, int y, Object entity, String text) {
		if (enabled(healthIndicator)) {
			// The health indicator draws first, independently of the badge checks that follow.
			healthIndicator.draw(entity, text, y);
		}
		if (!enabled(badges) || enabled(nickHider) || badgeVisibility == null
				|| !badgeVisibility.visibleLabel(entity, text)) {
			return;
		}
		String badge = badges.headBadge(entity);
		String style = badges.style();
		// The head badge ends where the label begins. It is drawn at x minus its width, measured
		// the same way as tab badges. A width of 0 draws nothing.
		int advance = BadgeTabRenderer.width(badge, style);
		if (advance != 0) {
			BadgeHeadRenderer.draw(badge, style, x - advance, y);
		}
	}

	/** Returns the replacement tier-tag text for one nametag, or vanilla's. */
	public String tierTaggerNametag(String vanilla, Object entity) {
		return enabled(tierTagger) ? tierTagger.nametag(vanilla, entity) : vanilla;
	}

	/** Returns the replacement tab-name text for one player row, or vanilla's. */
	public String tierTaggerTab(String vanilla, Object info) {
		return enabled(tierTagger) ? tierTagger.tabName(vanilla, info) : vanilla;
	}

	/** Feeds synchronized entity metadata to the health source. */
	public void healthMetadata(Object tracker, List<?> entries) {
		// Fed whenever the source bound, even with both health modules off.
		if (healthSource != null) {
			healthSource.metadata(tracker, entries);
		}
	}

	public boolean nametagVisible(boolean vanilla, Object entity) {
		return enabled(nametag) ? nametag.visible(vanilla, entity) : vanilla;
	}

	/** Draws health for unnamed entities unless nametags are hidden. */
	public void unnamedHealth(Object renderer, Object entity, double x, double y, double z) {
		// Skips while nametags are hidden, and tells the indicator whether the nametag module is
		// on.
		if (!enabled(healthIndicator) || hideNametag()) {
			return;
		}
		healthIndicator.drawUnnamed(renderer, entity, x, y, z, enabled(nametag));
	}

	public boolean hideNametag() {
		return enabled(nametag) && nametag.hidden();
	}

	public void applyNametagScale() {
		if (enabled(nametag)) {
			nametag.applyScale();
		}
	}

	public float nametagScale(float vanilla) {
		return enabled(nametag) ? nametag.scale(vanilla) : vanilla;
	}

	/** Zero while the health indicator draws an unnamed label. */
	public float nametagAlpha(float vanilla) {
		// Zero alpha while the unnamed health label is drawing overrides both Nametag and vanilla.
		if (enabled(healthIndicator) && healthIndicator.drawingUnnamed()) {
			return 0.0F;
		}
		return enabled(nametag) ? nametag.backgroundAlpha(vanilla) : vanilla;
	}

	public String nametagText(Object font, String text, int x, int y, int color, Object entity) {
		return enabled(nametag) ? nametag.text(font, text, x, y, color, entity) : text;
	}

	public boolean potionGlint(boolean vanilla, Object stack) {
		// Consulted whenever bound, enabled or not.
		return shinyPots == null ? vanilla : shinyPots.hasGlint(vanilla, stack);
	}

	/** Applies Mob Size before the entity's native renderer. */
	public void applyMobSize(Object entity) {
		if (enabled(mobSize)) {
			mobSize.applyScale(entity);
		}
	}

	public boolean hideGlint() {
		return enabled(glintColorizer) && glintColorizer.hideGlint();
	}

	public int itemGlintColor(int vanilla) {
		return enabled(glintColorizer) ? glintColorizer.itemColor(vanilla) : vanilla;
	}

	public void applyArmorGlintColor() {
		if (enabled(glintColorizer)) {
			glintColorizer.applyArmorColor();
		}
	}

	/** Restores the armor glint color even while the module is disabled. */
	public void restoreArmorGlintColor() {
		if (glintColorizer != null) {
			glintColorizer.restoreArmorColor();
		}
	}

	public float glintScale(float vanilla) {
		return enabled(glintColorizer) ? glintColorizer.textureScale(vanilla) : vanilla;
	}

	public long itemGlintTime(long vanilla) {
		return enabled(glintColorizer) ? glintColorizer.itemTime(vanilla) : vanilla;
	}

	public float armorGlintSpeed(float vanilla) {
		return enabled(glintColorizer) ? glintColorizer.armorSpeed(vanilla) : vanilla;
	}

	public String nickHiderText(String text) {
		return enabled(nickHider) ? nickHider.text(text) : text;
	}

	public Object nickHiderSkin(Object vanilla, Object info) {
		return enabled(nickHider) ? nickHider.skin(vanilla, info) : vanilla;
	}

	public String nickHiderSkinType(String vanilla, Object info) {
		return enabled(nickHider) ? nickHider.skinType(vanilla, info) : vanilla;
	}

	/** Passes a played sound to Audio Subtitles. */
	public void soundPlayed(Object sound) {
		if (enabled(audioSubtitles)) {
			audioSubtitles.soundPlayed(sound);
		}
	}

	public List<?> availablePacks(List<?> vanilla, Object list) {
		return enabled(packOrganizer) ? packOrganizer.availablePacks(vanilla, list) : vanilla;
	}

	public void drawPackSearch(Object screen) {
		if (enabled(packOrganizer)) {
			packOrganizer.draw(screen);
		}
	}

	public boolean clickPackSearch(Object screen, int mouseX, int mouseY, int button) {
		return enabled(packOrganizer) && packOrganizer.click(screen, mouseX, mouseY, button);
	}

	public boolean typePackSearch(Object screen, char character, int key) {
		return enabled(packOrganizer) && packOrganizer.type(screen, character, key);
	}

	public void disposeMenuStyle() {
		menuStyle.dispose();
	}

	/** Returns the style module that paints this frame, or null for vanilla. */
	public MenuStyleModule menuStyleFor(MenuStyle style, int part) {
		// The static accepts check decides. menuStyle is built in every constructor run, so a
		// non-null result is always usable.
		return MenuStyleModule.accepts(style, part) ? menuStyle : null;
	}

	/** The title screen's widgets for the style, or null when the game offers none. */
	public RenderAccess.TitleMenu titleMenu() {
		return titleMenu;
	}

	/** Returns the style module that draws whole screens (title, splash), or null for vanilla. */
	public MenuStyleModule screenStyleFor(MenuStyle style) {
		return MenuStyleModule.takesScreens(style) ? menuStyle : null;
	}

	/** True when the module is bound and on. */
	private static boolean enabled(Module module) {
		// Bound means non-null. A module rejected during construction is therefore treated exactly
		// like a disabled one.
		return module != null && module.isEnabled();
	}
}
