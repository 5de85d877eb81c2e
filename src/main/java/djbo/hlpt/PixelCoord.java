package djbo.hlpt;

/** The image position under the mouse. */
final class PixelCoord {

    /** The pixel; it may lie outside the image. */
    final int x, y;
    /** The unrounded position, mouse position / zoom. */
    final double exactX, exactY;

    /** mx and my are the mouse position on the unscrolled image at the given zoom. */
    PixelCoord(int mx, int my, double zoom) {
        exactX = mx / zoom;
        exactY = my / zoom;
        x = (int) Math.floor(exactX);
        y = (int) Math.floor(exactY);
    }

    PixelCoord(PixelCoord c) {
        x = c.x; y = c.y;
        exactX = c.exactX; exactY = c.exactY;
    }
}
