/*
 * Turns an ordered list of tile keys into rectangles. The constructor splits the keys into two
 * bands and picks a column and row budget for each from the available size. It works out one page
 * count that covers both bands and clamps the requested page into it. grid then fills each band
 * for that page. Callers read the result from cells, pages and page.
 */
package neutron.core.features.senden;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// One minimal video-call layout: the Stage is the focus area at top
// (pinned tiles when someone is pinned, else the grid), and any
// non-pinned tiles collapse to a Strip at the bottom. Keys are opaque
// tile ids, so the host matches layout entries to tiles without knowing
// what fills them.
final class CallTileLayout {
    /**
     * One tile's rectangle in the layout's own coordinates, tagged with its key.
     */
    static final class Cell {
        final String key;
        final float x, y, w, h;
        Cell(String key, float x, float y, float w, float h) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Cells appear stage first, then strip, in the given key order within each band.
     */
    final List<Cell> cells = new ArrayList<>();
    final int pages;
    final int page;

    CallTileLayout(List<String> order, Set<String> pinned, int wantedPage, float width, float height) {
        List<String> stage = new ArrayList<>(), strip = new ArrayList<>();
        for (String key : order) if (pinned.contains(key)) stage.add(key); else strip.add(key);
        // With nobody pinned, every key moves to the stage and the strip stays empty, so the strip
        // gets no height.
        if (stage.isEmpty()) { stage.addAll(strip); strip.clear(); }
        // The strip takes a third of the height, capped at 74.
        float stripHeight = strip.isEmpty() ? 0 : Math.min(height / 3, 74);
        float stageHeight = height - stripHeight;
        // One stage column per 138 of width (1 to 3), one row per 92 of stage height (1 to 2), one
        // strip column per 84 (1 to 5). At 420 by 300 with a strip, the stage is 226 high, giving
        // 3 columns, 2 rows and 5 strip columns.
        int columns = Math.max(1, Math.min(3, (int) (width / 138)));
        int rows = Math.max(1, Math.min(2, (int) (stageHeight / 92)));
        int stripColumns = Math.max(1, Math.min(5, (int) (width / 84)));
        int stagePerPage = columns * rows;
        // Both bands share one page index, so the page count is whichever band needs more, and at
        // least 1 even with no keys.
        pages = Math.max(1, Math.max(
            (stage.size() + stagePerPage - 1) / stagePerPage,
            (strip.size() + stripColumns - 1) / stripColumns));
        page = Math.max(0, Math.min(wantedPage, pages - 1));
        grid(stage, stagePerPage, columns, page, width, stageHeight, 0);
        grid(strip, stripColumns, stripColumns, page, width, stripHeight, stageHeight);
    }

    private void grid(List<String> keys, int perPage, int maxColumns, int page,
                      float width, float height, float top) {
        if (keys.isEmpty() || width < 1 || height < 1) return;
        // A band with fewer pages than the other stays on its last page. With 7 keys, 5 per page
        // and page 2, start is min(2, 1) * 5 = 5, showing keys 5 and 6.
        int start = Math.min(page, (keys.size() - 1) / perPage) * perPage;
        int n = Math.min(keys.size() - start, perPage);
        float best = 0;
        int columns = 1;
        // Tries each column count and keeps the one giving the widest 16:9 tile that fits both
        // width and height. The strict comparison keeps fewer columns on a tie.
        for (int i = 1; i <= Math.min(maxColumns, n); i++) {
            int rows = (n + i - 1) / i;
            float size = Math.min(width / i, height / rows * 16f / 9);
            if (size > best) { best = size; columns = i; }
        }
        // Tiles are 4 narrower than their slot, leaving a 2-pixel gap on each side. Height follows
        // at 16:9.
        float w = Math.max(1, best - 4), h = w * 9f / 16;
        int rows = (n + columns - 1) / columns;
        for (int i = 0; i < n; i++) {
            int row = i / columns;
            // A shorter last row is centred on its own, using its actual count.
            int count = Math.min(columns, n - row * columns);
            cells.add(new Cell(keys.get(start + i),
                (width - count * best) / 2 + i % columns * best + 2,
                top + (height - rows * (h + 2)) / 2 + row * (h + 2), w, h));
        }
    }
}
