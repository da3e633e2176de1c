/*
 * Stand-in for the game: the block texture atlas. loadSprites registers the textures of the
 * stand-in's blocks, then loadTextureAtlas reads each registered sprite's image from the resource
 * packs (textures/<path>.png; a tall image is frames stacked; without one a plain placeholder),
 * lays them out 16 pixels each in a square grid and uploads the atlas. updateAnimations moves each
 * animated sprite on by a frame every tick.
 */
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class TextureMap {
    private static final String[] BLOCK_SPRITES = {"blocks/stone", "blocks/glass", "blocks/water_still"};
    private final Map<String, TextureAtlasSprite> mapRegisteredSprites = new LinkedHashMap<>();
    private final Map<String, TextureAtlasSprite> mapUploadedSprites = new LinkedHashMap<>();
    private final List<TextureAtlasSprite> listAnimatedSprites = new ArrayList<>();
    private final String basePath;
    private int glTextureId = -1;

    public TextureMap(String basePath) {
        this.basePath = basePath;
    }

    /** Registers the blocks' textures anew and stitches the atlas. */
    public void loadSprites(IResourceManager resourceManager) {
        mapRegisteredSprites.clear();
        for (String name : BLOCK_SPRITES) registerSprite(new ResourceLocation(name));
        loadTextureAtlas(resourceManager);
    }

    public TextureAtlasSprite registerSprite(ResourceLocation location) {
        return mapRegisteredSprites.computeIfAbsent(location.toString(), TextureAtlasSprite::new);
    }

    public void loadTextureAtlas(IResourceManager resourceManager) {
        mapUploadedSprites.clear();
        listAnimatedSprites.clear();
        List<TextureAtlasSprite> sprites = new ArrayList<>(mapRegisteredSprites.values());
        int columns = (int) Math.ceil(Math.sqrt(sprites.size()));
        int size = Math.max(1, columns) * 16;
        int[] atlas = new int[size * size];
        for (int i = 0; i < sprites.size(); i++) {
            TextureAtlasSprite sprite = sprites.get(i);
            ResourceLocation location = new ResourceLocation(sprite.getIconName());
            sprite.setFramesTextureData(frames(resourceManager.getResourceBytes(new ResourceLocation(
                    location.getResourceDomain() + ":" + basePath + "/" + location.getResourcePath() + ".png")), sprite.getIconName()));
            sprite.initSprite(size, size, i % columns * 16, i / columns * 16);
            int[] first = sprite.getFrameTextureData(0);
            for (int y = 0; y < 16; y++) System.arraycopy(first, y * 16, atlas, (i / columns * 16 + y) * size + i % columns * 16, 16);
            mapUploadedSprites.put(sprite.getIconName(), sprite);
            if (sprite.hasAnimationMetadata()) listAnimatedSprites.add(sprite);
        }
        if (glTextureId < 0) glTextureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        IntBuffer pixels = BufferUtils.createIntBuffer(atlas.length);
        pixels.put(atlas).flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, size, size, 0, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
    }

    /** The image's square frames at 16 by 16, or the placeholder of that name. */
    private static List<int[]> frames(byte[] png, String name) {
        List<int[]> frames = new ArrayList<>();
        try {
            BufferedImage image = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
            if (image != null) {
                int side = image.getWidth();
                for (int top = 0; top + side <= image.getHeight(); top += side) {
                    int[] frame = new int[256];
                    for (int i = 0; i < 256; i++) frame[i] = image.getRGB(i % 16 * side / 16, top + i / 16 * side / 16);
                    frames.add(frame);
                }
            }
        } catch (IOException unreadable) {
            frames.clear();
        }
        if (frames.isEmpty()) frames.addAll(placeholder(name));
        return frames;
    }

    /**
     * Plain art: water is blue with a light band that moves down a row each frame (16 frames),
     * glass pale and see-through inside a white edge, stone grey, anything else a magenta and
     * black checkerboard.
     */
    private static List<int[]> placeholder(String name) {
        List<int[]> frames = new ArrayList<>();
        for (int f = 0; f < (name.endsWith("water_still") ? 16 : 1); f++) {
            int[] frame = new int[256];
            for (int i = 0; i < 256; i++) {
                int x = i % 16, y = i / 16;
                boolean edge = x == 0 || y == 0 || x == 15 || y == 15;
                if (name.endsWith("water_still")) frame[i] = y == f || y == (f + 1) % 16 ? 0xFF6F8FFF : 0xFF2F4FDF;
                else if (name.endsWith("blocks/glass")) frame[i] = edge ? 0xFFF0F8FF : 0x40C0E0F0;
                else if (name.endsWith("blocks/stone")) frame[i] = 0xFF7F7F7F;
                else frame[i] = (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000;
            }
            frames.add(frame);
        }
        return frames;
    }

    /** Every animated sprite one frame on. */
    public void updateAnimations() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
        for (TextureAtlasSprite sprite : listAnimatedSprites) {
            sprite.updateAnimation();
        }
    }

    /** The sprite of that name, or null. */
    public TextureAtlasSprite getAtlasSprite(String iconName) { return mapUploadedSprites.get(iconName); }

    public int getGlTextureId() { return glTextureId; }
}
