/*
 * Supplies item pitch angles to the render port while enabled, using a configured rotation speed
 * and the same pitch formula as the module.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.itemphysics.ItemPitch;
import neutron.spi.port.ItemRenderAccess;

final class Physics extends RenderFeature implements ItemRenderAccess.Pitch {
    final ItemRenderAccess.Physics port;
    float speed = 0.5f;

    Physics(ItemRenderAccess.Physics port) {
        super("Item Physics", ItemRenderAccess.Physics.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        // Reads Rotation Speed with the same range, step and default 0.5 as the module's setting.
        speed = number(values, "Rotation Speed", 0.1, 4.0, 0.1, 0.5);
    }

    @Override
    public float degrees(boolean grounded, float ticks) {
        return ItemPitch.degrees(grounded, ticks, speed);
    }

    @Override
    public void enable() {
        // Registers this object as the port's pitch source, and disable clears it with null.
        port.setPitch(this);
    }

    @Override
    public void disable() {
        port.setPitch(null);
    }
}
