/*
 * Keeps a snapshot of nearby moving light sources and blends it into the block light the game asks
 * for by position. Game classes and members are looked up once through Mappings in Bindings; if
 * that lookup fails, bindings and sources stay null, the snapshot stays empty and the module does
 * nothing. onTick rebuilds the snapshot from LightSources, and replace publishes it and marks the
 * changed block ranges for redraw in the renderer. onTick and onDisable are synchronized, while
 * light() reads only the volatile snapshot without a lock.
 */
package neutron.core.module.visual;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.features.render.DynamicLightSnapshot;

/** Lights nearby blocks around moving light sources. */
public final class DynamicLights extends Module {
    static final String NAME = "Dynamic Lights";
    private final ModeSetting quality = (ModeSetting) register(new ModeSetting(
            "Quality", new String[] { "Fast", "Fancy" }, "Fast"));
    private final NumberSetting radius = (NumberSetting) register(new NumberSetting(
            "Radius", 2.0, 8.0, 1.0, 7.0));
    private final Object minecraft;
    private final LightSources sources;
    private final Bindings bindings;
    /**
     * Volatile so that light() always sees a fully built snapshot, old or new.
     */
    private volatile DynamicLightSnapshot snapshot = DynamicLightSnapshot.EMPTY;

    private Object world;
    private Object renderer;
    /**
     * Ticks left to wait before the next rebuild; Fast sets 3, so a rebuild runs on every fourth
     * tick.
     */
    private int skipTicks;

