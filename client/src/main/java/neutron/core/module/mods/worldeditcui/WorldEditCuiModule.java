/*
 * Keeps a WorldEdit selection tied to the current connection and world, and draws it with
 * immediate-mode GL lines. onTick compares the live connection handler with the stored one. A new
 * handler resets all state. The channel registration and the version payload then go out once for
 * that handler. receive passes only messages from the registered handler into the shared
 * CuiSelection, which CuiGeometry reads during draw. A world change seen in onTick, receive or
 * draw clears the selection, so a box from an earlier world is never kept.
 */
package neutron.core.module.mods.worldeditcui;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.portable.features.worldedit.CuiGeometry;
import neutron.core.portable.features.worldedit.CuiSelection;
import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.opengl.GL11;

/**
 * Draws WorldEdit's client-side selection overlay from plugin-channel messages.
 *
 * <p>This module registers the {@code WECUI} channel, sends the version
 * handshake and draws the received selection geometry as depth-tested world
 * lines.</p>
 */
public final class WorldEditCuiModule extends Module {
    private static final String CHANNEL = "WECUI";

    private final ColorSetting positionOne = register(new ColorSetting("Position One Color", 0x0000FF));
    private final ColorSetting positionTwo = register(new ColorSetting("Position Two Color", 0xFF0000));
    private final ColorSetting outline = register(new ColorSetting("Outline Color", 0x00FF00));
    private final BoolSetting grid = register(new BoolSetting("Grid", true));

    private final Access access;
    private final CuiSelection selection = new CuiSelection();
    private final CuiGeometry geometry = new CuiGeometry(selection);

    /**
     * Handler the channel was last registered on, so registration runs once per
     * connection and a reconnect re-registers.
     */
    private Object registeredHandler;
    /** World the selection was accepted for, so it clears when the world changes. */
    private Object selectionWorld;
    /**
     * True once the version payload has been sent on registeredHandler. resetConnection clears it,
     * so each new connection sends the payload again.
     */
    private boolean versionSent;

    public WorldEditCuiModule(GameAccess game, Access access) {
        super(game, "WorldEdit CUI", "Display selections received from WorldEdit", Category.WORLD);
        this.access = access;
    }

    @Override
    public void onTick() {
        // Handlers are compared by identity. A reconnect gives a different object and a disconnect
        // gives null, and either one drops the registration and the selection. Example: with
        // handler A registered, a tick that returns null resets state, and registeredHandler stays
        // null until a non-null handler appears.
        Object current = access.connectedHandler();
        if (current != registeredHandler) {
            resetConnection();
        }

        Object world = access.world();
        syncWorld(world);

        // Nothing is sent until both a connection and a world exist. The reset and world sync
        // above still run, so leaving a server or world clears state.
        if (current == null || world == null) {
            return;
        }

        if (registeredHandler == null) {
            // Register the WECUI channel on this connection.
            access.send(current, "REGISTER", CHANNEL);
            // Storing the handler after sending keeps later ticks from registering the channel
            // again on the same connection.
            registeredHandler = current;
        }
        if (!versionSent) {
            // Version handshake announcing CUI protocol version 4.
            access.send(current, CHANNEL, "v|4");
            versionSent = true;
        }
    }

    @Override
    protected void onDisable() {
        try {
            // The unregister payload goes only to the connection it was registered on, so a stale
            // handler from an earlier connection gets nothing. The finally resets state even if
            // send throws.
            if (registeredHandler != null && registeredHandler == access.connectedHandler()) {
                access.send(registeredHandler, "UNREGISTER", CHANNEL);
            }
        } finally {
            resetConnection();
        }
    }

    /** Forgets the handler and geometry so a later connection starts cleanly. */
    private void resetConnection() {
        registeredHandler = null;
        versionSent = false;
        selectionWorld = null;
        selection.clear();
    }

    private void syncWorld(Object current) {
        if (selectionWorld != current) {
            selection.clear();
            selectionWorld = current;
        }
    }

    /** Passes an incoming selection message to the selection parser. */
    public void receive(Object handler, Object packet) {
        // Only act on payloads from the connection the channel was registered on.
        if (handler != registeredHandler) {
            return;
        }
        // A null result means the packet belongs to another channel, and it is ignored.
        String message = access.selectionMessage(packet);
        if (message != null) {
            Object world = access.world();
            // Syncing before accepting stops a message that arrives after a world switch from
            // merging into the old world's selection. With no world loaded, the message is
            // dropped.
            syncWorld(world);
            if (world != null) {
                selection.accept(message);
            }
        }
    }

    public void draw(float partialTicks) {
        // draw also syncs the world, so a world switch between ticks never shows the previous
        // world's box for a frame.
        syncWorld(access.world());
        if (!selection.hasGeometry()) {
            return;
        }

        RenderAccess.Vec view = access.cameraPosition(partialTicks);
        if (view == null) {
            return;
        }

        // CuiGeometry emits world coordinates, and subtracting the interpolated camera position
        // makes each vertex camera-relative. For example, a corner at x=100 with the camera at
        // x=98.5 is drawn at 1.5.
        CuiGeometry.Lines lines = (x1, y1, z1, x2, y2, z2) -> {
            GL11.glVertex3d(x1 - view.x, y1 - view.y, z1 - view.z);
            GL11.glVertex3d(x2 - view.x, y2 - view.y, z2 - view.z);
        };

        // The value returned here is what GlStateGuard.end needs to restore state. The outer
        // finally restores it even if drawing throws.
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            // The depth test stays on so blocks hide the lines. Depth writes are turned off so the
            // lines leave the depth buffer untouched.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glLineWidth(1.0F);

            // All segments share one GL_LINES batch, and each Lines callback adds exactly two
            // vertices. glEnd in the finally keeps Begin and End paired even if geometry throws.
            GL11.glBegin(GL11.GL_LINES);
            try {
                if (grid.isOn()) {
                    // With blending off, the grid cannot be translucent, so it is drawn first in
                    // the outline color scaled to 45% brightness.
                    color(outline.get(), 0.45F);
                    geometry.grid(lines);
                }
                color(outline.get(), 1.0F);
                geometry.outline(lines);
                color(positionOne.get(), 1.0F);
                // Marker index 0 takes the position-one color and index 1 the position-two color,
                // each set just before its marker.
                geometry.marker(0, lines);
                color(positionTwo.get(), 1.0F);
                geometry.marker(1, lines);
            } finally {
                GL11.glEnd();
            }
        } finally {
            GlStateGuard.end(program);
        }
    }

    /**
     * Splits 0xRRGGBB into its three bytes, scales each by intensity and normalises it to 0..1,
     * ignoring any bits above 24. For example, 0x00FF00 at 0.45 gives (0, 0.45, 0).
     */
    private static void color(int rgb, float intensity) {
        GL11.glColor3f(((rgb >> 16) & 0xFF) * intensity / 255.0F,
                ((rgb >> 8) & 0xFF) * intensity / 255.0F,
                (rgb & 0xFF) * intensity / 255.0F);
    }

    /** Game queries and actions this module needs. */
    public interface Access {
        Object world();

        RenderAccess.Vec cameraPosition(float partialTicks);

        /** The handler of the current connection. */
        Object connectedHandler();

        /** Sends a plugin-channel payload to the server via this connection. */
        void send(Object handler, String channel, String payload);

        /**
         * The selection message text when {@code packet} carries this channel,
         * or {@code null} when it is some other packet.
         */
        String selectionMessage(Object packet);
    }
}
