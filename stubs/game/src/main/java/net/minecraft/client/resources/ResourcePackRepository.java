/*
 * Stand-in for the game: the resource packs in the game folder's resourcepacks directory (folders
 * and zip files) and the ones selected, in order, bottom first. The selected packs give the block
 * textures (TextureMap); names, descriptions (pack.mcmeta) and icons (pack.png) are read for real.
 */
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public class ResourcePackRepository {
    private final File dirResourcepacks;
    private List<Entry> repositoryEntriesAll = new ArrayList<>();
    private final List<Entry> repositoryEntries = new ArrayList<>();

    public ResourcePackRepository(File directory, List<String> selected) {
        this.dirResourcepacks = directory;
        updateRepositoryEntriesAll();
        for (String name : selected) {
            for (Entry entry : repositoryEntriesAll) {
                if (entry.getResourcePackName().equals(name)) repositoryEntries.add(entry);
            }
        }
    }

    /** Rescans the directory: every folder or zip file in it is a pack. */
    public void updateRepositoryEntriesAll() {
        List<Entry> found = new ArrayList<>();
        File[] files = dirResourcepacks.listFiles(file -> file.isDirectory() || file.getName().endsWith(".zip"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Entry known = null;
                for (Entry entry : repositoryEntriesAll) if (entry.resourcePackFile.equals(file)) known = entry;
                if (known == null) {
                    known = new Entry(file);
                    known.updateResourcePack();
                }
                found.add(known);
            }
        }
        repositoryEntriesAll = found;
        repositoryEntries.retainAll(found);
    }

    public List<Entry> getRepositoryEntriesAll() { return repositoryEntriesAll; }

    /** The selected packs, the one applied last (on top) last. */
    public List<Entry> getRepositoryEntries() { return new ArrayList<>(repositoryEntries); }

    public void setRepositories(List<Entry> entries) {
        repositoryEntries.clear();
        repositoryEntries.addAll(entries);
    }

    public File getDirResourcepacks() { return dirResourcepacks; }

    /** The pack the server sent; the stand-in's servers send none. */
    public Object getResourcePackInstance() { return null; }

    /** One pack: its file, description and icon. */
    public class Entry {
        private final File resourcePackFile;
        private String description = "";
        private int packFormat;
        private BufferedImage texturePackIcon;

        private Entry(File file) {
            this.resourcePackFile = file;
        }

        /** Reads pack.mcmeta's description and pack.png. */
        public void updateResourcePack() {
            try {
                byte[] meta = read("pack.mcmeta");
                if (meta != null) {
                    Matcher match = Pattern.compile("\"description\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                            .matcher(new String(meta, StandardCharsets.UTF_8));
                    if (match.find()) description = match.group(1).replace("\\n", "\n").replace("\\\"", "\"");
                    Matcher format = Pattern.compile("\"pack_format\"\\s*:\\s*(\\d+)").matcher(new String(meta, StandardCharsets.UTF_8));
                    if (format.find()) packFormat = Integer.parseInt(format.group(1));
                }
                byte[] icon = read("pack.png");
                if (icon != null) texturePackIcon = ImageIO.read(new java.io.ByteArrayInputStream(icon));
            } catch (IOException unreadable) {
                description = "\u00a7cInvalid pack";
            }
        }

        byte[] read(String name) throws IOException {
            if (resourcePackFile.isDirectory()) {
                File file = new File(resourcePackFile, name);
                return file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : null;
            }
            try (ZipFile zip = new ZipFile(resourcePackFile)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) return null;
                try (InputStream in = zip.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
        }

        public String getResourcePackName() { return resourcePackFile.getName(); }

        public String getTexturePackDescription() { return description; }

        /** The pack_format of pack.mcmeta (1 is this version's), 0 without one. */
        public int func_183027_f() { return packFormat; }

        public BufferedImage getTexturePackIcon() { return texturePackIcon; }

        @Override
        public String toString() { return getResourcePackName(); }
    }
}
