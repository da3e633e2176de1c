/*
 * Computes box positions and sizes for four keys and two mouse buttons from one width and one text
 * height; callers build it per frame, then query x, y, itemWidth and itemHeight with the same
 * index, 0 to 5, in the order W A S D LMB RMB.
 */
package neutron.core.features.keystrokes;

/**
 * Pure box geometry for the keystroke grid: a 3x2 key block with an optional mouse
 * row beneath it. All coordinates are canvas-local pixels (x right, y down) — the
 * caller doesn't anchor here, it just draws each returned box relative to {@link #width}
 * x {@link #height}.
 */
public final class KeystrokesLayout {

    private static final int GAP = 3;

    public final float width;
    public final float height;
    public final float keyWidth;
    public final float keyHeight;
    public final float mouseHeight;

    public final int mouseLeftWidth;
    public final float step;
    public final float row;

    public KeystrokesLayout(float width, float keyHeight, boolean showMouse) {
        this.width = width;
        this.mouseHeight = keyHeight;
        // Three keys and two gaps fill the width: width 100 gives keyWidth 31.33 and step 34.33.
        this.keyWidth = (width - 2 * GAP) / 3.0f;
        this.keyHeight = keyHeight + 8.0f; // a little taller than one line
        this.step = keyWidth + GAP;
        this.row = this.keyHeight + GAP;
        // Two key rows minus the trailing gap, plus a gap and a mouse row when shown: text height
        // 12 gives keyHeight 20, row 23 and height 58.
        this.height = 2 * row - GAP + (showMouse ? GAP + keyHeight : 0.0f);
        // Width is truncated to int first, so an odd pixel goes to the right button: width 100
        // gives LMB 48 wide and RMB 49 wide at x 51.
        this.mouseLeftWidth = ((int) width - GAP) / 2;
    }

    /** W/A/S/D then LMB/RMB — matches {@link #y} / {@link #itemWidth} / {@link #itemHeight} indices. */
    public float x(int index) {
        if (index == 0) return step;                      // W sits over S
        if (index <= 3) return (index - 1) * step;        // A S D left to right
        return index == 4 ? 0 : mouseLeftWidth + GAP;     // LMB / RMB
    }

    public float y(int index) {
        if (index == 0) return 0;                         // W: top row, centred
        if (index <= 3) return row;                       // A S D: middle row
        return 2 * row;
    }

    public float itemWidth(int index) {
        if (index < 4) return keyWidth;
        return index == 4 ? mouseLeftWidth : width - mouseLeftWidth - GAP;
    }

    public float itemHeight(int index) {
        return index < 4 ? keyHeight : mouseHeight;
    }
}
