/*
 * Recolours an image by a greyscale gradient placed with a centre handle, a start-radius arrow and
 * a drag point. initDialog builds the controls, loads saved settings and shows the window while
 * the host is disabled. Edits queue recalculate through scheduleRecalc or scheduleRedraw, and it
 * paints the gradient into a grey preview image, blends each non-zero source pixel into
 * resultImage by the chosen colour model and blend mode, and sends the result to the target.
 * Finish commits when a channel is checked, Cancel and a No on closing redraw the untouched copy,
 * and each close ends in dispose, which saves settings and re-enables the host.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog for changing pixel colours and transparencies according to
 * the greyscale values of a gradient pattern.
 *
 */
final class TrDialog extends JFrame implements HPopupWin {

    /**
     * Same object as TrDialog.this; the Cancel listener reaches the dialog through it.
     */
    private final TrDialog self = this;
    /**
     * Host window: it is disabled while this dialog is open and re-enabled in dispose, and it is
     * also used to queue deferred recalculations and to reach the current tool.
     */
    private final HP host;

    /**
     * Texture painted under the result image in the canvas, so transparent pixels show against it.
     */
    private TexturePaint pattern;

    /**
     * One of these four toggle buttons is selected at start and the ButtonGroup keeps them
     * exclusive. recalculate picks the gradient shape from them and falls back to the shape
     * gradient when none of the first three is selected.
     */
    private JToggleButton linearButton;
    private JToggleButton radialButton;
    private JToggleButton rectRadialButton;
    private JToggleButton starButton;

    /**
     * Object whose image is edited. initDialog copies its image, each recomputation sends
     * resultImage to it, Cancel sends back the copy, and Finish commits.
     */
    private final PntOperable target;
    /**
     * Untouched copy taken at start. Every recalculation reads pixels only from here, so repeated
     * changes never compound on each other.
     */
    private BufferedImage sourceImage;
    /**
     * ARGB image that the loops write into and the canvas draws. It is null after releasePreview,
     * which lets applyAndClose run its body only once.
     */
    private BufferedImage resultImage;

    /**
     * Image size in pixels. It is used for the preview image, the loop bounds and every conversion
     * between image and screen coordinates.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Zoom factor applied on top of the fit-to-viewport scale and kept between 0.1 and 1000 by the
     * zoom buttons; at 1 the image just fits the viewport.
     */
    private float zoom;

    // an image to hold gradient fills
    private BufferedImage previewImage;
    /**
     * Graphics of previewImage, created with it on the first recalculation and reused for each
     * gradient fill; releasePreview disposes it.
     */
    private Graphics2D previewGraphics;

    /**
     * Zoom in and zoom out repeat while held (enableRepeat); zoom to fit also sets needsFit.
     */
    private HIconSingleClickBtn zoomInButton;
    private HIconSingleClickBtn zoomOutButton;
    private HIconSingleClickBtn zoomFitButton;

    /**
     * Colour model index: 0 is RGB, 1 is CMY and 2 is HSB. It picks which three channel rows are
     * visible and which branch of recalculate runs.
     */
    private JComboBox modelCombo;
    /**
     * Blend mode index: 0 is relative scaled, 1 is relative fixed and 2 is absolute.
     */
    private JComboBox blendCombo;
    /**
     * Last blend mode applied to the channel bars. The combo listener needs it as the old mode for
     * switchMode, because the combo already reports the new one.
     */
    private int blendMode;

    /**
     * Scroll pane around the canvas. It is assigned after the canvas is created, so onZoomChanged
     * checks it for null.
     */
    private HScrollPane scrollPane;
    /**
     * When true, the next canvas paint asks the scroll pane to fit the view and then clears the
     * flag. It starts true so that the first paint fits.
     */
    private boolean needsFit = true;

    /**
     * Panel that draws the result image with the gradient handles and turns mouse input into
     * changes of the centre, drag point and hit radius.
     */
    private _TransPanel canvas;

    // channel rows
    private JPanel alphaRow;
    /**
     * Rows for the nine colour channels. showChannelGroup keeps only the three rows of the
     * selected model visible, while the alpha row always shows.
     */
    private JPanel redRow;
    private JPanel greenRow;
    private JPanel blueRow;
    private JPanel cyanRow;
    private JPanel magentaRow;
    private JPanel yellowRow;
    private JPanel hueRow;
    private JPanel saturationRow;
    private JPanel brightnessRow;

    /**
     * Hidden when the star shape gradient is selected, because that gradient is built without the
     * cyclic flag.
     */
    private JCheckBox cyclicBox;

    /**
     * Maps each channel name to its ChannelValue and is filled by createChannelRow.
     * hasActiveChannel and recalculate look rows up by the exact names passed there, such as Alpha
     * or Saturation.
     */
    private Map channelValues;

    /**
     * Set by Reset while it unchecks channels and resets bars, so the change events this raises
     * queue no recalculation; one recalculation is queued after the flag is cleared.
     */
    private boolean suppressUpdates;
    /**
     * Set when the gradient cached in previewImage no longer matches the points, so the next
     * recalculation redraws it even when redrawGradient is false.
     */
    private boolean previewStale;
    /**
     * Set at the end of initDialog; any later call then returns at once.
     */
    private boolean built;
    private final double[] scratch;

    /**
     * Only stores references; nothing is built until initDialog runs.
     */
    TrDialog(PntOperable target, HP host) {
        this.host = host;
        this.target = target;
        this.scratch = new double[2];
    }

