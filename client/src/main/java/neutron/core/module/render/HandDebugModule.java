/*
 * Held Item Debug: a session-only tool for checking how the first-person item is drawn. While on
 * it can isolate the hand (the world renderers and the HUD are suspended, so only the hand pass
 * shows), and it writes one report of the next complete hand pass to the log: the renderer, the
 * partial ticks and pass, the hand's field of view, whether a held-item pose (normal or map) was
 * applied, the modelview matrix the item is drawn with, and which held-item modules are on. The
 * hand-render hooks call capture() at ENTRY, ITEM and EXIT of the renderer's hand pass.
 */
package neutron.core.module.render;

import java.nio.FloatBuffer;
import java.util.Locale;
import java.util.function.Consumer;

import neutron.core.game.GameAccessImpl;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class HandDebugModule extends Module {
    /** Stage values the hand-render hooks pass to capture(). */
    static final int ENTRY = 0;
    static final int ITEM = 1;
    static final int EXIT = 2;

    /** Modules whose state the report names, because they change the held item's draw. */
    private static final String[] RELATED = { "Item Customizer", "Old Animations", "Zoom", "FOV" };

    private final Consumer<String> log;
    private final BoolSetting isolate;
    private final BoolSetting continuous;
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    private ModuleManager manager;
    private boolean pending;
    private boolean inPass;
    private float handFov = Float.NaN;
    private String pose = "none";
    private String itemMatrix = "not drawn";
    private long lastReport;

    HandDebugModule(GameAccessImpl game, Consumer<String> log) {
        super(game, "Held Item Debug", "Isolate the first-person hand and log how the held item is drawn",
                Category.RENDER);
        this.log = log;
        this.isolate = register(new BoolSetting("Isolate Hand", true));
        this.continuous = register(new BoolSetting("Report Every Second", false));
    }

    @Override
    public boolean isSessionOnly() {
        return true;
    }

    /** Keeps the manager to look up the related modules a report names. */
    void bind(ModuleManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onEnable() {
        pending = true;
    }

    /** Records one hook stage of the hand pass; a no-op while the module is off. */
    void capture(int stage, Object renderer, float ticks, int pass) {
        if (!isEnabled()) return;
        if (stage == ENTRY) {
            inPass = true;
            handFov = Float.NaN;
            pose = "none";
            itemMatrix = "not drawn";
        } else if (stage == ITEM && inPass) {
            matrix.clear();
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
            itemMatrix = format(matrix);
        } else if (stage == EXIT && inPass) {
            inPass = false;
            long now = System.currentTimeMillis();
            if (pending || continuous.isOn() && now - lastReport >= 1000L) {
                pending = false;
                lastReport = now;
                report(renderer, ticks, pass);
            }
        }
    }

    /** The field of view the hand pass projects with. */
    void fov(float degrees) {
        if (inPass) handFov = degrees;
    }

    /** Notes that a held-item pose was applied during this pass. */
    void pose(boolean map) {
        if (inPass) pose = map ? "map" : "item";
    }

    boolean suspendHud() {
        return isEnabled() && isolate.isOn();
    }

    boolean suspendWorld() {
        return isEnabled() && isolate.isOn();
    }

    private void report(Object renderer, float ticks, int pass) {
        StringBuilder text = new StringBuilder("Held Item Debug: renderer ")
                .append(renderer == null ? "null" : renderer.getClass().getName())
                .append(String.format(Locale.ROOT, ", partial ticks %.3f, pass %d, hand fov %.2f, pose %s",
                        ticks, pass, handFov, pose))
                .append(", item matrix ").append(itemMatrix);
        if (manager != null) {
            for (String name : RELATED) {
                Module module = manager.get(name);
                if (module != null) text.append(", ").append(name).append(module.isEnabled() ? " on" : " off");
            }
        }
        if (log != null) log.accept(text.toString());
    }

    /** Column-major GL matrix written row by row, e.g. [1 0 0 0; 0 1 0 0; ...]. */
    private static String format(FloatBuffer m) {
        StringBuilder text = new StringBuilder("[");
        for (int row = 0; row < 4; row++) {
            if (row > 0) text.append("; ");
            for (int column = 0; column < 4; column++) {
                if (column > 0) text.append(' ');
                text.append(String.format(Locale.ROOT, "%.3f", m.get(column * 4 + row)));
            }
        }
        return text.append(']').toString();
    }
}
