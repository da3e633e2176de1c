/*
 * Turns local melee hits into a small HUD card about the last entity struck. recordAttack stores
 * the hit in a LastMeleeTarget, and both onTick and drawHud go through currentTarget, which drops
 * the record on timeout, on a world or player change, or once the target is no longer loaded.
 * drawHud then formats name, health, distance, hit age and armor into shared strings, sizes the
 * box from the rows it kept, and draws the title, health bar and detail rows between
 * placement.begin and placement.end.
 */
package neutron.core.module.mods.pvpinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import neutron.core.features.pvpinfo.LastMeleeTarget;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** Shows the entity your local melee attack most recently hit. */
public final class PvpInfoModule extends HudElement {
    /** Matches section-sign formatting codes. */
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00A7[0-9a-fk-or]");
    /**
     * Converts between System.nanoTime deltas and seconds, both for the timeout setting and for
     * the shown hit age.
     */
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;
    private static final float BAR_HEIGHT = 4f;
    /** Full-health end of the health bar colour. */
    private static final int HEALTH_GREEN = 0xFF61CC83;

    private final RenderAccess.PvpInfo access;
    /**
     * The only state that outlives a frame; recordAttack writes it, while currentTarget and
     * onDisable clear it.
     */
    private final LastMeleeTarget last = new LastMeleeTarget();
    /**
     * Read in seconds on every tick and frame, so a changed timeout applies at once to a hit that
     * is already recorded.
     */
    private final NumberSetting timeout = register(new NumberSetting("Timeout (s)", 0.5, 30.0, 0.5, 5.0));
    private final BoolSetting showHealth = register(new BoolSetting("Show Health", true));
    private final BoolSetting showArmor = register(new BoolSetting("Show Armor", true));
    private final BoolSetting showDistance = register(new BoolSetting("Show Distance", true));
    private final BoolSetting showHitTime = register(new BoolSetting("Show Hit Time", true));
    /**
     * Every row is rendered through this template, and the help text lists the placeholders that
     * TargetText.row fills in.
     */
    private final HudFormat format = new HudFormat(this, style, "", "{label}{value}", "All rows: {label}, {value}, "
            + "{name}, {health}, {maxHealth}, {distance}, {seconds}. Armor rows: {armor}.");

    public PvpInfoModule(GameAccess game, RenderAccess.PvpInfo access) {
        super(game, "PvP Info", "Shows the last living target of your melee attack.", Category.HUD,
                75f, 50f, HudLayout.Anchor.RIGHT, -24f, 0f, -1);
        this.access = access;
    }

    public void recordAttack(Object attacker, Object target) {
        // Only hits made by the current local player count; a null attacker or any other entity
        // leaves the record untouched.
        if (attacker == null || attacker != access.player()) return;
        Object world = access.world();
        // Hitting yourself, or a target that isLoadedTarget rejects for the current world, clears
        // the previous hit instead of keeping it.
        if (target != attacker && access.isLoadedTarget(world, target)) {
            last.record(world, attacker, target, System.nanoTime());
        } else last.clear();
    }

    /**
     * Called only for its side effect, so a timed-out or unloaded target is forgotten even while
     * the HUD is not drawn.
     */
    @Override public void onTick() { currentTarget(access.player(), System.nanoTime()); }

    @Override protected void onDisable() { last.clear(); }

    private Object currentTarget(Object player, long now) {
        Object world = access.world();
        // The timeout setting becomes nanoseconds here; for example 5.0 s becomes 5_000_000_000
        // ns, and a hit older than that is cleared inside current.
        Object target = last.current(world, player, now, (long) (timeout.getDouble() * NANOS_PER_SECOND));
        // Even a recent hit is dropped once the target stops being loaded in the world, so no
        // entity reference is kept after that.
        if (target != null && !access.isLoadedTarget(world, target)) {
            last.clear();
            return null;
        }
        return target;
    }

