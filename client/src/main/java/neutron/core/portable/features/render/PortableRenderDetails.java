/*
 * Forwards the Render Details mode choices to a RenderDetailsAccess port as numeric levels, where
 * -1 means leave the option alone. configure parses the settings map and applies at once only
 * while enabled; enable pushes the stored levels and disable sends -1 for every option.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.renderdetails.DetailMode;
import neutron.spi.port.RenderDetailsAccess;

final class PortableRenderDetails extends RenderFeature {
  private final RenderDetailsAccess port;
  private boolean enabled;
  private int clouds = -1;
  private int shadows = -1;
  private int tooltips = -1;
  private int alternateBlocks = -1;
  private int bobbing = -1;

  PortableRenderDetails(RenderDetailsAccess port) {
    super("Render Details", new Class<?>[] {RenderDetailsAccess.class});
    this.port = port;
  }

  @Override
  public void configure(Map<String, Object> settings) {
    // computeIfAbsent stores Vanilla in the map for a missing key, so the map gains defaults; a
    // non-string value parses as -1.
    Object cloudMode = settings.computeIfAbsent("Cloud Quality", key -> "Vanilla");
    clouds = DetailMode.cloud(cloudMode instanceof String ? (String) cloudMode : null);
    shadows = mode(settings, "Entity Shadows");
    tooltips = mode(settings, "Held Item Tooltips");
    alternateBlocks = mode(settings, "Alternate Blocks");
    bobbing = mode(settings, "View Bobbing");
    if (enabled) apply();
  }

  @Override
  public boolean settingVisible(String key) {
    for (RenderDetailsAccess.Control control : RenderDetailsAccess.Control.values()) {
      // A key tied to a port control is visible only if the port supports that control; any other
      // key is always visible.
      if (control.setting.equals(key)) return port.supports(control);
    }
    return true;
  }

  private static int mode(Map<String, Object> settings, String key) {
    Object mode = settings.computeIfAbsent(key, unused -> "Vanilla");
    return DetailMode.toggle(mode instanceof String ? (String) mode : null);
  }

  private void apply() {
    port.details(clouds, shadows, tooltips, alternateBlocks, bobbing);
  }

  @Override
  public void enable() {
    enabled = true;
    apply();
  }

  @Override
  public void disable() {
    enabled = false;
    port.details(-1, -1, -1, -1, -1);
  }
}
