package djbo.hlpt;

import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The border pixels of a selected area, each kept once, in image coordinates.
 */
final class EdgePoints {

    private final HashSet<Point> points;

    /** Uses the given (normally empty) set as its store. */
    EdgePoints(final HashSet<Point> points) {
        this.points = points;
    }

    void add(final Point p) {
        points.add(p);
    }

    Iterator<Point> iterator() {
        return points.iterator();
    }
}
