/*
 * Shows how much of the game's Java heap is in use, as a percentage of the maximum heap and as
 * used/maximum megabytes, read from the Runtime every frame.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Heap memory in use. */
public final class MemoryModule extends HudElement {
    private static final long MB = 1024L * 1024L;

    private final BoolSetting percent = register(new BoolSetting("Show Percent", true));
    private final BoolSetting amount = register(new BoolSetting("Show Amount", true));
    private final HudFormat display = new HudFormat(this, style, "Mem", "{label} {value}",
            "{label} prefix, {value} usage, {percent}, {used} and {max} in MB");

    public MemoryModule(GameAccess game) {
        super(game, "Memory", "Shows how much memory the game uses.", Category.HUD,
                88f, 48f, HudLayout.Anchor.TOP_RIGHT, -18f, 280f, -1);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory() == Long.MAX_VALUE ? runtime.totalMemory() : runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        String share = (max <= 0 ? 0 : Math.round(used * 100.0 / max)) + "%";
        String usedMb = Long.toString(used / MB), maxMb = Long.toString(max / MB);
        String sizes = usedMb + "/" + maxMb + "MB";
        // With both parts switched off the percentage is shown, so the box is never empty.
        String value = amount.isOn() && percent.isOn() ? share + " " + sizes : amount.isOn() ? sizes : share;
        drawSingleValue(renderer, screenWidth, screenHeight, boxWidth.getFloat(), display, color(),
                display.row("Mem", value, "percent", share, "used", usedMb, "max", maxMb));
    }
}
