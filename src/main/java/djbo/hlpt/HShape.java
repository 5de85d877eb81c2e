package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * A shape with cached bounds and an optional pixel mask for hit testing.
 */
final class HShape {

  /** The shape */
  private Shape shape;

  /** The bounds of the selection.   */
  private Rectangle bounds;

  /** Whether to use the mask or not */
  private boolean useMask;

  /** The mask used to define the selection's pixels */
  private BufferedImage mask;

  /** Used when determining the selection using the mask */
  private int maskOffsetX, maskOffsetY;

  /**
   * bounds are the original shape's bounds, or one pixel wider and taller when a Polygon is
   * sharpened. The mask is drawn from the final shape.
   */
  HShape(Shape shape, boolean useMask, boolean sharpenEdges) {
    this.shape = shape;
    Rectangle origBounds = shape.getBounds();
    bounds = origBounds;

    if ( (sharpenEdges) && (shape instanceof Polygon) ) {
      Shape newShape = Geo.sharpen(shape);

      Rectangle newBounds = newShape.getBounds();
      // Built from origBounds, not newBounds, so sharpening can never shrink the bounds.
      bounds = new Rectangle(origBounds.x, origBounds.y, origBounds.width + 1, origBounds.height + 1);
      // whether the width or height collapsed to a single pixel
      boolean widthCollapsed = false;
      boolean heightCollapsed = false;
      // The collapse flags are only set when sharpen returned a new object. Otherwise the shape is
      // refined instead.
      if (newShape != shape) {
        if  (
            (origBounds.width != 1) &&
            (newBounds.width == 1)
            ) {
          widthCollapsed = true;
        }
        if  (
            (origBounds.height != 1) &&
            (newBounds.height == 1)
            ) {
          heightCollapsed = true;
        }
      } else {
        newShape = Geo.refine(newShape);
      }
      // Inset only runs on axes that did not collapse to one pixel. If both collapsed, no inset is
      // done. For example, width 5 to 1 insets vertically only.
      if ( (!widthCollapsed) || (!heightCollapsed) ) {
        if (widthCollapsed) {
          newShape = Geo.inset(newShape, true, false, 0);
        }
        else if (heightCollapsed) {
          newShape = Geo.inset(newShape, false, true, 0);
        }
        else {
          newShape = Geo.inset(newShape, true, true, 0);
        }
      }
      this.shape = newShape;
    }


    // A BufferedImage cannot have a zero width or height, so empty bounds fall back to testing the
    // shape.
    if ( (useMask) && (this.bounds.width > 0) && (this.bounds.height > 0) ) {
        this.useMask = true;
        this.mask = new BufferedImage(this.bounds.width, this.bounds.height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D mg = mask.createGraphics();
        // translate mask to (0, 0)
        maskOffsetX = -this.bounds.x;
        maskOffsetY = -this.bounds.y;
        mg.translate(maskOffsetX, maskOffsetY);
        mg.fill(this.shape);
        mg.dispose();
    }
  }


  ////////////////////////////////////
  ///////////// SHAPE ////////////////
  ////////////////////////////////////


  final boolean containsPixel(final int x, final int y) {
    // Checked first so mask lookups stay within the mask, which is the same size as bounds.
    if (!bounds.contains(x, y)) return false;
    // check using the mask...
    if (useMask) {
        int pixel = mask.getRGB(x + maskOffsetX, y + maskOffsetY);
        if (pixel != ImUtils.CLEAR_PIXEL_RGB) return true;
    }
    // ...or using the shape
    else {
        if (shape.contains(x, y)) return true;
        else {
          return false;
        }
    }
    return false;
  }
  final Rectangle getBounds() { return bounds; }
  final void translate(final int dx, final int dy) {
    // translate shape and bounds
    shape = Geo.translateShape(shape, dx, dy);
    // The Rectangle is changed in place, and getBounds returns this same object.
    bounds.translate(dx, dy);
    // translate mask
    if (useMask) {
      maskOffsetX -= dx;
      maskOffsetY -= dy;
    }
  }
  final Shape getShape() { return shape; }

}
