/*
 * The "custom" cape: a PNG the player put in the wardrobe's cape folder
 * (<game dir>/neutron/wardrobe/capes). It uses the vanilla cape layout, a 2:1 frame, and an
 * animated cape stacks its frames vertically, so a 64x128 image holds four 64x32 frames.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Loading and frame counting of custom cape images. */
final class CustomCape {
    private CustomCape() {}

    static final int MAX_SIDE = 2048;
    static final int MAX_FRAMES = 64;
    static final long MAX_FILE_BYTES = 4L << 20;

    /** The wardrobe's cape folder under the game directory. */
    static File directory(File dataDir) {
        return new File(new File(new File(dataDir, "neutron"), "wardrobe"), "capes");
    }

    /**
     * Stacked frames in a cape image: height / (width / 2). Returns 0, meaning unusable, for no
     * image, an odd or tiny width, a height that is not a whole number of frames, or more than 64
     * frames.
     */
    static int frames(BufferedImage image) {
        if (image == null) return 0;
        int width = image.getWidth(), height = image.getHeight();
        if (width < 2 || width % 2 != 0 || width > MAX_SIDE || height > MAX_SIDE * MAX_FRAMES) return 0;
        int frameHeight = width / 2;
        if (height < frameHeight || height % frameHeight != 0) return 0;
        int frames = height / frameHeight;
        return frames <= MAX_FRAMES ? frames : 0;
    }

    /** Reads a cape file by plain file name from the cape folder; names with a path are refused. */
    static BufferedImage load(File dataDir, String filename) throws IOException {
        if (filename == null || filename.isEmpty() || filename.contains("/") || filename.contains("\\")
                || filename.equals("..") || filename.equals(".")) {
            throw new IOException("No custom cape file chosen");
        }
        File file = new File(directory(dataDir), filename);
        if (!file.isFile()) throw new IOException("Missing cape file " + filename);
        if (file.length() > MAX_FILE_BYTES) throw new IOException("Cape file too large");
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("Not an image: " + filename);
        return image;
    }
}
