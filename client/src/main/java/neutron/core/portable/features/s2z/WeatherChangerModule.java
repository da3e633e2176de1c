/*
 * Holds the same weather settings and serves them as the WeatherStyleAccess policy while enabled:
 * enable installs this object on the port and disable clears it with null. The port then reads
 * mode, strength and tint from the live settings whenever it asks.
 */
package neutron.core.portable.features.s2z;

import neutron.core.features.weatherchanger.WeatherStrength;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WeatherStyleAccess;

final class WeatherChangerModule extends Feature implements WeatherStyleAccess.Policy {
  private static final String CLEAR = "Clear", RAIN = "Rain", SNOW = "Snow", THUNDER = "Thunder";

  private final ModeSetting weather =
      register(new ModeSetting("Weather", new String[] {CLEAR, RAIN, SNOW, THUNDER}, CLEAR));
  private final NumberSetting rainStrength =
      register(new NumberSetting("Rain Strength", 0d, 1d, 0.05d, 1d));
  private final ColorSetting rainColor = register(new ColorSetting("Rain Color", 0xFFFFFF));

  WeatherChangerModule(VersionAdapter adapter) {
    super(adapter, "Weather Changer", WeatherStyleAccess.class);
  }

  @Override
  public void enable() {
    port(WeatherStyleAccess.class).policy(this);
  }

  @Override
  public void disable() {
    port(WeatherStyleAccess.class).policy(null);
  }

  @Override
  public String mode() {
    return weather.get();
  }

  @Override
  public float strength(final boolean thunder) {
    // Same rule as the game-facing module, so the thunder and Clear cases yield zero identically.
    return WeatherStrength.value(mode(), thunder, rainStrength.getFloat());
  }

  @Override
  public int tint() {
    // Returns the whole RGB setting; any per-channel scaling is left to the port.
    return rainColor.get();
  }
}
