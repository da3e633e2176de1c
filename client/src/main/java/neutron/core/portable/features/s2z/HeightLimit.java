/*
 * Gives the same height-limit warning and plane through the portable adapter ports instead of
 * direct GL and game access. enable looks up an optional HeightPlane overlay. tick then sends it
 * the player's floored block position, the limit and the packed color each time, or clears it, and
 * disable clears it and drops the reference. draw renders the HUD panel through the placed
 * callback, and settingValue and editSetting expose only the build limit, looked up by name.
 */
package neutron.core.portable.features.s2z;

import java.nio.file.Path;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.theme.Theme;
import neutron.core.world.BuildLimitSetting;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.state.PlayerState;

/** Height-limit module backed by the portable game and overlay ports. */
final class HeightLimit extends Panel
{
    private final BuildLimitSetting buildLimit;
    private HeightPlane overlay;
    private final NumberSetting warningDistance = register(new NumberSetting("Warning Distance", 0, 64, 1, 8));
    private final BoolSetting hudWarning = register(new BoolSetting("HUD Warning", true));
    private final BoolSetting plane = register(new BoolSetting("Show Plane", false));
    private final NumberSetting renderRange = register(new NumberSetting("Render Range", 1, 8, 1, 4));
    private final ColorSetting planeColor = register(new ColorSetting("Plane Color", 0xFFFF55));
    private final NumberSetting planeOpacity = register(new NumberSetting("Plane Opacity", 0, 255, 1, 0x48));
    private final BoolSetting autoColor = register(new BoolSetting("Auto Color Distance", true));
    private final ColorSetting titleColor = register(new ColorSetting("Title Color", 0xFFFF55));
    private final ColorSetting numberColor = register(new ColorSetting("Number Color", 0x55FF55));
    private final BoolSetting autoAlign = register(new BoolSetting("Auto Align", true));
    private final ModeSetting alignment = register(new ModeSetting("Alignment",
        new String[]{ "Left", "Center", "Right" }, "Center"));
    private final HudFormat display = new HudFormat(this, "{label} {value}", null);

    HeightLimit(VersionAdapter adapter)
    {
        super(adapter, "Height Limit", HudLayout.Anchor.BOTTOM, 0, -90, 50, 75,
            -1, Panel.Style.BYTE_COUNTER, PlaytimeAccess.class);
        // The setting calls address and directory, so the stored limit is keyed by the current
        // server.
        buildLimit = register(new BuildLimitSetting(this::address, this::directory));
    }

    private Path directory()
    {
        Path root = port(PlaytimeAccess.class).gameDirectory();
        // Null when the port has no game directory; otherwise the path is the game directory plus
        // neutron/heightlimit.
        return root == null ? null : root.resolve("neutron").resolve("heightlimit");
    }

    private String address()
    {
        // Returns null outside a world or in singleplayer. Otherwise it uses the game's server
        // address and falls back to the port's peer address when that is null or blank.
        if (!game.isInWorld() || game.isSingleplayer()) return null;
        String address = game.serverAddress();
        return address != null && !address.trim().isEmpty() ? address
            : port(PlaytimeAccess.class).peerAddress();
    }

    @Override
    public Object settingValue(String key, Object fallback)
    {
        // Only the build-limit key is answered; every other key gets the caller's fallback.
        return buildLimit.getName().equals(key) ? buildLimit.get() : fallback;
    }

    @Override
    public Object editSetting(String key, Object value)
    {
        // A different key or a non-numeric value is returned unchanged. A match is stored as a
        // double, and the setting's JSON form is returned.
        if (!buildLimit.getName().equals(key) || !(value instanceof Number)) return value;
        buildLimit.set(((Number)value).doubleValue());
        return buildLimit.toJson();
    }

    @Override
    public void enable()
    {
        // The overlay stays null when the adapter has no HeightPlane feature, and tick then does
        // nothing.
        overlay = adapter.feature(HeightPlane.class).orElse(null);
    }

    @Override
    public void disable()
    {
        // Clears before dropping the reference so the plane does not stay on screen after
        // disabling.
        if (overlay != null) overlay.clear();
        overlay = null;
    }

