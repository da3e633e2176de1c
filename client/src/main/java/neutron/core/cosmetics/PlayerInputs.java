/*
 * Reads what the cosmetics respond to from the game, by reflection through the mappings: the
 * local player, the game directory, whether a player is shown, and per draw the player's
 * movement, sneaking, blocking and head turn. Every member is looked up once; one that can't be
 * found switches only its own input off (reads as standing still, not sneaking, ...), so the
 * cosmetics still draw on a game where a lookup fails. Without a game everything reads as absent.
 */
package neutron.core.cosmetics;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;

/** The game's player state as the cosmetics see it. */
final class PlayerInputs {
    private final Object minecraft;
    private final Lookup lookup;
    private final Field player, dataDir;
    private final Class<?> clientPlayer;
    private final Field posX, posY, posZ, lastX, lastY, lastZ;
    private final Field bodyYaw, prevBodyYaw, headYaw, prevHeadYaw, pitch, prevPitch;
    private final Method sneaking, invisible, itemInUse, item, useAction, capeLocation;
    private final Object blockAction;

    PlayerInputs(GameAccessImpl game) {
        minecraft = game == null ? null : game.visualMinecraft();
        lookup = game == null ? null : new Lookup(game.visualMinecraft().getClass(), game.visualMappings());
        player = field(Mappings.GameClass.MINECRAFT, Mappings.Member.PLAYER);
        dataDir = field(Mappings.GameClass.MINECRAFT, Mappings.Member.DATA_DIRECTORY);
        clientPlayer = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);
        posX = field(Mappings.GameClass.ENTITY, Mappings.Member.POS_X);
        posY = field(Mappings.GameClass.ENTITY, Mappings.Member.POS_Y);
        posZ = field(Mappings.GameClass.ENTITY, Mappings.Member.POS_Z);
        lastX = field(Mappings.GameClass.ENTITY, Mappings.Member.LAST_X);
        lastY = field(Mappings.GameClass.ENTITY, Mappings.Member.LAST_Y);
        lastZ = field(Mappings.GameClass.ENTITY, Mappings.Member.LAST_Z);
        pitch = field(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_PITCH);
        prevPitch = field(Mappings.GameClass.ENTITY, Mappings.Member.PREV_ROTATION_PITCH);
        bodyYaw = field(Mappings.GameClass.LIVING_ENTITY, Mappings.Member.VIEW_BODY_YAW);
        prevBodyYaw = field(Mappings.GameClass.LIVING_ENTITY, Mappings.Member.VIEW_PREV_BODY_YAW);
        headYaw = field(Mappings.GameClass.LIVING_ENTITY, Mappings.Member.VIEW_HEAD_YAW);
        prevHeadYaw = field(Mappings.GameClass.LIVING_ENTITY, Mappings.Member.VIEW_PREV_HEAD_YAW);
        sneaking = method(Mappings.GameClass.ENTITY, Mappings.Member.IS_SNEAKING);
        invisible = method(Mappings.GameClass.ENTITY, Mappings.Member.IS_INVISIBLE);
        itemInUse = method(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.ITEM_IN_USE);
        item = method(Mappings.GameClass.ITEM_STACK, Mappings.Member.GET_ITEM);
        Class<?> stack = type(Mappings.GameClass.ITEM_STACK);
        useAction = stack == null ? null : method(Mappings.GameClass.ITEM, Mappings.Member.ITEM_USE_ACTION, stack);
        blockAction = constant(Mappings.GameClass.USE_ACTION, Mappings.Member.USE_BLOCK);
        capeLocation = capeMethod();
    }

    /** The game directory, or the working directory without a game. */
    File dataDir() {
        Object dir = read(dataDir, minecraft);
        return dir instanceof File ? (File) dir : new File(".");
    }

    Object local() {
        return read(player, minecraft);
    }

    /** A client player that is not invisible. */
    boolean visible(Object entity) {
        if (entity == null || clientPlayer == null || !clientPlayer.isInstance(entity)) return false;
        return !Boolean.TRUE.equals(call(invisible, entity));
    }

    /** Samples movement, sneaking, blocking and head turn of the player into the frame. */
    void sample(Object entity, float partial, Frame frame) {
        frame.sneaking = Boolean.TRUE.equals(call(sneaking, entity));
        Object stack = call(itemInUse, entity);
        frame.blocking = stack != null && blockAction != null
                && blockAction == call(useAction, call(item, stack), stack);
        float body = lerp(number(prevBodyYaw, entity), number(bodyYaw, entity), partial);
        float dx = number(posX, entity) - number(lastX, entity);
        float dy = number(posY, entity) - number(lastY, entity);
        float dz = number(posZ, entity) - number(lastZ, entity);
        double yaw = Math.toRadians(body);
        // Blocks per tick along and across the body's facing; 0.28 (sprinting) gives about 1.1.
        float along = (float) (dx * -Math.sin(yaw) + dz * Math.cos(yaw));
        float across = (float) (dx * Math.cos(yaw) + dz * Math.sin(yaw));
        frame.forward = clamp(along * 4f, -2f, 2f);
        frame.side = clamp(across * 4f, -2f, 2f);
        frame.lift = clamp(dy * 4f, -2f, 2f);
        float speed = (float) Math.sqrt(dx * dx + dz * dz);
        frame.stride = (float) Math.sin(frame.time * 10) * Math.min(1f, speed * 5f);
        float head = lerp(number(prevHeadYaw, entity), number(headYaw, entity), partial) - body;
        frame.headYaw = ((head % 360) + 540) % 360 - 180;
        frame.headPitch = lerp(number(prevPitch, entity), number(pitch, entity), partial);
    }

    /**
     * Whether the wardrobe cape may replace the player's cape: always when the wardrobe prefers
     * its own, otherwise only when the game gives the player no cape of its own.
     */
    boolean capeAllowed(Object entity, boolean preferNeutron) {
        return preferNeutron || capeLocation == null || call(capeLocation, entity) == null;
    }

    private static float lerp(float previous, float current, float partial) {
        return previous + (current - previous) * partial;
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private float number(Field field, Object owner) {
        Object value = read(field, owner);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    private static Object read(Field field, Object owner) {
        if (field == null || owner == null) return null;
        try { return field.get(Modifier.isStatic(field.getModifiers()) ? null : owner); }
        catch (ReflectiveOperationException | RuntimeException unavailable) { return null; }
    }

    private static Object call(Method method, Object owner, Object... args) {
        if (method == null || owner == null || !method.getDeclaringClass().isInstance(owner)) return null;
        try { return method.invoke(owner, args); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return null; }
    }

    private Class<?> type(Mappings.GameClass type) {
        return lookup == null ? null : lookup.type(type);
    }

    private Field field(Mappings.GameClass owner, Mappings.Member member) {
        return lookup == null ? null : lookup.field(owner, member);
    }

    private Method method(Mappings.GameClass owner, Mappings.Member member, Class<?>... parameters) {
        return lookup == null ? null : lookup.method(owner, member, parameters);
    }

    private Object constant(Mappings.GameClass owner, Mappings.Member member) {
        Field field = field(owner, member);
        return read(field, Boolean.TRUE);
    }

    /**
     * The player's cape texture getter. It has no mapping entry, so it is found by shape: the
     * instance method of the client player that takes nothing and returns a resource location,
     * other than the skin getter.
     */
    private Method capeMethod() {
        Class<?> resource = type(Mappings.GameClass.RESOURCE_LOCATION);
        Method skin = method(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER, Mappings.Member.SKIN_LOCATION);
        if (clientPlayer == null || resource == null || skin == null) return null;
        Method found = null;
        for (Method candidate : clientPlayer.getDeclaredMethods()) {
            if (Modifier.isStatic(candidate.getModifiers()) || candidate.getParameterCount() != 0
                    || candidate.getReturnType() != resource || candidate.getName().equals(skin.getName())) continue;
            // Two candidates mean the shape is ambiguous here, so the check is left off.
            if (found != null) return null;
            found = candidate;
        }
        if (found != null) found.setAccessible(true);
        return found;
    }

    /** Finds game classes and members under the running game's mappings; null when missing. */
    static final class Lookup {
        private final ClassLoader loader;
        private final Mappings mappings;

        Lookup(Class<?> minecraftClass, Mappings mappings) {
            this.loader = minecraftClass.getClassLoader();
            this.mappings = mappings;
        }

        Class<?> type(Mappings.GameClass type) {
            try { return type.resolve(mappings, loader); }
            catch (ClassNotFoundException | LinkageError missing) { return null; }
        }

        /** A field declared by the owner or one of its superclasses. */
        Field field(Mappings.GameClass owner, Mappings.Member member) {
            Class<?> type = type(owner);
            String name = member.in(mappings);
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException | RuntimeException next) { /* Try the superclass. */ }
            }
            return null;
        }

        /** A method of the owner or its superclasses with exactly these parameters. */
        Method method(Mappings.GameClass owner, Mappings.Member member, Class<?>... parameters) {
            Class<?> type = type(owner);
            String name = member.in(mappings);
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(name, parameters);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException | RuntimeException next) { /* Try the superclass. */ }
            }
            return null;
        }
    }
}
