/*
 * Forwards this feature's enabled state to the port, so the tilt is suppressed only between enable
 * and disable.
 */
package neutron.core.portable.features.render;

import neutron.spi.port.DamageTiltAccess;

/** Suppresses the damage camera tilt through {@link DamageTiltAccess}. */
final class NoHurtCam extends RenderFeature {

    private final DamageTiltAccess port;

    NoHurtCam(DamageTiltAccess port) {
        // Declares DamageTiltAccess as the port type this feature needs.
        super("No Hurt Cam", new Class[]{DamageTiltAccess.class});
        this.port = port;
    }

    @Override
    public void enable() {
        port.suppressDamageTilt(true);
    }

    @Override
    public void disable() {
        port.suppressDamageTilt(false);
    }
}
