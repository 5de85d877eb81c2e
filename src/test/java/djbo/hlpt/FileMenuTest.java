/*
 * Tests saving and reloading every format in HP.saveExtensions, the errors for formats that can't
 * hold an image, clipboard transfer, printing and the file dialogs. Steps that open a dialog are
 * queued on the event thread with invokeLater, while the test thread polls the open windows
 * through confirmDialog or chooseFile, which find the dialog, fill it in and press its button. The
 * printing test installs a print service that writes PostScript to memory, then decodes the image
 * data from that text and counts pixels of the fill colour. EditMenuTest and ColourWindowTest
 * reuse several of these helpers.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JButton;
import javax.swing.KeyStroke;

import org.junit.Test;

/** Saving and opening in every format, refused saves, printing and the clipboard, through HP. */
public class FileMenuTest {

    /** w x h pixels of the given colours, repeating; alpha is kept. */
    static BufferedImage image(int type, int... colours) {
        // The size is fixed at 7 x 5 = 35 pixels, and pixel i, at (i % 7, i / 7), gets colour i %
        // n of the n colours given.
        BufferedImage img = new BufferedImage(7, 5, type);
        for (int i = 0; i < 35; i++) img.setRGB(i % 7, i / 7, colours[i % colours.length]);
        return img;
    }

