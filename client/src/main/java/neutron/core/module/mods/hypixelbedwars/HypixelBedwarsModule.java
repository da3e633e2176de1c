/*
 * Paints a Bed Wars match on the HUD. On each tick it confirms the player is on a Hypixel server,
 * passes the sidebar and chat to a BedwarsMatch, and caches the returned rows as formatted lines
 * that drawHud paints. The three toggles only filter which rows hudRows returns, while leaving the
 * server or disabling the module resets the match.
 */
package neutron.core.module.mods.hypixelbedwars;

import java.util.Collections;
import java.util.List;

import neutron.core.features.hypixelbedwars.BedwarsMatch;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/**
 * Draws the available part of a Hypixel Bedwars scoreboard: generator tier
 * countdowns, bed states, and bed and final kill events read from chat.
 */
public final class HypixelBedwarsModule extends HudElement {
	/**
	 * One shared empty array, so resetting the cached lines on every tick allocates nothing.
	 */
	private static final HudFormat.Line[] NO_LINES = new HudFormat.Line[0];

	private final BoolSetting generators =
			register(new BoolSetting("Generator Timers", true));
	private final BoolSetting beds = register(new BoolSetting("Bed Status", true));
	private final BoolSetting finalKills =
			register(new BoolSetting("Final Kill Counter", true));
	/**
	 * Row template plus help text listing the placeholders that each row supplies.
	 */
	private final HudFormat display =
			new HudFormat(
							this,
							style,
							"",
							"{label}{separator}{value}",
							"{kind}: Generator, Bed or Final kills. {label}: tier, team or "
									+ "counter. {separator}: row punctuation. {value}: time, status "
									+ "or count.");

	private final RenderAccess.Bedwars access;
	private final BedwarsMatch match = new BedwarsMatch();
	private HudFormat.Line[] lines = NO_LINES;

	private HypixelBedwarsModule(
			GameAccess game, RenderAccess.Bedwars access) {
		super(
				game,
				"Hypixel Bedwars",
				"Shows generator tiers, bed status and final kills during Hypixel Bed Wars.",
				Category.HUD,
				4,
				45,
				HudLayout.Anchor.LEFT,
				24,
				0,
				-1);
		this.access = access;
	}

	/**
	 * With a null game the module is registered with no accessors; with a game it is registered
	 * only when the server address feature and the Bed Wars accessor are both available.
	 */
	public static void register(ModuleManager modules, GameAccess game) {
		if (game == null) {
			modules.register(new HypixelBedwarsModule(null, null));
		} else if (game.supports(GameAccess.Feature.SERVER_ADDRESS)) {
			RenderAccess.Bedwars access = game.bedwarsAccess();
			if (access != null) modules.register(new HypixelBedwarsModule(game, access));
		}
	}

	public void onTick() {
		// Reset first, so every early return leaves nothing to draw.
		lines = NO_LINES;
		if (!game.isInWorld() || !BedwarsMatch.isHypixel(game.serverAddress())) {
			clear();
			return;
		}

		Object world = access.world();
		String player = game.playerName();
		Object sidebar = access.sidebar(world, player);
		boolean bedwars =
				sidebar != null && BedwarsMatch.isBedwarsTitle(access.title(sidebar));
		// A non-Bed-Wars title sends an empty list, which makes updateSidebar clear the match and
		// return false.
		if (!match.updateSidebar(world, bedwars ? access.lines(sidebar) : Collections.<String>emptyList()))
			return;

		RenderAccess.Chat chat = access.chat();
		// Chat is optional; without it the final kill row is hidden as well.
		if (chat != null)
			match.updateChat(chat.gameMessages(), line -> chat.plain(chat.content(line)), player);
		List<BedwarsMatch.Row> rows =
				match.hudRows(generators.isOn(), beds.isOn(), chat != null && finalKills.isOn());
		lines = new HudFormat.Line[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			BedwarsMatch.Row row = rows.get(i);
			// Label and value are passed directly, while kind and separator go in as name and
			// value pairs for the template.
			lines[i] =
					display.row(
							row.label,
							row.value,
							new String[] {
								"kind", row.kind,
								"separator", row.separator
							});
		}
	}

	protected void onDisable() {
		clear();
	}

	private void clear() {
		match.clear();
		lines = NO_LINES;
	}

	protected void drawHud(Renderer r, int width, int height, float partialTicks) {
		// The world is checked again at draw time, so lines from a world just left are not painted
		// before the next tick.
		if (lines.length == 0 || !match.inWorld(access.world())) return;

		drawValues(r, width, height, r.caption, display, color(), lines);
	}
}
