/*
 * Tests the selection tool's four sub-tools (shape, lasso, wand, colour) by painting known
 * rectangles, choosing a sub-tool through scissors, then dragging, clicking and pressing keys and
 * reading pixels back. scissors first sets a copy of the painted pixels as the canvas image, so
 * undo returns to them. It chooses channel 0 before the sub-tool, and a test may switch channel
 * afterwards. fill and assertArea take inclusive corners, unlike FiltersTest's fill, which takes a
 * width and height. The last test drives a ghost outline overlay directly, with no tool.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.Test;

/** The Area selection tool: its four sub-tools, moving, Cut/Copy, Delete, commit, cut/copy/paste. */
public class SelectionTest {

    static final int RED = 0xFF0000, WHITE = 0xFFFFFF;

    /**
     * Makes the pixels set so far the image's undo base, then chooses the tool, the sub-tool by
     * its button, Cut or Copy, the cut shape (0 Rectangle, 4 Freehand) and Select by RGB.
     */
    static ScsTl scissors(Function<ScsTl, SlTlSubTl> sub, String cutOrCopy, int shape) {
        onEdt(() -> hp.canvas.setImage(ImUtils.copyImage(image())));
        ScsTl t = tool(ScsTl.class);
        onEdt(() -> {
            // Channel index 0 is Select by RGB.
            t.channelHelper.channelCombo.setSelectedIndex(0);
            sub.apply(t).getToggleButton().doClick();
            button(t.controlPanel, cutOrCopy).doClick();
            ((JComboBox) t.shapeHelper.getPanel().getComponent(0)).setSelectedIndex(shape);
        });
        return t;
    }

    static void fill(int x0, int y0, int x1, int y1, int rgb) {
        // Both corners are inclusive: (10, 10, 14, 14) is a 5x5 square.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) image().setRGB(x, y, rgb);
    }

    static void assertArea(int x0, int y0, int x1, int y1, int rgb) {
        // The message names the failing pixel.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) assertEquals(x + "," + y, rgb, rgb(x, y));
    }

