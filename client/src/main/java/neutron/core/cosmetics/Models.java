/*
 * Chooses how to draw one cosmetic. A catalog item not flagged nativeRenderer goes through
 * published(); everything else is sent by slot and id to a hand-written renderer. Both paths reset
 * the colour to opaque white and enable texturing first. Pets are moved to frame.follow's position
 * and scaled by frame.petSize before drawing. Binding goes through frame.texture, so a renderer
 * draws nothing when no binder is set or its image can't be bound.
 */
package neutron.core.cosmetics;

import neutron.core.portable.cosmetics.CosmeticMesh;

import static org.lwjgl.opengl.GL11.*;

/**
 * Draws the cosmetic model for a slot, either through a built-in renderer or
 * from the published catalog's mesh.
 */
public final class Models {
    private Models() {
    }

    public static void draw(Slot slot, String id, Frame frame) {
        PublishedCatalog.Item item = (PublishedCatalog.Item) CosmeticAssets.catalog().items.get(id);
        // The id "custom" passes even without a catalog entry, or with one in another slot. Any
        // other id must be a catalog item for exactly this slot.
        if (!"custom".equals(id) && (item == null || item.slot != slot)) {
            return;
        }
        glColor4f(1f, 1f, 1f, 1f);
        glEnable(GL_TEXTURE_2D);
        // published()'s result is ignored, so a published item that fails to load draws nothing
        // and never falls back to a native renderer.
        if (item != null && !item.nativeRenderer) {
            published(slot, id, frame);
            return;
        }
        switch (slot) {
            case CAPE:
                if (frame.wavy) {
                    WavyCape.draw(id, frame);
                } else {
                    RigidCape.draw(id, frame);
                }
                break;
            case SHIELD:
                Shield.draw(id, frame);
                break;
            case PET:
                // follow is updated before its position is read, so the pet sits at this frame's
                // position. Unknown pet ids still translate and scale but draw nothing.
                frame.follow.update(frame);
                glTranslatef(frame.follow.x, frame.follow.y, frame.follow.z);
                glScalef(frame.petSize, frame.petSize, frame.petSize);
                switch (id) {
                    case "wisp":
                        Wisp.draw(id, frame);
                        break;
                    case "pipit":
                        Pipit.draw(id, frame);
                        break;
                    case "vulpin":
                        Vulpin.draw(id, frame);
                        break;
                    case "jelly":
                        Jelly.draw(id, frame);
                        break;
                    default:
                        break;
                }
                break;
            case HEAD:
                // An item with its own model is drawn as a hosted bandana, the four listed ids use
                // the built-in bandana renderer, and any other head id is drawn as a hat.
                if (item != null && item.model != null) {
                    HostedBandanas.drawBandana(item, frame);
                } else if ("bandana".equals(id) || "chevron".equals(id) || "nomad".equals(id) || "drift".equals(id)) {
                    Bandanas.draw(id, frame);
                } else {
                    Hats.draw(id, frame);
                }
                break;
            case FACE:
                Facewear.draw(id, frame);
                break;
            case WINGS:
                Wings.draw(id, frame);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when something was drawn. Standard capes reuse the cape renderers with the
     * vanilla atlas and the sample's own frame count and index. Other items stream their mesh as
     * quads with a time-dependent texture.
     */
    static boolean published(Slot slot, String id, Frame frame) {
        PublishedCatalog.Item item = (PublishedCatalog.Item) CosmeticAssets.catalog().items.get(id);
        if (item == null || item.slot != slot) {
            return false;
        }
        if (item.standardCape) {
            CapePlayback.Sample sample = item.cape();
            if (frame.texture == null || !frame.texture.bind(sample.texture)) {
                return false;
            }
            glColor4f(1f, 1f, 1f, 1f);
            glEnable(GL_TEXTURE_2D);
            if (frame.wavy) {
                WavyCape.drawBound(frame, CapeAtlas.VANILLA, sample.frames, sample.frame);
            } else {
                RigidCape.drawBound(frame, CapeAtlas.VANILLA, sample.frames, sample.frame);
            }
            return true;
        }
        CosmeticMesh model = CosmeticAssets.model(item);
        if (model == null || frame.texture == null || !frame.texture.bind(item.texture(frame.time))) {
            return false;
        }
        if (slot == Slot.PET) {
            frame.follow.update(frame);
            glTranslatef(frame.follow.x, frame.follow.y, frame.follow.z);
            glScalef(frame.petSize, frame.petSize, frame.petSize);
        }
        glEnable(GL_TEXTURE_2D);
        glColor4f(1f, 1f, 1f, 1f);
        glBegin(GL_QUADS);
        // glEnd sits in finally so an exception from emit can't leave GL inside glBegin. The rgb
        // and textured values are not used here.
        try {
            model.emit((x, y, z, nx, ny, nz, u, v, rgb, textured) -> {
                glNormal3f(nx, ny, nz);
                glTexCoord2f(u, v);
                glVertex3f(x, y, z);
            });
        } finally {
            glEnd();
        }
        return true;
    }
}
