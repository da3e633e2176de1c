/*
 * Builds the same last-melee-target card as PvpInfoModule, but fed by MeleeObservation callbacks
 * instead of direct calls. enable and disable attach and detach the listener, and attacked stores
 * the target UUID together with the current world and player. currentTarget turns that UUID back
 * into a MeleeObservation.Target on every tick and frame, clearing the record when it times out or
 * no longer resolves. draw builds the same rows and renders them inside placement.draw.
 */
package neutron.core.portable.features.n2s;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.features.pvpinfo.LastMeleeTarget;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MeleeObservation;

/** Shows the last living target your melee attack struck. */
final class PvpInfo extends Panel implements MeleeObservation.Listener {
    private final MeleeObservation access;
    private static final float BAR_HEIGHT = 4f;
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00A7[0-9a-fk-or]");
    /**
     * Holds a UUID as its target, never a live entity, so resolving it again on each use is what
     * decides whether the target still exists.
     */
    private final LastMeleeTarget last = new LastMeleeTarget();

    PvpInfo(MeleeObservation access) {
        super("PvP Info", MeleeObservation.class, Panel.Plate.STANDARD,
                HudLayout.Anchor.RIGHT, -24, 0, 75, 50, 8, 5, -1, "{label}{value}");
        this.access = access;
        // The setting names here must match the literal strings passed to number and on in
        // currentTarget and draw.
        define("Timeout (s)", 5);
        define("Show Health", true);
        define("Show Armor", true);
        define("Show Distance", true);
        define("Show Hit Time", true);
    }

    @Override public void enable() { access.addListener(this); }

    @Override public void disable() {
        // The listener is removed before the record is cleared, so no callback can record a new
        // hit after the panel was disabled.
        access.removeListener(this);
        clear();
    }

    private void clear() { last.clear(); }

    @Override public void attacked(UUID target, double eyeX, double eyeY, double eyeZ,
                                   double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Clears first, so any new hit replaces the old one, and a null or unresolvable id leaves
        // the panel with no target.
        clear();
        if (target == null || access.resolve(target) == null) return;
        last.record(access.world(), access.player(), target, System.nanoTime());
    }

    private MeleeObservation.Target currentTarget(long now) {
        // Returns early without touching world or player when nothing is recorded.
        if (!last.hasTarget()) return null;
        // The cast holds because attacked only ever records UUIDs; the timeout is read with the
        // same 0.5 to 30 bounds on every call.
        UUID id = (UUID) last.current(access.world(), access.player(), now,
                (long) (number("Timeout (s)", 0.5, 30.0, 0.5) * NANOS_PER_SECOND));
        if (id == null) return null;
        MeleeObservation.Target target = access.resolve(id);
        // A UUID that no longer resolves clears the record, so later frames stop after the
        // hasTarget check.
        if (target == null) clear();
        return target;
    }

    /**
     * Called only so that expiry and resolution failures clear the record even while the panel is
     * not drawn.
     */
    @Override public void tick() { currentTarget(System.nanoTime()); }

