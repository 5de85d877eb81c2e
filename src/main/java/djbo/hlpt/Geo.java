package djbo.hlpt;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Arrays;

/**
 * Geometry helpers. Angles are in degrees in screen coordinates (y down): 0 points right and 90
 * points down, so pointAt(a, |ab|, angleOf(a, b)) is b.
 */
final class Geo {

    private Geo() {
    }

    /** The shape transformed by t, written into dst (emptied first) or into a new path if null. */
    static Shape transformShape(final Shape s, final AffineTransform t, GeneralPath dst) {
        final PathIterator pi = s.getPathIterator(t);
        if (dst == null) {
            dst = new GeneralPath();
        } else {
            dst.reset();
        }
        dst.setWindingRule(pi.getWindingRule());
        dst.append(pi, false);
        return dst;
    }

    /**
     * The pixels just covering a w x h image drawn through t, at least 1 x 1; a corner within
     * 1e-6 of a pixel edge does not reach into the next pixel.
     */
    static Rectangle transformedPixelBounds(final AffineTransform t, final int w, final int h) {
        final Rectangle2D b = t.createTransformedShape(new Rectangle(w, h)).getBounds2D();
        final int x = (int) Math.floor(b.getMinX() + 1e-6), y = (int) Math.floor(b.getMinY() + 1e-6);
        return new Rectangle(x, y, Math.max(1, (int) Math.ceil(b.getMaxX() - 1e-6) - x),
                Math.max(1, (int) Math.ceil(b.getMaxY() - 1e-6) - y));
    }

    static Rectangle copyRect(final Rectangle r) {
        return new Rectangle(r);
    }

    /**
     * A moved copy. Polygons stay Polygons and rectangular shapes keep their class; other shapes
     * come back as a GeneralPath.
     */
    static Shape translateShape(final Shape s, final int dx, final int dy) {
        if (s instanceof Polygon) {
            final Polygon p = (Polygon) copyShape(s);
            p.translate(dx, dy);
            return p;
        }
        if (s instanceof RectangularShape) {
            final RectangularShape r = (RectangularShape) copyShape(s);
            r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
            return r;
        }
        return transformShape(s, AffineTransform.getTranslateInstance(dx, dy), null);
    }

    /** A copy of the same class for Polygons, rectangular shapes and paths; else a GeneralPath. */
    static Shape copyShape(final Shape s) {
        if (s instanceof Polygon) {
            final Polygon p = (Polygon) s;
            return new Polygon(p.xpoints, p.ypoints, p.npoints);
        }
        if (s instanceof RectangularShape) return (Shape) ((RectangularShape) s).clone();
        if (s instanceof Path2D) return (Shape) ((Path2D) s).clone();
        return new GeneralPath(s);
    }

