/*
 * Captures the game's frames asynchronously through LWJGL, reached by reflection on the game's
 * class loader. The constructor resolves every GL entry point once, picking core, ARB or EXT
 * framebuffer calls and sync or APPLE fences. It throws IllegalStateException when something
 * needed is missing. Each frame, beginGui copies the current draw framebuffer into a resolved
 * surface and drawGui draws extra content onto it. captureGui then delivers the previous read and
 * queues a new one into a pixel pack buffer behind a fence. GL objects are created lazily and
 * reused while sizes stay the same, each call restores the bindings it changes, and close deletes
 * everything.
 */
package neutron.core.features.senden;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

// Reads the game framebuffer back as RGB through a pixel pack buffer. Each
// pass hands over the previous pass's pixels once its fence has signalled and
// queues the next read, scaling with a blit when the capture size differs
// from the view.
final class GameReadback implements AutoCloseable {
    /**
     * Receives width, height and the RGB bytes with rows ordered top-down. The byte array is as
     * large as the pack buffer, width * height * 3.
     */
    interface Sink { void accept(int w, int h, byte[] rgb); }

    // Reflected GL constants/calls.
    private static final int READ = 0x8CA8, DRAW = 0x8CA9, RENDERBUFFER = 0x8D41;
    private static final int PACK = 0x88EB, RGB = 0x1907, BYTE = 0x1401, COLOR = 0x4000, ATTACHMENT = 0x8CE0;
    private static final int SCISSOR = 0x0C11;
    /**
     * Pixel-store parameters saved before each read, set to 1 for the first and 0 for the rest,
     * then restored so the game's own reads are unaffected.
     */
    private static final int[] PACK_STATE = {0x0D05, 0x0D02, 0x0D03, 0x0D04};

    private final Method integer, enabled, enable, disable, pixelStore, read, genBuffer, bindBuffer,
    allocate, copy, deleteBuffer, genFb, bindFb, deleteFb, genRb, bindRb, deleteRb, storage,
    attach, check, blit, insertFence, pollFence, deleteFence, setAppleFence;

    /**
     * fence is the outstanding read's sync handle, null when none is pending. width and height
     * size the pack buffer and the pending read. An object id of 0 means that object was never
     * created. flipRows records whether the pending read still needs its rows reversed on the CPU.
     */
    private Object fence;    private int buffer, framebuffer, renderbuffer, width, height,
    resolvedFramebuffer, resolvedRenderbuffer, resolvedWidth, resolvedHeight,
    scaledWidth, scaledHeight;    private ByteBuffer bytes;    private boolean flipRows;

