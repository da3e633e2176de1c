/*
 * Hypixel Mod: chat conveniences while connected to Hypixel. It can hide lobby join
 * announcements and friend or guild join/leave lines, and Auto GG sends a configurable message to
 * all chat once per game, a short delay after the game's end summary. Chat lines reach hideChat
 * from the chat packet hook; only system lines (packet types 0 and 1) of the current connection
 * count, and player chat never triggers anything because every rule matches from the start of the
 * line. Without the chat access nothing is hidden, and without the sender Auto GG stays silent.
 */
package neutron.core.module.mods.hypixelmod;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import neutron.core.features.skyblock.SkyblockText;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;

/** Chat filters and Auto GG for Hypixel. */
public final class HypixelModule extends Module {
    private static final Pattern LOBBY_JOIN =
            Pattern.compile("(?:>>> )?\\[[A-Z+]+\\] \\w{1,16} joined the lobby!(?: <<<)?");
    private static final Pattern FRIEND_OR_GUILD =
            Pattern.compile("(?:Friend|Guild) > \\w{1,16} (?:joined|left)\\.");
    /** Lines that open a game's end summary. */
    private static final String[] GAME_END = {"1st Killer - ", "1st Place - ", "Winner: ", "Winners: ",
            "Winning Team - ", "Reward Summary"};

    /** Null for the manifest entry. */
    private final RenderAccess.Hypixel sidebar;
    /** Null when the chat hook or its access is missing. */
    private final RenderAccess.HypixelChat chat;
    /** Null when the sender could not be bound. */
    private final Consumer<String> sendChat;
    private final BoolSetting hideLobbyJoins =
            register(new BoolSetting("Hide Lobby Join Messages", true));
    private final BoolSetting hideFriendJoins =
            register(new BoolSetting("Hide Friend and Guild Joins", false));
    private final BoolSetting autoGg = register(new BoolSetting("Auto GG", false));
    private final StringSetting ggMessage = register(new StringSetting("GG Message", "gg", 96, false,
            "gg", value -> !value.isEmpty() && value.chars().noneMatch(Character::isISOControl),
            String::trim));
    private final NumberSetting ggDelay = register(new NumberSetting("GG Delay (s)", 0, 5, 0.5, 1));
    /** The world whose game already got its GG, so one summary never sends twice. */
    private Object ggWorld;
    /** When the pending GG is due, or 0 when none is pending. */
    private long ggDue;

    public HypixelModule(GameAccess game, RenderAccess.Hypixel sidebar, RenderAccess.HypixelChat chat,
            Consumer<String> sendChat) {
        super(game, "Hypixel Mod", "Hides lobby join spam and says GG at the end of a game on Hypixel.",
                Category.MISC);
        this.sidebar = sidebar;
        this.chat = chat;
        this.sendChat = sendChat;
    }

    @Override
    protected void onDisable() {
        ggDue = 0;
    }

    @Override
    public void onTick() {
        if (ggDue == 0 || System.currentTimeMillis() < ggDue) return;
        ggDue = 0;
        // A GG that comes due after leaving Hypixel, or in another world, is dropped.
        if (sendChat != null && sidebar != null && onHypixel() && sidebar.world() == ggWorld) {
            sendChat.accept("/ac " + ggMessage.get());
        }
    }

    /** True when the chat line is withheld; may also schedule Auto GG. */
    public boolean hideChat(Object connection, Object packet) {
        if (chat == null || sidebar == null || connection != sidebar.connection() || !onHypixel()) {
            return false;
        }
        String text = chat.message(packet);
        if (text == null) return false;
        String line = text.trim();
        if (hideLobbyJoins.isOn() && LOBBY_JOIN.matcher(line).matches()) return true;
        if (hideFriendJoins.isOn() && FRIEND_OR_GUILD.matcher(line).matches()) return true;
        if (autoGg.isOn() && sendChat != null && gameEnded(line)) {
            Object world = sidebar.world();
            if (world != null && world != ggWorld) {
                ggWorld = world;
                ggDue = System.currentTimeMillis() + Math.round(ggDelay.getDouble() * 1000);
            }
        }
        return false;
    }

    private boolean onHypixel() {
        return game != null && SkyblockText.isHypixel(game.serverAddress());
    }

    private static boolean gameEnded(String line) {
        for (String start : GAME_END) {
            if (line.startsWith(start)) return true;
        }
        return false;
    }
}
