/*
 * The fixed-function OpenGL (LWJGL 2, GL11) side of the UI. begin() saves the game's GL state and
 * sets a framebuffer-pixel orthographic frame; end() puts the game's state back. Shapes are
 * tessellated on the CPU into immediate-mode triangles: rounded rectangles as a fan with a
 * one-pixel feathered edge for antialiasing, rings as a band between two contours, the hue strip
 * as coloured columns, shadows as a band fading to transparent. Clips are a stack of scissor
 * rectangles in window pixels, found by projecting the clip through the current matrices, so they
 * also work under pushed transforms. Glyph quads are drawn from alpha textures with the vertex
 * colour. Primitives drawn outside begin()/end() save and restore the state they touch.
 */
package neutron.core.ui.render;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import neutron.core.render.GlyphBatch;
import neutron.core.render.UiFill;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

/** GL state, shapes, clips, transforms and glyph quads for the menu renderer. */
final class OpenGlUiBackend {
    /** Bits saved around a primitive drawn outside a frame. */
    private static final int PRIMITIVE_BITS = GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT
            | GL11.GL_CURRENT_BIT | GL11.GL_TEXTURE_BIT | GL11.GL_LINE_BIT | GL11.GL_LIGHTING_BIT;

    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);
    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);

    /** Scissor rectangles in window pixels: x, y (from the bottom), width, height. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private boolean active;

    /**
     * Checks the current context: the UI needs OpenGL 1.4 (separate blend functions). Throws
     * without a current context, so Renderer.init() fails before building any font tier.
     */
    void init() {
        ContextCapabilities capabilities = GLContext.getCapabilities();
        if (!capabilities.OpenGL14) {
            throw new IllegalStateException("The UI needs OpenGL 1.4: " + GL11.glGetString(GL11.GL_VERSION));
        }
    }

    void dispose() {
        if (active) end();
        scissors.clear();
    }

    /** Starts a frame drawn in framebuffer pixels, (0, 0) at the top left. */
    void begin(int framebufferWidth, int framebufferHeight) {
        if (active) end();
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glOrtho(0, framebufferWidth, framebufferHeight, 0, -1000, 1000);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        shapeState();
        active = true;
    }

    /** Ends the frame: drops leftover clips and restores the matrices and state begin() saved. */
    void end() {
        if (!active) return;
        active = false;
        scissors.clear();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPopMatrix();
        GL11.glPopAttrib();
    }

    private static void shapeState() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glShadeModel(GL11.GL_SMOOTH);
    }

    /**
     * Sets the shape state; outside a frame the state is saved first. Inside a frame it is set
     * again for every primitive, since text and item drawing in between may change it.
     */
    private void open() {
        if (!active) GL11.glPushAttrib(PRIMITIVE_BITS);
        shapeState();
    }

    private void close() {
        if (!active) GL11.glPopAttrib();
    }

    // Clips.

    /**
     * Clips to the rectangle's window-space bounding box (under rotation, the box around it),
     * intersected with the clip already in force.
     */
    void pushScissor(float x, float y, float w, float h) {
        float[] window = windowBounds(x, y, w, h);
        int left = (int) Math.floor(window[0]);
        int bottom = (int) Math.floor(window[1]);
        int right = (int) Math.ceil(window[2]);
        int top = (int) Math.ceil(window[3]);
        int[] parent = scissors.peek();
        if (parent != null) {
            left = Math.max(left, parent[0]);
            bottom = Math.max(bottom, parent[1]);
            right = Math.min(right, parent[0] + parent[2]);
            top = Math.min(top, parent[1] + parent[3]);
        }
        int[] clip = {left, bottom, Math.max(0, right - left), Math.max(0, top - bottom)};
        scissors.push(clip);
        apply(clip);
    }

    void popScissor() {
        if (scissors.isEmpty()) return;
        scissors.pop();
        int[] parent = scissors.peek();
        if (parent == null) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        else apply(parent);
    }

    private static void apply(int[] clip) {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(clip[0], clip[1], clip[2], clip[3]);
    }

    /** Window-pixel bounds (minX, minY, maxX, maxY; y from the bottom) of a local rectangle. */
    private static float[] windowBounds(float x, float y, float w, float h) {
        readMatrices();
        float[] xs = {x, x + w, x + w, x};
        float[] ys = {y, y, y + h, y + h};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float[] point = project(xs[i], ys[i]);
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }
        return new float[] {minX, minY, maxX, maxY};
    }

    private static void readMatrices() {
        MODELVIEW.clear();
        PROJECTION.clear();
        VIEWPORT.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);
        GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);
    }

    /** Window coordinates of a local point, from the matrices readMatrices() loaded. */
    private static float[] project(float x, float y) {
        float ex = MODELVIEW.get(0) * x + MODELVIEW.get(4) * y + MODELVIEW.get(12);
        float ey = MODELVIEW.get(1) * x + MODELVIEW.get(5) * y + MODELVIEW.get(13);
        float ez = MODELVIEW.get(2) * x + MODELVIEW.get(6) * y + MODELVIEW.get(14);
        float ew = MODELVIEW.get(3) * x + MODELVIEW.get(7) * y + MODELVIEW.get(15);
        float cx = PROJECTION.get(0) * ex + PROJECTION.get(4) * ey + PROJECTION.get(8) * ez + PROJECTION.get(12) * ew;
        float cy = PROJECTION.get(1) * ex + PROJECTION.get(5) * ey + PROJECTION.get(9) * ez + PROJECTION.get(13) * ew;
        float cw = PROJECTION.get(3) * ex + PROJECTION.get(7) * ey + PROJECTION.get(11) * ez + PROJECTION.get(15) * ew;
        if (cw == 0f) cw = 1f;
        float nx = cx / cw, ny = cy / cw;
        return new float[] {
                VIEWPORT.get(0) + (nx + 1f) * 0.5f * VIEWPORT.get(2),
                VIEWPORT.get(1) + (ny + 1f) * 0.5f * VIEWPORT.get(3)};
    }

    /** Local units per window pixel at the current transform (1 in a plain frame). */
    private static float pixel() {
        readMatrices();
        float[] origin = project(0f, 0f);
        float[] ax = project(1f, 0f);
        float[] ay = project(0f, 1f);
        float det = Math.abs((ax[0] - origin[0]) * (ay[1] - origin[1])
                - (ax[1] - origin[1]) * (ay[0] - origin[0]));
        if (!(det > 1e-8f) || !Float.isFinite(det)) return 1f;
        return (float) (1.0 / Math.sqrt(det));
    }

    // Transforms.

    void pushTransform() { GL11.glPushMatrix(); }

    void translate(float x, float y) { GL11.glTranslatef(x, y, 0f); }

    void rotate(float degrees) { GL11.glRotatef(degrees, 0f, 0f, 1f); }

    void popTransform() { GL11.glPopMatrix(); }

    // Shapes.

    /** A plain axis-aligned rectangle, no antialiasing, so pixel-aligned edges stay crisp. */
    void rect(float x, float y, float w, float h, int argb) {
        if (!(w > 0f) || !(h > 0f) || argb >>> 24 == 0) return;
        open();
        try {
            GL11.glBegin(GL11.GL_QUADS);
            color(argb, 1f);
            GL11.glVertex2f(x, y);
            GL11.glVertex2f(x, y + h);
            GL11.glVertex2f(x + w, y + h);
            GL11.glVertex2f(x + w, y);
            GL11.glEnd();
        } finally {
            close();
        }
    }

    /** A rounded fill, hue strip or ring. */
    void fill(UiFill fill) {
        if (!fill.drawable()) return;
        float feather = pixel();
        open();
        try {
            float radius = fill.radius();
            if (fill.hue) {
                hueColumns(fill.x, fill.y, fill.width, fill.height, radius, fill.argb);
            } else if (fill.ring && fill.ringThickness() < Math.min(fill.width, fill.height) / 2f) {
                float t = fill.ringThickness();
                int n = segments(radius, feather);
                float[] outer = contour(fill.x, fill.y, fill.width, fill.height, radius, n, feather / 2f);
                float[] innerEdge = contour(fill.x, fill.y, fill.width, fill.height, radius, n, -feather / 2f);
                float[] innerRing = contour(fill.x + t, fill.y + t, fill.width - 2 * t,
                        fill.height - 2 * t, Math.max(0f, radius - t), n, feather / 2f);
                float[] inside = contour(fill.x + t, fill.y + t, fill.width - 2 * t,
                        fill.height - 2 * t, Math.max(0f, radius - t), n, -feather / 2f);
                band(innerEdge, fill.argb, 1f, innerRing, fill.argb, 1f);
                band(innerEdge, fill.argb, 1f, outer, fill.argb, 0f);
                band(innerRing, fill.argb, 1f, inside, fill.argb, 0f);
            } else {
                int n = segments(radius, feather);
                float[] inner = contour(fill.x, fill.y, fill.width, fill.height, radius, n, -feather / 2f);
                float[] outer = contour(fill.x, fill.y, fill.width, fill.height, radius, n, feather / 2f);
                fan(inner, fill.x + fill.width / 2f, fill.y + fill.height / 2f, fill.argb);
                band(inner, fill.argb, 1f, outer, fill.argb, 0f);
            }
        } finally {
            close();
        }
    }

    /**
     * An ellipse outline centred on (cx, cy) with radii rx and ry, turned by angle degrees; a
     * stroke of 0 or less fills it.
     */
    void ellipse(float cx, float cy, float rx, float ry, float angle, float stroke, int argb) {
        if (!(rx > 0f) || !(ry > 0f) || argb >>> 24 == 0) return;
        float feather = pixel();
        open();
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(cx, cy, 0f);
            GL11.glRotatef(angle, 0f, 0f, 1f);
            int n = Math.max(24, Math.min(128, Math.round((rx + ry) / feather)));
            if (stroke > 0f) {
                float half = stroke / 2f;
                float[] outerFade = ellipsePoints(rx + half + feather / 2f, ry + half + feather / 2f, n);
                float[] outer = ellipsePoints(rx + half - feather / 2f, ry + half - feather / 2f, n);
                float[] inner = ellipsePoints(Math.max(0f, rx - half + feather / 2f),
                        Math.max(0f, ry - half + feather / 2f), n);
                float[] innerFade = ellipsePoints(Math.max(0f, rx - half - feather / 2f),
                        Math.max(0f, ry - half - feather / 2f), n);
                band(outer, argb, 1f, inner, argb, 1f);
                band(outer, argb, 1f, outerFade, argb, 0f);
                band(inner, argb, 1f, innerFade, argb, 0f);
            } else {
                float[] inner = ellipsePoints(rx - feather / 2f, ry - feather / 2f, n);
                float[] outer = ellipsePoints(rx + feather / 2f, ry + feather / 2f, n);
                fan(inner, 0f, 0f, argb);
                band(inner, argb, 1f, outer, argb, 0f);
            }
        } finally {
            GL11.glPopMatrix();
            close();
        }
    }

    /**
     * A black shadow around the rectangle, nudged 2 units down, fading out over 14 units; the
     * inside is left clear so a translucent window above it is not darkened.
     */
    void shadow(float x, float y, float w, float h, float radius, float alpha) {
        if (!(w > 0f) || !(h > 0f) || !(alpha > 0f)) return;
        float a = Math.min(1f, alpha);
        float spread = 14f;
        float r = Math.max(0f, Math.min(radius, Math.min(w, h) / 2f));
        int n = segments(r + spread, pixel());
        float sy = y + 2f;
        float[] edge = contour(x, sy, w, h, r, n, 0f);
        float[] middle = contour(x, sy, w, h, r, n, spread * 0.35f);
        float[] outer = contour(x, sy, w, h, r, n, spread);
        int black = 0xff000000;
        open();
        try {
            band(edge, black, 0.45f * a, middle, black, 0.16f * a);
            band(middle, black, 0.16f * a, outer, black, 0f);
        } finally {
            close();
        }
    }

    /** Corner segments: enough that each spans a few pixels, at least 2 so offsets line up. */
    private static int segments(float radius, float pixel) {
        return Math.max(2, Math.min(24, Math.round(radius / pixel / 2f) + 2));
    }

    /**
     * The outline of a rounded rectangle grown by offset on every side (negative shrinks it), as
     * x, y pairs clockwise from the top-left corner's arc. Every call with the same n yields the
     * same vertex count, so contours with different offsets pair up vertex by vertex.
     */
    static float[] contour(float x, float y, float w, float h, float radius, int n, float offset) {
        float[] centreX = {x + radius, x + w - radius, x + w - radius, x + radius};
        float[] centreY = {y + radius, y + radius, y + h - radius, y + h - radius};
        float[] signX = {-1f, 1f, 1f, -1f};
        float[] signY = {-1f, -1f, 1f, 1f};
        float r = Math.max(0f, radius + offset);
        float[] points = new float[4 * (n + 1) * 2];
        int at = 0;
        for (int corner = 0; corner < 4; corner++) {
            double start = Math.PI + corner * Math.PI / 2.0;
            for (int i = 0; i <= n; i++) {
                if (radius > 0f) {
                    double angle = start + i * (Math.PI / 2.0) / n;
                    points[at++] = centreX[corner] + r * (float) Math.cos(angle);
                    points[at++] = centreY[corner] + r * (float) Math.sin(angle);
                } else {
                    // Square corners move along the diagonal so the offset edges stay straight.
                    points[at++] = centreX[corner] + offset * signX[corner];
                    points[at++] = centreY[corner] + offset * signY[corner];
                }
            }
        }
        return points;
    }

    private static float[] ellipsePoints(float rx, float ry, int n) {
        float[] points = new float[(n + 1) * 2];
        for (int i = 0; i <= n; i++) {
            double angle = 2.0 * Math.PI * i / n;
            points[i * 2] = (float) Math.cos(angle) * rx;
            points[i * 2 + 1] = (float) Math.sin(angle) * ry;
        }
        return points;
    }

    private static void fan(float[] points, float cx, float cy, int argb) {
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        color(argb, 1f);
        GL11.glVertex2f(cx, cy);
        for (int i = 0; i < points.length; i += 2) GL11.glVertex2f(points[i], points[i + 1]);
        GL11.glVertex2f(points[0], points[1]);
        GL11.glEnd();
    }

    /** A closed strip between two contours of equal vertex count. */
    private static void band(float[] a, int colorA, float alphaA, float[] b, int colorB, float alphaB) {
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
        for (int i = 0; i <= a.length; i += 2) {
            int j = i % a.length;
            color(colorA, alphaA);
            GL11.glVertex2f(a[j], a[j + 1]);
            color(colorB, alphaB);
            GL11.glVertex2f(b[j], b[j + 1]);
        }
        GL11.glEnd();
    }

    /**
     * The hue strip: columns whose colour runs once round the hue circle left to right, at the
     * saturation and brightness of argb, inside a rounded outline.
     */
    private static void hueColumns(float x, float y, float w, float h, float radius, int argb) {
        float[] hsb = Color.RGBtoHSB((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, null);
        int alpha = argb >>> 24;
        int columns = Math.max(12, Math.min(256, Math.round(w / 2f)));
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= columns; i++) {
            float t = i / (float) columns;
            float px = x + w * t;
            float inset = 0f;
            float fromEdge = Math.min(px - x, x + w - px);
            if (radius > 0f && fromEdge < radius) {
                float d = radius - fromEdge;
                inset = radius - (float) Math.sqrt(Math.max(0f, radius * radius - d * d));
            }
            int rgb = Color.HSBtoRGB(t, hsb[1], hsb[2]);
            color((alpha << 24) | (rgb & 0xffffff), 1f);
            GL11.glVertex2f(px, y + inset);
            GL11.glVertex2f(px, y + h - inset);
        }
        GL11.glEnd();
    }

    private static void color(int argb, float alpha) {
        GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb,
                (byte) Math.round((argb >>> 24) * alpha));
    }

    // Glyphs.

    /** Glyph quads from a square atlas texture. */
    static void glyphs(int texture, int atlasSize, GlyphBatch batch) {
        glyphs(texture, atlasSize, atlasSize, batch);
    }

    /**
     * Draws the batch's quads from an alpha texture of width by height texels, each tinted with
     * its colour; saves and restores the state it changes, so it works inside and outside a
     * frame.
     */
    static void glyphs(int texture, int width, int height, GlyphBatch batch) {
        if (batch.size() == 0) return;
        GL11.glPushAttrib(PRIMITIVE_BITS);
        try {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            float ox = batch.originX(), oy = batch.originY(), unit = 1f / batch.scale();
            float tw = 1f / width, th = 1f / height;
            GL11.glBegin(GL11.GL_QUADS);
            for (int i = 0; i < batch.size(); i++) {
                float x0 = ox + batch.get(i, 0) * unit, y0 = oy + batch.get(i, 1) * unit;
                float x1 = x0 + batch.get(i, 2) * unit, y1 = y0 + batch.get(i, 3) * unit;
                float u0 = batch.get(i, 4) * tw, v0 = batch.get(i, 5) * th;
                float u1 = u0 + batch.get(i, 6) * tw, v1 = v0 + batch.get(i, 7) * th;
                color(batch.get(i, 8), 1f);
                GL11.glTexCoord2f(u0, v0);
                GL11.glVertex2f(x0, y0);
                GL11.glTexCoord2f(u0, v1);
                GL11.glVertex2f(x0, y1);
                GL11.glTexCoord2f(u1, v1);
                GL11.glVertex2f(x1, y1);
                GL11.glTexCoord2f(u1, v0);
                GL11.glVertex2f(x1, y0);
            }
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
        }
    }
}
