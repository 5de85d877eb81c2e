package djbo.hlpt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Builders of the outline shapes offered for cutting and drawing.
 */
final class Shps {

    private Shps() {
    }

    /** A regular polygon on the unit circle about (0, 0), its first corner at the top. */
    static Shape createPolygon(final int sides) {
        return corners(sides, 1);
    }

    /** A star of the given number of points on the unit circle about (0, 0), a point at the top. */
    static Shape createStar(final int points) {
        return corners(points * 2, 0.45);
    }

    /** n corners evenly round (0, 0), the first at the top: even ones at radius 1, odd ones at inner. */
    private static Shape corners(final int n, final double inner) {
        final Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < n; i++) {
            final double a = Math.PI * 2 * i / n - Math.PI / 2, r = i % 2 == 0 ? 1 : inner;
            if (i == 0) p.moveTo(r * Math.cos(a), r * Math.sin(a));
            else p.lineTo(r * Math.cos(a), r * Math.sin(a));
        }
        p.closePath();
        return p;
    }

    /**
     * The shape stretched so its bounds fill the box with corners (x1, y1) and (x2, y2), less
     * inset on every side, then turned by angle degrees about the box centre. With equal the box
     * is made square, from (x1, y1) towards (x2, y2), on its longer side.
     */
    static Shape fitShape(final Shape s, final int x1, final int y1, final int x2, final int y2,
                          final boolean equal, final double angle, final float inset) {
        double w = x2 - x1, h = y2 - y1;
        if (equal) {
            final double m = Math.max(Math.abs(w), Math.abs(h));
            w = Math.copySign(m, w);
            h = Math.copySign(m, h);
        }
        final double bx = Math.min(x1, x1 + w) + inset, by = Math.min(y1, y1 + h) + inset;
        final double bw = Math.abs(w) - 2 * inset, bh = Math.abs(h) - 2 * inset;
        final Rectangle2D b = s.getBounds2D();
        final AffineTransform t =
                AffineTransform.getRotateInstance(Math.toRadians(angle), bx + bw / 2, by + bh / 2);
        t.translate(bx, by);
        t.scale(bw / b.getWidth(), bh / b.getHeight());
        t.translate(-b.getX(), -b.getY());
        return t.createTransformedShape(s);
    }
}
