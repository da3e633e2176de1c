/*
 * Renders hitboxes through the EntityBoxesAccess and WorldOverlay ports. configure copies setting
 * values into fields. enable registers a snapshot listener that republishes one named layer per
 * snapshot, turning each visited box into an outlined box and each look vector into a line.
 * disable detaches the listener and clears that layer. Until configure runs, the flags are false
 * and the width and color are zero.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.WorldOverlay;

final class Hitboxes extends RenderFeature {
    /**
     * The same key is used for publishing and clearing, so disable removes exactly what enable
     * drew.
     */
    private static final String LAYER = "neutron:hitboxes";

    private final EntityBoxesAccess entities;
    private final WorldOverlay overlay;
    private boolean players;
    private boolean mobs;
    private boolean items;
    private boolean look;
    private float width;
    private int color;

    Hitboxes(EntityBoxesAccess entities, WorldOverlay overlay) {
        super("Hitboxes", EntityBoxesAccess.class, WorldOverlay.class);
        this.entities = entities;
        this.overlay = overlay;
    }

    @Override
    public void configure(Map<String, Object> values) {
        color = color(values);
        width = number(values, "Line Width", 1, 5, 0.5, 1.5);
        players = flag(values, "Players", true);
        mobs = flag(values, "Mobs", true);
        items = flag(values, "Items", false);
        look = flag(values, "Look Vector", false);
    }

    @Override
    public void enable() {
        // Fields are read when each snapshot arrives, so a later configure affects the next
        // snapshot without re-enabling.
        entities.setListener(snapshot -> overlay.publish(LAYER, geometry ->
            snapshot.visit(players, mobs, items, look, new EntityBoxesAccess.Visitor() {
                @Override public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
                    geometry.box(minX, minY, minZ, maxX, maxY, maxZ, color, width);
                }

                // Look line spans twice the direction vector
                @Override public void look(double startX, double startY, double startZ, double directionX, double directionY, double directionZ) {
                    // For a start of (0, 1.6, 0) and a direction of (0, 0, 1), the line ends at
                    // (0, 1.6, 2). It uses the configured width but a fixed color.
                    geometry.line(startX, startY, startZ,
                        startX + directionX * 2,
                        startY + directionY * 2,
                        startZ + directionZ * 2,
                        0xff52afff,
                        width
                    );
                }
            })
        ));
    }

    @Override
    public void disable() {
        // The listener is detached first, so a later snapshot cannot republish the layer after it
        // has been cleared.
        entities.setListener(null);
        overlay.clear(LAYER);
    }
}
