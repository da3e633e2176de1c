package neutron.core.module.mods.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.features.scoreboard.ScoreboardText;
import neutron.core.module.Category;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.ui.render.Renderer;

/** A sidebar row keeps the colour codes the server wrote into it. */
class ScoreboardColorsTest {
    @Test
    void theServersColourCodesColourTheRowAndTheTemplatesTextDoesNot() {
        HudOverlayModule owner = new HudOverlayModule(null, "Scoreboard", "", Category.HUD) {
            @Override
            protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {}
        };
        // The module's row: its template around the name the server sent, as ScoreboardModule fills it.
        HudFormat format = new HudFormat(owner, null, "", "§e> {value}", "");
        HudFormat.Line line = format.row("", "§cRed §9Blue", "name", "§cRed §9Blue");
        List<ScoreboardText.Span> spans = new ScoreboardText(line.parts(), i -> 0xFFFFFFFF).spans;
        assertEquals(3, spans.size());
        assertEquals("> ", spans.get(0).text);
        assertEquals(0xFFFFFFFF, spans.get(0).color);
        assertEquals(0xFFFF5555, spans.get(1).color);
        assertEquals("Blue", spans.get(2).text);
        assertEquals(0xFF5555FF, spans.get(2).color);
    }
}
