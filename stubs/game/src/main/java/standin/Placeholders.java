/*
 * Stand-in for the game, not part of it: paints the placeholder images the stand-in uses in place
 * of the game's art: player skins (each part of the 64x64 skin layout filled, the outer layer as
 * a band), armour textures, the item sprite and the enchantment glint's stripes.
 */
package standin;

import java.awt.image.BufferedImage;

public final class Placeholders {
    private Placeholders() {
    }

    /**
     * A 64x64 skin: head, body, arms and legs in plain colours in their places of the skin layout,
     * and the outer layer (hat, jacket, sleeves, trousers) as a lighter band over each part.
     */
    public static BufferedImage skin(int shirt) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int skinTone = 0xFFC8946E, trousers = 0xFF303C78, wear = 0xFF000000 | brighter(shirt);
        // u, v, width, height, depth of each box, and its colour.
        part(image, 0, 0, 8, 8, 8, skinTone);      // head
        part(image, 16, 16, 8, 12, 4, 0xFF000000 | shirt); // body
        part(image, 40, 16, 4, 12, 4, skinTone);   // right arm
        part(image, 32, 48, 4, 12, 4, skinTone);   // left arm
        part(image, 0, 16, 4, 12, 4, trousers);    // right leg
        part(image, 16, 48, 4, 12, 4, trousers);   // left leg
        band(image, 32, 0, 8, 8, 8, 0xFF5A3C1E);   // hat
        band(image, 16, 32, 8, 12, 4, wear);       // jacket
        band(image, 40, 32, 4, 12, 4, wear);       // right sleeve
        band(image, 48, 48, 4, 12, 4, wear);       // left sleeve
        band(image, 0, 32, 4, 12, 4, trousers | 0x202020); // right trouser leg
        band(image, 0, 48, 4, 12, 4, trousers | 0x202020); // left trouser leg
        return image;
    }

    /** A 64x32 armour texture in one colour over the biped layout. */
    public static BufferedImage armor(int rgb) {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | ((x + y) % 4 == 0 ? brighter(rgb) : rgb));
        }
        return image;
    }

    /**
     * The item sprites, tinted per item when drawn: a white blade and cross-guard on a clear 16x16
     * square for items, and beside it a plain white square for blocks.
     */
    public static BufferedImage itemSprite() {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 1; y < 15; y++) for (int x = 6; x < 10; x++) image.setRGB(x, y, -1);
        for (int y = 10; y < 12; y++) for (int x = 3; x < 13; x++) image.setRGB(x, y, -1);
        for (int y = 0; y < 16; y++) for (int x = 16; x < 32; x++) image.setRGB(x, y, -1);
        return image;
    }

    /** The glint: a bright diagonal stripe across a dark 16x16 tile. */
    public static BufferedImage glint() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int level = (x + y) % 16 < 6 ? 255 : 40;
                image.setRGB(x, y, 0xFF000000 | level << 16 | level << 8 | level);
            }
        }
        return image;
    }

    /** One plain white pixel. */
    public static BufferedImage white() {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, -1);
        return image;
    }

    private static int brighter(int rgb) {
        return ((rgb >> 16 & 255) + 255) / 2 << 16 | ((rgb >> 8 & 255) + 255) / 2 << 8 | ((rgb & 255) + 255) / 2;
    }

    /** Fills the six faces of a box of the skin layout at u, v. */
    private static void part(BufferedImage image, int u, int v, int w, int h, int d, int argb) {
        for (int y = v; y < v + d + h; y++) {
            for (int x = u; x < u + 2 * (d + w); x++) {
                if (y >= v + d || (x >= u + d && x < u + d + 2 * w)) image.setRGB(x, y, argb);
            }
        }
    }

    /** The outer layer's band: the top face and the upper third of the sides, the rest left clear. */
    private static void band(BufferedImage image, int u, int v, int w, int h, int d, int argb) {
        for (int y = v; y < v + d + h / 3; y++) {
            for (int x = u; x < u + 2 * (d + w); x++) {
                if (y >= v + d || (x >= u + d && x < u + d + w)) image.setRGB(x, y, argb);
            }
        }
    }
}
