package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Parsing, writing and the errors of the JSON reader. */
class JsonTest {

    @Test
    void aDocumentSurvivesARoundTrip() throws Exception {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("enabled", true);
        inner.put("keybind", 54L);
        inner.put("scale", 1.25);
        inner.put("label", "Tab \"quoted\"\n\u00a7a \u2028 ok");
        inner.put("none", null);
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("modules", inner);
        document.put("order", Arrays.asList("b", "a", 3L, List.of()));
        assertEquals(document, Json.parse(Json.toJson(document)));
    }

    @Test
    void numbersKeepTheirKindAndOrderIsKept() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> parsed = (Map<String, Object>) Json.parse("\uFEFF{\"z\":1,\"a\":-2.5e1,\"big\":12345678901234567890,\"z\":7}");
        assertEquals(List.of("z", "a", "big"), List.copyOf(parsed.keySet()), "a repeated key keeps its first place");
        assertEquals(7L, parsed.get("z"));
        assertEquals(-25.0, parsed.get("a"));
        assertEquals(1.2345678901234567e19, parsed.get("big"));
        assertEquals("null", Json.toJson(Double.NaN));
        assertEquals("\"\\u0001\"", Json.toJson("\u0001"));
    }

    @Test
    void malformedInputIsRefusedWithItsOffset() {
        for (String bad : new String[]{"", "{", "{\"a\":1,}", "[1 2]", "01", "1.", "\"open", "{\"a\":1} x",
                "tru", "\"\\x\"", "\"tab\there\"", "{a:1}", "-"}) {
            assertThrows(Json.ParseException.class, () -> Json.parse(bad), bad);
        }
        Json.ParseException trailing = assertThrows(Json.ParseException.class, () -> Json.parse("[1] ]"));
        assertEquals(4, trailing.offset());
        String deep = "[".repeat(Json.MAX_DEPTH + 2) + "]".repeat(Json.MAX_DEPTH + 2);
        Json.ParseException nested = assertThrows(Json.ParseException.class, () -> Json.parse(deep));
        assertTrue(nested.getMessage().contains("deep"));
    }
}
