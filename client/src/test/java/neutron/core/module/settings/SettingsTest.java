/*
 * Exercises the value rules of each setting type: clamping and step snapping for numbers,
 * normalising and validation for text, wrapping for modes, code ranges for keybinds, and bit
 * preservation for colours. It also checks which JSON values each type accepts, and that a wrong
 * type or out-of-range value leaves the current value in place. Item scale overrides and
 * visibility rules from setting descriptors are covered as well.
 */
package neutron.core.module.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The value rules of the module settings and their JSON form. */
class SettingsTest {

    @Test
    void numbersSnapToStepsFromMinAndClampIntoTheRange() {
        // Default 7.3 in [1, 9] with step 2 snaps to 7 (1 + 3 * 2).
        NumberSetting odd = new NumberSetting("Odd", 1, 9, 2, 7.3);
        assertEquals(7.0, odd.get());
        // 100 is above the maximum, so the value clamps to 9.
        odd.set(100);
        assertEquals(9.0, odd.get());
        // -5 is below the minimum, so the value clamps to 1.
        odd.set(-5.0);
        assertEquals(1.0, odd.get());
        odd.set(Double.NaN);
        assertEquals(1.0, odd.get(), "NaN is refused");

        // Decimal steps land on the decimal value, not on a binary neighbour.
        NumberSetting fine = new NumberSetting("Fine", 0, 1, 0.1, 0);
        // A fraction of 0.3 of [0, 1] is 3 steps of 0.1, and in doubles 3 * 0.1 is
        // 0.30000000000000004, which would fail this exact equality.
        fine.setFraction(0.3f);
        assertEquals(0.3, fine.getDouble());
        assertEquals(0.3f, fine.fraction(), 1e-6);

        // A range that is not a whole number of steps still reaches max: 10 is 2.5 steps of 4,
        // rounds up to 12 and is clamped back to 10.
        NumberSetting ragged = new NumberSetting("Ragged", 0, 10, 4, 0);
        ragged.setFraction(1f);
        assertEquals(10.0, ragged.get());
    }

    @Test
    void listenersRunOnlyForAcceptedChangesAndJsonOfTheWrongTypeIsIgnored() {
        BoolSetting bool = new BoolSetting("Flag", false);
        List<String> calls = new ArrayList<>();
        // Two listeners are registered, and the asserted list also fixes their order: the change
        // listener runs before the preference listener.
        bool.onChange(() -> calls.add("change"));
        bool.setPreferenceListener(() -> calls.add("preference"));
        // Setting the value it already holds is not a change, so neither listener runs.
        bool.set(false);
        // The string "true" and null are the wrong JSON types and are dropped without firing
        // listeners.
        bool.fromJson("true");
        bool.fromJson(null);
        assertTrue(calls.isEmpty());
        // A real Boolean is accepted and changes false to true, so each listener runs once.
        bool.fromJson(true);
        assertEquals(List.of("change", "preference"), calls);
        assertEquals(true, bool.toJson());
    }

    @Test
    void textIsNormalizedThenCheckedForLengthAndValidity() {
        // The setting allows at most 8 characters and refuses values that are empty or contain a
        // section sign; String::trim runs before both checks.
        StringSetting nick = new StringSetting("Nickname", "Player", 8, false, "Player",
                value -> !value.isEmpty() && value.indexOf('\u00a7') < 0, String::trim);
        // Trimming leaves "Alex", 4 characters, which fits within 8.
        assertTrue(nick.trySet("  Alex  "));
        assertEquals("Alex", nick.get());
        assertFalse(nick.trySet("   "), "empty after trimming");
        assertFalse(nick.trySet("\u00a7cRed"));
        // "Far too long" is 12 characters, over the limit of 8.
        assertFalse(nick.trySet("Far too long"));
        // A number is not text, so the stored "Alex" stays.
        nick.fromJson(12);
        assertEquals("Alex", nick.get());

        // Index 0 produces the name "Message 1", so hotkey messages are numbered from one.
        StringSetting message = HotkeyMessages.setting(0);
        assertEquals("Message 1", message.getName());
        assertFalse(message.trySet("gg \u00a7kwp"), "the server kicks for section signs");
        assertFalse(message.trySet("x".repeat(101)), "longer than a chat line");
        // A 23-character command passes the length and section-sign checks.
        assertTrue(message.trySet("/play bedwars_eight_one"));
    }

    @Test
    void modesCycleBothWaysAndRestoreOnlyListedChoices() {
        // "Oval" is not among the modes.
        ModeSetting shape = new ModeSetting("Shape", new String[]{"Square", "Round", "Hex"}, "Oval");
        assertEquals("Square", shape.get(), "an unknown default falls back to the first mode");
        // Cycling back from the first mode wraps around to the last.
        shape.cycle(-1);
        assertEquals("Hex", shape.get());
        shape.cycle(1);
        assertEquals("Square", shape.get());
        // The lowercase "round" still restores "Round", so the lookup ignores case; "Triangle" is
        // unlisted and changes nothing.
        shape.fromJson("round");
        assertEquals("Round", shape.get());
        shape.fromJson("Triangle");
        assertEquals("Round", shape.get());
    }

