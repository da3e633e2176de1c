/*
 * The game members CustomColors reads, resolved once through Mappings; the constructor throws if
 * any of them is missing. Besides the world, biome and vector members it reaches the resources of
 * the minecraft domain: generation returns the domain's current resource manager, which the game
 * replaces on every resource reload, and open reads one pack file through it.
 */
package neutron.core.module.visual;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import neutron.core.mapping.Mappings;

/** Reflective handles for resource-pack sky and fog colours. */
final class CustomColorAccess {
    final Field world;
    final Field provider;
    final Method dimension;
    final Method view;
    final Constructor<?> blockPos;
    final Field x;
    final Field y;
    final Field z;
    final Method biome;
    final Method temperature;
    final Method rainfall;
    final Method baseSky;
    final Field red;
    final Field green;
    final Field blue;
    final Constructor<?> vector;
    private final Method resourceManager;
    private final Method resource;
    private final Method stream;
    private final Constructor<?> location;

    CustomColorAccess(ClassLoader loader, Mappings mappings) throws ReflectiveOperationException {
        Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(mappings, loader);
        Class<?> worldType = Mappings.GameClass.WORLD.resolve(mappings, loader);
        Class<?> entity = Mappings.GameClass.ENTITY.resolve(mappings, loader);
        Class<?> pos = Mappings.GameClass.BLOCKPOS.resolve(mappings, loader);
        Class<?> biomeType = Mappings.GameClass.BIOME.resolve(mappings, loader);
        Class<?> vectorType = Mappings.GameClass.VECTOR.resolve(mappings, loader);
        world = mc.getField(Mappings.Member.WORLD.in(mappings));
        provider = worldType.getField(Mappings.Member.WORLD_PROVIDER_FIELD.in(mappings));
        dimension = Mappings.GameClass.WORLD_PROVIDER.resolve(mappings, loader)
                .getMethod(Mappings.Member.PROVIDER_DIMENSION.in(mappings));
        view = mc.getMethod(Mappings.Member.VIEW_ENTITY.in(mappings));
        blockPos = pos.getConstructor(double.class, double.class, double.class);
        x = entity.getField(Mappings.Member.POS_X.in(mappings));
        y = entity.getField(Mappings.Member.POS_Y.in(mappings));
        z = entity.getField(Mappings.Member.POS_Z.in(mappings));
        biome = worldType.getMethod(Mappings.Member.GET_BIOME.in(mappings), pos);
        temperature = biomeType.getMethod(name(mappings, "a", "func_180626_a", "getFloatTemperature"), pos);
        rainfall = biomeType.getMethod(name(mappings, "h", "func_76727_i", "getFloatRainfall"));
        baseSky = biomeType.getMethod(name(mappings, "a", "func_76731_a", "getSkyColorByTemp"), float.class);
        red = vectorType.getField(Mappings.Member.VECTOR_X.in(mappings));
        green = vectorType.getField(Mappings.Member.VECTOR_Y.in(mappings));
        blue = vectorType.getField(Mappings.Member.VECTOR_Z.in(mappings));
        vector = vectorType.getConstructor(double.class, double.class, double.class);
        resourceManager = mc.getMethod(Mappings.Member.GET_RESOURCE_MANAGER.in(mappings));
        Class<?> locationType = Mappings.GameClass.RESOURCE_LOCATION.resolve(mappings, loader);
        resource = Mappings.GameClass.RESOURCE_MANAGER.resolve(mappings, loader)
                .getMethod(Mappings.Member.GET_RESOURCE.in(mappings), locationType);
        stream = Mappings.GameClass.RESOURCE.resolve(mappings, loader)
                .getMethod(Mappings.Member.RESOURCE_STREAM.in(mappings));
        location = locationType.getConstructor(String.class, String.class);
    }

    private static String name(Mappings mappings, String notch, String srg, String mcp) {
        return mappings == Mappings.NOTCH ? notch : mappings == Mappings.SRG ? srg : mcp;
    }

    /**
     * The resource manager of the minecraft domain, found as the entry "minecraft" of the first
     * instance Map field of the game's resource manager (the per-domain managers, rebuilt on every
     * reload); the game's manager itself when it holds no such map. Null without a manager.
     */
    Object generation(Object minecraft) throws ReflectiveOperationException {
        Object manager = resourceManager.invoke(minecraft);
        if (manager == null) return null;
        for (Class<?> type = manager.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType()) || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object domains = field.get(manager);
                if (domains == null) continue;
                Object domain = ((Map<?, ?>) domains).get("minecraft");
                return domain != null ? domain : manager;
            }
        }
        return manager;
    }

    /**
     * Opens minecraft:path through the given generation's manager; null when the packs lack the
     * file.
     */
    InputStream open(Object generation, String path) throws IOException {
        try {
            Object found = resource.invoke(generation, location.newInstance("minecraft", path));
            return found == null ? null : (InputStream) stream.invoke(found);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof FileNotFoundException) return null;
            throw new IOException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IOException(failure);
        }
    }
}
