package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Base of the undo records that keep a section of pixels at an image position.
 */
abstract class PaintOperableUndoRedoInfo {
    final URManager manager;
    ImageSection imageSection;
    /**
     * True when the step keeps the whole image, which undo/redo then replaces outright.
     */
    boolean paintOp;

    PaintOperableUndoRedoInfo(URManager manager) {
        this.manager = manager;
    }

    /**
     * Copies image into prev, or into a new section when prev is null, and returns it. The caller
     * may change image afterwards.
     */
    final ImageSection captureSection(ImageSection prev, BufferedImage image, int x, int y) {
        ImageSection section = prev != null ? prev : new ImageSection();
        section.capture(image, x, y);
        return section;
    }

    /**
     * The stored pixels' rectangle in image coordinates; empty when nothing is stored.
     */
    Rectangle getBounds() {
        ImageSection s = imageSection;
        if (s == null || s.image == null)
            return new Rectangle();
        return new Rectangle(s.x, s.y, s.image.getWidth(), s.image.getHeight());
    }

    /**
     * Replaces the stored pixels with a copy of image, placed at x, y.
     */
    final void setImage(BufferedImage image, int x, int y) {
        imageSection = captureSection(imageSection, image, x, y);
    }

    /**
     * Frees the stored pixels and whatever the subclass keeps. Called when the item leaves the
     * history.
     */
    final void release() {
        if (imageSection != null) {
            imageSection.image = null;
            imageSection = null;
        }
        releaseChanges();
    }

    /**
     * Hook for subclasses with data of their own to free.
     */
    void releaseChanges() {
    }

    /**
     * A copy of some pixels and where they sit in the image.
     */
    static class ImageSection {
        private BufferedImage image;
        private int x, y;

        private void capture(BufferedImage src, int x, int y) {
            this.x = x;
            this.y = y;
            if (src == null)
                image = null;
            else if (src.getType() == BufferedImage.TYPE_CUSTOM)
                // copyImage can't rebuild a custom type.
                image = ImUtils.convertImageType(src, BufferedImage.TYPE_INT_ARGB);
            else
                image = ImUtils.copyImage(src);
        }

        /**
         * The stored image itself, not a copy; may be null.
         */
        final BufferedImage getImage() {
            return image;
        }

        final int getX() {
            return x;
        }

        final int getY() {
            return y;
        }
    }
}
