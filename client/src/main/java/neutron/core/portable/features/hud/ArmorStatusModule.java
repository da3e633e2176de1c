/*
 * Draws the equipped armour slots as a HUD box, with labels, durability text and, in the vertical
 * layout, durability bars. Settings are looked up by name on every frame. draw counts the slots to
 * show and computes the box size, then hands placement.draw a callback that paints the plate and
 * each cell. cellLine builds a cell's text through ArmorText.row and ellipsizes it unless the
 * default template is in use.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.ArmorText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.state.ItemState;

public final class ArmorStatusModule extends HudModule
{
    private static final float BAR_HEIGHT = 2.0f, BAR_GAP = 2.0f, ROW_GAP = 2.0f, CELL_GAP = 10.0f;
    private final HudFormat display = new HudFormat(this, "", "{label}{gap}{value}");

    public ArmorStatusModule(GameAccess game)
    {
        super(game, "Armor Status", "Top Left", 24, 300, 4, 44);
    }

    @Override void draw(Canvas canvas, Frame frame)
    {
        ItemState[] slots = game.armor();
        if (slots.length < ArmorText.SLOT_COUNT) return;
        HudFont font = font(canvas, UiFont.VALUE);
        // Any Layout value other than exactly "Horizontal" gives the vertical layout.
        boolean horizontal = "Horizontal".equals(settings().get("Layout"));
        boolean showEmpty = flag("Show Empty", false);
        int count = 0;
        for (int i = 0; i < ArmorText.SLOT_COUNT; i++) if (slots[i] != null || showEmpty) count++;
        if (count == 0) return;
        float localWidth = valueBoxWidth(), innerWidth = Math.max(0.0f, localWidth - 2.0f * padX());
        // Capping each gap at innerWidth/(2*count) keeps the total of all gaps under half the
        // inner width. Example: innerWidth 40 and count 3 give gaps of about 6.67 and cells of
        // about 8.89.
        float gap = horizontal && count > 1 ? Math.min(CELL_GAP, innerWidth / (2 * count)) : 0.0f;
        float textWidth = horizontal ? (innerWidth - (count - 1) * gap) / count : innerWidth;
        float rowHeight = font.drawHeight + (!horizontal && flag("Bars", true) ? BAR_HEIGHT + 2.0f : 0.0f);
        // The horizontal layout is always one row tall, while the vertical layout stacks count
        // rows with ROW_GAP between them.
        float localHeight = 2.0f * padY() + (horizontal ? rowHeight : count * rowHeight + (count - 1) * ROW_GAP);
        if (localWidth <= 0.0f || localHeight <= 0.0f) return;
        // The callback captures localWidth, localHeight and the cell sizes computed above, so
        // nothing is re-measured while drawing.
        placement.draw(canvas, frame, localWidth, localHeight, () ->
        {
            plate(canvas, localWidth, localHeight);
            float x = padX(), y = padY();
            for (int i = 0; i < ArmorText.SLOT_COUNT; i++)
            {
                if (slots[i] == null && !showEmpty) continue;
                ItemState slot = slots[i];
                int colour = slot == null ? dimColor() : damageColor(1.0f - slot.fraction());
                if (textWidth > 0.0f)
                {
                    HudFormat.Line line = cellLine(i, slot, font, textWidth);
                    float lineWidth = line.width(font);
                    // Overflowing default-template lines shrink to fit the cell, while custom
                    // templates keep the font size because cellLine has already ellipsized them.
                    HudFont fitted = display.usesDefaultTemplate() && lineWidth > textWidth
                        ? font.scaled(textWidth / lineWidth) : font;
                    float textY = y + (font.drawHeight - fitted.drawHeight) / 2.0f;
                    display.draw(canvas, fitted, line, x, textY, colour);
                }
                if (horizontal) x += textWidth + gap;
                else
                {
                    // Bars are drawn only for occupied slots with a positive maxDamage and a cell
                    // that has width.
                    if (flag("Bars", true) && slot != null && slot.maxDamage > 0 && textWidth > 0.0f)
                    {
                        float barY = y + font.drawHeight + BAR_GAP;
                        canvas.rounded(x, barY, textWidth, BAR_HEIGHT, 1.0f, 0x24FFFFFF);
                        // The one-unit minimum keeps some fill visible even when fraction is near
                        // zero.
                        canvas.rounded(x, barY, Math.max(1.0f, textWidth * slot.fraction()), BAR_HEIGHT, 1.0f, colour);
                    }
                    y += rowHeight + ROW_GAP;
                }
            }
        });
    }

    private HudFormat.Line cellLine(int index, ItemState slot, HudFont font, float width)
    {
        // Empty slots show "--" in place of a durability value.
        String durability = slot == null ? "--" : ArmorText.durability(slot.remaining(), slot.maxDamage);
        HudFormat.Line line = ArmorText.row(display, index, slot == null ? "" : slot.name, durability,
            flag("Names", true), slot == null || flag("Durability", true), width, row -> row.width(font));
        return display.usesDefaultTemplate() ? line : line.ellipsis(font, width);
    }
}
