/*
 * Keeps a UsernameMask for game.playerName and, while enabled, gives NicknameAccess a text
 * rewriter and a skin-hiding flag, which disable removes.
 */
package neutron.core.portable.features.n2s;

import neutron.core.features.nickhider.UsernameMask;
import neutron.spi.GameAccess;
import neutron.spi.port.NicknameAccess;

final class NickHider extends Feature {
    private final NicknameAccess access;
    private final GameAccess game;
    private UsernameMask mask;

    NickHider(GameAccess game, NicknameAccess access) {
        super("Nick Hider", NicknameAccess.class);
        this.access = access;
        this.game = game;
        define("Hide Your Real Name", true);
        define("Nickname", "Player");
        define("Hide Own Skin", false);
    }

    @Override
    public void enable() {
        tick();
        // tick runs first so the text callback has a mask as soon as it is registered, and the
        // skin supplier reads its setting on each call.
        access.policy(this::maskText, () -> on("Hide Own Skin"));
    }

    @Override
    public void tick() {
        String name = game.playerName();
        if (name == null || name.isEmpty()) {
            mask = null;
        } else if (mask == null || !name.equals(mask.username)) {
            mask = new UsernameMask(name);
        }
    }

    private String maskText(String text) {
        if (!on("Hide Your Real Name") || mask == null) return text;
        String nickname = string("Nickname").trim();
        // The setting is defined here without a validator, so a blank nickname or one containing a
        // section sign falls back to Player when used.
        return mask.replace(text, nickname.isEmpty() || nickname.indexOf('\u00a7') >= 0
            ? "Player" : nickname);
    }

    @Override
    public void disable() {
        access.policy(null, null);
        mask = null;
    }
}
