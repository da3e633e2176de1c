/*
 * Mob Size: draws entities larger or smaller by kind (yourself, other players, hostile mobs,
 * passive animals, villagers, everything else). The living renderer calls applyScale just before
 * its own per-entity scaling, when the model sits at the entity's feet, so a scaled mob still
 * stands on the ground. Only the drawing changes; hitboxes stay as they are.
 */
package neutron.core.module.mods.mobsize;

import java.util.EnumMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

public final class MobSizeModule extends Module {
    private final RenderAccess.MobSize access;
    private final Map<RenderAccess.MobGroup, NumberSetting> sizes = new EnumMap<>(RenderAccess.MobGroup.class);

    public MobSizeModule(GameAccess game, RenderAccess.MobSize access) {
        super(game, "Mob Size", "Draw players and mobs larger or smaller by kind", Category.RENDER);
        this.access = access;
        size(RenderAccess.MobGroup.SELF, "Self");
        size(RenderAccess.MobGroup.PLAYER, "Players");
        size(RenderAccess.MobGroup.HOSTILE, "Hostile Mobs");
        size(RenderAccess.MobGroup.PASSIVE, "Passive Mobs");
        size(RenderAccess.MobGroup.NPC, "Villagers");
        size(RenderAccess.MobGroup.OTHER, "Other");
    }

    private void size(RenderAccess.MobGroup group, String name) {
        sizes.put(group, register(new NumberSetting(name, 0.25D, 3D, 0.05D, 1D)));
    }

    public void applyScale(Object entity) {
        float scale = sizes.get(access.group(entity)).getFloat();
        if (scale != 1F) GL11.glScalef(scale, scale, scale);
    }
}
