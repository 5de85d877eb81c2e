/*
 * Paints a marker for a single point on the zoomed canvas as nested square or round outlines, one
 * per colour, and tests whether a point falls on it. setPoint supplies the point in image
 * coordinates, and paintOn scales it by the canvas zoom and centres the outlines on it. paintOn
 * can also fill the innermost outline and add a dashed crosshair around the outermost.
 * containsPoint converts the outer outline's size back into image units, so hits match what is
 * drawn at any zoom. translate moves the stored point object itself.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;

final class GhostPointMarkerGraphOvrl extends AbstractGraphOvrl {

    //the paths offset as they are translated
    private int offsetX, offsetY;
    private Point2D point;
    private byte markerShape;
    private boolean filled, showCrosshair;
    private Color[] colors;
    private boolean xorMode;
    /**
     * The constructor replaces these defaults through setSize; halfSize is kept at size / 2 for
     * centring.
     */
    private double halfSize = 2, size = halfSize * 2;
    private boolean visible = true;

    GhostPointMarkerGraphOvrl(final ImCanv canvas, final byte markerShape, final double size) {

        // Default rings from inside out: white, red, black, cyan.
        this(canvas, markerShape, new Color[]{
                Color.white, Color.red, Color.black, Color.cyan
        }, size);
    }

    GhostPointMarkerGraphOvrl(final ImCanv canvas,
                              final byte markerShape, final Color[] colors, final double size) {

        super(canvas);

        this.markerShape = markerShape;
        this.colors = colors;
        setSize(size);
    }

    private void setSize(final double size) {

        this.size = size;
        this.halfSize = size * 0.5;
    }

    final void setMarkerShape(final byte markerShape) {
        this.markerShape = markerShape;
    }

    final void setCrosshair(final boolean showCrosshair) {
        this.showCrosshair = showCrosshair;
    }

    final void setPoint(final Point2D point) {
        this.point = point;
    }

    final Point2D getPoint() {
        return point;
    }

    final void setVisible(final boolean isVisible) {
        this.visible = isVisible;
    }

    final boolean isVisible() {
        return visible;
    }

    @Override
    public final void paintOn(final BufferedImage image, final Graphics2D g) {

        if (point == null || !visible) {
            return;
        }

        final float scale = canvas.getZoom();

        // Get the coordinates for this point (at the current scale)
        double x = point.getX(), y = point.getY();

        if (scale != 1) {
            x *= scale;
            y *= scale;
        }

        // Moving back by halfSize centres the innermost outline on the point: at zoom 2, a point
        // at (10, 10) with size 18 starts its first ring at (11, 11).
        x -= halfSize;
        y -= halfSize;

        // Paint nested outlines, one per colour; style 1 is square, anything else round
        final int n = colors.length;
        final double s = size;
        final boolean circ = markerShape != 1, fill = this.filled, cross = this.showCrosshair;
        Shape shape;
        int nBy2;

        if (this.xorMode) {
            g.setXORMode(Cols.shiftedColour(Color.gray));
        }

        // Ring i starts i pixels further out and is 2i pixels wider, so the rings nest without
        // gaps: with size 18 and four colours, ring 0 spans 18 pixels and ring 3 spans 24.
        for (int i = 0; i < n; i++) {

            nBy2 = i * 2;
            if (circ) {
                shape = new Ellipse2D.Double(x - i, y - i, s + nBy2, s + nBy2);
            } else {
                shape = new Rectangle2D.Double(x - i, y - i, s + nBy2, s + nBy2);
            }

            g.setColor(colors[i]);

            // Only the innermost ring is filled, and its fill is one pixel larger than its
            // outline.
            if (fill && i == 0) {
                final RectangularShape fillShape;
                if (circ) {
                    fillShape = new Ellipse2D.Double(x - i, y - i, s + (nBy2 + 1), s + (nBy2 + 1));
                } else {
                    fillShape = new Rectangle2D.Double(x - i, y - i, s + (nBy2 + 1), s + (nBy2 + 1));
                }
                g.fill(fillShape);
            } else {
                g.draw(shape);
            }

            // Paint crosshair for the outer-most shape if needed
            if (cross && i == (n - 1)) {

                final Rectangle2D r = shape.getBounds2D();
                final double cX = r.getCenterX(), cY = r.getCenterY();
                final double mSz = s * 1.5;

                final Stroke origStroke = g.getStroke();

                // Two line stroke shadow
                for (int i2 = 1; i2 <= 2; i2++) {

                    // The two passes use the last two colours with the two dash phases of
                    // dashStrokes, so the crosshair alternates colours every 2 pixels; each arm
                    // reaches 1.5 times size beyond the outermost ring.
                    g.setColor(colors[n - (3 - i2)]);
                    g.setStroke(dashStrokes[i2 - 1]);

                    g.draw(new Line2D.Double(cX, r.getMinY(), cX, r.getMinY() - mSz));
                    g.draw(new Line2D.Double(cX, r.getMaxY(), cX, r.getMaxY() + mSz));
                    g.draw(new Line2D.Double(r.getMinX(), cY, r.getMinX() - mSz, cY));
                    g.draw(new Line2D.Double(r.getMaxX(), cY, r.getMaxX() + mSz, cY));
                }

                g.setStroke(origStroke);
            }
        }

        // Restores normal painting so later drawing on this Graphics2D is not done in XOR mode.
        if (this.xorMode) {
            g.setPaintMode();
        }

    }

    /**
     * Shifts the stored Point2D in place, so any other holder of the object passed to setPoint
     * sees the move; offsetX and offsetY only accumulate the total shift.
     */
    public final void translate(final int dx, final int dy) {

        if (dx != 0 || dy != 0) {

            offsetX += dx;
            offsetY += dy;

            // Update point coordinates
            point.setLocation(point.getX() + dx, point.getY() + dy);
        }
    }

    /**
     * Both strokes are 2 on, 2 off; the second is shifted by 2 so its dashes fill the first's
     * gaps.
     */
    private static final Stroke[] dashStrokes = {
            new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[]{2, 2}, 0),
            new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[]{2, 2}, 2)
    };

    final boolean containsPoint(final double x, final double y) {

        if (!visible || point == null) {
            return false;
        }

        final float scale = canvas.getZoom();
        if (scale <= 0) {
            return false;
        }

        final double px = this.point.getX(), py = this.point.getY();

        final double pSize;
        // The hit radius is the outermost ring's half size in screen pixels divided by the zoom,
        // giving image units: halfSize 9 with four colours at zoom 2 gives (9 + 3) / 2 = 6.
        pSize = (halfSize + (colors.length - 1)) / scale;

        Shape shape;
        final double sz = pSize * 2;

        // Style 1 is square and any other style round, matching paintOn.
        if (markerShape != 1) {
            shape = new Ellipse2D.Double(px - pSize, py - pSize, sz, sz);
        } else {
            shape = new Rectangle2D.Double(px - pSize, py - pSize, sz, sz);
        }

        return shape.contains(x, y);
    }

    // AbstractGraphOvrl overrides

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void drawOver(final Graphics2D g, final BufferedImage underlyingImage) {
        // This overlay paints only through paintOn; the other paint entry points just log to
        // standard error.
        System.err.println("Unsupported call to " + getClass().getName() +
                " paintOverlayImageToGraphicsWithoutEffectingUnderlyingImage");
    }

    @Override
    public final void paintAt(final BufferedImage destinationImage, final Graphics2D g,
                              final int dx, final int dy) {
        System.err.println("Unsupported call to " + getClass().getName() + " paintGraphicWithOffset");
    }
}
