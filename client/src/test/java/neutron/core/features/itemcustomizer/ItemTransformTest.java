/*
 * Records the calls ItemTransform.model makes on a Pose, to pin their order and the pivot it uses.
 * For items it records rotations and scale only, while maps are turned about (64, 64) between two
 * translations. ItemTransform.changed reports whether a pose differs from identity.
 */
package neutron.core.features.itemcustomizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The order and pivot of Item Customizer's held-item pose. */
class ItemTransformTest {

    /**
     * Each Pose call becomes a string, so the whole sequence can be compared with one list.
     */
    private static List<String> record(boolean map, float x, float y, float z, float scale) {
        List<String> calls = new ArrayList<>();
        ItemTransform.model(new ItemTransform.Pose() {
            public void translate(float tx, float ty, float tz) { calls.add("translate " + tx + " " + ty + " " + tz); }
            public void rotateX(float d) { calls.add("x " + d); }
            public void rotateY(float d) { calls.add("y " + d); }
            public void rotateZ(float d) { calls.add("z " + d); }
            public void scale(float f) { calls.add("scale " + f); }
        }, map, x, y, z, scale);
        return calls;
    }

    @Test
    void itemsTurnAboutTheOriginAndMapsAboutTheirMiddle() {
        // The rotations come in x, y, z order, the zero y rotation is left out, and the scale of
        // 1.5 follows. Below, the map turn is wrapped in translations to and from (64, 64), and
        // the scale of 1 is omitted.
        assertEquals(List.of("x 10.0", "z 30.0", "scale 1.5"), record(false, 10F, 0F, 30F, 1.5F));
        assertEquals(List.of("translate 64.0 64.0 0.0", "y 90.0", "translate -64.0 -64.0 0.0"),
                record(true, 0F, 90F, 0F, 1F));
        // Zero angles with scale 1 count as unchanged, while a scale of 0.5 alone counts as
        // changed.
        assertFalse(ItemTransform.changed(0F, 0F, 0F, 1F));
        assertTrue(ItemTransform.changed(0F, 0F, 0F, 0.5F));
    }
}
