/*
 * Exercises the pencil, undo and redo, the zoom buttons, the grid and the colour grabber by
 * sending input and then reading image pixels back with rgb, where 0 is black and 0xFFFFFF is
 * white. The grid check instead renders the canvas component into an offscreen image with view and
 * compares one screen pixel with the grid on and with it off.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Pencil strokes, undo and redo, zoom and grid, and the colour grabber, through HP and ImCanv. */
public class CanvasTest {

    @Test
    public void pencilStrokeUndoAndRedo() {
        HP hp = fresh(20, 10);
        tool(PlTl.class);
        drag(2, 3, 9, 3);
        // The stroke fills columns 2 to 9 of row 3 while the row below stays white, so the pencil
        // draws one pixel wide.
        for (int x = 2; x <= 9; x++) assertEquals(0, rgb(x, 3));
        assertEquals(0xFFFFFF, rgb(2, 4));
        onEdt(hp.canvas::undo);
        assertEquals(0xFFFFFF, rgb(5, 3));
        // After one undo the redo button must be enabled, ready for the redo that follows.
        assertTrue(hp.redoButton.isEnabled());
        onEdt(hp.canvas::redo);
        assertEquals(0, rgb(5, 3));
        // a second stroke is its own step: one undo leaves the first
        drag(2, 6, 9, 6);
        onEdt(hp.canvas::undo);
        assertEquals(0xFFFFFF, rgb(5, 6));
        assertEquals(0, rgb(5, 3));
    }

    @Test
    public void pencilWithCtrlDrawsStraightAndEnterIsHarmless() {
        HP hp = fresh(20, 20);
        tool(PlTl.class);
        mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 3, 5);
        ctrl(true);
        mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, 12, 8);
        mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, 12, 8);
        ctrl(false);
        // With Ctrl held, the drag to (12, 8) is drawn along row 5 from x 3 to 12, and its true
        // end point stays white.
        for (int x = 3; x <= 12; x++) assertEquals(0, rgb(x, 5));
        assertEquals(0xFFFFFF, rgb(12, 8));
        // Enter with the pencil has no assertion; the test only needs it to finish without an
        // exception.
        key(java.awt.event.KeyEvent.VK_ENTER, '\n', 0);
    }

    @Test
    public void zoomButtonsAndGrid() {
        HP hp = fresh(40, 30);
        onEdt(hp.zoomInButton::doClick);
        assertEquals(2f, hp.canvas.getZoom(), 0f);
        tool(PlTl.class);
        click(7, 5);
        // At zoom 2 a click still paints one image pixel: (7, 5) is black and its neighbour (8, 5)
        // is white.
        assertEquals(0, rgb(7, 5));
        assertEquals(0xFFFFFF, rgb(8, 5));
        BufferedImage plain = view(hp), grid;
        onEdt(hp.gridButton::doClick);
        grid = view(hp);
        // At zoom 2 the 40 x 30 image is 80 x 60 on screen and centred, so on a 200-wide canvas ox
        // is 60, and screen column ox + 20 is the left edge of image column 10.
        int ox = Math.max(0, (hp.canvas.getWidth() - 80) / 2), oy = Math.max(0, (hp.canvas.getHeight() - 60) / 2);
        assertNotEquals(plain.getRGB(ox + 20, oy + 5), grid.getRGB(ox + 20, oy + 5));
        onEdt(hp.zoomOutButton::doClick);
        assertEquals(1f, hp.canvas.getZoom(), 0f);
        onEdt(hp.zoomFitButton::doClick);
        java.awt.Rectangle v = hp.canvas.getParent().getBounds();
        // Zoom to fit leaves the scaled image inside the viewport, with half a pixel of slack for
        // rounding, and the next line requires one side to come within a pixel of filling it.
        assertTrue(40 * hp.canvas.getZoom() <= v.width + 0.5f && 30 * hp.canvas.getZoom() <= v.height + 0.5f);
        assertTrue(40 * hp.canvas.getZoom() >= v.width - 1 || 30 * hp.canvas.getZoom() >= v.height - 1);
        onEdt(hp.zoomNormalButton::doClick);
        assertEquals(1f, hp.canvas.getZoom(), 0f);
        // The second click turns the grid back off.
        onEdt(hp.gridButton::doClick);
    }

    static BufferedImage view(HP hp) {
        // TYPE_INT_RGB has no alpha, so the comparison sees only the colour that was painted.
        BufferedImage img = new BufferedImage(hp.canvas.getWidth(), hp.canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> hp.canvas.paint(img.getGraphics()));
        return img;
    }

    @Test
    public void colourGrabberPicksThePixelColour() {
        HP hp = fresh(10, 10);
        image().setRGB(4, 4, 0xC01020);
        tool(PipTl.class);
        click(4, 4);
        // Color.equals compares alpha as well, so the picked colour must also be fully opaque.
        assertEquals(new Color(0xC0, 0x10, 0x20), hp.canvas.getSelectedPaint());
        tool(PlTl.class);
        click(1, 1);
        // The pencil then paints with the grabbed colour.
        assertEquals(0xC01020, rgb(1, 1));
    }
}
