/*
 * One captured sidebar: its title and the rows the game would show, top row first. visibleRows
 * applies the game's own selection, so the panel lists exactly the lines the vanilla sidebar
 * would have drawn.
 */
package neutron.core.module.mods.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

final class Sidebar {
    /** The game never shows more sidebar lines than this. */
    static final int MAX_ROWS = 15;

    /** One line: the (team-formatted) name and its score as text. */
    static final class Row {
        final String name;
        final String points;

        Row(String name, int points) {
            this.name = name;
            this.points = Integer.toString(points);
        }
    }

    final String title;
    final List<Row> rows;

    Sidebar(String title, List<Row> rows) {
        this.title = title;
        this.rows = rows;
    }

    /**
     * The rows to show, from scores sorted lowest first as the game hands them out: scores whose
     * holder name is null or starts with "#" are hidden, only the highest MAX_ROWS are kept, and
     * the result is ordered highest first (the top line of the sidebar).
     */
    static <S> List<Row> visibleRows(Collection<? extends S> sortedScores, Function<? super S, String> name,
            BiFunction<? super S, String, Row> row) {
        List<Row> rows = new ArrayList<>();
        for (S score : sortedScores) {
            String holder = name.apply(score);
            if (holder != null && !holder.startsWith("#")) rows.add(row.apply(score, holder));
        }
        if (rows.size() > MAX_ROWS) rows = new ArrayList<>(rows.subList(rows.size() - MAX_ROWS, rows.size()));
        Collections.reverse(rows);
        return rows;
    }
}
