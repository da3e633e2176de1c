/*
 * Stand-in for the game: F2's screenshot of Minecraft 1.8.9. It reads the last frame drawn,
 * writes them as a PNG into <game folder>/screenshots (named after the time unless a name is
 * given) and returns the chat line that reports it.
 */
package net.minecraft.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import net.minecraft.client.shader.Framebuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class ScreenShotHelper {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

    public static IChatComponent saveScreenshot(File gameDirectory, int width, int height, Framebuffer buffer) {
        return saveScreenshot(gameDirectory, null, width, height, buffer);
    }

    public static IChatComponent saveScreenshot(File gameDirectory, String screenshotName, int width, int height,
            Framebuffer buffer) {
        try {
            File screenshots = new File(gameDirectory, "screenshots");
            screenshots.mkdirs();
            // This stub always uses the width and height passed in; with frame buffers on, the
            // game takes the frame buffer's own sizes instead.
            BufferedImage image = read(width, height, buffer);
            File file = screenshotName == null ? getTimestampedPNGFileForDirectory(screenshots)
                    : new File(screenshots, screenshotName);
            ImageIO.write(image, "png", file);
            // The file name goes in as plain text; the game's message makes it an underlined link
            // that opens the file.
            return new ChatComponentTranslation("screenshot.success", file.getName());
        } catch (Exception error) {
            return new ChatComponentTranslation("screenshot.failure", error.getMessage());
        }
    }

    /** The last frame drawn, from the frame buffer's texture, top row first. */
    private static BufferedImage read(int width, int height, Framebuffer buffer) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, buffer.framebufferTexture);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (x + (height - 1 - y) * width) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
            }
        }
        return image;
    }

    private static File getTimestampedPNGFileForDirectory(File directory) {
        String stamp = dateFormat.format(new Date());
        for (int i = 1; ; i++) {
            File file = new File(directory, stamp + (i == 1 ? "" : "_" + i) + ".png");
            if (!file.exists()) return file;
        }
    }
}