    /**
     * Builds the whole UI, loads saved settings, queues a first recalculation when a channel is
     * checked, and shows the window. The host shows the wait cursor from the start of this method
     * until the end.
     */
    public final void initDialog() {

        if (this.built) {
            return;
        }

        this.host.setCursor(HP.waitCursor);

        // Working on a copy lets Cancel and the No answer restore the target exactly.
        this.sourceImage = ImUtils.copyImage(this.target.getImage());
        // The loops read sourceImage with resultImage's width and height, so the two must match in
        // size.
        this.resultImage = ImUtils.convertImageType(this.sourceImage, BufferedImage.TYPE_INT_ARGB);

        this.imageWidth = this.resultImage.getWidth();
        this.imageHeight = this.resultImage.getHeight();

        this.pattern = PFactory.createTransparencyPattern();

        // Starting at 1 combines with the fit scale in paintComponent to show the whole image.
        this.zoom = 1.0f;

        this.zoomInButton = UIUtils.createIconButton("zoom_in.gif", "Zoom in", 10, 8);
        this.zoomInButton.enableRepeat();

        this.zoomOutButton = UIUtils.createIconButton("zoom_out.gif", "Zoom out", 10, 8);
        this.zoomOutButton.enableRepeat();

        this.zoomFitButton = UIUtils.createIconButton("zoom_to_fit.gif",
                "Zoom to fit and centre image", 10, 8);

        // Each click multiplies zoom by 1.1, up to 1000; for example 1.0 becomes 1.1 and then
        // 1.21. The canvas is told only when the value really changes, so clicks at the cap do
        // nothing.
        this.zoomInButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {

                float newZoom = TrDialog.this.zoom * 1.1f;
                newZoom = (newZoom > 1000.0f) ? 1000.0f : newZoom;
                if (newZoom != TrDialog.this.zoom) {
                    final float oldZoom = TrDialog.this.zoom;
                    TrDialog.this.zoom = newZoom;
                    TrDialog.this.canvas.onZoomChanged(oldZoom);
                }
            }
        });

        // Each click multiplies zoom by 0.9, with a floor of 0.1; for example 0.11 gives 0.099,
        // which is raised to 0.1.
        this.zoomOutButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {

                float newZoom = TrDialog.this.zoom * 0.9f;
                newZoom = (newZoom <= 0.1f) ? 0.1f : newZoom;
                if (newZoom != TrDialog.this.zoom) {
                    final float oldZoom = TrDialog.this.zoom;
                    TrDialog.this.zoom = newZoom;
                    TrDialog.this.canvas.onZoomChanged(oldZoom);
                }
            }
        });

        // Puts zoom back to 1 and sets needsFit, so the repaint both resizes the canvas and asks
        // the scroll pane to fit and centre the image.
        this.zoomFitButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                if (1.0f != TrDialog.this.zoom) {

                    final float oldZoom = TrDialog.this.zoom;
                    TrDialog.this.zoom = 1.0f;
                    TrDialog.this.canvas.onZoomChanged(oldZoom);
                }

                TrDialog.this.needsFit = true;

                TrDialog.this.repaint();
            }
        });

        // Created before the scroll pane, which is why onZoomChanged guards against a null scroll
        // pane.
        this.canvas = new _TransPanel();

        // ///////////////////////////////
        // top panel
        // ///////////////////////////////

        this.modelCombo = new JComboBox(new String[]{"Red, Green, Blue",
                    "Cyan, Magenta, Yellow", "Hue, Saturation, Brightness"});
        this.modelCombo.setToolTipText("Set colour model used to change colours");
        JPanel modelComboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        modelComboPanel.add(new JLabel("Change colours by:  "));
        modelComboPanel.add(this.modelCombo);

        this.blendCombo = new JComboBox(new String[]{"Relative (scaled)",
                    "Relative (fixed)", "Absolute"});
        this.blendCombo.setToolTipText("Set how changes are superimposed on existing pixel colours");
        JPanel blendPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        blendPanel.add(new JLabel("Colour superimposing:  "));
        blendPanel.add(this.blendCombo);

        // zoom button and combo box toolbar
        JToolBar toolBar = new JToolBar("Zoom");
        toolBar.setFloatable(false);
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolBar.add(this.zoomInButton.getButton());
        toolBar.add(this.zoomOutButton.getButton());
        toolBar.add(this.zoomFitButton.getButton());
        // Fixed-size spacer panels separate the zoom buttons from the two combos.
        toolBar.add(UIUtils.createSizedPanel(27, 1));
        toolBar.add(modelComboPanel);
        toolBar.add(UIUtils.createSizedPanel(23, 1));
        toolBar.add(blendPanel);

        // panel to hold toolbar
        final JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topPanel.add(toolBar);

        // ///////////////////////////////
        // middle panel
        // ///////////////////////////////

        // value holders
        JPanel valuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // Must exist before the createChannelRow calls below, because each of them registers its
        // row here.
        this.channelValues = new HashMap();

        // transparency icon
        ImageIcon transIcon = UIUtils.loadImageIcon("trans.gif");
        // Every letter icon takes the size of the alpha icon, so the channel labels line up.
        final int iWidth = transIcon.getIconWidth();
        final int iHeight = transIcon.getIconHeight();

        // blend combo
        this.blendMode = PFileManager.getIntClamped("chan_grad_adjust_type",
                0, 0, this.blendCombo.getItemCount() - 1);

        // blendMode is loaded just above, before any row is built, because createChannelRow picks
        // each bar's range from it. The selection is made before the listener below is added, so
        // it triggers no switchMode.
        this.blendCombo.setSelectedIndex(this.blendMode);

        // On a blend mode change, every channel, including hidden ones, stores its bar values in
        // the old mode's range and loads the new mode's range, and its tooltips switch between
        // value and change wording. Switching between modes 0 and 1 keeps the bar values, because
        // both modes share one range.
        this.blendCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {

                // Only the SELECTED event is handled; the combo also reports DESELECTED for the
                // item being left.
                if (ie.getStateChange() == ItemEvent.SELECTED) {

                    final JComboBox c = (JComboBox) ie.getSource();
                    final int newMode = c.getSelectedIndex();

                    final int oldMode = TrDialog.this.blendMode;
                    TrDialog.this.blendMode = newMode;

                    final Iterator i = TrDialog.this.channelValues.values().iterator();
                    ChannelValue cv;
                    while (i.hasNext()) {
                        (cv = (ChannelValue) i.next()).switchMode(newMode, oldMode);
                        cv.updateTooltips(newMode == 2);
                    }

                    // Recalculate only if some channel, alpha included, is checked and could
                    // change pixels.
                    if (TrDialog.this.hasActiveChannel(true)) {
                        TrDialog.this.scheduleRecalc();
                    }
                }
            }
        });

        // alpha channel - applies to all combos
        this.alphaRow = createChannelRow("Alpha", "Transparency",
                PFileManager.getBoolean("chan_grad_on_Alpha", false), transIcon,
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Alpha", new int[]{0, 1},
                    -255, 255, 255, -255),
                    new TrDialog$ChannelRangeData(this, "Alpha", new int[]{2},
                    0, 255, 255, 0)}));

        // Each channel gets two stored ranges: one shared by the relative modes 0 and 1 that spans
        // negative to positive changes, and one for absolute mode 2 that starts at zero. The last
        // two numbers are the default start and end values; for example, red defaults to 255 at
        // start and 0 at end in both ranges, while alpha above defaults to 255 and -255 in the
        // relative modes.
        this.redRow = createChannelRow("Red", "Red",
                PFileManager.getBoolean("chan_grad_on_Red", false),
                createLetterIcon('R', iWidth, iHeight,
                Color.black, Color.red),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Red", new int[]{0, 1},
                    -255, 255, 255, 0),
                    new TrDialog$ChannelRangeData(this, "Red", new int[]{2},
                    0, 255, 255, 0)}));

        this.greenRow = createChannelRow("Green", "Green",
                PFileManager.getBoolean("chan_grad_on_Green", false),
                createLetterIcon('G', iWidth, iHeight,
                Color.black, Color.green),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Green", new int[]{0, 1},
                    -255, 255, 255, 0),
                    new TrDialog$ChannelRangeData(this, "Green", new int[]{2},
                    0, 255, 255, 0)}));

        this.blueRow = createChannelRow("Blue", "Blue",
                PFileManager.getBoolean("chan_grad_on_Blue", false),
                createLetterIcon('B', iWidth, iHeight,
                Color.black, new Color(100, 100, 255)),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Blue", new int[]{0, 1},
                    -255, 255, 255, 0),
                    new TrDialog$ChannelRangeData(this, "Blue", new int[]{2},
                    0, 255, 255, 0)}));

        this.cyanRow = createChannelRow("Cyan", "Cyan",
                PFileManager.getBoolean("chan_grad_on_Cyan", false),
                createLetterIcon('C', iWidth, iHeight,
                Color.black, Color.cyan),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Cyan", new int[]{0, 1},
                    -255, 255, 255, 0),
                    new TrDialog$ChannelRangeData(this, "Cyan", new int[]{2},
                    0, 255, 255, 0)}));

        this.magentaRow = createChannelRow("Magenta", "Magenta",
                PFileManager.getBoolean("chan_grad_on_Magenta", false),
                createLetterIcon('M', iWidth, iHeight,
                Color.black, Color.magenta),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Magenta", new int[]{0, 1},
                    -255, 255, 255, 0),
                    new TrDialog$ChannelRangeData(this, "Magenta", new int[]{2},
                    0, 255, 255, 0)}));

        this.yellowRow = createChannelRow("Yellow", "Yellow",
                PFileManager.getBoolean("chan_grad_on_Yellow", false),
                createLetterIcon('Y', iWidth, iHeight,
                Color.black, Color.yellow),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Yellow", new int[]{0, 1},
                    -255, 255, 255, 0),
                    new TrDialog$ChannelRangeData(this, "Yellow", new int[]{2},
                    0, 255, 255, 0)}));

        // Hue ranges run to 359 on either side of zero. Both ranges default to 0 at start and 200
        // at end.
        this.hueRow = createChannelRow("Hue", "Hue",
                PFileManager.getBoolean("chan_grad_on_Hue", false),
                createLetterIcon('H', iWidth, iHeight,
                Color.black, null),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Hue", new int[]{0, 1},
                    -359, 359, 0, 200),
                    new TrDialog$ChannelRangeData(this, "Hue", new int[]{2},
                    0, 359, 0, 200)}));

        // Saturation and brightness use 0 to 100, or -100 to 100 for changes. scaleStart and
        // scaleEnd later map these onto the 0 to 1 or -1 to 1 scale of HSB values.
        this.saturationRow = createChannelRow("Saturation", "Saturation",
                PFileManager.getBoolean("chan_grad_on_Saturation", false),
                createLetterIcon('S', iWidth, iHeight,
                Color.black, null),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Saturation", new int[]{0, 1},
                    -100, 100, 0, -100),
                    new TrDialog$ChannelRangeData(this, "Saturation", new int[]{2},
                    0, 100, 100, 0)}));

        this.brightnessRow = createChannelRow("Brightness", "Brightness",
                PFileManager.getBoolean("chan_grad_on_Brightness", false),
                createLetterIcon('B', iWidth, iHeight,
                Color.black, null),
                Arrays.asList(new TrDialog$ChannelRangeData[]{
                    new TrDialog$ChannelRangeData(this, "Brightness", new int[]{0, 1},
                    -100, 100, 0, -100),
                    new TrDialog$ChannelRangeData(this, "Brightness", new int[]{2},
                    0, 100, 100, 0)}));

        // Restores the saved model and shows its rows. As with the blend combo, this happens
        // before the listener exists, so it triggers no recalculation.
        final int selectedIndex = PFileManager.getIntClamped("chan_grad_adjust_grp",
                0, 0, this.modelCombo.getItemCount() - 1);
        this.modelCombo.setSelectedIndex(selectedIndex);
        showChannelGroup(selectedIndex);

        // Recalculates only when a colour channel is checked; with alphaToo false, a checked alpha
        // channel on its own does not trigger one.
        this.modelCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    final JComboBox combo = (JComboBox) ie.getSource();
                    showChannelGroup(combo.getSelectedIndex());
                    if (hasActiveChannel(false)) {
                        TrDialog.this.scheduleRecalc();
                    }
                }
            }
        });

        // organise each sub-panel
        // cyan/red/hue panel
        JPanel crhPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Each sub-panel holds the same position from all three models, such as red, cyan and hue.
        // Only one of each trio is visible at a time, so each sub-panel shows a single row.
        crhPanel.add(this.redRow);
        crhPanel.add(this.cyanRow);
        crhPanel.add(this.hueRow);

        // magenta/green/saturation panel
        JPanel mgsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        mgsPanel.add(this.greenRow);
        mgsPanel.add(this.magentaRow);
        mgsPanel.add(this.saturationRow);

        // yellow/blue/brightness panel
        JPanel ybbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ybbPanel.add(this.blueRow);
        ybbPanel.add(this.yellowRow);
        ybbPanel.add(this.brightnessRow);

        // Four equal rows: alpha on top, then the first, second and third channel of the selected
        // model.
        JPanel holderPanel = new JPanel(new GridLayout(4, 1, 0, 3));
        holderPanel.add(this.alphaRow);
        holderPanel.add(crhPanel);
        holderPanel.add(mgsPanel);
        holderPanel.add(ybbPanel);

        valuePanel.add(holderPanel);

        // panel to hold toolbar and channel rows
        final JPanel paramPanel = new JPanel(new BorderLayout());
        paramPanel.add(topPanel, BorderLayout.NORTH);
        paramPanel.add(valuePanel, BorderLayout.CENTER);

        // panel to hold parameter panel
        final JPanel paramPanel2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        paramPanel2.add(paramPanel);

        // bottom panel
        // ///////////////////////////////

        // linear button icon
        final BufferedImage linearImage =
                ImUtils.createRgbImage(50, 50);
        // The three 50 by 50 button icons are drawn with the same PFactory gradients that
        // recalculate uses, white at the start and black at the end, without the cyclic flag.
        final Graphics2D g2d = linearImage.createGraphics();
        g2d.setPaint(PFactory.createLinearGradient(0, 0, Color.white,
                50, 50, Color.black, false));
        g2d.fillRect(0, 0, 50, 50);
        g2d.dispose();

        // radial button icon
        final BufferedImage radialImage = ImUtils.createRgbImage(50, 50);
        final Graphics2D g2d2 = radialImage.createGraphics();
        g2d2.setPaint(PFactory.createRadialGradient(new Point2D.Double(25, 25), 0,
                Color.white, new Point2D.Double(50, 50), Color.black, false));
        g2d2.fillRect(0, 0, 50, 50);
        g2d2.dispose();

        // rectangular button icon
        final BufferedImage rectRadialImage = ImUtils.createRgbImage(50, 50);
        final Graphics2D g2d3 = rectRadialImage.createGraphics();
        g2d3.setPaint(PFactory.createRectRadialGradient(new Point2D.Double(25, 25), 0,
                Color.white, new Point2D.Double(50, 50), Color.black, false));
        g2d3.fillRect(0, 0, 50, 50);
        g2d3.dispose();

        // linear/radial button panel
        this.linearButton = UIUtils.createToggleButton(linearImage, 6, 6,
                "Linear gradient pattern");

        this.radialButton = UIUtils.createToggleButton(radialImage, 6, 6,
                "Round radial gradient pattern");

        this.rectRadialButton = UIUtils.createToggleButton(rectRadialImage, 6, 6,
                "Rectangular radial gradient pattern");

        // The star button uses an image file rather than a drawn gradient.
        this.starButton = UIUtils.createToggleButton("grad_star.gif", 6, 6,
                "Fit to Selection Shape radial gradient pattern");

        JToolBar gToolBar = new JToolBar();
        gToolBar.setFloatable(false);
        gToolBar.setLayout(new GridLayout(4, 1));

        // make buttons into tool bar and set appropriate button selected
        final ButtonGroup linRadGroup = new ButtonGroup();
        linRadGroup.add(this.linearButton);
        linRadGroup.add(this.radialButton);
        linRadGroup.add(this.rectRadialButton);
        linRadGroup.add(this.starButton);

        gToolBar.add(this.linearButton);
        gToolBar.add(this.radialButton);
        gToolBar.add(this.rectRadialButton);
        gToolBar.add(this.starButton);

        // Saved pattern index: 1 is round radial, 2 is rectangular radial, 3 is the shape
        // gradient, and anything else selects linear.
        final int linRad = PFileManager.getIntClamped("chan_grad_grad_pat", 0, 0, 3);
        if (linRad == 1) {
            this.radialButton.setSelected(true);
        } else if (linRad == 2) {
            this.rectRadialButton.setSelected(true);
        } else if (linRad == 3) {
            this.starButton.setSelected(true);
        } else {
            this.linearButton.setSelected(true);
        }

        // Shared by all four pattern buttons. It hides the cyclic box for the shape gradient and
        // queues a recalculation that redraws the gradient.
        final ActionListener buttonListener = new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                TrDialog.this.cyclicBox.setVisible(!TrDialog.this.starButton.isSelected());
                TrDialog.this.scheduleRedraw();
            }
        };

        this.linearButton.addActionListener(buttonListener);
        this.radialButton.addActionListener(buttonListener);
        this.rectRadialButton.addActionListener(buttonListener);
        this.starButton.addActionListener(buttonListener);

        // panel to hold toolbar
        JPanel gToolBarPanel = new JPanel(new BorderLayout());
        gToolBarPanel.add(gToolBar, BorderLayout.NORTH);

        // cyclic checkbox
        this.cyclicBox = new JCheckBox("Cyclic");
        this.cyclicBox.setSelected(PFileManager.getBoolean("chan_grad_grad_cyclic", false));
        this.cyclicBox.setToolTipText("Pattern repeats itself cyclically");
        // A cyclic change alters the gradient itself, so it queues a redraw rather than a plain
        // recalculation.
        this.cyclicBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                TrDialog.this.scheduleRedraw();
            }
        });
        gToolBarPanel.add(this.cyclicBox, BorderLayout.SOUTH);

        // panel to hold gToolBarPanel
        JPanel gToolBarPanel2 = new JPanel(new BorderLayout());
        gToolBarPanel2.add(gToolBarPanel, BorderLayout.NORTH);

        // finish button panel
        final JPanel finishPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 4));

        final JButton finishButton = new JButton("Finish", UIUtils.loadImageIcon("green_tick.gif"));
        // Finish goes through applyAndClose.
        finishButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {

                applyAndClose();
            }
        });
        finishPanel.add(finishButton);

        final JButton cancelButton = new JButton("Cancel", UIUtils.loadImageIcon("red_cross.gif"));
        // Cancel hides the window, redraws the untouched copy onto the target if any channel is
        // checked, and then disposes, which also saves preferences.
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                TrDialog.this.self.setVisible(false);
                if (TrDialog.this.hasActiveChannel(true)) {
                    TrDialog.this.target.drawImage(TrDialog.this.sourceImage);
                }
                TrDialog.this.self.dispose();
            }
        });
        finishPanel.add(cancelButton);

        final JButton resetButton = new JButton("Reset");
        // Reset unchecks every channel, rebuilds resultImage from the copy, moves the points back
        // to their start positions and restores each range's defaults. Updates are suppressed
        // during this, so only the single recalculation at the end runs.
        resetButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                TrDialog.this.suppressUpdates = true;

                ChannelValue cv;
                final Iterator i = TrDialog.this.channelValues.values().iterator();
                while (i.hasNext()) {
                    cv = (ChannelValue) i.next();
                    cv.uncheck();
                }

                TrDialog.this.resultImage = null;
                TrDialog.this.resultImage = ImUtils.convertImageType(TrDialog.this.sourceImage,
                        BufferedImage.TYPE_INT_ARGB);
                TrDialog.this.canvas.resetPoints();
                // The next recalculation draws the pattern for the reset points.
                TrDialog.this.previewStale = true;

                final Iterator i2 = TrDialog.this.channelValues.values().iterator();
                while (i2.hasNext()) {
                    cv = (ChannelValue) i2.next();
                    cv.restoreRanges();
                }

                TrDialog.this.suppressUpdates = false;
                // With every channel unchecked and redrawGradient false, this recalculation still
                // runs the loops and sends the reset image to the target.
                TrDialog.this.scheduleRecalc();
            }
        });
        finishPanel.add(resetButton);

        // button to re-centre gradient centre point
        final JButton recentreButton = new JButton("Re-centre");
        recentreButton.setToolTipText("Re-centre the gradient centre point");
        // Re-centre moves the centre back to the middle of the image; the canvas queues a redraw
        // only if the centre actually moved.
        recentreButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                TrDialog.this.canvas.recentre();
            }
        });
        finishPanel.add(recentreButton);

        // //////////////////////
        // create scrollpane
        // //////////////////////
        this.scrollPane = new HScrollPane(this.canvas);

        // add panels to dialog
        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(paramPanel2, BorderLayout.NORTH);
        contentPanel.add(this.scrollPane, BorderLayout.CENTER);
        contentPanel.add(gToolBarPanel2, BorderLayout.EAST);
        contentPanel.add(finishPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // A close from the window frame first passes through processWindowEvent, which can ask
        // about keeping changes before the default dispose runs.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The saved location is applied only when one was stored.
        final Point loc = PFileManager.getPoint("chan_grad_screen_location", null);
        if (loc != null) {
            setLocation(loc);
        }
        pack();
        final StringBuilder buff = new StringBuilder(
                "Change Colours, Brightness and Transparency Using Gradients: ");
        // The title says whether the target is a selected area or the main image and gives its
        // size, for example Main Image (640 x 480).
        buff.append((this.target instanceof SelAra) ? "Selected Area" : "Main Image");
        buff.append(" (").append(this.imageWidth).append(" x ").append(this.imageHeight).append(")");
        setTitle(buff.toString());
        setIconImage(UIUtils.readImage("grad.gif"));
        setSize(760, 550);

        // A first recalculation is queued only when the saved settings left a channel checked, so
        // the preview reflects them when the window opens.
        if (this.hasActiveChannel(true)) {
            scheduleRecalc();
        }

        // Sets the cyclic box to match the restored pattern button, because the button listener
        // has not fired yet.
        this.cyclicBox.setVisible(!this.starButton.isSelected());

        // The host stays disabled until dispose re-enables it.
        this.host.setEnabled(false);
        toFront();
        setVisible(true);

        // resize listener that does nothing
        final ComponentAdapter adapter = new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent event) {
            }
        };

        // add listeners
        addComponentListener(adapter);

        // Set only after everything exists; the guard at the top relies on it.
        this.built = true;

        this.host.setCursor(HP.defaultCursor);
    }

    /**
     * Shows the three rows of the chosen model (0 RGB, 1 CMY, 2 HSB) and hides the other six; the
     * alpha row is never changed. An index outside 0 to 2 would hide all nine.
     */
    private void showChannelGroup(int selectedIndex) {
        final boolean rgb = selectedIndex == 0;
        final boolean cmy = selectedIndex == 1;
        final boolean hsb = selectedIndex == 2;

        this.redRow.setVisible(rgb);
        this.greenRow.setVisible(rgb);
        this.blueRow.setVisible(rgb);

        this.cyanRow.setVisible(cmy);
        this.magentaRow.setVisible(cmy);
        this.yellowRow.setVisible(cmy);

        this.hueRow.setVisible(hsb);
        this.saturationRow.setVisible(hsb);
        this.brightnessRow.setVisible(hsb);
    }

    /**
     * Builds one channel row (icon label, enable checkbox, start bar, to label and end bar),
     * registers a ChannelValue under the channel name, and wires changes to scheduleRecalc. The
     * bars take their range and values from the rangeList entry whose modes include the current
     * blendMode; for example, mode 2 picks the absolute 0 to 255 range for Red. The bar type is
     * chosen by channel name, so only the ten names used in initDialog produce bars.
     */
    private JPanel createChannelRow(final String channel,
            final String tooltip,
            final boolean checked,
            final Icon icon,
            final List rangeList) {

        TrDialog$ChannelRangeData crd = null;

        // choose minimum and maximum value range
        final Iterator i = rangeList.iterator();
        int y;
        // The break leaves only the inner mode loop, so the scan goes on over the remaining
        // ranges.
        while (i.hasNext()) {
            final TrDialog$ChannelRangeData next = (TrDialog$ChannelRangeData) i.next();
            for (y = 0; y < next.modes.length; y++) {
                if (this.blendMode == next.modes[y]) {
                    crd = next;
                    break;
                }
            }
        }

        final int min = crd.minValue;
        final int max = crd.maxValue;
        final int startVal = crd.fromValue;
        final int endVal = crd.toValue;

        // star and end colour bars
        ColChannelBar startBar = null;
        ColChannelBar endBar = null;

        // Only the RGB and CMY channels get a colour here, and they share the two-colour bar.
        Color chanColour = null;
        if ("Red".equals(channel)) {
            chanColour = Color.red;
        } else if ("Green".equals(channel)) {
            chanColour = Color.green;
        } else if ("Blue".equals(channel)) {
            chanColour = Color.blue;
        } else if ("Cyan".equals(channel)) {
            chanColour = Color.cyan;
        } else if ("Magenta".equals(channel)) {
            chanColour = Color.magenta;
        } else if ("Yellow".equals(channel)) {
            chanColour = Color.yellow;
        }

        if (null != chanColour) {

            // CMY bars run from white to the ink colour and RGB bars from black; for example, cyan
            // starts from white and red from black.
            final Color baseColour = ((chanColour ==
                    Color.cyan) || (chanColour == Color.magenta)
                    || (chanColour == Color.yellow)) ? Color.white : Color.black;

            startBar =
                    ColChannelBFactory.createTwoColorBar(255, 18, true, baseColour,
                    chanColour, min, max, startVal,
                    (byte) 1, 1.0, null);
            endBar =
                    ColChannelBFactory.createTwoColorBar(255, 18, true, baseColour,
                    chanColour, min, max, endVal,
                    (byte) 1, 1.0, null);

        } else if ("Alpha".equals(channel)) {

            startBar =
                    ColChannelBFactory.createAlphaBar(255, 18, true, false, min, max,
                    startVal, (byte) 1, 1.0, null);
            endBar =
                    ColChannelBFactory.createAlphaBar(255, 18, true, false, min, max,
                    endVal, (byte) 1, 1.0, null);

        } else if ("Hue".equals(channel)) {

            startBar =
                    ColChannelBFactory.createHueBar(255, 18, true, min, max,
                    startVal, (byte) 1, 1.0, null);
            endBar =
                    ColChannelBFactory.createHueBar(255, 18, true, min, max,
                    endVal, (byte) 1, 1.0, null);

        } else if ("Saturation".equals(channel)) {

            startBar =
                    ColChannelBFactory.createHsbPixelBar(255, 18, true, min, max,
                    startVal, (byte) 1, 1.0, null);
            endBar =
                    ColChannelBFactory.createHsbPixelBar(255, 18, true, min, max,
                    endVal, (byte) 1, 1.0, null);

        } else if ("Brightness".equals(channel)) {

            startBar =
                    ColChannelBFactory.createBlackWhiteBar(255, 18, true, min, max,
                    startVal, (byte) 1, 1.0, null);
            endBar =
                    ColChannelBFactory.createBlackWhiteBar(255, 18, true, min, max,
                    endVal, (byte) 1, 1.0, null);

        }

        // label with icon
        JLabel chanLabel = new JLabel(icon);
        chanLabel.setToolTipText(tooltip);

        final JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(checked);
        checkBox.setToolTipText("Change " + tooltip + " using gradient pattern");

        final JLabel toLabel = new JLabel("  to ");

        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
        panel.add(chanLabel);
        panel.add(checkBox);
        panel.add(startBar.getPanel());
        panel.add(toLabel);
        panel.add(endBar.getPanel());

        ChannelValue cv =
                new ChannelValue(channel, tooltip, checkBox, startBar, endBar, rangeList);

        cv.updateTooltips(this.blendMode == 2);

        this.channelValues.put(channel, cv);

        // One listener serves both bars. A change counts only while the checkbox is on and the
        // reporting bar is not mid-drag, so a drag queues nothing until the bar reports a change
        // while not dragging.
        final ChangeListener cl = new ChangeListener() {

            public void stateChanged(ChangeEvent ce) {
                if (checkBox.isSelected() &&
                        !(((ColChannelBar) ce.getSource()).isDragging())) {

                    TrDialog.this.scheduleRecalc();
                }
            }
        };

        startBar.setChangeListener(cl, true);
        endBar.setChangeListener(cl, true);

        // Toggling the checkbox always queues a recalculation, including turning it off, so
        // unchecking also refreshes the result.
        checkBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {

                TrDialog.this.scheduleRecalc();
            }
        });

        return panel;
    }

    // create icon label
    private ImageIcon createLetterIcon(char c, int width, int height,
            Color letterColour, Color cbg) {

        // create image
        final Font font = this.host.getFont().deriveFont(14.0f);
        // Draws the letter in a 14-point version of the host font onto a transparent image, trims
        // it, and scales the trimmed glyph to fill width by height exactly, so letters of
        // different shapes fill the icon alike.
        final BufferedImage bufferedImage =
                ImUtils.createArgbImage(width, height);

        // get graphics of buffered image
        final Graphics2D bic = bufferedImage.createGraphics();

        // get font metrics for font
        final FontMetrics fm = bic.getFontMetrics(font);

        // calculate position of baseline
        final int yA = height / 2 + fm.getAscent() / 2;

        // set colour attribute
        bic.setColor(letterColour);

        // draw letter
        bic.drawString(c + "", 0, yA);
        bic.dispose();

        // trim image
        final BufferedImage cropImage = ImUtils.trimImage(bufferedImage).image;

        // scale image
        final AffineTransform tx = AffineTransform.getScaleInstance(
                (width * 1.0) / cropImage.getWidth(), (height * 1.0) / cropImage.getHeight());
        // The scale factors differ per axis; for example, a 10 by 12 glyph in a 20 by 18 icon
        // scales by 2 and 1.5. Bicubic filtering smooths the stretched glyph.
        AffineTransformOp afop = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC);
        BufferedImage scaledImage = afop.filter(cropImage, null);

        // if necessary redraw so transparency is replaced with background colour
        if (null != cbg) {

            // A background colour fills the icon behind the letter; hue, saturation and brightness
            // pass null and keep a transparent background.
            BufferedImage image2 =
                    ImUtils.createPaintedImage(width, height, cbg);

            final Graphics2D g2 = image2.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(scaledImage, 0, 0, this.host);
            g2.dispose();

            scaledImage = image2;
        }

        return new ImageIcon(scaledImage);
    }

    /**
     * True when any of the nine colour channels is checked, whichever model is selected, or, with
     * alphaToo, also when alpha is checked. Every name must already be registered in
     * channelValues, which initDialog ensures before its first call.
     */
    private boolean hasActiveChannel(boolean alphaToo) {

        final ChannelValue alpha = (ChannelValue) this.channelValues.get("Alpha");
        final ChannelValue red = (ChannelValue) this.channelValues.get("Red");
        final ChannelValue green = (ChannelValue) this.channelValues.get("Green");
        final ChannelValue blue = (ChannelValue) this.channelValues.get("Blue");
        final ChannelValue cyan = (ChannelValue) this.channelValues.get("Cyan");
        final ChannelValue magenta = (ChannelValue) this.channelValues.get("Magenta");
        final ChannelValue yellow = (ChannelValue) this.channelValues.get("Yellow");
        final ChannelValue hue = (ChannelValue) this.channelValues.get("Hue");
        final ChannelValue saturation = (ChannelValue) this.channelValues.get("Saturation");
        final ChannelValue brightness = (ChannelValue) this.channelValues.get("Brightness");

        if (red.isChecked() ||
                green.isChecked() || blue.isChecked() ||
                cyan.isChecked() ||
                magenta.isChecked() || yellow.isChecked() ||
                hue.isChecked() || saturation.isChecked() ||
                brightness.isChecked() || (alphaToo && alpha.isChecked())) {

            return true;

        }

        return false;
    }

    /**
     * Hands the host a deferred call to recalculate(false), which reuses the cached gradient
     * unless previewStale is set. Nothing is queued while Reset has updates suppressed.
     */
    private void scheduleRecalc() {

        if (!this.suppressUpdates) {
            this.host.queueActionIn(this, new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    TrDialog.this.recalculate(false);
                }
            }, null, 500);
        }
    }

    /**
     * Same as scheduleRecalc, but it queues recalculate(true), which always redraws the gradient;
     * it is used when the pattern, the cyclic flag or the points change.
     */
    private void scheduleRedraw() {

        if (!this.suppressUpdates) {
            this.host.queueActionIn(this, new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    TrDialog.this.recalculate(true);
                }
            }, null, 500);
        }
    }

    /**
     * Rebuilds resultImage from the untouched copy and shows it. If none of the selected model's
     * four channels is checked and a redraw was requested, only previewStale is set. Otherwise the
     * gradient is repainted into the grey preview when needed, each non-zero source pixel is
     * combined with its grey level by model and blend mode, and the result goes to the target. The
     * canvas repaints in every case.
     */
    private void recalculate(boolean redrawGradient) {

        final int modelType = this.modelCombo.getSelectedIndex();
        final int blendType = this.blendCombo.getSelectedIndex();

        ChannelValue[] values;
        // values[0] is always alpha, followed by the model's three channels in combo order; the
        // branches below rely on that order.
        if (modelType == 0) {
            // red, green, blue
            values = new ChannelValue[]{
                (ChannelValue) this.channelValues.get("Alpha"),
                (ChannelValue) this.channelValues.get("Red"),
                (ChannelValue) this.channelValues.get("Green"),
                (ChannelValue) this.channelValues.get("Blue")
            };
        } else if (modelType == 1) {
            // cyan, magenta, yellow
            values = new ChannelValue[]{
                (ChannelValue) this.channelValues.get("Alpha"),
                (ChannelValue) this.channelValues.get("Cyan"),
                (ChannelValue) this.channelValues.get("Magenta"),
                (ChannelValue) this.channelValues.get("Yellow")
            };
        } else {
            // hue, sat, brightness
            values = new ChannelValue[]{
                (ChannelValue) this.channelValues.get("Alpha"),
                (ChannelValue) this.channelValues.get("Hue"),
                (ChannelValue) this.channelValues.get("Saturation"),
                (ChannelValue) this.channelValues.get("Brightness")
            };
        }

        // determine if any channels are in use.
        boolean noneChecked = true;
        // noneChecked ends true only when none of the four channels of the current model is
        // checked.
        for (int x = 0; x < values.length; x++) {
            if (values[x].isChecked()) {
                noneChecked = false;
                break;
            }
        }

        boolean recomputed = false;
        // Runs when a channel is checked, or when no redraw was requested, as after unchecking the
        // last channel or after Reset. With nothing checked, the RGB and CMY loops then write each
        // non-zero source pixel back unchanged.
        if (!noneChecked || !redrawGradient) {

            // gradient centre and end points
            final Point2D centrePoint = this.canvas.centre;
            // Both points are in image pixels, so the gradient drawn into the image-sized preview
            // lines up with the pixels.
            final Point2D pointB = this.canvas.dragPoint;

            // Locals hold the fields once for the pixel loops.
            final BufferedImage sourceImage = this.sourceImage;
            final BufferedImage resultImage = this.resultImage;
            final int width = this.imageWidth;
            final int height = this.imageHeight;

            // ////////////////////////////////////
            // draw gradient into preview image
            // ////////////////////////////////////

            boolean refreshGradient = redrawGradient || this.previewStale;

            // The preview is created lazily at image size as a one-band grey image, so each sample
            // read later is a grey level from 0 to 255. A new preview always gets a gradient
            // drawn.
            if (this.previewImage == null) {
                this.previewImage =
                        new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                this.previewGraphics =
                        this.previewImage.createGraphics();
                refreshGradient = true;
            }

            if (refreshGradient) {

                Paint paint;
                // Every pattern runs from white at the start to black at the drag point, so grey
                // 255 takes the start values and grey 0 the end values.
                if (this.linearButton.isSelected()) {

                    // The start point lies hitRadius from the centre at the angle Geo.angleOf gives
                    // for the centre and the drag point. The end point is the drag point itself.
                    final double angle = Geo.angleOf(centrePoint, pointB);

                    // find start and end points for linear gradient
                    Point2D pointA =
                            Geo.pointAt(centrePoint,
                            this.canvas.hitRadius, angle);

                    // get points in float form
                    float startX = (float) pointA.getX();
                    float startY = (float) pointA.getY();
                    float endX = (float) pointB.getX();
                    float endY = (float) pointB.getY();

                    // check for 'zero' length gradient
                    if (Math.sqrt((startX - endX) * (startX - endX) +
                            (startY - endY) * (startY - endY)) == 0) {

                        // If so lay out smallest possible gradient line
                        pointA = Geo.pointAt(centrePoint,
                                this.canvas.hitRadius - 0.5, angle);

                        // The start point is pulled half a pixel back toward the centre so that
                        // start and end no longer coincide; for example, hitRadius 40 with the
                        // drag point 40 from the centre puts the start at 39.5.
                        startX = (float) pointA.getX();
                        startY = (float) pointA.getY();
                        endX = (float) pointB.getX();
                        endY = (float) pointB.getY();
                    }

                    // create the gradient
                    paint = PFactory.createLinearGradient(startX, startY, Color.white,
                            endX, endY, Color.black, this.cyclicBox.isSelected());

                } else if (this.radialButton.isSelected()) {
                    // round radial pattern around the centre point
                    paint = PFactory.createRadialGradient(centrePoint,
                            this.canvas.hitRadius, Color.white, pointB, Color.black,
                            this.cyclicBox.isSelected());

                } else if (this.rectRadialButton.isSelected()) {
                    // rectangular radial pattern around the centre point
                    paint = PFactory.createRectRadialGradient(centrePoint,
                            this.canvas.hitRadius, Color.white, pointB, Color.black,
                            this.cyclicBox.isSelected());

                } else {// star button is selected
                    // create a pattern fitted to the image shape
                    paint = PFactory.createShapeGradient(centrePoint,
                            this.canvas.hitRadius, Color.white, pointB, Color.black,
                            this.sourceImage);
                }

                // The fill covers the whole preview, and the previous paint is put back
                // afterwards.
                final Paint oldPaint = this.previewGraphics.getPaint();
                this.previewGraphics.setPaint(paint);
                this.previewGraphics.fillRect(0, 0, width, height);
                this.previewGraphics.setPaint(oldPaint);

                // The cached gradient now matches the current points and pattern.
                this.previewStale = false;
            }

            // //////////////////////////////////////
            // change pixel hues based on gradient
            // //////////////////////////////////////

            // get intensity data
            Raster paintData = this.previewImage.getData();

            // RGB model: the start and end bar values of each checked channel are mapped onto -255
            // to 255 in the relative modes, or 0 to 255 in absolute mode, and then interpolated by
            // the pixel's grey level.
            if (modelType == 0) {

                final ChannelValue alphaCV = values[0];
                final ChannelValue chan1CV = values[1];
                final ChannelValue chan2CV = values[2];
                final ChannelValue chan3CV = values[3];

                final boolean aChecked = alphaCV.isChecked();
                final boolean cChecked1 = chan1CV.isChecked();
                final boolean cChecked2 = chan2CV.isChecked();
                final boolean cChecked3 = chan3CV.isChecked();

                // In absolute mode the bars map to target values from 0 to 255; in the relative
                // modes they map to changes from -255 to 255.
                final float min = (blendType == 2) ? 0.0f : -255.0f;
                final float max = 255.0f;

                // scaleStart maps a bar linearly from its own range; for example, an absolute
                // alpha bar at 128 on 0 to 255 gives 128, and a relative bar at 0 on -255 to 255
                // gives 0.
                final float aStart = alphaCV.scaleStart(min, max);
                final float aEnd = alphaCV.scaleEnd(min, max);
                // This is the slope per grey level, so that mix * aMod + aEnd equals aEnd at
                // black (mix 0) and aStart at white (mix 255). For example, start 255 and end -255
                // give aMod 2, and mix 128 gives 1.
                final float aMod = (aStart - aEnd) / 255.0f;

                final float chan1Start = chan1CV.scaleStart(min, max);
                final float chan1End = chan1CV.scaleEnd(min, max);
                final float chan1Mod = (chan1Start - chan1End) / 255.0f;

                final float chan2Start = chan2CV.scaleStart(min, max);
                final float chan2End = chan2CV.scaleEnd(min, max);
                final float chan2Mod = (chan2Start - chan2End) / 255.0f;

                final float chan3Start = chan3CV.scaleStart(min, max);
                final float chan3End = chan3CV.scaleEnd(min, max);
                final float chan3Mod = (chan3Start - chan3End) / 255.0f;

                int rgb, a, r, g, b;
                float mix;

                // Absolute mode: a checked channel is set to the interpolated value, which lies
                // between end and start and so within 0 to 255; an unchecked channel keeps its
                // source value.
                if (blendType == 2) {
                    // draw gradient to screen - absolute mode
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            // Source pixels equal to 0 are skipped, so they keep whatever
                            // resultImage already holds at that position.
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);

                            // get ARGB values for gradient
                            a = (aChecked) ? (int) ((mix * aMod) + aEnd) : (rgb >> 24) & 0xFF;
                            // For example, a red bar with start 255 and end 0 gives chan1Mod 1, so
                            // grey 128 sets red to 128.
                            r = (cChecked1) ? (int) ((mix * chan1Mod) + chan1End) : (rgb >> 16) & 0xFF;
                            g = (cChecked2) ? (int) ((mix * chan2Mod) + chan2End) : (rgb >> 8) & 0xFF;
                            b = (cChecked3) ? (int) ((mix * chan3Mod) + chan3End) : rgb & 0xFF;

                            rgb = (a << 24) | (r << 16) | (g << 8) | b;
                            // A computed 0 is stored as 0x00010101 instead, so a written pixel
                            // never equals the 0 that the loops treat as a pixel to skip.
                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }

                } else if (blendType == 1) {
                    // draw gradient to screen - relative mode (fixed)
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);

                            // get ARGB values for gradient
                            a = (rgb >> 24) & 0xFF;
                            r = (rgb >> 16) & 0xFF;
                            g = (rgb >> 8) & 0xFF;
                            b = rgb & 0xFF;

                            // Fixed relative mode: the interpolated change is added to the source
                            // value and then clamped. In a += (a = change) the old value is added
                            // to the change; for example, alpha 200 with change 100 gives 300,
                            // which is clamped to 255.
                            if (aChecked) {
                                a += (a = (int) ((mix * aMod) + aEnd));
                                if (a < 0) {
                                    a = 0;
                                } else if (a > 255) {
                                    a = 255;
                                }
                            }

                            if (cChecked1) {
                                r += (r = (int) ((mix * chan1Mod) + chan1End));
                                if (r < 0) {
                                    r = 0;
                                } else if (r > 255) {
                                    r = 255;
                                }
                            }

                            if (cChecked2) {
                                g += (g = (int) ((mix * chan2Mod) + chan2End));
                                if (g < 0) {
                                    g = 0;
                                } else if (g > 255) {
                                    g = 255;
                                }
                            }

                            if (cChecked3) {
                                b += (b = (int) ((mix * chan3Mod) + chan3End));
                                if (b < 0) {
                                    b = 0;
                                } else if (b > 255) {
                                    b = 255;
                                }
                            }

                            rgb = (a << 24) | (r << 16) | (g << 8) | b;
                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }

                } else if (blendType == 0) {
                    // draw gradient to screen - relative mode (scaled)
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);

                            // get ARGB values for gradient
                            a = (rgb >> 24) & 0xFF;
                            r = (rgb >> 16) & 0xFF;
                            g = (rgb >> 8) & 0xFF;
                            b = rgb & 0xFF;

                            float amod;
                            // Scaled relative mode: amod is the change as a fraction from -1 to 1.
                            // A positive amod moves the value that fraction of the way to 255 and
                            // a negative one that fraction of the way to 0, so no clamp is needed.
                            // For example, r 100 with amod 0.5 gives 100 + 78 = 178, and with amod
                            // -0.5 gives 100 - 50 = 50.
                            if (aChecked) {
                                amod = ((mix * aMod) + aEnd) / 255.0f;
                                a += Math.round(((amod > 0) ? (255 - a) : a) * amod);
                            }

                            if (cChecked1) {
                                amod = ((mix * chan1Mod) + chan1End) / 255.0f;
                                r += Math.round(((amod > 0) ? (255 - r) : r) * amod);

                            }

                            if (cChecked2) {
                                amod = ((mix * chan2Mod) + chan2End) / 255.0f;
                                g += Math.round(((amod > 0) ? (255 - g) : g) * amod);

                            }

                            if (cChecked3) {
                                amod = ((mix * chan3Mod) + chan3End) / 255.0f;
                                b += Math.round(((amod > 0) ? (255 - b) : b) * amod);
                            }

                            rgb = (a << 24) | (r << 16) | (g << 8) | b;
                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }
                }

            } else if (modelType == 1) {

                // CMY model: bars and interpolation work as for RGB, but each ink channel acts on
                // the opposite RGB component with the sign reversed: cyan on red, magenta on green
                // and yellow on blue.
                final ChannelValue alphaCV = values[0];
                final ChannelValue chan1CV = values[1];
                final ChannelValue chan2CV = values[2];
                final ChannelValue chan3CV = values[3];

                final boolean aChecked = alphaCV.isChecked();
                final boolean cChecked1 = chan1CV.isChecked();
                final boolean cChecked2 = chan2CV.isChecked();
                final boolean cChecked3 = chan3CV.isChecked();

                final float min = (blendType == 2) ? 0.0f : -255.0f;
                final float max = 255.0f;

                final float aStart = alphaCV.scaleStart(min, max);
                final float aEnd = alphaCV.scaleEnd(min, max);
                final float aMod = (aStart - aEnd) / 255.0f;

                final float chan1Start = chan1CV.scaleStart(min, max);
                final float chan1End = chan1CV.scaleEnd(min, max);
                final float chan1Mod = (chan1Start - chan1End) / 255.0f;

                final float chan2Start = chan2CV.scaleStart(min, max);
                final float chan2End = chan2CV.scaleEnd(min, max);
                final float chan2Mod = (chan2Start - chan2End) / 255.0f;

                final float chan3Start = chan3CV.scaleStart(min, max);
                final float chan3End = chan3CV.scaleEnd(min, max);
                final float chan3Mod = (chan3Start - chan3End) / 255.0f;

                int rgb, a, r, g, b;

                float mix;

                if (blendType == 2) {
                    // draw gradient to screen - absolute mode
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);

                            // get ARGB values for gradient
                            a = (aChecked) ? (int) ((mix * aMod) + aEnd) : (rgb >> 24) & 0xFF;
                            // An absolute ink value v becomes the component 255 - v; for example,
                            // cyan 255 gives red 0.
                            r = (cChecked1) ? 255 - (int) ((mix * chan1Mod) + chan1End) : (rgb >> 16) & 0xFF;
                            g = (cChecked2) ? 255 - (int) ((mix * chan2Mod) + chan2End) : (rgb >> 8) & 0xFF;
                            b = (cChecked3) ? 255 - (int) ((mix * chan3Mod) + chan3End) : rgb & 0xFF;

                            rgb = (a << 24) | (r << 16) | (g << 8) | b;
                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }

                } else if (blendType == 1) {
                    // draw gradient to screen - relative mode (fixed)
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);

                            // get ARGB values for gradient
                            a = (rgb >> 24) & 0xFF;
                            r = (rgb >> 16) & 0xFF;
                            g = (rgb >> 8) & 0xFF;
                            b = rgb & 0xFF;

                            if (aChecked) {
                                a += (a = (int) ((mix * aMod) + aEnd));
                                if (a < 0) {
                                    a = 0;
                                } else if (a > 255) {
                                    a = 255;
                                }
                            }

                            if (cChecked1) {
                                // Fixed mode subtracts the ink change; for example, red 100 with
                                // cyan change 50 gives 50, and the result is then clamped.
                                r -= (r = (int) ((mix * chan1Mod) + chan1End));
                                if (r < 0) {
                                    r = 0;
                                } else if (r > 255) {
                                    r = 255;
                                }
                            }

                            if (cChecked2) {
                                g -= (g = (int) ((mix * chan2Mod) + chan2End));
                                if (g < 0) {
                                    g = 0;
                                } else if (g > 255) {
                                    g = 255;
                                }
                            }

                            if (cChecked3) {
                                b -= (b = (int) ((mix * chan3Mod) + chan3End));
                                if (b < 0) {
                                    b = 0;
                                } else if (b > 255) {
                                    b = 255;
                                }
                            }

                            rgb = (a << 24) | (r << 16) | (g << 8) | b;
                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }

                } else if (blendType == 0) {
                    // draw gradient to screen - relative mode (scaled)
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);

                            // get ARGB values for gradient
                            a = (rgb >> 24) & 0xFF;
                            r = (rgb >> 16) & 0xFF;
                            g = (rgb >> 8) & 0xFF;
                            b = rgb & 0xFF;

                            float amod;
                            if (aChecked) {
                                amod = ((mix * aMod) + aEnd) / 255.0f;
                                a += Math.round(((amod > 0) ? (255 - a) : a) * amod);
                            }

                            if (cChecked1) {
                                amod = ((mix * chan1Mod) + chan1End) / 255.0f;
                                // Scaled mode: a positive ink change moves the component toward 0
                                // by that fraction of its value, and a negative one moves it
                                // toward 255; for example, red 200 with amod 0.5 gives 100.
                                r -= Math.round(((amod > 0) ? r : (255 - r)) * amod);

                            }

                            if (cChecked2) {
                                amod = ((mix * chan2Mod) + chan2End) / 255.0f;
                                g -= Math.round(((amod > 0) ? g : (255 - g)) * amod);

                            }

                            if (cChecked3) {
                                amod = ((mix * chan3Mod) + chan3End) / 255.0f;
                                b -= Math.round(((amod > 0) ? b : (255 - b)) * amod);
                            }

                            rgb = (a << 24) | (r << 16) | (g << 8) | b;
                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }
                }

            } else if (modelType == 2) {

                // HSB model: alpha is handled as in RGB, while the hue, saturation and brightness
                // bars are mapped to 0 to 1 (absolute) or -1 to 1 (relative) and applied to the
                // pixel's HSB values. Ranges are worked out only for checked channels; the others
                // stay 0.
                final ChannelValue alphaCV = values[0];
                final ChannelValue hueCV = values[1];
                final ChannelValue satCV = values[2];
                final ChannelValue brightCV = values[3];

                final boolean aChecked = alphaCV.isChecked();
                final boolean hChecked = hueCV.isChecked();
                final boolean sChecked = satCV.isChecked();
                final boolean bChecked = brightCV.isChecked();

                float min;
                float max;

                float aStart = 0.0f;
                float aEnd = 0.0f;
                float aMod = 0.0f;

                float hStart = 0.0f;
                float hEnd = 0.0f;
                float hMod = 0.0f;

                float sStart = 0.0f;
                float sEnd = 0.0f;
                float sMod = 0.0f;

                float bStart = 0.0f;
                float bEnd = 0.0f;
                float bMod = 0.0f;

                if (aChecked) {

                    // Alpha keeps its 0 to 255 scale here, since it is not one of the HSB values.
                    min = (blendType == 2) ? 0.0f : -255.0f;
                    max = 255.0f;

                    aStart = alphaCV.scaleStart(min, max);
                    aEnd = alphaCV.scaleEnd(min, max);
                    aMod = (aStart - aEnd) / 255.0f;
                }

                // For example, in absolute mode a hue bar at 0 on 0 to 359 gives 0 and a bar at
                // 200 gives about 0.557; in relative mode a bar at 0 on -359 to 359 gives 0.
                min = (blendType == 2) ? 0.0f : -1.0f;
                max = 1.0f;

                if (hChecked) {
                    hStart = hueCV.scaleStart(min, max);
                    hEnd = hueCV.scaleEnd(min, max);

                    // keep end hue at or above start hue
                    if (hEnd < hStart) {
                        // Adding a full turn makes the path run upward through 1.0. For example,
                        // start 0.836 and end 0.279 become an end of 1.279, so hue rises from
                        // 0.836 at grey 255 to 1.279 at grey 0, which is later wrapped to 0.279.
                        hEnd += 1.0f;
                    }

                    // hMod, sMod and bMod are each the span of start minus end. Multiplied by the
                    // grey fraction from 0 to 1 and added to the end, they give the end at black
                    // and the start at white.
                    hMod = hStart - hEnd;
                }

                if (sChecked) {

                    sStart = satCV.scaleStart(min, max);
                    sEnd = satCV.scaleEnd(min, max);
                    sMod = sStart - sEnd;
                }

                if (bChecked) {

                    bStart = brightCV.scaleStart(min, max);
                    bEnd = brightCV.scaleEnd(min, max);
                    bMod = bStart - bEnd;
                }

                int rgb, a;
                float mix;
                final float[] hsb = new float[3];

                if (blendType == 2) {
                    // draw gradient to screen - absolute mode
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);
                            // HSB interpolation uses the grey level as a fraction from 0 to 1,
                            // because the mapped values are already on that scale.
                            final float fraction = mix / 255.0f;

                            // get alpha for gradient
                            a = (aChecked) ? (int) ((mix * aMod) + aEnd) : (rgb >> 24) & 0xFF;

                            // RGBtoHSB fills hsb first, so unchecked channels keep the pixel's own
                            // hue, saturation or brightness.
                            Color.RGBtoHSB((rgb >> 16) & 0xFF,
                                    (rgb >> 8) & 0xFF, rgb & 0xFF, hsb);

                            if (hChecked) {
                                // A hue above 1 from a wrapped span is brought back into 0 to 1;
                                // for example, 1.1 becomes 0.1.
                                hsb[0] = (fraction * hMod) + hEnd;
                                if (hsb[0] > 1.0f) {
                                    hsb[0] -= 1.0f;
                                }
                            }

                            if (sChecked) {
                                // Saturation and brightness are set directly; with start and end
                                // both within 0 to 1, the interpolated value stays within that
                                // range.
                                hsb[1] = (fraction * sMod) + sEnd;
                            }

                            if (bChecked) {
                                hsb[2] = (fraction * bMod) + bEnd;
                            }

                            // The alpha worked out above is passed along with the HSB values.
                            rgb = ImUtils.hsvToArgb(hsb, a);

                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }

                } else if (blendType == 1) {
                    // draw gradient to screen - relative (fixed) mode
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {

                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);
                            final float fraction = mix / 255.0f;

                            // get alpha and rgb values for gradient
                            a = (rgb >> 24) & 0xFF;

                            if (aChecked) {
                                a += (a = (int) ((mix * aMod) + aEnd));
                                if (a < 0) {
                                    a = 0;
                                } else if (a > 255) {
                                    a = 255;
                                }
                            }

                            Color.RGBtoHSB((rgb >> 16) & 0xFF,
                                    (rgb >> 8) & 0xFF, rgb & 0xFF, hsb);

                            float h = hsb[0];
                            float s = hsb[1];
                            float b = hsb[2];

                            if (hChecked) {

                                // Fixed mode adds the change to the pixel's hue and wraps it into
                                // 0 to 1; for example, 0.9 plus 0.3 gives 0.2. Saturation and
                                // brightness are clamped instead.
                                h += (fraction * hMod) + hEnd;

                                if (h > 1.0f) {
                                    h -= 1.0f;
                                } else if (h < 0.0f) {
                                    h += 1.0f;
                                }
                            }

                            if (sChecked) {
                                s += (fraction * sMod) + sEnd;
                                if (s > 1.0f) {
                                    s = 1.0f;
                                } else if (s < 0.0f) {
                                    s = 0.0f;
                                }
                            }

                            if (bChecked) {
                                b += (fraction * bMod) + bEnd;
                                if (b > 1.0f) {
                                    b = 1.0f;
                                } else if (b < 0.0f) {
                                    b = 0.0f;
                                }
                            }

                            rgb = Color.HSBtoRGB(h, s, b);
                            // Color.HSBtoRGB returns an opaque pixel, so its top byte is replaced
                            // with the alpha worked out above.
                            rgb = (a << 24) | (rgb & 0xFFFFFF);

                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }

                } else if (blendType == 0) {
                    // draw gradient to screen - relative (scaled) mode
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // get ARGB values for pixel
                            rgb = sourceImage.getRGB(x, y);
                            if (rgb == 0) {
                                continue;
                            }

                            mix = paintData.getSample(x, y, 0);
                            final float fraction = mix / 255.0f;

                            // get ARGB values for gradient
                            a = (rgb >> 24) & 0xFF;

                            float amod;
                            if (aChecked) {
                                amod = ((mix * aMod) + aEnd) / 255.0f;
                                a += Math.round(((amod > 0) ? (255 - a) : a) * amod);
                            }

                            Color.RGBtoHSB((rgb >> 16) & 0xFF,
                                    (rgb >> 8) & 0xFF, rgb & 0xFF, hsb);

                            float h = hsb[0];
                            float s = hsb[1];
                            float b = hsb[2];

                            float hmod;
                            if (hChecked) {
                                hmod = (fraction * hMod) + hEnd;
                                // Scaled mode works like the RGB case on a 0 to 1 scale: a
                                // positive change moves the value that fraction of the way to 1
                                // and a negative one toward 0. For example, saturation 0.4 with
                                // change 0.5 gives 0.7. Hue is then wrapped into 0 to 1.
                                h += ((hmod > 0) ? (1 - h) : h) * hmod;

                                if (h > 1.0f) {
                                    h -= 1.0f;
                                } else if (h < 0.0f) {
                                    h += 1.0f;
                                }

                            }

                            float smod;
                            if (sChecked) {
                                smod = (fraction * sMod) + sEnd;
                                // Moving by a fraction of the distance to 1 or to 0 keeps the
                                // value within 0 to 1 while the change is within -1 to 1, so no
                                // clamp follows.
                                s += ((smod > 0) ? (1 - s) : s) * smod;
                            }

                            float bmod;
                            if (bChecked) {
                                bmod = (fraction * bMod) + bEnd;
                                b += ((bmod > 0) ? (1 - b) : b) * bmod;
                            }

                            rgb = Color.HSBtoRGB(h, s, b);
                            rgb = (a << 24) | (rgb & 0xFFFFFF);

                            if (rgb == 0) {
                                rgb = 0x00010101;
                            }

                            resultImage.setRGB(x, y, rgb);
                        }
                    }
                }
            }

            // Tells the code below to send the result to the target.
            recomputed = true;
        } else {
            // no channel in use, redraw the gradient next time
            this.previewStale = true;
        }

        // The canvas repaints even when nothing was recomputed, so the handles follow the latest
        // points.
        this.canvas.repaint();

        if (recomputed) {

            // Only a recomputed result is sent to the target.
            this.target.drawImage(this.resultImage);
        }
    }

    // apply changes to the target and close
    private void applyAndClose() {

        // resultImage is null once the preview has been released, so a second call does nothing.
        if (this.resultImage != null) {

            // The buffers are dropped before any commit; from here on resultImage is null.
            releasePreview();

            // Changes are committed only when some channel is checked; with none checked the
            // dialog just closes.
            if (this.hasActiveChannel(true)) {

                this.target.commit();
                this.target.applyChanges();

                this.target.setOptions(false, false);

                // After a commit the current tool is activated and refreshed; dispose below
                // refreshes it once more.
                if (this.host.currentTool != null) {

                    this.host.currentTool.activate();
                    this.host.currentTool.refreshTool();
                }
            }

            // Hiding and then disposing runs the overridden dispose, which re-enables the host and
            // saves preferences.
            this.setVisible(false);
            this.dispose();
        }
    }

    /**
     * Stores the model, the blend mode, the pattern index (0 linear to 3 shape, in the order
     * initDialog reads it), the cyclic flag, the window location as x,y text and each channel's
     * state, all under the keys initDialog reads back.
     */
    private void savePreferences() {

        PFileManager.putInt("chan_grad_adjust_grp", this.modelCombo.getSelectedIndex());
        PFileManager.putInt("chan_grad_adjust_type", this.blendCombo.getSelectedIndex());

        int i = 0;
        if (this.linearButton.isSelected()) {
            i = 0;
        } else if (this.radialButton.isSelected()) {
            i = 1;
        } else if (this.rectRadialButton.isSelected()) {
            i = 2;
        } else if (this.starButton.isSelected()) {
            i = 3;
        }

        PFileManager.putInt("chan_grad_grad_pat", i);
        PFileManager.putBoolean("chan_grad_grad_cyclic", this.cyclicBox.isSelected());

        final Point location = getLocation();
        PFileManager.putString("chan_grad_screen_location", location.x + "," + location.y);

        final Iterator i2 = this.channelValues.values().iterator();
        ChannelValue cv;
        while (i2.hasNext()) {
            cv = (ChannelValue) i2.next();
            cv.savePreferences();
        }
    }

    @Override
    public final void processWindowEvent(WindowEvent e) {

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {

            // Setting keepOpen to true keeps the close event from being passed on, so the window
            // stays open. This happens on Cancel and when the question dialog itself is closed.
            boolean keepOpen = false;

            // With no channel checked, the close goes straight to the default handling, which
            // disposes because of DISPOSE_ON_CLOSE.
            if (this.hasActiveChannel(true)) {

                // showOptionDialog returns CLOSED_OPTION when the question itself is closed, and
                // that falls into the final else together with Cancel.
                final int n = JOptionPane.showOptionDialog(
                        this, "Do you want to keep these changes?", "HeliosPaint",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, null, null);

                // if 'yes' apply changes
                if (n == JOptionPane.YES_OPTION) {

                    // apply changes and close
                    this.applyAndClose();

                } else if (n == JOptionPane.NO_OPTION) {

                    // No puts the untouched copy back on the target before disposing.
                    this.target.drawImage(this.sourceImage);

                    this.dispose();

                } else {// cancel_option
                    keepOpen = true;
                }
            }

            if (!keepOpen) {
                super.processWindowEvent(e);
            }

        }
    }

    /**
     * Each close path ends here: the buffers are released, the host is re-enabled and brought to
     * the front, preferences are saved and the current tool is refreshed before the window itself
     * is disposed.
     */
    @Override
    public final void dispose() {

        // releasePreview tolerates a second call, because the graphics are disposed only while the
        // field is still set.
        this.releasePreview();

        this.host.setEnabled(true);
        this.host.toFront();

        // savePreferences still works after releasePreview, because it reads only controls and
        // ranges, not images.
        this.savePreferences();

        if (this.host.currentTool != null) {

            this.host.currentTool.refreshTool();
        }

        super.dispose();
    }

    /**
     * Disposes the preview graphics once and drops all three images; once resultImage is null,
     * applyAndClose returns early.
     */
    private void releasePreview() {
        // The field is cleared before disposing, so a later call finds null and skips the dispose.
        final Graphics2D previousGraphics = this.previewGraphics;
        this.previewGraphics = null;
        if (previousGraphics != null) {
            previousGraphics.dispose();
        }

        this.sourceImage = null;
        this.resultImage = null;
        this.previewImage = null;
    }

    // ///////////////////////////
    // inner class ChannelValue
    // ///////////////////////////
    private class ChannelValue {

        /**
         * Ties one channel's checkbox and start and end bars to its stored ranges. The bars always
         * hold the values of the current blend mode, while the ranges keep the values last left in
         * the other modes.
         */
        private final String channelName;
        private final String tooltipText;
        private final JCheckBox toggle;
        private final ColChannelBar startBar;
        private final ColChannelBar endBar;
        /**
         * The ranges from initDialog, one for modes 0 and 1 and one for mode 2; rangeFor searches
         * them by mode.
         */
        private final List ranges;

        private ChannelValue(String channelName, String tooltipText, JCheckBox toggle,
                ColChannelBar startBar, ColChannelBar endBar, List ranges) {
            this.channelName = channelName;
            this.tooltipText = tooltipText;
            this.toggle = toggle;
            this.startBar = startBar;
            this.endBar = endBar;
            this.ranges = ranges;
        }

        // current start value
        private int startValue() {
            return this.startBar.getRoundedValue();
        }

        // current end value
        private int endValue() {
            return this.endBar.getRoundedValue();
        }

        // start value stored for the given blend modes
        private int startValueFor(int[] modes) {

            // When the combo's current mode is one of modes, the live bar value is returned,
            // because the stored range may be out of date; otherwise the stored value is returned,
            // which switchMode saved when that mode was left.
            int y;
            for (y = 0; y < modes.length; y++) {
                if (TrDialog.this.blendCombo.getSelectedIndex() == modes[y]) {
                    return this.startBar.getRoundedValue();
                }
            }

            return rangeFor(modes[0]).fromValue;
        }

        // end value stored for the given blend modes
        private int endValueFor(int[] modes) {

            // Follows the same rule as startValueFor, for the end bar.
            int y;
            for (y = 0; y < modes.length; y++) {
                if (TrDialog.this.blendCombo.getSelectedIndex() == modes[y]) {
                    return this.endBar.getRoundedValue();
                }
            }

            return rangeFor(modes[0]).toValue;
        }

        /**
         * The limits are taken from the start bar; both bars always receive the same range in
         * createChannelRow and switchMode.
         */
        private int minValue() {
            return this.startBar.getStartInt();
        }

        private int maxValue() {
            return this.startBar.getEndInt();
        }

        private boolean isChecked() {
            return this.toggle.isSelected();
        }

        private void uncheck() {
            this.toggle.setSelected(false);
        }

        /**
         * Maps the start bar's value linearly from the bar range onto min2 to max2; for example,
         * value 0 on -359 to 359, mapped to -1 to 1, lies halfway and gives 0. An empty bar range
         * would make this a float division by zero, giving NaN or infinity.
         */
        private float scaleStart(float min2, float max2) {
            return ((((startValue() - minValue()) * 1.0f) / (maxValue() -
                    minValue())) * (max2 - min2)) + min2;
        }

        /**
         * Same mapping as scaleStart, applied to the end bar's value.
         */
        private float scaleEnd(float min2, float max2) {
            return ((((endValue() - minValue()) * 1.0f) / (maxValue() -
                    minValue())) * (max2 - min2)) + min2;
        }

        /**
         * Saves the bars' current values into the old mode's range, then loads the new mode's
         * limits and stored values into both bars. Between modes 0 and 1 both lookups return the
         * shared range, so the values just saved are loaded back unchanged; rangeFor throws for a
         * mode that has no range.
         */
        private void switchMode(int newMode, int oldMode) {
            final TrDialog$ChannelRangeData oldCrd = rangeFor(oldMode);
            final TrDialog$ChannelRangeData crd = rangeFor(newMode);

            oldCrd.fromValue = startValue();
            oldCrd.toValue = endValue();

            this.startBar.setRange(crd.minValue, crd.maxValue,
                    crd.fromValue, 1.0);
            this.endBar.setRange(crd.minValue, crd.maxValue,
                    crd.toValue, 1.0);
        }

        /**
         * Resets every range to its defaults and puts the defaults of the current mode's range
         * into the bars; for example, Red in mode 2 gets 255 at start and 0 at end. The bar limits
         * are left alone, and they already match because the mode has not changed.
         */
        private void restoreRanges() {
            int y;
            final Iterator i = this.ranges.iterator();
            TrDialog$ChannelRangeData crd;
            while (i.hasNext()) {
                crd = (TrDialog$ChannelRangeData) i.next();
                crd.resetToDefaults();
                for (y = 0; y < crd.modes.length; y++) {
                    if (TrDialog.this.blendCombo.getSelectedIndex() == crd.modes[y]) {
                        this.startBar.setValue(crd.fromValue);
                        this.endBar.setValue(crd.toValue);
                        break;
                    }
                }
            }
        }

        // get range for the given mode
        private TrDialog$ChannelRangeData rangeFor(int mode) {
            // Returns the first range in list order that lists mode, and throws
            // IllegalStateException if none does.
            final Iterator i = this.ranges.iterator();
            TrDialog$ChannelRangeData crd;
            int y;
            while (i.hasNext()) {
                crd = (TrDialog$ChannelRangeData) i.next();

                for (y = 0; y < crd.modes.length; y++) {
                    if (mode == crd.modes[y]) {
                        return crd;
                    }
                }
            }

            throw new IllegalStateException();
        }

        private void savePreferences() {

            // Keys combine the channel name with the range's first mode, for example
            // chan_grad_from_Red0 for the relative range and chan_grad_from_Red2 for the absolute
            // one, the same keys TrDialog$ChannelRangeData reads.
            PFileManager.putBoolean("chan_grad_on_" + this.channelName, isChecked());

            final Iterator i = this.ranges.iterator();
            TrDialog$ChannelRangeData crd;
            while (i.hasNext()) {
                crd = (TrDialog$ChannelRangeData) i.next();
                PFileManager.putInt("chan_grad_from_" + this.channelName + crd.modes[0],
                        startValueFor(crd.modes));
                PFileManager.putInt("chan_grad_to_" + this.channelName + crd.modes[0],
                        endValueFor(crd.modes));
            }
        }

        private void updateTooltips(boolean absolute) {
            // absolute is true only in absolute mode (2), where the bars hold target values rather
            // than changes.
            final String prefix = absolute ? "Value of " : "Change in ";
            this.startBar.setToolTip(prefix + this.tooltipText + " at start point");
            this.endBar.setToolTip(prefix + this.tooltipText + " at end point");
        }
    }

    // ///////////////////////////
    // inner class _TransPanel
    // ///////////////////////////
    private class _TransPanel extends JPanel implements MouseListener, MouseMotionListener {

        /**
         * Gradient centre in image pixels; hitRadius is measured from it.
         */
        private Point2D centre;
        private Rectangle2D handleRect; // handle dimensions and posistion
        /**
         * Measured in image pixels; paintComponent converts it to screen pixels to place the
         * arrow.
         */
        private double hitRadius; // start radius around the centre
        private GeneralPath arrowPath; // arrow dimensions and position
        /**
         * End of the gradient in image pixels; a press or drag outside the handle and arrow moves
         * it.
         */
        private Point2D dragPoint;
        // maps screen location to image location
        private double scale;
        /**
         * Set by mousePressed and cleared after release, these choose what mouseDragged moves;
         * with neither set, a drag moves the drag point.
         */
        private boolean draggingCentre;
        private boolean draggingArrow;

        private _TransPanel() {
            super();

            // The canvas is larger than the viewport, and the image is drawn centred in it;
            // onZoomChanged scales this size with the zoom.
            setPreferredSize(new Dimension(2280, 1650));
            // resetPoints reads imageWidth and imageHeight, which initDialog sets before it builds
            // the canvas.
            resetPoints();
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        }

        private void onZoomChanged(float oldZoom) {

            // For example, zoom 1.1 gives 2508 by 1815.
            setPreferredSize(new Dimension((int) (2280.0f * TrDialog.this.zoom),
                    (int) (1650.0f * TrDialog.this.zoom)));

            // The layout is refreshed and the scroll pane told only once the scroll pane exists.
            if (TrDialog.this.scrollPane != null) {

                revalidate();
                TrDialog.this.scrollPane.zoomChanged(oldZoom, TrDialog.this.zoom,
                        2280, 1650);

                repaint();
            }
        }

        /**
         * Places the centre at the middle of the image with no start radius and the drag point at
         * the far corner; for example, a 640 by 480 image gives centre (320, 240) and drag point
         * (640, 480).
         */
        private void resetPoints() {
            this.centre = new Point2D.Double(TrDialog.this.imageWidth / 2.0, TrDialog.this.imageHeight / 2.0);
            this.hitRadius = 0.0;
            this.dragPoint = new Point2D.Double(TrDialog.this.imageWidth, TrDialog.this.imageHeight);
        }

        /**
         * Moves the centre back to the middle of the image. If the drag point is then within
         * hitRadius, the radius is recomputed before a redraw is queued.
         */
        private void recentre() {

            Point2D newCentre = new Point2D.Double(TrDialog.this.imageWidth / 2.0, TrDialog.this.imageHeight / 2.0);

            // if centre has moved repaint
            if (this.centre.getX() != newCentre.getX() || this.centre.getY() != newCentre.getY()) {
                this.centre = newCentre;
                this.updateIfNear();
                TrDialog.this.scheduleRedraw();
            }
        }

        /**
         * Draws the image scaled to fit the viewport, times the zoom, centred in the panel over
         * the transparency texture, then draws the handle, line, tick and arrow in XOR mode. It
         * also stores scale, handleRect and arrowPath, which the mouse code reads, so mouse
         * handling depends on a paint having run.
         */
        @Override
        public void paintComponent(Graphics g) {

            final Graphics2D g2 = (Graphics2D) g;

            final int width = this.getWidth();
            final int height = this.getHeight();

            final Rectangle vRect = TrDialog.this.scrollPane.getViewport().getVisibleRect();
            final int vWidth = vRect.width;
            final int vHeight = vRect.height;

            // get minimum scale to fit image to viewport bounds
            final float zoom = TrDialog.this.zoom;
            // minScale fits the image inside the visible viewport; for example, a 1000 by 500
            // image in an 800 by 600 view gives min(0.8, 1.2) = 0.8, so the image is drawn 800 by
            // 400 at zoom 1.
            final double minScale =
                    Math.min(1.0 * vWidth / TrDialog.this.imageWidth, 1.0 * vHeight / TrDialog.this.imageHeight);
            double scaledImageWidth = TrDialog.this.imageWidth * minScale;
            double scaledImageHeight = TrDialog.this.imageHeight * minScale;

            // zoom to necessary size
            if (zoom != 1.0f) {
                scaledImageWidth *= zoom;
                scaledImageHeight *= zoom;
            }

            final int scaledImageWidth2 = (int) Math.round(scaledImageWidth);
            final int scaledImageHeight2 = (int) Math.round(scaledImageHeight);

            // The image is centred in the whole panel, which is what screenToImage assumes when it
            // measures from the panel centre.
            final int x = (width - scaledImageWidth2) / 2;
            final int y = (height - scaledImageHeight2) / 2;

            // Image pixels per screen pixel; for example, a 1000-pixel image drawn 800 wide gives
            // 1.25.
            this.scale = (1.0 * TrDialog.this.imageWidth) / scaledImageWidth2;

            // paint background
            g2.setColor(Color.white);
            g2.fillRect(0, 0, width, height);

            // paint pattern
            g2.setPaint(TrDialog.this.pattern);
            g2.fillRect(x, y, scaledImageWidth2, scaledImageHeight2);

            // paint image
            g2.drawImage(TrDialog.this.resultImage, x, y, scaledImageWidth2, scaledImageHeight2, this);

            // draw boundary rectangle
            g2.setColor(Color.black);
            g2.drawRect(x, y, scaledImageWidth2, scaledImageHeight2);

            // draw intersection point and direction arrow
            g2.setColor(Color.gray);
            // In XOR mode, the marks drawn change with the pixels under them rather than being a
            // single solid colour.
            g2.setXORMode(Cols.shiftedColour(Color.gray));

            final double centreX = this.centre.getX();
            final double centreY = this.centre.getY();
            final double dragX = this.dragPoint.getX();
            final double dragY = this.dragPoint.getY();
            // Image coordinates map to screen coordinates by the drawn size; for example, centre x
            // 320 of 640, drawn 400 wide from x 100, lands at 300.
            final double centreX2 = x + scaledImageWidth2 * (centreX / TrDialog.this.imageWidth);
            final double centreY2 = y + scaledImageHeight2 * (centreY / TrDialog.this.imageHeight);
            final Point2D.Double originPoint = new Point2D.Double(centreX2, centreY2);
            final double dragX2 = x + scaledImageWidth2 * (dragX / TrDialog.this.imageWidth);
            final double dragY2 = y + scaledImageHeight2 * (dragY / TrDialog.this.imageHeight);
            final Point2D.Double endPoint = new Point2D.Double(dragX2, dragY2);
            // hitRadius is converted using the horizontal ratio only.
            final double hitRadius2 = (scaledImageWidth2 * this.hitRadius) / TrDialog.this.imageWidth;

            final double angle = Geo.angleOf(dragX2, dragY2, centreX2, centreY2);

            // The start-radius arrow is placed hitRadius2 from the centre at angle + 180; at
            // hitRadius 0 it sits on the centre.
            final Point2D arrowStartPoint = Geo.pointAt(originPoint, hitRadius2, angle + 180);

            // draw hit point handle
            final Rectangle2D.Double handleRect2 = new Rectangle2D.Double(centreX2 - 7, centreY2 - 7, 14, 14);
            // A 14 by 14 outline, which mouse presses test, surrounds a 9 by 9 filled square that
            // marks the centre.
            g2.draw(handleRect2);

            g2.fill(new Rectangle2D.Double(centreX2 - 4, centreY2 - 4, 9, 9));

            // A line joins the centre and the drag point, with a tick at the drag point end.
            g2.draw(new Line2D.Double(centreX2, centreY2, dragX2, dragY2));

            _TransPanel.drawTick(endPoint, angle, g2);

            // draw arrow
            Point2D tempPoint1 = Geo.pointAt(arrowStartPoint,
                    30.0, angle - 90);
            // The arrow is a bar across the angle, 30 to either side of its start point and 4
            // thick, with an 18-long arrow drawn from each end.
            Point2D tempPoint2 = Geo.pointAt(arrowStartPoint,
                    30.0, angle + 90);

            Point2D tempPoint3 = Geo.pointAt(tempPoint1,
                    2.0, angle);
            Point2D tempPoint4 = Geo.pointAt(tempPoint1,
                    2.0, angle + 180);

            final Point2D tempPoint5 = Geo.pointAt(tempPoint2,
                    2.0, angle);
            final Point2D tempPoint6 = Geo.pointAt(
                    tempPoint2, 2.0,
                    angle + 180);

            // The filled bar is also kept as arrowPath for hit testing in mousePressed and
            // updateCursor.
            final GeneralPath arrowPath2 = new GeneralPath();
            arrowPath2.moveTo((float) tempPoint3.getX(),
                    (float) tempPoint3.getY());
            arrowPath2.lineTo((float) tempPoint4.getX(),
                    (float) tempPoint4.getY());
            arrowPath2.lineTo((float) tempPoint6.getX(),
                    (float) tempPoint6.getY());
            arrowPath2.lineTo((float) tempPoint5.getX(),
                    (float) tempPoint5.getY());

            g2.fill(arrowPath2);
            g2.draw(arrowPath2);

            _TransPanel.this.drawArrow(tempPoint1,
                    18.0, angle, g2);
            _TransPanel.this.drawArrow(tempPoint2,
                    18.0, angle, g2);

            // The hit areas are stored in screen coordinates as of this paint.
            this.handleRect = handleRect2;
            this.arrowPath = arrowPath2;

            // A pending fit runs after drawing, and the flag is cleared so that the fit happens
            // once per request.
            if (TrDialog.this.needsFit) {
                TrDialog.this.scrollPane.fitToView();
                TrDialog.this.needsFit = false;
            }
        }

        @Override
        public void update(Graphics g) {
            this.paint(g);
        }

        /**
         * Draws two 12-long strokes from pointA at angle ± 22.5 degrees, which form the arrow
         * head.
         */
        private static void drawTick(Point2D pointA, double angle, Graphics2D g2) {

            final Point2D pointB = Geo.pointAt(pointA,
                    12.0, angle + 22.5);
            final Point2D pointC = Geo.pointAt(pointA,
                    12.0, angle - 22.5);

            // draw tick
            g2.draw(new Line2D.Double(pointA, pointB));
            g2.draw(new Line2D.Double(pointA, pointC));
        }

        /**
         * Draws a line of the given length from p1 along angle + 180 and puts a tick at its far
         * end.
         */
        private void drawArrow(Point2D p1, double length, double angle, Graphics2D g2) {

            final Point2D p2 = Geo.pointAt(p1, length, angle + 180);

            // draw line
            final Line2D.Double line = new Line2D.Double(p1, p2);
            g2.draw(line);

            _TransPanel.drawTick(p2, angle, g2);
        }

        public void mouseClicked(MouseEvent e) {
        }

        // start dragging the centre handle or the arrow, or move the
        // drag point to where the mouse was pressed
        public void mousePressed(MouseEvent event) {

            // if handle has been clicked
            if (this.handleRect.contains(event.getX(), event.getY())) {

                this.draggingCentre = true;

                // if arrow has been clicked
            } else if (this.arrowPath.contains(event.getX(), event.getY())) {

                // The handle is tested first, so it wins where it overlaps the arrow.
                this.draggingArrow = true;

                // if zone outside has been clicked
            } else {
                // A press elsewhere moves the drag point at once. If that puts it inside the start
                // radius, the radius is recomputed from the press position. Only a repaint happens
                // here; the redraw is queued on release.
                this.dragPoint = screenToImage(event.getX(), event.getY());
                if (this.centre.distance(this.dragPoint) < this.hitRadius) {
                    this.setHitRadius(event.getX(), event.getY(), false);
                }

                this.repaint();
            }
        }

        public void mouseReleased(MouseEvent event) {

            // Through invokeLater, the redraw is queued and the drag flags are cleared only after
            // the events already waiting on the queue.
            EventQueue.invokeLater(new Runnable() {

                public void run() {

                    TrDialog.this.scheduleRedraw();

                    _TransPanel.this.draggingCentre = false;
                    _TransPanel.this.draggingArrow = false;
                }
            });
        }

        public void mouseEntered(MouseEvent e) {
            this.updateCursor(e.getX(), e.getY());
        }

        public void mouseExited(MouseEvent e) {
            this.updateCursor(e.getX(), e.getY());
        }

        public void mouseDragged(MouseEvent e) {
            // A drag only repaints the canvas; the gradient is recalculated after the release.
            int x = e.getX();
            int y = e.getY();

            // if handle is being dragged
            if (this.draggingCentre) {

                final int w = this.getWidth();
                final int h = this.getHeight();

                // The centre is clamped to the panel bounds, not the image bounds, so it can be
                // placed outside the drawn image.
                if (x < 0) {
                    x = 0;
                } else if (x >= w) {
                    x = w - 1;
                }

                if (y < 0) {
                    y = 0;
                } else if (y >= h) {
                    y = h - 1;
                }

                this.centre = this.screenToImage(x, y);
                this.updateIfNear();

                // if arrow is being dragged...
            } else if (this.draggingArrow) {
                // Dragging the arrow sets the start radius from the mouse position.
                this.setHitRadius(x, y, false);

                // if zone outside is being dragged...
            } else {
                // If the moved drag point comes inside the start radius, updateIfNear recomputes
                // the radius.
                this.dragPoint = this.screenToImage(x, y);
                this.updateIfNear();
            }

            this.repaint();
        }

        public void mouseMoved(MouseEvent e) {
            this.updateCursor(e.getX(), e.getY());
        }

        /**
         * Recomputes hitRadius from the drag point when the drag point lies closer to the centre
         * than hitRadius.
         */
        private void updateIfNear() {
            if (this.centre.distance(this.dragPoint) < this.hitRadius) {
                this.setHitRadius(-1, -1, true);
            }
        }

        // set hit radius from screen point (x, y) or from the drag point
        private void setHitRadius(int x, int y, boolean fromDragPoint) {

            // hitRadius becomes the distance from the centre to the point that Geo.boundaryPoint
            // returns for the chosen point and a rectangle centred on the centre, whose half-width
            // and half-height are the centre-to-drag-point offsets. A NaN coordinate leaves
            // hitRadius unchanged, and the screen arguments are ignored when fromDragPoint is
            // true.
            Point2D tempPoint1 = this.centre;
            Point2D tempPoint2 = this.dragPoint;
            final double tx = tempPoint1.getX();
            final double ty = tempPoint1.getY();
            final double px = tempPoint2.getX();
            final double py = tempPoint2.getY();

            double newPX;
            double newPY;

            // With fromDragPoint, the drag point itself is used. Otherwise the screen point is
            // mapped to the image and clamped into the box spanned by the centre and the drag point.
            if (fromDragPoint) {
                newPX = px;
                newPY = py;
            } else {
                final double minX = Math.min(tx, px);
                final double minY = Math.min(ty, py);
                final double maxX = Math.max(tx, px);
                final double maxY = Math.max(ty, py);

                tempPoint2 = this.screenToImage(x, y);
                double tempX = tempPoint2.getX();
                double tempY = tempPoint2.getY();

                // For example, centre (100, 100), drag point (200, 150) and a mouse at image point
                // (250, 80) clamp to (200, 100).
                if (tempX < minX) {
                    tempX = minX;
                } else if (tempX > maxX) {
                    tempX = maxX;
                }

                if (tempY < minY) {
                    tempY = minY;
                } else if (tempY > maxY) {
                    tempY = maxY;
                }

                newPX = tempX;
                newPY = tempY;
            }

            final double hDiff1 = Math.abs(px - tx);
            final double vDiff1 = Math.abs(py - ty);

            final Point2D newPoint = Geo.boundaryPoint(
                    new Rectangle2D.Double(tx - hDiff1, ty - vDiff1, hDiff1 * 2.0, vDiff1 * 2.0),
                    new Point2D.Double(newPX, newPY));
            final double newX = newPoint.getX();
            final double newY = newPoint.getY();

            // if x and y are valid update the hit radius
            if (!Double.isNaN(newX) && !Double.isNaN(newY)) {
                this.hitRadius = newPoint.distance(tempPoint1);
            }
        }

        // update cursor if necessary
        private void updateCursor(int x, int y) {

            // set cursor
            Cursor tempCursor = HP.defaultCursor;

            // if over handle...
            if (this.handleRect != null && this.handleRect.contains(x, y)) {
                // The move cursor shows over the handle, the hand cursor over the arrow and the
                // default cursor elsewhere, and the handle wins where both overlap. The null
                // checks cover calls made before the first paint has stored the shapes.
                tempCursor = HP.moveCursor;

                // if over arrow...
            } else if (this.arrowPath != null && this.arrowPath.contains(x, y)) {
                tempCursor = HP.handCursor;
            }

            if (this.getCursor().getType() != tempCursor.getType()) {
                this.setCursor(tempCursor);
            }
        }

        // convert screen point to image location
        private Point2D screenToImage(double x, double y) {

            // translate to panel centre
            final double px = x - (this.getWidth() / 2.0);
            // Inverts the mapping in paintComponent: the offset from the panel centre times scale
            // is added to the image centre. For example, with a panel 2280 wide, scale 2 and x
            // 1240, a 1000-wide image gives (1240 - 1140) × 2 + 500 = 700. The scale used is the
            // one from the latest paint.
            final double py = y - (this.getHeight() / 2.0);

            // scale to image coordinates
            final double tx = px * this.scale + TrDialog.this.imageWidth / 2.0;
            final double ty = py * this.scale + TrDialog.this.imageHeight / 2.0;

            return new Point2D.Double(tx, ty);
        }
    }// end of inner class _TransPanel
}//end of class TrDialog
