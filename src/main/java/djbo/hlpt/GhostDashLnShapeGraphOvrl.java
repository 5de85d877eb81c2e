package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that draws a shape as a dashed line in two colours, with optional vertex markers and
 * colour animation.
 */
final class GhostDashLnShapeGraphOvrl extends AbstractGraphOvrl implements Animatable {

    //the paths offset as they are translated
    private int offsetX, offsetY;

    // The shape to render on the canvas
    private Shape shape;

    // Cache variables
    private Shape cachedShape;
    /**
     * Built lazily by containsPoint and cleared whenever the vertices change. translate moves it
     * in place instead of rebuilding it.
     */
    private HShape hitShape;
    /**
     * -1 never equals a zoom that gets cached, because paintOn returns early for zoom <= 0.
     */
    private float cachedScale = -1;

    private Color strokeColor = new Color(0, 0, 0, 230), altStrokeColor = new Color(255, 255, 255, 230);
    private final BasicStroke dashStroke, altDashStroke;
    private final boolean closed;

    // Creates an overlay that paints a shape made up of dashed lines
    GhostDashLnShapeGraphOvrl(final ImCanv imCanv, final boolean closed) {
        this(imCanv, 10, 1, closed);
    }

    GhostDashLnShapeGraphOvrl(final ImCanv imCanv, final int dashLength, final float width, final boolean closed) {

        super(imCanv);
        this.closed = closed;

        final float[] dash = new float[]{dashLength, dashLength};

        dashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, 0);
        // A phase of dashLength starts this pattern on a gap, so its dashes fill the first
        // stroke's gaps. With length 10 the first draws 0-10 and 20-30; this one draws 10-20 and
        // 30-40.
        altDashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, dash[0]);
    }

    GhostDashLnShapeGraphOvrl(final ImCanv imCanv, final float[] dash, final float width, final boolean closed) {

        super(imCanv);
        this.closed = closed;

        // Dashed line
        dashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, 0);


        // Get the complementary dash array
        if (dash == null) {
            // A null dash gives BasicStroke a solid line, and no alternate stroke is drawn.
            altDashStroke = null;
            return;
        }

        // This rotates the pattern left by one: {4, 2} becomes {2, 4}. A phase of the rest of the
        // pattern, 2, then leaves 0-4 blank and dashes 4-6, the gap of the first stroke. An odd
        // count swaps dashes and gaps each round, so its phase is dash[0] plus twice the rest.
        final float[] altDash = new float[dash.length];
        float rest = 0;

        for (int i = 1; i < dash.length; i++) {
            altDash[i - 1] = dash[i];
            rest += dash[i];
        }

        altDash[dash.length - 1] = dash[0];


        // Alternate Dashed line
        altDashStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, altDash, dash.length % 2 == 0 ? rest : dash[0] + 2 * rest);
    }

    final void setStrokeColor(final Color c) {
        strokeColor = c;
    }

    @Override
    public final void paintOn(final BufferedImage image, final Graphics2D g) {


        final float scale = canvas.getZoom();
        // A zoom of 0 or less draws nothing and leaves the cache untouched.
        if (scale <= 0) {
            return;
        }

        Shape toDraw = shape;

        if (toDraw == null) {
            return;
        }

        // scale ghost (does not actually alter the ghost shape)
        if (scale != 1) {

            // The scaled copy is reused only at the same zoom. At zoom 1 the shape is drawn
            // directly.
            if (cachedShape != null && cachedScale == scale) {
                toDraw = cachedShape;
            } else {

                // Remove old cached shape
                cachedShape = null;

                // Closed shapes are converted through HShape first
                if (closed) {
                    toDraw = new HShape(toDraw, false, closed).getShape();
                }

                // Scale the shape to the canvas zoom
                toDraw = Geo.transformShape(toDraw, AffineTransform.getScaleInstance(scale, scale), null);


                // Remember the new cached shape and scale for the new shape
                cachedShape = toDraw;
                cachedScale = scale;
            }
        }

        final Stroke prevStroke = g.getStroke();

        // Paint the shape
        g.setColor(strokeColor);
        g.setStroke(dashStroke);
        g.draw(toDraw);

        // Paint the gaps with the alternate colour and offset dash pattern
        if (altDashStroke != null) {
            g.setColor(altStrokeColor);
            g.setStroke(altDashStroke);
            g.draw(toDraw);
        }

        // Reset normal shape stroke
        g.setStroke(prevStroke);

        // Markers are painted after the line, so they sit on top of it.
        if (markers != null) {
            for (final GhostPointMarkerGraphOvrl m : (List<GhostPointMarkerGraphOvrl>) markers) {
                m.paintOn(null, g);
            }
        }
    }

    /**
     * Requires shape to be a Polygon. Markers are appended in vertex order, so marker i matches
     * vertex i.
     */
    final void addVertex(final int absX, int absY) {

        ((Polygon) shape).addPoint(absX, absY);
        hitShape = null; //invalidate hit shape
        cachedShape = null; //reset cached shape

        // Update a marker on the screen if there are any
        if (markers != null) {
            final GhostPointMarkerGraphOvrl marker = new GhostPointMarkerGraphOvrl(canvas, markerStyle, markerSize);
            marker.setMarkerShape(getMarkerShape());
            marker.setPoint(new Point2D.Double(absX, absY));
            markers.add(marker);
        }
    }

    /**
     * Returns the last vertex, or null when the polygon has none.
     */
    final Point removeLastVertex() {

        final Polygon p = (Polygon) shape;
        final int nPoints = p.npoints;

        if (nPoints > 0) {

            // The vertex and its marker go; p keeps its arrays, so the point can still be read.
            removeVertices(1);

            return new Point(p.xpoints[nPoints - 1], p.ypoints[nPoints - 1]);
        } else {
            return null;
        }
    }

    final int vertexCount() {
        return ((Polygon) shape).npoints;
    }

    final void removeVertices(final int n) {

        final Polygon p = (Polygon) shape;
        final int nPoints = p.npoints;

        if (nPoints > 0 && n > 0) {

            // Removing at least as many vertices as exist empties the polygon in place.
            if (n >= nPoints) {
                p.reset();
            } else {
                shape = new Polygon(p.xpoints, p.ypoints, nPoints - n);
            }

            // Update the marker display if there are any present: the last n go
            if (markers != null) {
                for (int i = 0; i < n && !markers.isEmpty(); i++) {
                    markers.remove(markers.size() - 1);
                }
            }

            hitShape = null; //invalidate hit shape
            cachedShape = null; //reset cached shape
        }
    }

    final HShape toHitShape(final boolean relToOrigin, final boolean warn) {


        Shape toConvert = shape;

        if (relToOrigin) {
            toConvert = shiftedShape();
        }

        if (shape == null) return null;

        final HShape toReturn = new HShape(toConvert, warn, closed);

        // A shape with empty bounds yields null instead of an empty hit shape.
        if (toReturn.getBounds().isEmpty()) {
            return null;
        } else {
            return toReturn;
        }
    }


    public final Rectangle getBounds() {

        if (shape == null) {
            // A negative width and height make Rectangle.isEmpty true when there is no shape.
            return new Rectangle(0, 0, -1, -1);
        } else {
            return Geo.copyRect(shape.getBounds());
        }
    }

    // Translate the polygon without altering the original shape and return
    // the new polygon.

    private Shape translatedShape(final int x, final int y) {

        final Shape currentShape = shape;

        if (currentShape == null) {
            return null;
        }

        // Translate the path
        return Geo.translateShape(currentShape, x, y);
    }

    private Shape shiftedShape() {
        return translatedShape(-offsetX, -offsetY);
    }

    // Sets the shape and rebuilds the point markers
    final void setShape(final Shape shape) {
        this.shape = shape;

        if (markers != null) {

            markers.clear();

            // Add a marker for each path point if there is a shape
            if (shape != null) {
                final PathIterator pi = shape.getPathIterator(null);
                final double[] values = new double[6];

                // A path with no segments leaves the marker list empty.
                if (!pi.isDone()) {

                    // Last point of the path
                    double lastX = Double.MIN_VALUE, lastY = Double.MIN_VALUE;

                    // Record the start point
                    pi.currentSegment(values);
                    final double startX = values[0], startY = values[1];

                    // Create new marker for the first point
                    final GhostPointMarkerGraphOvrl marker = new GhostPointMarkerGraphOvrl(canvas, markerStyle, markerSize);
                    marker.setMarkerShape(getMarkerShape());
                    marker.setPoint(new Point2D.Double(startX, startY));
                    markers.add(marker);

                    // Advance past initial point now that start point has been recorded as marker
                    pi.next();

                    while (!pi.isDone()) {

                        // Get current path point; a close segment has none
                        if (pi.currentSegment(values) == PathIterator.SEG_CLOSE) {
                            pi.next();
                            continue;
                        }

                        // Set last known point location
                        lastX = values[0];
                        lastY = values[1];

                        // Update a marker on the screen
                        final GhostPointMarkerGraphOvrl m = new GhostPointMarkerGraphOvrl(canvas, markerStyle, markerSize);
                        m.setMarkerShape(getMarkerShape());
                        m.setPoint(new Point2D.Double(lastX, lastY));
                        markers.add(m);

                        // Advance to next point in shape
                        pi.next();
                    }

                    // If the path ends on its start point
                    // remove the last marker with the same coords as the start marker
                    if (lastX == startX && lastY == startY) {
                        markers.remove(this.markers.size() - 1);
                    }
                }
            }
        }

        hitShape = null; //invalidate hit shape
        cachedShape = null; //reset cached shape
        // The new shape becomes the origin for later translations.
        offsetX = offsetY = 0; //new offsets
    }

    final Shape copyShape() {
        return Geo.copyShape(shape);
    }

    public final void translate(final int dx, final int dy) {

        // A zero move is ignored, so the caches survive it.
        if (shape != null && (dx != 0 || dy != 0)) {

            offsetX += dx;
            offsetY += dy;

            // Update shape coordinates
            shape = Geo.translateShape(shape, dx, dy);

            // Update hit shape coords if necessary
            if (hitShape != null) {
                hitShape.translate(dx, dy);
            }

            // Reset cached shape
            cachedShape = null;

            // Update marker coords if present
            if (markers != null) {
                for (final GhostPointMarkerGraphOvrl m : (List<GhostPointMarkerGraphOvrl>) markers) {
                    m.translate(dx, dy);
                }
            }
        }
    }


    final boolean containsPoint(final int absX, final int absY) {

        if (shape == null) {
            return false;
        }

        // Built on first use and reused until the vertices change.
        if (hitShape == null) {
            // Create the hit shape
            hitShape = new HShape(shape, true, closed);
        }

        return hitShape.containsPixel(absX, absY);
    }


    final Point nearestPoint(final int x, final int y, final Rectangle boundary) {
        return Geo.nearestPoint(new Point(x, y), shape, boundary);
    }

    // AbstractGraphOvrl overrides

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void drawOver(final Graphics2D g, final BufferedImage underlyingImage) {
        System.err.println("Unsupported call to " + getClass().getName() +
                " paintOverlayImageToGraphicsWithoutEffectingUnderlyingImage");
    }

    @Override
    public final void paintAt(final BufferedImage destinationImage, final Graphics2D g,
                              final int dx, final int dy) {
        System.err.println("Unsupported call to " + getClass().getName() + " paintGraphicWithOffset");
    }

    final List getMarkers() {
        return markers;
    }

    // Adds this overlay and its markers to the list, skipping ones already present
    final void addToOverlays(final List overlays) {

        // Each contains check is a linear search. This keeps repeated calls from adding this
        // overlay or a marker twice. The markers take this overlay's name, so removeNamed takes
        // them out with it.
        if (overlays != null) {

            if (!overlays.contains(this)) {
                overlays.add(this);
            }

            if (markers != null) {
                for (final GhostPointMarkerGraphOvrl m : (List<GhostPointMarkerGraphOvrl>) markers) {
                    m.setName(getName());
                    if (!overlays.contains(m)) {
                        overlays.add(m);
                    }
                }
            }
        }
    }

    final void setMarkersEnabled(final boolean enabled, final double size, final byte style) {

        markerSize = size;
        markerStyle = style;

        // Size and style are stored either way, for markers created later. Enabling when markers
        // already exist keeps them as they are; disabling discards them.
        if (enabled) {
            if (markers == null) {
                markers = new ArrayList<>();

                // Build the markers for the current shape
                if (shape != null) {
                    // setShape builds one marker per path point, and also resets the offsets and
                    // caches.
                    setShape(shape);
                    return;
                }
            }
        } else {
            markers = null;
        }
    }

    /** The marker style set by setMarkersEnabled, for each new marker. */
    final byte getMarkerShape() {
        return markerStyle;
    }

    // Index of the first marker containing the point, or null
    final Integer markerIndexAt(final double x, final double y) {

        final List currentMarkers = markers;

        if (currentMarkers != null) {
            // Markers are checked in list order, so with overlapping markers the lowest index
            // wins.
            for (int i = 0; i < currentMarkers.size(); i++) {
                if (((GhostPointMarkerGraphOvrl) currentMarkers.get(i)).containsPoint(x, y)) {
                    return i;
                }
            }
        }

        return null;
    }


    // Procedures supporting the Animatable interface

    private int animationFlags = 0;
    private boolean[] pulseDirection;
    /**
     * Holds GhostPointMarkerGraphOvrl items; null means markers are disabled.
     */
    private List markers;
    private double markerSize = 18;
    private byte markerStyle;

    @Override
    public final boolean isAnimating() {
        return animationFlags != 0;
    }

    @Override
    public final boolean needsUpdate() {
        // Each call advances the colours one step, so it should be called once per animation
        // frame. Any nonzero flags count as animating, even without these bits.
        if (isAnimating()) {

            // Flag bits: 2/4 hue/pulse of the first colour, 8/16 hue/pulse of the second
            final boolean firstHue = (animationFlags & 2) == 2;
            final boolean firstPulse = (animationFlags & 4) == 4;
            final boolean secondHue = (animationFlags & 8) == 8;
            final boolean secondPulse = (animationFlags & 0x10) == 16;

            if (firstHue || firstPulse) {
                pulseColor(0, firstHue, firstPulse);
            }

            if (secondHue || secondPulse) {
                pulseColor(1, secondHue, secondPulse);
            }

            return true;
        }

        return false;
    }

    // Modify the color every animation cycle
    private void pulseColor(final int primaryOrAlt, final boolean hue, final boolean pulse) {

        Color c = primaryOrAlt == 0 ? strokeColor : altStrokeColor;
        final float[] hsv = new float[3];

        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsv);

        // Modify hue if needed
        if (hue) {
            // Hue wraps past 1, so 0.995 becomes 1.005 and then 0.005.
            hsv[0] += 0.01;
            if (hsv[0] > 1F) hsv[0] -= 1F;
        }

        // Modify pulse value if needed
        if (pulse) {

            // Brightness moves 0.02 per frame, so a full sweep between 0 and 1 takes 50 frames.
            if (pulseDirection[primaryOrAlt]) {

                hsv[2] += 0.02;

                // Turn around if top value has been reached
                if (hsv[2] >= 1F) {
                    hsv[2] = 1F;
                    pulseDirection[primaryOrAlt] = false;
                }
            } else {

                hsv[2] -= 0.02;

                // Turn around if bottom value has been reached
                if (hsv[2] <= 0F) {
                    hsv[2] = 0F;
                    pulseDirection[primaryOrAlt] = true;
                }
            }
        }

        // The alpha is taken from strokeColor for either colour.
        c = new Color(ImUtils.hsvToArgb(hsv, strokeColor.getAlpha()), true);

        // Assign the new color to the appropriate variable
        if (primaryOrAlt == 0) {
            strokeColor = c;
        } else {
            altStrokeColor = c;
        }
    }

    public final void setAnimationMode(final int animationFlags) {

        this.animationFlags = animationFlags;

        if (animationFlags != 0) {
            // A fresh array starts both directions as false, so pulsing begins by darkening. It
            // exists whenever the flags are nonzero, which pulseColor relies on.
            pulseDirection = new boolean[2];
        }

        setChanged(animationFlags != 0);
    }
}