    public DynamicLights(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, NAME,
                "Light nearby blocks around moving light sources.",
                Category.RENDER);
        this.minecraft = minecraft;
        bindings = Bindings.resolve(minecraft, mappings);
        // Left null when bindings failed; onTick returns before it would be used.
        sources = bindings == null ? null : new LightSources(minecraft, mappings);
    }

    /**
     * Combines the packed light value at a block position with the current dynamic light snapshot.
     */
    public int light(Object position, int vanilla) {
        DynamicLightSnapshot current = snapshot;
        // Exits before any reflective call when there are no lights, when the low byte of the
        // packed value is already 240 or more, or when there is no position. With no bindings the
        // snapshot is always empty, so bindings is never read here.
        if (current.isEmpty() || (vanilla & 0xff) >= 240 || position == null) {
            return vanilla;
        }
        // Any failure in the getters falls back to the unchanged value instead of reaching the
        // caller.
        try {
            return current.light(
                    (int) bindings.x.invokeExact(position),
                    (int) bindings.y.invokeExact(position),
                    (int) bindings.z.invokeExact(position), vanilla);
        } catch (Throwable unavailable) {
            return vanilla;
        }
    }

    public synchronized void onTick() {
        if (bindings == null || !isEnabled()) {
            return;
        }

        try {
            Object nextWorld = bindings.world.get(minecraft);
            Object nextRenderer = bindings.renderer.get(minecraft);
            // On a world or renderer change the old snapshot is dropped without marking anything,
            // and skipTicks is reset so the new world is rebuilt on this same tick.
            if (nextWorld != world || nextRenderer != renderer) {
                snapshot = DynamicLightSnapshot.EMPTY;
                world = nextWorld;
                renderer = nextRenderer;
                skipTicks = 0;
            }
            // Post-decrement: from 3 the check sees 3, 2 and 1 and returns, then sees 0, lets the
            // rebuild run and leaves -1 until it is set again below.
            if (world == null || renderer == null || skipTicks-- > 0) {
                return;
            }
            boolean fancy = "Fancy".equals(quality.get());
            skipTicks = fancy ? 0 : 3;
            DynamicLightSnapshot.Builder builder =
                    new DynamicLightSnapshot.Builder(fancy);
            // The setting holds a Double; intValue truncates it, so 7.0 becomes 7.
            int reach = ((Double) radius.get()).intValue();
            LightSources.Sink sink = new LightSources.Sink() {
                @Override
                public void source(double x, double y, double z, int level) {
                    builder.source(x, y, z, level);
                }

                @Override
                public boolean full() {
                    return builder.full();
                }
            };
            // If the world returned by collect is not the tracked one, no snapshot is built from
            // those sources and the lights are cleared instead.
            Object collectedWorld = sources.collect(sink, 32);
            if (collectedWorld != world) {
                replace(DynamicLightSnapshot.EMPTY);
            } else if (!builder.matches(snapshot, reach)) {
                replace(builder.build(reach));
            }
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError unavailable) {
            // Any failure drops the lights and forgets the world and renderer, so the next tick
            // starts again from scratch.
            clear();
        }
    }

    /**
     * Returns early for the same instance. Otherwise it diffs in both directions, so areas lit
     * only by the old snapshot and areas lit only by the new one are both marked.
     */
    private void replace(DynamicLightSnapshot next)
            throws ReflectiveOperationException {
        DynamicLightSnapshot previous = snapshot;
        if (previous == next) {
            return;
        }
        snapshot = next;

        DynamicLightSnapshot.DirtyRange dirty = (minx, miny, minz, maxx, maxy, maxz) ->
                bindings.mark.invoke(renderer, minx, miny, minz, maxx, maxy, maxz);
        previous.dirtyDifferences(next, dirty);
        next.dirtyDifferences(previous, dirty);
    }

    @Override
    protected synchronized void onDisable() {
        clear();
    }

    private void clear() {
        try {
            // Marks the old lit area only while the game still shows the tracked world; renderer
            // is null whenever bindings is null, so bindings is not read then. The finally block
            // resets all state even if marking fails.
            if (renderer != null && world == bindings.world.get(minecraft)) {
                replace(DynamicLightSnapshot.EMPTY);
            }
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError ignored) {
        } finally {
            snapshot = DynamicLightSnapshot.EMPTY;
            world = null;
            renderer = null;
            skipTicks = 0;
        }
    }

    /**
     * Reflective handles for the game members; resolve returns null if any one of them cannot be
     * found.
     */
    private static final class Bindings {
        final MethodHandle x;
        final MethodHandle y;
        final MethodHandle z;
        final Field renderer;
        final Field world;
        final Method mark;

        static Bindings resolve(Object minecraft, Mappings mappings) {
            if (minecraft == null || mappings == null) return null;
            try {
                return new Bindings(
                        minecraft.getClass().getClassLoader(), mappings);
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError unavailable) {
                return null;
            }
        }

        Bindings(ClassLoader loader, Mappings maps)
                throws ReflectiveOperationException {
            // The coordinate getters are typed (Object)int so light() can call invokeExact with a
            // plain Object position.
            Class<?> pos = Mappings.GameClass.BLOCKPOS.resolve(maps, loader);
            x = getter(pos, Mappings.Member.BLOCK_POS_X.in(maps));
            y = getter(pos, Mappings.Member.BLOCK_POS_Y.in(maps));
            z = getter(pos, Mappings.Member.BLOCK_POS_Z.in(maps));

            Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(maps, loader);
            renderer = mc.getField(Mappings.Member.RENDER_GLOBAL.in(maps));
            world = mc.getField(Mappings.Member.WORLD.in(maps));
            mark = Mappings.GameClass.RENDER_GLOBAL.resolve(maps, loader)
                    .getDeclaredMethod(Mappings.Member.MARK_BLOCKS_FOR_UPDATE.in(maps),
                            int.class, int.class, int.class,
                            int.class, int.class, int.class);
            // Needed because mark is found with getDeclaredMethod and need not be public.
            mark.setAccessible(true);
        }

        private static MethodHandle getter(Class<?> pos, String name)
                throws ReflectiveOperationException {
            return MethodHandles.publicLookup()
                    .findVirtual(pos, name,
                            MethodType.methodType(int.class))
                    .asType(MethodType.methodType(
                            int.class, Object.class));
        }
    }
}