    @Override protected void drawHud(Renderer r, int sw, int sh, float partialTicks) {
        HudFont title = style.font(r, r.semibold);
        long now = System.nanoTime();
        Object player = access.player();
        Object target = currentTarget(player, now);
        // An invisible target is kept in the record but not drawn, so the card can reappear before
        // the timeout runs out.
        if (target == null || !access.isVisible(player, target)) return;

        // Removes section-sign colour and style codes so that they do not show up in the title or
        // count towards the ellipsis width.
        String name = FORMATTING.matcher(access.name(target)).replaceAll("");
        boolean showsHealth = showHealth.isOn();
        float health = showsHealth ? access.health(target) : Float.NaN;
        float maxHealth = showsHealth ? access.maxHealth(target) : Float.NaN;
        // When Show Health is off, both values are NaN, so hasHealth is false and neither the
        // health row nor the bar is built; a zero or non-finite max is skipped the same way.
        boolean hasHealth = Float.isFinite(health) && Float.isFinite(maxHealth) && maxHealth > 0f;
        TargetText text = new TargetText(name);
        if (hasHealth) {
            text.health = String.format(java.util.Locale.ROOT, "%.1f", health);
            text.maxHealth = String.format(java.util.Locale.ROOT, "%.1f", maxHealth);
        }
        if (showDistance.isOn()) {
            float distance = access.distance(player, target);
            if (Float.isFinite(distance))
                text.distance = String.format(java.util.Locale.ROOT, "%.1f", distance);
        }
        if (showHitTime.isOn())
            text.seconds = String.format(java.util.Locale.ROOT, "%.1f", last.age(now) / NANOS_PER_SECOND);

        HudFormat.Line titleLine = text.row("", name, "");
        HudFormat.Line healthLine = hasHealth ? text.row("", text.health + " / " + text.maxHealth + " HP", "") : null;
        List<HudFormat.Line> detail = new ArrayList<>(6);
        // Fields left at "" by a disabled setting or a non-finite distance produce no row, which
        // keeps the height calculation below in line with what is drawn.
        if (!text.distance.isEmpty()) detail.add(text.row("", text.distance + " blocks", ""));
        if (!text.seconds.isEmpty()) detail.add(text.row("Last hit ", text.seconds + " s ago", ""));
        if (showArmor.isOn() && access.rendersArmor(target)) {
            int beforeArmor = detail.size();
            // Walks the slots from 3 down to 0 and adds one row for each slot whose armorName is
            // not null.
            for (int slot = 3; slot >= 0; slot--) {
                String labelText = access.armorName(target, slot);
                if (labelText != null) detail.add(text.row("", labelText, labelText));
            }
            // If no slot produced a row, one "No armor" line is added so that the section never
            // disappears silently.
            if (detail.size() == beforeArmor) detail.add(text.row("", "No armor", "No armor"));
        }

        HudFont body = style.font(r, r.caption);
        float width = boxWidth.getFloat();
        float innerWidth = Math.max(0f, width - 2f * style.padX());
        float rowHeight = body.drawHeight + 2f;
        // Example: padY 3, a title of 10, two detail rows and health shown, with rowHeight 8,
        // gives 6 + 10 + 16 + (8 + 4 + 2) = 46.
        float height = 2f * style.padY() + title.drawHeight + detail.size() * rowHeight
                + (hasHealth ? rowHeight + BAR_HEIGHT + 2f : 0f);
        // The finally block makes sure end runs even if a draw call throws, so placement is never
        // left open.
        placement.begin(sw, sh, width, height);
        try {
            plate(r, width, height);
            format.draw(r, title, titleLine.ellipsis(title, innerWidth), style.padX(), style.padY(), color());
            float y = style.padY() + title.drawHeight + 2f;
            if (healthLine != null) {
                format.draw(r, body, healthLine.ellipsis(body, innerWidth), style.padX(), y, color());
                y += rowHeight;
                // Clamped to 0..1 so that overheal or negative health cannot overflow the bar; for
                // example 15 of 20 HP gives 0.75 of innerWidth.
                float fraction = Math.max(0f, Math.min(1f, health / maxHealth));
                r.rect(style.padX(), y, innerWidth, BAR_HEIGHT, 0x24FFFFFF);
                r.rect(style.padX(), y, innerWidth * fraction, BAR_HEIGHT,
                        Theme.mix(0xFFFF5555, HEALTH_GREEN, fraction));
                y += BAR_HEIGHT + 2f;
            }
            for (HudFormat.Line line : detail) {
                format.draw(r, body, line.ellipsis(body, innerWidth), style.padX(), y, dimColor());
                y += rowHeight;
            }
        } finally { placement.end(); }
    }

    /** Formats each field once; every line borrows the same immutable strings. */
    private final class TargetText {
        /**
         * Fields stay "" unless drawHud fills them, so a placeholder for a disabled value expands
         * to nothing in custom templates.
         */
        final String name;
        String health = "", maxHealth = "", distance = "", seconds = "";
        TargetText(String name) { this.name = name; }
        HudFormat.Line row(String label, String value, String armor) {
            return format.row(label, value, new String[] {
                    "name", name, "health", health, "maxHealth", maxHealth,
                    "distance", distance, "seconds", seconds, "armor", armor });
        }
    }
}
