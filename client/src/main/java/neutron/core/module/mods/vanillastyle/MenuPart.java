/*
 * The menu parts the vanilla menu style paints, numbered as the MENU_* hooks pass them to
 * Bridge.styleMenu and as MenuStyleModule and MenuPaint read them: 0 button surface, 1 button
 * label, 2 slider knob, 3 world backdrop, 4 dirt backdrop, 5 list background, 6 list strip, 7 text
 * field. Parts 0 to 2 arrive as x, y, width and height; parts 3 to 7 as left, top, right and
 * bottom edges. All of them are in GUI units, which MenuPaint turns into pixels here.
 */
package neutron.core.module.mods.vanillastyle;

/** GUI-unit to pixel conversion for the painted menu parts. */
final class MenuPart {
    private MenuPart() {
    }

    /**
     * One GUI unit covers scale pixels, so 10 units at GUI scale 3 are 30 pixels; edges converted
     * this way stay on whole pixels, which keeps part borders sharp.
     */
    static int pixels(int units, int scale) {
        return units * scale;
    }
}
