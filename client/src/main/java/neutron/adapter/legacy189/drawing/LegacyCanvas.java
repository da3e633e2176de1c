/*
 * Adapts the Canvas drawing interface to the legacy OpenGL renderer for a single frame. Shape,
 * image and thumbnail calls pass straight to Renderer or ImageTextures. Transforms live in a
 * CanvasTransform stack, and the whole GL matrix is reloaded after every push or pop. Clips become
 * renderer scissors and are counted, so pops can never exceed this canvas's pushes. Text calls map
 * a face name to one of the renderer's fonts and a size divisor, then draw under a temporary GL
 * scale. After expire, drawing calls and font lookups throw.
 */
package neutron.adapter.legacy189.drawing;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;

import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.spi.Canvas;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class LegacyCanvas implements Canvas {
    private final Renderer renderer;
    private final ImageTextures images;
    private final CanvasTransform transform = new CanvasTransform();
    /**
     * Reused on every transform change: elements receives the 4x4 matrix from the stack and matrix
     * is the direct buffer GL reads, so a push or pop allocates nothing.
     */
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    private final float[] elements = new float[16];
    private boolean expired;
    /**
     * Number of scissors this canvas has pushed and not yet popped; popClip refuses to go below
     * zero.
     */
    private int clips;

    LegacyCanvas(Renderer renderer, ImageTextures images) {
        this.renderer = renderer;
        this.images = images;
    }

    /**
     * One-way, since nothing resets the flag. A canvas therefore serves one frame, and every
     * checked call after this throws IllegalStateException.
     */
    void expire() {
        this.expired = true;
    }

    private void checkFrame() {
        if (expired) throw new IllegalStateException("Legacy canvas frame has ended");
    }

    @Override public void pushTransform(float dx, float dy, float scaleX, float scaleY, float degrees) {
        checkFrame();
        transform.push(dx, dy, scaleX, scaleY, degrees);
        applyTransform();
    }
    @Override public void popTransform() {
        checkFrame();
        transform.pop();
        applyTransform();
    }

    private void applyTransform() {
        transform.matrix(elements);
        // clear resets the position to 0 and flip sets the limit to 16, so glLoadMatrix reads
        // exactly the new elements; the load replaces the current GL matrix rather than
        // multiplying it.
        matrix.clear();
        matrix.put(elements).flip();
        GL11.glLoadMatrix(matrix);
    }

    @Override public void pushClip(float x, float y, float w, float h) {
        checkFrame();
        // Bounds come from the transform stack, and identity is loaded so the scissor is pushed
        // without the canvas matrix applied. The finally reloads the current transform even if
        // pushScissor throws, and clips only grows after a successful push.
        Rectangle bounds = transform.clip(x, y, w, h);
        GL11.glLoadIdentity();
        try { renderer.pushScissor(bounds.x, bounds.y, bounds.width, bounds.height); clips++; }
        finally { applyTransform(); }
    }
    @Override public void popClip() {
        checkFrame();
        if (clips == 0) throw new IllegalStateException("No canvas clip to pop");
        // Unlike pushClip, the GL matrix is left as it is.
        renderer.popScissor(); clips--;
    }
    @Override public void rect(float x, float y, float w, float h, int argb) {checkFrame();renderer.rect(x,y,w,h,argb);}
    @Override public void rounded(float x, float y, float w, float h, float r, int argb) {checkFrame();renderer.rounded(x,y,w,h,r,argb);}
    @Override public void ring(float x, float y, float w, float h, float radius, float width, int argb) {checkFrame();renderer.ring(x,y,w,h,radius,width,argb);}    @Override public void shadow(float x, float y, float w, float h, float blur, float alpha) {checkFrame();renderer.shadow(x,y,w,h,blur,alpha);}
    @Override public void hueStrip(float x, float y, float w, float h, int opacity) {checkFrame();renderer.hueStrip(x,y,w,h,opacity);}

    /**
     * Every text path goes through this lookup, so it also carries the frame check. Unknown faces
     * go to styledFont, and hud-mono shares the mono font.
     */
    private FontRenderer font(String face) {
        checkFrame();
        switch (face) {
            case "regular": return renderer.caption;
            case "medium": return renderer.body;
            case "bold": return renderer.brand;
            case "tile-name": return renderer.tileName;
            case "key": return renderer.key;
            case "hud-mono":
            case "mono": return renderer.value;
            case "icons": return renderer.icons;
            default: return renderer.styledFont(face);
        }
    }
    /**
     * A per-face divisor turns the requested size into a GL scale factor; for example, regular at
     * 26 gives 26/13 = 2, and unknown faces divide by 14.
     */
    private float scale(String face, float size) {
        switch (face) {
            case "regular": return size/13f;
            case "tile-name": return size/16f;
            case "key": return size/11f;
            case "hud-mono":
            case "mono": return size/12f;
            case "icons": return size/42f;
            default: return size/14f;
        }
    }

    @Override public String textFamily() { return renderer.textFamily(); }

    @Override public float textWidth(String face, float size, String s) {
        FontRenderer font = font(face);
        // Only the mono face measures with bundledWidth; the raw width is multiplied by the same
        // scale that drawText uses.
        return ("mono".equals(face)?font.bundledWidth(s):font.width(s))*scale(face,size);
    }
    @Override public float lineHeight(String face, float size) { return font(face).drawHeight*scale(face,size); }
    @Override public void text(String face, float size, String s, float x, float y, int from, int to) {
        drawText(face,size,s,x,y,from,to,true);
    }

    @Override public void text(String face, float size, String s, float x, float y,
                               int from, int to, int shadow) {
        // Mono, and fonts that don't use game text, defer to the interface default. Otherwise only
        // whether the shadow colour's top byte is non-zero is kept: 0x80000000 gives true and
        // 0x00FFFFFF gives false.
        if ("mono".equals(face) || !font(face).usesGameText()) {
            Canvas.super.text(face,size,s,x,y,from,to,shadow);
        } else {
            drawText(face,size,s,x,y,from,to,(shadow>>>24)!=0);
        }
    }

    private void drawText(String face,float size,String s,float x,float y,
                          int from,int to,boolean shadow) {
        // A zero or negative scale draws nothing, which also keeps the x/scale and y/scale
        // divisions below from dividing by zero.
        FontRenderer font=font(face); float scale=scale(face,size); if(scale<=0.0f) return;
        // Scaling the matrix up and dividing the position by the same factor places the text at
        // x,y in canvas units. With scale 2 and x 40, the font draws at 20 and the matrix maps
        // that back to 40; push and pop keep the scale out of the canvas transform.
        GL11.glPushMatrix();
        try {
            GL11.glScalef(scale,scale,1);
            // When from equals to the result is 0. Otherwise a to of 0 becomes 1 and any other to
            // passes through, so from 0xFFFFFFFF with to 0 gives 1.
            int gradient=from==to?0:to==0?1:to;
            if("mono".equals(face)) font.drawBundled(s,x/scale,y/scale,from,gradient);
            else font.draw(s,x/scale,y/scale,from,gradient,shadow);
        } finally { GL11.glPopMatrix(); }
    }

    @Override public void centeredTextY(String face, float size, String s, float cx, float cy, int color) {
        // The overloads without a shadow argument, including the plain text call, always pass
        // shadow as true.
        centered(s,cx,cy,size,face,color,false,true);
    }
    @Override public void centeredNumberY(String face, float size, String s, float cx, float cy, int color) {
        centered(s,cx,cy,size,face,color,true,true);
    }

    @Override public void centeredNumberY(String face, float size, String s, float cx, float cy,
                                          int color, int shadow) {
        if("mono".equals(face) || !font(face).usesGameText()) {
            Canvas.super.centeredNumberY(face,size,s,cx,cy,color,shadow);
        } else {
            centered(s,cx,cy,size,face,color,true,(shadow>>>24)!=0);
        }
    }

    private void centered(String s,float cx,float cy,float size,String face,int color,boolean numbers,
                          boolean shadow) {
        // Places text with the same scale trick as drawText. Mono uses its bundled centring
        // whatever numbers says, and the shadow flag reaches only the number path.
        FontRenderer font=font(face); float scale=scale(face,size); if(scale<=0.0f) return;
        GL11.glPushMatrix();
        try {
            GL11.glScalef(scale,scale,1);
            if("mono".equals(face)) font.drawBundledCenteredY(s,cx/scale,cy/scale,color);
            else if(numbers) font.drawCenteredNumberY(s,cx/scale,cy/scale,color,shadow);
            else font.drawCenteredY(s,cx/scale,cy/scale,color);
        } finally { GL11.glPopMatrix(); }
    }

    @Override public void thumbnail(BufferedImage image, float x, float y, float w, float h) {
        checkFrame();
        renderer.thumbnail(image,x,y,w,h);
    }

    @Override public void image(String asset, float x, float y, float w, float h, int tint) {
        checkFrame();
        images.draw(asset,x,y,w,h,tint);
    }
}
