/*
 * A line of text, edited in a text field. A candidate is first normalized (for example trimmed),
 * then refused if it is longer than the limit or fails the setting's check; the menu shows a
 * refused edit as invalid. Secret values are masked in the menu, and the placeholder is shown
 * while the field is empty.
 */
package neutron.core.module.settings;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** A text module setting with a length limit and optional validation. */
public class StringSetting extends Setting<String> {
    private final int maxLength;
    private final boolean secret;
    private final String placeholder;
    private final Predicate<String> valid;
    private final UnaryOperator<String> normalizer;

    /** Plain text: not secret, no placeholder, any text up to maxLength characters. */
    public StringSetting(String name, String defaultValue, int maxLength) {
        this(name, defaultValue, maxLength, false, "", null, null);
    }

    /**
     * @param valid      checks a normalized value; null accepts everything
     * @param normalizer applied to every candidate before checking; null keeps it as typed
     */
    public StringSetting(String name, String defaultValue, int maxLength, boolean secret,
                         String placeholder, Predicate<String> valid, UnaryOperator<String> normalizer) {
        super(name, defaultValue == null ? "" : defaultValue);
        this.maxLength = maxLength;
        this.secret = secret;
        this.placeholder = placeholder == null ? "" : placeholder;
        this.valid = valid;
        this.normalizer = normalizer;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isSecret() {
        return secret;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /** Stores the value if it is accepted; returns false, keeping the old value, if it is refused. */
    public boolean trySet(String value) {
        return apply(value);
    }

    @Override
    protected String normalize(String candidate) {
        String value = normalizer == null ? candidate : normalizer.apply(candidate);
        if (value == null || value.length() > maxLength) return null;
        if (valid != null && !valid.test(value)) return null;
        return value;
    }

    /** Accepts JSON strings only. */
    @Override
    protected String parse(Object json) {
        return json instanceof String ? (String) json : null;
    }
}
