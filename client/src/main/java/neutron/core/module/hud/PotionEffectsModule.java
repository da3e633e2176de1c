/*
 * Lists the active potion effects from GameAccess.potions(): the effect's name with its level in
 * Roman numerals and the time left. Names follow the game's numeric effect ids; an unknown id
 * shows as "Effect <id>". Effects with less than ten seconds left are drawn dimmed. Registered only
 * when the game offers potion effects.
 */
package neutron.core.module.hud;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.PotionState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Active potion effects with level and time left. */
public final class PotionEffectsModule extends HudElement {
    /** Effect names by the game's id; index 0 is unused. */
    private static final String[] NAMES = {"", "Speed", "Slowness", "Haste", "Mining Fatigue", "Strength",
        "Instant Health", "Instant Damage", "Jump Boost", "Nausea", "Regeneration", "Resistance",
        "Fire Resistance", "Water Breathing", "Invisibility", "Blindness", "Night Vision", "Hunger",
        "Weakness", "Poison", "Wither", "Health Boost", "Absorption", "Saturation"};
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    /** Durations at or above this many ticks are shown as endless. */
    private static final int ENDLESS = 32767;
    private static final int EXPIRING = 10 * 20;

    private final BoolSetting level = register(new BoolSetting("Show Level", true));
    private final BoolSetting duration = register(new BoolSetting("Show Duration", true));
    private final HudFormat display = new HudFormat(this, style, "", "{label} {value}",
            "Each effect: {label} name and level, {value} or {duration} time left, {effect} name, {level}");

    public PotionEffectsModule(GameAccess game) {
        super(game, "Potion Effects", "Shows your active potion effects and their time left.", Category.HUD,
                4f, 50f, HudLayout.Anchor.LEFT, 24f, 0f, -1);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        List<PotionState> effects = game.potions();
        if (effects.isEmpty()) return;
        HudFormat.Line[] lines = new HudFormat.Line[effects.size()];
        int[] colors = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            PotionState effect = effects.get(i);
            String name = name(effect.id);
            String roman = numeral(effect.amplifier);
            String title = level.isOn() && effect.amplifier > 0 ? name + " " + roman : name;
            String time = time(effect.duration);
            lines[i] = display.row(title, duration.isOn() ? time : "",
                    "effect", name, "level", roman, "duration", time);
            colors[i] = effect.duration < EXPIRING ? dimColor() : color();
        }
        drawValues(renderer, screenWidth, screenHeight, renderer.value, display, colors, lines);
    }

    static String name(int id) {
        return id > 0 && id < NAMES.length ? NAMES[id] : "Effect " + id;
    }

    /** Amplifier 0 is level I; past X the level is written in digits. */
    static String numeral(int amplifier) {
        return amplifier >= 0 && amplifier < ROMAN.length ? ROMAN[amplifier] : Integer.toString(amplifier + 1);
    }

    /** Ticks as m:ss; endless effects show "**:**". */
    static String time(int ticks) {
        if (ticks >= ENDLESS) return "**:**";
        int seconds = Math.max(0, ticks) / 20;
        return seconds / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
    }
}
