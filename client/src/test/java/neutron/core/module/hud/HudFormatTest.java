/*
 * Checks how HudFormat fills a text template. It covers the {label}, {value} and {unit}
 * placeholders and named parts given as name and value pairs. Unknown or unclosed placeholders
 * stay as written, and the separator before an empty part is dropped. An edited Label setting
 * replaces the module's label, even when empty. valueOnly bypasses the template, and
 * usesDefaultTemplate reports whether Text Format still holds the default.
 */
package neutron.core.module.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import neutron.core.module.Category;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.render.Renderer;

class HudFormatTest {
    /**
     * A module with no drawing, used as the owner whose Text Format and Label settings the formats
     * read.
     */
    private static HudOverlayModule module() {
        return new HudOverlayModule(null, "Test", "", Category.HUD) {
            @Override
            protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {}
        };
    }

    @Test
    void pingTemplateFillsLabelValueAndUnit() {
        HudOverlayModule owner = module();
        HudFormat ping = new HudFormat(owner, null, "Ping", "{label} {value}{unit}", "");
        // "{label} {value}{unit}" with 42 and ms gives "Ping 42ms".
        assertEquals("Ping 42ms", ping.lineWithUnit("42", "ms").text());
        // An unknown latency has no unit, and nothing dangles at the end.
        assertEquals("Ping -", ping.lineWithUnit("-", "").text());
        assertTrue(ping.usesDefaultTemplate());
    }

    @Test
    void namedPartsFillAndUnknownPlaceholdersStayAsWritten() {
        HudOverlayModule owner = module();
        HudFormat format = new HudFormat(owner, "", "{label}{value}");
        ((StringSetting) owner.getSetting("Text Format")).set("[{key}] {state} {nope} {value");
        // Named pairs fill {key} with W and {state} with down. {nope} and the unclosed "{value"
        // are copied through as written.
        assertEquals("[W] down {nope} {value", format.row("", "W", "key", "W", "state", "down").text());
        // Editing Text Format away from the default turns this false.
        assertFalse(format.usesDefaultTemplate());
    }

    @Test
    void anEditedLabelReplacesTheModulesLabelEvenWhenEmpty() {
        HudOverlayModule owner = module();
        HudFormat fps = new HudFormat(owner, null, "fps", "{value} {label}", "");
        assertEquals("60 fps", fps.row("fps", "60", "fps", "60").text());
        assertEquals("Neutron", fps.label("Neutron"));
        StringSetting label = owner.getSetting("Label");
        label.set("");
        // The unit is gone and so is the space before it.
        assertEquals("60", fps.row("fps", "60").text());
        // label returns the edited Label setting, here empty, in place of the argument.
        assertEquals("", fps.label("fps"));
        label.set("FPS");
        // A non-empty Label fills {label} again, giving "60 FPS".
        assertEquals("60 FPS", fps.row("fps", "60").text());
    }

    @Test
    void valueOnlyIgnoresTheTemplate() {
        HudFormat format = new HudFormat(module(), "Item", "{label}: {value}");
        // Only the value comes back; the "{label}: {value}" template is not used.
        assertEquals("12", format.valueOnly("12").text());
        assertEquals("Item: 12", format.line("12").text());
    }
}
