/*
 * Feeds OBJ text to ObjModel.load as a UTF-8 byte stream and checks how polygons split into
 * triangles, which corners are shared, that texture v is flipped, that missing normals are
 * computed, and that a face with an index past the vertices or fewer than three corners, an
 * unreadable number, or a mesh without faces each throw IllegalArgumentException.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Reading OBJ meshes for uploaded and local cosmetics. */
class ObjModelTest {

    private static ObjModel load(String text) {
        return ObjModel.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void splitsPolygonsSharesCornersAndFlipsV() {
        ObjModel quad = load("# square\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
                + "vn 0 0 1\nusemtl any\nf 1/1/1 2/2/1 3/3/1 4/4/1\nf -4/1/1 -2/3/1 -1/4/1\n");
        // The square fans into triangles 0-1-2 and 0-2-3; the second face counts back from the
        // last vertex, so -4, -2 and -1 are vertices 1, 3 and 4, with the same texture and normal
        // as before, and repeats 0-2-3 on the same four shared vertices.
        assertEquals(2 + 1, quad.triangleCount());
        assertEquals(4, quad.vertexCount());
        assertArrayEquals(new int[]{0, 1, 2, 0, 2, 3, 0, 2, 3}, quad.indices());
        float[] first = quad.vertices();
        // Index 7 is the first vertex's v; vt 0 0 gives v = 1 - 0 = 1.
        assertEquals(1f, first[7]); // vt 0 0 is the image's bottom row
        List<Float> xs = new ArrayList<>();
        quad.mesh().emit((x, y, z, nx, ny, nz, u, v, rgb, textured) -> xs.add(x));
        assertEquals(12, xs.size()); // three triangles, each sent as a quad
    }

    @Test
    void facesWithoutNormalsGetTheirFaceNormal() {
        // Corners (0,0,0), (0,0,1) and (1,0,0) in face order give edges (0,0,1) and (1,0,0), whose
        // cross product is (0,1,0), pointing up.
        float[] v = load("v 0 0 0\nv 1 0 0\nv 0 0 1\nf 1 3 2\n").vertices();
        assertArrayEquals(new float[]{0, 1, 0}, new float[]{v[3], v[4], v[5]});
    }

    @Test
    void refusesBrokenMeshes() {
        assertThrows(IllegalArgumentException.class, () -> load("v 0 0 0\nv 1 0 0\nf 1 2 3\n"));
        assertThrows(IllegalArgumentException.class, () -> load("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2\n"));
        assertThrows(IllegalArgumentException.class, () -> load("v 0 0 x\n"));
        assertThrows(IllegalArgumentException.class, () -> load("v 0 0 0\n"));
    }
}
