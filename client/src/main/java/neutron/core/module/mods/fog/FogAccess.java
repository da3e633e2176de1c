/*
 * The Fog module's reflective view of the game, built by RenderAccess.fog() from the same client
 * class, mappings and client object as every RenderAccess inner class. The constructor resolves
 * every handle, so one missing member fails it and the module is rejected; afterwards it reports
 * what the camera is in (air, water, lava), whether blindness or the nether's close fog applies,
 * and sets fog and clear colour through the game's GlStateManager so its state cache stays right.
 */
package neutron.core.module.mods.fog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;

public final class FogAccess {

    /** What the camera's eye is inside, which decides the kind of fog vanilla set up. */
    public enum Medium { AIR, WATER, LAVA }

    private final Object minecraft;
    private final Method viewEntity;
    private final Field world;
    private final Class<?> living;
    private final Method blockAtViewpoint;
    private final Method blockMaterial;
    private final Object water;
    private final Object lava;
    private final Method potionActive;
    private final Object blindness;
    private final Field provider;
    private final Method showsFog;
    private final Field posX;
    private final Field posZ;
    private final Field cloudFog;
    private final Method fogMode;
    private final Method fogStart;
    private final Method fogEnd;
    private final Method fogDensity;
    private final Method clearColor;

    public FogAccess(Class<?> minecraftClass, Mappings mappings, Object minecraft)
            throws ReflectiveOperationException {
        ClassLoader loader = minecraftClass.getClassLoader();
        this.minecraft = minecraft;
        Class<?> entity = GameClass.ENTITY.resolve(mappings, loader);
        Class<?> worldType = GameClass.WORLD.resolve(mappings, loader);
        Class<?> block = GameClass.BLOCK.resolve(mappings, loader);
        Class<?> material = GameClass.MATERIAL.resolve(mappings, loader);
        Class<?> potion = GameClass.POTION.resolve(mappings, loader);
        Class<?> gl = GameClass.GL_STATE_MANAGER.resolve(mappings, loader);
        living = GameClass.ENTITY_LIVING_BASE.resolve(mappings, loader);
        viewEntity = method(minecraftClass, Member.VIEW_ENTITY, mappings);
        world = field(minecraftClass, Member.WORLD, mappings);
        blockAtViewpoint = method(GameClass.ACTIVE_RENDER_INFO.resolve(mappings, loader),
                Member.VIEWPOINT_BLOCK, mappings, worldType, entity, float.class);
        blockMaterial = method(block, Member.BLOCK_MATERIAL, mappings);
        water = field(material, Member.WATER_MATERIAL, mappings).get(null);
        lava = field(material, Member.LAVA_MATERIAL, mappings).get(null);
        potionActive = method(living, Member.IS_POTION_ACTIVE, mappings, potion);
        blindness = field(potion, Member.BLINDNESS_POTION, mappings).get(null);
        provider = field(worldType, Member.WORLD_PROVIDER, mappings);
        showsFog = method(provider.getType(), Member.SHOW_DIMENSION_FOG, mappings, int.class, int.class);
        posX = field(entity, Member.POS_X, mappings);
        posZ = field(entity, Member.POS_Z, mappings);
        cloudFog = field(GameClass.ENTITY_RENDERER.resolve(mappings, loader), Member.CLOUD_FOG, mappings);
        fogMode = method(gl, Member.SET_FOG_MODE, mappings, int.class);
        fogStart = method(gl, Member.SET_FOG_START, mappings, float.class);
        fogEnd = method(gl, Member.SET_FOG_END, mappings, float.class);
        fogDensity = method(gl, Member.SET_FOG_DENSITY, mappings, float.class);
        clearColor = method(gl, Member.CLEAR_COLOR, mappings,
                float.class, float.class, float.class, float.class);
    }

    /** The camera's entity, or null with no world loaded. */
    public Object viewer() {
        return get(world, minecraft) == null ? null : invoke(viewEntity, minecraft);
    }

    /** AIR when there is no viewer; otherwise the material of the block at the eye. */
    public Medium medium(Object viewer, float partialTicks) {
        Object level = get(world, minecraft);
        if (viewer == null || level == null) return Medium.AIR;
        Object material = invoke(blockMaterial, invoke(blockAtViewpoint, null, level, viewer, partialTicks));
        return material == water ? Medium.WATER : material == lava ? Medium.LAVA : Medium.AIR;
    }

    /** True for a living viewer with the blindness effect, whose short fog is left as it is. */
    public boolean blind(Object viewer) {
        return living.isInstance(viewer) && (Boolean) invoke(potionActive, viewer, blindness);
    }

    /** True where the dimension shows close fog at the viewer's column (the nether). */
    public boolean dimensionFog(Object viewer) {
        Object level = get(world, minecraft);
        if (viewer == null || level == null) return false;
        int x = (int) Math.floor((Double) get(posX, viewer));
        int z = (int) Math.floor((Double) get(posZ, viewer));
        return (Boolean) invoke(showsFog, get(provider, level), x, z);
    }

    /** The renderer's flag for the pass that draws clouds with their own fog. */
    public boolean cloudFog(Object renderer) {
        return (Boolean) get(cloudFog, renderer);
    }

    /** Linear fog from start to end blocks. */
    public void linear(float start, float end) {
        invoke(fogMode, null, 9729);
        invoke(fogStart, null, start);
        invoke(fogEnd, null, end);
    }

    /** Sets mode, start, end and density together, as restoreFog puts back a saved state. */
    public void restore(int mode, float start, float end, float density) {
        invoke(fogMode, null, mode);
        invoke(fogStart, null, start);
        invoke(fogEnd, null, end);
        invoke(fogDensity, null, density);
    }

    /** Exponential fog of the given density, the kind vanilla uses under water and lava. */
    public void density(float density) {
        invoke(fogDensity, null, density);
    }

    /** The colour the frame is cleared to, i.e. the sky behind all geometry. */
    public void clearColor(float red, float green, float blue) {
        invoke(clearColor, null, red, green, blue, 0F);
    }

    private static Field field(Class<?> owner, Member member, Mappings mappings) throws NoSuchFieldException {
        Field result = owner.getDeclaredField(member.in(mappings));
        result.setAccessible(true);
        return result;
    }

    private static Method method(Class<?> owner, Member member, Mappings mappings, Class<?>... parameters)
            throws NoSuchMethodException {
        Method result = owner.getMethod(member.in(mappings), parameters);
        result.setAccessible(true);
        return result;
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Unwraps the game's own exception so a failure inside the game surfaces unchanged. */
    private static Object invoke(Method method, Object owner, Object... args) {
        try {
            return method.invoke(owner, args);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
