package djbo.hlpt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A decoration drawn at the start or end of a line, pointing along the line and sized by its
 * width: 0 an open arrow head (two strokes), 1 a closed arrow head, 2 a circle, 3 a square.
 */
final class LnDec$LnEndShape {

    private final int type;
    private final boolean filled;

    /** filled applies to the closed types 1 to 3. */
    LnDec$LnEndShape(final int type, final boolean filled) {
        this.type = type;
        this.filled = filled;
    }

    final boolean isClosedShape() {
        return type != 0;
    }

    final boolean isFilled() {
        return filled && type != 0;
    }

    /** Adds the decoration at the end of the path's first line as a separate part of the path. */
    final void appendToEnd(final GeneralPath path, final float width) {
        final Shape s = createEndShape(path, width);
        if (s != null) path.append(s, false);
    }

    final void appendToStart(final GeneralPath path, final float width) {
        final Shape s = createStartShape(path, width);
        if (s != null) path.append(s, false);
    }

    /** The decoration at the end of the path's first line; null if that line has no length. */
    final Shape createEndShape(final GeneralPath path, final float width) {
        return place(path, width, true);
    }

    final Shape createStartShape(final GeneralPath path, final float width) {
        return place(path, width, false);
    }

    private Shape place(final GeneralPath path, final float w, final boolean end) {
        // The points of the first sub path, control points included, give the direction the line
        // leaves the end: from the nearest different point to the end point.
        final double[] c = new double[6];
        double[] v = new double[32];
        int n = 0;
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            final int t = it.currentSegment(c);
            if (t == PathIterator.SEG_CLOSE || (t == PathIterator.SEG_MOVETO && n > 0)) break;
            final int k = t == PathIterator.SEG_CUBICTO ? 6 : t == PathIterator.SEG_QUADTO ? 4 : 2;
            if (n + k > v.length) v = Arrays.copyOf(v, v.length * 2);
            System.arraycopy(c, 0, v, n, k);
            n += k;
        }
        if (n == 0) return null;
        final int i = end ? n - 2 : 0, step = end ? -2 : 2;
        int j = i + step;
        while (j >= 0 && j < n && v[j] == v[i] && v[j + 1] == v[i + 1]) j += step;
        if (j < 0 || j >= n) return null;

        // Built pointing along +x from the end point at (0, 0), then turned into place.
        final double len = 3 * w + 5, half = 0.6 * len, r = w + 2;
        final Shape s;
        if (type == 0 || type == 1) {
            // The closed head starts w ahead, so it covers the line's own cap.
            final double tip = type == 0 ? 0 : w;
            final GeneralPath head = new GeneralPath();
            head.moveTo(tip - len, -half);
            head.lineTo(tip, 0);
            head.lineTo(tip - len, half);
            if (type == 1) head.closePath();
            s = head;
        } else if (type == 2) {
            s = new Ellipse2D.Double(-r, -r, 2 * r, 2 * r);
        } else {
            s = new Rectangle2D.Double(-r, -r, 2 * r, 2 * r);
        }
        final AffineTransform at = AffineTransform.getTranslateInstance(v[i], v[i + 1]);
        at.rotate(Math.atan2(v[i + 1] - v[j + 1], v[i] - v[j]));
        return at.createTransformedShape(s);
    }
}
