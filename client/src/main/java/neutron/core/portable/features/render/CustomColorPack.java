/*
 * The sky and fog colours a resource pack sets in the mcpatcher layout, read once when built:
 * colormap/sky0.png and colormap/fog0.png are climate colour maps sampled like the vanilla grass
 * map, and color.properties may set fixed fog colours for the Nether (fog.nether) and the End
 * (fog.end) as RRGGBB hex. A missing or unreadable file leaves its value unset, so a pack can set
 * any subset.
 */
package neutron.core.portable.features.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/** Resource-pack sky and fog colours; every value is immutable once the pack is built. */
public final class CustomColorPack {
    /** Overworld sky by climate, or null when the pack has no sky map. */
    public final Colormap sky;
    /** Overworld fog by climate, or null when the pack has no fog map. */
    public final Colormap fog;
    /** Nether fog as 0xRRGGBB, or -1 when not set. */
    public final int netherFog;
    /** End fog as 0xRRGGBB, or -1 when not set. */
    public final int endFog;

    /** Reads the pack's files through opener, by paths such as "mcpatcher/colormap/sky0.png". */
    public CustomColorPack(Opener opener) {
        sky = colormap(opener, "mcpatcher/colormap/sky0.png");
        fog = colormap(opener, "mcpatcher/colormap/fog0.png");
        Properties properties = properties(opener, "mcpatcher/color.properties");
        netherFog = color(properties.getProperty("fog.nether"));
        endFog = color(properties.getProperty("fog.end"));
    }

    /** Opens one pack file, returning null when the pack does not have it. */
    @FunctionalInterface
    public interface Opener {
        InputStream open(String path) throws IOException;
    }

    /** A colour map indexed by temperature across and by rainfall down, as vanilla's grass map. */
    public static final class Colormap {
        private final int[] pixels;
        private final int width;
        private final int height;

        Colormap(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }

        /**
         * Both inputs are clamped to 0..1 and rainfall is scaled by temperature, so hot wet climates
         * sit at the top left and cold ones at the right edge: on a 256 by 256 map, temperature 0.8
         * and rainfall 0.4 read column 51, row 173. Returns 0xRRGGBB.
         */
        public int sample(float temperature, float rainfall) {
            double t = clamp(temperature);
            double r = clamp(rainfall) * t;
            int column = (int) ((1 - t) * (width - 1));
            int row = (int) ((1 - r) * (height - 1));
            return pixels[row * width + column] & 0xFFFFFF;
        }

        private static double clamp(float value) {
            return Math.max(0, Math.min(1, value));
        }
    }

    private static Colormap colormap(Opener opener, String path) {
        try (InputStream input = opener.open(path)) {
            if (input == null) return null;
            BufferedImage image = ImageIO.read(input);
            if (image == null) return null;
            int width = image.getWidth();
            int height = image.getHeight();
            return new Colormap(image.getRGB(0, 0, width, height, null, 0, width), width, height);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private static Properties properties(Opener opener, String path) {
        Properties properties = new Properties();
        try (InputStream input = opener.open(path)) {
            if (input != null) properties.load(input);
        } catch (IOException | RuntimeException unreadable) {
            // A broken file sets nothing; the colour maps still apply.
            properties.clear();
        }
        return properties;
    }

    /** "402020" gives 0x402020; a missing or malformed value gives -1. */
    static int color(String value) {
        if (value == null) return -1;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.isEmpty() || hex.length() > 6) return -1;
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }
}
