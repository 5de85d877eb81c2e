/*
 * Checks cut, copy, paste, select all, export, canvas size, background colour, the discard
 * question and the undo setting by firing the same actions a user reaches through shortcuts, menus
 * and buttons. Shortcuts run by looking the key up in the root pane's action map and calling the
 * action directly, so no key event is sent. Clicks that open a dialog or file chooser are queued
 * with invokeLater and answered from the test thread through FileMenuTest's confirmDialog and
 * chooseFile. Results are read as image pixels, floating-area bounds and the enabled state of
 * menus and buttons.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.KeyStroke;

import org.junit.Test;

/** Cut, copy, paste, select all, export selection, and the undo setting, through HP's shortcuts and menus. */
public class EditMenuTest {

    static void shortcut(String key) {
        // The action map is keyed by the KeyStroke parsed from the string; a key with no action
        // gives null here, and the call then throws a NullPointerException.
        onEdt(() -> hp.getRootPane().getActionMap().get(KeyStroke.getKeyStroke(key)).actionPerformed(null));
    }

    @Test
    public void copyAndPasteKeepTheSelectionsTransparency() {
        HP hp = fresh(20, 20);
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        // Even i is opaque blue and odd i is blue at alpha 0x80, for example i = 0 at (0, 0) and i
        // = 1 at (1, 0), alternating along each row.
        for (int i = 0; i < 12; i++) img.setRGB(i % 4, i / 4, i % 2 == 0 ? 0xFF0000FF : 0x800000FF);
        onEdt(() -> hp.floatImage(img, new java.awt.Point(2, 2)));
        shortcut("ctrl C");
        // Escape ends the floating area before the paste, so the paste has to come from the copied
        // data.
        shortcut("ESCAPE");
        shortcut("ctrl V");
        assertTrue(hp.canvas.selectionArea.isSelected());
        BufferedImage pasted = hp.canvas.selectionArea.getImage();
        // Every pixel must come back unchanged, alpha included.
        for (int i = 0; i < 12; i++) assertEquals(img.getRGB(i % 4, i / 4), pasted.getRGB(i % 4, i / 4));
    }

    @Test
    public void copyWithTheAreaToolAndNothingSelectedCopiesTheWholeImage() {
        HP hp = fresh(6, 4);
        image().setRGB(5, 3, 0x00FF00);
        tool(ScsTl.class);
        shortcut("ctrl C");
        shortcut("ctrl V");
        // With no area selected, the copy took the whole 6 x 4 image, and it is pasted at the
        // origin.
        assertEquals(new java.awt.Rectangle(0, 0, 6, 4), hp.canvas.selectionArea.getImageBounds());
        // The pixel is read with its alpha: 0xFF00FF00 is the green set at (5, 3), fully opaque.
        assertEquals(0xFF00FF00, hp.canvas.selectionArea.getImage().getRGB(5, 3));
    }

    @Test
    public void useSelectionAsMainImageTakesTheAreaWithOrWithoutTheImageBehind() {
        for (boolean behind : new boolean[] {false, true}) {
            HP hp = fresh(20, 10);
            // i runs over all 200 pixels of the 20 x 10 image, and (i % 20, i / 20) fills it with
            // green.
            for (int i = 0; i < 200; i++) image().setRGB(i % 20, i / 20, 0x00FF00);
            BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
            // Only the 2 x 3 block at x 0 to 1 of the 4 x 3 area is opaque red; columns 2 and 3
            // stay transparent.
            for (int i = 0; i < 6; i++) img.setRGB(i % 2, i / 2, 0xFFFF0000);
            onEdt(() -> hp.floatImage(img, new java.awt.Point(2, 2)));
            // The box is found by the start of its tool tip and decides whether the image behind
            // shows through the area's transparent pixels.
            onEdt(() -> find(hp, javax.swing.JCheckBox.class, c -> c.getToolTipText() != null && c.getToolTipText().startsWith("Let the image behind")).setSelected(behind));
            onEdt(hp.useSelectionButton::doClick);
            assertEquals(4, hp.canvas.getImageWidth());
            assertEquals(3, hp.canvas.getImageHeight());
            assertEquals(0xFF0000, rgb(1, 2));
            // (1, 2) is red from the area; (3, 2) is a transparent area pixel, showing the green
            // behind it when the box is ticked and white otherwise.
            assertEquals(behind ? 0x00FF00 : 0xFFFFFF, rgb(3, 2));
        }
    }

