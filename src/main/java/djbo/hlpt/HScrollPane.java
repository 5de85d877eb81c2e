package djbo.hlpt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/** Scroll pane for a zoomable view. */
final class HScrollPane extends JScrollPane {

    HScrollPane(Component view) {
        super(view);
    }

    /**
     * The view grew from base * oldZoom to base * newZoom; keeps the point at the middle of the
     * viewport in the middle.
     */
    final void zoomChanged(float oldZoom, float newZoom, int baseW, int baseH) {
        JViewport vp = getViewport();
        Rectangle r = vp.getViewRect();
        Dimension d = new Dimension((int) (baseW * newZoom), (int) (baseH * newZoom));
        double f = newZoom / oldZoom;
        vp.setViewSize(d);
        vp.setViewPosition(new Point(
                clamp((r.x + r.width / 2.0) * f - r.width / 2.0, d.width - r.width),
                clamp((r.y + r.height / 2.0) * f - r.height / 2.0, d.height - r.height)));
    }

    /** Scrolls the middle of the view to the middle of the viewport. */
    final void fitToView() {
        JViewport vp = getViewport();
        Dimension d = vp.getViewSize(), e = vp.getExtentSize();
        vp.setViewPosition(new Point(Math.max(0, (d.width - e.width) / 2),
                Math.max(0, (d.height - e.height) / 2)));
    }

    private static int clamp(double v, int max) {
        return (int) Math.round(Math.max(0, Math.min(v, max)));
    }
}
