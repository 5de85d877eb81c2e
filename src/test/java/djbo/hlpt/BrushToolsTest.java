/*
 * Checks the brush and spray tools by sending pointer input to white test images and counting
 * non-white pixels in rectangles with painted. Each test starts from fresh, sets the tool's size
 * where it needs one, strokes, and then compares counts inside and outside a box or before and
 * after undo.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Paint brush and spray can: what they paint, with Ctrl, inside a selection, and undo. */
public class BrushToolsTest {

    /**
     * Sets the brush's width and height fields together in one event-thread task, ahead of the
     * strokes that use them.
     */
    static void size(SizeableBmTl t, int w, int h) {
        onEdt(() -> {
            t.widthField.setValue(w);
            t.heightField.setValue(h);
        });
    }

    /** Pixels of the rectangle that are not white. */
    static int painted(int x0, int y0, int x1, int y1) {
        // Bounds are inclusive on both axes, so painted(0, 0, 39, 29) covers a whole 40 x 30
        // image, and any colour other than pure white counts.
        int n = 0;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if (rgb(x, y) != 0xFFFFFF) n++;
        return n;
    }

    @Test
    public void paintBrushStrokeCtrlAndUndo() {
        HP hp = fresh(40, 30);
        size(tool(PntBrshTl.class), 5, 5);
        drag(10, 10, 20, 10);
        // a 5 x 5 square centred on each point of the stroke
        assertEquals(15 * 5, painted(0, 0, 39, 29));
        // The stroke covers x 8 to 22 and y 8 to 12, 15 x 5 = 75 pixels, so the same total inside
        // that box shows nothing landed outside it.
        assertEquals(75, painted(8, 8, 22, 12));
        // Ctrl keeps a slanting drag on the line through the start
        mouse(MouseEvent.MOUSE_PRESSED, 5, 22);
        ctrl(true);
        mouse(MouseEvent.MOUSE_DRAGGED, 30, 26);
        mouse(MouseEvent.MOUSE_RELEASED, 30, 26);
        ctrl(false);
        // Press at (5, 22) and release at (30, 26): the end column is kept, but row 26 becomes row
        // 22, the start's row.
        assertEquals(0, rgb(30, 22));
        assertEquals(0xFFFFFF, rgb(30, 26));
        // The first undo removes only the Ctrl stroke; the earlier stroke on row 10 stays until
        // the second undo.
        onEdt(hp.canvas::undo);
        assertEquals(0xFFFFFF, rgb(30, 22));
        assertEquals(0, rgb(15, 10));
        onEdt(hp.canvas::undo);
        assertEquals(0, painted(0, 0, 39, 29));
    }

    @Test
    public void sprayCanSpraysAroundThePointerAndUndoes() throws Exception {
        HP hp = fresh(60, 40);
        PFileManager.putBoolean("spray_can_global", false);
        size(tool(SpCnTl.class), 20, 20);
        // A 20 x 20 spray centred on (30, 20) can reach x 20 to 39 and y 10 to 29.
        mouse(MouseEvent.MOUSE_PRESSED, 30, 20);
        // The pause keeps the button down with the pointer still, and that is the only time the
        // can has to spray here.
        Thread.sleep(350);
        mouse(MouseEvent.MOUSE_RELEASED, 30, 20);
        int inside = painted(20, 10, 39, 29);
        assertTrue(inside > 0);
        // Equal counts inside the reach square and over the whole image mean no dot fell outside
        // it.
        assertEquals(inside, painted(0, 0, 59, 39));
        onEdt(hp.canvas::undo);
        assertEquals(0, painted(0, 0, 59, 39));
    }

    @Test
    public void bothToolsPaintOnlyTheSelection() throws Exception {
        HP hp = fresh(40, 30);
        BufferedImage img = ImUtils.createArgbImage(10, 10);
        // Filling the 10 x 10 area with opaque white hides it from painted until something is
        // drawn on it.
        for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) img.setRGB(x, y, 0xFFFFFFFF);
        // The area covers x 10 to 19 and y 5 to 14 of the image.
        onEdt(() -> hp.canvas.selectionArea.setOverlay(new ImGraphOvrl(img, 10, 5, 1f, hp.canvas)));
        size(tool(PntBrshTl.class), 3, 3);
        drag(2, 8, 35, 8);
        PFileManager.putBoolean("spray_can_global", true);
        PFileManager.putInt("spray_can_density", 4);
        tool(SpCnTl.class);
        mouse(MouseEvent.MOUSE_PRESSED, 30, 25);
        Thread.sleep(250);
        mouse(MouseEvent.MOUSE_RELEASED, 30, 25);
        onEdt(hp::deselect);
        // Rows 11 to 14 lie below the brush's 3-pixel band on rows 7 to 9, so paint there comes
        // from the spray pressed at (30, 25), which is outside the area.
        assertEquals(0, rgb(15, 8));
        assertTrue(painted(10, 11, 19, 14) > 0);
        // Equal counts over the area and over the whole image show that neither tool painted
        // outside it.
        assertEquals(painted(10, 5, 19, 14), painted(0, 0, 39, 29));
    }
}
