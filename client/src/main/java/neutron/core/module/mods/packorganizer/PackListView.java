/*
 * Projects the pack screen's available rows through the search text, the chosen order and the
 * compatibility filter. Describing a row (its repository entry, name, modification time) goes
 * through reflection and file metadata, so descriptions are cached per row until clear() or until
 * the order or compatibility choice changes.
 */
package neutron.core.module.mods.packorganizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class PackListView {
    enum Sort { VANILLA, NAME, RECENT }

    /**
     * One row as the view sees it: name is null for rows without a repository entry, modified is
     * the pack's modification time (0 when unknown or not needed), visible is false for a pack the
     * compatibility filter hides.
     */
    record Pack(Object row, String name, long modified, boolean visible) {
    }

    private final Map<Object, Pack> described = new IdentityHashMap<>();
    private Sort describedOrder;
    private boolean describedShowAll;

    /**
     * The rows to show. Hidden packs are left out; a non-empty query keeps the named packs whose
     * normalized name contains it (rows without a name always stay). NAME orders by name ignoring
     * case, RECENT newest first; both keep nameless rows first and equal keys in vanilla order.
     */
    List<Object> project(List<?> vanilla, String query, Sort order, boolean showAll,
            Function<Object, Pack> describe) {
        if (order != describedOrder || showAll != describedShowAll) {
            described.clear();
            describedOrder = order;
            describedShowAll = showAll;
        }
        List<Pack> packs = new ArrayList<>(vanilla.size());
        for (Object row : vanilla) {
            Pack pack = described.computeIfAbsent(row, describe);
            if (!pack.visible()) continue;
            if (!query.isEmpty() && pack.name() != null && !normalizeQuery(pack.name()).contains(query)) continue;
            packs.add(pack);
        }
        if (order == Sort.NAME) {
            packs.sort(Comparator.comparing((Pack pack) -> pack.name() != null)
                    .thenComparing(pack -> pack.name() == null ? "" : normalizeQuery(pack.name())));
        } else if (order == Sort.RECENT) {
            packs.sort(Comparator.comparing((Pack pack) -> pack.name() != null)
                    .thenComparing(Pack::modified, Comparator.reverseOrder()));
        }
        List<Object> rows = new ArrayList<>(packs.size());
        for (Pack pack : packs) rows.add(pack.row());
        return rows;
    }

    /**
     * The form searches compare in: formatting codes (§ and the next character) removed, runs of
     * whitespace made one space, trimmed and lower case. "  §aFaithful   32x " gives "faithful 32x".
     */
    static String normalizeQuery(String text) {
        if (text == null) return "";
        String plain = text.replaceAll("§.?", "");
        return plain.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** Forgets every cached row description. */
    void clear() {
        described.clear();
        describedOrder = null;
    }
}
