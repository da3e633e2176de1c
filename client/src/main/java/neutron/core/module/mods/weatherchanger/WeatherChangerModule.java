/*
 * Game hooks pass their vanilla weather values through these methods, which return them unchanged
 * while the module is disabled and otherwise replace them using the Weather, Rain Strength and
 * Rain Color settings.
 */
package neutron.core.module.mods.weatherchanger;

import neutron.core.features.weatherchanger.WeatherStrength;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;

/** Render-only weather override for vanilla rain and thunder state. */
public final class WeatherChangerModule extends Module {
  private static final String CLEAR = "Clear", RAIN = "Rain", SNOW = "Snow", THUNDER = "Thunder";

  private final ModeSetting weather =
      register(new ModeSetting("Weather", new String[] {CLEAR, RAIN, SNOW, THUNDER}, CLEAR));
  private final NumberSetting rainStrength =
      register(new NumberSetting("Rain Strength", 0d, 1d, 0.05d, 1d));
  private final ColorSetting rainColor = register(new ColorSetting("Rain Color", 0xFFFFFF));

  public WeatherChangerModule(final GameAccess game) {
    super(game, "Weather Changer", "Override the rendered weather.", Category.RENDER);
  }

  /**
   * When enabled, the vanilla value is ignored; Rain at strength 0.5 gives 0.5 without thunder but
   * 0 with it, since only Thunder mode keeps thunder.
   */
  public float weatherStrength(final float vanilla, final boolean thunder) {
    if (!isEnabled()) return vanilla;
    final var mode = weather.get();
    return WeatherStrength.value(mode, thunder, rainStrength.getFloat());
  }

  /**
   * Can only widen the vanilla answer: true stays true, and any enabled non-Clear mode also allows
   * precipitation.
   */
  public boolean precipitationAllowed(final boolean vanilla) {
    return vanilla || isEnabled() && !CLEAR.equals(weather.get());
  }

  /**
   * Snow forces 0 and Rain or Thunder force 1, while Clear keeps vanilla.
   */
  public float precipitationTemperature(final float vanilla) {
    if (!isEnabled() || CLEAR.equals(weather.get())) return vanilla;
    return SNOW.equals(weather.get()) ? 0f : 1f;
  }

  /**
   * The shift selects one color byte; with color 0xFF8000 and shift 8 the byte is 0x80, scaling
   * vanilla by 128/255, about 0.5.
   */
  public float precipitationTint(final float vanilla, final int rgbShift) {
    return isEnabled()
        ? vanilla * ((rainColor.get() >>> rgbShift & 0xFF) / 255f)
        : vanilla;
  }
}
