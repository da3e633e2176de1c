/*
 * The wardrobe's local files: loading a PNG texture (and, except for capes, an OBJ model) from
 * this computer into the local cosmetic store for the session, and exporting a template to paint
 * on: the cape texture layout for capes, and for other slots a UV grid texture with a textured
 * cube model to replace.
 */
package neutron.core.portable.menu;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.Slot;
import neutron.core.portable.cosmetics.LocalCosmeticStore;

/** Local cosmetic files of the wardrobe page. */
public final class WardrobeSurface {
    private WardrobeSurface() {}

    /**
     * Loads the typed files for a slot into the store for this session (the store checks them: a
     * cape takes only the PNG, other slots need the OBJ).
     */
    public static void loadLocal(LocalCosmeticStore store, Slot slot, String obj, String png) throws IOException {
        if (store == null) throw new IllegalArgumentException("Local cosmetics are not available");
        store.load(slot, obj, png);
    }

    /**
     * Writes the slot's template into the directory (created when missing): slot-template.png,
     * and slot-template.obj for slots other than the cape; existing templates are replaced.
     */
    public static void exportLocal(Slot slot, String directory) throws IOException {
        if (directory == null || directory.trim().isEmpty()) throw new IllegalArgumentException("Enter a directory");
        Path folder = Paths.get(directory.trim());
        Files.createDirectories(folder);
        String base = slot.key + "-template";
        if (slot == Slot.CAPE) {
            ImageIO.write(capeTemplate(), "png", folder.resolve(base + ".png").toFile());
        } else {
            ImageIO.write(gridTemplate(), "png", folder.resolve(base + ".png").toFile());
            Files.write(folder.resolve(base + ".obj"), cubeModel(base + ".png").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The 64 by 32 cape texture layout: front (1, 1) and back (12, 1), each 10 by 16, the sides
     * (0, 1) and (11, 1), 1 by 16, and the top (1, 0) and bottom (11, 0), 10 by 1; the rest is
     * transparent.
     */
    static BufferedImage capeTemplate() {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            fill(g, 0xff3f7fd9, 1, 1, 10, 16);
            fill(g, 0xff2a4f8a, 12, 1, 10, 16);
            fill(g, 0xff7fa8e6, 0, 1, 1, 16);
            fill(g, 0xff7fa8e6, 11, 1, 1, 16);
            fill(g, 0xffbfd4f2, 1, 0, 10, 1);
            fill(g, 0xffbfd4f2, 11, 0, 10, 1);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** A 64 by 64 texture of 8 by 8 checker cells, for painting a model's UVs against. */
    static BufferedImage gridTemplate() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) fill(g, (x + y) % 2 == 0 ? 0xffd0d0d0 : 0xff808080, x * 8, y * 8, 8, 8);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static void fill(Graphics2D g, int argb, int x, int y, int w, int h) {
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
    }

    /** A unit cube centred on the origin, each face mapped onto the whole texture. */
    static String cubeModel(String texture) {
        StringBuilder obj = new StringBuilder("# Neutron cosmetic template; texture ").append(texture).append('\n');
        float[][] corners = {{-.5f, -.5f, -.5f}, {.5f, -.5f, -.5f}, {.5f, .5f, -.5f}, {-.5f, .5f, -.5f},
            {-.5f, -.5f, .5f}, {.5f, -.5f, .5f}, {.5f, .5f, .5f}, {-.5f, .5f, .5f}};
        for (float[] c : corners) obj.append(String.format(Locale.ROOT, "v %.1f %.1f %.1f%n", c[0], c[1], c[2]));
        obj.append("vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n");
        obj.append("vn 0 0 -1\nvn 0 0 1\nvn 0 -1 0\nvn 0 1 0\nvn -1 0 0\nvn 1 0 0\n");
        int[][] faces = {{1, 4, 3, 2}, {5, 6, 7, 8}, {1, 2, 6, 5}, {4, 8, 7, 3}, {1, 5, 8, 4}, {2, 3, 7, 6}};
        for (int f = 0; f < faces.length; f++) {
            obj.append('f');
            for (int i = 0; i < 4; i++) obj.append(' ').append(faces[f][i]).append('/').append(i + 1).append('/').append(f + 1);
            obj.append('\n');
        }
        return obj.toString();
    }
}