    GameReadback(ClassLoader game) throws ReflectiveOperationException {
        Object caps;
        // LWJGL 3 exposes capabilities on GL. A ClassNotFoundException falls back to older LWJGL's
        // GLContext.
        try { caps = game.loadClass("org.lwjgl.opengl.GL").getMethod("getCapabilities").invoke(null); } catch (ClassNotFoundException old) {
            caps = game.loadClass("org.lwjgl.opengl.GLContext").getMethod("getCapabilities").invoke(null);
        }
        boolean gl30 = capability(caps, "OpenGL30");
        boolean framebufferObject = gl30 || capability(caps, "GL_ARB_framebuffer_object");
        // Needs OpenGL 2.1 plus either framebuffer objects or the EXT blit extension, and fails
        // before any methods are looked up.
        if (!capability(caps, "OpenGL21") || !(framebufferObject || capability(caps, "GL_EXT_framebuffer_blit")))
            throw new IllegalStateException("Framebuffer blit unavailable");
        Class<?> gl11 = game.loadClass("org.lwjgl.opengl.GL11"), gl15 = game.loadClass("org.lwjgl.opengl.GL15");
        Class<?> framebufferClass = game.loadClass("org.lwjgl.opengl." + (gl30 ? "GL30"
            : framebufferObject ? "ARBFramebufferObject" : "EXTFramebufferObject"));
        // EXT entry points carry an "EXT" suffix; core and ARB names don't.
        String suffix = framebufferObject ? "" : "EXT";
        Class<?> blitter = framebufferObject ? framebufferClass : game.loadClass("org.lwjgl.opengl.EXTFramebufferBlit");
        Class<?> i = int.class, l = long.class;
        integer = gl11.getMethod("glGetInteger", i); enabled = gl11.getMethod("glIsEnabled", i);
        enable = gl11.getMethod("glEnable", i); disable = gl11.getMethod("glDisable", i);
        pixelStore = gl11.getMethod("glPixelStorei", i, i);
        read = gl11.getMethod("glReadPixels", i, i, i, i, i, i, l);
        genBuffer = gl15.getMethod("glGenBuffers"); bindBuffer = gl15.getMethod("glBindBuffer", i, i);
        allocate = gl15.getMethod("glBufferData", i, l, i); copy = gl15.getMethod("glGetBufferSubData", i, l, ByteBuffer.class);
        deleteBuffer = gl15.getMethod("glDeleteBuffers", i);
        genFb = framebufferClass.getMethod("glGenFramebuffers" + suffix);
        bindFb = framebufferClass.getMethod("glBindFramebuffer" + suffix, i, i);
        deleteFb = framebufferClass.getMethod("glDeleteFramebuffers" + suffix, i);
        genRb = framebufferClass.getMethod("glGenRenderbuffers" + suffix);
        bindRb = framebufferClass.getMethod("glBindRenderbuffer" + suffix, i, i);
        deleteRb = framebufferClass.getMethod("glDeleteRenderbuffers" + suffix, i);
        storage = framebufferClass.getMethod("glRenderbufferStorage" + suffix, i, i, i, i);
        attach = framebufferClass.getMethod("glFramebufferRenderbuffer" + suffix, i, i, i, i);
        check = framebufferClass.getMethod("glCheckFramebufferStatus" + suffix, i);
        blit = blitter.getMethod("glBlitFramebuffer" + suffix, i, i, i, i, i, i, i, i, i, i);
        // Sync objects (GL 3.2 or ARB_sync) are preferred and APPLE fences are the fallback. A
        // non-null setAppleFence marks the APPLE path for ready and captureGui.
        boolean gl32 = capability(caps, "OpenGL32"), sync = gl32 || capability(caps, "GL_ARB_sync");
        if (sync) {
            Class<?> syncClass = game.loadClass("org.lwjgl.opengl." + (gl32 ? "GL32" : "ARBSync"));
            setAppleFence = null;
            insertFence = syncClass.getMethod("glFenceSync", i, i);
            // glClientWaitSync's parameter type is taken from glFenceSync's return type, so the
            // handle object can be passed straight back whatever type the binding uses.
            pollFence = syncClass.getMethod("glClientWaitSync", insertFence.getReturnType(), i, l);
            deleteFence = syncClass.getMethod("glDeleteSync", insertFence.getReturnType());
        } else if (capability(caps, "GL_APPLE_fence")) {
            Class<?> fence = game.loadClass("org.lwjgl.opengl.APPLEFence");
            insertFence = fence.getMethod("glGenFencesAPPLE");
            setAppleFence = fence.getMethod("glSetFenceAPPLE", i);
            pollFence = fence.getMethod("glTestFenceAPPLE", i);
            deleteFence = fence.getMethod("glDeleteFencesAPPLE", i);
        } else throw new IllegalStateException("Asynchronous framebuffer fences unavailable");
    }

    private static boolean capability(Object capabilities, String name) throws ReflectiveOperationException {
        // A missing field counts as unsupported rather than an error.
        try { return capabilities.getClass().getField(name).getBoolean(capabilities); } catch (NoSuchFieldException unsupported) { return false; }
    }

    private boolean ready() throws ReflectiveOperationException {
        // The APPLE test returns a boolean directly. The sync path polls with a zero timeout, so
        // ready never blocks: one code means not yet, two mean done, and anything else throws out
        // of captureGui.
        if (setAppleFence != null) return (Boolean) pollFence.invoke(null, fence);
        int state = (Integer) pollFence.invoke(null, fence, 0, 0L);
        if (state == 0x911B) return false;
        if (state == 0x911A || state == 0x911C) return true;
        throw new IllegalStateException("Frame fence failed");
    }
    private int state(int which) throws ReflectiveOperationException { return (Integer) integer.invoke(null, which); }

