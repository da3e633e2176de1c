/*
 * Registers a render-category module by display name, description and game access; it adds no
 * behavior beyond the base Module.
 */
package neutron.core.module.render;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;

/** Suppresses the camera tilt applied on damage. */
final class NoHurtCamModule extends Module {

    NoHurtCamModule(GameAccess game) {
        super(game, "No Hurt Cam", "Suppress the damage camera tilt", Category.RENDER);
    }
}
