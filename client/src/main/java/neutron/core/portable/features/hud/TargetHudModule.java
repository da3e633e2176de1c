/*
 * Builds the same target health panel for the portable HUD layer, reading every setting by name
 * with an inline default rather than through registered setting fields. On each draw it asks
 * TargetHudAccess for the nearest target. If there is none, it clears the per-actor animations and
 * returns. Otherwise it builds a TargetPanel and passes its painting to placement.drawBox as a
 * callback. The preview builds the panel from TargetPanel.EXAMPLE with a fresh animation, so
 * previewing never touches a live target's animation state.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.render.health.HealthDisplay;
import neutron.core.render.health.TargetBarStyle;
import neutron.core.render.health.TargetPanel;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

final class TargetHudModule extends HudModule {
    private final HudFormat format = new HudFormat(this, "", "{label}{value}");
    private final TargetHudAccess access;
    private final HealthDisplay.Animations animations = new HealthDisplay.Animations();

    TargetHudModule(GameAccess game, TargetHudAccess access) {
        super(game, "Target HUD", null, HudLayout.Anchor.TOP_LEFT, 16, 72, TargetHudAccess.class);
        this.access = access;
    }

    @Override public void disable() {
        animations.clear();
    }

    @Override void draw(Canvas canvas, Frame frame) {
        // Range and Show Teammates are read on every frame, so changes take effect immediately;
        // the range bounds appear to be 1 to 64 in steps of 0.5, with a default of 10.
        TargetHudAccess.Target target = access.nearest(number("Range", 1.0, 64.0, 0.5, 10.0),
                flag("Show Teammates", true));
        if (target == null) {
            animations.clear();
            return;
        }
        TargetPanel panel = panel(canvas, target);
        float w = panel.width();
        float h = panel.height();
        // Unlike the begin/end pairing, drawBox receives the paint step as a callback and wraps
        // positioning around it itself.
        placement.drawBox(canvas, frame, w, h, () -> paint(canvas, panel, w, h));
    }

    @Override HudPreview example(Canvas canvas, String part) {
        TargetPanel panel = panel(canvas, TargetPanel.EXAMPLE);
        float w = panel.width(), h = panel.height();
        return new HudPreview(w, h, () -> paint(canvas, panel, w, h));
    }

    private void paint(Canvas canvas, TargetPanel panel, float w, float h) {
        plate(canvas, w, h);
        panel.draw(w, h, centerHorizontal(), centerVertical());
    }

    private TargetPanel panel(Canvas canvas, TargetHudAccess.Target target) {
        HealthIndicatorAccess.Label label = HealthDisplay.format(string("Display Style", "Game Hearts", 32),
                string("Bar Number", "None", 32), target.health, target.maximum,
                flag("Show Absorption", true) ? target.absorption : 0.0f, flag("Color by Health", true), 1.0f);
        HudFont font = font(canvas, UiFont.CAPTION);
        HudFormat.Line title = format.row("", target.name, "name", target.name);
        // Bar Color Source defaults to "Health Color", and the custom Bar Color default is given
        // as a packed int.
        String source = string("Bar Color Source", "Health Color", 32);
        int fill = TargetBarStyle.resolve(source, label == null ? 0 : label.color,
                color("Bar Color", -11150609), accent());
        // Only a real target reuses its animation; the example always gets a new one.
        HealthDisplay.Animation animation = target == TargetPanel.EXAMPLE ? new HealthDisplay.Animation()
                : animations.forLabel(target.actor, label);
        // The canvas is passed to the panel as is, together with the padding-plus-inset offsets.
        return new TargetPanel(canvas, access, target, label, fill, animation,
                padX() + borderInset(), padY() + borderInset(), title.width(font), font.drawHeight) {
            @Override public float width(String text) { return font.width(text); }
            @Override public void title(float x, float y) { TargetHudModule.this.format.draw(canvas, font, title, x, y, TargetHudModule.this.color()); }
            @Override public void text(String text, float x, float y, int color) { TargetHudModule.this.label(canvas, font, text, x, y, color); }
            @Override public void centeredReading(String text, float x, float y, int color) { TargetHudModule.this.centeredNumber(canvas, font, text, x, y, color); }
        };
    }

}
