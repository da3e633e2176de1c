/*
 * Tracks one Bed Wars match from sidebar lines passed to updateSidebar and chat lines passed to
 * updateChat, and merges both into display rows through hudRows. updateSidebar must run first on
 * each tick: it binds the match to a world object and wipes all state when that object changes or
 * when no line parses. updateChat then reads only messages added since its previous call. Bed
 * states learned from chat sit in a separate map that overrides the sidebar map when rows are
 * built, and the sidebar prunes those overrides once it shows an equal or later outcome.
 */
package neutron.core.features.hypixelbedwars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BedwarsMatch {
	/**
	 * Immutable display row; kind is Generator, Bed or Final kills, and callers feed all four
	 * fields into a row template.
	 */
	public static final class Row {
		public final String kind, label, separator, value;

		Row(String kind, String label, String separator, String value) {
			this.kind = kind;
			this.label = label;
			this.separator = separator;
			this.value = value;
		}
	}

	/**
	 * TEAM accepts both Gray and Grey, and teamName folds them into one key; statuses are compared
	 * with equals, so a sidebar status such as "Lost (3 alive)" never equals LOST, while a
	 * chat-derived one does.
	 */
	private static final String TEAM = "(Red|Blue|Green|Yellow|Aqua|White|Pink|Gray|Grey)", NAME = "[a-z0-9_]{1,16}",
			INTACT = "Intact", LOST = "Lost", ELIMINATED = "Eliminated";

	/**
	 * Every pattern is used with matches(), so it must cover the whole plain line; HYPIXEL accepts
	 * any subdomains, a trailing dot and a port, so "mc.hypixel.net:25565" matches. FINAL_KILL and
	 * NUMBERED_FINAL both put the victim in group 1 and the killer in group 2.
	 */
	private static final Pattern HYPIXEL = pattern("(?:[a-z0-9-]+\\.)*hypixel\\.net\\.?(?::[0-9]{1,5})?"),
			FORMATTING = pattern("\u00a7[0-9a-fk-or]"), TITLE = pattern("BED\\s*WARS"),
			GENERATOR = pattern("((?:Diamond|Emerald) (?:II|III))( in )([0-9]{1,2}:[0-5][0-9])"),
			BED_ROW = pattern("(?:[a-z] +)?" + TEAM + ": *(\u2713|\u2714|\u2717|\u2718|\u2716|[1-9][0-9]?)( +YOU)?"),
			BED_BROKEN = pattern(
					"BED DESTRUCTION *>+ *(?:" + TEAM + "(?:['\u2019]s)? +Bed|Your +Bed) [^:\\r\\n]+"),
			TEAM_OUT = pattern(
					"TEAM ELIMINATED *>+ *" + TEAM + " Team has been eliminated!"),
			FINAL_KILL = pattern(
					"(" + NAME + ")(?:['\u2019]s)? [^:\\r\\n]+?\\b(?:by|from) ("
							+ NAME + ")(?:['\u2019]s (?:Iron Golem|Golem|Silverfish|"
							+ "Bedbug|Dream Defender))?[.!]? +FINAL KILL!"),
			NUMBERED_FINAL = pattern(
					"(" + NAME + ") was (" + NAME + ")['\u2019]s (?:final #[0-9]+(?:,[0-9]{3})*[.!]?"
							+ "(?: +FINAL KILL!)?|(?:#[0-9]+(?:,[0-9]{3})*|"
							+ "[0-9]+(?:,[0-9]{3})*(?:st|nd|rd|th)) +FINAL KILL[.!]?)");

	public static boolean isHypixel(String address) {
		return address != null && HYPIXEL.matcher(address.trim()).matches();
	}

	public static boolean isBedwarsTitle(String title) {
		return TITLE.matcher(plain(title)).matches();
	}

	private final List<Row> generators = new ArrayList<>(2);

	private final Map<String, String> beds = new LinkedHashMap<>(), chatBeds = new LinkedHashMap<>();

	/**
	 * Compared by reference, so two chat lines with identical text stay distinct, while one
	 * message object is read only once.
	 */
	private final Set<Object> seenChat = Collections.newSetFromMap(new IdentityHashMap<>());
	private Object world, newestChat;
	private String ownTeam;
	private boolean chatStarted;
	private int finalKills;

	public boolean updateSidebar(Object currentWorld, List<String> lines) {
		// A different world object means a new match, so the own team, chat overrides and kill
		// count are dropped before parsing.
		if (currentWorld != world) clear();

		beds.clear();
		generators.clear();

		for (String row : lines) {
			String line = plain(row);
			Matcher bed = BED_ROW.matcher(line);
			if (bed.matches()) {
				String team = teamName(bed.group(1)), symbol = bed.group(2);
				// ownTeam is set here but never unset outside clear(), so it survives refreshes in
				// which the YOU marker is missing.
				if (bed.group(3) != null) ownTeam = team;
				beds.put(team, bedStatus(symbol));
				continue;
			}

			Matcher generator = GENERATOR.matcher(line);
			if (generator.matches())
				generators.add(
						new Row("Generator", generator.group(1), generator.group(2), generator.group(3)));
		}

		// Callers pass an empty list for a sidebar that is not Bed Wars, which lands here and ends
		// the match.
		if (beds.isEmpty() && generators.isEmpty()) {
			clear();
			return false;
		}

		// Assigned only after a successful parse, so inWorld stays false until a Bed Wars sidebar
		// has been seen in this world.
		world = currentWorld;
		// The sidebar is the survivor snapshot: once a team is gone, its earlier
		// destruction message no longer describes the visible state.
		chatBeds.entrySet()
				.removeIf(
						entry -> {
							// Example: chat said Red Lost and the sidebar now shows "Lost (2
							// alive)", so the entry is removed because the sidebar is more
							// specific; while the sidebar still shows Intact the chat entry stays
							// and overrides it.
							String status = beds.get(entry.getKey());
							return ELIMINATED.equals(status)
									|| LOST.equals(entry.getValue())
											&& status != null
											&& !INTACT.equals(status);
						});

		return true;
	}

	public void updateChat(
			List<?> newestFirst, Function<Object, String> text, String localPlayerName) {
		// The list is newest first, so the head is the most recent message and serves as a cheap
		// change marker.
		Object head = newestFirst.isEmpty() ? null : newestFirst.get(0);
		if (chatStarted && head == newestChat) return;

		// The first call only records what is already on screen, so history from before tracking
		// began is never replayed.
		if (chatStarted) {
			// Oldest to newest, so events apply in the order they happened, e.g. a bed break
			// before the same team's elimination.
			for (int i = newestFirst.size() - 1; i >= 0; i--) {
				Object line = newestFirst.get(i);
				if (!seenChat.contains(line)) readChat(plain(text.apply(line)), localPlayerName);
			}
		}

		// Replaced rather than extended, so messages that have scrolled out of the list are
		// forgotten.
		seenChat.clear();
		seenChat.addAll(newestFirst);
		newestChat = head;
		chatStarted = true;
	}

	private void readChat(String line, String localPlayerName) {
		Matcher broken = BED_BROKEN.matcher(line);
		if (broken.matches()) {
			// "Your Bed" leaves group 1 null and resolves to ownTeam, which stays null until a
			// sidebar row carried YOU.
			String team = broken.group(1) == null ? ownTeam : teamName(broken.group(1)), status = beds.get(team);

			// Only when the team is known and the sidebar has not already made
			// the state more specific (or declared it eliminated) do we add
			// bed-only information. With no known team, this event is ignored.
			if (team != null && (status == null || INTACT.equals(status)))
				chatBeds.putIfAbsent(team, LOST);
			return;
		}

		Matcher eliminated = TEAM_OUT.matcher(line);
		if (eliminated.matches()) {
			String team = teamName(eliminated.group(1));
			// put rather than putIfAbsent, so an elimination replaces an earlier chat Lost; it is
			// skipped when the sidebar already says Eliminated.
			if (!ELIMINATED.equals(beds.get(team))) chatBeds.put(team, ELIMINATED);
			return;
		}

		Matcher kill = FINAL_KILL.matcher(line);
		if (!kill.matches()) {
			kill = NUMBERED_FINAL.matcher(line);
			if (!kill.matches()) return;
		}

		// Counts only kills where the local player is the killer and not also the victim; a null
		// player name matches nothing.
		if (kill.group(2).equalsIgnoreCase(localPlayerName)
				&& !kill.group(1).equalsIgnoreCase(localPlayerName)) finalKills++;
	}

	public boolean inWorld(Object currentWorld) {
		return world != null && world == currentWorld;
	}

	/**
	 * Rows come out in a fixed order: generators, then beds, then the final kill counter.
	 */
	public List<Row> hudRows(boolean showGenerators, boolean showBeds, boolean showFinalKills) {
		List<Row> lines = new ArrayList<>();
		if (showGenerators) lines.addAll(generators);
		if (showBeds) {
			// Copying keeps the sidebar order; putAll keeps existing keys in place and appends
			// teams known only from chat in the order chat reported them.
			Map<String, String> visibleBeds = new LinkedHashMap<>(beds);
			visibleBeds.putAll(chatBeds); // chat is newer than the sidebar refresh
			visibleBeds.forEach(
					(team, status) ->
							lines.add(
									new Row(
											"Bed",
											team + (team.equals(ownTeam) ? " (you)" : ""),
											": ",
											status)));
		}
		if (showFinalKills)
			lines.add(
					new Row(
							"Final kills",
							"Final kills observed",
							": ",
							Integer.toString(finalKills)));
		return lines;
	}

	public void clear() {
		world = null;
		ownTeam = null;
		generators.clear();
		beds.clear();
		chatBeds.clear();
		seenChat.clear();
		newestChat = null;
		chatStarted = false;
		finalKills = 0;
	}

	/**
	 * The two check-mark symbols mean Intact, a number means the bed is gone, e.g. "2" becomes
	 * "Lost (2 alive)", and any other symbol BED_ROW accepts means Eliminated.
	 */
	private static String bedStatus(String symbol) {
		if (symbol.equals("\u2713") || symbol.equals("\u2714")) return INTACT;
		return Character.isDigit(symbol.charAt(0))
				? LOST + " (" + symbol + " alive)"
				: ELIMINATED;
	}

	/**
	 * Matching ignores case, so names are normalized to one key: "rED" becomes "Red", and "grey"
	 * becomes "Gray".
	 */
	private static String teamName(String name) {
		if ("Grey".equalsIgnoreCase(name)) return "Gray";
		return name.substring(0, 1).toUpperCase(Locale.ROOT)
				+ name.substring(1).toLowerCase(Locale.ROOT);
	}

	private static String plain(String text) {
		// A null input becomes an empty string; formatting codes are removed, non-breaking spaces
		// become spaces, and the result is trimmed.
		return text == null ? "" : FORMATTING.matcher(text).replaceAll("").replace('\u00a0', ' ').trim();
	}

	private static Pattern pattern(String regex) {
		// Case-insensitive, so NAME's lowercase class also matches uppercase player names.
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}
}
