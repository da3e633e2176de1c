/*
 * Shows the resource pack in use: the highest-priority selected pack, or the server's pack while
 * one is active unless Ignore Server Pack is set, with its icon and, optionally, its description.
 * Pack names are file names, so the ".zip" ending and colour codes are dropped for display.
 */
package neutron.core.module.mods.packdisplay;

import java.awt.image.BufferedImage;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class PackDisplayModule extends HudElement {
    private final BoolSetting showIcon = register(new BoolSetting("Show Icon", true));
    private final BoolSetting showDescription = register(new BoolSetting("Show Description", false));
    private final BoolSetting ignoreServerPack = register(new BoolSetting("Ignore Server Pack", false));
    /** Null only when registered without a game. */
    private final RenderAccess.PackDisplay access;

    private PackDisplayModule(GameAccess game, RenderAccess.PackDisplay access) {
        super(game, "Pack Display", "Shows the resource pack in use.", Category.HUD,
                4, 80, HudLayout.Anchor.BOTTOM_LEFT, 24, -40, -1);
        this.access = access;
    }

    /** Registered without a game, or with a game that can read its pack repository. */
    public static void register(ModuleManager modules, GameAccess game) {
        RenderAccess.PackDisplay access = game == null ? null : game.packDisplay();
        if (game == null || access != null) modules.register(new PackDisplayModule(game, access));
    }

    /**
     * The name as shown: colour codes (the section sign and the character after it) removed, then
     * a trailing ".zip" in any case, then surrounding spaces.
     */
    static String displayName(String name) {
        if (name == null) return "";
        String plain = name.replaceAll("\u00a7.?", "");
        if (plain.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            plain = plain.substring(0, plain.length() - 4);
        }
        return plain.trim();
    }

    @Override
    protected void drawHud(Renderer r, int w, int h, float partialTicks) {
        if (!game.isInWorld()) return;
        Object pack = access.topPack(ignoreServerPack.isOn());
        String name = displayName(access.name(pack));
        String description = showDescription.isOn() ? displayName(access.description(pack)) : "";
        BufferedImage icon = showIcon.isOn() ? access.icon(pack) : null;

        HudFont font = style.font(r, r.value);
        int rows = description.isEmpty() ? 1 : 2;
        float textHeight = lineHeight(font, rows);
        float iconSize = icon == null ? 0f : textHeight;
        float textX = style.padX() + (icon == null ? 0f : iconSize + style.padX());
        float width = boxWidth.getFloat();
        float height = textHeight + 2f * style.padY();
        float room = width - textX - style.padX();
        placement.begin(w, h, width, height);
        try {
            plate(r, width, height);
            if (icon != null) r.thumbnail(icon, style.padX(), style.padY(), iconSize, iconSize);
            label(r, font, font.ellipsis(name, room), textX, style.padY(), color());
            if (rows == 2) {
                label(r, font, font.ellipsis(description, room), textX,
                        style.padY() + font.drawHeight + 2f, dimColor());
            }
        } finally {
            placement.end();
        }
    }
}
