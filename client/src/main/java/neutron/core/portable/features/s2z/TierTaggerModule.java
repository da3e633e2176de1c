/*
 * Tier tagger that works through version-adapter ports instead of direct render hooks. Enabling
 * creates the TierLookup on first use, records the current PlaytimeAccess connection, configures
 * the lookup and installs suffix as the TierDisplayAccess decorator. Disabling removes the
 * decorator and clears the lookup. Each tick compares the stored connection with the current one
 * by identity; on a change it reconfigures the lookup, and then it publishes. suffix returns an
 * empty string whenever the toggle is off or the connection differs from the stored one.
 */
package neutron.core.portable.features.s2z;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import neutron.core.features.tiertagger.TierSuffix;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.TierDisplayAccess;

final class TierTaggerModule extends Feature {
    private static final String[] COLORS = {
            "Black",
            "Dark Blue",
            "Dark Green",
            "Dark Aqua",
            "Dark Red",
            "Dark Purple",
            "Gold",
            "Gray",
            "Dark Gray",
            "Blue",
            "Green",
            "Aqua",
            "Red",
            "Light Purple",
            "Yellow",
            "White"
    };
    private static final String[] DEFAULT_COLORS = {"Gold", "Gray", "Red", "Light Purple", "White"};

    private final BoolSetting showInTab = register(new BoolSetting("Show in Tab", true));
    private final BoolSetting showOnNametags = register(new BoolSetting("Show on Nametags", true));
    private final Map<TierLookup.Tier, ModeSetting> colors = new EnumMap<>(TierLookup.Tier.class);
    private final StringSetting baseUrl;
    private TierLookup lookup;
    /**
     * Volatile, so writes from enable, tick and disable are visible to whichever thread calls
     * suffix.
     */
    private volatile Object connection;
    /**
     * Set only after lookup exists, so configure never reaches a null lookup before the first
     * enable.
     */
    private boolean enabled;

    TierTaggerModule(VersionAdapter adapter) {
        super(adapter, "Tier Tagger", TierDisplayAccess.class, PlaytimeAccess.class);
        for (TierLookup.Tier tier : TierLookup.Tier.values())
            colors.put(
                    tier,
                    register(new ModeSetting(tier.name() + " Color", COLORS, DEFAULT_COLORS[tier.ordinal() / 2])));
        baseUrl = register(new StringSetting(
                "API Base URL",
                "",
                2048,
                false,
                "https://example.org/api",
                value -> value.isEmpty() || TierLookup.parseEndpoint(value) != null,
                String::trim));
    }

    @Override
    public void configure(Map<String, Object> values) {
        super.configure(values);
        // While disabled, the new URL is only stored, and enable applies it later.
        if (enabled) lookup.configure(baseUrl.get());
    }

    public void enable() {
        TierDisplayAccess access = port(TierDisplayAccess.class);
        // The lookup is reused across disable and enable.
        if (lookup == null) lookup = new TierLookup(access);
        connection = port(PlaytimeAccess.class).connection();
        lookup.configure(baseUrl.get());
        enabled = true;
        // The decorator is installed last, once the connection and lookup are set.
        access.decorate(this::suffix);
    }

    private String suffix(UUID id, boolean tab, boolean visible) {
        if (!(tab ? showInTab : showOnNametags).isOn()
                || connection == null
                || connection != port(PlaytimeAccess.class).connection()) return "";
        TierLookup.Tier tier = lookup.tier(id, visible);
        if (tier == null) return "";
        int color = Arrays.asList(COLORS).indexOf(colors.get(tier).get());
        return TierSuffix.format(tier.name(), color);
    }

    public void tick() {
        Object current = port(PlaytimeAccess.class).connection();
        if (connection != current) {
            // Clears with an empty URL first, the same state disable leaves, then reapplies the
            // current URL for the new connection.
            lookup.configure("");
            connection = current;
            lookup.configure(baseUrl.get());
        }
        lookup.publish();
    }

    public void disable() {
        // The decorator is removed before the lookup is cleared. Nulling connection also makes any
        // late suffix call return an empty string.
        port(TierDisplayAccess.class).decorate(null);
        if (lookup != null) lookup.configure("");
        connection = null;
        enabled = false;
    }
}
