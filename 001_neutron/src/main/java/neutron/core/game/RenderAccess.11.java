/*
 * Gives typed, reflective access to game rendering state. Each inner class resolves its game
 * classes, fields and methods once, in its constructor, through `Mappings` and the
 * `type`/`field`/`method` helpers. Its accessors then read or call those handles through
 * `GameAccessImpl.get`/`invoke`, mostly on the shared `minecraft` instance. The inner classes are
 * non-static, so each one reads the enclosing instance's `minecraftClass`, `mappings` and
 * `minecraft`. A constructor throws `ReflectiveOperationException` when a member cannot be
 * resolved, so callers build an accessor once and reuse it. `WardrobeSkin` owns a `ThreeDSkins`
 * for player and texture lookups, and `fog()` passes the same three values on to `FogAccess`.
 */
package neutron.core.game;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.PreviewSkin;
import neutron.core.mapping.Mappings;
import neutron.core.module.mods.fog.FogAccess;
import neutron.core.module.mods.soundchanger.SoundChangerModule;
import org.lwjgl.opengl.GL11;

public final class RenderAccess {
    /**
     * These three values are shared by every inner-class instance created from this object; all
     * resolved members are looked up against `minecraftClass` or through `mappings`, and are read
     * from `minecraft`.
     */
    private final Class<?> minecraftClass;
    private final Mappings mappings;
    private final Object minecraft;

    /**
     * Reads the local player's health for the damage tint.
     */
    public final class DamageTint {
        private final Field player;
        private final Field settings;
        private final Field hideGui;
        private final Method health;
        private final Method maxHealth;
        private final Method spectator;

        public DamageTint() throws ReflectiveOperationException {
            // Every handle is resolved here, before any accessor runs, so a missing mapping fails
            // construction instead of failing later during rendering.
            player = field(minecraftClass, Mappings.Member.PLAYER);
            settings = field(minecraftClass, Mappings.Member.SETTINGS);
            hideGui = field(type(Mappings.GameClass.SETTINGS), Mappings.Member.HIDE_GUI);
            health = method(type(Mappings.GameClass.LIVING_ENTITY), Mappings.Member.ENTITY_HEALTH);
            maxHealth = method(type(Mappings.GameClass.LIVING_ENTITY), Mappings.Member.ENTITY_MAX_HEALTH);
            spectator = method(type(Mappings.GameClass.ENTITY_PLAYER), Mappings.Member.IS_SPECTATOR);
        }

