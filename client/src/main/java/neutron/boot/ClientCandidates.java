/*
 * Decides which loaded class is the game client that core attaches to. find reads a tab-separated
 * candidate table from the core jar, or falls back to a built-in list when the jar has none.
 * select keeps classes with a matching name, accessor and HUD field, and ranks them by how many of
 * the HUD and renderer classes their loader has loaded. Ties are broken by inspecting
 * render-thread stacks. launchingClient lets Boot tell "not loaded yet" apart from "unsupported".
 */
package neutron.boot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ClientCandidates {
    public static final String RESOURCE = "META-INF/neutron/client-candidates.tsv";
    private static final String LEGACY = "net.minecraft.client.Minecraft";
    private static final String HUD = "net.minecraft.client.gui.GuiIngame";
    private static final String RENDERER = "net.minecraft.client.renderer.EntityRenderer";
    /**
     * The fields follow the table's column order: client class, static accessor method, HUD field,
     * HUD type, renderer class.
     */
    private final String client;
    private final String singleton;
    private final String hudField;
    private final String hud;
    private final String renderer;

    private ClientCandidates(String client, String singleton, String hudField,
                             String hud, String renderer) {
        this.client = client; this.singleton = singleton; this.hudField = hudField;
        this.hud = hud; this.renderer = renderer;
    }

    /**
     * Blank lines and lines starting with # are skipped. Every other row needs exactly five
     * non-empty tab-separated columns, or an IOException names its 1-based line, with skipped
     * lines counted. A table present but without rows is also an error.
     */
    public static Class<?> find(File coreJar, Class<?>[] loaded) throws IOException {
        List<ClientCandidates> candidates = new ArrayList<>();
        try (JarFile jar = new JarFile(coreJar)) {
            JarEntry entry = jar.getJarEntry(RESOURCE);
            if (entry == null) return findLegacy(loaded);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    jar.getInputStream(entry), StandardCharsets.UTF_8))) {
                String row; int line = 0;
                while ((row = reader.readLine()) != null) {
                    line++;
                    if (row.trim().isEmpty() || row.startsWith("#")) continue;
                    // The limit of -1 keeps trailing empty fields, so "a\tb\tc\td\t" yields five
                    // fields with an empty last one and is rejected.
                    String[] fields = row.split("\t", -1);
                    if (fields.length != 5 || Arrays.asList(fields).contains(""))
                        throw new IOException("Invalid " + RESOURCE + " row " + line);
                    candidates.add(new ClientCandidates(fields[0], fields[1], fields[2], fields[3], fields[4]));
                }
            }
        }
        if (candidates.isEmpty()) throw new IOException("Empty " + RESOURCE);
        return select(candidates, loaded);
    }

    /**
     * javaCommand is the sun.java.command property, whose first space-separated token is the main
     * class. Known client and launcher entry points return true. The wrapper main counts only when
     * --tweakClass is directly followed by the tweaker. Otherwise the result is true if the client
     * main or tweaker class is already loaded.
     */
    static boolean launchingClient(String javaCommand, Class<?>[] loaded) {
        String[] parts = javaCommand.split(" +");
        if (parts.length == 0) return false;
        String main = parts[0];
        String minecraft = "net.minecraft.client.main.Main";
        String forge = "net.minecraftforge.fml.common.launcher.FMLTweaker";
        if (main.equals(minecraft) || main.equals("org.prismlauncher.EntryPoint")
                || main.equals("org.multimc.EntryPoint")
                || main.equals("net.fabricmc.loader.impl.launch.knot.KnotClient")) return true;
        if (main.equals("net.minecraft.launchwrapper.Launch")) {
            for (int i = 1; i + 1 < parts.length; i++) {
                if (parts[i].equals("--tweakClass") && parts[i + 1].equals(forge)) return true;
            }
        }
        for (Class<?> type : loaded) {
            if (type.getName().equals(minecraft) || type.getName().equals(forge)) return true;
        }
        return false;
    }

    /**
     * Built-in candidates with the same five-column shape as the table rows.
     */
    static Class<?> findLegacy(Class<?>[] loaded) {
        return select(Arrays.asList(
                new ClientCandidates("ave", "A", "q", "avo", "bfk"),
                new ClientCandidates(LEGACY, "getMinecraft", "ingameGUI", HUD, RENDERER),
                new ClientCandidates(LEGACY, "func_71410_x", "field_71456_v", HUD, RENDERER)), loaded);
    }

    /**
     * Means some class had a candidate's name but failed matches; Boot handles it differently from
     * a class that is absent.
     */
    static final class SignatureMismatch extends IllegalStateException {
        SignatureMismatch(String message) { super(message); }
    }

    /**
     * Loaded names are indexed per loader by identity, with the bootstrap loader under the null
     * key. The score ranges from 0 to 2. Example: a score-2 class displaces a score-0 class.
     * Distinct classes tied at the top go to renderingClient, and if it cannot pick one an
     * ambiguity error follows.
     */
    private static Class<?> select(List<ClientCandidates> candidates, Class<?>[] loaded) {
        Map<ClassLoader, Set<String>> namesByLoader = new IdentityHashMap<>();
        for (Class<?> type : loaded) {
            namesByLoader.computeIfAbsent(type.getClassLoader(), ignored -> new HashSet<>())
                    .add(type.getName());
        }
        int best = -1; List<Class<?>> matches = new ArrayList<>(); List<String> rejected = new ArrayList<>();
        for (Class<?> type : loaded) {
            for (ClientCandidates candidate : candidates) {
                if (!candidate.client.equals(type.getName())) continue;
                try { if (!candidate.matches(type)) {
                    rejected.add(describe(type) + " lacks " + candidate.singleton + "() or " + candidate.hudField);
                    continue;
                } } catch (LinkageError | SecurityException error) {
                    throw new IllegalStateException("Failed to inspect Minecraft client " + describe(type), error);
                }
                // Prefer clients whose loader also has the HUD and renderer classes loaded.
                Set<String> loaderClasses = namesByLoader.get(type.getClassLoader());
                int score = (loaderClasses.contains(candidate.hud) ? 1 : 0)
                        + (loaderClasses.contains(candidate.renderer) ? 1 : 0);
                if (score > best) { best = score; matches.clear(); }
                if (score == best && !matches.contains(type)) matches.add(type);
            }
        }
        if (matches.size() > 1) {
            Class<?> rendering = renderingClient(matches);
            if (rendering != null) return rendering;
            List<String> descriptions = new ArrayList<>();
            for (Class<?> match : matches) descriptions.add(describe(match));
            throw new IllegalStateException("Unsupported ambiguous Minecraft clients: " + descriptions);
        }
        // The signature error applies only when nothing matched; rejections are ignored as soon as
        // any class matches.
        if (matches.isEmpty() && !rejected.isEmpty())
            throw new SignatureMismatch("Unsupported Minecraft client signatures: " + rejected);
        return matches.isEmpty() ? null : matches.get(0);
    }

    // Picks the single candidate that is running on the game's render thread, if any.
    private static Class<?> renderingClient(List<Class<?>> candidates) {
        Class<?> rendering = null;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            String name = thread.getName();
            // Only threads with these two names are considered. A candidate counts when it shares
            // the thread's context loader and appears in that thread's stack snapshot. Two
            // different active candidates return null.
            if (!"Render thread".equals(name) && !"Client thread".equals(name)) continue;
            ClassLoader tcl = thread.getContextClassLoader();
            for (Class<?> candidate : candidates) {
                if (tcl != candidate.getClassLoader()) continue;
                boolean active = Arrays.stream(entry.getValue()).anyMatch(frame ->
                        candidate.getName().equals(frame.getClassName()));
                if (!active) continue;
                if (rendering != null && rendering != candidate) return null;
                rendering = candidate;
            }
        }
        return rendering;
    }

    /**
     * Only declared members count, so inherited ones are ignored. The accessor must be public
     * static, take no parameters and return exactly this class. The field must be non-static, have
     * the HUD type by name, and that type must come from the client's own loader.
     */
    private boolean matches(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(singleton) || method.getReturnType() != type ||
                    !Modifier.isStatic(method.getModifiers()) ||
                    !Modifier.isPublic(method.getModifiers()) ||
                    method.getParameterCount() != 0) continue;
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(hudField) && field.getType().getName().equals(hud) &&
                        !Modifier.isStatic(field.getModifiers()) &&
                        field.getType().getClassLoader() == type.getClassLoader()) return true;
            }
        }
        return false;
    }

    /**
     * The identity hash in hex tells apart two loaders of the same class.
     */
    private static String describe(Class<?> type) {
        ClassLoader loader = type.getClassLoader();
        return type.getName() + " in " + (loader == null ? "bootstrap" :
                loader.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(loader)));
    }
}
