/*
 * Keeps the editable text of one string setting and converts buffer positions to pixel offsets for
 * drawing and mouse placement. Secret settings are shown as one asterisk per character. Because
 * the masked text has the same length as the value, buffer offsets index both strings equally.
 * Edits stay in the buffer until commit tries to write them to the setting.
 */
package neutron.core.ui.clickgui;

import java.util.Arrays;

import neutron.core.module.settings.StringSetting;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.text.TextClusters;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.render.FontRenderer;

/** Editable text state of one string setting. */
final class TextField {
    final StringSetting setting;
    private final TextBuffer buffer;
    float scroll;
    boolean invalid;

    TextField(StringSetting setting) {
        this.setting = setting;
        // The buffer starts from the setting's current value and uses its length limit and secret
        // flag.
        buffer = new TextBuffer(setting.get(), setting.getMaxLength(), setting.isSecret());
    }

    String display() {
        return display(setting, buffer.value());
    }

    static String display(StringSetting setting, String value) {
        if (!setting.isSecret()) return value;
        char[] mask = new char[value.length()];
        Arrays.fill(mask, '*');
        return new String(mask);
    }

    float selectionStart(FontRenderer font, String display) {
        // Pixel offsets come from the width of the displayed text up to a buffer index, so masked
        // text is measured as asterisks.
        return font.width(display.substring(0, buffer.start()));
    }

    float selectionEnd(FontRenderer font, String display) {
        return font.width(display.substring(0, buffer.end()));
    }

    float caretX(FontRenderer font, String display) {
        return font.width(display.substring(0, buffer.caret()));
    }

    void moveCaret(FontRenderer font, float x) {
        String display = display(), value = buffer.value();
        // fittingEnd picks the furthest offset whose displayed prefix fits within x; with shift
        // held, the move extends the selection.
        int end = TextClusters.fittingEnd(value, offset -> font.width(display.substring(0, offset)) <= x);
        buffer.move(end, LegacyTextInput.shift());
    }

    /** Tries to apply the edited value to the setting; marks the field invalid if it is rejected. */
    boolean commit() {
        invalid = !setting.trySet(buffer.value());
        return !invalid;
    }

    void keyTyped(char character, int key) {
        String previous = buffer.value();
        LegacyTextInput.edit(buffer, character, key);
        // The invalid mark is cleared only when the key actually changed the text.
        if (!previous.equals(buffer.value())) invalid = false;
    }
}
