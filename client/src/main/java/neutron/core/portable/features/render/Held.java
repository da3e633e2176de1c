/*
 * Applies the same held-item customization through an ItemRenderAccess port instead of raw GL.
 * configure() copies the settings map into float fields. enable() installs this object as the
 * port's transform and disable() clears it. The renderer then calls offset() and the model()
 * overloads. These resolve a size from the overrides and pass it to ItemTransform.model through an
 * adapter onto the port's Pose. The shield and totem flags add a height drop and a size factor.
 */
package neutron.core.portable.features.render;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import neutron.core.features.itemcustomizer.ItemTransform;
import neutron.core.module.settings.ItemScales;
import neutron.spi.port.ItemRenderAccess;

final class Held extends RenderFeature implements ItemRenderAccess.HeldTransform {
    /**
     * settingChoices() returns the defaults when port is null.
     */
    final ItemRenderAccess.Held port;
    final ItemScales overrides = new ItemScales();
    float x;
    float y;
    float z;
    float rx;
    float ry;
    float rz;
    /**
     * Until configure() runs, scale and totemSize are 1, so totem and normal items keep their
     * size.
     */
    float scale = 1.0F;
    float shieldHeight;
    float totemSize = 1.0F;

    Held(ItemRenderAccess.Held port) {
        super("Item Customizer", new Class[]{ItemRenderAccess.Held.class});
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        shieldHeight = number(values, "Shield Height", 0.0, 1.0, 0.01, 0.25);
        totemSize = number(values, "Totem Size", 0.05, 2.0, 0.05, 0.5);
        x = number(values, "X Offset", -0.5, 0.5, 0.01, 0.0);
        y = number(values, "Y Offset", -0.5, 0.5, 0.01, 0.0);
        z = number(values, "Z Offset", -0.5, 0.5, 0.01, 0.0);
        rx = number(values, "X Rotation", -180.0, 180.0, 1.0, 0.0);
        ry = number(values, "Y Rotation", -180.0, 180.0, 1.0, 0.0);
        rz = number(values, "Z Rotation", -180.0, 180.0, 1.0, 0.0);
        scale = number(values, "Scale", 0.25, 2.0, 0.05, 1.0);
        // The overrides are parsed from the map and written back as serialized JSON, so the map
        // holds the parsed form.
        overrides.fromJson(values.get("Item scale overrides"));
        values.put("Item scale overrides", overrides.toJson());
    }

    @Override
    public List<String> settingChoices(String key, List<String> defaults) {
        // Only the overrides key gets item ids from the port; every other key, and a null port,
        // returns the defaults unchanged.
        return "Item scale overrides".equals(key) && port != null ? port.itemIds() : defaults;
    }

    @Override
    public void offset(ItemRenderAccess.Pose pose) {
        offset(pose, false);
    }

    @Override
    public void offset(ItemRenderAccess.Pose pose, boolean shield) {
        // For a shield the Y offset drops by shieldHeight: with y = 0.1 and shieldHeight = 0.25
        // the translation is -0.15.
        float height = shield ? y - shieldHeight : y;
        // The check uses the adjusted height, so a shield with y equal to shieldHeight and zero X
        // and Z gets no translation.
        if (x != 0.0F || height != 0.0F || z != 0.0F) {
            pose.translate(x, height, z);
        }
    }

    @Override
    public void model(ItemRenderAccess.Pose pose, boolean map) {
        model(pose, map, false);
    }

    @Override
    public void model(ItemRenderAccess.Pose pose, boolean map, boolean totem) {
        // The shorter overloads pass down non-totem and a null item id as their defaults.
        model(pose, map, totem, null);
    }

    @Override
    public void model(ItemRenderAccess.Pose pose, boolean map, boolean totem, String itemId) {
        // The size comes from ItemScales.resolve, given the override map, this item id and the
        // base scale as arguments.
        float size = (float) ItemScales.resolve(overrides.overrides(), itemId, scale);
        applyModel(pose, map, totem, size);
    }

    @Override
    public void model(ItemRenderAccess.Pose pose, boolean map, boolean totem, Object item, Function<Object, String> registryId) {
        // The item object and registryId are passed on so the overrides can turn the item into an
        // id.
        applyModel(pose, map, totem, (float) overrides.renderedScale(item, -1, registryId, scale));
    }

    private void applyModel(ItemRenderAccess.Pose pose, boolean map, boolean totem, float size) {
        // Each call builds a fresh adapter that forwards every operation to the port's pose.
        ItemTransform.model(new ItemTransform.Pose() {
            @Override
            public void translate(float x, float y, float z) {
                pose.translate(x, y, z);
            }

            @Override
            public void rotateX(float degrees) {
                pose.rotateX(degrees);
            }

            @Override
            public void rotateY(float degrees) {
                pose.rotateY(degrees);
            }

            @Override
            public void rotateZ(float degrees) {
                pose.rotateZ(degrees);
            }

            @Override
            public void scale(float factor) {
                pose.scale(factor);
            }
        }, map, rx, ry, rz, totem ? size * totemSize : size);
    }

    @Override
    public void enable() {
        // Once installed, the port calls offset() and model() on this object; disable() removes it
        // again by setting null.
        port.setTransform(this);
    }

    @Override
    public void disable() {
        port.setTransform(null);
    }
}