    @Override
    public void tick()
    {
        if (overlay == null) return;
        // The player is null outside a world or with the plane off, which sends tick down the
        // clear path.
        PlayerState p = game.isInWorld() && plane.isOn() ? game.playerState() : null;
        int opacity = ((Double)planeOpacity.get()).intValue();
        if (p == null || opacity == 0 || !Double.isFinite(p.x) || !Double.isFinite(p.z))
        {
            overlay.clear();
            return;
        }
        // Unlike the GL module, this passes absolute world coordinates, floored to the player's
        // block, with the same ARGB packing.
        overlay.show(Math.floor(p.x), buildLimit.getDouble(), Math.floor(p.z),
            ((Double)renderRange.get()).intValue(),
            opacity << 24 | planeColor.get() & 0xFFFFFF);
    }

    private static String fit(HudFont font, String text, float width)
    {
        return HudText.ellipsis(text, font::width, width);
    }

    @Override void draw(Canvas r, Frame frame)
    {
        if (!hudWarning.isOn()) return;
        PlayerState player = game.playerState();
        // Missing player state stands in for the not-in-world check.
        if (player == null) return;
        int threshold = ((Double)warningDistance.get()).intValue();
        int remaining = blocksRemaining(buildLimit.get().intValue(), player.y, threshold);
        if (remaining < 0) return;
        String count = Integer.toString(remaining);
        String unit = remaining == 1 ? " block remaining" : " blocks remaining";
        if (!display.usesDefaultTemplate())
        {
            HudFormat.Line line = display.row("Height Limit", count + unit,
                "count", count, "limit", Integer.toString(buildLimit.get().intValue()));
            drawValues(r, frame, UiFont.CAPTION, display, color(), line);
            return;
        }
        HudFont font = font(r, UiFont.CAPTION);
        String title = display.label("Height Limit");
        boolean withTitle = !title.isEmpty();
        float panelWidth = placement.boxWidth(0);
        // Padding comes from the panel's own padding settings, not a style object.
        float contentWidth = panelWidth - 2 * paddingX.getFloat();
        title = fit(font, title, contentWidth);
        count = fit(font, count, contentWidth);
        unit = fit(font, unit, contentWidth - font.width(count));
        float countWidth = font.width(count);
        float messageWidth = countWidth + font.width(unit);
        float titleWidth = font.width(title);
        float panelHeight = lineHeight(font, withTitle ? 2 : 1) + 2 * paddingY.getFloat();
        float align = textAlignment();
        int countColor = autoColor.isOn()
            ? Theme.mix(0xFFFF5555, numberColor.get(), remaining / (float)Math.max(1, threshold))
            : numberColor.get();
        int unitColor = color();
        if (display.separateValueColor()) countColor = unitColor = display.valueColor();
        // title, count, unit and the colors are reassigned above, so effectively-final copies are
        // made for the lambda to capture.
        String heading = title, digits = count, suffix = unit;
        int countInk = countColor, unitInk = unitColor;
        // placed runs the drawing callback inside the panel's placement at the given size.
        placed(r, frame, panelWidth, panelHeight, () ->
        {
            plate(r, panelWidth, panelHeight, false);
            if (withTitle)
            {
                float titleX = Math.round(paddingX.getFloat() + (contentWidth - titleWidth) * align);
                label(r, font, heading, titleX, paddingY.getFloat(), titleColor.get());
            }
            // Same alignment math as the title: free width times align, rounded to whole pixels.
            float x = Math.round(paddingX.getFloat() + (contentWidth - messageWidth) * align);
            float y = Math.round(paddingY.getFloat()
                + (withTitle ? font.drawHeight + 2 : 0));
            label(r, font, digits, x, y, countInk);
            label(r, font, suffix, x + Math.round(countWidth), y, unitInk);
        });
    }

    private float textAlignment()
    {
        if (autoAlign.isOn()) return placement.anchor().x;
        switch (alignment.get())
        {
            case "Left": return 0;
            case "Right": return 1;
            default: return 0.5f;
        }
    }

    /**
     * Same rule as the GL module: limit 320, feet Y 315.2 and threshold 8 give 5, while any point
     * more than 8 blocks away returns -1.
     */
    static int blocksRemaining(int limit, double feetY, int threshold)
    {
        if (!Double.isFinite(feetY)) return -1;
        double difference = limit - Math.floor(feetY);
        return Math.abs(difference) > threshold ? -1 : (int)Math.max(0, difference);
    }
}