    @Test
    public void useSelectionAsMainImageKeepsUnfinishedTextWhereItIsInTheArea() {
        HP hp = fresh(120, 60);
        PFileManager.putString("text_tool_font_name", "SansSerif");
        PFileManager.putString("text_tool_font_size", "20");
        FillAndTextTest.selectWhite(hp, 40, 20, 60, 40);
        tool(TxtTl.class);
        click(50, 25);
        FillAndTextTest.type("HH");
        onEdt(hp.useSelectionButton::doClick);
        assertEquals(60, hp.canvas.getImageWidth());
        // The counted box starts at (10, 5), the click point (50, 25) taken relative to the (40,
        // 20) passed to selectWhite; more than 20 dark pixels show the text was kept.
        assertTrue(FillAndTextTest.dark(10, 5, 59, 39) > 20);
        // Equal counts over that box and over the whole new image mean no text moved outside it.
        assertEquals(FillAndTextTest.dark(10, 5, 59, 39), FillAndTextTest.dark(0, 0, 59, 39));
    }

    @Test
    public void pastedTextGoesToTheTextTool() {
        HP hp = fresh(60, 30);
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("Hi"), null);
        // With text on the clipboard, the paste shortcut selects the text tool instead of floating
        // an image.
        shortcut("ctrl V");
        assertTrue(hp.currentTool instanceof TxtTl);
        // Pixels are counted after switching to the pencil; more than 10 black pixels show the
        // text Hi is on the image.
        tool(PlTl.class);
        int dark = 0;
        for (int y = 0; y < 30; y++) for (int x = 0; x < 60; x++) if (rgb(x, y) == 0) dark++;
        assertTrue(dark > 10);
    }

    @Test
    public void droppedImageFileFloatsWhereItIsDropped() throws Exception {
        HP hp = fresh(30, 20);
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        img.setRGB(2, 1, 0xFF00FF);
        File f = new File(Files.createTempDirectory("hpd").toFile(), "d.png");
        ImageIO.write(img, "png", f);
        // at is the canvas centre in component coordinates, and pixel is the image point under it,
        // where the area's top-left corner should land.
        java.awt.Point at = new java.awt.Point(hp.canvas.getWidth() / 2, hp.canvas.getHeight() / 2), pixel = hp.canvas.toImagePoint(at.x, at.y);
        java.awt.dnd.DropTarget target = hp.canvas.getDropTarget();
        onEdt(() -> hp.drop(new java.awt.dnd.DropTargetDropEvent(target.getDropTargetContext(), at, 1, 1) {
            public void acceptDrop(int action) {}
            public void dropComplete(boolean ok) {}
            public java.awt.datatransfer.Transferable getTransferable() {
                return new java.awt.datatransfer.Transferable() {
                    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() { return new java.awt.datatransfer.DataFlavor[] {java.awt.datatransfer.DataFlavor.javaFileListFlavor}; }
                    public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor d) { return true; }
                    public Object getTransferData(java.awt.datatransfer.DataFlavor d) { return java.util.List.of(f); }
                };
            }
        }));
        // The bounds are those of the 3 x 2 image with its top-left corner at that pixel.
        assertEquals(new java.awt.Rectangle(pixel.x, pixel.y, 3, 2), hp.canvas.selectionArea.getImageBounds());
        shortcut("ESCAPE");
        // After Escape, the image's magenta pixel at (2, 1) sits at pixel + (2, 1).
        assertEquals(0xFF00FF, rgb(pixel.x + 2, pixel.y + 1));
    }

    @Test
    public void cutWholeImageThenPasteBringsItBack() {
        HP hp = fresh(10, 8);
        image().setRGB(3, 4, 0x00FF00);
        shortcut("ctrl X");
        // Cutting with nothing selected clears the whole image to white.
        assertEquals(0xFFFFFF, rgb(3, 4));
        shortcut("ctrl V");
        shortcut("ESCAPE");
        assertFalse(hp.canvas.selectionArea.isSelected());
        // The paste restores the whole image, and Escape puts it down, leaving no selection.
        assertEquals(0x00FF00, rgb(3, 4));
    }

    @Test
    public void selectAllThenExportTrimmedSelection() throws Exception {
        HP hp = fresh(12, 9);
        shortcut("ctrl A");
        // Select all makes an area of the full 12 x 9 image.
        assertEquals(new java.awt.Rectangle(0, 0, 12, 9), hp.canvas.selectionArea.getImageBounds());
        BufferedImage img = new BufferedImage(6, 5, BufferedImage.TYPE_INT_ARGB);
        // Only two pixels are not transparent: opaque red at (2, 1) and half-transparent red at
        // (3, 3).
        img.setRGB(2, 1, 0xFFFF0000);
        img.setRGB(3, 3, 0x80FF0000);
        onEdt(() -> hp.floatImage(img, new java.awt.Point(1, 1)));
        File f = new File(Files.createTempDirectory("hpx").toFile(), "sel.png");
        // The click is queued so that chooseFile, on this thread, can answer the file chooser it
        // opens.
        javax.swing.SwingUtilities.invokeLater(() -> hp.exportSelectionMenuItem.doClick());
        FileMenuTest.chooseFile(f);
        BufferedImage back = ImageIO.read(f);
        // The export keeps only the box around the non-transparent pixels, x 2 to 3 and y 1 to 3,
        // so 2 wide and 3 high, with (2, 1) moving to (0, 0) and (3, 3) to (1, 2).
        assertEquals(2, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(0xFFFF0000, back.getRGB(0, 0));
        assertEquals(0x80FF0000, back.getRGB(1, 2));
        // (1, 0) of the trimmed image is (3, 1) of the float, which is transparent.
        assertEquals(0, back.getRGB(1, 0) >>> 24);
    }

    @Test
    public void gifExportKeepsTransparencyAndRefusesTooManyColoursAsSaveDoes() throws Exception {
        HP hp = fresh(20, 20);
        File dir = Files.createTempDirectory("hpg").toFile();
        BufferedImage few = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        // The three pixels are opaque red, transparent and opaque blue, and the GIF must keep the
        // middle one clear.
        few.setRGB(0, 0, 0xFFFF0000);
        few.setRGB(2, 0, 0xFF0000FF);
        onEdt(() -> hp.floatImage(few, new java.awt.Point(0, 0)));
        javax.swing.SwingUtilities.invokeLater(() -> hp.exportSelectionMenuItem.doClick());
        FileMenuTest.chooseFile(new File(dir, "few.gif"));
        BufferedImage back = ImageIO.read(new File(dir, "few.gif"));
        assertEquals(0xFFFF0000, back.getRGB(0, 0));
        assertEquals(0, back.getRGB(1, 0) >>> 24);
        BufferedImage many = new BufferedImage(300, 1, BufferedImage.TYPE_INT_ARGB);
        // x * 0x010203 differs for each x from 0 to 299, so the row holds 300 colours, more than
        // the 256 a GIF palette can hold.
        for (int x = 0; x < 300; x++) many.setRGB(x, 0, 0xFF000000 | x * 0x010203);
        onEdt(() -> hp.floatImage(many, new java.awt.Point(0, 0)));
        javax.swing.SwingUtilities.invokeLater(() -> hp.exportSelectionMenuItem.doClick());
        FileMenuTest.chooseFile(new File(dir, "many.gif"));
        assertTrue(FileMenuTest.confirmDialog("OK").contains("256 colours"));
        // The refused export writes no file.
        assertFalse(new File(dir, "many.gif").exists());
    }

    /**
     * The menu is picked by index and the item by text prefix; JMenu.getItem gives null for
     * separators, which are skipped.
     */
    static javax.swing.JMenuItem menuItem(int menu, String text) {
        javax.swing.JMenu m = hp.getJMenuBar().getMenu(menu);
        for (int i = 0; i < m.getItemCount(); i++)
            if (m.getItem(i) != null && m.getItem(i).getText().startsWith(text)) return m.getItem(i);
        return null;
    }

    @Test
    public void canvasSizeBackgroundColourAndTheDiscardQuestion() throws Exception {
        HP hp = fresh(10, 6);
        image().setRGB(1, 1, 0x123456);
        javax.swing.SwingUtilities.invokeLater(menuItem(2, "Set canvas size")::doClick);
        // The size dialog's two fields are filled in order with 15 and 4.
        FileMenuTest.confirmDialog("OK", "15", "4");
        assertEquals(15, hp.canvas.getImageWidth());
        assertEquals(4, hp.canvas.getImageHeight());
        // Resizing keeps the old pixel at (1, 1) and fills the new columns with white.
        assertEquals(0x123456, rgb(1, 1));
        assertEquals(0xFFFFFF, rgb(14, 3));
        java.awt.Color before = hp.paperColour;
        javax.swing.SwingUtilities.invokeLater(menuItem(3, "Set background colour")::doClick);
        // Waits up to 100 × 50 ms for the colour chooser to show in a dialog.
        for (int i = 0; i < 100 && find(FileMenuTest.openDialog(), javax.swing.JColorChooser.class, k -> true) == null; i++) Thread.sleep(50);
        onEdt(() -> find(FileMenuTest.openDialog(), javax.swing.JColorChooser.class, k -> true).setColor(0x00FF00));
        FileMenuTest.confirmDialog("OK");
        // changes are not saved: New asks first, and No keeps the image
        javax.swing.SwingUtilities.invokeLater(hp.newButton::doClick);
        assertTrue(FileMenuTest.confirmDialog("No").isEmpty());
        assertEquals(15, hp.canvas.getImageWidth());
        // modified is cleared directly so that the next New asks no question.
        hp.canvas.modified = false;
        // a Selected Area only made, not moved, is no change
        tool(ScsTl.class);
        drag(1, 1, 5, 3);
        javax.swing.SwingUtilities.invokeLater(hp.newButton::doClick);
        // New then goes straight to its size dialog, and the 3 x 3 image takes the green
        // background set above.
        FileMenuTest.confirmDialog("OK", "3", "3");
        assertEquals(0x00FF00, rgb(1, 1));
        // paperColour is put back so it does not carry into later tests.
        hp.paperColour = before;
    }

    @Test
    public void controlsTakeTheShortcutsButFieldsKeepTheirTextKeys() {
        HP hp = fresh(4, 4);
        javax.swing.JTextField field = new javax.swing.JTextField(), plain = new javax.swing.JTextField();
        // field is handled as a text field or editable combo box, while plain only gets the
        // actions bound.
        hp.attachKeyHandler("EditableJComboBoxOrTextField", field);
        hp.bindActions(plain, null);
        for (String key : new String[] {"ctrl A", "ctrl C", "ctrl V", "ctrl X", "ctrl Z"}) {
            KeyStroke k = KeyStroke.getKeyStroke(key);
            javax.swing.Action shortcut = hp.getRootPane().getActionMap().get(k);
            // The plain control's input map sends every shortcut to the root pane's own action.
            assertSame(key, shortcut, plain.getActionMap().get(plain.getInputMap().get(k)));
            // In the text field only ctrl Z reaches the root's action; the other keys keep the
            // field's own text bindings.
            assertEquals(key, key.equals("ctrl Z"), shortcut == field.getActionMap().get(field.getInputMap().get(k)));
        }
    }

    @Test
    public void disabledUndoKeepsNoStepsAndUndoesNothingEvenMidSession() {
        HP hp = fresh(10, 10);
        // The same item is clicked once to turn undo off and once more to turn it back on.
        javax.swing.JMenuItem disable = menuItem(3, "Disable undo");
        tool(PlTl.class);
        click(2, 2);
        onEdt(disable::doClick);
        // Turning undo off disables the undo button at once, even though a step was made before.
        assertFalse(hp.undoButton.isEnabled());
        click(5, 5);
        shortcut("ctrl Z");
        // Both dots stay after ctrl Z, including the one drawn before undo was disabled.
        assertEquals(0, rgb(2, 2));
        assertEquals(0, rgb(5, 5));
        // The setting is stored under undo_disabled.
        assertTrue(PFileManager.getBoolean("undo_disabled", false));
        onEdt(disable::doClick);
        // Turning undo back on keeps no earlier steps, so Undo stays disabled until the next
        // stroke.
        assertFalse(menuItem(1, "Undo").isEnabled());
        click(6, 6);
        assertTrue(menuItem(1, "Undo").isEnabled());
        // undo goes back only through the steps made since: what was drawn while it was off stays
        shortcut("ctrl Z");
        // The second ctrl Z has no step left to undo.
        shortcut("ctrl Z");
        assertEquals(0xFFFFFF, rgb(6, 6));
        assertEquals(0, rgb(5, 5));
        assertEquals(0, rgb(2, 2));
        assertFalse(menuItem(1, "Undo").isEnabled());
        assertTrue(menuItem(1, "Redo").isEnabled());
        // an area cut and moved before the setting changes stays cut after undo
        SelectionTest.scissors(t -> t.shapeSubTool, "Cut", 0);
        // The area from (1, 1) to (3, 3) is cut, and the next drag moves it from (2, 2) through
        // (5, 2) to (7, 2).
        drag(1, 1, 3, 3);
        drag(2, 2, 5, 2, 7, 2);
        onEdt(disable::doClick);
        // Undo is switched off and back on while the area is still floating.
        onEdt(disable::doClick);
        tool(PlTl.class);
        click(8, 8);
        shortcut("ctrl Z");
        // Undoing the pencil dot leaves the area floating and its old place at (2, 2) white.
        assertTrue(hp.canvas.selectionArea.isFloating());
        assertEquals(0xFFFFFF, rgb(2, 2));
    }
}
