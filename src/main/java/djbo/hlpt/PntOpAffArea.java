/*
 * Tracks the bounding box of the pixels that a paint operation changed on one operable. Callers
 * reset it, grow it with points, rectangles or shapes, and then read it back with getArea. getArea
 * returns null while nothing has been added, and otherwise clips the box to the operable's image.
 */
package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;

final class PntOpAffArea {

  private int minX, minY, maxX, maxY;
  private PntOperable operable;

  PntOpAffArea(PntOperable operable) {
    this.operable = operable;
    reset();
  }

  final void reset() {
    // With min at MAX_VALUE and max at MIN_VALUE, the first point added sets all four bounds.
    // getArea treats minX == MAX_VALUE as empty.
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = Integer.MIN_VALUE;
    maxY = Integer.MIN_VALUE;
  }

  final void addPoint(int x, int y) {
    // Points outside the operable are ignored. addRectangle has no such check and relies on
    // getArea to clip.
    if (operable.isInside(x, y)) {
      if (x < minX) {
        minX = x;
      }
      if (y < minY) {
        minY = y;
      }
      if (x > maxX) {
        maxX = x;
      }
      if (y > maxY) {
        maxY = y;
      }
    }
  }

  final void addShape(Shape shape) {
    if (shape != null) {
      PathIterator pIterator = shape.getPathIterator(null);
      double[] coords = new double[6];
      while (!pIterator.isDone()) {
        int type = pIterator.currentSegment(coords);
        // Every coordinate pair of the segment is added: curves end at their last pair, and their
        // control points keep the curve inside the area.
        int pairs = type == PathIterator.SEG_CUBICTO ? 3 : type == PathIterator.SEG_QUADTO ? 2 : 1;
        for (int i = 0; i < pairs; i++) {
          addPoint((int) Math.round(coords[2 * i]), (int) Math.round(coords[2 * i + 1]));
        }
        pIterator.next();
      }
    }
  }

  final void resetToCanvas() {
    minX = minY = 0;
    maxX = operable.getImageWidth() - 1;
    maxY = operable.getImageHeight() - 1;
  }

  final void addRectangle(Rectangle rect) {
    if (rect.width > 0 && rect.height > 0) {
      // Right and bottom are inclusive; for example, (5, 5, 10, 4) gives right 14 and bottom 8.
      // Both corners are checked against both bounds, so an empty box still ends up exactly
      // covering the rectangle.
      int right = rect.x + rect.width - 1, bottom = rect.y + rect.height - 1;
      if (rect.x < minX) {
        minX = rect.x;
      }
      if (rect.y < minY) {
        minY = rect.y;
      }
      if (rect.x > maxX) {
        maxX = rect.x;
      }
      if (rect.y > maxY) {
        maxY = rect.y;
      }
      if (right < minX) {
        minX = right;
      }
      if (bottom < minY) {
        minY = bottom;
      }
      if (right > maxX) {
        maxX = right;
      }
      if (bottom > maxY) {
        maxY = bottom;
      }
    }
  }

  /**
   * Adds the shape's whole bounding box.
   */
  final void add(Shape shape) {
    // Unlike addShape, this adds the whole bounding box, so parts of the box outside the shape are
    // included too.
    addRectangle(shape.getBounds());
  }

  final void setShape(Shape shape) {
    // A null shape leaves the current box unchanged rather than emptying it.
    if (shape != null) {
      reset();
      addShape(shape);
    }
  }

  final Rectangle getArea() {
    // A box from (-2,3) to (7,9) is first 10 x 7, and clipping to the image gives (0,3) with size
    // 8 x 7. A box wholly off the image gives null.
    if (minX != Integer.MAX_VALUE) {
      Rectangle rect = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
      Rectangle canv = new Rectangle(0, 0, operable.getImageWidth(), operable.getImageHeight());
      rect = canv.intersection(rect);
      if (rect.width > 0 && rect.height > 0) {
        return rect;
      }
    }
    return null;
  }
}
