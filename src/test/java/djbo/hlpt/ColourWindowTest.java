/*
 * Drives the colour and paint window and the gradient dialog. It opens them through their buttons
 * and menu items, finds controls by tool tip, label text or class name, and checks the selected
 * paint and the pixels it leaves. Helpers build the inputs: a four-colour 2 x 2 tile, a
 * one-flavour Transferable for drops and pastes, and an all-black image for the gradient checks.
 * The texture checks rely on the tile repeating every 2 pixels, so an image pixel's tile colour
 * follows from its x and y modulo 2.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.Test;

/** The Colours and Paints window (colour, transparency, texture) and the gradient dialog. */
public class ColourWindowTest {

    /** Opens the window with the left panel's colour button. */
    static PrScColChser openWindow(HP hp) {
        // Clicking the left panel's button both opens the window and ticks the matching menu item,
        // which the next line checks.
        onEdt(find(hp, JButton.class, b -> "Colours and Paints".equals(b.getToolTipText()))::doClick);
        assertTrue(hp.colourMenuItem.isSelected());
        // The window is read from the field after the click, not taken from the button.
        return hp.colourChooser;
    }

    /** A 2 x 2 image: red, green / blue, yellow. */
    static BufferedImage tile() {
        // Each of the four opaque pixels has its own colour, so a texture's orientation and offset
        // can be read from a single pixel.
        BufferedImage t = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        t.setRGB(0, 0, 0xFF0000);
        t.setRGB(1, 0, 0x00FF00);
        t.setRGB(0, 1, 0x0000FF);
        t.setRGB(1, 1, 0xFFFF00);
        return t;
    }

    static Transferable holding(DataFlavor flavor, Object data) {
        // getTransferData returns the same data for any flavour it is asked for, while the flavour
        // list and isDataFlavorSupported admit only the one given.
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {flavor};
            }

            public boolean isDataFlavorSupported(DataFlavor d) {
                return d.equals(flavor);
            }

