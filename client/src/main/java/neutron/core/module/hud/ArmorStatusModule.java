/*
 * Draws a HUD box listing the armour slots from game.armor(), each with an optional label and
 * durability value, stacked vertically with optional durability bars or laid out side by side.
 * drawHud counts the slots to show, sizes the box from boxWidth, padding and font height, then
 * draws the plate and each cell between placement.begin and placement.end. cellLine builds each
 * cell's text through ArmorText.row from the display template and the Names and Durability
 * settings. Text that overflows its cell is scaled down under the default template and ellipsized
 * under a custom one.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.ItemState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.ui.hud.ArmorText;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Equipped armour and how worn each piece is. */
public final class ArmorStatusModule extends HudElement
{
    /**
     * BAR_HEIGHT and BAR_GAP shape the bars under vertical rows, ROW_GAP separates vertical rows,
     * and CELL_GAP caps the spacing between horizontal cells.
     */
    private static final float BAR_HEIGHT = 2.0f, BAR_GAP = 2.0f, ROW_GAP = 2.0f;
    private static final float CELL_GAP = 10.0f;
    private final HudFormat display = new HudFormat(this, style, "", "{label}{gap}{value}",
        "Each slot: {label} slot label, {value} visible durability, {slot} {item} {durability} {gap}");
    private final BoolSetting names = register(new BoolSetting("Names", true));
    private final BoolSetting values = register(new BoolSetting("Durability", true));
    private final BoolSetting bars = register(new BoolSetting("Bars", true));
    private final BoolSetting empty = register(new BoolSetting("Show Empty", false));
    private final ModeSetting layout = register(new ModeSetting("Layout", new String[]
    {
        "Vertical", "Horizontal"
    }, "Vertical"));

    public ArmorStatusModule(GameAccess game)
    {
        super(game, "Armor Status", "Durability of your armour slots.", Category.HUD,
            4.0f, 44.0f, HudLayout.Anchor.TOP_LEFT, 24.0f, 300.0f, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks)
    {
        ItemState[] slots = game.armor();
        // Returning when fewer than SLOT_COUNT entries arrive lets both loops below index every
        // slot without going out of bounds.
        if (slots.length < ArmorText.SLOT_COUNT) return;

        HudFont font = style.font(renderer, renderer.value);
        boolean horizontal = layout.get().startsWith("Horizontal");
        boolean showEmpty = empty.isOn();

        int count = 0;
        // With Show Empty on, every slot counts, so the box keeps the same size as armour is put
        // on or taken off.
        for (int i = 0; i < ArmorText.SLOT_COUNT; i++) if (slots[i] != null || showEmpty) count++;
        if (count == 0) return;

        float localWidth = boxWidth.getFloat();
        float innerWidth = Math.max(0.0f, localWidth - 2.0f * style.padX());
        // Example: innerWidth 100 and count 4 give a gap of min(10, 100/8 = 12.5) = 10 and a
        // textWidth of (100 - 3*10)/4 = 17.5. A single cell gets no gap and the whole inner width.
        float gap = horizontal && count > 1 ? Math.min(CELL_GAP, innerWidth / (2 * count)) : 0.0f;
        float textWidth = horizontal ? (innerWidth - (count - 1) * gap) / count : innerWidth;
        // Only vertical rows draw bars, so only they reserve the bar and its spacing. Example:
        // drawHeight 9 with bars on gives rowHeight 13, and four vertical rows need 4*13 + 3*2 =
        // 58 plus twice padY.
        float rowHeight = font.drawHeight + (!horizontal && bars.isOn() ? BAR_HEIGHT + 2.0f : 0.0f);
        float localHeight = 2.0f * style.padY() + (horizontal ? rowHeight
            : count * rowHeight + (count - 1) * ROW_GAP);
        if (localWidth <= 0.0f || localHeight <= 0.0f) return;

        placement.begin(screenWidth, screenHeight, localWidth, localHeight);
        // The finally block keeps placement.end paired with begin even when a draw call throws.
        try
        {
            plate(renderer, localWidth, localHeight);

            float x = style.padX();
            float y = style.padY();
            for (int i = 0; i < ArmorText.SLOT_COUNT; i++)
            {
                if (slots[i] == null && !showEmpty) continue;
                ItemState slot = slots[i];
                int colour = slot == null ? dimColor() : damageColor(1.0f - slot.fraction());
                if (textWidth > 0.0f)
                {
                    HudFormat.Line line = cellLine(i, slot, font, textWidth);
                    float lineWidth = line.width(font);
                    // Scaling by textWidth/lineWidth makes an overflowing default-template line
                    // exactly fill its cell. Custom templates were already ellipsized in cellLine
                    // and keep full size.
                    HudFont fitted = display.usesDefaultTemplate() && lineWidth > textWidth
                        ? font.scaled(textWidth / lineWidth) : font;
                    // Centres the possibly smaller text vertically within the row height of the
                    // unscaled font.
                    float textY = y + (font.drawHeight - fitted.drawHeight) / 2.0f;
                    display.draw(renderer, fitted, line, x, textY, colour);
                }

                if (horizontal)
                {
                    x += textWidth + gap;
                }
                else
                {
                    // Bars are skipped for empty slots, for items whose maxDamage is not positive,
                    // and when there is no width to draw into.
                    if (bars.isOn() && slot != null && slot.maxDamage > 0 && textWidth > 0.0f)
                    {
                        float barY = y + font.drawHeight + BAR_GAP;
                        renderer.rounded(x, barY, textWidth, BAR_HEIGHT, 1.0f, 0x24FFFFFF);
                        // The fill is at least one unit wide, so an item near zero fraction still
                        // shows a sliver of its colour over the faint track.
                        renderer.rounded(x, barY, Math.max(1.0f, textWidth * slot.fraction()),
                            BAR_HEIGHT, 1.0f, colour);
                    }
                    y += rowHeight + ROW_GAP;
                }
            }
        }
        finally
        {
            placement.end();
        }
    }

    private HudFormat.Line cellLine(int index, ItemState slot, HudFont font, float width)
    {
        String durability = slot == null ? "--" : ArmorText.durability(slot.remaining(), slot.maxDamage);
        HudFormat.Line line = ArmorText.row(display, index, slot == null ? "" : slot.name, durability,
            names.isOn(), slot == null || values.isOn(), width, row -> row.width(font));
        return display.usesDefaultTemplate() ? line : line.ellipsis(font, width);
    }
}
