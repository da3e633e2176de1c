/*
 * The fonts installed on the machine: family names for the Font setting and fallback faces for
 * characters the bundled fonts lack (symbols, other scripts). The scan of installed fonts is slow
 * on some systems, so it runs once on a daemon thread; until it finishes, facesReady() is false
 * and fallback text uses Java's logical "Dialog" font. Text layouts that depend on fallbacks are
 * rebuilt when facesReady() turns true (SendenPanel watches it).
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Installed font families and per-character fallbacks. */
public final class SystemFonts {
    private static final AtomicBoolean started = new AtomicBoolean();
    private static volatile boolean ready;
    private static volatile List<Font> faces = Collections.emptyList();
    private static volatile Map<String, String> families = Collections.emptyMap();
    /** Fallback face per Unicode block, filled on first need once the scan is ready. */
    private static final Map<Character.UnicodeBlock, Font> byBlock = new ConcurrentHashMap<>();
    private static final Font DIALOG = new Font(Font.DIALOG, Font.PLAIN, 1);

    private SystemFonts() {}

    /** Starts the scan if needed; true once the installed faces are known. */
    public static boolean facesReady() {
        start();
        return ready;
    }

    /**
     * The installed family name matching `family` ignoring case, or null when it is not installed
     * (or the scan has not finished).
     */
    public static String family(String family) {
        start();
        return family == null ? null : families.get(family.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * A 1 pt face that can draw the code point: an installed face found by the scan, or Dialog
     * while the scan runs or when no face has it.
     */
    public static Font fallback(int codePoint) {
        start();
        if (!ready) return DIALOG;
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        if (block == null) return DIALOG;
        Font cached = byBlock.get(block);
        if (cached != null && cached.canDisplay(codePoint)) return cached;
        for (Font face : faces) {
            if (face.canDisplay(codePoint)) {
                Font sized = face.deriveFont(1f);
                byBlock.put(block, sized);
                return sized;
            }
        }
        return DIALOG;
    }

    private static void start() {
        if (!started.compareAndSet(false, true)) return;
        Thread scan = new Thread(SystemFonts::scan, "Neutron font scan");
        scan.setDaemon(true);
        scan.start();
    }

    private static void scan() {
        try {
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Map<String, String> names = new ConcurrentHashMap<>();
            for (String name : environment.getAvailableFontFamilyNames()) {
                names.put(name.toLowerCase(java.util.Locale.ROOT), name);
            }
            families = names;
            faces = List.of(environment.getAllFonts());
        } catch (RuntimeException | Error failure) {
            // Headless or broken font configuration: only Dialog remains.
        } finally {
            ready = true;
        }
    }
}