    @Override void draw(Canvas r, Frame frame) {
        HudFont semiboldFont = font(r, UiFont.SEMIBOLD);
        long now = System.nanoTime();
        MeleeObservation.Target target = currentTarget(now);
        // An invisible target keeps its record but skips drawing for this frame.
        if (target == null || !target.visible()) return;
        String name = FORMATTING.matcher(target.name()).replaceAll("");
        boolean showsHealth = on("Show Health");
        float health = showsHealth ? target.health() : Float.NaN;
        float maxHealth = showsHealth ? target.maxHealth() : Float.NaN;
        boolean hasHealth = Float.isFinite(health) && Float.isFinite(maxHealth) && maxHealth > 0f;
        TargetText text = new TargetText(name);
        if (hasHealth) {
            text.health = String.format(Locale.ROOT, "%.1f", health);
            text.maxHealth = String.format(Locale.ROOT, "%.1f", maxHealth);
        }
        if (on("Show Distance")) {
            float distance = target.distance();
            if (Float.isFinite(distance)) text.distance = String.format(Locale.ROOT, "%.1f", distance);
        }
        if (on("Show Hit Time"))
            text.seconds = String.format(Locale.ROOT, "%.1f", last.age(now) / NANOS_PER_SECOND);
        HudFormat.Line titleLine = text.row("", name, "");
        HudFormat.Line healthLine = hasHealth ? text.row("", text.health + " / " + text.maxHealth + " HP", "") : null;
        List<HudFormat.Line> detail = new ArrayList<>(6);
        if (!text.distance.isEmpty()) detail.add(text.row("", text.distance + " blocks", ""));
        if (!text.seconds.isEmpty()) detail.add(text.row("Last hit ", text.seconds + " s ago", ""));
        if (on("Show Armor") && target.rendersArmor()) {
            int beforeArmor = detail.size();
            for (int slot = 3; slot >= 0; slot--) {
                String labelText = target.armorName(slot);
                if (labelText != null) detail.add(text.row("", labelText, labelText));
            }
            if (detail.size() == beforeArmor) detail.add(text.row("", "No armor", "No armor"));
        }
        HudFont bodyFont = font(r, UiFont.CAPTION);
        // Width and height are copied into final locals so that the deferred placement.draw
        // callback can capture them.
        float width = placement.boxWidth(0f);
        float innerWidth = Math.max(0f, width - 2f * padX());
        float rowHeight = bodyFont.drawHeight + 2f;
        float height = 2f * padY() + semiboldFont.drawHeight + detail.size() * rowHeight
                + (hasHealth ? rowHeight + BAR_HEIGHT + 2f : 0f);
        float w = width, h = height;
        placement.draw(r, frame, w, h, () -> {
            plate(r, w, h);
            format.draw(r, semiboldFont, titleLine.ellipsis(semiboldFont, innerWidth),
                    padX(), padY(), color());
            float y = padY() + semiboldFont.drawHeight + 2f;
            if (healthLine != null) {
                format.draw(r, bodyFont, healthLine.ellipsis(bodyFont, innerWidth), padX(), y, color());
                y += rowHeight;
                float fraction = Math.max(0f, Math.min(1f, health / maxHealth));
                r.rect(padX(), y, innerWidth, BAR_HEIGHT, 0x24FFFFFF);
                r.rect(padX(), y, innerWidth * fraction, BAR_HEIGHT, healthColor(fraction));
                y += BAR_HEIGHT + 2f;
            }
            for (HudFormat.Line line : detail) {
                format.draw(r, bodyFont, line.ellipsis(bodyFont, innerWidth), padX(), y,
                        alpha(color(), 0.65f));
                y += rowHeight;
            }
        });
    }

    private static int healthColor(float fraction) {
        // Interpolates each channel linearly from red (0xFF, 0x55, 0x55) at fraction 0 to green
        // (0x61, 0xCC, 0x83) at fraction 1; at 0.5 this gives r 176, g round(144.5) = 145 and b
        // 108, so 0xFFB0916C.
        int r = Math.round(0xFF + fraction * (0x61 - 0xFF));
        int g = Math.round(0x55 + fraction * (0xCC - 0x55));
        int b = Math.round(0x55 + fraction * (0x83 - 0x55));
        // Forces full alpha; the channels stay within 0..255 only because draw clamps fraction
        // before calling this.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private final class TargetText {
        final String name;
        String health = "", maxHealth = "", distance = "", seconds = "";
        TargetText(String name) { this.name = name; }
        /**
         * Each row gets a new placeholder array, but all rows share the strings formatted once in
         * draw.
         */
        HudFormat.Line row(String label, String value, String armor) {
            return format.row(label, value, new String[] { "name", name, "health", health,
                    "maxHealth", maxHealth, "distance", distance, "seconds", seconds, "armor", armor });
        }
    }
}
