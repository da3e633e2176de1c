/*
 * Draws one captured boss bar in a HUD panel. The caller must run captureBossbar before drawHud,
 * which uses the status once and then clears it. The panel is as wide as the box setting allows,
 * capped to the scaled screen width. Its height grows with a name line, a 2px gap, and a 5px bar,
 * each left out when hidden. The bar's fill and its dark track both take the opacity setting as
 * their alpha.
 */
package neutron.core.module.mods.bossbar;

import neutron.core.features.bossbar.BossbarText;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * Draws the captured boss bar as a HUD element: an optional boss name line
 * above an optional colored fill bar, with the panel sized to its content.
 */
public final class BossbarModule extends HudElement {

    private static final int BAR_HEIGHT = 5;
    /** The untouched portion of the bar: a flat dark track. */
    private static final int TRACK_COLOR = 0xFF271D31;
    private final BoolSetting hideBar = (BoolSetting) register(new BoolSetting("Hide Bar", false));
    private final BoolSetting hideName = (BoolSetting) register(new BoolSetting("Hide Boss Name", false));
    private final ColorSetting barColor = (ColorSetting) register(new ColorSetting("Bar Color", 0xCD56DA));
    private final NumberSetting barOpacity = (NumberSetting) register(
            new NumberSetting("Bar Opacity", 0.0, 100.0, 1.0, 100.0));
    private final HudFormat format =
            new HudFormat(this, style, "", "{label}{value}", "Boss name supports {label}, {value}, {name} and {percent} (0-100).");

    private final RenderAccess.Bossbar access;

    /** The status captured this frame, parked between {@link #captureBossbar} and {@link #drawHud}. */
    private RenderAccess.BossbarStatus pending;

    public BossbarModule(final GameAccess game, final RenderAccess.Bossbar access) {
        super(game, "Bossbar", "Moves and customizes the boss health bar.",
                Category.HUD, 50f, 0f, HudLayout.Anchor.TOP, 0f, 8f, -1,
                HudStyle.Panel.STANDARD, 0, 0, true, false);
        this.access = access;
    }

    /**
     * Captures the current boss bar for the next draw; returns whether one
     * is present.
     */
    public boolean captureBossbar() {
        // Cleared first, so a capture that throws leaves no stale status behind for the next draw.
        this.pending = null;
        this.pending = this.access.capture();
        return this.pending != null;
    }

    @Override
    protected void onDisable() {
        this.pending = null;
    }

    @Override
    protected void drawHud(final Renderer r, final int screenWidth, final int screenHeight, final float partialTicks) {
        final RenderAccess.BossbarStatus boss = this.pending;
        // The status is used up here, so a frame drawn without a fresh capture draws nothing.
        this.pending = null;
        if (boss == null) return;

        final HudFont font = this.style.font(r, r.caption);
        final float scale = this.placement.scale().getFloat();
        // Works in the element's scaled units: at scale 2 on a 400px screen, the box can be at
        // most 200 wide.
        final float localWidth = Math.min(this.boxWidth.getFloat(), screenWidth / scale);
        final int maxWidth = Math.max(0, (int) (localWidth - 2f * this.style.padX()));

        // The 0–100 setting becomes an alpha factor in 0–1; at zero the bar counts as hidden, so
        // only the name can still show.
        final float percentage = this.barOpacity.getFloat() / 100f;
        final int barWidth = this.hideBar.isOn() || percentage <= 0f ? 0 : maxWidth;

        HudFormat.Line name = null;
        if (!this.hideName.isOn()) {
            final String boss_name = BossbarText.visibleName(boss.name);
            // The {percent} value is the clamped health rounded to 0–100, for example health 0.456
            // gives "46".
            final String percentage_string = Integer.toString(BossbarText.fillWidth(boss.health, 100));
            // Trimmed with an ellipsis to 2px less than the inner width.
            name = this.format.row("", boss_name,
                    new String[]{"name", boss_name, "percent", percentage_string}).ellipsis(font, maxWidth - 2);
        }
        // A name that formats to empty text takes no height, just as a hidden name does.
        final float nameHeight = name == null || name.text().isEmpty() ? 0f : font.drawHeight + 1f;

        // Returns before beginMeasured when both parts are hidden, so no empty panel is drawn or
        // measured.
        if (barWidth == 0 && nameHeight == 0f) return;

        final float boss_name_width = nameHeight == 0f ? 0f : name.width(font);
        // The 2px gap between name and bar is added only when both are shown.
        final float barHeight = nameHeight + (nameHeight > 0f && barWidth > 0 ? 2f : 0f);
        // For example, with padY 3 and a font height of 9, the name takes 10 and the gap 2, so the
        // height is 6 + 12 + 5 = 23.
        final float localHeight = 2f * this.style.padY() + barHeight + (barWidth > 0 ? BAR_HEIGHT : 0);

        // Every call here is paired with placement.end in the finally block, so a failure while
        // drawing still closes the measured region.
        this.placement.beginMeasured(screenWidth, screenHeight, localWidth, localHeight);
        try {
            plate(r, localWidth, localHeight);
            if (nameHeight > 0f) {
                this.format.draw(r, font, name, (localWidth - boss_name_width) / 2f, this.style.padY(), color());
            }
            if (barWidth > 0) {
                final float barTop = nameHeight + (nameHeight > 0f && barWidth > 0 ? 2f : 0f);
                final float barX = (localWidth - barWidth) / 2f;
                // The fill is the clamped health times the bar width, so health 0.3 on a 100px bar
                // fills 30px and leaves 70px of track.
                final int fill = fillWidth(boss.health, barWidth);
                if (fill > 0) {
                    r.rect(barX, this.style.padY() + barTop, fill, BAR_HEIGHT,
                            Theme.alpha(this.barColor.get(), percentage));
                }
                if (fill < barWidth) {
                    r.rect(barX + fill, this.style.padY() + barTop, barWidth - fill, BAR_HEIGHT,
                            Theme.alpha(TRACK_COLOR, percentage));
                }
            }
        } finally {
            this.placement.end();
        }
    }

    /**
     * Package-private pass-throughs to BossbarText.
     */
    static String visibleName(final String name) {
        return BossbarText.visibleName(name);
    }

    static int fillWidth(final float health, final int width) {
        return BossbarText.fillWidth(health, width);
    }

}
