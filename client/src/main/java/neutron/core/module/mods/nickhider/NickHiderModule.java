/*
 * Swaps the player's own name for a nickname in rendered text and can hand skin lookups to a
 * replacement. onTick, called on enable and on every tick, keeps a UsernameMask built for the
 * username reported by access, and text applies it while the name setting is on. skin and skinType
 * return the vanilla value unchanged unless skin hiding is on and skinAccess exists.
 */
package neutron.core.module.mods.nickhider;

import neutron.core.features.nickhider.UsernameMask;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;

/**
 * Local render alias. Replaces the own rendered username with a nickname
 * and can optionally hide the own skin.
 */
public final class NickHiderModule extends Module {
    private final BoolSetting hideName = register(new BoolSetting("Hide Your Real Name", true));
    /**
     * Values are trimmed, and empty ones or ones containing a section sign are rejected, so a
     * nickname cannot inject format codes.
     */
    private final StringSetting nickname = register(new StringSetting("Nickname",
        "Player", 128, false, "Player",
        value -> !value.isEmpty() && value.indexOf('\u00a7') < 0, String::trim));
    private final BoolSetting hideSkin = register(new BoolSetting("Hide Own Skin", false));
    private final RenderAccess.NickHider access;
    private final RenderAccess.NickHiderSkin skinAccess;
    private UsernameMask mask;

    public NickHiderModule(GameAccess game, RenderAccess.NickHider access,
                           RenderAccess.NickHiderSkin skinAccess) {
        super(game, "Nick Hider", "Replaces your rendered username with a nickname.", Category.RENDER);
        this.access = access;
        this.skinAccess = skinAccess;
    }

    @Override protected void onEnable() { onTick(); }

    @Override
    public void onTick() {
        if (access == null) return;
        String username = access.username();
        if (username == null || username.isEmpty()) {
            mask = null;
        } else if (mask == null || !mask.username.equals(username)) {
            mask = new UsernameMask(username);
        }
    }

    @Override protected void onDisable() { mask = null; }

    public String text(String text) {
        // The field is read once, so a mask cleared by onDisable between the check and the call
        // cannot cause a null dereference.
        UsernameMask current = mask;
        return hideName.isOn() && current != null ? current.replace(text, nickname.get()) : text;
    }

    public Object skin(Object vanilla, Object info) {
        return skinAccess != null && hideSkin.isOn() ? skinAccess.skin(vanilla, info) : vanilla;
    }

    public String skinType(String vanilla, Object info) {
        return skinAccess != null && hideSkin.isOn() ? skinAccess.skinType(vanilla, info) : vanilla;
    }
}
