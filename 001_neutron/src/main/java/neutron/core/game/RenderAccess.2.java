/*
 * Resolves game classes, fields and methods through Mappings and exposes them as small typed
 * helpers for particles, boss bar, scoreboard sidebars, chat, player profiles and tab-list ping
 * drawing. Each inner class resolves everything it needs in its field initializers, so building
 * one either succeeds with every member in place or throws ReflectiveOperationException. The inner
 * classes are non-static and share the outer minecraftClass and minecraft: instance fields such as
 * player or world are read from minecraft on every call rather than cached. Static game members
 * are read and invoked with a null receiver.
 */
package neutron.core.game;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import neutron.core.mapping.Mappings;

public final class RenderAccess {
    /**
     * Class used to resolve the client's own fields and methods; every inner class looks up
     * members on it during construction.
     */
    private final Class<?> minecraftClass;
    /**
     * Live client instance; it is the receiver for every client field read, so values like the
     * player or world reflect the current moment.
     */
    private final Object minecraft;

    /**
     * Field initializers run in declaration order before the empty constructor body, so any
     * unresolved mapping aborts construction and no partly resolved Particles instance exists.
     */
    public final class Particles {
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Field settings = field(minecraftClass, Mappings.Member.SETTINGS);
        private final Field perspective = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.THIRD_PERSON);
        private final Class<?> crit = type(Mappings.GameClass.CRIT_FX);
        private final Class<?> explosion = type(Mappings.GameClass.EXPLOSION_FX);
        private final Class<?> largeExplosion = type(Mappings.GameClass.LARGE_EXPLOSION_FX);
        private final Class<?> hugeExplosion = type(Mappings.GameClass.HUGE_EXPLOSION_FX);
        private final Class<?> smoke = type(Mappings.GameClass.SMOKE_FX);
        private final Class<?> digging = type(Mappings.GameClass.DIGGING_FX);

        public Particles() throws ReflectiveOperationException {
        }

        public boolean isLocalPlayer(Object entity) {
            // Compares by identity against the player field read fresh on each call; a null entity
            // is always false, even when no player is loaded.
            return entity != null && entity == GameAccessImpl.get(player, minecraft);
        }

        public boolean isFirstPerson() {
            // Reads the settings object from the client, then its perspective field from it, and
            // unboxes it as an int; true only when that value is exactly 0.
            return (int) GameAccessImpl.get(perspective, GameAccessImpl.get(settings, minecraft)) == 0;
        }

        /**
         * isInstance returns false for null, so every particle check here is false for a null
         * argument.
         */
        public boolean isBlockDebris(Object particle) { return digging.isInstance(particle); }

        public boolean isCrit(Object particle) {
            return crit.isInstance(particle);
        }

        public boolean isExplosion(Object particle) {
            // Three separate classes are checked because each explosion size is its own type;
            // matching any one is enough.
            return explosion.isInstance(particle)
                    || largeExplosion.isInstance(particle)
                    || hugeExplosion.isInstance(particle);
        }