    @Test
    public void scissorsCutMovesByDragAndArrowAndStaysSelectedForTheNextTool() {
        fresh(40, 30);
        fill(10, 10, 14, 14, RED);
        scissors(t -> t.shapeSubTool, "Cut", 0);
        // The three-point drag cuts the rectangle 8..16 around the red square.
        drag(8, 8, 12, 12, 16, 16);
        // Dragging from inside moves the cut 8 right, and the arrow adds 1, so the red now covers
        // x 19..23.
        drag(12, 12, 16, 12, 20, 12);
        key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
        // The Selected Area stays selected for the pencil, which then draws into it.
        tool(PlTl.class);
        assertTrue(hp.canvas.selectionArea.isSelected());
        // The hole at 8..16 and the moved cut's white margin at 17..18 are all white.
        assertArea(8, 8, 18, 16, WHITE);
        click(23, 14);
        // (23, 14) is inside the Selected Area and (30, 25) outside, so only the first click
        // leaves a mark.
        click(30, 25);
        // Esc paints the Selected Area onto the image.
        key(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
        assertArea(19, 10, 23, 13, RED);
        assertEquals(0, rgb(23, 14));
        assertArea(24, 10, 30, 25, WHITE);
        // Four undos return the red square to its place with nothing selected.
        for (int i = 0; i < 4; i++) onEdt(hp.canvas::undo);
        assertArea(10, 10, 14, 14, RED);
        assertFalse(hp.canvas.selectionArea.isSelected());
    }

    @Test
    public void ctrlKeepsTheCutShapeSquare() {
        fresh(30, 20);
        ScsTl t = scissors(s -> s.shapeSubTool, "Cut", 0);
        ctrl(true);
        drag(2, 2, 10, 5);
        ctrl(false);
        // Holding Ctrl turns the 8 by 3 drag into a 9 by 9 square from (2, 2), both ends
        // inclusive.
        assertEquals(new Rectangle(2, 2, 9, 9), t.selection.getOverlay().getBounds());
    }

    @Test
    public void copyLeavesTheOriginalAndDeleteClearsToThePaperColour() {
        fresh(40, 30);
        fill(10, 10, 14, 14, RED);
        scissors(t -> t.shapeSubTool, "Copy", 0);
        drag(10, 10, 14, 14);
        // The copy is moved 10 to the right.
        drag(12, 12, 22, 12);
        key(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
        assertArea(10, 10, 14, 14, RED);
        assertArea(20, 10, 24, 14, RED);
        // A three-point drag over 20..24 selects the copy again.
        drag(20, 10, 22, 12, 24, 14);
        // Delete clears it to white, the paper colour.
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertArea(20, 10, 24, 14, WHITE);
        assertArea(10, 10, 14, 14, RED);
    }

    @Test
    public void lassoTightensOverTheStartSaturationOnly() {
        fresh(40, 30);
        fill(0, 0, 19, 29, 0xC80000);
        fill(20, 0, 39, 29, 0x000064);
        // Strong red on the left, dark blue on the right, and a dark grey block across the border
        // at 17..22 by 10..15.
        fill(17, 10, 22, 15, 0x3C3C3C);
        ScsTl t = scissors(s -> s.lassoSubTool, "Cut", 0);
        onEdt(() -> t.channelHelper.channelCombo.setSelectedIndex(2)); // Saturation: red and blue alike
        // The lasso path crosses the grey block; with Saturation it tightens onto the grey only.
        drag(5, 5, 20, 15, 34, 24);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertArea(17, 10, 22, 15, WHITE);
        assertEquals(0xC80000, rgb(16, 12));
        assertEquals(0x000064, rgb(23, 12));
        assertEquals(0xC80000, rgb(6, 6));
    }

    @Test
    public void wandTakesTheConnectedColourAndWhatItEncloses() {
        fresh(30, 30);
        fill(8, 8, 20, 20, 0);
        fill(10, 10, 18, 18, 0xFFFF00);
        // A black frame 8..20 around a yellow square 10..18, plus a detached black pixel at (25,
        // 25).
        image().setRGB(25, 25, 0);
        scissors(t -> t.wandSubTool, "Cut", 0);
        // Clicking the frame takes the connected black and the yellow it encloses, but not the
        // detached pixel.
        click(8, 14);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertArea(8, 8, 20, 20, WHITE);
        assertEquals(0, rgb(25, 25));
    }

    @Test
    public void aQuickPressOnTheWandStrengthPlusStepsOnceThoughItMoved() throws Exception {
        fresh(30, 10);
        fill(10, 0, 14, 9, 0xFEFEFE);
        // Bands of white (x 0..9), 0xFEFEFE (10..14) and 0xFCFCFC (15..29) differ by 1 and then 2
        // per channel.
        fill(15, 0, 29, 9, 0xFCFCFC);
        ScsTl t = scissors(s -> s.wandSubTool, "Cut", 0);
        // The strength strip is found by its tooltip; component 3 of its parent holds the plus
        // button.
        JPanel strip = find(t.controlPanel, JPanel.class, p -> String.valueOf(p.getToolTipText()).startsWith("<html>Wand"));
        AbstractButton plus = find(strip.getParent().getComponent(3), AbstractButton.class, b -> true);
        onEdt(() -> { // released a few pixels away, so no click follows
            // Press at 2 and release at 8 inside the button.
            for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED, 2}, {MouseEvent.MOUSE_RELEASED, 8}})
                plus.dispatchEvent(new MouseEvent(plus, e[0], 0, 0, e[1], e[1], 1, false, MouseEvent.BUTTON1));
        });
        // A second passes before the wand is used, so any step repeated while pressed would show
        // in the result.
        Thread.sleep(1000);
        click(5, 5);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(WHITE, rgb(12, 5)); // strength 1
        // Strength 1 reaches the band one off white but not the one two off.
        assertEquals(0xFCFCFC, rgb(20, 5));
    }

    @Test
    public void theFirstWandClickAfterAnUndoSelects() {
        fresh(30, 30);
        fill(8, 8, 20, 20, 0);
        scissors(s -> s.wandSubTool, "Cut", 0);
        tool(PlTl.class);
        // A pencil dot at (2, 2) is drawn between the two wand uses.
        click(2, 2);
        ScsTl t = tool(ScsTl.class);
        click(8, 14);
        // The undo after the wand click must remove the pencil dot while Copy stays enabled.
        onEdt(hp.canvas::undo);
        assertEquals(WHITE, rgb(2, 2));
        assertTrue(button(t.controlPanel, "Copy").isEnabled());
        // The first wand click after the undo must make a selection.
        click(8, 14);
        assertTrue(t.selection.hasSelection());
        // a Selected Area that redo brings back is held by the tool, and Esc paints it in
        onEdt(() -> hp.canvas.setImage(hp.blankImage(30, 30)));
        drag(5, 5, 20, 20);
        tool(PlTl.class);
        // The pencil line is drawn inside the Selected Area.
        drag(8, 12, 16, 12);
        tool(ScsTl.class);
        while (hp.canvas.canUndo()) onEdt(hp.canvas::undo);
        while (hp.canvas.canRedo()) onEdt(hp.canvas::redo);
        // After undoing and redoing everything, Esc paints the area back with the pencil line at
        // (12, 12).
        key(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(0, rgb(12, 12));
    }

    @Test
    public void aCutAreaHandedToTransformLeavesItsHole() {
        fresh(30, 20);
        fill(10, 10, 14, 14, RED);
        scissors(t -> t.shapeSubTool, "Cut", 0);
        drag(10, 10, 14, 14);
        tool(TrnsTl.class);
        // With the cut handed to the transform tool, the hole stays white.
        assertArea(10, 10, 14, 14, WHITE);
        onEdt(hp::deselect);
        // Deselect paints the area back at its place.
        assertArea(10, 10, 14, 14, RED);
    }

    @Test
    public void aRefusedInvertLeavesTheAreaMovable() throws Exception {
        fresh(10, 8);
        scissors(t -> t.shapeSubTool, "Cut", 0);
        // Ctrl A selects the whole 10x8 image.
        EditMenuTest.shortcut("ctrl A");
        javax.swing.SwingUtilities.invokeLater(hp.invertSelectionButton::doClick);
        // Invert is refused with a message, answered OK.
        assertTrue(FileMenuTest.confirmDialog("OK").contains("all of the image is selected"));
        drag(1, 1, 3, 2);
        // The refused invert leaves the area movable: the drag shifts it by 2, 1.
        assertEquals(new Rectangle(2, 1, 10, 8), hp.canvas.selectionArea.getImageBounds());
    }

    @Test
    public void colourSelectTakesEveryPixelOfTheClickedColour() {
        fresh(30, 20);
        for (int[] p : new int[][] {{3, 3}, {15, 10}, {25, 17}}) image().setRGB(p[0], p[1], RED);
        // 0xFA0000 differs from red by 5 in one channel and is not taken.
        image().setRGB(10, 10, 0xFA0000);
        image().setRGB(12, 4, 0x0000FF);
        ScsTl t = scissors(s -> s.colourSubTool, "Cut", 0);
        assertTrue(t.colourSubTool.getExtraPanel().isVisible());
        click(3, 3);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(WHITE, rgb(3, 3));
        assertEquals(WHITE, rgb(15, 10));
        assertEquals(WHITE, rgb(25, 17));
        assertEquals(0xFA0000, rgb(10, 10));
        // Other colours stay.
        assertEquals(0x0000FF, rgb(12, 4));
    }

    @Test
    public void freehandSegmentsBackAndGrabArea() {
        fresh(40, 40);
        fill(0, 0, 39, 39, 0);
        ScsTl t = scissors(s -> s.shapeSubTool, "Cut", 4);
        // Three points from (5, 5) to (30, 5) make the first segment.
        drag(5, 5, 20, 5, 30, 5);
        drag(34, 36, 36, 36);
        // Back drops the stray segment near (35, 36).
        onEdt(button(t.controlPanel, "Back")::doClick);
        drag(30, 25, 5, 25);
        // The outline is still open, so there is no overlay yet.
        assertNull(t.selection.getOverlay());
        // Enter closes the freehand outline into a selection.
        key(KeyEvent.VK_ENTER, '\n', 0);
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        // The inside of the outline is cleared to white.
        assertArea(7, 7, 28, 23, WHITE);
        // Where the dropped segment went, the image stays black.
        assertEquals(0, rgb(35, 35));
        assertEquals(0, rgb(15, 30));
        assertEquals(0, rgb(3, 3));
    }

    @Test
    public void cutCopyAndPasteThroughTheTool() {
        fresh(20, 20);
        fill(5, 5, 9, 9, RED);
        ScsTl t = scissors(s -> s.shapeSubTool, "Cut", 0);
        drag(5, 5, 9, 9);
        BufferedImage[] got = new BufferedImage[2];
        // getCopyImage returns the 5x5 selection and leaves the image as it is.
        onEdt(() -> got[0] = t.getCopyImage());
        assertEquals(RED, got[0].getRGB(2, 2) & 0xFFFFFF);
        assertEquals(5, got[0].getWidth());
        onEdt(() -> got[1] = t.getCutImage());
        // getCutImage leaves a white hole.
        assertArea(5, 5, 9, 9, WHITE);
        assertEquals(RED, got[1].getRGB(4, 4) & 0xFFFFFF);
        // floatImage places the cut at (12, 12) as a Selected Area, and Esc paints it.
        onEdt(() -> t.floatImage(got[1], new Point(12, 12)));
        key(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
        assertArea(12, 12, 16, 16, RED);
        assertEquals(WHITE, rgb(11, 12));
    }

    @Test
    public void ghostBackDropsTheLastMarkersAndAnimationKeepsAlpha() {
        fresh(30, 10);
        GhostDashLnShapeGraphOvrl g = new GhostDashLnShapeGraphOvrl(hp.canvas, true);
        g.setShape(new Polygon());
        g.setMarkersEnabled(true, 8, (byte) 0);
        g.addVertex(0, 0);
        g.addVertex(20, 0);
        g.addVertex(20, 5);
        // Removing one vertex of three leaves two markers, the last at (20, 0).
        g.removeVertices(1);
        assertEquals(2, g.getMarkers().size());
        assertEquals(new Point2D.Double(20, 0), ((GhostPointMarkerGraphOvrl) g.getMarkers().get(1)).getPoint());
        g.setMarkersEnabled(false, 8, (byte) 0);
        g.setShape(new Line2D.Double(0, 2, 20, 2));
        g.setAnimationMode(2);
        // The overlay is marked for update after the shape and mode change, then painted on a
        // blank white image.
        g.needsUpdate();
        BufferedImage img = hp.blankImage(30, 10);
        g.paintOn(img, img.createGraphics());
        assertEquals(0x191919, img.getRGB(3, 2) & 0xFFFFFF); // black at alpha 230 over white
    }
}
