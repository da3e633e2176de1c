/*
 * Builds the ordered status rows shared by the HUD module and the portable panel, always with a
 * Sprint row first and an optional Sneak row after it.
 */
package neutron.core.features.togglesprint;

import java.util.ArrayList;
import java.util.List;

/** Display model for the toggle-sprint HUD and the portable panel. */
public final class SprintReadout {
    private SprintReadout() {}

    public static List<Row> rows(boolean toggleSneak, boolean showSneak, String sprintText, String sneakText) {
        List<Row> rows = new ArrayList<>(2);
        rows.add(new Row("Sprint", sprintText));
        // The Sneak row is added only when sneak is both toggled and shown, so the list always
        // holds one or two rows.
        if (toggleSneak && showSneak) rows.add(new Row("Sneak", sneakText));
        return rows;
    }

    public static final class Row {
        public final String state;
        public final String text;

        private Row(String state, String text) {
            this.state = state;
            this.text = text;
        }
    }
}
