package djbo.hlpt;

/**
 * The pixels of a square, circle or diamond of a given size, placed with its top-left at (minX,
 * minY). Each pixel inside holds its distance to the edge of the shape: 0 on the edge pixels and
 * growing inward. Coordinates are those of the place, so at (0, 0) they are the mask's own.
 */
final class BrshMask {

  final int width, height, shape;
  int minX, minY, maxX, maxY;
  /** -1 outside the shape. */
  private final float[] dist;

  /** shape: 0 square, 1 circle, 2 diamond. */
  BrshMask(int width, int height, int shape) {
    this.width = width;
    this.height = height;
    this.shape = shape;
    dist = new float[width * height];
    float rx = width / 2f, ry = height / 2f;
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {
        // Pixel centres, as a fraction of the radius from the centre.
        float u = Math.abs(i + 0.5f - rx) / rx, v = Math.abs(j + 0.5f - ry) / ry;
        boolean in = shape == 1 ? u * u + v * v <= 1f : shape != 2 || u + v <= 1f;
        dist[i + j * width] = in ? Float.MAX_VALUE : -1f;
      }
    }
    // Two chamfer passes, forward then back: a pixel next to the outside or the border gets 0,
    // and a diagonal step counts sqrt 2.
    for (int s = 1; s >= -1; s -= 2) {
      for (int n = 0; n < dist.length; n++) {
        int k = s > 0 ? n : dist.length - 1 - n, i = k % width, j = k / width;
        if (dist[k] >= 0) {
          dist[k] = Math.min(dist[k], Math.min(Math.min(at(i - s, j), at(i, j - s)) + 1f,
              Math.min(at(i - s, j - s), at(i + s, j - s)) + 1.4142f));
        }
      }
    }
  }

  private float at(int i, int j) {
    return i < 0 || j < 0 || i >= width || j >= height ? -1f : dist[i + j * width];
  }

  /** Places the mask with its top-left at (x, y). */
  final BrshMask placeAt(int x, int y) {
    minX = x;
    minY = y;
    maxX = x + width - 1;
    maxY = y + height - 1;
    return this;
  }

  final boolean contains(int x, int y) {
    return x >= minX && y >= minY && x <= maxX && y <= maxY && at(x - minX, y - minY) >= 0;
  }

  /** 0 on the edge, more inward; -1 outside the shape. */
  final double distanceToEdge(int x, int y) {
    return at(x - minX, y - minY);
  }

  /** Sets out[0] and out[1] to the first and last row inside the shape in column x (out[0] > out[1] when none). */
  final void columnSpan(int x, int[] out) {
    int lo = minY, hi = maxY;
    while (lo <= hi && !contains(x, lo)) lo++;
    while (hi >= lo && !contains(x, hi)) hi--;
    out[0] = lo;
    out[1] = hi;
  }
}
