/*
 * Tests the lines and shapes tool through its mode box (index 0 line, 1 curve, 2 rectangle, 3
 * ellipse, as these tests use them) and its width, end, dash and fill controls. Each test drags or
 * clicks on a fresh image and reads pixels to check the stroke's width, ends and dashes, outline
 * against fill, and how undo takes shapes back.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** The Lines and shapes tool: a line with width, ends and dashes, shape outline and fill, a curve. */
public class LinesTest {

    static final int WHITE = 0xFFFFFF;

    @Test
    public void lineWithWidthRoundEndsAndDashesIsOneUndoStep() {
        HP hp = fresh(60, 30);
        LnShpTl t = tool(LnShpTl.class);
        onEdt(() -> {
            t.modeBox.setSelectedIndex(0);
            t.lineWidth.setWidth(4);
            t.endBox.setSelectedIndex(2);
            // {4, 4} at width 4: dashes and gaps of 16
            t.dashBox.setSelectedIndex(4);
        });
        // The three-point drag makes one straight line from x 10 to x 50 at y 15.
        drag(10, 15, 30, 15, 50, 15);
        assertEquals(0, rgb(20, 14));
        assertEquals(0, rgb(20, 16));
        // Width 4 covers y 14 and 16 but not y 18.
        assertEquals(WHITE, rgb(20, 18));
        // the round end reaches past the line's first point
        assertEquals(0, rgb(9, 15));
        assertEquals(WHITE, rgb(34, 15));
        // The first dash runs from x 10 to 26 and its round end reaches 28, so x 34 is in the gap
        // and x 45 in the second dash.
        assertEquals(0, rgb(45, 15));
        // One undo removes every dash of the line.
        onEdt(hp.canvas::undo);
        assertEquals(WHITE, rgb(20, 15));
        assertEquals(WHITE, rgb(45, 15));
    }

    @Test
    public void rectangleOutlineAndFilledEllipse() {
        HP hp = fresh(60, 30);
        LnShpTl t = tool(LnShpTl.class);
        onEdt(() -> {
            t.modeBox.setSelectedIndex(2);
            // shapeWidth index 2 makes the rectangle's left edge at x 5 cover x 4 to 6 but not x
            // 8.
            t.shapeWidth.setSelectedIndex(2);
            t.dashBox.setSelectedIndex(0);
            // doClick toggles the tick, so it is clicked only when set, leaving the rectangle
            // unfilled.
            if (t.fillTick.isSelected()) t.fillTick.doClick();
        });
        drag(5, 5, 25, 20);
        assertEquals(0, rgb(4, 12));
        assertEquals(0, rgb(6, 12));
        assertEquals(WHITE, rgb(8, 12));
        assertEquals(WHITE, rgb(15, 12));
        onEdt(() -> {
            t.modeBox.setSelectedIndex(3);
            // The tick, cleared above, is now toggled on so the ellipse is filled.
            t.fillTick.doClick();
        });
        drag(30, 5, 50, 25);
        assertEquals(0, rgb(40, 15));
        assertEquals(0, rgb(33, 15));
        // (31, 6) lies in the ellipse's bounding box but outside its curve.
        assertEquals(WHITE, rgb(31, 6));
        // each shape is its own undo step
        onEdt(hp.canvas::undo);
        assertEquals(WHITE, rgb(40, 15));
        // The rectangle drawn before stays.
        assertEquals(0, rgb(5, 12));
    }

    @Test
    public void curvePointsAreClickedAndEnterPaintsThem() {
        fresh(60, 30);
        LnShpTl t = tool(LnShpTl.class);
        onEdt(() -> {
            t.modeBox.setSelectedIndex(1);
            t.lineWidth.setWidth(3);
            t.dashBox.setSelectedIndex(0);
        });
        click(5, 25);
        click(20, 5);
        // Three clicked points; (20, 5) is the middle one.
        click(35, 25);
        // the next point follows the pointer but is only shown
        mouse(MouseEvent.MOUSE_MOVED, 55, 5);
        // Until Enter, the curve is only shown and nothing is on the image.
        assertEquals(WHITE, rgb(20, 5));
        key(KeyEvent.VK_ENTER, '\n', 0);
        assertEquals(0, rgb(20, 5));
        assertEquals(0, rgb(10, 15));
        // Enter paints the curve through the clicked points, and (45, 15), reached only by the
        // pointer's shown point, stays white.
        assertEquals(WHITE, rgb(45, 15));
    }
}
