/*
 * Builds, once at construction, a closed outline that follows the straight edges of another shape
 * and replaces each corner with a quadratic curve, then answers every Shape query from that stored
 * path. buildOutline walks the source path with a sliding window of three points (previous,
 * current, next) and rounds each point once the point after it arrives. The start point and the
 * last line point are rounded only after the walk ends. Curved source segments are copied
 * unchanged.
 */
package djbo.hlpt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Outline of a polygonal shape whose corners are rounded with quadratic curves.
 */
final class RPoly
    implements Shape
{

    RPoly(Shape shape, float radius)
    {
        path = new GeneralPath();
        buildOutline(shape, radius, path);
    }

    public final Rectangle getBounds()
    {
        return path.getBounds();
    }

    public final Rectangle2D getBounds2D()
    {
        return path.getBounds2D();
    }

    public final boolean contains(double x, double y)
    {
        return path.contains(x, y);
    }

    public final boolean contains(Point2D point2d)
    {
          return path.contains(point2d);
    }

    public final boolean intersects(double x, double y, double w, double h)
    {
            return path.intersects(x, y, w, h);
    }

    public final boolean intersects(Rectangle2D rectangle2d)
    {
        return path.intersects(rectangle2d);
    }

    public final boolean contains(double x, double y, double w, double h)
    {
            return path.contains(x, y, w, h);
    }

    public final boolean contains(Rectangle2D rectangle2d)
    {
        return path.contains(rectangle2d);
    }

    public final PathIterator getPathIterator(AffineTransform affinetransform)
    {
        return path.getPathIterator(affinetransform);
    }

    public final PathIterator getPathIterator(AffineTransform affinetransform, double flatness)
    {
           return path.getPathIterator(affinetransform, flatness);
    }

    private void buildOutline(Shape shape, float radius, GeneralPath outline)
    {
        PathIterator pathiterator = shape.getPathIterator(new AffineTransform());
        // Stays at the origin unless a move segment sets it. It is rounded last, as the corner
        // between the final line point and first.
        Point2D.Float start = new Point2D.Float(0.0F, 0.0F);
        Point2D.Float first = null;
        Point2D.Float previous = new Point2D.Float(0.0F, 0.0F);
        Point2D.Float current = null;
        Point2D.Float next = null;
        float coords[] = new float[6];
        while (!pathiterator.isDone()) 
        {
            int type = pathiterator.currentSegment(coords);
            float x1 = coords[0];
            float y1 = coords[1];
            float x2 = coords[2];
            float y2 = coords[3];
            float x3 = coords[4];
            float y3 = coords[5];
            switch(type)
            {
            // The point is kept as the subpath start, which is rounded last as the closing corner.
            case PathIterator.SEG_MOVETO:
                previous.x = x1;
                previous.y = y1;
                start.x = x1;
                start.y = y1;
                break;

            case PathIterator.SEG_LINETO:
                // The first line point only fills the window, because it cannot be rounded before
                // the point after it is known. The outline therefore starts radius away from
                // start, on the edge towards this point.
                if(current == null)
                {
                    current = new Point2D.Float(x1, y1);
                    if(next == null)
                    {
                        first = new Point2D.Float(x1, y1);
                        Point2D.Float moveTarget = pointAlongLine(first, start, radius);
                        outline.moveTo(moveTarget.x, moveTarget.y);
                    }
                } else
                {
                    next = new Point2D.Float(x1, y1);
                    // Rounds current, the middle of the window, and then slides the window one
                    // point forward.
                    appendCorner(outline, previous, current, next, radius);
                    previous = current;
                    current = next;
                }
                break;

            case PathIterator.SEG_QUADTO:
                outline.quadTo(x1, y1, x2, y2);
                break;

            case PathIterator.SEG_CUBICTO:
                outline.curveTo(x1, y1, x2, y2, x3, y3);
                break;
            }
            pathiterator.next();
        }
        // The last line point becomes a corner between previous and start. Then start becomes a
        // corner between that point and first, which closes the ring of rounded corners.
        appendCorner(outline, previous, current, start, radius);
        appendCorner(outline, current, start, first, radius);
        outline.closePath();
    }

    /**
     * Draws a straight line to a point radius before the corner, then a quadratic curve with the
     * corner as its control point to a point radius past it. Example: before (0,0), corner (10,0),
     * after (10,10) and radius 2 give a line to (8,0) and a curve with control (10,0) ending at
     * (10,2).
     */
    private void appendCorner(GeneralPath outline, Point2D.Float before, Point2D.Float corner, Point2D.Float after, float radius)
    {
        Point2D.Float entry = pointAlongLine(before, corner, radius);
        Point2D.Float exit = pointAlongLine(after, corner, radius);
        outline.lineTo(entry.x, entry.y);
        outline.quadTo(corner.x, corner.y, exit.x, exit.y);
    }

    /**
     * Returns the point that lies distance away from corner along the line towards from. Each
     * coordinate difference is scaled by distance / length, and the branches only choose the sign.
     * Example: from (6,8), corner (0,0) and distance 5 give length 10 and the point (3,4).
     */
    private static Point2D.Float pointAlongLine(Point2D.Float from, Point2D.Float corner, float distance)
    {
        Point2D.Float result = new Point2D.Float();
        // The length is rounded to a whole number, so the point is only roughly distance away. A
        // length that rounds to 0 makes the division give NaN or infinite coordinates.
        float length = Math.round(Math.sqrt((from.x - corner.x) * (from.x - corner.x) + (from.y - corner.y) * (from.y - corner.y)));
        if(from.x < corner.x)
            result.x = corner.x - distance * Math.abs(from.x - corner.x) / length;
        else
            result.x = corner.x + distance * Math.abs(from.x - corner.x) / length;
        if(from.y < corner.y)
            result.y = corner.y - distance * Math.abs(from.y - corner.y) / length;
        else
            result.y = corner.y + distance * Math.abs(from.y - corner.y) / length;
        return result;
    }

    private GeneralPath path;
}
