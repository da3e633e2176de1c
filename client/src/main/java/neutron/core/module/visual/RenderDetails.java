/*
 * Overrides chosen game graphics options by reflection while the player is in play, and puts the
 * original values back otherwise. The constructor resolves the settings, renderer and screen
 * members through the mappings and builds one Detail per option. A member that fails to resolve
 * leaves its Detail without a field, so that Detail does nothing. Each tick checks which settings
 * object counts as in play, restores the previous owner when that changes, then applies the
 * requested modes to the current owner. Only a change to Alternate Blocks triggers a renderer
 * reload.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import neutron.core.features.renderdetails.DetailMode;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;

public final class RenderDetails extends Module {
  public static final String NAME = "Render Details";
  /**
   * Written to the native clouds field in place of 0 when Cloud Quality is Off.
   */
  private static final int OPTIFINE_CLOUDS_OFF = 3;
  private final Object minecraft;
  private final Field settingsField;
  private final Field rendererField;
  private final Field screenField;
  private final java.lang.reflect.Method reload;
  private final Class<?> chat;
  private final Class<?> container;
  private final Detail[] details;
  private final Detail alternateBlocks;
  private final Detail optiFineClouds;
  /**
   * Settings object the overrides are currently written to, or null when none are applied; update
   * does nothing while it is null.
   */
  private Object owner;

  public RenderDetails(GameAccess game, Object minecraft, Mappings mappings) {
    this(game, minecraft, mappings, false);
  }

  public RenderDetails(GameAccess game, Object minecraft, Mappings mappings, boolean optiFine) {
    super(game, NAME, "Override individual vanilla graphics options during play.", Category.RENDER);
    this.minecraft = minecraft;
    Class<?> mc = minecraft == null ? null : minecraft.getClass();
    settingsField = mc == null || mappings == null ? null : field(mc, Mappings.Member.SETTINGS.in(mappings));
    rendererField = mc == null || mappings == null ? null : field(mc, Mappings.Member.RENDER_GLOBAL.in(mappings));
    screenField = mc == null || mappings == null ? null : field(mc, Mappings.Member.CURRENT_SCREEN.in(mappings));
    chat = screenType(mc, mappings, Mappings.GameClass.GUI_CHAT);
    container = screenType(mc, mappings, Mappings.GameClass.GUI_CONTAINER);
    reload = reloadMethod(mappings);
    Class<?> settings = settingsField == null ? null : settingsField.getType();

    // With the optiFine flag set, the vanilla cloud detail gets a field only when the native
    // ofClouds int field exists; without the flag it always tries the settings class.
    Field nativeClouds = optiFine ? optionField(settings, "ofClouds", int.class) : null;
    Class<?> cloudOptions = optiFine && nativeClouds == null ? null : settings;
    Detail clouds = detail(cloudOptions, "Cloud Quality", name(mappings, "h", "field_74345_l", "clouds"), true);
    // Shares the Cloud Quality setting, so one choice drives both fields; it exists only when both
    // the native and the vanilla cloud fields resolved.
    optiFineClouds = nativeClouds == null || clouds.field == null
        ? null
        : new Detail(clouds.mode, nativeClouds, OPTIFINE_CLOUDS_OFF);

    Detail shadows = detail(settings, "Entity Shadows", name(mappings, "W", "field_181151_V", "entityShadows"), false);
    Detail tooltips = detail(settings, "Held Item Tooltips", name(mappings, "D", "field_92117_D", "heldItemTooltips"), false);
    String alternate = optiFine
        ? "ofAlternateBlocks"
        : name(mappings, "v", "field_178880_u", "allowBlockAlternatives");
    // Left without a field when no reload method was found, because a change to this option is
    // followed by a renderer rebuild.
    alternateBlocks = detail(reload == null ? null : settings, "Alternate Blocks", alternate, false);
    details = new Detail[] {
        clouds,
        shadows,
        tooltips,
        alternateBlocks,
        detail(settings, "View Bobbing", name(mappings, "d", "field_74336_f", "viewBobbing"), false)
    };
  }

  private Detail detail(Class<?> settings, String label, String name, boolean clouds) {
    String[] modes = clouds
        ? new String[] {"Vanilla", "Off", "Fast", "Fancy"}
        : new String[] {"Vanilla", "Off", "On"};
    ModeSetting mode = new ModeSetting(label, modes, "Vanilla");
    Field f = optionField(settings, name, clouds ? int.class : boolean.class);
    // The setting is registered only when its field resolved, or when there is no game object at
    // all, so options that cannot be written stay unregistered in play.
    if (minecraft == null || f != null) {
      register(mode);
    }
    return new Detail(mode, f, 0);
  }

  /**
   * Accepts only a non-final field of exactly the expected primitive type, because Detail both
   * reads it as that type and writes to it.
   */
  private static Field optionField(Class<?> settings, String name, Class<?> type) {
    Field f = settings == null ? null : field(settings, name);
    return f == null || f.getType() != type || java.lang.reflect.Modifier.isFinal(f.getModifiers())
        ? null
        : f;
  }

  private static String name(Mappings mappings, String notch, String srg, String mcp) {
    // Any mappings other than NOTCH and SRG, null included, select the third name.
    return mappings == Mappings.NOTCH ? notch : mappings == Mappings.SRG ? srg : mcp;
  }

  static Class<?> screenType(
      Class<?> mc, Mappings mappings, Mappings.GameClass type) {
    if (mc == null || mappings == null) return null;
    try {
      return type.resolve(mappings, mc.getClassLoader());
    } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
      return null;
    }
  }

  /**
   * getField finds public fields only, inherited ones included; static fields are rejected because
   * values are read and written per settings instance.
   */
  static Field field(Class<?> owner, String name) {
    try {
      Field f = owner.getField(name);
      return java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : f;
    } catch (NoSuchFieldException | LinkageError | SecurityException ignored) {
      return null;
    }
  }

  private java.lang.reflect.Method reloadMethod(Mappings mappings) {
    if (rendererField == null) return null;
    try {
      Class<?> renderer = rendererField.getType();
      java.lang.reflect.Method f = renderer.getMethod(
          name(mappings, "a", "func_72712_a", "loadRenderers"));
      // The method is looked up with no parameters and invoked on the renderer instance, so only a
      // non-static void method is kept.
      return f.getReturnType() == void.class
          && !java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? f : null;
    } catch (NoSuchMethodException | LinkageError | SecurityException ignored) {
      return null;
    }
  }

  private Object read(Field field) {
    try {
      return field == null ? null : field.get(minecraft);
    } catch (IllegalAccessException ignored) {
      return null;
    }
  }

  /**
   * In play means in a world with no screen open or with the click GUI open; any other screen
   * counts only if it is a chat or container screen.
   */
  private boolean inPlay() {
    if (game == null || !game.isInWorld()) return false;
    if (!game.isScreenOpen() || game.isClickGuiOpen()) return true;
    Object screen = read(screenField);
    return (chat != null && chat.isInstance(screen))
        || (container != null && container.isInstance(screen));
  }

  @Override
  public void onTick() {
    if (!isEnabled()) return;
    // Leaving play gives a null current, so the old owner is restored below and no new one takes
    // overrides.
    Object current = inPlay() ? read(settingsField) : null;
    boolean rebuild = false;
    // The old owner is restored before switching so its original values are written back; the
    // overrides then go onto the new owner.
    if (current != owner) {
      rebuild = update(false);
      owner = current;
    }
    // Only a change to Alternate Blocks, from either restoring or applying, rebuilds the
    // renderers.
    if (update(true) || rebuild) reloadRenderers();
  }

  @Override
  protected void onDisable() {
    restore();
  }

  public void beforeSave() {
    restore();
  }

  /**
   * Clears owner after restoring, so the next tick sees the settings object as new and reapplies
   * overrides if still enabled and in play.
   */
  private void restore() {
    boolean rebuild = update(false);
    owner = null;
    if (rebuild) reloadRenderers();
  }

  private boolean update(boolean apply) {
    if (owner == null) return false;
    // The native cloud field is updated too, but its change never requests a reload.
    if (optiFineClouds != null) optiFineClouds.update(owner, apply);
    boolean alternateModelsChanged = false;
    for (Detail detail : details) {
      if (detail.update(owner, apply) && detail == alternateBlocks) {
        alternateModelsChanged = true;
      }
    }
    return alternateModelsChanged;
  }

  private void reloadRenderers() {
    if (!game.isInWorld()) return;
    Object renderer = read(rendererField);
    if (renderer == null || reload == null) return;
    try {
      reload.invoke(renderer);
    } catch (ReflectiveOperationException ignored) {
    }
  }

  /** Overrides one option field with the requested mode and restores its original value afterwards. */
  private static final class Detail {
    final ModeSetting mode;
    final Field field;
    /**
     * Value written for a cloud mode of Off: 0 for the vanilla field, OPTIFINE_CLOUDS_OFF for the
     * native one.
     */
    final int cloudsOff;
    /**
     * Value the field held before the override, written back when the override is lifted.
     */
    Object original;
    /**
     * Value last written as an override, or null when none is active.
     */
    Object applied;

    Detail(ModeSetting mode, Field field, int cloudsOff) {
      this.mode = mode;
      this.field = field;
      this.cloudsOff = cloudsOff;
    }

    /**
     * Vanilla gives null, meaning no override; an int field maps Fast to 1 and Fancy to 2, a
     * boolean field maps On to true and Off to false.
     */
    Object requested() {
      if (field.getType() == int.class) {
        int value = DetailMode.cloud((String) mode.get());
        return value < 0 ? null : value == 0 ? cloudsOff : value;
      }
      int value = DetailMode.toggle((String) mode.get());
      return value < 0 ? null : value == 1;
    }

    boolean update(Object owner, boolean apply) {
      if (field == null) return false;
      Object desired = apply ? requested() : null;
      if (desired == null && applied == null) return false;
      try {
        Object current = field.get(owner);
        // If the field no longer holds the value last written, it was changed elsewhere and that
        // value becomes the new original. Example: override false over true, then restore: current
        // false equals applied, so original stays true and true is written back.
        if (applied == null || !applied.equals(current)) original = current;
        Object next = desired == null ? original : desired;
        // Comparing first skips the write, and reports no change, when the field already holds the
        // wanted value.
        boolean changed = !next.equals(current);
        if (changed) field.set(owner, next);
        applied = desired;
        if (desired == null) original = null;
        return changed;
      } catch (IllegalAccessException ignored) {
        return false;
      }
    }
  }
}
