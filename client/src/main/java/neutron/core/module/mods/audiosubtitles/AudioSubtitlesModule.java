/*
 * Audio Subtitles: lists the sounds you hear as short captions in a HUD box, newest at the
 * bottom, each fading out a few seconds after it last played. A caption gets an arrow pointing to
 * the side its sound came from ("<" left, ">" right), worked out from the listener's position and
 * facing when the box is drawn; sounds without a position (music, interface clicks) get none.
 * Hearing the same caption again moves it to the bottom and starts its time afresh.
 */
package neutron.core.module.mods.audiosubtitles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

public final class AudioSubtitlesModule extends HudElement {
    /** The most captions shown at once; older ones are dropped first. */
    static final int MAX_CAPTIONS = 8;
    /** Event-name groups that say nothing about the sound and are left out of captions. */
    private static final List<String> GENERIC = List.of("random", "mob", "game", "neutral", "hostile", "player");

    /** One caption: where its sound last played (null when not positional) and when. */
    private static final class Heard {
        double[] position;
        long time;
    }

    private final RenderAccess.AudioSubtitles access;
    private final HudFormat format = new HudFormat(this, "", "{value}");
    private final NumberSetting duration = register(new NumberSetting("Duration (s)", 1D, 10D, 0.5D, 3D));
    private final NumberSetting minimumVolume = register(new NumberSetting("Minimum Volume", 0D, 1D, 0.05D, 0D));
    /** Captions by text, oldest first; written from the sound thread, read while drawing. */
    private final Map<String, Heard> heard = new LinkedHashMap<>();

    public AudioSubtitlesModule(GameAccess game, RenderAccess.AudioSubtitles access) {
        super(game, "Audio Subtitles", "Show captions for the sounds around you", Category.HUD,
                100, 80, HudLayout.Anchor.BOTTOM_RIGHT, -4, -36, -1);
        this.access = access;
    }

    /** Records a sound the game just started playing. */
    public void soundPlayed(Object sound) {
        if (access.volume(sound) < minimumVolume.getFloat()) return;
        String caption = caption(access.soundId(sound));
        if (caption.isEmpty()) return;
        Heard entry = new Heard();
        entry.position = access.positional(sound) ? access.position(sound) : null;
        entry.time = System.currentTimeMillis();
        synchronized (heard) {
            heard.remove(caption);
            heard.put(caption, entry);
            while (heard.size() > MAX_CAPTIONS) {
                Iterator<String> oldest = heard.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }
    }

    /**
     * A caption from an event name: the namespace and generic groups dropped, the rest as
     * capitalised words. "minecraft:mob.zombie.say" gives "Zombie Say", "dig.stone" gives
     * "Dig Stone".
     */
    static String caption(String event) {
        if (event == null) return "";
        String path = event.substring(event.indexOf(':') + 1);
        StringBuilder text = new StringBuilder();
        for (String word : path.split("[._/]")) {
            if (word.isEmpty() || GENERIC.contains(word) || word.chars().allMatch(Character::isDigit)) continue;
            if (text.length() > 0) text.append(' ');
            text.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return text.toString();
    }

    /**
     * Which side a sound is on for a listener at (x, z) facing yaw (the game's degrees: 0 is +z,
     * turning right increases it): -1 left, 1 right, 0 roughly ahead or behind (within 30 degrees).
     */
    static int side(double listenerX, double listenerZ, float yaw, double soundX, double soundZ) {
        double dx = soundX - listenerX, dz = soundZ - listenerZ;
        if (dx == 0 && dz == 0) return 0;
        double toward = Math.toDegrees(Math.atan2(-dx, dz));
        double sine = Math.sin(Math.toRadians(toward - yaw));
        return sine > 0.5 ? 1 : sine < -0.5 ? -1 : 0;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        long now = System.currentTimeMillis();
        long shown = (long) (duration.getDouble() * 1000D);
        Object player = access.player();
        double[] listener = player == null ? null : access.listenerPosition(player);
        float yaw = player == null ? 0F : access.yaw(player);
        List<HudFormat.Line> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        synchronized (heard) {
            heard.values().removeIf(entry -> now - entry.time > shown);
            for (Map.Entry<String, Heard> entry : heard.entrySet()) {
                double[] at = entry.getValue().position;
                int side = listener == null || at == null ? 0 : side(listener[0], listener[2], yaw, at[0], at[2]);
                String text = (side < 0 ? "< " : "  ") + entry.getKey() + (side > 0 ? " >" : "  ");
                lines.add(format.valueOnly(text));
                // Fades out over the last half of its time.
                float left = (shown - (now - entry.getValue().time)) / (float) shown;
                colors.add(Theme.fade(color(), Math.min(1F, left * 2F)));
            }
        }
        int[] rowColors = new int[colors.size()];
        for (int i = 0; i < rowColors.length; i++) rowColors[i] = colors.get(i);
        drawValues(r, screenWidth, screenHeight, r.caption, format, rowColors, lines.toArray(new HudFormat.Line[0]));
    }

    @Override
    protected void onDisable() {
        synchronized (heard) {
            heard.clear();
        }
    }
}