        /**
         * Returns NaN when there is no player, the GUI is hidden, the player is a
         * spectator or the maximum health is not positive.
         */
        public float healthFraction() {
            // The checks short-circuit in order: the settings and spectator reads only happen once
            // a player exists, and the spectator method is only invoked on a non-null player.
            Object localPlayer = GameAccessImpl.get(player, minecraft);
            if (localPlayer == null
                    || (boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft))
                    || (boolean) GameAccessImpl.invoke(spectator, localPlayer)) {
                return Float.NaN;
            }
            // Dividing only when the maximum is positive avoids an infinite or NaN ratio; for
            // example, health 10 and maximum 20 give 0.5, while a maximum of 0 gives NaN.
            float maximum = (float) GameAccessImpl.invoke(maxHealth, localPlayer);
            return maximum > 0.0F ? (float) GameAccessImpl.invoke(health, localPlayer) / maximum : Float.NaN;
        }
    }

    /**
     * Reads item entity state and ground transforms of baked models for item physics.
     */
    public final class ItemPhysics {
        private final Field grounded;
        private final Field hover;
        private final Method age;
        private final Method gui3d;
        private final Method cameraTransforms;
        private final Field ground;
        private final Field scale;
        private final Field translation;
        private final Field vectorY;
        private final Field vectorZ;

        public ItemPhysics() throws ReflectiveOperationException {
            grounded = field(type(Mappings.GameClass.ENTITY), Mappings.Member.ON_GROUND);
            hover = field(type(Mappings.GameClass.ITEM_ENTITY), Mappings.Member.HOVER_START);
            age = method(type(Mappings.GameClass.ITEM_ENTITY), Mappings.Member.ITEM_AGE);
            gui3d = method(type(Mappings.GameClass.BAKED_MODEL), Mappings.Member.IS_GUI_3D);
            cameraTransforms = method(type(Mappings.GameClass.BAKED_MODEL), Mappings.Member.GET_ITEM_CAMERA_TRANSFORMS);
            ground = field(type(Mappings.GameClass.ITEM_CAMERA_TRANSFORMS), Mappings.Member.GROUND_TRANSFORM);
            scale = field(type(Mappings.GameClass.ITEM_TRANSFORM), Mappings.Member.ITEM_TRANSFORM_SCALE);
            translation = field(type(Mappings.GameClass.ITEM_TRANSFORM), Mappings.Member.ITEM_TRANSFORM_TRANSLATION);
            // `getField` finds public fields only, and these are taken from the type of the scale
            // field. `groundDepthTranslation` reads `vectorZ` from the translation value too, so
            // that value must be an instance of the same vector type.
            vectorY = scale.getType().getField("y");
            vectorZ = scale.getType().getField("z");
        }

        public boolean grounded(Object entity) {
            return (boolean) GameAccessImpl.get(grounded, entity);
        }

        public float hoverStart(Object entity) {
            return (float) GameAccessImpl.get(hover, entity);
        }

        public int age(Object entity) {
            return (int) GameAccessImpl.invoke(age, entity);
        }

        public boolean isGui3d(Object model) {
            return (boolean) GameAccessImpl.invoke(gui3d, model);
        }

        public Object groundTransform(Object model) {
            // Two reads are made: first the model's camera-transforms object, then its ground
            // transform field; a null transforms object is passed straight to the field read.
            return GameAccessImpl.get(ground, GameAccessImpl.invoke(cameraTransforms, model));
        }

        public float groundScale(Object transform, boolean depth) {
            // `depth` picks the component: for a scale vector of (0.5, 0.25, 0.75), true returns
            // 0.75 (z) and false returns 0.25 (y).
            return (float) GameAccessImpl.get(depth ? vectorZ : vectorY, GameAccessImpl.get(scale, transform));
        }

        public float groundDepthTranslation(Object transform) {
            return (float) GameAccessImpl.get(vectorZ, GameAccessImpl.get(translation, transform));
        }
    }

    /**
     * Supplies the local player's skin as a preview skin.
     */
    public final class WardrobeSkin implements PreviewSkin.Source {
        /**
         * This field initializer runs the `ThreeDSkins` constructor, so any member that fails to
         * resolve there also makes this constructor throw.
         */
        private final ThreeDSkins skins = new ThreeDSkins();
        private final Method skin;
        private final Method model;
        private final Method resources;
        private final Method resource;
        private final Method stream;
        private final Class<?> dynamic;
        private final Method pixels;
        private final Field width;
        private final Field height;
        /**
         * `revision` is the identity key of the cache: the downloaded image when one exists,
         * otherwise the texture object. It is compared with `==`, so an equal but distinct object
         * still counts as a change.
         */
        private Object revision;
        private boolean cachedSlim;
        private PreviewSkin cached;

        public WardrobeSkin() throws ReflectiveOperationException {
            Class<?> player = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);
            skin = method(player, Mappings.Member.SKIN_LOCATION);
            model = method(player, Mappings.Member.PLAYER_SKIN_TYPE);
            resources = method(minecraftClass, Mappings.Member.GET_RESOURCE_MANAGER);
            resource = method(type(Mappings.GameClass.RESOURCE_MANAGER), Mappings.Member.GET_RESOURCE,
                    type(Mappings.GameClass.RESOURCE_LOCATION));
            stream = method(type(Mappings.GameClass.RESOURCE), Mappings.Member.RESOURCE_STREAM);
            dynamic = type(Mappings.GameClass.DYNAMIC_TEXTURE);
            pixels = method(dynamic, Mappings.Member.DYNAMIC_PIXELS);
            width = field(dynamic, Mappings.Member.DYNAMIC_WIDTH);
            height = field(dynamic, Mappings.Member.DYNAMIC_HEIGHT);
        }

        /**
         * Takes the skin image from the downloaded texture, else from a dynamic
         * texture's pixels, else from the skin resource. Only 64x32 and 64x64
         * skins are accepted; the result is cached until the texture or the
         * model type changes.
         */
        @Override
        public PreviewSkin get() {
            try {
                Object self = skins.localPlayer();
                if (self == null) return null;
                Object tex = skins.skinTexture(self);
                if (tex == null) return null;
                BufferedImage image = skins.downloadedImage(tex);
                Object current = image == null ? tex : image;
                // Any model type other than the exact string "slim", null included, is treated as
                // the wide arm model.
                boolean slim = "slim".equals(GameAccessImpl.invoke(model, self));
                // On the first call `revision` is null while `current` is not, so the lookup
                // always falls through and builds the skin.
                if (current == revision && slim == cachedSlim) return cached;
                // The dynamic texture is only used when no downloaded image exists. Its size is
                // checked before its pixel array is copied, so a wrongly sized texture is never
                // read.
                if (image == null && dynamic.isInstance(tex)) {
                    int w = (int) GameAccessImpl.get(width, tex), h = (int) GameAccessImpl.get(height, tex);
                    // A 64x32 or 64x64 texture passes this check; a 128x128 texture returns null
                    // without touching the cache.
                    if (w != 64 || (h != 32 && h != 64)) return null;
                    image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    // The pixel array is copied row by row into the ARGB image, starting at offset
                    // 0 with a row stride of `w`.
                    image.setRGB(0, 0, w, h, (int[]) GameAccessImpl.invoke(pixels, tex), 0, w);
                }
                if (image == null) {
                    // As a last resort, the skin location is opened through the resource manager.
                    // The try-with-resources block closes the stream even if decoding fails, and
                    // `ImageIO.read` returns null when no reader accepts the data.
                    Object entry = GameAccessImpl.invoke(resource, GameAccessImpl.invoke(resources, minecraft),
                            GameAccessImpl.invoke(skin, self));
                    try (InputStream in = (InputStream) GameAccessImpl.invoke(stream, entry)) {
                        image = ImageIO.read(in);
                    }
                }
                // This size check also covers downloaded and resource images. A rejection leaves
                // the previous cache in place, so the next call tries again.
                if (image == null || image.getWidth() != 64
                        || (image.getHeight() != 32 && image.getHeight() != 64)) return null;
                // The cache key and slim flag are only updated after a valid skin exists, so a
                // failed attempt never marks a texture as handled.
                cached = new PreviewSkin(image, slim);
                revision = current;
                cachedSlim = slim;
                return cached;
            } catch (Exception | LinkageError unavailable) {
                return null;
            }
        }

        @Override
        public void clear() {
            // Clearing `revision` is enough to force a rebuild, because a null key never matches a
            // non-null `current`; `cachedSlim` is left as it is.
            revision = null;
            cached = null;
        }
    }

    /**
     * Reflective access for rendering 3D player skins.
     */
    public final class ThreeDSkins {
        private final Class<?> modelPlayer;
        private final Class<?> clientPlayer;
        private final Class<?> abstractTexture;
        private final Class<?> downloadTexture;
        private final Class<?> entity;
        private final Class<?> part;
        private final Field player;
        private final Method viewer;
        private final Method distance;
        private final Method skin;
        private final Method textures;
        private final Method texture;
        private final Field textureId;
        private final Field uploaded;
        private final Field image;
        private final Field slim;
        private final Field hidden;
        private final Field visible;
        private final Field children;
        /**
         * Each array holds the x, y and z members at indices 0, 1 and 2, in the order they are
         * passed to `fields`.
         */
        private final Field[] offset;
        private final Field[] pivot;
        private final Field[] rotation;

        public ThreeDSkins() throws ReflectiveOperationException {
            modelPlayer = type(Mappings.GameClass.MODEL_PLAYER);
            clientPlayer = type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER);
            abstractTexture = type(Mappings.GameClass.ABSTRACT_TEXTURE);
            downloadTexture = type(Mappings.GameClass.DOWNLOAD_TEXTURE);
            entity = type(Mappings.GameClass.ENTITY);
            part = type(Mappings.GameClass.MODEL_RENDERER);
            player = field(minecraftClass, Mappings.Member.PLAYER);
            viewer = method(minecraftClass, Mappings.Member.VIEW_ENTITY);
            // The distance method is resolved with an entity parameter and is called on the
            // target, with the camera entity as the argument.
            distance = method(entity, Mappings.Member.DISTANCE_SQUARED_TO_ENTITY, entity);
            skin = method(clientPlayer, Mappings.Member.SKIN_LOCATION);
            textures = method(minecraftClass, Mappings.Member.GET_TEXTURE_MANAGER);
            texture = method(type(Mappings.GameClass.TEXTURE_MANAGER), Mappings.Member.GET_TEXTURE,
                    type(Mappings.GameClass.RESOURCE_LOCATION));
            textureId = field(abstractTexture, Mappings.Member.GL_TEXTURE_ID);
            uploaded = field(downloadTexture, Mappings.Member.DOWNLOAD_TEXTURE_UPLOADED);
            image = field(downloadTexture, Mappings.Member.DOWNLOAD_TEXTURE_IMAGE);
            slim = field(modelPlayer, Mappings.Member.MODEL_SLIM_ARMS);
            hidden = field(part, Mappings.Member.MODEL_PART_HIDDEN);
            visible = field(part, Mappings.Member.MODEL_PART_VISIBLE);
            children = field(part, Mappings.Member.MODEL_PART_CHILDREN);
            offset = fields(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_OFFSET_X,
                    Mappings.Member.MODEL_OFFSET_Y, Mappings.Member.MODEL_OFFSET_Z);
            pivot = fields(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_PIVOT_X,
                    Mappings.Member.MODEL_PIVOT_Y, Mappings.Member.MODEL_PIVOT_Z);
            rotation = fields(Mappings.GameClass.MODEL_RENDERER, Mappings.Member.MODEL_ROTATION_X,
                    Mappings.Member.MODEL_ROTATION_Y, Mappings.Member.MODEL_ROTATION_Z);
        }

        public boolean isPlayerModel(Object model) { return modelPlayer.isInstance(model); }

        public boolean isPlayer(Object candidate) { return clientPlayer.isInstance(candidate); }

        public Object localPlayer() { return GameAccessImpl.get(player, minecraft); }

        public double distanceSquared(Object target) {
            Object camera = GameAccessImpl.invoke(viewer, minecraft);
            // With no view entity, positive infinity makes every distance-threshold comparison
            // treat the target as out of range.
            return camera == null ? Double.POSITIVE_INFINITY
                    : (double) GameAccessImpl.invoke(distance, target, camera);
        }

        public boolean drawable(Object renderer) {
            // Only parts that are visible, not hidden, and have no children count as drawable; a
            // null child list counts as having no children.
            if ((boolean) GameAccessImpl.get(hidden, renderer) || !(boolean) GameAccessImpl.get(visible, renderer)) return false;
            List<?> childModels = (List<?>) GameAccessImpl.get(children, renderer);
            return childModels == null || childModels.isEmpty();
        }

        public boolean slim(Object model) { return (boolean) GameAccessImpl.get(slim, model); }

        public Object skinTexture(Object target) {
            return GameAccessImpl.invoke(texture, GameAccessImpl.invoke(textures, minecraft),
                    GameAccessImpl.invoke(skin, target));
        }

        /** Returns -1 for textures that are not abstract textures and for
         * download textures that have not been uploaded yet. */
        public int textureId(Object skinTexture) {
            // Both conditions are checked before the ID field is read, so the ID is never read
            // from a non-abstract texture or from a download texture that is not yet uploaded.
            if (!abstractTexture.isInstance(skinTexture)
                    || (downloadTexture.isInstance(skinTexture) && !(boolean) GameAccessImpl.get(uploaded, skinTexture))) return -1;
            return (int) GameAccessImpl.get(textureId, skinTexture);
        }

        /** Returns the image of a download texture, or null for other textures. */
        public BufferedImage downloadedImage(Object skinTexture) {
            return downloadTexture.isInstance(skinTexture) ? (BufferedImage) GameAccessImpl.get(image, skinTexture) : null;
        }

        /** Translates by the part's offset and scaled pivot, then rotates about Z, Y and X. */
        public void applyPartTransform(Object renderer, float scale) {
            // Each axis is the offset plus the pivot times `scale`; for example, offset 0, pivot 5
            // and scale 0.0625 give a translation of 0.3125.
            float x = (float) GameAccessImpl.get(offset[0], renderer) + scale * (float) GameAccessImpl.get(pivot[0], renderer);
            float y = (float) GameAccessImpl.get(offset[1], renderer) + scale * (float) GameAccessImpl.get(pivot[1], renderer);
            float z = (float) GameAccessImpl.get(offset[2], renderer) + scale * (float) GameAccessImpl.get(pivot[2], renderer);
            GL11.glTranslatef(x, y, z);
            // Counting down from axis 2 applies Z, then Y, then X. Zero angles are skipped, and
            // radians are converted to the degrees `glRotatef` expects, so π/2 becomes 90.
            for (int axis = 2; axis >= 0; axis--) {
                float radians = (float) GameAccessImpl.get(rotation[axis], renderer);
                if (radians != 0.0F) {
                    GL11.glRotatef(radians * (180.0F / (float) Math.PI),
                            axis == 0 ? 1.0F : 0.0F, axis == 1 ? 1.0F : 0.0F, axis == 2 ? 1.0F : 0.0F);
                }
            }
        }
    }

    /**
     * Reflective access for rendering dropped items as 2D.
     */
    public final class TwoDItems {
        private final Class<?> entityType;
        private final Class<?> stackType;
        private final Class<?> modelType;
        private final Class<?> quadType;
        private final Class<?> spriteType;
        /**
         * The south facing constant serves both as the face argument of `frontQuads` and as the
         * reference that `facesFront` compares against with `==`.
         */
        private final Object south;
        private final Method age;
        private final Field hover;
        private final Method entityStack;
        private final Method stackItem;
        private final Method itemColor;
        private final Method generalQuads;
        private final Method faceQuads;
        private final Method particleTexture;
        private final Method vertexData;
        private final Method tintIndex;
        private final Method face;
        private final Method minU;
        private final Method maxU;
        private final Method minV;
        private final Method maxV;

        public TwoDItems() throws ReflectiveOperationException {
            entityType = type(Mappings.GameClass.ITEM_ENTITY);
            stackType = type(Mappings.GameClass.ITEM_STACK);
            modelType = type(Mappings.GameClass.BAKED_MODEL);
            quadType = type(Mappings.GameClass.BAKED_QUAD);
            spriteType = type(Mappings.GameClass.TEXTURE_ATLAS_SPRITE);
            south = constant(Mappings.GameClass.FACING, Mappings.Member.SOUTH);
            age = method(entityType, Mappings.Member.ITEM_AGE);
            hover = field(entityType, Mappings.Member.HOVER_START);
            entityStack = method(entityType, Mappings.Member.GET_ENTITY_ITEM);
            stackItem = method(stackType, Mappings.Member.GET_ITEM);
            itemColor = method(type(Mappings.GameClass.ITEM), Mappings.Member.ITEM_STACK_COLOR, stackType, int.class);
            generalQuads = method(modelType, Mappings.Member.GENERAL_QUADS);
            faceQuads = method(modelType, Mappings.Member.FACE_QUADS, type(Mappings.GameClass.FACING));
            particleTexture = method(modelType, Mappings.Member.PARTICLE_TEXTURE);
            vertexData = method(quadType, Mappings.Member.QUAD_VERTEX_DATA);
            tintIndex = method(quadType, Mappings.Member.QUAD_TINT_INDEX);
            face = method(quadType, Mappings.Member.QUAD_FACE);
            minU = method(spriteType, Mappings.Member.SPRITE_MIN_U);
            maxU = method(spriteType, Mappings.Member.SPRITE_MAX_U);
            minV = method(spriteType, Mappings.Member.SPRITE_MIN_V);
            maxV = method(spriteType, Mappings.Member.SPRITE_MAX_V);
        }

        public int age(Object entity) { return (int) GameAccessImpl.invoke(age, entity); }
        public float hoverStart(Object entity) { return (float) GameAccessImpl.get(hover, entity); }
        public Object stack(Object entity) { return GameAccessImpl.invoke(entityStack, entity); }
        /**
         * A null stack gives a null item, without calling into the game.
         */
        public Object item(Object stack) { return stack == null ? null : GameAccessImpl.invoke(stackItem, stack); }
        public List<?> generalQuads(Object model) { return (List<?>) GameAccessImpl.invoke(generalQuads, model); }
        public List<?> frontQuads(Object model) { return (List<?>) GameAccessImpl.invoke(faceQuads, model, south); }
        public boolean facesFront(Object quad) { return GameAccessImpl.invoke(face, quad) == south; }
        public int[] vertexData(Object quad) { return (int[]) GameAccessImpl.invoke(vertexData, quad); }

        public int color(Object quad, Object item, Object stack) {
            int tint = (int) GameAccessImpl.invoke(tintIndex, quad);
            // A negative tint index means the quad is untinted and returns plain white 0xFFFFFF;
            // for example, tint -1 gives 0xFFFFFF, while tint 0 asks the item for its color for
            // that stack.
            return tint < 0 ? 0xFFFFFF : (int) GameAccessImpl.invoke(itemColor, item, stack, tint);
        }

        public float[] particleUv(Object model) {
            Object sprite = GameAccessImpl.invoke(particleTexture, model);
            // The array order is minU, maxU, minV, maxV. A model without a particle sprite gives
            // null instead of an array.
            return sprite == null ? null : new float[] {
                    (float) GameAccessImpl.invoke(minU, sprite), (float) GameAccessImpl.invoke(maxU, sprite),
                    (float) GameAccessImpl.invoke(minV, sprite), (float) GameAccessImpl.invoke(maxV, sprite)
            };
        }
    }

    /**
     * Reads category volumes and reapplies the sound manager's normalized volume
     * to playing sounds.
     */
    public final class SoundChanger implements SoundChangerModule.VolumeAccess {
        private final Class<?> managerType;
        private final Class<?> soundType;
        private final Class<?> categoryType;
        private final Field soundSystem;
        private final Field channels;
        private final Field entries;
        private final Method location;
        private final Method normalizedVolume;
        private final Method categoryVolume;
        private final Method setVolume;

        public SoundChanger() throws ReflectiveOperationException {
            managerType = type(Mappings.GameClass.SOUND_MANAGER);
            soundType = type(Mappings.GameClass.SOUND);
            categoryType = type(Mappings.GameClass.SOUND_CATEGORY);
            soundSystem = field(managerType, Mappings.Member.SOUND_SYSTEM);
            channels = field(managerType, Mappings.Member.SOUND_CHANNELS);
            entries = field(managerType, Mappings.Member.PLAYING_SOUND_ENTRIES);
            location = method(soundType, Mappings.Member.SOUND_LOCATION);
            // Both manager methods are looked up by their mapped names with `getDeclaredMethod`,
            // which does not search superclasses. They are made accessible below, so non-public
            // declarations can be invoked.
            normalizedVolume = managerType.getDeclaredMethod(Mappings.Member.NORMALIZED_SOUND_VOLUME.in(mappings),
                    soundType, type(Mappings.GameClass.SOUND_POOL_ENTRY), categoryType);
            categoryVolume = managerType.getDeclaredMethod(
                    Mappings.Member.GET_SOUND_CATEGORY_VOLUME.in(mappings), categoryType);
            // `setVolume` is looked up as a public method on the declared type of the sound-system
            // field. It takes (String, float), so the channel values passed as its first argument
            // must be strings.
            setVolume = soundSystem.getType().getMethod("setVolume", String.class, float.class);
            normalizedVolume.setAccessible(true);
            categoryVolume.setAccessible(true);
        }

        public String soundEvent(Object sound) {
            Object event = GameAccessImpl.invoke(location, sound);
            // A sound without a location gives null rather than failing on `toString`.
            return event == null ? null : event.toString();
        }

        public float categoryVolume(Object manager, Object category) {
            return (float) GameAccessImpl.invoke(categoryVolume, manager, category);
        }

        /**
         * Sets each given sound that still has an active channel and entry back
         * to the volume the manager computes for it.
         */
        public void restoreVolumes(Object manager, Map<Object, Object> categories) {
            Object system = GameAccessImpl.get(soundSystem, manager);
            // Without a sound system there are no channels to update, so nothing is changed.
            if (system == null) return;
            Map<?, ?> activeChannels = (Map<?, ?>) GameAccessImpl.get(channels, manager);
            Map<?, ?> activeEntries = (Map<?, ?>) GameAccessImpl.get(entries, manager);
            // Only the given sounds are visited; a sound that has lost either its channel or its
            // playing entry is skipped. Each volume is recomputed by the manager from the sound,
            // its entry and its mapped category.
            categories.forEach((sound, category) -> {
                Object channel = activeChannels.get(sound);
                Object entry = activeEntries.get(sound);
                if (channel != null && entry != null) {
                    GameAccessImpl.invoke(setVolume, system, channel,
                            GameAccessImpl.invoke(normalizedVolume, manager, sound, entry, category));
                }
            });
        }
    }

    public FogAccess fog() throws ReflectiveOperationException {
        // A new `FogAccess` is built on every call and resolves its own members, so this can throw
        // just as the inner constructors can.
        return new FogAccess(minecraftClass, mappings, minecraft);
    }
}
