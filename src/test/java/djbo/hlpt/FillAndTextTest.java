/*
 * Tests the paint can and the text tool end to end: each test opens a fresh image, picks tools and
 * sends pointer and key events through the TestHP helpers, then reads pixels back. Pixels are
 * compared as 24-bit RGB, so 0 is black and WHITE is the blank paper. The checks cover where a
 * fill or text lands, how a Selected Area confines it, and what one undo restores. The helpers at
 * the end lay a white overlay as the Selected Area, type a string key by key, and count dark
 * pixels.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JSlider;

import org.junit.Test;

/** The paint can and the text tool, through HP and ImCanv. */
public class FillAndTextTest {

    static final int WHITE = 0xFFFFFF, RED = 0xFF0000;

    @Test
    public void paintCanFillsTheClickedRegionOnlyAndUndoes() {
        HP hp = fresh(20, 10);
        tool(PlTl.class);
        // A vertical pencil line at x = 10 splits the image into a left part (x 0..9) and a right
        // part (x 11..19), so a fill clicked at (3, 3) must stop at the line.
        drag(10, 0, 10, 9);
        // Red is set only after the line is drawn, so the line stays black (0) and only the fill
        // shows red.
        onEdt(() -> hp.canvas.setPaint(Color.red, null));
        tool(PntCnTl.class);
        click(3, 3);
        assertEquals(RED, rgb(0, 0));
        assertEquals(RED, rgb(9, 9));
        assertEquals(0, rgb(10, 5));
        assertEquals(WHITE, rgb(11, 5));
        // A single undo must return every filled pixel to white.
        onEdt(hp.canvas::undo);
        assertEquals(WHITE, rgb(3, 3));
        // with a Selected Area, only its pixels are filled
        selectWhite(hp, 12, 2, 4, 4);
        // The Selected Area covers x 12..15 and y 2..5, inside the right part, and the click at
        // (13, 3) falls within it.
        click(13, 3);
        // The pixels are read after deselecting, which puts the Selected Area's content onto the
        // image.
        onEdt(hp::deselect);
        assertEquals(RED, rgb(12, 2));
        assertEquals(RED, rgb(15, 5));
        // One pixel to the right (x 16) or below (y 6) lies in the same open region but outside
        // the Selected Area, so it stays white.
        assertEquals(WHITE, rgb(16, 5));
        assertEquals(WHITE, rgb(12, 6));
    }

    @Test
    public void aNewImageGetsNoRefillOfTheOldOne() {
        HP hp = fresh(20, 10);
        tool(PlTl.class);
        drag(10, 0, 10, 9);
        tool(PntCnTl.class);
        click(3, 3);
        // The fill was made on the old image; a later paint change on the new blank image must not
        // refill it, at the old click point or on the old line.
        onEdt(() -> hp.canvas.setImage(hp.blankImage(20, 10)));
        onEdt(() -> hp.canvas.setPaint(Color.red, null));
        assertEquals(WHITE, rgb(3, 3));
        assertEquals(WHITE, rgb(10, 5));
    }

    @Test
    public void savedFillStrengthIsUsedAndLoweringItRefills() {
        HP hp = fresh(12, 4);
        // The image gets a light grey column at x = 4 and a darker one at x = 8, on white.
        for (int y = 0; y < 4; y++) {
            image().setRGB(4, y, 0xC8C8C8);
            image().setRGB(8, y, 0x646464);
        }
        // The strength is stored before the paint can is chosen, and the tool is expected to take
        // it up.
        PFileManager.putInt("paint_can_colour_bleed", 127);
        onEdt(() -> hp.canvas.setPaint(Color.red, null));
        PntCnTl can = tool(PntCnTl.class);
        click(0, 0);
        // At strength 127 the fill from (0, 0) spreads over the light column but stops at the
        // darker one, so x 10 beyond it stays white.
        assertEquals(RED, rgb(4, 1));
        assertEquals(0x646464, rgb(8, 1));
        assertEquals(WHITE, rgb(10, 1));
        // Repaint fill redoes the fill at once; the grey it no longer reaches is put back
        onEdt(() -> find(can.controlPanel, JSlider.class, s -> true).setValue(0));
        assertEquals(0xC8C8C8, rgb(4, 1));
        // White at x 2 is still reached at strength 0, so it stays red.
        assertEquals(RED, rgb(2, 1));
    }

