/*
 * The game members ConnectedTextures calls, resolved once through Mappings; the constructor throws
 * if any of them is missing. Besides the plain handles it names a block, builds the sprite index of
 * a stitched atlas, and reads a face's eight neighbours in the plane of the face into a mask.
 */
package neutron.core.module.visual;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import neutron.core.mapping.Mappings;

/** Reflective handles for connected textures. */
final class CtmRenderAccess {
    /** Minecraft: reloads resources, which stitches the block atlas again. */
    final Method refresh;
    /** Minecraft: the block atlas. */
    final Method blockAtlas;
    final Field renderGlobal;
    /** RenderGlobal: rebuilds every loaded chunk. */
    final Method rebuild;
    final Class<?> quadType;
    final Method vertexData;
    final Method face;
    final Method tint;
    final Constructor<?> newQuad;
    /** BlockPos coordinate getters. */
    final Method x;
    final Method y;
    final Method z;
    private final Constructor<?> pos;
    private final Method state;
    private final Method stateBlock;
    private final Object blockRegistry;
    private final Method registryName;
    private final Class<?> spriteType;
    private final Method iconName;
    private final Method minU;
    private final Method maxU;
    private final Method minV;
    private final Method maxV;
    /** Registry names by block, filled as blocks are first met; the registry does not change. */
    private final Map<Object, String> names = new IdentityHashMap<>();

    CtmRenderAccess(Object minecraft, Mappings mappings) throws ReflectiveOperationException {
        ClassLoader loader = minecraft.getClass().getClassLoader();
        Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(mappings, loader);
        refresh = mc.getMethod(name(mappings, "e", "func_110436_a", "refreshResources"));
        blockAtlas = mc.getMethod(name(mappings, "T", "func_147117_R", "getTextureMapBlocks"));
        renderGlobal = mc.getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
        rebuild = renderGlobal.getType().getMethod(name(mappings, "a", "func_72712_a", "loadRenderers"));
        quadType = Mappings.GameClass.BAKED_QUAD.resolve(mappings, loader);
        vertexData = quadType.getMethod(Mappings.Member.QUAD_VERTEX_DATA.in(mappings));
        face = quadType.getMethod(Mappings.Member.QUAD_FACE.in(mappings));
        tint = quadType.getMethod(Mappings.Member.QUAD_TINT_INDEX.in(mappings));
        Class<?> facing = Mappings.GameClass.FACING.resolve(mappings, loader);
        newQuad = quadType.getConstructor(int[].class, int.class, facing);
        Class<?> posType = Mappings.GameClass.BLOCKPOS.resolve(mappings, loader);
        x = posType.getMethod(Mappings.Member.BLOCK_POS_X.in(mappings));
        y = posType.getMethod(Mappings.Member.BLOCK_POS_Y.in(mappings));
        z = posType.getMethod(Mappings.Member.BLOCK_POS_Z.in(mappings));
        pos = posType.getConstructor(int.class, int.class, int.class);
        state = Mappings.GameClass.BLOCK_ACCESS.resolve(mappings, loader)
                .getMethod(Mappings.Member.BLOCK_STATE_AT.in(mappings), posType);
        stateBlock = Mappings.GameClass.BLOCK_STATE.resolve(mappings, loader)
                .getMethod(Mappings.Member.STATE_BLOCK.in(mappings));
        Field registry = Mappings.GameClass.BLOCK.resolve(mappings, loader)
                .getField(Mappings.Member.BLOCK_REGISTRY.in(mappings));
        blockRegistry = registry.get(null);
        registryName = registry.getType().getMethod(Mappings.Member.REGISTRY_NAME.in(mappings), Object.class);
        spriteType = Mappings.GameClass.TEXTURE_ATLAS_SPRITE.resolve(mappings, loader);
        iconName = spriteType.getMethod(name(mappings, "i", "func_94215_i", "getIconName"));
        minU = spriteType.getMethod(Mappings.Member.SPRITE_MIN_U.in(mappings));
        maxU = spriteType.getMethod(Mappings.Member.SPRITE_MAX_U.in(mappings));
        minV = spriteType.getMethod(Mappings.Member.SPRITE_MIN_V.in(mappings));
        maxV = spriteType.getMethod(Mappings.Member.SPRITE_MAX_V.in(mappings));
    }

    private static String name(Mappings mappings, String notch, String srg, String mcp) {
        return mappings == Mappings.NOTCH ? notch : mappings == Mappings.SRG ? srg : mcp;
    }

    /** The block's registry name, such as minecraft:glass, or null. */
    String blockName(Object block) throws ReflectiveOperationException {
        synchronized (names) {
            String known = names.get(block);
            if (known != null) return known;
        }
        Object id = registryName.invoke(blockRegistry, block);
        String name = id == null ? null : id.toString();
        if (name != null) {
            synchronized (names) {
                names.put(block, name);
            }
        }
        return name;
    }

    /**
     * Every sprite held in the atlas's sprite maps (the instance Map fields whose values are
     * sprites), indexed by icon name and atlas rectangle.
     */
    CtmSpriteIndex sprites(Object atlas) throws ReflectiveOperationException {
        Map<String, CtmSpriteIndex.Sprite> found = new java.util.LinkedHashMap<>();
        for (Class<?> type = atlas.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType()) || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object map = field.get(atlas);
                if (map == null) continue;
                for (Object value : new ArrayList<>(((Map<?, ?>) map).values())) {
                    if (!spriteType.isInstance(value)) continue;
                    String icon = (String) iconName.invoke(value);
                    found.put(icon, new CtmSpriteIndex.Sprite(icon, (Float) minU.invoke(value),
                            (Float) maxU.invoke(value), (Float) minV.invoke(value), (Float) maxV.invoke(value)));
                }
            }
        }
        return new CtmSpriteIndex(new ArrayList<>(found.values()));
    }

    /**
     * The face's eight neighbours in its own plane as CtmPacks bits (LEFT, RIGHT, UP, DOWN, then
     * up-left 16, up-right 32, down-left 64, down-right 128), each set when that neighbour is the
     * same block.
     */
    int mask(Object world, Object block, int side, int x, int y, int z) throws ReflectiveOperationException {
        int[] axes = axes(side);
        int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, 1 }, { 0, -1 }, { -1, 1 }, { 1, 1 }, { -1, -1 }, { 1, -1 } };
        int mask = 0;
        for (int bit = 0; bit < 8; bit++) {
            int r = steps[bit][0];
            int u = steps[bit][1];
            Object neighbour = state.invoke(world, pos.newInstance(x + r * axes[0] + u * axes[3],
                    y + r * axes[1] + u * axes[4], z + r * axes[2] + u * axes[5]));
            if (neighbour != null && stateBlock.invoke(neighbour) == block) mask |= 1 << bit;
        }
        return mask;
    }

    /**
     * The right and up directions of a side (0 down, 1 up, 2 north, 3 south, 4 west, 5 east) as
     * seen from outside, matching how the game lays textures on it: {rx, ry, rz, ux, uy, uz}. The
     * top face has east to the right and north up; the north face has west to the right.
     */
    static int[] axes(int side) {
        switch (side) {
            case 0: return new int[] { 1, 0, 0, 0, 0, 1 };
            case 1: return new int[] { 1, 0, 0, 0, 0, -1 };
            case 2: return new int[] { -1, 0, 0, 0, 1, 0 };
            case 3: return new int[] { 1, 0, 0, 0, 1, 0 };
            case 4: return new int[] { 0, 0, 1, 0, 1, 0 };
            default: return new int[] { 0, 0, -1, 0, 1, 0 };
        }
    }
}
