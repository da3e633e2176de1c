/*
 * Reads Wavefront OBJ meshes, the format of uploaded and local cosmetic models. Only geometry is
 * read: v, vt, vn and f lines (faces as v, v/vt, v//vn or v/vt/vn, negative indices counting back
 * from the latest entry); polygons are split into triangle fans, and a corner without a normal
 * gets its face's normal. Materials, groups and smoothing are ignored. Texture V is flipped,
 * because OBJ puts V = 0 at the bottom of the image and the textures are uploaded top row first.
 * Corners with the same v/vt/vn share one vertex.
 */
package neutron.core.cosmetics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neutron.core.portable.cosmetics.CosmeticMesh;

/** An indexed triangle mesh read from OBJ text. */
public final class ObjModel {
    /** Largest mesh accepted, in distinct vertices and in triangles. */
    static final int MAX_VERTICES = 65536;
    static final int MAX_TRIANGLES = 131072;

    /** 8 floats per vertex: x, y, z, nx, ny, nz, u, v. */
    private final float[] vertices;
    /** Three vertex indices per triangle. */
    private final int[] indices;
    private final boolean textured;

    private ObjModel(float[] vertices, int[] indices, boolean textured) {
        this.vertices = vertices;
        this.indices = indices;
        this.textured = textured;
    }

    public int vertexCount() { return vertices.length / 8; }
    public int triangleCount() { return indices.length / 3; }
    /** Whether any corner had texture coordinates. */
    public boolean textured() { return textured; }
    /** A copy of the interleaved vertices (x, y, z, nx, ny, nz, u, v). */
    public float[] vertices() { return vertices.clone(); }
    public int[] indices() { return indices.clone(); }

    /**
     * Parses OBJ text (UTF-8). Throws IllegalArgumentException for a malformed or oversized mesh,
     * UncheckedIOException when the stream fails; the stream is not closed.
     */
    public static ObjModel load(InputStream input) {
        List<float[]> positions = new ArrayList<>(), uvs = new ArrayList<>(), normals = new ArrayList<>();
        Map<String, Integer> corners = new HashMap<>();
        List<float[]> out = new ArrayList<>();
        List<Integer> triangles = new ArrayList<>();
        boolean textured = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        int number = 0;
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                number++;
                String[] parts = line.trim().split("\\s+");
                switch (parts[0]) {
                    case "v": positions.add(numbers(parts, 3, number)); break;
                    case "vt": uvs.add(numbers(parts, 2, number)); break;
                    case "vn": normals.add(numbers(parts, 3, number)); break;
                    case "f": {
                        if (parts.length < 4) throw new IllegalArgumentException("Face with fewer than 3 corners, line " + number);
                        int[][] face = new int[parts.length - 1][];
                        for (int i = 1; i < parts.length; i++) {
                            face[i - 1] = corner(parts[i], positions.size(), uvs.size(), normals.size(), number);
                            if (face[i - 1][1] >= 0) textured = true;
                        }
                        float[] faceNormal = faceNormal(positions, face);
                        int[] ids = new int[face.length];
                        for (int i = 0; i < face.length; i++) {
                            int[] c = face[i];
                            String key = c[0] + "/" + c[1] + "/" + c[2];
                            Integer id = corners.get(key);
                            if (id == null) {
                                if (out.size() >= MAX_VERTICES) throw new IllegalArgumentException("Too many vertices");
                                float[] p = positions.get(c[0]);
                                float[] n = c[2] >= 0 ? normals.get(c[2]) : faceNormal;
                                float[] t = c[1] >= 0 ? uvs.get(c[1]) : new float[]{0, 0};
                                id = out.size();
                                out.add(new float[]{p[0], p[1], p[2], n[0], n[1], n[2], t[0], 1 - t[1]});
                                // A corner with its own normal can be shared; one using the face
                                // normal belongs to this face only.
                                if (c[2] >= 0) corners.put(key, id);
                            }
                            ids[i] = id;
                        }
                        for (int i = 1; i + 1 < ids.length; i++) {
                            if (triangles.size() / 3 >= MAX_TRIANGLES) throw new IllegalArgumentException("Too many triangles");
                            triangles.add(ids[0]);
                            triangles.add(ids[i]);
                            triangles.add(ids[i + 1]);
                        }
                        break;
                    }
                    default: break;
                }
            }
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        if (triangles.isEmpty()) throw new IllegalArgumentException("No faces");
        float[] vertices = new float[out.size() * 8];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, vertices, i * 8, 8);
        int[] indices = new int[triangles.size()];
        for (int i = 0; i < indices.length; i++) indices[i] = triangles.get(i);
        return new ObjModel(vertices, indices, textured);
    }

    /** The triangles as quads with the last corner repeated, white, for drawing through Models. */
    public CosmeticMesh mesh() {
        float[] data = new float[triangleCount() * 32];
        for (int t = 0; t < triangleCount(); t++) {
            for (int corner = 0; corner < 4; corner++) {
                int index = indices[t * 3 + Math.min(corner, 2)];
                System.arraycopy(vertices, index * 8, data, t * 32 + corner * 8, 8);
            }
        }
        return new CosmeticMesh(data, 0xFFFFFF, textured);
    }

    private static float[] numbers(String[] parts, int count, int line) {
        if (parts.length < count + 1) throw new IllegalArgumentException("Missing numbers, line " + line);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            try { values[i] = Float.parseFloat(parts[i + 1]); }
            catch (NumberFormatException bad) { throw new IllegalArgumentException("Bad number, line " + line); }
            if (!Float.isFinite(values[i])) throw new IllegalArgumentException("Bad number, line " + line);
        }
        return values;
    }

    /** {position, uv or -1, normal or -1} as 0-based indices, checked against the counts so far. */
    private static int[] corner(String token, int positions, int uvs, int normals, int line) {
        String[] refs = token.split("/", -1);
        if (refs.length > 3 || refs[0].isEmpty()) throw new IllegalArgumentException("Bad face corner, line " + line);
        int[] result = {index(refs[0], positions, line), -1, -1};
        if (refs.length > 1 && !refs[1].isEmpty()) result[1] = index(refs[1], uvs, line);
        if (refs.length > 2 && !refs[2].isEmpty()) result[2] = index(refs[2], normals, line);
        return result;
    }

    private static int index(String ref, int count, int line) {
        int value;
        try { value = Integer.parseInt(ref); }
        catch (NumberFormatException bad) { throw new IllegalArgumentException("Bad index, line " + line); }
        int index = value > 0 ? value - 1 : count + value;
        if (value == 0 || index < 0 || index >= count) throw new IllegalArgumentException("Index out of range, line " + line);
        return index;
    }

    private static float[] faceNormal(List<float[]> positions, int[][] face) {
        float[] a = positions.get(face[0][0]), b = positions.get(face[1][0]), c = positions.get(face[2][0]);
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return length > 0 ? new float[]{nx / length, ny / length, nz / length} : new float[]{0, 1, 0};
    }
}
