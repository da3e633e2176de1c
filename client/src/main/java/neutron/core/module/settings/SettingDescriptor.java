/*
 * Menu metadata of one setting, read by the settings search and the settings panel: the key the
 * panel reveals, the label and help text, the section it sits in, extra search keywords and an
 * optional rule that shows the row only while another setting of the same module has a given
 * value.
 */
package neutron.core.module.settings;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** A setting's presentation as the menu sees it. */
public final class SettingDescriptor {
    /** The setting's name, unique within its module; reveal and visibility rules refer to it. */
    public final String key;
    /** The described presentation, with an empty label replaced by the setting's name. */
    public final Presentation presentation;
    public final Setting<?> setting;

    private SettingDescriptor(String key, Presentation presentation, Setting<?> setting) {
        this.key = key;
        this.presentation = presentation;
        this.setting = setting;
    }

    /** Builds the descriptor from whatever the setting was described with; plain settings get their name as label. */
    public static SettingDescriptor of(Setting<?> setting) {
        Presentation described = setting.presentation();
        String name = setting.getName();
        Presentation presentation = described == null
                ? new Presentation(name, "", "", Collections.<String>emptyList(), null)
                : new Presentation(described.label.isEmpty() ? name : described.label, described.description,
                        described.section, described.keywords, described.visibleWhen);
        return new SettingDescriptor(name, presentation, setting);
    }

    /**
     * How a setting is shown. An empty label means "use the setting's name"; an empty section
     * means the module's default section; visibleWhen is null for rows that are always shown.
     */
    public static final class Presentation {
        public final String label;
        public final String description;
        public final String section;
        public final List<String> keywords;
        public final Visibility visibleWhen;

        public Presentation(String label, String description, String section, List<String> keywords,
                            Visibility visibleWhen) {
            this.label = label == null ? "" : label;
            this.description = description == null ? "" : description;
            this.section = section == null ? "" : section;
            this.keywords = keywords == null ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(keywords);
            this.visibleWhen = visibleWhen;
        }
    }

    /** Shows a row only while the setting named settingKey holds the expected value. */
    public static final class Visibility {
        public final String settingKey;
        public final Object expected;

        public Visibility(String settingKey, Object expected) {
            this.settingKey = settingKey;
            this.expected = expected;
        }

        /**
         * Reads the other setting's value through lookup (null when the module has no such
         * setting) and compares it with the expected value; numbers compare by value, so an
         * expected 2 matches a stored 2.0.
         */
        public boolean matches(Function<String, Object> lookup) {
            Object actual = lookup.apply(settingKey);
            if (actual instanceof Number && expected instanceof Number) {
                return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
            }
            return Objects.equals(actual, expected);
        }
    }
}
