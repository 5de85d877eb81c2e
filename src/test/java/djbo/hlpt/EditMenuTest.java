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
        onEdt(() -> hp.getRootPane().getActionMap().get(KeyStroke.getKeyStroke(key)).actionPerformed(null));
    }

    @Test
    public void copyAndPasteKeepTheSelectionsTransparency() {
        HP hp = fresh(20, 20);
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 12; i++) img.setRGB(i % 4, i / 4, i % 2 == 0 ? 0xFF0000FF : 0x800000FF);
        onEdt(() -> hp.floatImage(img, new java.awt.Point(2, 2)));
        shortcut("ctrl C");
        shortcut("ESCAPE");
        shortcut("ctrl V");
        assertTrue(hp.canvas.selectionArea.isSelected());
        BufferedImage pasted = hp.canvas.selectionArea.getImage();
        for (int i = 0; i < 12; i++) assertEquals(img.getRGB(i % 4, i / 4), pasted.getRGB(i % 4, i / 4));
    }

    @Test
    public void cutWholeImageThenPasteBringsItBack() {
        HP hp = fresh(10, 8);
        image().setRGB(3, 4, 0x00FF00);
        shortcut("ctrl X");
        assertEquals(0xFFFFFF, rgb(3, 4));
        shortcut("ctrl V");
        shortcut("ESCAPE");
        assertFalse(hp.canvas.selectionArea.isSelected());
        assertEquals(0x00FF00, rgb(3, 4));
    }

    @Test
    public void selectAllThenExportTrimmedSelection() throws Exception {
        HP hp = fresh(12, 9);
        shortcut("ctrl A");
        assertEquals(new java.awt.Rectangle(0, 0, 12, 9), hp.canvas.selectionArea.getImageBounds());
        BufferedImage img = new BufferedImage(6, 5, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(2, 1, 0xFFFF0000);
        img.setRGB(3, 3, 0x80FF0000);
        onEdt(() -> hp.floatImage(img, new java.awt.Point(1, 1)));
        File f = new File(Files.createTempDirectory("hpx").toFile(), "sel.png");
        javax.swing.SwingUtilities.invokeLater(() -> hp.exportSelectionMenuItem.doClick());
        FileMenuTest.chooseFile(f);
        BufferedImage back = ImageIO.read(f);
        assertEquals(2, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(0xFFFF0000, back.getRGB(0, 0));
        assertEquals(0x80FF0000, back.getRGB(1, 2));
        assertEquals(0, back.getRGB(1, 0) >>> 24);
    }

    @Test
    public void disabledUndoKeepsNoSteps() {
        HP hp = fresh(10, 10);
        javax.swing.JMenu settings = hp.getJMenuBar().getMenu(3);
        javax.swing.JMenuItem disable = null;
        for (int i = 0; i < settings.getItemCount(); i++)
            if (settings.getItem(i) != null && settings.getItem(i).getText().startsWith("Disable undo")) disable = settings.getItem(i);
        onEdt(disable::doClick);
        tool(PlTl.class);
        click(5, 5);
        assertFalse(hp.canvas.canUndo());
        assertTrue(PFileManager.getBoolean("undo_disabled", false));
        onEdt(disable::doClick);
        click(6, 6);
        assertTrue(hp.canvas.canUndo());
    }
}