    @Test
    public void typedTextMovesByDragAndIsPaintedOnToolChange() {
        HP hp = fresh(120, 60);
        // A fixed logical font and size keep the dark-pixel counts below independent of any saved
        // font.
        PFileManager.putString("text_tool_font_name", "SansSerif");
        PFileManager.putString("text_tool_font_size", "20");
        tool(TxtTl.class);
        click(10, 10);
        type("HH");
        // Typed text is held apart from the image until it is finished, so nothing is dark yet.
        assertEquals(0, dark(0, 0, 119, 59));
        // Dragging from a point on the text moves it by 50 right and 20 down.
        drag(14, 18, 64, 38);
        // Changing tool finishes the text and paints it onto the image.
        tool(PlTl.class);
        assertTrue(dark(60, 30, 119, 59) > 20);
        // Equal counts mean every dark pixel lies in the lower-right area, so nothing was left at
        // the text's first place.
        assertEquals(dark(0, 0, 119, 59), dark(60, 30, 119, 59));
        onEdt(hp.canvas::undo);
        assertEquals(0, dark(0, 0, 119, 59));
        // into a Selected Area only, at its place on the canvas
        selectWhite(hp, 5, 5, 15, 30);
        tool(TxtTl.class);
        click(10, 10);
        type("HHH");
        onEdt(hp::deselect);
        // The text starts at the click (10, 10) and is cut at the Selected Area's edges (x 19, y
        // 34); equal counts mean nothing dark lies outside it.
        assertTrue(dark(10, 10, 19, 34) > 10);
        assertEquals(dark(10, 10, 19, 34), dark(0, 0, 119, 59));
    }

    @Test
    public void unfinishedTextOrCurveIsFinishedBeforeNewAsksAndTheNewImageStartsClean() throws Exception {
        PFileManager.putString("text_tool_font_name", "SansSerif");
        PFileManager.putString("text_tool_font_size", "20");
        // Runs once with unfinished text and once with an unfinished curve.
        for (boolean text : new boolean[] {true, false}) {
            HP hp = fresh(120, 60);
            if (text) {
                tool(TxtTl.class);
                click(10, 10);
                type("HH");
            } else {
                LnShpTl t = tool(LnShpTl.class);
                // Mode index 1 is the curve mode, as LinesTest uses it; two clicks with no Enter
                // leave the curve unfinished.
                onEdt(() -> t.modeBox.setSelectedIndex(1));
                click(5, 5);
                click(100, 50);
            }
            // New is clicked later on the EDT because its modal dialog would block; confirmDialog
            // answers it from this thread.
            javax.swing.SwingUtilities.invokeLater(hp.newButton::doClick);
            assertTrue(FileMenuTest.confirmDialog("No").isEmpty());
            // After No the old image stays, now with the unfinished text or curve painted on it.
            assertTrue(dark(0, 0, 119, 59) > 20);
            javax.swing.SwingUtilities.invokeLater(hp.newButton::doClick);
            FileMenuTest.confirmDialog("Yes");
            // Yes drops the old image, and the size dialog is answered with 120 by 60.
            FileMenuTest.confirmDialog("OK", "120", "60");
            assertEquals(0, dark(0, 0, 119, 59));
            // the next click starts afresh, with none of the old text or curve
            click(60, 30);
            if (text) type("H");
            else key(KeyEvent.VK_ENTER, '\n', 0);
            onEdt(hp::deselect);
            // Columns 0..55 hold where the old text or curve was; the new click at x 60 lies
            // outside them.
            assertEquals(0, dark(0, 0, 55, 59));
        }
    }

    /**
     * Builds a w x h opaque white ARGB image and sets it as the Selected Area's overlay at (x, y)
     * with opacity 1, so tools that keep to a selection act only there.
     */
    static void selectWhite(HP hp, int x, int y, int w, int h) {
        BufferedImage img = ImUtils.createArgbImage(w, h);
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) img.setRGB(i, j, 0xFFFFFFFF);
        onEdt(() -> hp.canvas.selectionArea.setOverlay(new ImGraphOvrl(img, x, y, 1f, hp.canvas)));
    }

    static void type(String s) {
        // Each character is sent with its extended key code and no modifiers.
        for (char c : s.toCharArray()) key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
    }

    /**
     * Counts pixels in the inclusive rectangle whose blue channel is below 128; black text and red
     * fills both have blue 0, so both count.
     */
    static int dark(int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if ((rgb(x, y) & 0xFF) < 128) n++;
        return n;
    }
}