    /**
     * Gives the renderbuffer storage at the given size and attaches it to whatever framebuffer is
     * bound as DRAW. Callers bind first, and an incomplete framebuffer throws.
     */
    private void colorStorage(int target, int storageWidth, int storageHeight) throws ReflectiveOperationException {
        bindRb.invoke(null, RENDERBUFFER, target);
        storage.invoke(null, RENDERBUFFER, 0x8058, storageWidth, storageHeight);
        attach.invoke(null, DRAW, ATTACHMENT, RENDERBUFFER, target);
        if ((Integer) check.invoke(null, DRAW) != 0x8CD5) throw new IllegalStateException("Framebuffer incomplete");
    }

    private void resolve(int captureWidth, int captureHeight) throws ReflectiveOperationException {
        if (resolvedFramebuffer == 0) {
            resolvedFramebuffer = (Integer) genFb.invoke(null); resolvedRenderbuffer = (Integer) genRb.invoke(null);
        }
        bindFb.invoke(null, DRAW, resolvedFramebuffer);
        // Storage is reallocated only when the size changes.
        if (captureWidth != resolvedWidth || captureHeight != resolvedHeight) {
            colorStorage(resolvedRenderbuffer, captureWidth, captureHeight);
            resolvedWidth = captureWidth; resolvedHeight = captureHeight;
        }
        // A same-size copy from whatever framebuffer the caller bound as READ.
        blit.invoke(null, 0, 0, captureWidth, captureHeight, 0, 0, captureWidth, captureHeight, COLOR, 0x2600);
    }

    // Copies the bound draw framebuffer into the resolved surface the capture reads from.
    void beginGui(int w, int h) throws ReflectiveOperationException {
        // The current draw framebuffer becomes the blit source. Scissor is switched off because
        // the scissor test clips framebuffer blits.
        int source = state(0x8CA6), prevRead = state(0x8CAA), prevRenderbuffer = state(0x8CA7);
        boolean scissor = (Boolean) enabled.invoke(null, SCISSOR);
        try {
            if (scissor) disable.invoke(null, SCISSOR);
            bindFb.invoke(null, READ, source);
            resolve(w, h);
        } finally {
            // resolve leaves the resolved framebuffer bound as DRAW, so DRAW goes back to source
            // here.
            bindFb.invoke(null, READ, prevRead); bindFb.invoke(null, DRAW, source); bindRb.invoke(null, RENDERBUFFER, prevRenderbuffer);
            if (scissor) enable.invoke(null, SCISSOR);
        }
    }

    // Runs draw with the resolved surface bound, so what it draws lands in the capture.
    void drawGui(Runnable draw) throws ReflectiveOperationException {
        int prevDraw = state(0x8CA6), prevRead = state(0x8CAA);
        try {
            // Before any beginGui, resolvedFramebuffer is still 0, which binds the default
            // framebuffer.
            bindFb.invoke(null, READ, resolvedFramebuffer); bindFb.invoke(null, DRAW, resolvedFramebuffer);
            draw.run();
        } finally {
            bindFb.invoke(null, READ, prevRead); bindFb.invoke(null, DRAW, prevDraw);
        }
    }

