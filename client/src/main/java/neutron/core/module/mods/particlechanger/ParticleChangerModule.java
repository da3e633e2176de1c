/*
 * Particle Changer: filters, multiplies, resizes and recolours particles. Block debris, explosion
 * and smoke particles can be dropped as they are added; every hit can show critical and sharpness
 * particles; critical-hit particles can be spawned several times over (the copies are tracked and
 * taken out again when the module turns off) and drawn in another colour; all particles can be
 * drawn larger or smaller; and your own potion swirls can be hidden in first person. Copies and
 * colours need their own game access, which may be null; their settings then do not exist.
 */
package neutron.core.module.mods.particlechanger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

public final class ParticleChangerModule extends Module {
    /** The game's particle ids for critical-hit and sharpness (magic critical) particles. */
    static final int CRIT = 9, CRIT_MAGIC = 10;

    private final RenderAccess.Particles particles;
    private final RenderAccess.ParticleCopies copies;
    private final RenderAccess.ParticleStyle style;
    private final BoolSetting hideDebris = register(new BoolSetting("Hide Block Debris", false));
    private final BoolSetting hideExplosions = register(new BoolSetting("Hide Explosions", false));
    private final BoolSetting hideSmoke = register(new BoolSetting("Hide Smoke", false));
    private final NumberSetting size = register(new NumberSetting("Particle Size", 0.25D, 2D, 0.05D, 1D));
    private final BoolSetting alwaysCritical = register(new BoolSetting("Always Show Crits", false));
    private final BoolSetting alwaysSharpness = register(new BoolSetting("Always Show Sharpness", false));
    private final BoolSetting hideOwnPotions = register(new BoolSetting("Hide Own Potion Swirls", false));
    private final NumberSetting multiplier;
    private final BoolSetting recolor;
    private final ColorSetting critColor;

    /** Copies spawned by this module, weakly held so dead particles drop out. */
    private final Set<Object> spawned = Collections.newSetFromMap(new WeakHashMap<>());
    private Object renderer;
    /** Set while copies are spawned, since each spawn runs the copy hook again. */
    private boolean copying;
    private RenderAccess.ParticleStyle.Snapshot styled;

    public ParticleChangerModule(GameAccess game, RenderAccess.Particles particles,
            RenderAccess.ParticleCopies copies, RenderAccess.ParticleStyle style) {
        super(game, "Particle Changer", "Filter, multiply, resize and recolour particles", Category.RENDER);
        this.particles = particles;
        this.copies = copies;
        this.style = style;
        // Without any access (the manifest build) every setting is listed.
        boolean manifest = particles == null;
        multiplier = copies == null && !manifest ? null
                : register(new NumberSetting("Crit Multiplier", 1D, 10D, 1D, 1D));
        recolor = style == null && !manifest ? null : register(new BoolSetting("Recolor Crits", false));
        critColor = style == null && !manifest ? null : register(new ColorSetting("Crit Color", 0xFF5555));
    }

    /** True when the particle is dropped instead of added. */
    public boolean skipParticle(Object particle) {
        return skip(particles.isBlockDebris(particle), particles.isExplosion(particle), particles.isSmoke(particle),
                hideDebris.isOn(), hideExplosions.isOn(), hideSmoke.isOn());
    }

    /** A particle is dropped when it is of a kind the user hid. */
    static boolean skip(boolean debris, boolean explosion, boolean smoke, boolean hideDebris,
            boolean hideExplosions, boolean hideSmoke) {
        return debris && hideDebris || explosion && hideExplosions || smoke && hideSmoke;
    }

    /** How many extra copies a spawned particle gets: multiplier - 1 for critical kinds, else 0. */
    static int extraCopies(int id, int multiplier) {
        return id == CRIT || id == CRIT_MAGIC ? Math.max(0, multiplier - 1) : 0;
    }

    /** After the game spawned a particle: spawns the extra copies while its list has room. */
    public void copyParticle(Object original, Object renderer, int id, double x, double y, double z,
            double vx, double vy, double vz, int[] args) {
        if (copies == null || multiplier == null || copying || original == null) return;
        int extra = extraCopies(id, multiplier.get().intValue());
        if (extra == 0) return;
        this.renderer = renderer;
        copying = true;
        try {
            for (int i = 0; i < extra && copies.hasRoom(renderer, original); i++) {
                Object copy = copies.spawn(renderer, id, x, y, z, vx, vy, vz, args);
                if (copy != null) spawned.add(copy);
            }
        } finally {
            copying = false;
        }
    }

    /** The particle size factor times the size setting. */
    public float scale(float vanilla) {
        return vanilla * size.getFloat();
    }

    /** Around each particle's draw: recolours critical particles at begin, restores them after. */
    public void styleParticle(Object particle, boolean begin) {
        if (style == null || recolor == null) return;
        if (begin) {
            restoreStyle();
            if (recolor.isOn() && particles.isCrit(particle)) {
                styled = style.capture(particle);
                styled.apply(critColor.get());
            }
        } else {
            restoreStyle();
        }
    }

    private void restoreStyle() {
        if (styled != null) {
            styled.restore();
            styled = null;
        }
    }

    /** Whether the hit shows critical particles. */
    public boolean critical(boolean vanilla, Object attacker) {
        return vanilla || alwaysCritical.isOn() && particles.isLocalPlayer(attacker);
    }

    /** The enchantment bonus that decides whether sharpness particles show; positive forces them. */
    public float enchantCritical(float vanilla, Object attacker) {
        return vanilla <= 0F && alwaysSharpness.isOn() && particles.isLocalPlayer(attacker) ? 1F : vanilla;
    }

    /** The potion colour that drives an entity's swirls; 0 means none. */
    public int potionColor(int vanilla, Object entity) {
        return hideOwnPotions.isOn() && particles.isLocalPlayer(entity) && particles.isFirstPerson() ? 0 : vanilla;
    }

    @Override
    protected void onDisable() {
        restoreStyle();
        if (copies != null && renderer != null && !spawned.isEmpty()) copies.remove(renderer, spawned);
        spawned.clear();
        renderer = null;
    }
}
