/*
 * Checks that a running client object has finished starting up before an adapter uses it. It reads
 * a fixed set of members through MemberBindings and throws Boot.GameNotReadyException on the first
 * one that is still null. The HUD object fetched along the way is reused to find the active
 * overlay, and an active loading overlay also counts as not ready. Callers use requireInitialized
 * on its own for single values, and check for the full sweep.
 */
package neutron.adapter.common.binding;

import neutron.boot.Boot;
import neutron.spi.Host;
import neutron.spi.NameResolver;

public final class ClientReadiness {
  private static final String MINECRAFT = "net/minecraft/client/Minecraft#";
  private static final String GUI = "net/minecraft/client/gui/Gui#";
  private static final String OVERLAY = "()Lnet/minecraft/client/gui/screens/Overlay;";

  private ClientReadiness() {}

  /**
   * Returns the value unchanged so it can be used inline. The component text only appears in the
   * exception message.
   */
  public static Object requireInitialized(Object value, String component) {
    if (value == null) {
      throw new Boot.GameNotReadyException("Minecraft has not initialized its " + component);
    }
    return value;
  }

  public static void check(Host host, NameResolver names, Object client) {
    MemberBindings members = new MemberBindings(host, names);
    requireInitialized(
        MemberBindings.call(
            members.bind(
                MINECRAFT + "getWindow()Lcom/mojang/blaze3d/platform/Window;",
                MemberBindings.Kind.VIRTUAL),
            client),
        "window");
    Object gui =
        requireInitialized(
            MemberBindings.call(members.bind(MINECRAFT + "gui", MemberBindings.Kind.GET), client),
            "HUD");
    requireInitialized(
        MemberBindings.call(members.bind(MINECRAFT + "font", MemberBindings.Kind.GET), client),
        "font renderer");
    requireInitialized(
        MemberBindings.call(
            members.bind(
                MINECRAFT + "getResourceManager()Lnet/minecraft/server/packs/resources/ResourceManager;",
                MemberBindings.Kind.VIRTUAL),
            client),
        "resource manager");
    requireInitialized(
        MemberBindings.call(members.bind(MINECRAFT + "user", MemberBindings.Kind.GET), client),
        "user session");
    requireInitialized(
        MemberBindings.call(
            members.bind(MINECRAFT + "levelRenderer", MemberBindings.Kind.GET), client),
        "level renderer");
    // The overlay getter is looked up on the HUD object when the resolver knows that symbol, and
    // on the client itself otherwise, so the check works under either naming.
    String guiOverlay = GUI + "overlay" + OVERLAY;
    Object overlay =
        names.has(guiOverlay)
            ? MemberBindings.call(members.bind(guiOverlay, MemberBindings.Kind.VIRTUAL), gui)
            : MemberBindings.call(
                members.bind(
                    MINECRAFT + "getOverlay()Lnet/minecraft/client/gui/screens/Overlay;",
                    MemberBindings.Kind.VIRTUAL),
                client);
    // A null overlay passes, and so does any overlay that is not a LoadingOverlay instance; only
    // an active loading overlay blocks.
    if (overlay != null
        && members.type("net/minecraft/client/gui/screens/LoadingOverlay").isInstance(overlay)) {
      throw new Boot.GameNotReadyException("Minecraft is still loading resources");
    }
  }
}