    // One share pass. viewW/viewH are the size of the resolved view; maxHeight
    // caps the capture size. Frames reach the sink one pass late.
    void captureGui(int viewW, int viewH, int maxHeight, Sink sink) throws ReflectiveOperationException {
        // An empty view is a no-op and leaves any pending fence in place.
        if (viewW <= 0 || viewH <= 0) return;
        int previousBuffer = state(0x88ED);
        try {
            // Hand over the previous pass's pixels once its fence has signalled.
            if (fence != null) {
                // While the last read is unfinished, this pass returns without queuing another, so
                // at most one read is ever outstanding. The outer finally still restores the pack
                // binding.
                if (!ready()) return;
                deleteFence.invoke(null, fence);
                fence = null;
                bindBuffer.invoke(null, PACK, buffer);
                bytes.clear();
                copy.invoke(null, PACK, 0L, bytes);
                byte[] rgb = new byte[bytes.remaining()];
                if (flipRows) {
                    int row = width * 3;
                    // glReadPixels rows come bottom-up, so each source row goes to the mirrored
                    // slot. With height 2, the first row read lands at row 1 and the second at row
                    // 0.
                    for (int y = height - 1; y >= 0; y--) bytes.get(rgb, y * row, row);
                } else bytes.get(rgb);
                // width and height still describe the delivered read, since they change only
                // below, after delivery.
                sink.accept(width, height, rgb);
            }
            // Queue this pass's read into the pixel pack buffer at the capture size.
            Dimension share = ShareQuality.captureSize(viewW, viewH, maxHeight);
            int captureWidth = share.width, captureHeight = share.height;
            int prevRead = state(0x8CAA), prevDraw = state(0x8CA6), prevRenderbuffer = state(0x8CA7);
            boolean scissor = (Boolean) enabled.invoke(null, SCISSOR);
            int[] pixelPack = new int[PACK_STATE.length];
            for (int n = 0; n < pixelPack.length; n++) pixelPack[n] = state(PACK_STATE[n]);
            try {
                if (buffer == 0) buffer = (Integer) genBuffer.invoke(null);
                bindBuffer.invoke(null, PACK, buffer);
                // The pack buffer and bytes are reallocated only on a size change. The old read is
                // already delivered by then, so nothing is lost.
                if (captureWidth != width || captureHeight != height) {
                    width = captureWidth; height = captureHeight; bytes = ByteBuffer.allocateDirect(width * height * 3);
                    allocate.invoke(null, PACK, (long) bytes.capacity(), 0x88E1);
                }
                // Read from the surface resolved by beginGui.
                bindFb.invoke(null, READ, resolvedFramebuffer);
                if (scissor) disable.invoke(null, SCISSOR);
                // At the same size the resolved surface is read directly and flipped on the CPU
                // next pass. Otherwise the scaling blit below flips it on the GPU.
                flipRows = viewW == captureWidth && viewH == captureHeight;
                if (!flipRows) {
                    if (framebuffer == 0) {
                        framebuffer = (Integer) genFb.invoke(null); renderbuffer = (Integer) genRb.invoke(null);
                    }
                    bindFb.invoke(null, DRAW, framebuffer);
                    if (scaledWidth != captureWidth || scaledHeight != captureHeight) {
                        colorStorage(renderbuffer, captureWidth, captureHeight);
                        scaledWidth = captureWidth; scaledHeight = captureHeight;
                    }
                    // Scale in one linear blit, flipping Y so rows come out top-down.
                    blit.invoke(null, 0, 0, viewW, viewH, 0, captureHeight, captureWidth, 0, COLOR, 0x2601);
                    bindFb.invoke(null, READ, framebuffer);
                }
                for (int n = 0; n < pixelPack.length; n++) pixelStore.invoke(null, PACK_STATE[n], n == 0 ? 1 : 0);
                // With a pack buffer bound, the final 0 is an offset into that buffer, so the read
                // goes to GPU memory and this call doesn't wait for pixels.
                read.invoke(null, 0, 0, captureWidth, captureHeight, RGB, BYTE, 0L);
                // The fence goes in right after the read, so a later ready reports when that read
                // has finished. The APPLE path makes a name first, then sets it.
                if (setAppleFence == null) {
                    fence = insertFence.invoke(null, 0x9117, 0);
                } else {
                    fence = insertFence.invoke(null);
                    setAppleFence.invoke(null, fence);
                }
                // A null or zero handle counts as failure, so a pass never ends with a read that
                // ready could not poll.
                if (fence == null || Long.valueOf(0L).equals(fence)) throw new IllegalStateException("Missing frame fence");
            } finally {
                // Restored even when the read or fence step throws.
                for (int n = 0; n < pixelPack.length; n++) pixelStore.invoke(null, PACK_STATE[n], pixelPack[n]);
                if (scissor) enable.invoke(null, SCISSOR);
                bindFb.invoke(null, READ, prevRead); bindFb.invoke(null, DRAW, prevDraw); bindRb.invoke(null, RENDERBUFFER, prevRenderbuffer);
            }
        } finally {
            bindBuffer.invoke(null, PACK, previousBuffer);
        }
    }

    @Override public void close() {
        try {
            // Deletes the outstanding fence and every lazily created object. Reflective and
            // linkage errors are swallowed, so close does not throw them.
            if (fence != null) deleteFence.invoke(null, fence);
            if (buffer != 0) deleteBuffer.invoke(null, buffer);
            if (renderbuffer != 0) deleteRb.invoke(null, renderbuffer);
            if (framebuffer != 0) deleteFb.invoke(null, framebuffer);
            if (resolvedRenderbuffer != 0) deleteRb.invoke(null, resolvedRenderbuffer);
            if (resolvedFramebuffer != 0) deleteFb.invoke(null, resolvedFramebuffer);
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }
}