    /**
     * The pixel on the outline (closing segments included) nearest to p that lies inside area, or
     * null when no outline pixel does.
     */
    static Point nearestPoint(final Point p, final Shape outline, final Rectangle area) {
        Point best = null;
        long bestD = Long.MAX_VALUE;
        final double[] c = new double[6];
        double sx = 0, sy = 0, lx = 0, ly = 0;
        for (PathIterator it = outline.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            final int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                sx = lx = c[0];
                sy = ly = c[1];
            }
            final double x = type == PathIterator.SEG_CLOSE ? sx : c[0];
            final double y = type == PathIterator.SEG_CLOSE ? sy : c[1];
            // One sample per pixel step along the longer axis of the segment.
            final int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x - lx), Math.abs(y - ly))));
            for (int i = 0; i <= n; i++) {
                final int px = (int) Math.round(lx + (x - lx) * i / n);
                final int py = (int) Math.round(ly + (y - ly) * i / n);
                if (area.contains(px, py)) {
                    final long d = (long) (px - p.x) * (px - p.x) + (long) (py - p.y) * (py - p.y);
                    if (d < bestD) {
                        bestD = d;
                        best = new Point(px, py);
                    }
                }
            }
            lx = x;
            ly = y;
        }
        return best;
    }

    /** Direction from (x1, y1) to (x2, y2), in -180..180. */
    static double angleOf(final double x1, final double y1, final double x2, final double y2) {
        return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    static double angleOf(final Point2D from, final Point2D to) {
        return angleOf(from.getX(), from.getY(), to.getX(), to.getY());
    }

    /**
     * The direction halfway between an incoming direction a1 and an outgoing a2, the tangent of a
     * smooth curve through the corner; e.g. 170 and -170 give 180. Result in -180..180.
     */
    static double tangentAngle(final double a1, final double a2) {
        double turn = (a2 - a1) % 360;
        if (turn > 180) turn -= 360;
        else if (turn < -180) turn += 360;
        double a = (a1 + turn / 2) % 360;
        if (a > 180) a -= 360;
        else if (a < -180) a += 360;
        return a;
    }

    /** The point dist away from p in direction angle. */
    static Point2D pointAt(final Point2D p, final double dist, final double angle) {
        final double r = Math.toRadians(angle);
        return new Point2D.Double(p.getX() + dist * Math.cos(r), p.getY() + dist * Math.sin(r));
    }

    /** The same angle in 0..360 (excluded); e.g. -90 gives 270 and 450 gives 90. */
    static double normalizeAngle(final double angle) {
        final double a = angle % 360;
        return a < 0 ? a + 360 : a + 0.0;
    }

    /**
     * (x, y) moved onto the horizontal or vertical line through (x0, y0), whichever keeps the
     * larger part of the move.
     */
    static Point2D constrainToAxis(final int x0, final int y0, final int x, final int y) {
        return Math.abs(x - x0) >= Math.abs(y - y0)
                ? new Point2D.Double(x, y0) : new Point2D.Double(x0, y);
    }

    /**
     * Writes the neighbours of (x, y) into n[i][0] (x) and n[i][1] (y), leaving any further
     * columns alone: 0 left, 1 right, 2 above, 3 below and, with eight, 4 above left, 5 above
     * right, 6 below left, 7 below right.
     */
    static void fillNeighbours(final int[][] n, final int x, final int y, final boolean eight) {
        n[0][0] = x - 1; n[0][1] = y;
        n[1][0] = x + 1; n[1][1] = y;
        n[2][0] = x;     n[2][1] = y - 1;
        n[3][0] = x;     n[3][1] = y + 1;
        if (eight) {
            n[4][0] = x - 1; n[4][1] = y - 1;
            n[5][0] = x + 1; n[5][1] = y - 1;
            n[6][0] = x - 1; n[6][1] = y + 1;
            n[7][0] = x + 1; n[7][1] = y + 1;
        }
    }

    /**
     * First step in turning an outline through pixel positions into one around those pixels. A
     * flat shape (zero width or height: a straight horizontal or vertical line, or a single point)
     * becomes the Rectangle one pixel thick on each flat axis, which then already covers its pixels
     * on that axis. Any other shape is returned itself.
     */
    static Shape sharpen(final Shape s) {
        final Rectangle b = s.getBounds();
        if (b.width > 0 && b.height > 0) return s;
        return new Rectangle(b.x, b.y, b.width == 0 ? 1 : b.width, b.height == 0 ? 1 : b.height);
    }

    /**
     * The outline (of the shape's first path) without repeated points and without points that lie
     * on a straight run between their neighbours. Points where the outline turns back stay.
     */
    static Shape refine(final Shape s) {
        final double[] v = ring(s);
        final double[] r = new double[v.length];
        int n = 0;
        for (int i = 0; i < v.length; i += 2) {
            if (n >= 2 && v[i] == r[n - 2] && v[i + 1] == r[n - 1]) continue;
            if (n >= 4 && straight(r, n - 4, n - 2, v[i], v[i + 1])) n -= 2;
            r[n++] = v[i];
            r[n++] = v[i + 1];
        }
        // The seam between the last and the first point
        int first = 0;
        while (n - first > 4) {
            if (r[n - 2] == r[first] && r[n - 1] == r[first + 1]) n -= 2;
            else if (straight(r, n - 4, n - 2, r[first], r[first + 1])) n -= 2;
            else if (straight(r, n - 2, first, r[first + 2], r[first + 3])) first += 2;
            else break;
        }
        final Path2D.Double p = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (int i = first; i < n; i += 2) {
            if (i == first) p.moveTo(r[i], r[i + 1]);
            else p.lineTo(r[i], r[i + 1]);
        }
        if (n > first) p.closePath();
        return p;
    }

    /**
     * Moves an outline through pixel positions (first path of the shape, without repeated points)
     * onto pixel edges, d pixels in from the outer edges of its outline pixels: with d = 0 the
     * Polygon covers its own outline pixels, e.g. corners (0,0) and (5,5) become (0,0) and (6,6).
     * Each side moves out by 0.5 - d pixel squares, sharp outer corners squared off, and the
     * points are rounded to the grid; a pixel then counts as inside when its top left corner is,
     * as with Shape.contains(x, y) and a default fill. Only y is changed when vert is set, only x
     * when horiz is.
     */
    static Shape inset(final Shape s, final boolean vert, final boolean horiz, final int d) {
        final double[] v = ring(s);
        final int n = v.length / 2;
        final double o = 0.5 - d, hx = horiz ? 1 : 0, hy = vert ? 1 : 0;
        final Polygon p = new Polygon();
        for (int i = 0; i < n; i++) {
            final int h = (i + n - 1) % n, j = (i + 1) % n;
            final double x = v[2 * i], y = v[2 * i + 1];
            final double l1 = Math.hypot(x - v[2 * h], y - v[2 * h + 1]);
            final double l2 = Math.hypot(v[2 * j] - x, v[2 * j + 1] - y);
            final double d1x = (x - v[2 * h]) / l1, d1y = (y - v[2 * h + 1]) / l1;
            final double d2x = (v[2 * j] - x) / l2, d2y = (v[2 * j + 1] - y) / l2;
            // (dy, -dx) points outward unless a point just beside the corner that way is inside.
            // Tested at each point, so each loop of a self-crossing outline grows outward.
            final double bx = d1y + d2y, by = -d1x - d2x;
            final double sg =
                    bx * bx + by * by > 1e-9 && s.contains(x + 1e-3 * bx, y + 1e-3 * by) ? -1 : 1;
            final double n1x = sg * d1y, n1y = -sg * d1x, n2x = sg * d2y, n2y = -sg * d2x;
            final double c = 1 + n1x * n2x + n1y * n2y;
            if (c < 0.5 && sg * (d1x * d2y - d1y * d2x) >= 0) {
                // Sharp outer corner or turn back: each offset edge runs on past the point by o.
                p.addPoint((int) Math.round(x + hx * o * (n1x + d1x)),
                        (int) Math.round(y + hy * o * (n1y + d1y)));
                p.addPoint((int) Math.round(x + hx * o * (n2x - d2x)),
                        (int) Math.round(y + hy * o * (n2y - d2y)));
            } else {
                // Where the two edges meet once each is moved out by o times the reach of a pixel
                // square along its normal; that margin keeps outline pixels in after rounding.
                final double h1 = o * (Math.abs(n1x) + Math.abs(n1y));
                final double h2 = o * (Math.abs(n2x) + Math.abs(n2y));
                final double det = n1x * n2y - n1y * n2x;
                final double mx = Math.abs(det) < 1e-9 ? h1 * n1x : (h1 * n2y - h2 * n1y) / det;
                final double my = Math.abs(det) < 1e-9 ? h1 * n1y : (n1x * h2 - n2x * h1) / det;
                p.addPoint((int) Math.round(x + hx * mx), (int) Math.round(y + hy * my));
            }
        }
        return p;
    }

    /**
     * The corner, on p's side of the centre, of r scaled about its centre until p lies on its
     * boundary; for p on the diagonal that is p itself. An axis of zero size is ignored; NaN
     * coordinates when both are zero.
     */
    static Point2D boundaryPoint(final Rectangle2D r, final Point2D p) {
        final double hw = r.getWidth() / 2, hh = r.getHeight() / 2;
        if (hw <= 0 && hh <= 0) return new Point2D.Double(Double.NaN, Double.NaN);
        final double dx = p.getX() - r.getCenterX(), dy = p.getY() - r.getCenterY();
        final double k = Math.max(hw > 0 ? Math.abs(dx) / hw : 0, hh > 0 ? Math.abs(dy) / hh : 0);
        return new Point2D.Double(r.getCenterX() + Math.copySign(k * hw, dx),
                r.getCenterY() + Math.copySign(k * hh, dy));
    }

    /**
     * {area, total turn in degrees} of the shape's first outline taken as a polygon, or null with
     * fewer than 3 points or a zero-length side. The turn is 360 for a simple polygon, convex or
     * not, and 0 for a quadrilateral whose sides cross.
     */
    static double[] shapeMetrics(final Shape s) {
        final double[] v = ring(s);
        final int n = v.length / 2;
        if (n < 3) return null;
        double area = 0, turn = 0;
        for (int i = 0; i < n; i++) {
            final int j = (i + 1) % n, k = (i + 2) % n;
            final double ax = v[2 * j] - v[2 * i], ay = v[2 * j + 1] - v[2 * i + 1];
            final double bx = v[2 * k] - v[2 * j], by = v[2 * k + 1] - v[2 * j + 1];
            if (ax == 0 && ay == 0) return null;
            area += v[2 * i] * v[2 * j + 1] - v[2 * j] * v[2 * i + 1];
            turn += Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
        }
        return new double[] { Math.abs(area) / 2, Math.abs(Math.toDegrees(turn)) };
    }

    /** x, y pairs of the first path of s, curves flattened, without a final copy of the start. */
    private static double[] ring(final Shape s) {
        final double[] c = new double[6];
        double[] v = new double[16];
        int n = 0;
        for (PathIterator it = s.getPathIterator(null, 0.25); !it.isDone(); it.next()) {
            final int type = it.currentSegment(c);
            if (type == PathIterator.SEG_CLOSE || (type == PathIterator.SEG_MOVETO && n > 0)) break;
            if (n == v.length) v = Arrays.copyOf(v, n * 2);
            v[n++] = c[0];
            v[n++] = c[1];
        }
        if (n > 2 && v[0] == v[n - 2] && v[1] == v[n - 1]) n -= 2;
        return Arrays.copyOf(v, n);
    }

    /** Whether point b (at r[b]) lies on the straight run from point a (at r[a]) on to (x, y). */
    private static boolean straight(final double[] r, final int a, final int b,
                                    final double x, final double y) {
        final double ax = r[b] - r[a], ay = r[b + 1] - r[a + 1], bx = x - r[b], by = y - r[b + 1];
        return ax * by - ay * bx == 0 && ax * bx + ay * by > 0;
    }
}