        public boolean isSmoke(Object particle) {
            return smoke.isInstance(particle);
        }
    }

    /**
     * Works on the renderer's layered particle lists so extra particle copies can be spawned,
     * capped and later removed.
     */
    public final class ParticleCopies {
        private final Class<?> effect = type(Mappings.GameClass.ENTITY_FX);
        private final Class<?> renderer = type(Mappings.GameClass.EFFECT_RENDERER);
        private final Field layers = field(renderer, Mappings.Member.FX_LAYERS);
        private final Method layer = method(effect, Mappings.Member.FX_LAYER);
        private final Method alpha = method(effect, Mappings.Member.FX_ALPHA);
        private final Method spawn = method(renderer, Mappings.Member.SPAWN_EFFECT_PARTICLE,
                int.class, double.class, double.class, double.class,
                double.class, double.class, double.class, int[].class);

        public ParticleCopies() throws ReflectiveOperationException {
        }

        public boolean hasRoom(Object owner, Object original) {
            // The renderer field holds a two-level array of lists; the first index is the
            // particle's own layer value, so this selects the pair of lists for that layer.
            List<?>[] layerLists = ((List<?>[][]) GameAccessImpl.get(layers, owner))[(int) GameAccessImpl.invoke(layer, original)];
            // The alpha value is unboxed as a float; exactly 1f picks list 1 and anything else
            // list 0. Example: layer 2 and alpha 0.5f check layers[2][0], which has room only
            // while it holds fewer than 4000 entries, so at 4000 this returns false.
            return layerLists[(float) GameAccessImpl.invoke(alpha, original) == 1f ? 1 : 0].size() < 4_000;
        }

        public Object spawn(Object owner, int id, double x, double y, double z,
                            double vx, double vy, double vz, int[] args) {
            // Delegates straight to the renderer's spawn method and returns whatever object it
            // yields, which callers can collect into the set given to remove.
            return GameAccessImpl.invoke(spawn, owner, id, x, y, z, vx, vy, vz, args);
        }

        public void remove(Object owner, Set<Object> copies) {
            // Copies are not tracked by position, so every layer and both lists in it are scanned.
            for (List<?>[] layerLists : (List<?>[][]) GameAccessImpl.get(layers, owner)) {
                // Membership uses the given set's contains, and the renderer's lists are changed
                // in place.
                for (List<?> list : layerLists) list.removeIf(copies::contains);
            }
        }
    }

    public final class ParticleStyle {
        /**
         * Fields are resolved in red, green, blue order, which the indices 0, 1 and 2 below depend
         * on.
         */
        private final Field[] rgb = fields(Mappings.GameClass.ENTITY_FX, Mappings.Member.PARTICLE_RED,
                Mappings.Member.PARTICLE_GREEN, Mappings.Member.PARTICLE_BLUE);

        public ParticleStyle() throws ReflectiveOperationException {
        }

        public Snapshot capture(Object particle) {
            return new Snapshot(particle);
        }

        /**
         * Holds the particle's color as it was at capture time, so apply can be called any number
         * of times and restore still returns the captured values.
         */
        public final class Snapshot {
            private final Object particle;
            private final float red, green, blue;

            private Snapshot(Object particle) {
                this.particle = particle;
                red = (float) GameAccessImpl.get(rgb[0], particle);
                green = (float) GameAccessImpl.get(rgb[1], particle);
                blue = (float) GameAccessImpl.get(rgb[2], particle);
            }

            /**
             * Takes the low 24 bits as 0xRRGGBB and scales each byte to 0..1; bits above 24 are
             * masked away. Example: 0xFF8000 gives red 255/255 = 1.0, green 128/255 ≈ 0.502, blue
             * 0.
             */
            public void apply(int color) {
                set(rgb[0], particle, ((color >> 16) & 0xff) / 255f);
                set(rgb[1], particle, ((color >> 8) & 0xff) / 255f);
                set(rgb[2], particle, (color & 0xff) / 255f);
            }

            /**
             * Writes the values from capture time, not the ones present just before apply.
             */
            public void restore() {
                set(rgb[0], particle, red);
                set(rgb[1], particle, green);
                set(rgb[2], particle, blue);
            }
        }
    }

    /**
     * The boss status members are static, so every read and write passes a null receiver.
     */
    public final class Bossbar {
        private final Class<?> status = type(Mappings.GameClass.BOSS_STATUS);
        private final Field name = field(status, Mappings.Member.BOSS_NAME);
        private final Field time = field(status, Mappings.Member.BOSS_STATUS_TIME);
        private final Field health = field(status, Mappings.Member.BOSS_HEALTH_SCALE);

        public Bossbar() throws ReflectiveOperationException {
        }

        public BossbarStatus capture() {
            String bossName = (String) GameAccessImpl.get(name, null);
            int remaining = (int) GameAccessImpl.get(time, null);
            // No snapshot when no boss name is set or the display timer is already used up.
            if (bossName == null || remaining <= 0) return null;

            BossbarStatus snapshot = new BossbarStatus(bossName, (float) GameAccessImpl.get(health, null));
            set(time, null, remaining - 1);
            return snapshot;
        }
    }

    /**
     * Immutable name and health pair; only Bossbar.capture creates one.
     */
    public static final class BossbarStatus {
        public final String name;
        public final float health;

        private BossbarStatus(String name, float health) {
            this.name = name;
            this.health = health;
        }
    }

    /**
     * Thin wrappers over scoreboard, objective and score methods; the other inner classes share
     * this one to read sidebars the same way.
     */
    public final class Scoreboard {
        private final Class<?> objective = type(Mappings.GameClass.SCORE_OBJECTIVE);
        private final Class<?> board = type(Mappings.GameClass.SCOREBOARD);
        private final Class<?> score = type(Mappings.GameClass.SCORE);
        private final Method objectiveBoard = method(objective, Mappings.Member.OBJECTIVE_SCOREBOARD);
        private final Method displayName = method(objective, Mappings.Member.OBJECTIVE_DISPLAY_NAME);
        private final Method sortedScores = method(board, Mappings.Member.SORTED_SCORES, objective);
        private final Method playerName = method(score, Mappings.Member.SCORE_PLAYER_NAME);
        private final Method points = method(score, Mappings.Member.SCORE_POINTS);
        /**
         * Also invoked directly by Bedwars, Hypixel and Skyblock to find a player's team on a
         * board.
         */
        private final Method playersTeam = method(board, Mappings.Member.PLAYERS_TEAM, String.class);
        private final Method formatName = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM),
                Mappings.Member.FORMAT_PLAYER_NAME, type(Mappings.GameClass.TEAM), String.class);

        public Scoreboard() throws ReflectiveOperationException {
        }

        public Object board(Object objective) {
            return GameAccessImpl.invoke(objectiveBoard, objective);
        }

        public String title(Object objective) {
            return (String) GameAccessImpl.invoke(displayName, objective);
        }

        public Collection<?> sortedScores(Object board, Object objective) {
            return (Collection<?>) GameAccessImpl.invoke(sortedScores, board, objective);
        }

        public String name(Object score) {
            return (String) GameAccessImpl.invoke(playerName, score);
        }

        public int points(Object score) {
            return (int) GameAccessImpl.invoke(points, score);
        }

        public String formattedName(Object board, String name) {
            // Looks up the player's team first, then calls the static formatter with that team and
            // the name; the team may be null when the player has none.
            return (String) GameAccessImpl.invoke(formatName, null, GameAccessImpl.invoke(playersTeam, board, name), name);
        }
    }

    public final class Bedwars {
        private static final int MAX_SIDEBAR_ROWS = 15;
        private final Scoreboard scoreboard = new Scoreboard();
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Method worldBoard = method(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_SCOREBOARD);
        private final Method objectiveAt = method(type(Mappings.GameClass.SCOREBOARD),
                Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
        private final Method teamFormat = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM), Mappings.Member.TEAM_CHAT_FORMAT);
        private final Method colorIndex = method(type(Mappings.GameClass.CHAT_FORMATTING), Mappings.Member.CHAT_COLOR_INDEX);
        private final Chat chat;

        /**
         * Chat is optional: any reflective, runtime or linkage failure while building it is passed
         * to the callback and leaves chat null, while the other mappings in this class still throw
         * on failure.
         */
        public Bedwars(Consumer<Throwable> chatUnavailable) throws ReflectiveOperationException {
            Chat chatAccess = null;
            try {
                chatAccess = new Chat();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
                chatUnavailable.accept(missing);
            }
            // Assigned once after the try so the final field is set on both paths.
            chat = chatAccess;
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Prefers the display slot tied to the player's team color, 3 plus the color index, and
         * falls back to slot 1. Example: color index 4 reads slot 7; if that slot is empty or the
         * player has no team, slot 1 is returned.
         */
        public Object sidebar(Object world, String playerName) {
            Object board = GameAccessImpl.invoke(worldBoard, world);
            Object team = GameAccessImpl.invoke(scoreboard.playersTeam, board, playerName);
            if (team != null) {
                int color = (int) GameAccessImpl.invoke(colorIndex, GameAccessImpl.invoke(teamFormat, team));
                // A negative color index skips the team slot, since 3 plus it would not be a team
                // slot.
                if (color >= 0) {
                    Object teamSidebar = GameAccessImpl.invoke(objectiveAt, board, 3 + color);
                    if (teamSidebar != null) return teamSidebar;
                }
            }
            return GameAccessImpl.invoke(objectiveAt, board, 1);
        }

        public String title(Object objective) {
            return scoreboard.title(objective);
        }

        /**
         * Drops null names and names starting with "#", then keeps the last 15 of the sorted names
         * in reverse order. Example: 20 names give skip 5, so indices 19 down to 5 become 15 rows
         * and the last sorted name is the first row.
         */
        public List<String> lines(Object objective) {
            Object board = scoreboard.board(objective);
            Collection<?> scores = scoreboard.sortedScores(board, objective);
            List<String> names = new ArrayList<>();
            for (Object score : scores) {
                String name = scoreboard.name(score);
                if (name != null && !name.startsWith("#")) names.add(name);
            }
            int skip = names.size() > 15 ? names.size() - 15 : 0;
            List<String> lines = new ArrayList<>(15);
            for (int i = names.size() - 1; i >= skip; i--) {
                // Each row is the name passed through the board's team formatting.
                lines.add(scoreboard.formattedName(board, names.get(i)));
            }
            return lines;
        }

        /**
         * Returns null when Chat could not be built in the constructor.
         */
        public Chat chat() {
            return chat;
        }
    }

    public final class Hypixel {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Method netHandler = method(minecraftClass, Mappings.Member.GET_NET_HANDLER);
        private final Method worldScoreboard = method(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_SCOREBOARD);
        private final Method objectiveAt = method(type(Mappings.GameClass.SCOREBOARD),
                Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
        private final Method teamFormat = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM), Mappings.Member.TEAM_CHAT_FORMAT);
        private final Method colorIndex = method(type(Mappings.GameClass.CHAT_FORMATTING), Mappings.Member.CHAT_FORMAT_COLOR_INDEX);
        private final Scoreboard scoreboard = new Scoreboard();

        public Hypixel() throws ReflectiveOperationException {
        }

        public Object connection() {
            return GameAccessImpl.invoke(netHandler, minecraft);
        }

        public Object world() {
            return GameAccessImpl.get(world, minecraft);
        }

        /**
         * Same slot choice as Bedwars.sidebar: slot 3 plus the team color index when set,
         * otherwise slot 1.
         */
        public Object sidebar(Object level, String playerName) {
            Object board = GameAccessImpl.invoke(worldScoreboard, level);
            Object team = GameAccessImpl.invoke(scoreboard.playersTeam, board, playerName);
            if (team != null) {
                int color = (int) GameAccessImpl.invoke(colorIndex, GameAccessImpl.invoke(teamFormat, team));
                if (color >= 0) {
                    Object objective = GameAccessImpl.invoke(objectiveAt, board, color + 3);
                    if (objective != null) return objective;
                }
            }
            return GameAccessImpl.invoke(objectiveAt, board, 1);
        }

        public String title(Object objective) {
            return scoreboard.title(objective);
        }

        public List<String> rows(Object objective) {
            Object board = scoreboard.board(objective);
            // Copied into a list so scores can be walked by index from the end.
            List<?> scores = new ArrayList<>(scoreboard.sortedScores(board, objective));
            List<String> rows = new ArrayList<>(Math.min(scores.size(), 15));
            // Walks from the last score backward and stops once 15 rows are kept, so filtered-out
            // names do not use up rows; the result matches Bedwars.lines.
            for (int i = scores.size() - 1; i >= 0 && rows.size() < 15; i--) {
                String name = scoreboard.name(scores.get(i));
                if (name != null && !name.startsWith("#"))
                    rows.add(scoreboard.formattedName(board, name));
            }
            return rows;
        }
    }

    /**
     * Resolves the player field and send method once, throwing here if either is missing.
     */
    public Consumer<String> hypixelChatSender() throws ReflectiveOperationException {
        Field player = field(minecraftClass, Mappings.Member.PLAYER);
        Method send = method(type(Mappings.GameClass.PLAYER), Mappings.Member.SEND_CHAT_MESSAGE, String.class);
        return message -> {
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // The player is read again for every message, and messages are dropped when no player
            // exists.
            if (localPlayer != null) GameAccessImpl.invoke(send, localPlayer, message);
        };
    }

    public final class HypixelChat {
        private final Class<?> packet = type(Mappings.GameClass.CHAT_PACKET);
        private final Method packetType = method(packet, Mappings.Member.CHAT_PACKET_TYPE);
        private final Method component = method(packet, Mappings.Member.CHAT_PACKET_COMPONENT);
        private final Method plainText = method(type(Mappings.GameClass.CHAT_COMPONENT), Mappings.Member.CHAT_PLAIN_TEXT);

        public HypixelChat() throws ReflectiveOperationException {
        }

        /**
         * The packet's type byte is unboxed from a Byte; only types 0 and 1 yield plain text,
         * every other type returns null.
         */
        public String message(Object incoming) {
            byte type = (Byte) GameAccessImpl.invoke(packetType, incoming);
            return (type == 0 || type == 1)
                    ? (String) GameAccessImpl.invoke(plainText, GameAccessImpl.invoke(component, incoming))
                    : null;
        }
    }

    public final class HypixelStats {
        private final Method profile = method(type(Mappings.GameClass.PLAYER_INFO), Mappings.Member.PLAYER_INFO_PROFILE);
        /**
         * getId and getName are looked up by their plain names on the profile method's return
         * type, since that type comes from outside the mappings; getMethod finds public methods
         * only.
         */
        private final Method id = profile.getReturnType().getMethod("getId");
        private final Method name = profile.getReturnType().getMethod("getName");

        public HypixelStats() throws ReflectiveOperationException {
        }

        public Object profile(Object playerInfo) {
            return GameAccessImpl.invoke(profile, playerInfo);
        }

        public UUID id(Object gameProfile) {
            return (UUID) GameAccessImpl.invoke(id, gameProfile);
        }

        public String name(Object gameProfile) {
            return (String) GameAccessImpl.invoke(name, gameProfile);
        }
    }

    /**
     * Locates the current sidebar objective from the client's own world and player, using the same
     * slot rule as the other sidebar helpers.
     */
    public final class Skyblock {
        private final Field world = field(minecraftClass, Mappings.Member.WORLD);
        private final Field player = field(minecraftClass, Mappings.Member.PLAYER);
        private final Method worldScoreboard = method(type(Mappings.GameClass.WORLD), Mappings.Member.WORLD_SCOREBOARD);
        private final Method playerName = method(type(Mappings.GameClass.PLAYER), Mappings.Member.PLAYER_NAME);
        private final Method displaySlot = method(type(Mappings.GameClass.SCOREBOARD),
                Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
        private final Method teamFormat = method(type(Mappings.GameClass.SCORE_PLAYER_TEAM), Mappings.Member.TEAM_CHAT_FORMAT);
        private final Method colorIndex = method(type(Mappings.GameClass.CHAT_FORMATTING), Mappings.Member.CHAT_COLOR_INDEX);
        private final Scoreboard scoreboard = new Scoreboard();

        public Skyblock() throws ReflectiveOperationException {
        }

        public Object objective() {
            Object level = GameAccessImpl.get(world, minecraft);
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            // Null when no world or no player is loaded, so callers can call this at any time.
            if (level == null || localPlayer == null)
                return null;
            Object board = GameAccessImpl.invoke(worldScoreboard, level);
            // A world without a scoreboard also yields null rather than an exception.
            return board == null ? null : objective(board, (String) GameAccessImpl.invoke(playerName, localPlayer));
        }

        public Object objective(Object board, String name) {
            Object team = GameAccessImpl.invoke(scoreboard.playersTeam, board, name);
            if (team != null) {
                Object format = GameAccessImpl.invoke(teamFormat, team);
                int color = (int) GameAccessImpl.invoke(colorIndex, format);
                if (color >= 0) {
                    Object objective = GameAccessImpl.invoke(displaySlot, board, 3 + color);
                    if (objective != null) return objective;
                }
            }
            // Fallback when the player has no team, the color index is negative or the team slot
            // is empty.
            return GameAccessImpl.invoke(displaySlot, board, 1);
        }

        public String title(Object objective) {
            return scoreboard.title(objective);
        }

        /**
         * Same filtering and ordering as Bedwars.lines: at most 15 rows, newest sorted entry
         * first, "#" names skipped.
         */
        public List<String> visibleRows(Object objective) {
            Object board = scoreboard.board(objective);
            Collection<?> scores = scoreboard.sortedScores(board, objective);
            List<String> names = new ArrayList<>();
            for (Object score : scores) {
                String name = scoreboard.name(score);
                if (name != null && !name.startsWith("#")) names.add(name);
            }
            int start = names.size() > 15 ? names.size() - 15 : 0;
            List<String> rows = new ArrayList<>(15);
            for (int i = names.size() - 1; i >= start; i--) {
                rows.add(scoreboard.formattedName(board, names.get(i)));
            }
            return rows;
        }
    }

    /**
     * Resolves the plain-text method once; the returned function then calls it on each component
     * given.
     */
    public Function<Object, String> skyblockChatText() throws ReflectiveOperationException {
        Method plain = method(type(Mappings.GameClass.CHAT_COMPONENT), Mappings.Member.CHAT_PLAIN_TEXT);
        return component -> (String) GameAccessImpl.invoke(plain, component);
    }

    /**
     * Reads tab-list latency and draws text with the client font, then puts the GL texture and
     * color state back.
     */
    public final class TabPing {
        private final Class<?> fontType = type(Mappings.GameClass.FONT_RENDERER);
        private final Class<?> gl = type(Mappings.GameClass.GL_STATE_MANAGER);
        private final Field font = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
        private final Method response = method(type(Mappings.GameClass.PLAYER_INFO), Mappings.Member.GET_RESPONSE_TIME);
        private final Method width = method(fontType, Mappings.Member.STRING_WIDTH, String.class);
        private final Method draw = method(fontType, Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG,
                String.class, float.class, float.class, int.class, boolean.class);
        private final Method bind = method(gl, Mappings.Member.BIND_GL_TEXTURE, int.class);
        private final Method color = method(gl, Mappings.Member.GL_COLOR,
                float.class, float.class, float.class, float.class);

        public TabPing() throws ReflectiveOperationException {
        }

        public Object font() {
            return GameAccessImpl.get(font, minecraft);
        }

        public int latency(Object playerInfo) {
            return (int) GameAccessImpl.invoke(response, playerInfo);
        }

        public int width(Object font, String text) {
            return (int) GameAccessImpl.invoke(width, font, text);
        }

        public void draw(Object font, String text, int x, int y, int argb, boolean shadow) {
            // The mapped draw method takes float coordinates, so the ints are widened before the
            // call.
            GameAccessImpl.invoke(draw, font, text, (float) x, (float) y, argb, shadow);
        }

        /**
         * Both GL calls are static; after binding the given texture the color is reset to opaque
         * white (1, 1, 1, 1) so later drawing is not tinted by the text color.
         */
        public void restoreTextState(int texture) {
            GameAccessImpl.invoke(bind, null, texture);
            GameAccessImpl.invoke(color, null, 1f, 1f, 1f, 1f);
        }
    }
}
