/*
 * Runs as a separate process: the first argument selects a native file dialog ("image", "save",
 * "archive", "choose") or otherwise clipboard reading. Results go to stdout as an int count
 * followed by writeUTF paths, capped at 16. Exit code is 0 on success, 3 for an IOException such
 * as an oversize clipboard image, and 2 for other failures, including missing arguments and AWT
 * errors. Clipboard mode writes a pasted image as PNG to args[1]; save mode suggests args[2] as
 * the file name.
 */
package neutron.core.features.senden;

import java.awt.AWTError;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Helper process that picks files or reads the clipboard and writes the chosen paths to stdout. */
public final class SendenDesktop {
   private SendenDesktop() {
   }

   static List<File> clipboard(Transferable source, File png) throws Exception {
      if (source == null) return Collections.emptyList();
      // A file list wins over an image; non-File entries are skipped and at most 16 kept.
      if (source.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
         List<File> files = new ArrayList<>();
         for (Object value : (List<?>)source.getTransferData(DataFlavor.javaFileListFlavor)) {
            if (value instanceof File) files.add((File)value);
            if (files.size() == 16) break;
         }
         return files;
      }
      if (!source.isDataFlavorSupported(DataFlavor.imageFlavor)) return Collections.emptyList();

      Image image = (Image)source.getTransferData(DataFlavor.imageFlavor);
      int width = image.getWidth(null), height = image.getHeight(null);
      // Each side is at most 8192 and the area at most 8_388_608 pixels: 4096×2048 passes,
      // 4096×2049 fails.
      if (width <= 0 || height <= 0 || width > 8192 || height > 8192 || (long)width * height > 8_388_608L) {
         throw new IOException("Clipboard image exceeds 8 megapixels");
      }
      // Redrawing into an ARGB buffer gives ImageIO a BufferedImage whatever Image type the
      // clipboard supplied.
      BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = copy.createGraphics();
      try {
         graphics.drawImage(image, 0, 0, null);
      } finally {
         graphics.dispose();
      }
      ImageIO.write(copy, "png", png);
      // The size limit can only be checked after encoding.
      if (png.length() > 16_000_000L) throw new IOException("Clipboard image exceeds 16 MB");
      return Collections.singletonList(png);
   }

   public static void main(String[] args) {
      try {
         boolean image = "image".equals(args[0]), save = "save".equals(args[0]), archive = "archive".equals(args[0]);
         List<File> files;
         if (image || save || archive || "choose".equals(args[0])) {
            String title = save ? "Save a new file"
               : archive ? "Choose a Discord export ZIP"
               : image ? "Choose an image" : "Attach images or files";
            FileDialog dialog = new FileDialog((Frame)null, title, save ? FileDialog.SAVE : FileDialog.LOAD);
            // Only "choose" allows several files.
            dialog.setMultipleMode("choose".equals(args[0]));
            if (save) dialog.setFile(args[2]);
            if (image) {
               // Files are filtered by probed MIME type; a failed or unknown probe hides the file.
               dialog.setFilenameFilter((directory, name) -> {
                  try {
                     String mime = Files.probeContentType(new File(directory, name).toPath());
                     return mime != null && mime.startsWith("image/");
                  } catch (IOException unavailable) {
                     return false;
                  }
               });
            }
            dialog.setVisible(true);
            // A cancelled dialog yields no files, so the count written is 0.
            files = Arrays.asList(dialog.getFiles());
            dialog.dispose();
         } else {
            files = clipboard(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), new File(args[1]));
         }
         DataOutputStream output = new DataOutputStream(System.out);
         output.writeInt(Math.min(files.size(), 16));
         for (int i = 0; i < Math.min(files.size(), 16); i++) {
            output.writeUTF(files.get(i).getAbsolutePath());
         }
         output.flush();
         System.exit(0);
      } catch (Exception | AWTError error) {
         System.exit(error instanceof IOException ? 3 : 2);
      }
   }
}
