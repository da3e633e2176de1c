/*
 * Cosmetics loaded from files on this machine for the local player only, for this session: a cape
 * image picked from the wardrobe's cape folder (<wardrobe>/capes) and PNG/OBJ items loaded from
 * paths the player typed. An asset in a slot is drawn instead of any catalog item there. Each
 * load builds a new Asset object; the runtime keeps its GL texture only while get returns the
 * same object, so replacing or clearing an asset frees the old texture.
 */
package neutron.core.portable.cosmetics;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.ObjModel;
import neutron.core.cosmetics.Slot;

/** The session's local cosmetic files. */
public final class LocalCosmeticStore {
    /** Largest image side and file size accepted. */
    static final int MAX_SIDE = 2048;
    static final long MAX_FILE_BYTES = 8L << 20;

    /** An image's size and ARGB pixels, top row first. */
    public static final class Image {
        public final int width;
        public final int height;
        private final int[] argb;

        Image(BufferedImage source) {
            width = source.getWidth();
            height = source.getHeight();
            argb = source.getRGB(0, 0, width, height, null, 0, width);
        }

        /** A copy of the pixels. */
        public int[] pixels() {
            return argb.clone();
        }
    }

    /** One loaded item: its texture and, except for capes, its mesh. */
    public static final class Asset {
        public final Image image;
        public final CosmeticMesh mesh;
        private final BufferedImage source;

        public Asset(BufferedImage image, CosmeticMesh mesh) {
            this.source = image;
            this.image = new Image(image);
            this.mesh = mesh;
        }

        /** The texture as an image (the runtime counts a cape's frames from it). */
        public BufferedImage pixels() {
            return source;
        }
    }

    private final Path directory;
    private final Map<Slot, Asset> assets = new EnumMap<>(Slot.class);
    private String capeChoice;

    /** directory is the wardrobe folder, e.g. <game dir>/neutron/wardrobe. */
    public LocalCosmeticStore(Path directory) {
        this.directory = directory;
    }

    public Path capeDirectory() {
        return directory.resolve("capes");
    }

    public synchronized Asset get(Slot slot) {
        return assets.get(slot);
    }

    public synchronized void put(Slot slot, Asset asset) {
        if (asset == null) assets.remove(slot);
        else assets.put(slot, asset);
        if (slot == Slot.CAPE) capeChoice = null;
    }

    public synchronized void clear(Slot slot) {
        assets.remove(slot);
        if (slot == Slot.CAPE) capeChoice = null;
    }

    /** The file name of the cape picked from the folder, or null. */
    public synchronized String capeChoice() {
        return capeChoice;
    }

    /** The PNG files in the cape folder, sorted by name; the folder is created when missing. */
    public List<String> capeFiles() throws IOException {
        Path capes = capeDirectory();
        Files.createDirectories(capes);
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(capes)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (Files.isRegularFile(file) && name.toLowerCase(Locale.ROOT).endsWith(".png")) names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Steps to the next cape file in name order; after the last one the cape slot is cleared
     * (None), and from None it starts again at the first.
     */
    public synchronized void nextCape() throws IOException {
        List<String> files = capeFiles();
        int at = capeChoice == null ? -1 : files.indexOf(capeChoice);
        if (at + 1 >= files.size()) {
            clear(Slot.CAPE);
            return;
        }
        selectCape(files.get(at + 1));
    }

    /** Reads the chosen cape file again, so edits to it show; a vanished file clears the slot. */
    public synchronized void reloadCape() throws IOException {
        if (capeChoice == null) return;
        if (!Files.isRegularFile(capeDirectory().resolve(capeChoice))) {
            clear(Slot.CAPE);
            return;
        }
        selectCape(capeChoice);
    }

    private void selectCape(String name) throws IOException {
        Asset cape = new Asset(readImage(capeDirectory().resolve(name)), null);
        assets.put(Slot.CAPE, cape);
        capeChoice = name;
    }

    /** Opens the cape folder in the desktop's file manager. */
    public void openCapeDirectory() throws IOException {
        Path capes = capeDirectory();
        Files.createDirectories(capes);
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            throw new IOException("Opening folders is not supported here: " + capes);
        }
        Desktop.getDesktop().open(capes.toFile());
    }

    /**
     * Loads an item for a slot: a cape takes only the PNG; any other slot needs the OBJ and takes
     * an optional PNG (white when none is given).
     */
    public synchronized void load(Slot slot, String objPath, String pngPath) throws IOException {
        boolean png = pngPath != null && !pngPath.trim().isEmpty();
        boolean obj = objPath != null && !objPath.trim().isEmpty();
        if (slot == Slot.CAPE) {
            if (!png) throw new IllegalArgumentException("A cape needs a PNG path");
            put(slot, new Asset(readImage(Paths.get(pngPath.trim())), null));
            return;
        }
        if (!obj) throw new IllegalArgumentException("This slot needs an OBJ path");
        CosmeticMesh mesh;
        Path model = Paths.get(objPath.trim());
        checkSize(model);
        try (InputStream in = Files.newInputStream(model)) {
            mesh = ObjModel.load(in).mesh();
        }
        BufferedImage texture = png ? readImage(Paths.get(pngPath.trim())) : white();
        put(slot, new Asset(texture, mesh));
    }

    private static BufferedImage white() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, 0xFFFFFFFF);
        return image;
    }

    private static BufferedImage readImage(Path file) throws IOException {
        checkSize(file);
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) throw new IOException("Not an image: " + file.getFileName());
        if (image.getWidth() > MAX_SIDE || image.getHeight() > MAX_SIDE) throw new IOException("Image too large");
        return image;
    }

    private static void checkSize(Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw new IOException("Missing file " + file);
        if (Files.size(file) > MAX_FILE_BYTES) throw new IOException("File too large: " + file.getFileName());
    }
}
