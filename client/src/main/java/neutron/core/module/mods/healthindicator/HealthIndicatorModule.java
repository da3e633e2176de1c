/*
 * Decides which actors get a health label and draws it, using settings for style, bar number,
 * targets, own-player hiding, tint, scale and absorption. For a named actor, draw formats a label
 * from the access's health sample and draws it with a per-actor animation. For an actor without a
 * nametag, drawUnnamed formats the label first, keeps it in a shared field and asks the access to
 * draw an empty label. Any draw call with an empty name made while that field is set draws the
 * kept label nine units lower. The field is cleared in a finally block, so it is set only during
 * drawUnnamed.
 */
package neutron.core.module.mods.healthindicator;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

/**
 * Draws reported health labels above players or mobs. Players without a configured nametag get an
 * empty label drawn so the health row can be shown on its own.
 */
public final class HealthIndicatorModule extends Module {
    private final ModeSetting style = (ModeSetting) register(new ModeSetting(
            "Display Style", neutron.core.render.health.HealthDisplay.STYLES, "Game Hearts"));
    private final ModeSetting barNumber = (ModeSetting) register(new ModeSetting(
            "Bar Number", neutron.core.render.health.HealthDisplay.NUMBERS, "None"));
    private final ModeSetting targets = (ModeSetting) register(new ModeSetting(
            "Show For", new String[]{"Players", "Players and Mobs"}, "Players"));
    private final BoolSetting hideOwn = (BoolSetting) register(new BoolSetting("Hide Own", true));
    private final BoolSetting tint = (BoolSetting) register(new BoolSetting("Color by Health", true));
    private final NumberSetting scale = (NumberSetting) register(new NumberSetting("Scale", 0.5, 2.0, 0.05, 1.0));
    private final BoolSetting absorption = (BoolSetting) register(new BoolSetting("Show Absorption", true));
    private final RenderAccess.HealthIndicator access;
    /**
     * Set only inside drawUnnamed; drawingUnnamed reports whether that is in progress.
     */
    private HealthIndicatorAccess.Label unnamed;
    private final neutron.core.render.health.HealthDisplay.Animations animations =
            new neutron.core.render.health.HealthDisplay.Animations();

    /**
     * Clearing here stops per-actor animation state from lasting past a disable.
     */
    protected void onDisable() { animations.clear(); }

    public HealthIndicatorModule(GameAccess game, RenderAccess.HealthIndicator access) {
        super(game, "Health Indicator",
                "Show reported health above players or mobs. Unknown health stays hidden.", Category.RENDER);
        this.access = access;
    }

    /**
     * Players pass unless Hide Own is on and the actor is the own player. Non-players pass only
     * when Show For is "Players and Mobs" and the access reports a mob.
     */
    private boolean accepts(Object actor) {
        return access.player(actor)
                ? (!hideOwn.isOn() || !access.names.isOwn(actor))
                : "Players and Mobs".equals(targets.get()) && access.mob(actor);
    }

    public void drawUnnamed(Object renderer, Object actor, double x, double y, double z,
                            boolean nametagConfigured) {
        if (!accepts(actor) || !access.visible(actor)) return;
        // A player continues only if it is the own player, has no configured nametag and can be
        // shown. Other players are skipped here. Non-players go on to the label step.
        if (access.player(actor) &&
                (nametagConfigured || !access.names.isOwn(actor) || !access.names.canShowOwn(actor))) return;
        // A null label means no health can be shown, so no empty label is drawn either.
        HealthIndicatorAccess.Label sample = label(actor); if (sample == null) return;
        unnamed = sample;
        // The finally block resets the field even when drawing throws, so later draw calls are not
        // treated as unnamed.
        try { access.drawEmptyLabel(renderer, actor, x, y, z); }
        finally { unnamed = null; }
    }

    public boolean drawingUnnamed() { return unnamed != null; }

    private HealthIndicatorAccess.Label label(Object actor) {
        TargetHudAccess.Target sample = access.sample(actor, null, null);
        // When Show Absorption is off, absorption is passed as 0, so the label shows only health
        // against maximum.
        return neutron.core.render.health.HealthDisplay.format(
                (String) style.get(), (String) barNumber.get(), sample.health, sample.maximum,
                absorption.isOn() ? sample.absorption : 0.0F, tint.isOn(), scale.getFloat());
    }

    public void draw(Object actor, String name, int y) {
        // An empty name while a label is kept means this call comes from the empty-label draw. It
        // skips the checks, which drawUnnamed already made.
        if (unnamed != null && name.isEmpty()) {
            access.draw(unnamed, y + 9, animations.forLabel(actor, unnamed));
            return;
        }
        // The name must be the actor's display name, so other text drawn for the same actor gets
        // no label.
        if (!accepts(actor) || !access.visible(actor) || !access.names.isDisplayName(actor, name)) return;

        HealthIndicatorAccess.Label label = label(actor);
        neutron.core.render.health.HealthDisplay.Animation animation =
                animations.forLabel(actor, label);
        if (label != null) access.draw(label, y, animation);
    }
}
