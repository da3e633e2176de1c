/*
 * One row of a settings page as the settings panel edits it: its kind (switch, slider, mode,
 * text, colour or key), where it reads and writes its value, its limits and choices, and the
 * presentation (label, help text, section, visibility rule) taken from the setting's descriptor.
 * Module settings are adapted with local; the Enabled switch and the module key row are made
 * from plain getters and setters.
 */
package neutron.core.portable.menu;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;

/** A settings row: value access, limits and presentation. */
public final class MenuSetting<T> {
    /** How the row is shown and edited. */
    public enum Kind {
        TOGGLE,
        NUMBER,
        MODE,
        TEXT,
        COLOR,
        KEY
    }

    public final Kind kind;
    /** The setting's key (its name), which reveal and visibility rules refer to. */
    public final String key;
    public final String label;
    public final String description;
    /** The section heading the row sits under; empty for the page's first, unnamed section. */
    public final String section;
    private final Supplier<T> getter;
    private final Predicate<T> setter;
    private final T defaultValue;

    double min;
    double max;
    double step;
    Supplier<List<String>> choices = Collections::emptyList;
    int maxLength = Integer.MAX_VALUE;
    boolean secret;
    String placeholder = "";
    boolean allowsMouse;
    IntFunction<String> keyName = String::valueOf;
    SettingDescriptor.Visibility visibleWhen;
    /** An extra condition for showing the row, or null. */
    BooleanSupplier shown;

    MenuSetting(Kind kind, String key, String label, String description, String section, Supplier<T> getter,
                Predicate<T> setter, T defaultValue) {
        this.kind = kind;
        this.key = key;
        this.label = label;
        this.description = description == null ? "" : description;
        this.section = section == null ? "" : section;
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
    }

    public T get() {
        return getter.get();
    }

    /** Writes a value; false when the target refused it. */
    public boolean set(T value) {
        return setter.test(value);
    }

    public T defaultValue() {
        return defaultValue;
    }

    /** Whether the row shows now: its rule holds for the page's values (read through lookup) and its own condition too. */
    boolean visible(Function<String, Object> lookup) {
        return (visibleWhen == null || visibleWhen.matches(lookup)) && (shown == null || shown.getAsBoolean());
    }

    double min() {
        return min;
    }

    double max() {
        return max;
    }

    double step() {
        return step;
    }

    List<String> choices() {
        List<String> list = choices.get();
        return list == null ? Collections.<String>emptyList() : list;
    }

    int maxLength() {
        return maxLength;
    }

    boolean secret() {
        return secret;
    }

    String placeholder() {
        return placeholder;
    }

    boolean allowsMouse() {
        return allowsMouse;
    }

    /** The shown name of a key code. */
    String keyName(int code) {
        return keyName.apply(code);
    }

    /** A switch row that is not a module setting, such as a module's Enabled switch. */
    public static MenuSetting<Boolean> toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
        return new MenuSetting<>(Kind.TOGGLE, label, label, "", "", get::getAsBoolean, value -> {
            set.accept(value);
            return true;
        }, Boolean.FALSE);
    }

    /**
     * The module's own key row, labelled Keybind, for keyboard keys only (modules toggle on key
     * presses).
     */
    public static MenuSetting<Integer> moduleKey(IntFunction<String> keyName, IntSupplier get, IntConsumer set,
                                                 int defaultKey) {
        MenuSetting<Integer> row = new MenuSetting<>(Kind.KEY, "Keybind", "Keybind",
                "Toggles the module from anywhere in game.", "", get::getAsInt, value -> {
                    if (value == null || value < 0) return false;
                    set.accept(value);
                    return true;
                }, defaultKey);
        row.keyName = keyName;
        return row;
    }

    /**
     * A module setting as a row of the matching kind, with the label, help text, section and
     * visibility rule of its descriptor. Settings of other types become read-only text rows.
     */
    public static MenuSetting<?> local(Setting<?> setting, IntFunction<String> keyName) {
        SettingDescriptor descriptor = SettingDescriptor.of(setting);
        SettingDescriptor.Presentation shown = descriptor.presentation;
        MenuSetting<?> row;
        if (setting instanceof BoolSetting) {
            BoolSetting bool = (BoolSetting) setting;
            row = new MenuSetting<Boolean>(Kind.TOGGLE, descriptor.key, shown.label, shown.description, shown.section,
                    bool::get, value -> {
                        bool.set(value.booleanValue());
                        return true;
                    }, bool.defaultValue());
        } else if (setting instanceof NumberSetting) {
            NumberSetting number = (NumberSetting) setting;
            MenuSetting<Double> slider = new MenuSetting<>(Kind.NUMBER, descriptor.key, shown.label, shown.description,
                    shown.section, number::get, value -> {
                        number.set(value.doubleValue());
                        return true;
                    }, number.defaultValue());
            slider.min = number.getMin();
            slider.max = number.getMax();
            slider.step = number.getStep();
            row = slider;
        } else if (setting instanceof ModeSetting) {
            ModeSetting mode = (ModeSetting) setting;
            MenuSetting<String> cycle = new MenuSetting<>(Kind.MODE, descriptor.key, shown.label, shown.description,
                    shown.section, mode::get, value -> {
                        mode.set(value);
                        return value.equals(mode.get());
                    }, mode.defaultValue());
            cycle.choices = mode::getModes;
            row = cycle;
        } else if (setting instanceof StringSetting) {
            StringSetting text = (StringSetting) setting;
            MenuSetting<String> field = new MenuSetting<>(Kind.TEXT, descriptor.key, shown.label, shown.description,
                    shown.section, text::get, text::trySet, text.defaultValue());
            field.maxLength = text.getMaxLength();
            field.secret = text.isSecret();
            field.placeholder = text.getPlaceholder() == null ? "" : text.getPlaceholder();
            row = field;
        } else if (setting instanceof ColorSetting) {
            ColorSetting color = (ColorSetting) setting;
            row = new MenuSetting<Integer>(Kind.COLOR, descriptor.key, shown.label, shown.description, shown.section,
                    color::get, value -> {
                        color.set(value.intValue());
                        return true;
                    }, color.defaultValue());
        } else if (setting instanceof KeybindSetting) {
            KeybindSetting bind = (KeybindSetting) setting;
            MenuSetting<Integer> key = new MenuSetting<>(Kind.KEY, descriptor.key, shown.label, shown.description,
                    shown.section, bind::get, value -> {
                        bind.set(value.intValue());
                        return value.equals(bind.get());
                    }, bind.defaultKey());
            key.allowsMouse = bind.allowsMouse();
            key.keyName = keyName;
            row = key;
        } else {
            MenuSetting<String> text = new MenuSetting<>(Kind.TEXT, descriptor.key, shown.label, shown.description,
                    shown.section, () -> String.valueOf(setting.get()), value -> false, "");
            row = text;
        }
        row.visibleWhen = shown.visibleWhen;
        return row;
    }
}