    @Test
    void keybindsTakeMouseButtonsOnlyWhenAllowed() {
        // The two-argument keybind accepts no mouse codes, so -100 (mouse button 0) is refused.
        KeybindSetting keyOnly = new KeybindSetting("Key", 30);
        keyOnly.set(0 - 100);
        assertEquals(30, keyOnly.get());
        keyOnly.fromJson(42.5);
        assertEquals(30, keyOnly.get(), "a fractional stored code is not a binding");

        // The extra true allows mouse buttons, coded as button - 100, so button 3 is stored as
        // -97.
        KeybindSetting zoom = new KeybindSetting("Hold Key", 46, true);
        zoom.set(3 - 100);
        assertEquals(-97, zoom.get());
        // -101 would be button -1, which is below button 0 and is refused.
        zoom.set(-101);
        assertEquals(-97, zoom.get(), "below mouse button 0");
        // A whole-number double such as 44.0 is accepted as key code 44.
        zoom.fromJson(44.0);
        assertEquals(44, zoom.get());
    }

    @Test
    void colorsKeepTheirBitsThroughJson() {
        ColorSetting color = new ColorSetting("Tint", 0x00FF5555);
        color.fromJson(4294901760.0); // 0xFFFF0000 written as an unsigned number
        assertEquals(0xFFFF0000, (int) color.get());
        // A fractional number is not a colour, so the previous bits stay.
        color.fromJson(1.5);
        assertEquals(0xFFFF0000, (int) color.get());
        // A toJson and fromJson round trip keeps the alpha bit set.
        color.fromJson(color.toJson());
        assertEquals(0xFFFF0000, (int) color.get());
    }

    @Test
    void itemScalesPreferTheMetadataEntryAndDropBadJson() {
        // The supplier here yields no items, so only the JSON below fills the overrides.
        ItemScales scales = new ItemScales(Collections::emptyList);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("minecraft:wool", 1.5);
        json.put("minecraft:wool#3", 0.5);
        json.put("minecraft:stick", "big");
        json.put("minecraft:bow", -1.0);
        // Of the four entries, the text value and the negative scale are dropped, and the two
        // valid ones remain.
        scales.fromJson(json);
        assertEquals(Map.of("minecraft:wool", 1.5, "minecraft:wool#3", 0.5), scales.overrides());
        // Metadata 3 matches the wool#3 entry and gives 0.5, metadata 4 and -1 fall back to the
        // plain wool entry of 1.5, and stone has no entry, so the trailing default of 1.0 is used.
        assertEquals(0.5, scales.renderedScale("wool", 3, item -> "minecraft:" + item, 1.0));
        assertEquals(1.5, scales.renderedScale("wool", 4, item -> "minecraft:" + item, 1.0));
        assertEquals(1.5, scales.renderedScale("wool", -1, item -> "minecraft:" + item, 1.0));
        assertEquals(1.0, scales.renderedScale("stone", -1, item -> "minecraft:" + item, 1.0));
    }

    @Test
    void visibilityRulesReadTheOtherSettingAndCompareNumbersByValue() {
        BoolSetting chroma = new BoolSetting("Chroma", false);
        NumberSetting period = new NumberSetting("Chroma Period (s)", 0.5, 15, 0.5, 4);
        // This rule makes the period visible only when the setting named Chroma reads true.
        period.describe(new SettingDescriptor.Presentation("", "Time for one cycle.", "Appearance",
                Collections.emptyList(), new SettingDescriptor.Visibility("Chroma", true)));
        SettingDescriptor described = SettingDescriptor.of(period);
        assertEquals("Chroma Period (s)", described.presentation.label, "an empty label means the name");
        // The lookup maps each key to the other setting's current value, and false does not match
        // the required true.
        assertFalse(described.presentation.visibleWhen.matches(key -> key.equals("Chroma") ? chroma.get() : null));
        chroma.set(true);
        assertTrue(described.presentation.visibleWhen.matches(key -> key.equals("Chroma") ? chroma.get() : null));
        assertFalse(described.presentation.visibleWhen.matches(key -> null), "a missing setting reads as null");
        // The rule holds the Integer 2 and the lookup returns the Double 2.0, yet they match
        // because numbers are compared by value.
        assertTrue(new SettingDescriptor.Visibility("Mode", 2).matches(key -> 2.0));
        // A setting that was never described has no visibility rule at all.
        assertEquals(null, SettingDescriptor.of(chroma).presentation.visibleWhen);
    }
}
