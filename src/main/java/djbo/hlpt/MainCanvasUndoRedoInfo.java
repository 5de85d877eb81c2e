package djbo.hlpt;

import java.awt.image.BufferedImage;

/**
 * Canvas pixels of one undo state: the whole image for a paint op, otherwise the patch at x, y.
 * The image is copied, so the caller may go on using it.
 */
class MainCanvasUndoRedoInfo extends PaintOperableUndoRedoInfo {

    MainCanvasUndoRedoInfo(BufferedImage image, int x, int y, boolean paintOp, URManager manager) {
        super(manager);
        this.paintOp = paintOp;
        setImage(image, x, y);
    }

    /**
     * A copy, so callers may draw on it; null once released.
     */
    final BufferedImage getImage() {
        BufferedImage image = imageSection != null ? imageSection.getImage() : null;
        return image != null ? ImUtils.copyImage(image) : null;
    }

    final int getX() {
        return imageSection != null ? imageSection.getX() : 0;
    }

    final int getY() {
        return imageSection != null ? imageSection.getY() : 0;
    }
}
