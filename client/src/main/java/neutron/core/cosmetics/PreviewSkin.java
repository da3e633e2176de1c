/*
 * A player skin image for the wardrobe preview, with the arm model it belongs to. A Source hands
 * out the current skin (RenderAccess.WardrobeSkin reads the local player's), or null while none is
 * available.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;

/** The preview's skin: a 64x64 or legacy 64x32 image and whether it uses slim arms. */
public final class PreviewSkin {
    public final BufferedImage image;
    public final boolean slim;

    public PreviewSkin(BufferedImage image, boolean slim) {
        this.image = image;
        this.slim = slim;
    }

    /** Gives the preview its skin; get returns null while no skin is available. */
    public interface Source {
        PreviewSkin get();

        /** Forgets any cached skin, so the next get builds it again. */
        default void clear() {}
    }
}