    @Test
    public void everyFormatOpensAgainWithItsPixels() throws Exception {
        HP hp = fresh(4, 4);
        File dir = Files.createTempDirectory("hpf").toFile();
        BufferedImage colour = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        // Red grows by 30 per column and green by 40 per row over a constant blue of 100, so (6,
        // 4) is 0xB4A064.
        for (int i = 0; i < 35; i++) colour.setRGB(i % 7, i / 7, (i % 7) * 30 << 16 | (i / 7) * 40 << 8 | 100);
        for (String ext : HP.saveExtensions) {
            // WBMP gets only black and white, and PGM only greys, since those formats refuse other
            // images, as the next test shows.
            BufferedImage img = ext.equals("wbmp") ? image(BufferedImage.TYPE_INT_RGB, 0, 0xFFFFFF, 0xFFFFFF)
                    : ext.equals("pgm") ? image(BufferedImage.TYPE_INT_RGB, 0x101010, 0x808080, 0xF0F0F0) : colour;
            File f = new File(dir, "t." + ext);
            HP.writeImage(img, f, 1f, hp);
            Image back = hp.loadImage(f, false, false);
            // The loaded image is put on the canvas as ARGB so that rgb can read it like any
            // other.
            onEdt(() -> hp.canvas.setImage(ImUtils.convertImageType(back, BufferedImage.TYPE_INT_ARGB)));
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 7; x++) {
                    int a = img.getRGB(x, y), b = rgb(x, y);
                    // JPEG is lossy, so each channel may differ by up to 40; every other format
                    // must match exactly.
                    int tolerance = ext.equals("jpg") ? 40 : 0;
                    // s = 0, 8 and 16 select the blue, green and red bytes; alpha is not compared.
                    for (int s = 0; s < 24; s += 8)
                        assertTrue(ext + " at " + x + "," + y, Math.abs((a >> s & 255) - (b >> s & 255)) <= tolerance);
                }
        }
    }

    @Test
    public void formatsRefuseWhatTheyCannotHold() throws Exception {
        HP hp = fresh(4, 4);
        File dir = Files.createTempDirectory("hpr").toFile();
        BufferedImage grey = image(BufferedImage.TYPE_INT_RGB, 0x808080);
        try {
            // A grey pixel makes WBMP throw NotBlackAndWhiteEx; reaching fail means no exception
            // was thrown.
            HP.writeImage(grey, new File(dir, "a.wbmp"), 1f, hp);
            fail("wbmp");
        } catch (NotBlackAndWhiteEx expected) {
        }
        try {
            HP.writeImage(image(BufferedImage.TYPE_INT_RGB, 0xFF0000), new File(dir, "a.pgm"), 1f, hp);
            fail("pgm");
        } catch (NotGrayscaleEx expected) {
        }
        // The same grey image saves as PGM without an exception.
        HP.writeImage(grey, new File(dir, "b.pgm"), 1f, hp);
    }

    @Test
    public void clipboardRoundTripKeepsTransparency() throws Exception {
        HP hp = fresh(4, 4);
        // Pixels cycle through half-transparent red, fully transparent black and opaque green.
        BufferedImage img = image(BufferedImage.TYPE_INT_ARGB, 0x80FF0000, 0x00000000, 0xFF00FF00);
        ImSel.exportToClipboard(img, hp);
        Image pasted = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        // The clipboard image is converted to ARGB before importFromClipboard, and every pixel,
        // including the fully transparent 0x00000000, must come back equal.
        BufferedImage back = ImSel.importFromClipboard(ImUtils.convertImageType(pasted, BufferedImage.TYPE_INT_ARGB), hp);
        for (int i = 0; i < 35; i++) assertEquals(img.getRGB(i % 7, i / 7), back.getRGB(i % 7, i / 7));
    }

    /** Printing to a PostScript stream: the page dialog and the print dialog are confirmed. */
    @Test
    public void printingRendersTheImageOnThePage() throws Exception {
        HP hp = fresh(30, 20);
        onEdt(() -> {
            java.awt.Graphics2D g = hp.canvas.getImageGraphics();
            g.setColor(new java.awt.Color(0x12, 0x34, 0x56));
            g.fillRect(0, 0, 30, 20);
        });
        ByteArrayOutputStream ps = new ByteArrayOutputStream();
        // The first factory for pageable output as application/postscript gives a service that
        // writes into ps.
        PrintService toStream = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(ps);
        // This lookup offers only that stream service, so the print dialog has nothing else to
        // choose.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService[] getPrintServices(DocFlavor f, AttributeSet a) { return new PrintService[] {toStream}; }
            public PrintService[] getPrintServices() { return new PrintService[] {toStream}; }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] f, AttributeSet a) { return new MultiDocPrintService[0]; }
            public PrintService getDefaultPrintService() { return toStream; }
        });
        javax.swing.SwingUtilities.invokeLater(() -> hp.getRootPane().getActionMap().get(KeyStroke.getKeyStroke("ctrl P")).actionPerformed(null));
        // The first dialog, the page setup, is answered with OK, and the print dialog with Print.
        confirmDialog("OK");
        confirmDialog("Print");
        // Waits up to 100 × 50 ms for the PostScript end marker %%EOF.
        for (int i = 0; i < 100 && !ps.toString().contains("%%EOF"); i++) Thread.sleep(50);
        // Each row of the image is an ASCII85 and run-length encoded line of the PostScript.
        int pixels = 0;
        for (String line : ps.toString().split("\n")) {
            // Only lines ending in the ASCII85 end marker ~> are decoded.
            if (!line.endsWith("~>")) continue;
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream(), rgb = new java.io.ByteArrayOutputStream();
            String a85 = line.substring(0, line.length() - 2);
            for (int i = 0; i < a85.length(); i += 5) {
                // Each group of five characters is a base-85 number with ! as digit 0; a short
                // final group is padded with u, the highest digit.
                String g = (a85.substring(i, Math.min(i + 5, a85.length())) + "uuuu").substring(0, 5);
                long v = 0;
                for (char ch : g.toCharArray()) v = v * 85 + ch - '!';
                // A full group gives 4 bytes, and a final group of k characters gives k − 1, so
                // three characters give two bytes.
                for (int k = 0; k < Math.min(4, a85.length() - i - 1); k++) raw.write((int) (v >> (24 - 8 * k)));
            }
            byte[] r = raw.toByteArray();
            // In the run-length data, a length byte of 128 ends the data.
            for (int i = 0; i < r.length && (r[i] & 255) != 128; ) {
                int n = r[i] & 255;
                // n below 128 copies the next n + 1 bytes; n above 128 repeats the next byte 257 −
                // n times, so 253 gives 4 copies.
                if (n < 128) { rgb.write(r, i + 1, n + 1); i += n + 2; }
                else { for (int k = 0; k < 257 - n; k++) rgb.write(r[i + 1]); i += 2; }
            }
            byte[] c = rgb.toByteArray();
            // The decoded bytes are read as RGB triples, and each triple equal to 0x12, 0x34, 0x56
            // counts as one pixel.
            for (int i = 0; i + 2 < c.length; i += 3) if (c[i] == 0x12 && c[i + 1] == 0x34 && c[i + 2] == 0x56) pixels++;
        }
        // 600 = 30 × 20, every pixel of the filled image.
        assertEquals(600, pixels);
    }

    /**
     * Waits for a dialog with that button, types the texts into its fields in order, presses the
     * button and returns the dialog's message.
     */
    static String confirmDialog(String button, String... fields) throws Exception {
        // Polls up to 200 times, 50 ms apart, about 10 seconds in all, before failing.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                // Only showing JDialogs are searched, and the first one with a button of exactly
                // that text is used.
                if (w instanceof javax.swing.JDialog && w.isShowing()) {
                    java.awt.Container c = ((javax.swing.JDialog) w).getContentPane();
                    JButton b = find(c, JButton.class, k -> button.equals(k.getText()));
                    if (b != null) {
                        // The option pane is taken before the click, and its message is returned
                        // after the button has been pressed.
                        javax.swing.JOptionPane pane = find(c, javax.swing.JOptionPane.class, k -> true);
                        onEdt(() -> {
                            int k = 0;
                            // Text fields get the given texts in allOf order; any extra fields are
                            // left alone.
                            for (java.awt.Component t : allOf(c)) if (t instanceof javax.swing.JTextField && k < fields.length) ((javax.swing.JTextField) t).setText(fields[k++]);
                            b.doClick();
                        });
                        onEdt(() -> {});
                        // A dialog without a JOptionPane gives an empty string.
                        return pane == null ? "" : String.valueOf(pane.getMessage());
                    }
                }
            }
        }
        fail("no dialog with " + button);
        return null;
    }

    /** The content of the dialog showing now, or an empty panel. */
    static java.awt.Container openDialog() {
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof javax.swing.JDialog && w.isShowing()) return ((javax.swing.JDialog) w).getContentPane();
        // With no dialog showing, the empty panel lets callers search it without first checking
        // for null.
        return new javax.swing.JPanel();
    }

    static java.util.List<java.awt.Component> allOf(java.awt.Container c) {
        java.util.List<java.awt.Component> all = new java.util.ArrayList<>();
        // Depth first: each component comes before its children, in container order, which sets
        // the order in which confirmDialog fills fields.
        for (java.awt.Component k : c.getComponents()) {
            all.add(k);
            if (k instanceof java.awt.Container) all.addAll(allOf((java.awt.Container) k));
        }
        return all;
    }

    @Test
    public void newSaveAsOpenAndARefusedSaveThroughTheDialogs() throws Exception {
        HP hp = fresh(10, 10);
        javax.swing.SwingUtilities.invokeLater(() -> hp.newButton.doClick());
        // The New size dialog takes 13 and 7 as width and height.
        confirmDialog("OK", "13", "7");
        assertEquals(13, hp.canvas.getImageWidth());
        assertEquals(7, hp.canvas.getImageHeight());
        TestHP.image().setRGB(2, 3, 0x336699);
        // modified is set by hand so the save can be seen to clear it.
        hp.canvas.modified = true;
        File f = new File(Files.createTempDirectory("hps").toFile(), "a.png");
        // With no file given, Save as asks for one through the chooser, which chooseFile answers.
        javax.swing.SwingUtilities.invokeLater(() -> hp.saveImageTo("Save as", hp.canvas.getImage(), null, true, true));
        chooseFile(f);
        assertFalse(hp.canvas.modified);
        // fresh replaces the state, so the open below must read the width and the pixel back from
        // the file.
        fresh(5, 5);
        javax.swing.SwingUtilities.invokeLater(() -> hp.openButton.doClick());
        chooseFile(f);
        assertEquals(13, hp.canvas.getImageWidth());
        assertEquals(0x336699, rgb(2, 3));
        // a header cut off before its last line is refused, and the window goes on
        File cut = new File(f.getParent(), "c.ppm");
        // The PPM header stops after 255 with no pixel data.
        Files.write(cut.toPath(), "P6\n1 1\n255".getBytes());
        javax.swing.SwingUtilities.invokeLater(() -> hp.openButton.doClick());
        chooseFile(cut);
        assertTrue(confirmDialog("OK").contains("Can't read c.ppm"));
        // a TIFF whose last bytes can't be written, on a full disk, is not saved
        hp.canvas.modified = true;
        // /dev/full is a Linux device on which every write fails with no space left; the link
        // gives it a .tif name.
        File full = Files.createSymbolicLink(new File(f.getParent(), "d.tif").toPath(), new File("/dev/full").toPath()).toFile();
        javax.swing.SwingUtilities.invokeLater(() -> hp.saveImageTo("Save", hp.canvas.getImage(), full, true, true));
        assertTrue(confirmDialog("OK").contains("Can't write"));
        // The failed write leaves modified set.
        assertTrue(hp.canvas.modified);
        BufferedImage many = new BufferedImage(300, 1, BufferedImage.TYPE_INT_RGB);
        // Like the GIF export case, this row holds 300 distinct colours, above the 256 limit.
        for (int x = 0; x < 300; x++) many.setRGB(x, 0, x * 0x010203);
        javax.swing.SwingUtilities.invokeLater(() -> hp.saveImageTo("Save", many, new File(f.getParent(), "b.gif"), true, true));
        assertTrue(confirmDialog("OK").contains("256 colours"));
        // The refused GIF leaves no file behind.
        assertFalse(new File(f.getParent(), "b.gif").exists());
    }

    @Test
    public void aFloatingAreaIsAnUnsavedChangeAndIsSaved() throws Exception {
        HP hp = fresh(10, 10);
        BufferedImage red = image(BufferedImage.TYPE_INT_ARGB, 0xFFFF0000);
        // The 7 x 5 red area floats with its top-left at (3, 3), so it reaches (9, 7).
        onEdt(() -> hp.floatImage(red, new java.awt.Point(3, 3)));
        javax.swing.SwingUtilities.invokeLater(() -> hp.newButton.doClick());
        // The floating area counts as a change, so New asks, and No keeps it.
        confirmDialog("No");
        assertTrue(hp.canvas.selectionArea.isFloating());
        File f = new File(Files.createTempDirectory("hpa").toFile(), "a.png");
        onEdt(() -> hp.saveImageTo("Save", hp.canvas.getImage(), f, true, true));
        BufferedImage back = javax.imageio.ImageIO.read(f);
        // The saved PNG holds the area's corners at (3, 3) and (9, 7), with white paper at (2, 3)
        // outside it.
        assertEquals(0xFFFF0000, back.getRGB(3, 3));
        assertEquals(0xFFFF0000, back.getRGB(9, 7));
        assertEquals(0xFFFFFFFF, back.getRGB(2, 3));
    }

    /** Waits for a file chooser and approves the file f in it. */
    static void chooseFile(File f) throws Exception {
        // Polls for up to about 10 seconds for a showing dialog that holds a JFileChooser.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                javax.swing.JFileChooser fc = w instanceof javax.swing.JDialog && w.isShowing() ? find(((javax.swing.JDialog) w).getContentPane(), javax.swing.JFileChooser.class, k -> true) : null;
                if (fc != null) {
                    onEdt(() -> {
                        // the format offered for the file's extension, where the chooser lists formats
                        for (javax.swing.filechooser.FileFilter ff : fc.getChoosableFileFilters())
                            if (ff instanceof javax.swing.filechooser.FileNameExtensionFilter && f.getName().endsWith("." + ((javax.swing.filechooser.FileNameExtensionFilter) ff).getExtensions()[0])) fc.setFileFilter(ff);
                        // Filters are compared on their first extension only, and the last one
                        // that matches is the one left set.
                        fc.setSelectedFile(f);
                        fc.approveSelection();
                    });
                    onEdt(() -> {}); // runs once the dialog's caller has finished
                    return;
                }
            }
        }
        // Reached only when polling ends without finding a chooser.
        fail("no file chooser");
    }
}
