/*
 * Holds the print settings (alignment, scaling, orientation, page format), reads them from the
 * preference store on construction, and savePreferences writes them back under the same keys.
 * showPreferencesDialog edits every setting except the page format; only its OK button changes the
 * fields. print copies the current settings and may turn the stored page format to suit the
 * image's shape. It then shows the page dialog and builds a one-page Book whose Printable scales
 * and aligns the image, then paints the canvas decorations and active overlays over it. Printing
 * happens only if the print dialog is then confirmed.
 */
package djbo.hlpt;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class PrtHelper {
    /**
     * When true, print() sets landscape or portrait from the image's shape before the page dialog
     * opens.
     */
    private boolean autoOrient;
    /**
     * 0 = left, 1 = middle, 2 = right, matching the dialog's combo order; print() treats any other
     * value like 0 and adds no offset.
     */
    private int horizontalAlign;
    /**
     * 0 = top, 1 = middle, 2 = bottom, read by print() the same way as the horizontal value.
     */
    private int verticalAlign;
    private boolean scaleDown;
    private boolean scaleUp;
    /**
     * Can be null until print() fills it from the printer job's default page; a confirmed page
     * dialog replaces it.
     */
    private PageFormat pageFormat;
    /**
     * Its paintOverImage draws on top of the printed image, in the same transformed coordinates.
     */
    private ImCanv imageCanvas;

    /**
     * The fallbacks passed here are scale down on, scale up off, auto orientation on and both
     * alignments middle (1), with alignment bounds 0..2; a null page format is handled later by
     * print().
     */
    PrtHelper(ImCanv imageCanvas) {
        this.imageCanvas = imageCanvas;
        this.scaleDown = PFileManager.getBoolean("print_scale_down", true);
        this.scaleUp = PFileManager.getBoolean("print_scale_up", false);
        this.autoOrient = PFileManager.getBoolean("print_page_orient_bf", true);
        this.horizontalAlign = PFileManager.getIntClamped("print_horizontal_align", 1, 0, 2);
        this.verticalAlign = PFileManager.getIntClamped("print_vertical_align", 1, 0, 2);
        this.pageFormat = PFileManager.getPageFormat("print_page_format");
    }

    /**
     * The page format saved here is whatever print() last left, including the orientation change
     * made by auto orientation.
     */
    final void savePreferences() {
        PFileManager.putBoolean("print_scale_down", this.scaleDown);
        PFileManager.putBoolean("print_scale_up", this.scaleUp);
        PFileManager.putBoolean("print_page_orient_bf", this.autoOrient);
        PFileManager.putInt("print_horizontal_align", this.horizontalAlign);
        PFileManager.putInt("print_vertical_align", this.verticalAlign);
        PFileManager.putPageFormat("print_page_format", this.pageFormat);
    }

    /**
     * The dialog is modal, so the final setVisible call blocks until OK or Cancel disposes it; the
     * fields change only inside OK's listener.
     */
    final void showPreferencesDialog(Frame frame) {
        GridBagConstraints gBC;
        JDialog prtPrefDia = new JDialog(frame, "Print Preferences", true);
        prtPrefDia.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        UIUtils.bindEscapeToClose(prtPrefDia);
        JPanel prtPrefPl = new JPanel(new GridBagLayout());
        (gBC = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
        // The same constraints object is reused for every cell below.
        gBC.anchor = GridBagConstraints.NORTH;
        // Left-column cells get the wide 20 gap on their outer left edge, and right-column cells
        // get it on their outer right edge.
        Insets leftInsets = new Insets(15, 20, 15, 10);
        Insets rightInsets = new Insets(15, 10, 15, 20);
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.insets = leftInsets;
        prtPrefPl.add(new JLabel("Horizontal Alignment:"), gBC);
        gBC.gridx = 1;
        gBC.gridy = 0;
        gBC.insets = rightInsets;
        JComboBox<String> horizontalAlignCB = new JComboBox<String>(new String[]{"Left", "Middle", "Right"});
        // Combo indices map directly onto the stored 0..2 values, so the item order must match
        // print()'s alignment tests; setSelectedIndex throws IllegalArgumentException for an index
        // outside the list.
        horizontalAlignCB.setSelectedIndex(this.horizontalAlign);
        prtPrefPl.add(horizontalAlignCB, gBC);
        gBC.gridx = 0;
        gBC.gridy = 1;
        gBC.insets = leftInsets;
        prtPrefPl.add(new JLabel("Vertical Alignment:"), gBC);
        gBC.gridx = 1;
        gBC.gridy = 1;
        gBC.insets = rightInsets;
        final JComboBox<String> verticalAlignCB = new JComboBox<String>(new String[]{"Top", "Middle", "Bottom"});
        verticalAlignCB.setSelectedIndex(this.verticalAlign);
        prtPrefPl.add(verticalAlignCB, gBC);
        gBC.gridx = 0;
        gBC.gridy = 2;
        // The "fit" rows use smaller top insets and no bottom inset, so the three check boxes
        // stack closely under one label.
        gBC.insets = new Insets(15, 20, 0, 10);
        prtPrefPl.add(new JLabel("Fit image to paper:"), gBC);
        gBC.gridx = 1;
        gBC.gridy = 2;
        gBC.insets = new Insets(11, 10, 0, 20);
        final JCheckBox bestFitCB = new JCheckBox("best fit page orientation");
        bestFitCB.setToolTipText("Portrait or Landscape is chosen to best fit the image");
        bestFitCB.setSelected(this.autoOrient);
        prtPrefPl.add(bestFitCB, gBC);
        gBC.gridx = 1;
        gBC.gridy = 3;
        gBC.insets = new Insets(11, 10, 0, 20);
        final JCheckBox scaleDownCB = new JCheckBox("scale down if too big");
        scaleDownCB.setToolTipText("If the image is too big, downsize it to fit the paper");
        scaleDownCB.setSelected(this.scaleDown);
        prtPrefPl.add(scaleDownCB, gBC);
        gBC.gridx = 1;
        gBC.gridy = 4;
        gBC.insets = new Insets(11, 10, 0, 20);
        final JCheckBox scaleUpCB = new JCheckBox("scale up to fill paper");
        scaleUpCB.setToolTipText("If the image is smaller than the paper, enlarge it to fill the paper");
        scaleUpCB.setSelected(this.scaleUp);
        prtPrefPl.add(scaleUpCB, gBC);
        JButton okBu = new JButton("OK");
        UIUtils.bindEnterKey(okBu);
        okBu.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // All five values are committed together; nothing is saved to preferences here,
                // and that waits for savePreferences.
                PrtHelper.this.horizontalAlign = horizontalAlignCB.getSelectedIndex();
                PrtHelper.this.verticalAlign = verticalAlignCB.getSelectedIndex();
                PrtHelper.this.autoOrient = bestFitCB.isSelected();
                PrtHelper.this.scaleDown = scaleDownCB.isSelected();
                PrtHelper.this.scaleUp = scaleUpCB.isSelected();
                prtPrefDia.setVisible(false);
                prtPrefDia.dispose();
            }
        });
        gBC.gridx = 0;
        gBC.gridy = 5;
        gBC.insets = new Insets(15, 70, 15, 5);
        prtPrefPl.add(okBu, gBC);
        JButton cancelBu = new JButton("Cancel");
        UIUtils.bindEnterKey(cancelBu);
        cancelBu.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Cancel only closes the dialog, so the fields keep their earlier values.
                prtPrefDia.setVisible(false);
                prtPrefDia.dispose();
            }
        });
        gBC.gridx = 1;
        gBC.gridy = 5;
        gBC.insets = new Insets(15, 5, 15, 70);
        prtPrefPl.add(cancelBu, gBC);
        prtPrefDia.getContentPane().add(prtPrefPl);
        prtPrefDia.setResizable(false);
        // The dialog is packed before being placed, so centering over the frame uses its final
        // size.
        prtPrefDia.pack();
        prtPrefDia.setLocationRelativeTo(frame);
        prtPrefDia.setVisible(true);
    }

    /**
     * overlays is a raw List whose elements are cast to GraphOvrl when the page is rendered, so
     * any other element type fails there. PrinterException comes from printerJob.print().
     */
    final void print(final BufferedImage image, final List overlays, String jobName) throws PrinterException {
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setJobName(jobName);
        // The settings are copied into finals so the Printable, which the print system may call
        // later and more than once, uses this call's values even if the fields change meanwhile.
        final boolean autoOrientNow = this.autoOrient;
        final int hAlignNow = this.horizontalAlign;
        final int vAlignNow = this.verticalAlign;
        final boolean scaleDownNow = this.scaleDown;
        final boolean scaleUpNow = this.scaleUp;
        Book pageBook = new Book();
        boolean cancelled = false;
        // On the first print with no stored format, the printer job's default page is the starting
        // point.
        if (this.pageFormat == null) {
            this.pageFormat = printerJob.defaultPage();
        }
        // Landscape for wide images and portrait for tall ones. A square image keeps the
        // stored orientation. This changes the stored format before the user sees the page dialog.
        if (autoOrientNow) {
            if (image.getWidth() > image.getHeight()) {
                this.pageFormat.setOrientation(PageFormat.LANDSCAPE);
            } else if (image.getWidth() < image.getHeight()) {
                this.pageFormat.setOrientation(PageFormat.PORTRAIT);
            }
        }
        try {
            // pageDialog hands back the same object when the user cancels
            PageFormat shownFormat = this.pageFormat;
            this.pageFormat = printerJob.pageDialog(this.pageFormat);
            // The check uses identity, not equals: a confirmed dialog returns a new object even
            // when nothing was changed.
            if (shownFormat == this.pageFormat) {
                cancelled = true;
            }
        }
        catch (Exception exc) {}
        // If pageDialog throws, cancelled stays false and printing goes on with the format it
        // already had.
        if (!cancelled) {
            // The PageFormat passed in comes from the Book entry, which is the format chosen in
            // the page dialog.
            pageBook.append(new Printable(){

                public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
                    // Only page index 0 exists.
                    if (pageIndex > 0) {
                        return Printable.NO_SUCH_PAGE;
                    }
                    Graphics2D g2 = (Graphics2D)graphics;
                    double ipW = pageFormat.getImageableWidth();
                    double ipH = pageFormat.getImageableHeight();
                    // The factor fits both sides at once; for example, an imageable area of
                    // 468x648 and an image of 936x648 give min(0.5, 1.0) = 0.5, so with scale down
                    // on the image prints at 468x324.
                    double scale = Math.min(ipW / image.getWidth(), ipH / image.getHeight());
                    // Double.MIN_VALUE marks "no scaling"
                    double scaleUsed = Double.MIN_VALUE;
                    // A factor of exactly 1.0 is never applied; with scale down off, a too-large
                    // image is drawn at its native size past the imageable area.
                    if (scale < 1.0) {
                        if (scaleDownNow) {
                            scaleUsed = scale;
                        }
                    } else if (scale > 1.0 && scaleUpNow) {
                        scaleUsed = scale;
                    }
                    double imgW = image.getWidth();
                    double imgH = image.getHeight();
                    if (scaleUsed != Double.MIN_VALUE) {
                        imgW *= scaleUsed;
                        imgH *= scaleUsed;
                    }
                    double imgX = pageFormat.getImageableX();
                    double imgY = pageFormat.getImageableY();
                    // For example, middle alignment with ipW 468 and imgW 300 adds 84. If the
                    // image is wider than the area, the offset is negative and the image starts
                    // before the imageable X.
                    if (hAlignNow == 1) {
                        imgX += (ipW - imgW) / 2.0;
                    } else if (hAlignNow == 2) {
                        imgX += ipW - imgW;
                    }
                    if (vAlignNow == 1) {
                        imgY += (ipH - imgH) / 2.0;
                    } else if (vAlignNow == 2) {
                        imgY += ipH - imgH;
                    }
                    // The translation is truncated to whole units and is applied before scaling,
                    // so the image, the canvas decorations and the overlays all draw from 0,0 in
                    // image coordinates.
                    g2.translate((int)imgX, (int)imgY);
                    if (scaleUsed != Double.MIN_VALUE) {
                        g2.scale(scaleUsed, scaleUsed);
                    }
                    g2.drawImage(image, 0, 0, null);
                    // The hint is set after drawImage, so it affects only the decoration and
                    // overlay drawing that follows.
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    PrtHelper.this.imageCanvas.paintOverImage(g2);
                    if (overlays != null) {
                        for (int i = 0; i < overlays.size(); ++i) {
                            GraphOvrl o = (GraphOvrl)overlays.get(i);
                            // Inactive overlays are skipped; each active one is given the unscaled
                            // source image.
                            if (!o.isActive()) continue;
                            o.drawOver(g2, image);
                        }
                    }
                    return Printable.PAGE_EXISTS;
                }
            }, this.pageFormat, 1);
            printerJob.setPageable(pageBook);
            printerJob.setCopies(1);
            // Printing starts only when the user confirms the print dialog; the Book always has
            // one page here.
            if (printerJob.printDialog() && pageBook.getNumberOfPages() > 0) {
                printerJob.print();
            }
        }
    }

}
