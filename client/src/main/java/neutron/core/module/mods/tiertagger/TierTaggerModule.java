/*
 * Adds a colored tier suffix to tab-list entries and player nametags, using each player's UUID to
 * look up the tier. The constructor registers one color setting per tier and the API base URL.
 * Enabling passes that URL to the TierLookup, disabling passes an empty string, and a URL change
 * reconfigures the lookup only while enabled. Each tick calls publish on the lookup. The render
 * hooks tabName and nametag return the vanilla text unchanged unless their toggle is on and the
 * lookup is configured; nametag also requires the entity to be a player. isDecoratedName
 * recognizes a name that already carries such a suffix.
 */
package neutron.core.module.mods.tiertagger;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.features.tiertagger.TierSuffix;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;

/**
 * The Tier Tagger module.
 *
 * <p>Format (kept exactly): {@code name [HT1]} — the original name, then a leading
 * space, then {@code §<hexcolor>[<tier>]§r}.
 */
public final class TierTaggerModule extends Module {

    // The 16 chat colors, in order — the hex digit is the index.
    private static final String[] COLORS = {
        "Black", "Dark Blue", "Dark Green", "Dark Aqua", "Dark Red", "Dark Purple", "Gold", "Gray",
        "Dark Gray", "Blue", "Green", "Aqua", "Red", "Light Purple", "Yellow", "White"
    };

    // Default color per tier, indexed by the tier's ordinal / 2.
    private static final String[] DEFAULT_COLORS = {"Gold", "Gray", "Red", "Light Purple", "White"};

    // A tier suffix we appended: a hex digit, "[HT/LT1-5]", then the §r reset. Anchoring
    // on the full shape (not just "§" + "]") keeps real names containing "§..." and "]"
    // from matching.
    private static final Pattern TIER_SUFFIX =
        Pattern.compile(" §[0-9a-f]\\[[HL]T[1-5]\\]§r");

    /**
     * May be null, in which case nametags are never decorated.
     */
    private final RenderAccess.TierTaggerName nameAccess;
    /**
     * May be null, in which case tab names are never decorated.
     */
    private final RenderAccess.TierTaggerTab tabAccess;
    private final BoolSetting showInTab = register(new BoolSetting("Show in Tab", true));
    private final BoolSetting showOnNametags = register(new BoolSetting("Show on Nametags", true));
    /**
     * Created once and kept across disable and enable; only its configuration changes.
     */
    private final TierLookup lookup = new TierLookup();
    /**
     * Filled in the constructor with one ModeSetting per tier, so decorate can always find a
     * setting for any tier.
     */
    private final Map<TierLookup.Tier, ModeSetting> colors = new EnumMap<>(TierLookup.Tier.class);
    private final StringSetting baseUrl;

    public TierTaggerModule(
        GameAccess game,
        RenderAccess.TierTaggerName nameAccess,
        RenderAccess.TierTaggerTab tabAccess
    ) {
        super(
            game,
            "Tier Tagger",
            "Shows PvP tiers in the tab list and nametags. Set API Base URL to opt in.",
            Category.RENDER);
        this.nameAccess = nameAccess;
        this.tabAccess = tabAccess;
        for (TierLookup.Tier tier : TierLookup.Tier.values()) {
            // The default is picked by ordinal / 2, so ordinals 0 and 1 get Gold and ordinals 2
            // and 3 get Gray; the five defaults cover ordinals 0 through 9.
            colors.put(tier, register(new ModeSetting(
                tier.name() + " Color", COLORS, DEFAULT_COLORS[tier.ordinal() / 2])));
        }
        // No default host: empty disables lookups; otherwise the URL must parse as an endpoint.
        baseUrl = register(new StringSetting(
            "API Base URL", "", 2048, false,
            "https://example.org/api",
            value -> value.isEmpty() || TierLookup.parseEndpoint(value) != null,
            String::trim));
        // A URL edited while disabled is only stored, and it takes effect at the next onEnable.
        baseUrl.onChange(() -> { if (isEnabled()) lookup.configure(baseUrl.get()); });
    }

    protected void onEnable() { lookup.configure(baseUrl.get()); }

    protected void onDisable() { lookup.configure(""); }

    /**
     * Called every tick; the hooks below only read lookup.tier.
     */
    public void onTick() { lookup.publish(); }

    /** Tab-list name decoration. */
    public String tabName(String vanilla, Object info) {
        if (tabAccess == null || !showInTab.isOn() || !lookup.configured()) return vanilla;
        // The tab entry's UUID comes from tabAccess.id(info).
        return decorate(vanilla, tabAccess.id(info));
    }

    /** Nametag decoration. Players only. */
    public String nametag(String vanilla, Object entity) {
        if (nameAccess == null
            || !showOnNametags.isOn()
            || !lookup.configured()
            || !nameAccess.isPlayer(entity)) {
            return vanilla;
        }
        return decorate(vanilla, nameAccess.id(entity));
    }

    private String decorate(String vanilla, UUID id) {
        // Null or empty names are returned as they are, with no suffix.
        if (vanilla == null || vanilla.isEmpty()) return vanilla;
        TierLookup.Tier tier = lookup.tier(id);
        if (tier == null) return vanilla; // unknown to our cache: rendered normally
        // Maps the chosen color name back to its position in COLORS. For example, "Red" is index
        // 12, which TierSuffix writes as 'c'.
        int color = Arrays.asList(COLORS).indexOf(colors.get(tier).get());
        return vanilla + TierSuffix.format(tier.name(), color);
    }

    /**
     * Whether {@code text} is {@code original} with a tier-suffix segment appended,
     * regardless of which hex digit it carries.
     */
    public static boolean isDecoratedName(String text, String original) {
        if (original == null || !text.startsWith(original)) return false;
        // The match region starts right after original, so the suffix must fill the rest of text
        // exactly. "Steve §6[HT1]§r" matches for "Steve", but a trailing extra character does not.
        return TIER_SUFFIX.matcher(text).region(original.length(), text.length()).matches();
    }
}
