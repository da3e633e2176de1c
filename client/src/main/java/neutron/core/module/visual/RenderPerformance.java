/*
 * Lightens particle rendering by refusing some new particles before the game adds them: the
 * VISUAL_PARTICLE hook asks admit for each one. A particle farther from the camera than the
 * distance setting is refused, and so is every particle past the per-tick budget; onTick starts a
 * new budget. Camera and particle positions are read through Mappings; if they cannot be resolved
 * only the budget applies.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

/** Particle admission by distance and by a per-tick budget. */
public final class RenderPerformance extends Module {
    static final String NAME = "Render Performance";

    private final NumberSetting distance = register(new NumberSetting("Particle Distance", 4.0, 64.0, 1.0, 32.0));
    private final NumberSetting budget = register(new NumberSetting("Particles per Tick", 10.0, 500.0, 10.0, 200.0));
    private final Object minecraft;
    /** Null when the game members could not be resolved; then distance is not checked. */
    private final Positions positions;
    /** Particles admitted since the last tick; written from the game thread only. */
    private int admitted;

    public RenderPerformance(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, NAME, "Skip distant and excess particles.", Category.RENDER);
        this.minecraft = minecraft;
        positions = Positions.resolve(minecraft, mappings);
    }

    @Override
    public void onTick() {
        admitted = 0;
    }

    @Override
    protected void onEnable() {
        admitted = 0;
    }

    /**
     * False for a particle beyond the distance setting (measured in a straight line from the
     * camera) or once the budget of this tick is used up; refused particles do not count against
     * the budget. RenderModules asks only while the module is enabled.
     */
    public boolean admit(Object particle) {
        if (particle != null && positions != null) {
            try {
                Object camera = positions.camera.invoke(minecraft);
                if (camera != null) {
                    double dx = positions.x.getDouble(particle) - positions.x.getDouble(camera);
                    double dy = positions.y.getDouble(particle) - positions.y.getDouble(camera);
                    double dz = positions.z.getDouble(particle) - positions.z.getDouble(camera);
                    double limit = distance.getDouble();
                    if (dx * dx + dy * dy + dz * dz > limit * limit) return false;
                }
            } catch (ReflectiveOperationException | RuntimeException unavailable) {
                // An unreadable position is not culled by distance.
            }
        }
        if (admitted >= (int) budget.getDouble()) return false;
        admitted++;
        return true;
    }

    /** Camera getter and entity position fields; particles are entities in this game version. */
    private static final class Positions {
        final Method camera;
        final Field x;
        final Field y;
        final Field z;

        private Positions(Method camera, Field x, Field y, Field z) {
            this.camera = camera;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        static Positions resolve(Object minecraft, Mappings mappings) {
            if (minecraft == null || mappings == null) return null;
            try {
                ClassLoader loader = minecraft.getClass().getClassLoader();
                Class<?> entity = Mappings.GameClass.ENTITY.resolve(mappings, loader);
                return new Positions(
                        Mappings.GameClass.MINECRAFT.resolve(mappings, loader)
                                .getMethod(Mappings.Member.VIEW_ENTITY.in(mappings)),
                        entity.getField(Mappings.Member.POS_X.in(mappings)),
                        entity.getField(Mappings.Member.POS_Y.in(mappings)),
                        entity.getField(Mappings.Member.POS_Z.in(mappings)));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return null;
            }
        }
    }
}
