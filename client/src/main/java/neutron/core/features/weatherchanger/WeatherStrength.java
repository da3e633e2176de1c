/*
 * Returns zero for Clear mode, or for thunder when the mode isn't Thunder; otherwise the
 * configured rain strength.
 */
package neutron.core.features.weatherchanger;

/** Weather math exposed to the game-facing weather policy. */
public final class WeatherStrength {
  private WeatherStrength() {}

  public static float value(String mode, boolean thunder, float rainStrength) {
    if ("Clear".equals(mode) || (thunder && !"Thunder".equals(mode))) return 0f;
    return rainStrength;
  }
}
