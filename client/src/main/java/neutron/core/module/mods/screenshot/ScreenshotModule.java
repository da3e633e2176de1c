/*
 * Screenshot: files screenshots into one folder per day, can copy each saved image to the system
 * clipboard, and can replace the game's "Saved screenshot as ..." chat line with a short toast in
 * the corner of the HUD. Each part works only when its game hook exists; the toast also needs the
 * toast access, which may be null.
 */
package neutron.core.module.mods.screenshot;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.time.LocalDate;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;

public final class ScreenshotModule extends Module {
    /** How long the toast stays on screen. */
    static final long TOAST_MILLIS = 3000L;

    private final RenderAccess.ScreenshotToast access;
    private final BoolSetting dayFolders = register(new BoolSetting("Folder per Day", false));
    private final BoolSetting clipboard = register(new BoolSetting("Copy to Clipboard", false));
    private final BoolSetting toast;
    /** When the current toast started (System.currentTimeMillis), or 0 for none. */
    private volatile long toastSince;

    public ScreenshotModule(GameAccess game, RenderAccess.ScreenshotToast access) {
        super(game, "Screenshot", "File, copy and announce screenshots", Category.MISC);
        this.access = access;
        // The toast replaces the chat line only when the success message can be recognised, that
        // is with an access; the setting is listed either way.
        toast = register(new BoolSetting("Toast Instead of Chat", true));
    }

    /** The folder a screenshot is written to: a dated subfolder of the game's when enabled. */
    public File directory(File vanilla) {
        if (!dayFolders.isOn() || vanilla == null) return vanilla;
        File folder = dayFolder(vanilla, LocalDate.now());
        folder.mkdirs();
        return folder;
    }

    /** The dated subfolder, named like 2024-03-09. */
    static File dayFolder(File root, LocalDate day) {
        return new File(root, day.toString());
    }

    /** Called after the image was written; copies it to the clipboard when asked to. */
    public void written(Object image) {
        if (!clipboard.isOn() || !(image instanceof Image)) return;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection((Image) image), null);
        } catch (RuntimeException | LinkageError unavailable) {
            // Headless or no clipboard: the screenshot itself is saved either way.
        }
    }

    /** True when the chat message is the success line and a toast shows in its place. */
    public boolean replaceChat(Object message) {
        if (access == null || !toast.isOn() || !access.isSuccess(message)) return false;
        toastSince = System.currentTimeMillis();
        return true;
    }

    @Override
    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {
        long since = toastSince;
        if (since == 0L || access == null) return;
        long age = System.currentTimeMillis() - since;
        if (age > TOAST_MILLIS) {
            toastSince = 0L;
            return;
        }
        if (access.guiHidden()) return;
        FontRenderer font = r.caption;
        String text = "Screenshot saved";
        float w = font.width(text) + 12F;
        float h = font.drawHeight + 8F;
        float x = width - w - 6F;
        float y = 6F;
        r.rect(x, y, w, h, 0xC0101010);
        r.rect(x, y + h - 1F, w * (1F - age / (float) TOAST_MILLIS), 1F, 0xFF7CACE8);
        r.text(font, text, x + 6F, y + 4F, 0xFFF3F3F3);
    }

    /** Offers one image to the clipboard. */
    private static final class ImageSelection implements Transferable {
        private final Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
