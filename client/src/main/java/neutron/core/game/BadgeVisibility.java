/*
 * Decides which players may carry a badge, outfit or emote on screen. A player entity qualifies
 * unless it is invisible; a name tag or tab row only when its text (formatting codes removed)
 * still shows the player's account name, so a server's renamed labels, holograms and fake rows
 * get no badge. Also tells the badges module the local player's id and the loaded world.
 */
package neutron.core.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import neutron.core.mapping.Mappings;

/** Badge visibility rules over the game's players, tab rows and world. */
public final class BadgeVisibility {
    private final Object minecraft;
    private final Class<?> playerClass;
    private final Field player, world;
    private final Method uniqueId, invisible, gameProfile, infoProfile, profileName;

    public BadgeVisibility(GameAccessImpl game) throws ReflectiveOperationException {
        Mappings mappings = game.visualMappings();
        minecraft = game.visualMinecraft();
        ClassLoader loader = minecraft.getClass().getClassLoader();
        Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(mappings, loader);
        playerClass = Mappings.GameClass.ENTITY_PLAYER.resolve(mappings, loader);
        player = field(mc, Mappings.Member.PLAYER.in(mappings));
        world = field(mc, Mappings.Member.WORLD.in(mappings));
        uniqueId = playerClass.getMethod(Mappings.Member.GET_UNIQUE_ID.in(mappings));
        invisible = playerClass.getMethod(Mappings.Member.IS_INVISIBLE.in(mappings));
        gameProfile = playerClass.getMethod(Mappings.Member.VIEW_GET_GAME_PROFILE.in(mappings));
        infoProfile = Mappings.GameClass.PLAYER_INFO.resolve(mappings, loader)
            .getMethod(Mappings.Member.PLAYER_INFO_PROFILE.in(mappings));
        profileName = gameProfile.getReturnType().getMethod("getName");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A player entity that is not invisible. */
    public boolean visiblePlayer(Object entity) {
        if (!playerClass.isInstance(entity)) return false;
        return !(Boolean) GameAccessImpl.invoke(invisible, entity);
    }

    /** A tab row whose text shows its profile's name. */
    public boolean visibleTab(Object info, String text) {
        if (info == null) return false;
        Object profile = GameAccessImpl.invoke(infoProfile, info);
        return profile != null && shows(text, (String) GameAccessImpl.invoke(profileName, profile));
    }

    /** A visible player whose name tag text shows its account name. */
    public boolean visibleLabel(Object entity, String text) {
        if (!visiblePlayer(entity)) return false;
        Object profile = GameAccessImpl.invoke(gameProfile, entity);
        return profile != null && shows(text, (String) GameAccessImpl.invoke(profileName, profile));
    }

    /** The local player's id, or null without a player. */
    public UUID localId() {
        try {
            Object self = player.get(minecraft);
            return self == null ? null : (UUID) GameAccessImpl.invoke(uniqueId, self);
        } catch (IllegalAccessException unreadable) {
            return null;
        }
    }

    /** The loaded world object (compared by identity), or null in menus. */
    public Object worldIdentity() {
        try {
            return world.get(minecraft);
        } catch (IllegalAccessException unreadable) {
            return null;
        }
    }

    /** Whether text, without formatting codes, contains name as a whole word. */
    static boolean shows(String text, String name) {
        if (text == null || name == null || name.isEmpty()) return false;
        String plain = text.replaceAll("\u00a7.", "");
        for (int at = plain.indexOf(name); at >= 0; at = plain.indexOf(name, at + 1)) {
            int end = at + name.length();
            if ((at == 0 || !word(plain.charAt(at - 1))) && (end == plain.length() || !word(plain.charAt(end)))) return true;
        }
        return false;
    }

    private static boolean word(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