            public Object getTransferData(DataFlavor d) {
                return data;
            }
        };
    }

    @Test
    public void colourWithTransparencyPaintsAndGrabbedColourShows() {
        HP hp = fresh(20, 10);
        PrScColChser w = openWindow(hp);
        NPntColChser colours = find(w, NPntColChser.class, c -> true);
        // The label text keeps its two trailing spaces and must match exactly; the spinner taken
        // is the one that shares the label's parent.
        JSpinner opacity = find(find(w, JLabel.class, l -> "Opacity  ".equals(l.getText())).getParent(), JSpinner.class, s -> true);
        onEdt(() -> {
            colours.setColor(Color.red);
            // Both values are set in one event-thread task; 128 out of 255 makes the paint about
            // half opaque.
            opacity.setValue(128.0);
        });
        // Color.equals includes alpha, so this checks that the opacity reached the selected paint.
        assertEquals(new Color(255, 0, 0, 128), hp.canvas.getSelectedPaint());
        tool(PlTl.class);
        click(3, 3);
        // Half-opaque red over white gives green = 255 × (255 − 128) / 255 = 127 while red stays
        // 255, and the check allows 2 either way for rounding.
        Color c = new Color(rgb(3, 3));
        assertEquals(255, c.getRed());
        assertEquals(127, c.getGreen(), 2);
        // the Colour grabber's pick shows in the window, keeping the transparency
        image().setRGB(8, 8, 0x0000FF);
        tool(PipTl.class);
        click(8, 8);
        // Only the low 24 bits are compared, since the chooser's colour may carry a different
        // alpha.
        assertEquals(Color.blue.getRGB() & 0xFFFFFF, colours.getColor().getRGB() & 0xFFFFFF);
        // The grabbed blue takes the earlier alpha of 128 rather than the pixel's full opacity.
        assertEquals(new Color(0, 0, 255, 128), hp.canvas.getSelectedPaint());
        // the colour button closes it again
        onEdt(find(hp, JButton.class, b -> "Colours and Paints".equals(b.getToolTipText()))::doClick);
        // Closing clears the window field and disposes of the window, after which isDisplayable is
        // false.
        assertNull(hp.colourChooser);
        assertFalse(w.isDisplayable());
        assertFalse(hp.colourMenuItem.isSelected());
    }

    @Test
    public void droppedTextureFilePaintsRotatesSavesAndOutlivesARestart() throws Exception {
        HP hp = fresh(10, 10);
        // The file sits in HP.tempDir and is rewritten by the save later in this test.
        File f = new File(HP.tempDir, "tile.png");
        ImageIO.write(tile(), "png", f);
        PrScColChser w = openWindow(hp);
        // Index 1 is the tab after the one titled Colour; the tab pane is picked by that first
        // title.
        onEdt(() -> find(w, JTabbedPane.class, t -> "Colour".equals(t.getTitleAt(0))).setSelectedIndex(1));
        // The preview is found by the end of its class name, and its drop target supplies the
        // context for the synthetic drop.
        Component preview = find(w, Component.class, c -> c.getClass().getName().endsWith("TPntPnl"));
        // The event offers a file list holding the tile file and goes straight to hp.drop, with no
        // real drag involved.
        onEdt(() -> hp.drop(new DropTargetDropEvent(preview.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return holding(DataFlavor.javaFileListFlavor, Collections.singletonList(f));
            }
        }));
        tool(PlTl.class);
        // Image x 2 and x 3 on row 2 fall on tile (0, 0), red, and tile (1, 0), green, since 2 mod
        // 2 = 0 and 3 mod 2 = 1.
        drag(2, 2, 3, 2);
        assertEquals(0xFF0000, rgb(2, 2));
        assertEquals(0x00FF00, rgb(3, 2));
        // rotated right and saved back to its file; the next start paints with it
        onEdt(() -> {
            ((AbstractButton) find(w, JButton.class, b -> "Rotate right".equals(b.getToolTipText()))).doClick();
            button(w, "Save").doClick();
        });
        // Rotating right moves the tile's bottom-left blue to its top-left corner, and Save writes
        // that back to the file.
        assertEquals(0x0000FF, ImageIO.read(f).getRGB(0, 0) & 0xFFFFFF);
        // The paint goes through the property file and back, as it would across a restart, and
        // returns with the rotated tile.
        PFileManager.putPaint("paint", hp.canvas.precalcedPaint);
        PFileManager.saveProperties();
        PFileManager.loadProperties();
        PrecalcedPnt next = PFileManager.getPaint("paint", Color.black, true, 0, hp);
        assertEquals(0x0000FF, ((TexturePaint) next.paint).getImage().getRGB(0, 0) & 0xFFFFFF);
        // an unreadable texture file gives the built-in texture, not an error
        f.delete();
        // Once the file is deleted, loadTexture gives null for its path.
        assertNull(PFactory.loadTexture(f.getPath(), 0, hp));
        assertNotNull(PFileManager.getPaint("paint", Color.black, true, 0, hp).getTexturePaint());
        // The menu item closes the window again.
        onEdt(hp.colourMenuItem::doClick);
    }

    @Test
    public void pastedImageAndSelectionBecomeTheTexture() {
        HP hp = fresh(10, 10);
        PrScColChser w = openWindow(hp);
        // The clipboard is set on the event thread with a Transferable that offers only
        // imageFlavor.
        onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(holding(DataFlavor.imageFlavor, tile()), null));
        onEdt(() -> button(w, "Paste").doClick());
        assertTrue(hp.canvas.getSelectedPaint() instanceof TexturePaint);
        tool(PlTl.class);
        click(1, 1);
        // Pixel (1, 1) maps to tile (1, 1), the yellow one.
        assertEquals(0xFFFF00, rgb(1, 1));
        // a Selected Area enables Use Selection, which makes it the texture
        AbstractButton use = button(w, "Use Selection");
        // Use Selection stays disabled while there is no Selected Area.
        assertFalse(use.isEnabled());
        image().setRGB(5, 5, 0x123456);
        tool(ScsTl.class);
        // The scissors drag from (5, 5) to (7, 7) makes an area whose top-left pixel is the
        // 0x123456 set just before.
        drag(5, 5, 7, 7);
        assertTrue(use.isEnabled());
        onEdt(use::doClick);
        onEdt(hp::deselect);
        tool(PlTl.class);
        click(0, 0);
        // After deselecting, the area's first pixel paints at (0, 0), so the new texture starts
        // from the area's top-left corner.
        assertEquals(0x123456, rgb(0, 0));
        // An empty text selection replaces the tile on the system clipboard, which later tests
        // share.
        onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null));
        onEdt(hp.colourMenuItem::doClick);
        assertNull(hp.colourChooser);
    }

    /** Opens the gradient dialog from the Tools menu. */
    static TrDialog gradients(HP hp) {
        onEdt(() -> {
            // Every menu in the bar is searched, and any item whose text starts with Change
            // colours is clicked; menus that lack it give null.
            for (int i = 0; i < hp.getJMenuBar().getMenuCount(); i++) {
                JMenuItem m = find(hp.getJMenuBar().getMenu(i).getPopupMenu(), JMenuItem.class, k -> k.getText().startsWith("Change colours"));
                if (m != null) m.doClick();
            }
        });
        // The dialog is then found among all windows as the first displayable TrDialog, or null if
        // there is none.
        for (Window win : Window.getWindows()) if (win instanceof TrDialog && win.isDisplayable()) return (TrDialog) win;
        return null;
    }

    /** Ticks or unticks the Alpha channel (the first tick box). */
    static void alpha(TrDialog d, boolean on) {
        // The first JCheckBox found in the dialog is taken to be the Alpha box.
        JCheckBox box = find(d, JCheckBox.class, b -> true);
        onEdt(() -> box.setSelected(on));
    }

    static void blackImage(HP hp) {
        // A new TYPE_INT_RGB image starts with every pixel at 0, so the whole 40 x 30 image is
        // opaque black.
        onEdt(() -> hp.canvas.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)));
    }

    @Test
    public void gradientChangesTransparencyCancelRestoresFinishUndoes() {
        HP hp = fresh(40, 30);
        blackImage(hp);
        TrDialog d = gradients(hp);
        // Ticking the box shows the gradient on the image at once, before Finish, and the checks
        // that follow rely on that.
        alpha(d, true);
        // the linear pattern runs from opaque at the centre to clear at the bottom right corner,
        // where the white paper shows through
        assertEquals(0, rgb(5, 5));
        // Only the blue byte is tested: a value above 200 means the corner shows near-white paper
        // rather than black.
        assertTrue((rgb(39, 29) & 0xFF) > 200);
        onEdt(() -> button(d, "Cancel").doClick());
        // Cancel puts the image back to black, and the main window ends up enabled again.
        assertEquals(0, rgb(39, 29));
        assertFalse(d.isDisplayable());
        assertTrue(hp.isEnabled());
        TrDialog d2 = gradients(hp);
        alpha(d2, true);
        onEdt(() -> button(d2, "Finish").doClick());
        // Finish keeps the pattern as one undo step, which the undo below removes.
        assertTrue((rgb(39, 29) & 0xFF) > 200);
        onEdt(hp.canvas::undo);
        assertEquals(0, rgb(39, 29));
    }

    @Test
    public void gradientOnTheSelectedAreaMakesItTranslucentAndKeepsItFloating() {
        HP hp = fresh(40, 30);
        blackImage(hp);
        tool(ScsTl.class);
        drag(5, 5, 35, 25);
        TrDialog d = gradients(hp);
        // With an area selected, the dialog works on that area and says so in its title.
        assertTrue(d.getTitle().contains("Selected Area"));
        alpha(d, true);
        onEdt(() -> button(d, "Finish").doClick());
        // The area stays selected after Finish, so its own image holds the translucency.
        assertTrue(hp.canvas.selectionArea.isSelected());
        BufferedImage s = hp.canvas.selectionArea.getImage();
        // Alpha is the top byte, read with >>> 24: the area's top-left stays at 255 while its
        // bottom-right drops below 100.
        assertEquals(255, s.getRGB(0, 0) >>> 24);
        assertTrue(s.getRGB(s.getWidth() - 1, s.getHeight() - 1) >>> 24 < 100);
        onEdt(hp::deselect);
    }

    @Test
    public void resetPutsThePatternBackAtOnce() {
        HP hp = fresh(40, 30);
        blackImage(hp);
        TrDialog d = gradients(hp);
        alpha(d, true);
        int before = rgb(39, 29);
        // the end point dragged up to the left of the centre turns the pattern round
        Component p = find(d, Component.class, c -> c.getClass().getName().endsWith("_TransPanel"));
        onEdt(() -> {
            // The panel is painted once into a throwaway image before the click is sent.
            p.paint(new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            // The press and the release land 60 pixels left of and 40 pixels above the panel's
            // centre.
            int x = p.getWidth() / 2 - 60, y = p.getHeight() / 2 - 40;
            p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        onEdt(() -> {
        });
        // With the pattern turned round, the bottom-right corner is opaque black again.
        assertEquals(0, rgb(39, 29));
        onEdt(() -> button(d, "Reset").doClick());
        alpha(d, true);
        // After Reset the corner must match before, the value read when Alpha was first ticked.
        assertEquals(before, rgb(39, 29));
        onEdt(() -> button(d, "Cancel").doClick());
    }
}
