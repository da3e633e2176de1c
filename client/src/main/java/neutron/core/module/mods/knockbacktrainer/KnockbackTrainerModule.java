/*
 * Measures the knockback the local player takes and shows the last one and the average of recent
 * ones in a HUD box. The hooks bracket the game applying a velocity: beforeMotion and afterMotion
 * run around a velocity update for an entity (or, with a null entity, around an explosion push on
 * the local player). A velocity update counts only for the local player and only shortly after
 * recordHurt reported the player hurt, so plain movement corrections are left out; its knockback
 * is the velocity set. An explosion counts always, as the change it made to the velocity.
 */
package neutron.core.module.mods.knockbacktrainer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** HUD readout of received knockback. */
public final class KnockbackTrainerModule extends HudElement {
    private final RenderAccess.Knockback access;
    private final NumberSetting samples = register(new NumberSetting("Average Samples", 1, 50, 1, 10));
    private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
            "{label} = row name (Last, Average), {value} = horizontal and vertical knockback");
    private final Sampler sampler = new Sampler();
    private Object world;

    public KnockbackTrainerModule(GameAccess game, RenderAccess.Knockback access) {
        super(game, "Knockback Trainer", "Shows the knockback you take.", Category.HUD, 88f, 65f,
                HudLayout.Anchor.TOP_RIGHT, -18f, 300f, -1);
        this.access = access;
    }

    public void recordHurt(Object player) {
        if (player != null && player == access.player()) sampler.hurt(System.nanoTime());
    }

    public void beforeMotion(Object entity) {
        Object player = access.player();
        if (player == null || entity != null && entity != player) return;
        RenderAccess.Vec motion = access.motion(player);
        sampler.before(motion.x, motion.y, motion.z);
    }

    public void afterMotion(Object entity) {
        Object player = access.player();
        if (player == null || entity != null && entity != player) return;
        RenderAccess.Vec motion = access.motion(player);
        sampler.after(motion.x, motion.y, motion.z, entity == null, System.nanoTime(),
                samples.get().intValue());
    }

    @Override protected void onDisable() {
        sampler.clear();
        world = null;
    }

    @Override protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        Object level = access.world();
        if (level == null) return;
        if (level != world) {
            sampler.clear();
            world = level;
        }
        double[] last = sampler.last();
        double[] average = sampler.average();
        drawValues(r, width, height, r.value, display, color(),
                display.row("Last ", format(last)), display.row("Average ", format(average)));
    }

    private static String format(double[] knockback) {
        return knockback == null ? "--"
                : String.format(Locale.ROOT, "H %.3f  V %.3f", knockback[0], knockback[1]);
    }

    /** The sampling rule, apart from the game; samples are {horizontal, vertical}. */
    static final class Sampler {
        /** How long after a hurt a velocity update still counts as its knockback. */
        static final long HURT_WINDOW_NANOS = 500_000_000L;
        private final Deque<double[]> recent = new ArrayDeque<>();
        private double[] before;
        private long hurtAt;
        private boolean hurt;

        void hurt(long now) {
            hurt = true;
            hurtAt = now;
        }

        void before(double x, double y, double z) {
            before = new double[]{x, y, z};
        }

        /** Pairs with the last before; returns the sample recorded, or null. */
        double[] after(double x, double y, double z, boolean explosion, long now, int keep) {
            double[] start = before;
            before = null;
            if (start == null) return null;
            double[] sample;
            if (explosion) {
                sample = sample(x - start[0], y - start[1], z - start[2]);
            } else {
                if (!hurt || now - hurtAt > HURT_WINDOW_NANOS) return null;
                hurt = false;
                sample = sample(x, y, z);
            }
            recent.addLast(sample);
            while (recent.size() > Math.max(1, keep)) recent.removeFirst();
            return sample;
        }

        private static double[] sample(double x, double y, double z) {
            return new double[]{Math.sqrt(x * x + z * z), y};
        }

        double[] last() {
            return recent.peekLast();
        }

        double[] average() {
            if (recent.isEmpty()) return null;
            double horizontal = 0, vertical = 0;
            for (double[] sample : recent) {
                horizontal += sample[0];
                vertical += sample[1];
            }
            return new double[]{horizontal / recent.size(), vertical / recent.size()};
        }

        void clear() {
            recent.clear();
            before = null;
            hurt = false;
        }
    }
}
