package djbo.hlpt;

import java.awt.Dimension;

/**
 * One brush stamp, kept while the size, shape, feather width and paint key stay the same. The
 * pixels start at 0 (not in the brush) and are indexed x + y * width.
 */
final class BrshTl$CachedBrushPixelMap {

  final int[] pixels;
  private final Dimension size;
  private final int shapeIndex, featherRad, key;

  BrshTl$CachedBrushPixelMap(BrshTl outer, Dimension size, int shapeIndex, int featherRad, int key) {
    this.size = size;
    this.shapeIndex = shapeIndex;
    this.featherRad = featherRad;
    this.key = key;
    pixels = new int[size.width * size.height];
  }

  final boolean matches(Dimension size, int shapeIndex, int featherRad, int key) {
    return this.size.equals(size) && this.shapeIndex == shapeIndex && this.featherRad == featherRad && this.key == key;
  }
}
