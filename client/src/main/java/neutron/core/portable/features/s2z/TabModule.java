/*
 * The same settings as the core Tab module, exposed as a TabStyleAccess.Policy that the port
 * queries, where the core module uses hooks it calls. enable installs this object as the port's
 * policy, and disable clears it by passing null. Drawing stays in the port; this side only answers
 * flags, sizes, text and colors. Formatting is delegated to TabStyle, so both modules give the
 * same labels and buckets.
 */
package neutron.core.portable.features.s2z;

import java.util.function.ToIntFunction;

import neutron.core.features.tab.TabStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TabStyleAccess;

final class TabModule extends Feature implements TabStyleAccess.Policy {
    private static final int VANILLA_ALPHA = 128;
    private final BoolSetting numericPing = register(new BoolSetting("Numeric Ping", true));
    private final BoolSetting neutronFont = register(TabStyle.neutronFont());
    private final BoolSetting dynamicPingColor = register(new BoolSetting("Dynamic Ping Color", true));
    private final BoolSetting pingShadow = register(new BoolSetting("Ping Shadow", false));
    private final BoolSetting hidePing = register(new BoolSetting("Hide Ping", false));
    private final ColorSetting pingColor = register(new ColorSetting("Ping Color", 0x00FFFFFF));
    private final ColorSetting lowPingColor = register(new ColorSetting("Low Ping Color", 0x0055FF55));
    private final ColorSetting mediumPingColor = register(new ColorSetting("Medium Ping Color", 0x00FFFF55));
    private final ColorSetting highPingColor = register(new ColorSetting("High Ping Color", 0x00FF5555));
    private final ColorSetting extremePingColor = register(new ColorSetting("Extreme Ping Color", 0x00AA0000));
    private final NumberSetting opacity = register(new NumberSetting("Background Opacity", 0, 255, 1, VANILLA_ALPHA));
    private final BoolSetting hideHeader = register(new BoolSetting("Hide Header", false));
    private final BoolSetting hideFooter = register(new BoolSetting("Hide Footer", false));
    private final BoolSetting showHeads = register(new BoolSetting("Show Player Heads", true));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1.0));

    TabModule(final VersionAdapter adapter) {
        super(adapter, "Tab", TabStyleAccess.class);
    }

    @Override
    public void enable() {
        port(TabStyleAccess.class).policy(this);
    }

    @Override
    public void disable() {
        port(TabStyleAccess.class).policy(null);
    }

    /** Whether the tab header is shown. */
    @Override
    public boolean header() { return !hideHeader.isOn(); }

    /** Whether the tab footer is shown. */
    @Override
    public boolean footer() { return !hideFooter.isOn(); }
    /** Whether player heads are drawn. */
    @Override
    public boolean allowHeads() { return showHeads.isOn(); }

    @Override
    public boolean shadow() { return pingShadow.isOn(); }

    @Override
    public boolean neutronFont() { return neutronFont.isOn(); }

    /**
     * Returns the raw Scale value, 0.5 to 1.5; layoutWidth clamps it at 1 from below.
     */
    @Override
    public float scale() { return scale.getFloat(); }
    @Override

    public int background(final int vanilla) {
        // The stored opacity is read as a Double and truncated, then scaled as in
        // TabStyle.background, where 128 keeps the vanilla alpha.
        return TabStyle.background(vanilla, ((Double) opacity.get()).intValue());
    }
    /** Maps render-space width back to the unscaled layout width. */
    @Override

    public int layoutWidth(final int original) {
        // Same rule as the core module: factors below 1 keep the width, and 400 at 1.5 gives 267.
        return Math.round(original / Math.max(1F, scale()));
    }
    /**
     * Widens the ping column to fit the widest ping text, plus gap and inset.
     */
    @Override

    public int pingWidth(final int vanilla, final int[] visibleLatencies, final ToIntFunction<String> textWidth) {
        // 3 is the gap alone, matching the core module's width for hidden ping.
        if (hidePing.isOn()) {
            return 3;
        }
        if (!numericPing.isOn()) {
            return vanilla;
        }
        var widest = 0;
        for (final var ms : visibleLatencies) {
            // Each latency is formatted by latency() and measured by the caller's width function;
            // both checks above have passed, so latency() never returns null here.
            widest = Math.max(widest, textWidth.applyAsInt(latency(ms)));
        }
        // 3 is the gap and 2 the right inset, so a widest text of 18 gives 23 unless vanilla is
        // wider.
        return Math.max(vanilla, widest + 3 + 2);
    }
    /**
     * The ping text to draw: empty when ping is hidden, null when numeric ping is off.
     */
    @Override

    public String latency(final int ms) {
        if (hidePing.isOn()) {
            return "";
        }
        if (!numericPing.isOn()) {
            return null;
        }
        return TabStyle.pingText(ms);
    }
    /** The active bucketed ping color. */
    @Override

    public int latencyColor(final int latency) {
        // Same buckets as the core module: 150, 300 and 600 ms split low, medium, high and
        // extreme, and a negative latency is gray.
        return TabStyle.pingColor(latency, dynamicPingColor.isOn(), pingColor.get(),
            lowPingColor.get(), mediumPingColor.get(), highPingColor.get(), extremePingColor.get());
    }
}
