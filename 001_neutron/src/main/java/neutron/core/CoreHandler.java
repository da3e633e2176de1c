/*
 * Core's side of the Bridge. The hooks GameTransformer patches into the game call Bridge's static
 * methods, and Bridge forwards them to the one handler Core installs. Every Handler method defaults
 * to the vanilla behaviour, so this class overrides only what a joined part of the runtime
 * serves; none has joined yet (GameAccessImpl, RenderModules and NeutronUi will, each overriding
 * the calls it answers).
 */
package neutron.core;

import neutron.bridge.Bridge;

final class CoreHandler implements Bridge.Handler {
}
