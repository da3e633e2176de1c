/*
 * Draws entity bounding boxes and, optionally, look lines through the OpenGL world overlay. Each
 * draw call reads the current settings and hands the overlay a callback that asks the Boxes source
 * to stream the selected boxes into the overlay's consumer, so setting changes apply from the next
 * frame.
 */
package neutron.core.module.render;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.OpenGlWorldOverlay;

final class HitboxesModule extends Module {
    /**
     * Implementations feed every matching box, and look line if asked, to the consumer;
     * partialTicks is passed through from draw unchanged.
     */
    interface Boxes {
        void forEach(float partialTicks, boolean players, boolean mobs, boolean items, boolean look, RenderAccess.EntityBoxConsumer consumer);
    }

    private final Boxes access;
    private final ColorSetting color = register(new ColorSetting("Color", 0xffffff));
    /**
     * The same four values as the portable feature's "Line Width".
     */
    private final NumberSetting width = register(new NumberSetting("Line Width", 1D, 5D, .5D, 1.5D));
    private final BoolSetting players = register(new BoolSetting("Players", true));
    private final BoolSetting mobs = register(new BoolSetting("Mobs", true));
    private final BoolSetting items = register(new BoolSetting("Items", false));
    private final BoolSetting look = register(new BoolSetting("Look Vector", false));

    HitboxesModule(GameAccess game, Boxes access) {
        super(game, "Hitboxes", "Draw entity bounds and look direction", Category.RENDER);
        this.access = access;
    }

    void draw(float partialTicks) {
        // The lambda runs inside hitboxes, so the filter flags are read at the moment the overlay
        // draws.
        OpenGlWorldOverlay.hitboxes(color.get(), width.getFloat(), consumer -> access.forEach(partialTicks, players.isOn(), mobs.isOn(), items.isOn(), look.isOn(), consumer));
    }
}
