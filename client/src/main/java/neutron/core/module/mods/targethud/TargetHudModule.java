/*
 * Draws a HUD panel for the nearest player within a configurable range, showing the player's name
 * and health styled by the module's settings. Each frame, drawHud asks TargetHudAccess for the
 * nearest target and builds a TargetPanel from the current settings. It then paints that panel
 * between placement.begin and placement.end. When no target is found, the per-actor animation
 * state is dropped. The placement preview builds the same panel from TargetPanel.EXAMPLE, so both
 * paths share the same layout and paint code.
 */
package neutron.core.module.mods.targethud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.health.HealthDisplay;
import neutron.core.render.health.TargetBarStyle;
import neutron.core.render.health.TargetPanel;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

public final class TargetHudModule extends HudElement {
    private final HudFormat format = new HudFormat(this, "", "{label}{value}");
    /**
     * Search distance handed straight to access.nearest on every frame; the bounds appear to be 1
     * to 64 in steps of 0.5, with a default of 10.
     */
    private final NumberSetting range = register(new NumberSetting("Range", 1.0, 64.0, 0.5, 10.0));
    private final BoolSetting teammates = register(new BoolSetting("Show Teammates", true));
    private final ModeSetting displayStyle = register(new ModeSetting("Display Style", HealthDisplay.STYLES, "Game Hearts"));
    private final ModeSetting barNumber = register(new ModeSetting("Bar Number", HealthDisplay.NUMBERS, "None"));
    private final BoolSetting tint = register(new BoolSetting("Color by Health", true));
    private final BoolSetting absorption = register(new BoolSetting("Show Absorption", true));
    private final ModeSetting barColorSource = register(TargetBarStyle.source());
    private final ColorSetting barColor = register(TargetBarStyle.customColor());
    private final TargetHudAccess access;

    /**
     * Keeps animation state per target actor, looked up through forLabel. It is emptied on disable
     * and whenever no target is found, so a target that comes back starts a fresh animation.
     */
    private final HealthDisplay.Animations animations = new HealthDisplay.Animations();

    public TargetHudModule(GameAccess game, TargetHudAccess access) {
        super(game, "Target HUD", "Show the nearest visible player's face, name and reported health.", Category.HUD,
                2.0f, 12.0f, HudLayout.Anchor.TOP_LEFT, 16.0f, 72.0f, -1, HudStyle.Panel.STANDARD, 8, 5);
        this.access = access;
    }

    @Override
    protected void onDisable() {
        // Discards all stored animations so that re-enabling the module never resumes stale state.
        animations.clear();
    }

    @Override
    protected void drawHud(Renderer renderer, int width, int height, float partial) {
        TargetHudAccess.Target target = access.nearest(range.getDouble(), teammates.isOn());
        // With no target, nothing is drawn at all, not even the background plate.
        if (target == null) {
            animations.clear();
            return;
        }
        TargetPanel panel = panel(renderer, target);
        float w = panel.width();
        float h = panel.height();
        // The panel is measured before begin, because placement needs its size to position it. The
        // finally block keeps begin and end paired even if painting throws.
        placement.begin(width, height, w, h);
        try {
            paint(renderer, panel, w, h);
        } finally {
            placement.end();
        }
    }

    @Override
    public HudPreview example(Renderer renderer, HudPlacement part) {
        TargetPanel panel = panel(renderer, TargetPanel.EXAMPLE);
        float w = panel.width(), h = panel.height();
        // Painting is deferred into the returned preview; the panel and its size are captured at
        // the moment the preview is built.
        return new HudPreview(w, h, () -> paint(renderer, panel, w, h));
    }

    private void paint(Renderer renderer, TargetPanel panel, float w, float h) {
        // The plate is drawn before the panel so the panel's content lands on top of it.
        plate(renderer, w, h);
        panel.draw(w, h, style.centerHorizontal(), style.centerVertical());
    }

    // Both the real HUD and the placement preview paint this one TargetPanel; the only
    // difference is the Target handed in (the live read vs TargetPanel.EXAMPLE).
    private TargetPanel panel(Renderer renderer, TargetHudAccess.Target target) {
        // When Show Absorption is off, absorption is passed as zero, so the label reflects plain
        // health only; the resulting label may be null.
        HealthIndicatorAccess.Label label = HealthDisplay.format(displayStyle.get(), barNumber.get(),
                target.health, target.maximum, absorption.isOn() ? target.absorption : 0.0f, tint.isOn(),
                1.0f);
        HudFont font = style.font(renderer, renderer.caption);
        HudFormat.Line title = format.row("", target.name, "name", target.name);
        // A null label contributes 0 as the health color when resolving the bar fill.
        int fill = TargetBarStyle.resolve(barColorSource.get(), label == null ? 0 : label.color,
                barColor.get(), renderer.theme.accent());
        // The preview (TargetPanel.EXAMPLE) gets a fresh animation each time; only a real target
        // keeps its animation state.
        HealthDisplay.Animation animation = target == TargetPanel.EXAMPLE ? new HealthDisplay.Animation()
                : animations.forLabel(target.actor, label);
        // Each inner offset is the style padding plus the border inset, taken per axis.
        return new TargetPanel(new MenuCanvas(renderer), access, target, label, fill, animation,
                style.padX() + style.borderInset(), style.padY() + style.borderInset(),
                title.width(font), font.drawHeight) {
            // These overrides route measuring and drawing through the module's own font, format
            // and style, so the panel's text matches the rest of the HUD.
            @Override public float width(String text) { return font.width(text); }
            @Override public void title(float x, float y) { TargetHudModule.this.format.draw(renderer, font, title, x, y, TargetHudModule.this.color()); }
            @Override public void text(String text, float x, float y, int color) { TargetHudModule.this.label(renderer, font, text, x, y, color); }
            @Override public void centeredReading(String text, float x, float y, int color) {
                TargetHudModule.this.style.centeredNumber(font, text, x, y, color);
            }
        };
    }

}
