/*
 * Provides the transform tool for the main image or a selection: a five-tab panel (size, flip,
 * rotate, skew, perspective) whose buttons, fields, spinners and draggable corner overlays lead to
 * actionPerformed, which checks the input and calls a matching *Later method. Each *Later method
 * checks size limits with canvas.checkSize where needed and queues the matching *Image method
 * through owner.queueAction. The size and perspective tabs each draw a dashed overlay registered
 * in trackedItems under its tab index, "0" or "4", and refreshOverlays re-registers only the
 * overlay of the selected tab. Resize, rotate and perspective keep the pre-transform image in a
 * temp file so repeated applications restart from it; clearStaleState drops these caches when a
 * different kind of transform runs or the image changes elsewhere, and the busy flags keep a cache
 * while its own transform runs. createPopup must run before the event methods, which read the
 * widgets it builds, and clearState nulls them again.
 */
package djbo.hlpt;

import com.jhlabs.image.PerspectiveFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class TrnsTl extends Tl implements ActionListener {

    /**
     * The order in which createPopup adds tabs fixes the indices tested throughout: 0 size, 1
     * flip, 2 rotate, 3 skew, 4 perspective.
     */
    private JTabbedPane tabs;
    private HIconSingleClickBtn flipHorizBtn;
    private HIconSingleClickBtn flipVertBtn;
    private JTextField widthField;
    private JTextField heightField;
    private JToggleButton lockAspectToggle;
    private HIconSingleClickBtn applySizeBtn;
    private RotCtrlPl rotateControl;
    private JTextField hSkewField;
    private JTextField vSkewField;
    private HIconSingleClickBtn applySkewBtn;
    /**
     * Width and height last shown in the size fields; readSizeFields compares freshly parsed text
     * with them to tell which field changed, then stores the result here.
     */
    private int origWidth;
    private int origHeight;
    /**
     * Width divided by height, captured when the size fields are synced from the image or the lock
     * toggle is clicked; an 800 by 400 image gives 2.0.
     */
    private float aspectRatio = 1;
    /**
     * Dashed rectangle with four corner markers for the size tab; stays null until
     * updateSizeOverlay first runs with tab 0 selected, and clearSizeState sets it back to null.
     */
    private GhostDashLnShapeGraphOvrl sizeOverlay;
    /**
     * Image as it was before the first resize, so later resizes scale that image again instead of
     * an already scaled result; deleted by clearSizeState.
     */
    private File tempImageFile;
    /**
     * True only while resizeImage runs; it makes clearSizeState keep the cache and makes
     * onImageChanged return at once.
     */
    private boolean sizeBusy;
    /**
     * Set when Enter is typed in a size field; with the aspect lock on, the apply handler derives
     * the height from the width when it is true and the width from the height otherwise.
     */
    private boolean widthEdited;
    /**
     * Image as it was before the first rotation by an angle that is not a multiple of 90 degrees,
     * read back by rotateLater for the next rotation.
     */
    private File rotateTempFile;
    /**
     * Total rotation relative to the cached image; rotating by 30 and then 20 stores 50, and the
     * second call rotates the cached image by 50 in one step.
     */
    private double rotateAngle;
    private boolean rotateBusy;
    private HIconSingleClickBtn applyPerspBtn;
    private JSpinner topLeftXSpinner;
    private JSpinner topLeftYSpinner;
    private JSpinner topRightXSpinner;
    private JSpinner topRightYSpinner;
    private JSpinner bottomRightXSpinner;
    private JSpinner bottomRightYSpinner;
    private JSpinner bottomLeftXSpinner;
    private JSpinner bottomLeftYSpinner;
    private GhostDashLnShapeGraphOvrl perspOverlay;
    /**
     * Index of the marker held by the pointer, shared by the size and perspective tabs; set when a
     * press lands on a marker, cleared on release.
     */
    private Integer selectedCorner;
    /**
     * True while code writes spinner values, so the spinner change listener ignores those writes.
     */
    private boolean settingSpinners;
    private File perspTempFile;
    /**
     * Start point for Ctrl-constrained corner drags; null until Ctrl is held during a drag.
     */
    private Point dragStart = null;
    private boolean perspBusy;
    /**
     * Set when a perspective corner is pressed or a corner spinner is edited; perspectiveLater
     * does nothing while it is false and clears it after queuing the work.
     */
    private boolean perspPending;
    /**
     * Last pointer position of a selection drag; non-null means a drag is in progress, so later
     * drag events keep moving the selection even when the pointer leaves it.
     */
    private Point dragLast = null;


    TrnsTl(HP owner, ImCanv canvas) {

        super(owner, canvas);
    }

    /**
     * Builds one of the eight corner spinners: an integer model starting at 0 with range -99999 to
     * 99999 and step 1, the shared perspective listener, and a tooltip such as "x coordinate of
     * the image top-left corner point".
     */
    private JSpinner createCornerSpinner(char axis, String corner, ChangeListener listener) {

        JSpinner spinner = new JSpinner(new SpinnerNumberModel(0, -99999, 99999, 1));

        UIUtils.setSpinnerColumns(spinner, 4);
        owner.attachKeyHandler("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(spinner));
        spinner.setToolTipText(axis + " coordinate of the image " + corner + " corner point");
        spinner.addChangeListener(listener);
        return spinner;
    }

    @Override
    final Icon getIcon() {

        return UIUtils.loadImageIcon("transform.gif");
    }

    @Override
    final String getTitle() {

        return "Transform (resize, flip, rotate, skew, perspective)";
    }

    @Override
    final void describe(StyledDocument doc) {

        // Each inner array is one run of help text or an icon, with an optional style name as its
        // second element.
        QG.appendRuns(doc, new Object[][]{
                {"    "}, {getIcon()}, {"  "}, {"Transform Tool:", "bold_und"},
                {"   Transforms the main image or selected area with resize, flip, rotate, skew, perspective."},
                {"\n\n              To change the "}, {"Size", "regular_und"},
                {" of the image or selected area, drag the highlighted corner points and then"},
                {"\n              click the [ "}, {UIUtils.loadImageIcon("enter.gif")},
                {" ] button. You can also type the new width and height directly into the text boxes."},
                {"\n              If the [ "}, {UIUtils.loadImageIcon("locked_padlock.gif")},
                {" ] button is on, then the relative width and height of the image is kept the same."},
                {"\n\n              Use the [ "}, {UIUtils.loadImageIcon("flip_horiz.gif")},
                {" ] and [ "}, {UIUtils.loadImageIcon("flip_vert.gif")},
                {" ] buttons to "}, {"Flip", "regular_und"},
                {" the image or selected area horizontally or vertically."},
                {"\n\n              To "}, {"Rotate", "regular_und"},
                {" the image or selected area, enter a rotation in degrees or choose -90, 180, 90 and click the [ "},
                {UIUtils.loadImageIcon("rotate.gif")}, {" ]"}, {"\n              button."},
                {"\n\n              To "}, {"Skew", "regular_und"},
                {" the image or selected area, enter a horzontal and/or vertical skew from -89 to 89 and click the [ "},
                {UIUtils.loadImageIcon("enter.gif")}, {" ]"}, {"\n              button."},
                {"\n\n              To adjust the "}, {"Perspective", "regular_und"},
                {" view of the image or selected area, drag the highlighted corner points and then"},
                {"\n              click the [ "}, {UIUtils.loadImageIcon("enter.gif")},
                {" ] button.  Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right."},
                {"\n\n              If an area of the image is selected (the  "}, {owner.selectionAreaButton.getSelectedIcon()},
                {"  button is on), then only the area the will be changed."}
        });
    }

    /**
     * Saves the lock state, rotation option, selected tab and skew texts to preferences. The busy
     * flags are reset before clearStaleState(-1) so none of the clear methods returns early, and
     * all three temp files are deleted.
     */
    @Override
    final void onDispose() {

        PFileManager.putBoolean("transform_resize_lock_aspect", lockAspectToggle.isSelected());
        rotateControl.savePreferences("transform_rotation_option", "transform_rotation_custom_value");
        sizeBusy = false;
        rotateBusy = false;
        perspBusy = false;
        clearStaleState(-1);
        // controlPanel holds the tab pane assigned at the end of createPopup.
        PFileManager.putInt("transform_tab_idx", ((JTabbedPane) controlPanel).getSelectedIndex());
        PFileManager.putString("transform_hskew", hSkewField.getText());
        PFileManager.putString("transform_vskew", vSkewField.getText());
    }

    @Override
    final HPopupWin createPopup(PaintOpInfo p) {

        // Create tabbed section
        tabs = new JTabbedPane(JTabbedPane.TOP);

        // / Flip buttons
        // Create icon buttons
        flipHorizBtn = UIUtils.createIconButton(UIUtils.loadImageIcon("flip_horiz.gif"), "Flip horizontally", 13, 13);
        flipHorizBtn.applyIconStyle();
        flipHorizBtn.addActionListener(this);
        owner.bindActions(flipHorizBtn.getButton(), null);

        flipVertBtn = UIUtils.createIconButton("flip_vert.gif", "Flip vertically", 13, 13);
        flipVertBtn.applyIconStyle();
        flipVertBtn.addActionListener(this);
        owner.bindActions(flipVertBtn.getButton(), null);

        // / Size buttons
        // Create lock toggle
        lockAspectToggle = UIUtils.createLockButton();
        owner.bindActions(lockAspectToggle, null);
        lockAspectToggle.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Clicking the lock recaptures the ratio from the size currently in the fields, so
                // locking after typing 300 by 100 keeps 3.0 for later edits.
                aspectRatio = (float) origWidth / origHeight;
            }
        });

        // Create RotCtrlPl
        rotateControl = new RotCtrlPl(PFileManager.getInt("transform_rotation_option", 0), PFileManager.getStringOrDefault(
                "transform_rotation_custom_value", ""), null, false, false, owner);
        // The rotation panel gets its saved option index and custom value; registering this tool
        // as its listener makes the panel the event source that actionPerformed tests for.
        rotateControl.setListener(this);

        // Create apply button
        applySkewBtn = UIUtils.createEnterButton("Apply skew");
        applySkewBtn.addActionListener(this);
        owner.bindActions(applySkewBtn.getButton(), null);

        // Create apply button
        applySizeBtn = UIUtils.createEnterButton("Apply size change");
        applySizeBtn.addActionListener(this);
        owner.bindActions(applySizeBtn.getButton(), null);

        // Create apply button
        applyPerspBtn = UIUtils.createEnterButton("Apply perspective");
        applyPerspBtn.addActionListener(this);
        owner.bindActions(applyPerspBtn.getButton(), null);

        // Create layouts
        final FlowLayout spacedLayout = new FlowLayout(FlowLayout.LEFT, 5, 3);
        final FlowLayout tightLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);

        // / Create size panel
        // Create width field
        FocusListener sizeFocusListener = new FocusListener() {

            // Leaving a size field re-parses both fields, so any text left behind is normalised
            // and the overlay follows it.
            public void focusLost(FocusEvent e) {

                readSizeFields();
            }

            public void focusGained(FocusEvent e) {

                // Do nothing
            }
        };
        KeyAdapter sizeKeyAdapter = new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() == '\n') {
                    // Respond to enter key
                    widthEdited = (e.getSource() == widthField);
                    // The field that had focus is recorded before the apply button is clicked, so
                    // with the aspect lock on the typed value is kept and the other dimension is
                    // derived from it.
                    applySizeBtn.doClick();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {

                // Get textfield
                JTextField fld = (JTextField) e.getSource();
                // Each keystroke that leaves text re-parses the fields so the overlay tracks
                // typing; an empty field is skipped, because parsing it would fail and
                // readSizeFields would write the previous value straight back while the user is
                // retyping.
                if (fld.getText().length() > 0) {
                    readSizeFields();
                }
            }
        };
        // The bounds 0 and 999999 given to the validated field match the 999999 cap that
        // readSizeFields applies.
        widthField = UIUtils.createValidatedField("", 5, true, new Double(0), new Double(999999), null);
        widthField.setToolTipText("New width");
        owner.attachKeyHandler("EditableJComboBoxOrTextField", widthField);
        widthField.addKeyListener(sizeKeyAdapter);
        widthField.addFocusListener(sizeFocusListener);
        JPanel widthPanel = new JPanel(spacedLayout);
        widthPanel.add(new JLabel(UIUtils.loadImageIcon("circle_hdiameter_icon.gif")));
        widthPanel.add(widthField);

        // Create height field
        heightField = UIUtils.createValidatedField("", 5, true, new Double(0), new Double(999999), null);
        heightField.setToolTipText("New height");
        owner.attachKeyHandler("EditableJComboBoxOrTextField", heightField);
        heightField.addKeyListener(sizeKeyAdapter);
        heightField.addFocusListener(sizeFocusListener);
        JPanel heightPanel = new JPanel(spacedLayout);
        heightPanel.add(new JLabel(UIUtils.loadImageIcon("circle_vdiameter_icon.gif")));
        heightPanel.add(heightField);

        // Create apply panel
        boolean lock = PFileManager.getBoolean("transform_resize_lock_aspect", true);
        // With no saved preference the aspect lock starts on.
        lockAspectToggle.setSelected(lock);
        JPanel lockAspectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        lockAspectPanel.add(lockAspectToggle);
        JPanel applySizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        applySizePanel.add(applySizeBtn.getButton());
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(lockAspectPanel, BorderLayout.NORTH);
        buttonPanel.add(applySizePanel, BorderLayout.SOUTH);

        // Create size panel
        JPanel bigPanel = new JPanel(new GridLayout(2, 1));
        bigPanel.add(widthPanel);
        bigPanel.add(heightPanel);
        JPanel panel = new JPanel(tightLayout);
        panel.add(new JLabel("  Size: "));
        panel.add(bigPanel);
        panel.add(buttonPanel);

        // Add to tab backbone
        tabs.addTab(" Size ", UIUtils.loadImageIcon("size.gif"), panel);
        // Tooltip indices follow the order of addTab calls, so this is tab 0.
        tabs.setToolTipTextAt(0, "Make image bigger or smaller");

        // / Create flip panel
        panel = new JPanel(spacedLayout);
        panel.add(new JLabel(" Flip: "));
        panel.add(flipHorizBtn.getButton());
        panel.add(flipVertBtn.getButton());

        // Add to tab backbone
        tabs.addTab(" Flip ", UIUtils.loadImageIcon("flip_horiz.gif"), panel);
        tabs.setToolTipTextAt(1, "Flip image horizontally or vertically");

        // / Create rotate panel
        tabs.addTab(" Rotate ", rotateControl.getIconButton().getIcon(), rotateControl);
        // The rotate tab shows the rotation panel itself, with the icon of its own button.
        tabs.setToolTipTextAt(2, "Rotate image");

        // / Create skew panels
        KeyAdapter skewKeyAdapter = new KeyAdapter() {

            // Enter in either skew field clicks the skew apply button, the same as onEnterKey does
            // on tab 3.
            @Override
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() == '\n') {
                    // Respond to enter key
                    applySkewBtn.doClick();
                }
            }
        };

        // Create fields
        hSkewField = UIUtils.createValidatedField("", 4, true, new Double(-89), new Double(89), null);
        // Skew fields accept -89 to 89 degrees; the last text is restored from preferences, and an
        // empty field counts as 0 when the skew is applied.
        hSkewField.setText(PFileManager.getStringOrDefault("transform_hskew", ""));
        hSkewField.setToolTipText("Apply horizontal skew (-89 to 89 degrees)");
        hSkewField.addKeyListener(skewKeyAdapter);
        owner.attachKeyHandler("EditableJComboBoxOrTextField", hSkewField);
        // / Create horiz panel
        panel = new JPanel(spacedLayout);
        ImageIcon hSkewIcon = UIUtils.loadImageIcon("skew_horiz.gif");
        panel.add(new JLabel(hSkewIcon));
        panel.add(hSkewField);

        // Create fields
        vSkewField = UIUtils.createValidatedField("", 4, true, new Double(-89), new Double(89), null);
        vSkewField.setText(PFileManager.getStringOrDefault("transform_vskew", ""));
        vSkewField.setToolTipText("Apply vertical skew (-89 to 89 degrees)");
        vSkewField.addKeyListener(skewKeyAdapter);
        owner.attachKeyHandler("EditableJComboBoxOrTextField", vSkewField);
        // / Create vert panel
        JPanel vSkewPanel = new JPanel(spacedLayout);
        vSkewPanel.add(new JLabel(UIUtils.loadImageIcon("skew_vert.gif")));
        vSkewPanel.add(vSkewField);

        // Create skew panel
        JPanel skewPanel = new JPanel(new GridLayout(2, 1));
        skewPanel.add(panel);
        skewPanel.add(vSkewPanel);
        panel = new JPanel(tightLayout);
        panel.add(new JLabel("  Skew: "));
        panel.add(skewPanel);
        panel.add(applySkewBtn.getButton());

        // Add to tab backbone
        tabs.addTab(" Skew ", hSkewIcon, panel);
        tabs.setToolTipTextAt(3, "Skew image");

        // / / Create perspective panels
        ChangeListener perspCornerListener = new ChangeListener() {

            // Reacts only to user edits. A valid quad redraws the outline and marks the
            // perspective as pending; an invalid or unreadable one writes the spinners back from
            // the overlay markers, undoing the edit, and the settingSpinners flag set by
            // setCornerSpinners stops that write from re-entering here.
            public void stateChanged(ChangeEvent evt) {

                if (!settingSpinners) {
                    // Convert points from spinners
                    Point2D[] corners = readCornerPoints();
                    // Is shape a valid polygon?
                    if (isValidQuad(corners)) {
                        updatePerspOverlay(true);
                        perspPending = true;
                    } else {
                        setCornerSpinners(null);
                    }
                }
            }
        };

        // Create corner spinners
        topLeftXSpinner = createCornerSpinner('x', "top-left", perspCornerListener);
        topLeftYSpinner = createCornerSpinner('y', "top-left", perspCornerListener);
        topRightXSpinner = createCornerSpinner('x', "top-right", perspCornerListener);
        topRightYSpinner = createCornerSpinner('y', "top-right", perspCornerListener);
        bottomRightXSpinner = createCornerSpinner('x', "bottom-right", perspCornerListener);
        bottomRightYSpinner = createCornerSpinner('y', "bottom-right", perspCornerListener);
        bottomLeftXSpinner = createCornerSpinner('x', "bottom-left", perspCornerListener);
        bottomLeftYSpinner = createCornerSpinner('y', "bottom-left", perspCornerListener);

        // Read and build corner icons
        BufferedImage image = UIUtils.readImage("persppnt.gif");
        // The image read from persppnt.gif is the top-left icon; each later flip acts on the
        // previous result, so horizontal gives top-right, vertical then gives bottom-right, and
        // horizontal again gives bottom-left.
        ImageIcon topLIcon = new ImageIcon(image);

        image = ImUtils.flip(image, true, false);
        ImageIcon topRIcon = new ImageIcon(image);

        image = ImUtils.flip(image, false, true);
        ImageIcon bottomRIcon = new ImageIcon(image);

        image = ImUtils.flip(image, true, false);
        ImageIcon bottomLIcon = new ImageIcon(image);

        // Create top-left panel
        JPanel topLeftXStrip = new JPanel(tightLayout);
        topLeftXStrip.add(new JLabel(topLIcon));
        topLeftXStrip.add(new JLabel("  X"));
        topLeftXStrip.add(topLeftXSpinner);
        JPanel topLeftYStrip = new JPanel(tightLayout);
        topLeftYStrip.add(new JLabel(" Y"));
        topLeftYStrip.add(topLeftYSpinner);

        // Create top-right panel
        JPanel topRightXStrip = new JPanel(tightLayout);
        topRightXStrip.add(new JLabel(topRIcon));
        topRightXStrip.add(new JLabel("  X"));
        topRightXStrip.add(topRightXSpinner);
        JPanel topRightYStrip = new JPanel(tightLayout);
        topRightYStrip.add(new JLabel(" Y"));
        topRightYStrip.add(topRightYSpinner);

        // Create bottom-right panel
        JPanel bottomRightXStrip = new JPanel(tightLayout);
        bottomRightXStrip.add(new JLabel(bottomRIcon));
        bottomRightXStrip.add(new JLabel("  X"));
        bottomRightXStrip.add(bottomRightXSpinner);
        JPanel bottomRightYStrip = new JPanel(tightLayout);
        bottomRightYStrip.add(new JLabel(" Y"));
        bottomRightYStrip.add(bottomRightYSpinner);

        // Create bottom-left panel
        JPanel bottomLeftXStrip = new JPanel(tightLayout);
        bottomLeftXStrip.add(new JLabel(bottomLIcon));
        bottomLeftXStrip.add(new JLabel("  X"));
        bottomLeftXStrip.add(bottomLeftXSpinner);
        JPanel bottomLeftYStrip = new JPanel(tightLayout);
        bottomLeftYStrip.add(new JLabel(" Y"));
        bottomLeftYStrip.add(bottomLeftYSpinner);

        // Create left group
        JPanel leftGroup = new JPanel(new GridLayout(2, 2, 2, 8));
        // The left group holds the top-left and bottom-left strips and the right group the other
        // two, so the grid mirrors where the corners sit on the image.
        leftGroup.add(topLeftXStrip);
        leftGroup.add(topLeftYStrip);
        leftGroup.add(bottomLeftXStrip);
        leftGroup.add(bottomLeftYStrip);

        // Create right group
        JPanel rightGroup = new JPanel(new GridLayout(2, 2, 2, 8));
        rightGroup.add(topRightXStrip);
        rightGroup.add(topRightYStrip);
        rightGroup.add(bottomRightXStrip);
        rightGroup.add(bottomRightYStrip);

        // Create corner stack
        JPanel cornerStack = new JPanel(new GridLayout(1, 2, 0, 0));
        cornerStack.add(leftGroup);
        cornerStack.add(rightGroup);

        // Create horiz panel
        JPanel horizPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        horizPanel.add(new JLabel("  Perspective:   "));
        horizPanel.add(cornerStack);
        horizPanel.add(applyPerspBtn.getButton());

        // Add to tab backbone
        ImageIcon perspIcon = UIUtils.loadImageIcon("persp.gif");
        tabs.addTab(" Perspective ", perspIcon, horizPanel);
        tabs.setToolTipTextAt(4, "Adjust image to give perspective view");

        // Restore tab selection
        int idx = PFileManager.getIntClamped("transform_tab_idx", 0, 0, tabs.getTabCount() - 1);
        // The saved tab index is clamped to 0 to tabCount-1, so an out-of-range preference still
        // selects an existing tab.
        tabs.setSelectedIndex(idx);

        // A change in the selected tab affects overlay state on canvas
        tabs.addChangeListener(new ChangeListener() {

            // On a tab switch the size fields are synced first if the size overlay was never made,
            // so its rectangle is built from the image size; refreshOverlays then registers only
            // the overlay of the new tab.
            public void stateChanged(ChangeEvent evt) {

                // Not yet initialized
                if (sizeOverlay == null) {
                    // syncFieldsFromImage does nothing unless the size tab is selected, and it
                    // runs before refreshOverlays so origWidth and origHeight hold the image size
                    // when updateSizeOverlay first builds the rectangle.
                    syncFieldsFromImage();
                }
                // Update overlays
                refreshOverlays(true);
            }
        });

        // Set tab backbone as controlPanel
        controlPanel = tabs;

        // Update fields
        syncFieldsFromImage();
        // Update overlay
        refreshOverlays(true);
        // The tab pane is handed over through controlPanel, not through the return value.
        return (null);
    }

    @Override
    final void clearState(PaintOpInfo p) {

        // Undoes everything createPopup built. A changed selection is passed to setOptions(false,
        // true), the same call onDrag makes, then the caches are dropped, the canvas repainted and
        // preferences saved, and only then are the widget references nulled before the superclass
        // runs.
        PntOperable operable = p.getOperable();

        if (operable == selection && selection.isPixelsChanged()) {
            operable.setOptions(false, true);
        }
        clearStaleState(-1);

        canvas.repaint();
        // onDispose reads lockAspectToggle, rotateControl, controlPanel and the skew fields, so it
        // has to run before they are nulled below.
        onDispose();

        tabs = null;
        widthField = null;
        heightField = null;
        hSkewField = null;
        vSkewField = null;

        sizeOverlay = null;
        tempImageFile = null;

        rotateTempFile = null;

        topLeftXSpinner = null;
        topLeftYSpinner = null;
        topRightXSpinner = null;
        topRightYSpinner = null;
        bottomRightXSpinner = null;
        bottomRightYSpinner = null;
        bottomLeftXSpinner = null;
        bottomLeftYSpinner = null;

        perspOverlay = null;
        selectedCorner = null;
        perspTempFile = null;
        dragStart = null;

        flipHorizBtn = null;
        flipVertBtn = null;
        lockAspectToggle = null;
        rotateControl = null;
        applySkewBtn = null;
        applySizeBtn = null;
        applyPerspBtn = null;
        dragLast = null;

        super.clearState(p);
    }

    @Override
    final void onImageChanged(PaintOpInfo p) {

        // Skip while a transform is running
        if (perspBusy || sizeBusy) {
            // Resize and perspective change the image themselves while their busy flag is set, so
            // the rebuild is skipped and their caches, fields and overlays stay as they are.
            return;
        }
        // Any other image change makes all cached originals stale, so they are dropped before the
        // fields and overlays are rebuilt from the new image.
        clearStaleState(-1);

        canvas.repaint();
        // Update fields
        syncFieldsFromImage();
        // Update overlay
        refreshOverlays(true);
    }

    @Override
    final void onActivate() {

        clearStaleState(-1);
    }

    @Override
    final void setActive(boolean active) {

        // Activation in either direction drops all caches and rebuilds fields and overlays; the
        // flag itself is not used.
        clearStaleState(-1);

        canvas.repaint();
        // Update fields
        syncFieldsFromImage();
        // Update overlay
        refreshOverlays(true);
    }

    @Override
    final void onToolChanged(boolean keepSelection) {

        // Caches and overlays are dropped before the tool changes, so no temp file outlives the
        // tool.
        clearStaleState(-1);
        super.onToolChanged(keepSelection);
    }

    @Override
    final void activate() {

        super.activate();
        // HP activates the tool after createPopup, so the overlays just cleared are rebuilt.
        refreshOverlays(true);
    }

    @Override
    final void clearSelectionUi() {

        // Forgetting both drag points makes the next press start a new drag instead of continuing
        // an old one.
        dragStart = null;
        dragLast = null;
        super.clearSelectionUi();
    }

    private void clearStaleState(int exceptTab) {

        // exceptTab is a tab index whose cache is kept; -1 clears all three. Flip (1) and skew (3)
        // have no cache of their own, so passing them clears size, rotate and perspective state
        // alike.
        if (exceptTab != 0) {
            clearSizeState();
        }
        if (exceptTab != 2) {
            clearRotateState();
        }
        if (exceptTab != 4) {
            clearPerspState();
        }
    }

    private void clearSizeState() {

        // Nothing is cleared while a resize runs, because resizeImage reads and writes
        // tempImageFile.
        if (sizeBusy) {
            return;
        }
        if (tempImageFile != null) {
            tempImageFile.delete();
            tempImageFile = null;
        }
        // Removing overlay "0" and nulling sizeOverlay makes the next updateSizeOverlay build a
        // fresh rectangle from the operable's offset and origWidth by origHeight. selectedCorner
        // is shared with the perspective tab, so a corner drag on either tab ends here.
        AbstractGraphOvrl.removeNamed(trackedItems, "0");
        sizeOverlay = null;
        selectedCorner = null;
        sizeBusy = false;
    }

    private void clearRotateState() {

        // The rotate cache is kept while rotateImage runs; otherwise the file is deleted and the
        // total angle reset, so the next rotation starts from the current image.
        if (rotateBusy) {
            return;
        }
        if (rotateTempFile != null) {
            rotateTempFile.delete();
            rotateTempFile = null;
        }
        // With rotateTempFile null, rotateLater treats the next angle as relative to the current
        // image.
        rotateAngle = 0;
    }

    private void clearPerspState() {

        // Dropping perspOverlay also makes the next updatePerspOverlay reset all eight spinners to
        // the current image bounds.
        if (perspBusy) {
            return;
        }
        if (perspTempFile != null) {
            perspTempFile.delete();
            perspTempFile = null;
        }
        AbstractGraphOvrl.removeNamed(trackedItems, "4");
        perspOverlay = null;
        selectedCorner = null;
        perspBusy = false;
        // Clearing settingSpinners and perspPending means the spinners react to edits again and a
        // later apply does nothing until a corner is moved.
        settingSpinners = false;
        perspPending = false;
    }

    @Override
    final void onPress(PaintOpInfo p, boolean drag) {

        // Runs on the press and again on each drag step. The first call with no corner held
        // hit-tests the markers of the selected tab and, on a hit, remembers the corner; later
        // calls move that corner. If no corner handled the event and the operable is the
        // selection, the event drags the selection instead.
        boolean consumed = false;

        // Source image
        PntOperable operable = p.getOperable();
        int x = p.coord.x;
        int y = p.coord.y;
        double exactX = p.coord.exactX;
        double exactY = p.coord.exactY;

        // Corner being dragged, if any
        Integer thisCorner = selectedCorner;

        // If we are showing size tab
        if (tabs.getSelectedIndex() == 0) {
            // Corner point markers
            List markers = sizeOverlay.getMarkers();
            if (thisCorner != null) {
                // Ctrl constrains the size corner only while the aspect lock is off; with the lock
                // on, the other dimension is derived anyway.
                int selected = thisCorner;
                // Ctrl restricts movement to a straight line when aspect is not locked
                if (canvas.ctrlDown && !lockAspectToggle.isSelected()) {
                    // The first event with Ctrl held records the point; later ones replace the
                    // pointer with what Geo.constrainToAxis returns for that start and the current
                    // point.
                    if (dragStart == null) {
                        // Record start
                        dragStart = new Point(x, y);
                    } else {
                        // Build straight line
                        Point2D pnt = Geo.constrainToAxis(dragStart.x, dragStart.y, x, y);
                        // Convert to integer
                        x = (int) Math.round(pnt.getX());
                        y = (int) Math.round(pnt.getY());
                    }
                }
                // Target point and the opposite corner
                Point2D aim = new Point2D.Double(x, y);
                // The code treats markers as 0 top-left, 1 top-right, 2 bottom-right and 3
                // bottom-left, so (selected + 2) % 4 is the diagonally opposite corner, which
                // stays fixed; dragging marker 1 keeps marker 3 in place.
                Point2D anchor = ((GhostPointMarkerGraphOvrl) markers.get((selected + 2) % 4)).getPoint();

                // Don't let corners pass each other
                Double xMin = null;
                // Null bounds are filled below from the anchor and the new size; one of xMin and
                // xMax, and one of yMin and yMax, is always the anchor coordinate.
                Double yMin = null;
                Double xMax = null;
                Double yMax = null;
                // Markers 0 and 3 sit on the left, so they may not pass right of the anchor; 1 and
                // 2 may not pass left of it. Dragging the top-left marker to x 150 with the anchor
                // at x 100 clamps x to 100, giving width 0, which becomes 1 below.
                if (selected == 0 || selected == 3) {
                    if (aim.getX() > anchor.getX()) {
                        aim = new Point2D.Double(anchor.getX(), aim.getY());
                    }
                    xMax = anchor.getX();
                } else {
                    if (aim.getX() < anchor.getX()) {
                        aim = new Point2D.Double(anchor.getX(), aim.getY());
                    }
                    xMin = anchor.getX();
                }
                // Markers 0 and 1 sit on the top, so they may not pass below the anchor, and
                // markers 2 and 3 may not pass above it.
                if (selected == 0 || selected == 1) {
                    if (aim.getY() > anchor.getY()) {
                        aim = new Point2D.Double(aim.getX(), anchor.getY());
                    }
                    yMax = anchor.getY();
                } else {
                    if (aim.getY() < anchor.getY()) {
                        aim = new Point2D.Double(aim.getX(), anchor.getY());
                    }
                    yMin = anchor.getY();
                }
                // Get current position
                Point2D last = ((GhostPointMarkerGraphOvrl) markers.get(selected)).getPoint();
                // Move corner
                if (!last.equals(aim)) {
                    // Calculate corresponding width and height
                    double width = Math.abs(aim.getX() - anchor.getX());
                    // The size is the distance from the clamped target to the anchor in each axis.
                    double height = Math.abs(aim.getY() - anchor.getY());
                    // Maintain aspect ratio?
                    if (lockAspectToggle.isSelected()) {
                        Rectangle maxBounds = operable.getImageBounds();

                        // Which axis changed most from original?
                        double xAmt = (width / maxBounds.getWidth());
                        double yAmt = (height / maxBounds.getHeight());
                        // With the lock on, the axis that grew or shrank most relative to the
                        // image bounds wins and the other follows it. For a 200 by 100 image
                        // dragged to 300 by 120, xAmt 1.5 beats yAmt 1.2, so the height becomes
                        // round(100 * 1.5) = 150.
                        if (xAmt > yAmt) {
                            height = Math.round(maxBounds.getHeight() * xAmt);
                        } else {
                            width = Math.round(maxBounds.getWidth() * yAmt);
                        }
                    }
                    // New rectangle needs to be at least 1x1
                    if (width < 1) {
                        // A zero-width or zero-height rectangle is never produced; both sides are
                        // at least 1.
                        width = 1;
                    }
                    if (height < 1) {
                        height = 1;
                    }
                    // For corners on the left or top, the free edge is measured back from the
                    // anchor. Dragging top-left with the anchor at (300, 200) to a size of 100 by
                    // 50 gives the rectangle (200, 150, 100, 50).
                    if (xMin == null) {
                        xMin = xMax - width;
                    }
                    if (yMin == null) {
                        yMin = yMax - height;
                    }
                    // Resize overlay
                    sizeOverlay.setShape(new Rectangle2D.Double(xMin, yMin, width, height));
                    // Set fields
                    syncSizeFieldsFromOverlay();
                    // Update overlays
                    updateSizeOverlay(true);
                }
                // The event counts as handled even when the corner did not move, so holding a
                // corner never drags the selection underneath it.
                consumed = true;
            } else {
                // No corner held yet, so this press is hit-tested against the markers.
                thisCorner = sizeOverlay.markerIndexAt(exactX, exactY);

                // Ctrl held at the press makes the marker's own position, rounded to whole pixels,
                // the start of the constrained line rather than the pointer position.
                if (thisCorner != null && canvas.ctrlDown) {
                    dragStart = new Point(
                            (int) Math.round(((GhostPointMarkerGraphOvrl) markers.get(thisCorner)).getPoint().getX()),
                            (int) Math.round(((GhostPointMarkerGraphOvrl) markers.get(thisCorner)).getPoint().getY()));
                }
                if (thisCorner != null) {
                    selectedCorner = thisCorner;
                    consumed = true;
                }
            }
        } else if (tabs.getSelectedIndex() == 4) {
            // Corner point markers
            List markers = perspOverlay.getMarkers();
            if (thisCorner != null) {
                // Ctrl constrains perspective corners regardless of the aspect lock, starting from
                // the first Ctrl event or from onCtrlChanged.
                if (canvas.ctrlDown) {
                    if (dragStart == null) {
                        // Record start
                        dragStart = new Point(x, y);
                    } else {
                        // Build straight line
                        Point2D pnt = Geo.constrainToAxis(dragStart.x, dragStart.y, x, y);
                        // Convert to integer
                        x = (int) Math.round(pnt.getX());
                        y = (int) Math.round(pnt.getY());
                    }
                }
                // Map points
                Point2D[] quad = new Point2D[4];
                Point2D.Double pnt = new Point2D.Double(x, y);

                // A candidate quad is built with the moved corner and the other three taken from
                // the markers. Only when it passes isValidQuad is the marker moved, the spinners
                // rewritten from the markers, and the outline rebuilt from the spinners; that
                // order matters because updatePerspOverlay reads the spinners. An invalid quad
                // leaves the corner at its last valid spot.
                for (int i = 0; i < 4; i++) {
                    if (thisCorner == i) {
                        quad[i] = pnt;
                    } else {
                        quad[i] = ((GhostPointMarkerGraphOvrl) markers.get(i)).getPoint();
                    }
                }
                // Is shape a valid polygon?
                if (isValidQuad(quad)) {
                    // Update overlay
                    ((GhostPointMarkerGraphOvrl) markers.get(thisCorner)).setPoint(pnt);
                    // Set fields
                    setCornerSpinners(null);
                    // Update overlays
                    updatePerspOverlay(true);
                }
                consumed = true;
            } else {
                thisCorner = perspOverlay.markerIndexAt(exactX, exactY);
                if (thisCorner != null && canvas.ctrlDown) {
                    dragStart = new Point(
                            (int) Math.round(((GhostPointMarkerGraphOvrl) markers.get(thisCorner)).getPoint().getX()),
                            (int) Math.round(((GhostPointMarkerGraphOvrl) markers.get(thisCorner)).getPoint().getY()));
                }
                if (thisCorner != null) {
                    selectedCorner = thisCorner;
                    // Pressing a perspective corner marks a pending change, so the apply button
                    // works after a drag.
                    perspPending = true;
                    consumed = true;
                }
            }
        }
        // Otherwise drag the selected area
        if (!consumed && operable == selection) {
            // Must be initiating drag or continuing previous
            if (dragLast != null || selection.hitsPoint(x, y)) {
                // Moving selected area?
                if (dragLast == null) {
                    // Start drag
                    dragLast = new Point(x, y);
                } else {
                    // Continue drag
                    nudgeSelection(x - dragLast.x, y - dragLast.y);
                    // A selection drag starts only when the press hits the selection, then keeps
                    // going while dragLast is set, moving by the pointer's change since the last
                    // event: from (10, 10) to (14, 9) nudges by (4, -1).
                    dragLast.x = x;
                    dragLast.y = y;
                }
            }
        }
    }

    @Override
    final void onRelease(PaintOpInfo p) {

        // Release ends corner drags, the Ctrl line start and selection drags alike.
        selectedCorner = null;
        dragStart = null;
        dragLast = null;
    }

    @Override
    final Cursor getCursor(PixelCoord p) {

        // Mouse outside the canvas and nothing being dragged
        if (selectedCorner == null && dragLast == null && canvas.getMousePosition() == null) {
            // With the pointer off the canvas and nothing held, the default cursor is shown
            // without any hit test.
            return (HP.defaultCursor);
        }
        // Are we over any corner points?
        if (tabs.getSelectedIndex() == 0 && sizeOverlay != null) {
            // The move cursor is shown only over markers of the overlay for the visible tab, and
            // the hand cursor over the selection; other spots get the default.
            if (sizeOverlay.markerIndexAt(p.exactX, p.exactY) != null) {
                return (HP.moveCursor);
            }
        } else if (tabs.getSelectedIndex() == 4 && perspOverlay != null) {
            if (perspOverlay.markerIndexAt(p.exactX, p.exactY) != null) {
                return (HP.moveCursor);
            }
        }
        if (selection.isSelected() && selection.hitsPoint(p.x, p.y)) {
            return (HP.handCursor);
        }
        return (HP.defaultCursor);
    }

    @Override
    final boolean onEnterKey(PaintOpInfo p) {

        // Enter on the size, skew or perspective tab clicks that tab's apply button; the flip and
        // rotate tabs do nothing, and the key is reported as handled on every tab.
        if (tabs.getSelectedIndex() == 0) {
            applySizeBtn.doClick();
        } else if (tabs.getSelectedIndex() == 3) {
            applySkewBtn.doClick();
        } else if (tabs.getSelectedIndex() == 4) {
            applyPerspBtn.doClick();
        }
        return (true);
    }

    @Override
    final void onCtrlChanged(PaintOpInfo p, boolean ctrlDown, PixelCoord coord) {

        // Ctrl going up drops the Ctrl line start; Ctrl going down during a perspective corner drag
        // restarts it at this point.
        if (ctrlDown) {
            if (tabs.getSelectedIndex() == 4) {
                // If actively dragging corner
                if (selectedCorner != null) {
                    // Pressing Ctrl mid-drag on the perspective tab starts the constrained line at
                    // the current point, so the corner does not jump back to where the drag began.
                    dragStart = new Point(coord.x, coord.y);
                }
            }
        } else {
            // Forget the straight-line start point
            dragStart = null;
        }
    }

    @Override
    final void onDrag(PaintOpInfo p) {

        // A selection whose pixels changed during a drag is passed to setOptions(false, true), as
        // clearState does.
        PntOperable operable = p.getOperable();
        if (operable == selection) {
            if (selection.isPixelsChanged()) {
                operable.setOptions(false, true);
            }
        }
    }

    @Override
    final void onLeftKey() {

        // Arrow keys move the selection and both overlays by one pixel through nudgeSelection.
        nudgeSelection(-1, 0);
    }

    @Override
    final void onRightKey() {

        nudgeSelection(1, 0);
    }

    @Override
    final void onUpKey() {

        nudgeSelection(0, -1);
    }

    @Override
    final void onDownKey() {

        nudgeSelection(0, 1);
    }

    private void nudgeSelection(int dx, int dy) {

        // Which drawing item?
        PntOperable operable = canvas.lastOpInfo.getOperable();
        // Acts only when the last operation targeted the selection. The selection content and any
        // existing overlay move by the same delta, and the perspective spinners are rewritten from
        // the moved markers so the outline and fields stay together.
        if (operable == selection) {
            // Move location of selected area content
            selection.translateOverlay(dx, dy);

            // Move shape overlays
            if (sizeOverlay != null) {
                sizeOverlay.translate(dx, dy);
            }
            if (perspOverlay != null) {
                perspOverlay.translate(dx, dy);

                // Set fields
                setCornerSpinners(null);
            }
            canvas.repaint();
        }
    }

    private void syncFieldsFromImage() {

        // Only for the size tab
        if (tabs.getSelectedIndex() == 0) {
            // Update fields
            PntOperable operable = canvas.lastOpInfo.getOperable();
            // Runs only on the size tab. The fields, origWidth, origHeight and aspectRatio are all
            // reset from the operable; a 640 by 480 image gives a ratio of about 1.333.
            origWidth = operable.getImageWidth();
            origHeight = operable.getImageHeight();

            widthField.setText(String.valueOf(origWidth));
            heightField.setText(String.valueOf(origHeight));
            aspectRatio = (float) origWidth / origHeight;

            // An existing rectangle is reshaped to the operable's bounds; a missing one is built
            // later by updateSizeOverlay.
            if (sizeOverlay != null) {
                sizeOverlay.setShape(operable.getImageBounds());
                // Update overlays
                updateSizeOverlay(true);
            }
        }
    }

    private void flipLater(final boolean horiz) {

        // Before queuing the flip, the resize, rotate and perspective caches are dropped, since
        // after the flip they no longer match the image and would otherwise be read back by the
        // next transform of those kinds.
        clearStaleState(1);

        // Launch action on main dispatch thread
        owner.queueAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                flipImage(horiz);
            }
        }, null);
    }

    private void flipImage(boolean horizontally) {

        // Save memory
        System.gc();

        PntOperable operable = canvas.getActiveOperable();

        BufferedImage src = operable.getImage();
        AffineTransform atx;
        BufferedImage mask = null;

        // Apply scale transformations
        if (horizontally) {
            // Translating by -width and then scaling by -1 maps x to width - x; in a 100-wide
            // image, x 0 goes to 100 and x 100 goes to 0, so the result covers the same area. The
            // vertical case does the same with the height.
            atx = AffineTransform.getScaleInstance(-1, 1);
            atx.translate(-src.getWidth(), 0);
        } else {
            atx = AffineTransform.getScaleInstance(1, -1);
            atx.translate(0, -src.getHeight());
        }
        // Transform image
        if (operable.transformInto(atx, mask)) {
            // Each transform passes setOptions(true, false) only when the operable reports that it
            // changed.
            operable.setOptions(true, false);
        }
    }

    private void resizeLater(final int width, final int height) {

        // If no change in size, no change required
        int currentWidth = canvas.getActiveOperable().getImageWidth();
        int currentHeight = canvas.getActiveOperable().getImageHeight();
        // A non-positive size or one equal to the current size queues nothing.
        if (height <= 0 || width <= 0 || (width == currentWidth && height == currentHeight)) {
            return;
        }
        // Check size limits only when growing
        boolean cancelled = false;
        final CropOrScaleDownInfo info;
        // The size check runs only when the pixel count grows; long arithmetic keeps the product
        // exact, since 50000 by 50000 is 2.5 billion, past the int range. Shrinking leaves info
        // null.
        if (1L * width * height > 1L * currentWidth * currentHeight) {
            info = canvas.checkSize(width, height, true);
            cancelled = info.cancelled;
        } else {
            info = null;
        }
        if (cancelled) {
            // Cancelled by the size check
            return;
        }
        // Launch action on main dispatch thread
        owner.queueAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                resizeImage(width, height, info);
            }
        }, null);
    }

    private void resizeImage(int width, int height, final CropOrScaleDownInfo info) {

        // Keeps the size cache but drops the rotate and perspective caches, since their originals
        // are stale after a resize.
        clearStaleState(0);

        // Save memory
        System.gc();

        try {
            // The flag is set inside the try so the finally block always resets it, even if the
            // resize throws.
            sizeBusy = true;

            // Get configured drawing area
            PntOperable operable = canvas.getActiveOperable();

            BufferedImage img = operable.getImage();

            // Has another transform been applied?
            if (tempImageFile != null) {
                // After the first resize the cached original is read back and scaled again; if
                // reading fails, img stays as the current image. The first resize stores the
                // current image instead; a failed save leaves the cache null, so the next resize
                // also starts from the current image.
                try {
                    img = HP.readFastImage(tempImageFile);
                } catch (IOException ex) {
                    if (HP.debugLog) {
                        ErrorLogger.logError("Error loading image from temp file", ex);
                    }
                }
            } else {
                try {
                    // Keep the original image in a temp file
                    tempImageFile = owner.tempImageFile(img);
                } catch (IOException ex) {
                    if (HP.debugLog) {
                        ErrorLogger.logError("Error saving image to temp file", ex);
                    }
                }
            }
            // Remember image type
            int imageType = img.getType();

            // Render canvas onto image, using selection mask if necessary
            BufferedImage canv = ImUtils.compositeCanvas(operable, img, canvas);
            // When compositeCanvas returns an image other than img, the selection has a shaped
            // mask, so a scaled copy of img is kept as an alpha mask and applied to the result.
            boolean shapeSelection = (img != canv);

            // Target image when the size was capped
            BufferedImage cropTarget = null;

            // Crop/resize to maximum bounds?
            if (info != null) {
                // info is non-null only when the size grew. With crop, the result is drawn into a
                // sub-image of the capped size; with scaleDown, the target size itself is replaced
                // by the capped size.
                if (info.crop) {
                    cropTarget = operable.getSubImage(info.size.width, info.size.height);
                } else if (info.scaleDown) {
                    // If capping size
                    width = info.size.width;
                    height = info.size.height;
                }
            }
            BufferedImage filtered;
            BufferedImage finishMask = null;

            if (shapeSelection) {
                // Mask for scaling alpha
                if (cropTarget != null) {
                    // With a crop target, the mask is drawn at the full requested size into an
                    // image the size of the target, so the mask is cut exactly where the image is.
                    finishMask = ImUtils.createArgbImage(cropTarget.getWidth(), cropTarget.getHeight());
                    Graphics2D g = finishMask.createGraphics();

                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                    // Scale using graphics object
                    g.drawImage(img, 0, 0, width, height, canvas);
                    g.dispose();
                } else {
                    // Scale the image
                    finishMask = ImUtils.convertImageType(img.getScaledInstance(width, height, Image.SCALE_SMOOTH),
                            BufferedImage.TYPE_INT_ARGB);
                }
            }
            // Create final image
            if (cropTarget != null) {
                // The scaled image is drawn at full requested size into the capped target, so
                // whatever lies beyond the cap is cut off.
                filtered = cropTarget;
                Graphics2D g = cropTarget.createGraphics();

                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                // Scale using graphics object
                g.drawImage(canv, 0, 0, width, height, canvas);
                g.dispose();
            } else {
                // Scale the image using awt method
                filtered = ImUtils.convertImageType(canv.getScaledInstance(width, height, Image.SCALE_SMOOTH), imageType);
            }
            // Apply scaled mask to resulting image
            if (finishMask != null) {
                // The scaled alpha is pasted onto the result, so a shaped selection keeps its
                // outline at the new size.
                ImUtils.applyAlphaMask(filtered, finishMask);
            }
            // Move selection to the overlay position
            if (operable == selection) {
                // The selection is moved so its offset matches the overlay's top-left, which
                // changes when a left or top corner was dragged; overlay x 40 with offset 50 moves
                // it by -10.
                Rectangle bounds = sizeOverlay.getBounds();
                selection.translateOverlay(bounds.x - selection.getOffsetX(), bounds.y - selection.getOffsetY());
            }
            // Write final image back to document
            if (operable.pasteImage(filtered, true)) {
                // Add operation to history
                operable.setOptions(true, false);

                // Update size overlay
                if (sizeOverlay != null) {
                    // The overlay is reset to the new bounds after a successful paste, so it
                    // outlines the resized content.
                    sizeOverlay.setShape(operable.getImageBounds());

                    // Update overlays
                    updateSizeOverlay(true);
                }
            }
        } finally {
            sizeBusy = false;
        }
    }

    private void rotateLater(double angle) {

        // Nothing to do for full turns
        if (angle % 360 == 0) {
            // Whole turns, including 0, -360 and 720, queue nothing. Java's % keeps the sign, so
            // -450 becomes -90 below.
            return;
        }

        // Save memory
        System.gc();

        boolean cancelled = false;

        // Source image
        BufferedImage img = canvas.getActiveOperable().getImage();

        // Clamp figure to 0-360
        double rotation = (angle % 360);

        // Has another transform been applied?
        if (rotateTempFile != null) {
            try {
                // With a cached original, the new angle is added to the running total and the
                // original is rotated by the sum, so repeated small turns do not resample the
                // image each time.
                img = HP.readFastImage(rotateTempFile);

                // Rotate the cached original by the accumulated angle
                rotation = (rotateAngle + rotation) % 360;
            } catch (IOException ex) {
                if (HP.debugLog) {
                    ErrorLogger.logError("Error loading image from temp file", ex);
                }
            }
        }
        // Cache total adjustment
        rotateAngle = rotation;

        // Parse angle
        if (rotation < 0) {
            // rotateAngle is stored before this shift and may be negative: a total of -90 followed
            // by 30 gives -60, which becomes 300 here.
            rotation += 360;
        }
        // Right-angle rotations skip the size check below, so info stays null and width and height
        // stay -1; rotateImage never reads them for those angles.
        CropOrScaleDownInfo info = null;
        int width = -1;
        int height = -1;

        // Rotations other than right angles enlarge the bounds
        if (rotation % 90 != 0) {
            int sourceWidth = img.getWidth();
            int sourceHeight = img.getHeight();

            double radians = 2 * Math.PI * rotation / 360;
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);

            // Bounding box of the rotated image: a 100 by 50 image at 30 degrees needs ceil(86.6 +
            // 25) = 112 by ceil(50 + 43.3) = 94.
            width = (int) Math.ceil(sourceWidth * Math.abs(cos) + sourceHeight * Math.abs(sin));
            height = (int) Math.ceil(sourceWidth * Math.abs(sin) + sourceHeight * Math.abs(cos));

            info = canvas.checkSize(width, height, true);
            cancelled = info.cancelled;
        }
        if (cancelled) {
            // Cancelled by the size check
            return;
        }
        // Launch action on main dispatch thread
        final double angle1 = rotation;
        // Final copies let the queued listener carry the values to rotateImage.
        final BufferedImage source1 = img;
        final int width1 = width;
        final int height1 = height;
        final CropOrScaleDownInfo info1 = info;
        owner.queueAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                rotateImage(angle1, source1, width1, height1, info1);
            }
        }, null);
    }

    private void rotateImage(double angle, BufferedImage img, int width, int height, CropOrScaleDownInfo info) {

        // Keeps the rotate cache and drops the size and perspective caches.
        clearStaleState(2);
        try {
            rotateBusy = true;

            // Source image
            PntOperable operable = canvas.getActiveOperable();

            // Initialize adjustment transform
            AffineTransform scaleTransform = null;
            AffineTransform transform = null;
            BufferedImage mask = null;

            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            final double radians = 2 * Math.PI * angle / 360;

            // Rotation centre for right-angle rotations
            int translateX = 0;
            int translateY = 0;
            double rotateX = 0;
            double rotateY = 0;
            // A zero angle arrives only when the running total cancels, such as 30 followed by
            // -30; a zero rotation leaves every point in place whatever the centre.
            if (angle == 0) {
                rotateY = imgHeight / 2.0;
                rotateX = rotateY;
            } else if (angle == 90) {
                // A quarter turn about (h/2, h/2) maps (x, y) to (h - y, x), so the result spans 0
                // to h across and 0 to w down with no extra shift.
                rotateX = imgHeight / 2.0;
                rotateY = rotateX;
            } else if (angle == 180) {
                // A half turn about the centre maps (x, y) to (w - x, h - y), keeping the same
                // extent.
                rotateX = imgWidth / 2.0;
                rotateY = imgHeight / 2.0;
            } else if (angle == 270) {
                // A three-quarter turn about (w/2, w/2) maps (x, y) to (y, w - x), which again
                // spans 0 to h across and 0 to w down.
                rotateX = imgWidth / 2.0;
                rotateY = rotateX;
            } else {
                // Cache original in temp file
                if (rotateTempFile == null) {
                    // The first general rotation stores the image it started from. info is
                    // non-null in this branch, because rotateLater ran checkSize for every angle
                    // that is not a multiple of 90.
                    try {
                        rotateTempFile = owner.tempImageFile(img);
                    } catch (IOException ex) {
                        if (HP.debugLog) {
                            ErrorLogger.logError("Error saving image to temp file", ex);
                        }
                    }
                }
                // Rotated corner positions
                final double cos = Math.cos(radians);
                // Rotating about the origin moves the corners to (0, 0), (w cos, w sin), (-h sin,
                // h cos) and their sum; the smallest x and y of these give the shift that keeps
                // the result at non-negative coordinates.
                final double sin = Math.sin(radians);
                final double widthCos = cos * imgWidth;
                final double widthSin = sin * imgWidth;
                final double heightSin = -sin * imgHeight;
                final double heightCos = cos * imgHeight;
                final double cornerX = heightSin + widthCos;
                final double cornerY = heightCos + widthSin;

                // Calculate translation amounts
                final double topEdgeMinX = Math.min(0, widthCos);
                // For 30 degrees and 100 by 50, the corner x values are 0, 86.6, 61.6 and -25, so
                // minX is -25 and translateX is 25; the y values are all at least 0, so translateY
                // is 0.
                final double bottomEdgeMinX = Math.min(cornerX, heightSin);
                final double minX = Math.min(topEdgeMinX, bottomEdgeMinX);
                final double topEdgeMinY = Math.min(0, widthSin);
                final double bottomEdgeMinY = Math.min(cornerY, heightCos);
                final double minY = Math.min(topEdgeMinY, bottomEdgeMinY);
                if (minX < 0) {
                    translateX = (int) Math.ceil(-minX);
                }
                if (minY < 0) {
                    translateY = (int) Math.ceil(-minY);
                }
                // Build transformations
                if (translateX != 0 || translateY != 0) {
                    transform = AffineTransform.getTranslateInstance(translateX, translateY);
                }
                // If we must scale down
                if (info.scaleDown) {
                    // Scaling down uses the capped size over the computed size plus one in each
                    // axis; cropping instead passes a sub-image of the capped size as the mask.
                    scaleTransform = AffineTransform.getScaleInstance(info.size.getWidth() / (width + 1),
                            info.size.getHeight() / (height + 1));
                } else if (info.crop) {
                    mask = operable.getSubImage(info.size.width, info.size.height);
                }
            }
            // Build rotation transform
            AffineTransform rotateTransform = AffineTransform.getRotateInstance(radians, rotateX, rotateY);

            // Flatten into single translation
            if (transform != null) {
                // Concatenating builds translate times rotate, so points are rotated first and
                // then shifted.
                transform.concatenate(rotateTransform);
                rotateTransform = transform;
            }
            // Flatten into single translation
            if (scaleTransform != null) {
                // The scale is concatenated outermost, so points are rotated, shifted and only
                // then scaled.
                scaleTransform.concatenate(rotateTransform);
                rotateTransform = scaleTransform;
            }
            // Transform image
            if (operable.transformImage(rotateTransform, img, mask)) {
                // The source is img, which may be the cached original rather than the operable's
                // current image.
                operable.setOptions(true, false);
            }
        } finally {
            rotateBusy = false;
        }
    }

    private void skewLater(int hSkew, int vSkew) {

        // Save memory
        System.gc();

        // Ignore out of range values and no skew at all
        if (hSkew < -89 || hSkew > 89) {
            // Both angles are checked again here, and a skew of zero in both axes queues nothing.
            return;
        }
        if (vSkew < -89 || vSkew > 89) {
            return;
        }
        if (hSkew == 0 && vSkew == 0) {
            return;
        }
        // The size for the check comes from the current image; skewImage reads the image again
        // when it runs.
        int currentWidth = canvas.getActiveOperable().getImageWidth();
        int currentHeight = canvas.getActiveOperable().getImageHeight();

        // Calculate translations
        double translateX = currentHeight * Math.tan(2 * Math.PI * hSkew / 360);
        // Each offset is the opposite dimension times tan(angle). At 30° with a height of 100,
        // translateX ≈ 57.7 and the width grows by that. At 89° the factor is about 57.3, so
        // sizes grow quickly and the size check decides.
        double translateY = currentWidth * Math.tan(2 * Math.PI * vSkew / 360);

        // The size is rounded up so fractional offsets still fit. Negative angles give negative
        // offsets, which grow the size by their magnitude.
        final int width = (int) Math.ceil(currentWidth + Math.abs(translateX));
        final int height = (int) Math.ceil(currentHeight + Math.abs(translateY));

        // Check size limits
        final CropOrScaleDownInfo info = canvas.checkSize(width, height, true);
        // A cancelled size check queues nothing; otherwise info carries any crop or scale-down
        // into skewImage.
        if (info.cancelled) {
            // Cancelled by the size check
            return;
        }
        // Launch action on main dispatch thread
        owner.queueAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                skewImage(width, height, translateX, translateY, info);
            }
        }, null);
    }

    private void skewImage(int width, int height, double translateX, double translateY, CropOrScaleDownInfo info) {

        // Passing the skew tab index clears all three caches, since skew keeps none of its own.
        clearStaleState(3);

        // Source image
        PntOperable operable = canvas.getActiveOperable();
        // Dividing the offsets by the image size gives back the tangent of each angle, as long as
        // the image size still matches what skewLater read.
        BufferedImage img = operable.getImage();

        // Horizontal shear factor
        double hShear = (translateX / img.getHeight());

        // Vertical shear factor
        double vShear = (translateY / img.getWidth());

        // Scale translation to capped size
        if (info.scaleDown) {
            // When scaling down, the offsets shrink in proportion to the capped size; the shear
            // factors stay as they were.
            translateX *= info.size.getWidth() / width;
            translateY *= info.size.getHeight() / height;
        }
        // Apply transformation
        AffineTransform atx = new AffineTransform();

        // First translate before skewing
        if (translateX > 0 || translateY > 0) {
            // The shear below maps x to x - hShear * y. A positive angle moves the bottom row left
            // by translateX, so a shift of translateX brings it back to 0; a negative angle moves
            // rows right and needs no shift. Each call concatenates on the right, so points are
            // sheared first and shifted afterwards.
            atx.translate(translateX > 0 ? translateX : 0, translateY > 0 ? translateY : 0);
        }
        // Now skew
        atx.shear(-hShear, -vShear);

        BufferedImage mask = null;

        // If we must scale down
        if (info.scaleDown) {
            // As the last call, the scale acts on points first, before the shear and shift.
            atx.scale(info.size.getWidth() / (width + 1), info.size.getHeight() / (height + 1));
        } else if (info.crop) {
            mask = operable.getSubImage(info.size.width, info.size.height);
        }
        // Transform image
        if (operable.transformInto(atx, mask)) {
            operable.setOptions(true, false);
        }
    }

    private void perspectiveLater(final Point2D tl, final Point2D tr, final Point2D br, final Point2D bl) {

        // Only when the corners changed
        if (!perspPending) {
            // A click with no corner changes since the last apply does nothing.
            return;
        }
        // Save memory
        System.gc();

        // Build polygon from ordered points
        final Polygon poly = new Polygon();

        // Left and top edges round down and right and bottom edges round up, so the bounds cover
        // every fractional corner. Corners at (0, 0), (100.4, 0), (100.4, 50.2) and (0, 50.2) give
        // 101 by 51.
        poly.addPoint((int) Math.floor(tl.getX()), (int) Math.floor(tl.getY()));
        poly.addPoint((int) Math.ceil(tr.getX()), (int) Math.floor(tr.getY()));
        poly.addPoint((int) Math.ceil(br.getX()), (int) Math.ceil(br.getY()));
        poly.addPoint((int) Math.floor(bl.getX()), (int) Math.ceil(bl.getY()));
        // Close the polygon
        poly.addPoint((int) Math.floor(tl.getX()), (int) Math.floor(tl.getY()));

        // Size of the resulting shape
        Rectangle bounds = poly.getBounds();
        // getBounds measures from the smallest to the largest vertex, so the repeated closing
        // point changes nothing.
        final int width = bounds.width;
        final int height = bounds.height;

        // Check size limits
        final CropOrScaleDownInfo info = canvas.checkSize(width, height, false);
        // A cancelled check queues nothing; otherwise info is handed to perspectiveImage with the
        // corners.
        if (info.cancelled) {
            // Cancelled by the size check
            return;
        }
        // Launch action on main dispatch thread
        owner.queueAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                perspectiveImage(tl, tr, br, bl, width, height, info);
            }
        }, null);

        // Cleared after queuing, so a second click without new corner changes does nothing.
        perspPending = false;
    }

    private void perspectiveImage(Point2D tl, Point2D tr, Point2D br, Point2D bl, int width, int height, CropOrScaleDownInfo info) {

        // Keeps the perspective cache and drops the size and rotate caches.
        clearStaleState(4);

        try {
            perspBusy = true;

            // Source image
            PntOperable operable = canvas.getActiveOperable();

            BufferedImage img = operable.getImage();

            // Has another transform been applied?
            if (perspTempFile != null) {
                // The first apply stores the current image, and later applies warp that stored
                // original to the new corners, so repeated adjustments do not compound each other.
                // A failed read keeps the current image.
                try {
                    img = HP.readFastImage(perspTempFile);
                } catch (IOException ex) {
                    if (HP.debugLog) {
                        ErrorLogger.logError("Error loading image from temp file", ex);
                    }
                }
            } else {
                try {
                    // Keep the original image in a temp file
                    perspTempFile = owner.tempImageFile(img);
                } catch (IOException ex) {
                    if (HP.debugLog) {
                        ErrorLogger.logError(null, ex);
                    }
                }
            }
            // With scaleDown, the corners and the source are scaled by the capped size over the
            // needed size; a 4000 wide result capped at 2000 halves every x coordinate and the
            // image width.
            final boolean scaling = info.scaleDown;

            // Scale before applying perspective
            BufferedImage source = img;
            if (scaling) {
                double xscale = info.size.getWidth() / width;
                double yscale = info.size.getHeight() / height;

                // Scale points
                tl = new Point2D.Double(tl.getX() * xscale, tl.getY() * yscale);
                tr = new Point2D.Double(tr.getX() * xscale, tr.getY() * yscale);
                br = new Point2D.Double(br.getX() * xscale, br.getY() * yscale);
                bl = new Point2D.Double(bl.getX() * xscale, bl.getY() * yscale);

                // Scale image
                AffineTransformOp scaler = new AffineTransformOp(AffineTransform.getScaleInstance(xscale, yscale),
                        AffineTransformOp.TYPE_BICUBIC);

                source = scaler.filter(img, null);
            }
            // The filter maps the corners of the source image onto tl, tr, br and bl, in that
            // order. setCorners takes them in pixels (the constructor's are fractions of the size).
            PerspectiveFilter dewarp = new PerspectiveFilter();
            dewarp.setCorners((float) tl.getX(), (float) tl.getY(), (float) tr.getX(),
                    (float) tr.getY(), (float) br.getX(), (float) br.getY(), (float) bl.getX(), (float) bl.getY());

            // Convert to a translucent ARGB image
            if (source.getColorModel().getTransparency() != Transparency.TRANSLUCENT) {
                // A source without full translucency is converted to ARGB before the warp, so the
                // result has an alpha channel.
                source = ImUtils.convertImageType(source, BufferedImage.TYPE_INT_ARGB);
            }
            // Apply the perspective
            BufferedImage target = dewarp.filter(source, null);

            // Is masking selection-active?
            int trimmedX = 0;
            int trimmedY = 0;
            // For a selection, the transparent border is cut from the result; trimmedX and
            // trimmedY record where the kept part began inside the untrimmed image.
            if (operable == selection) {
                // Trim to content size
                ImUtils.TrimmedImageIncSection trimInfo = ImUtils.trimImage(target);
                target = trimInfo.image;

                // Remember offset
                trimInfo.image = null;
                trimmedX = trimInfo.bounds.x;
                trimmedY = trimInfo.bounds.y;
            }
            // Build clipping path
            Point2D[] quad = new Point2D[4];
            // The clip path reuses the corner objects themselves, so shifting them below also
            // changes what is written back to the spinners.
            quad[0] = tl;
            quad[1] = tr;
            quad[2] = br;
            quad[3] = bl;

            // Find most negative corner components
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            // The smallest x and y over all four corners, possibly from different corners, give
            // the origin of the warped content.
            for (int i = 0; i < 4; i++) {
                if (quad[i].getX() < minX) {
                    minX = quad[i].getX();
                }
                if (quad[i].getY() < minY) {
                    minY = quad[i].getY();
                }
            }
            // Shape position must be adjusted to new matrix
            int shapeLeft = 0;
            int shapeTop = 0;
            double cropStartX = 0;
            double cropStartY = 0;

            // Translate to origin
            if (operable == canvas) {
                // For the whole canvas the corners are shifted so the smallest x and y become 0;
                // corners spanning x -20 to 80 end up spanning 0 to 100.
                if (minX != 0 || minY != 0) {
                    // Remove most negative points
                    final double xmove = -minX;
                    final double ymove = -minY;
                    for (int i = 0; i < 4; i++) {
                        quad[i].setLocation(quad[i].getX() + xmove, quad[i].getY() + ymove);
                    }
                }
            } else {
                // Offset of the new content relative to the selection
                shapeLeft = (int) minX - operable.getOffsetX() + trimmedX;
                // For a selection, shapeLeft is the move that puts its left edge at (int)minX +
                // trimmedX. Substituting it gives cropStartX = -(int)minX - trimmedX, so each clip
                // point is its corner in the trimmed image's own coordinates.
                shapeTop = (int) minY - operable.getOffsetY() + trimmedY;
                cropStartX = -operable.getOffsetX() - shapeLeft;
                cropStartY = -operable.getOffsetY() - shapeTop;
            }
            // Map clip
            GeneralPath clip = new GeneralPath();

            // The clip is the closed quad tl, tr, br, bl, in the same coordinates as target.
            clip.moveTo((float) (quad[0].getX() + cropStartX), (float) (quad[0].getY() + cropStartY));
            clip.lineTo((float) (quad[1].getX() + cropStartX), (float) (quad[1].getY() + cropStartY));
            clip.lineTo((float) (quad[2].getX() + cropStartX), (float) (quad[2].getY() + cropStartY));
            clip.lineTo((float) (quad[3].getX() + cropStartX), (float) (quad[3].getY() + cropStartY));
            clip.lineTo((float) (quad[0].getX() + cropStartX), (float) (quad[0].getY() + cropStartY));

            // Clip image to adjusted perspective path
            ImUtils.clipToShape(target, null, clip, canvas);

            // Write final image back to document
            if (operable.pasteImage(target, false)) {
                // The selection moves only after the paste succeeds, and only when the offset
                // changed.
                if (operable == selection) {
                    if (shapeLeft != 0 || shapeTop != 0) {
                        // Move location of selected area content
                        ((SelAra) operable).translateOverlay(shapeLeft, shapeTop);
                    }
                }
                // Update overlays for new content; the spinners hold the last pixel, without the +1.
                quad[1].setLocation(quad[1].getX() - 1, quad[1].getY());
                quad[2].setLocation(quad[2].getX() - 1, quad[2].getY() - 1);
                quad[3].setLocation(quad[3].getX(), quad[3].getY() - 1);
                setCornerSpinners(quad);
                updatePerspOverlay(false);
                // The history entry is recorded after the spinners and outline are updated to the
                // warped shape.
                operable.setOptions(true, false);
            }
        } finally {
            perspBusy = false;
        }
    }

    // Listener methods

    public final void actionPerformed(ActionEvent e) {

        // Dispatches on the event source: flip buttons, rotation panel, skew apply, size apply and
        // perspective apply. Each branch returns after its own work.
        Object source = e.getSource();

        if (source == flipHorizBtn) {
            flipLater(true);
            return;
        }
        if (source == flipVertBtn) {
            flipLater(false);
            return;
        }
        if (source == rotateControl) {

            // Rotate by angle specified
            double angle = rotateControl.getRotation(true);
            // A NaN from the rotation panel queues nothing.
            if (!Double.isNaN(angle)) {
                rotateLater(angle);
            }
            return;
        }
        if (source == applySkewBtn) {
            int hAngle = 0;
            int vAngle = 0;
            boolean error = false;

            try {
                // Get text fields
                String hText = hSkewField.getText();
                String vText = vSkewField.getText();

                // Ensure valid but empty values are set to 0
                if (hText.trim().equals("")) {
                    // An empty field counts as 0, so only one axis can be skewed.
                    hText = "0";
                }
                if (vText.trim().equals("")) {
                    vText = "0";
                }
                // Parse angle from fields
                DecimalFormat f = new DecimalFormat("0.########");

                // DecimalFormat reads the leading number, and the cast cuts toward zero, so "45.9"
                // gives 45, "89.6" gives 89 and passes, and "-89.9" gives -89. Text with no
                // leading number throws and shows the message.
                hAngle = (int) f.parse(hText).doubleValue();
                vAngle = (int) f.parse(vText).doubleValue();

                // Check range of values
                if (hAngle < -89 || hAngle > 89) {
                    error = true;
                }
                if (vAngle < -89 || vAngle > 89) {
                    error = true;
                }
            } catch (ParseException ex) {
                error = true;
            }
            // Only two valid angles reach skewLater; any parse or range error shows one message
            // and changes nothing.
            if (!error) {
                skewLater(hAngle, vAngle);
            } else {
                // Notify user
                JOptionPane.showMessageDialog(canvas, "Please enter values between -89 and 89", "HeliosPaint",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        if (source == applySizeBtn) {
            // Get current size
            int currentWidth = canvas.getActiveOperable().getImageWidth();
            int currentHeight = canvas.getActiveOperable().getImageHeight();
            // Each dimension falls back to the current size on its own when it fails to parse or
            // is not positive.
            int newWidth = currentWidth;
            int newHeight = currentHeight;

            // Parse values
            DecimalFormat f = new DecimalFormat("0.########");

            try {
                newWidth = (int) f.parse(widthField.getText()).doubleValue();
                if (newWidth <= 0) {
                    newWidth = currentWidth;
                }
            } catch (ParseException ex) {
                // Keep the current width
            }
            try {
                newHeight = (int) f.parse(heightField.getText()).doubleValue();
                if (newHeight <= 0) {
                    newHeight = currentHeight;
                }
            } catch (ParseException ex) {
                // Keep the current height
            }
            // Is aspect ratio setting in action?
            if (lockAspectToggle.isSelected()) {
                // Preserve aspect ratio
                if (widthEdited) {
                    // Calculate corresponding height
                    newHeight = currentHeight * newWidth / currentWidth;
                    // With the lock on, the other side is scaled with integer math: 400 by 300
                    // with width typed 200 gives 300 * 200 / 400 = 150. Both results are at least
                    // 1.
                    if (newHeight < 1) {
                        newHeight = 1;
                    }
                } else {
                    // Calculate corresponding width
                    newWidth = currentWidth * newHeight / currentHeight;
                    if (newWidth < 1) {
                        newWidth = 1;
                    }
                }
            }
            // resizeLater may return without queuing anything, when the size is unchanged or the
            // size check is cancelled.
            resizeLater(newWidth, newHeight);

            // Update field
            origWidth = canvas.getActiveOperable().getImageWidth();
            // The fields are reset from the operable's size as read right after queuing the
            // resize.
            origHeight = canvas.getActiveOperable().getImageHeight();
            widthField.setText("" + origWidth);
            heightField.setText("" + origHeight);
            return;
        }
        if (source == applyPerspBtn) {
            // Convert points from spinners
            Point2D ctl = new Point2D.Double(spinnerToInt(topLeftXSpinner), spinnerToInt(topLeftYSpinner));
            // Right and bottom corners get +1 after spinnerToInt subtracts 1, so a right spinner
            // of 100 gives x 100, the outer edge of the last pixel.
            Point2D ctr = new Point2D.Double(spinnerToInt(topRightXSpinner) + 1, spinnerToInt(topRightYSpinner));
            Point2D cbr = new Point2D.Double(spinnerToInt(bottomRightXSpinner) + 1, spinnerToInt(bottomRightYSpinner) + 1);
            Point2D cbl = new Point2D.Double(spinnerToInt(bottomLeftXSpinner), spinnerToInt(bottomLeftYSpinner) + 1);

            // The spinner values are converted to 0-based before use; the right and bottom edges
            // get the +1 the outline draws them with, so the whole last pixel is covered.
            perspectiveLater(ctl, ctr, cbr, cbl);
        }
    }

    private void readSizeFields() {

        // Get existing image size
        int newWidth = origWidth;
        // Starts from the last recorded size. Each field is parsed on its own: 0 becomes 1, a
        // negative value keeps the last size, anything over 999999 is capped, and unparseable text
        // keeps the last size.
        int newHeight = origHeight;

        // Parse values from text
        DecimalFormat format = new DecimalFormat("0.########");

        try {
            // Ensure no dimension is set to 0
            newWidth = (int) format.parse(widthField.getText()).doubleValue();
            if (newWidth == 0) {
                newWidth = 1;
            } else if (newWidth < 0) {
                // Negative size cannot be set
                newWidth = origWidth;
            } else if (newWidth > 999999) {
                newWidth = 999999;
            }
        } catch (ParseException ex) {
            // Keep the previous width
        }
        try {
            // Ensure no dimension is set to 0
            newHeight = (int) format.parse(heightField.getText()).doubleValue();
            if (newHeight == 0) {
                newHeight = 1;
            } else if (newHeight < 0) {
                // Negative size cannot be set
                newHeight = origHeight;
            } else if (newHeight > 999999) {
                newHeight = 999999;
            }
        } catch (ParseException ex) {
            // Keep the previous height
        }

        // Is aspect ratio setting in action?
        if (lockAspectToggle.isSelected()) {
            // Preserve aspect ratio
            if (newWidth != origWidth) {
                // Calculate corresponding height
                newHeight = (int) (newWidth / aspectRatio);
                // With the lock on, a changed width wins over a changed height; with a ratio of
                // 2.0, typing width 300 gives height 150. Either derived side is at least 1.
                if (newHeight <= 0) {
                    newHeight = 1;
                }
            } else if (newHeight != origHeight) {
                // Calculate corresponding width
                newWidth = (int) (newHeight * aspectRatio);
                if (newWidth <= 0) {
                    newWidth = 1;
                }
            }
        }
        // Record values
        origWidth = newWidth;
        // The result becomes the new comparison point, so the next call can tell again which field
        // changed.
        origHeight = newHeight;
        String widthStr = "" + newWidth;
        String heightStr = "" + newHeight;

        // Update fields
        if (!widthStr.equals(widthField.getText().trim())) {
            // A field is rewritten only when its trimmed text differs from the result.
            widthField.setText(widthStr);
        }
        if (!heightStr.equals(heightField.getText().trim())) {
            heightField.setText(heightStr);
        }
        // Update overlay
        if (sizeOverlay != null) {
            // The overlay keeps its top-left and takes the new size.
            Rectangle bounds = sizeOverlay.getBounds();
            sizeOverlay.setShape(new Rectangle2D.Double(bounds.x, bounds.y, newWidth, newHeight));

            // Update overlays
            updateSizeOverlay(true);
        }
    }

    /**
     * Clears every tracked overlay and re-adds only the one for the selected tab, since each
     * update method does nothing for other tabs.
     */
    private void refreshOverlays(boolean repaint) {

        // Clear registry
        trackedItems.clear();

        // Update the various tab overlays
        updateSizeOverlay(false);
        updatePerspOverlay(false);

        if (repaint) {
            canvas.repaint();
        }
    }

    private void updateSizeOverlay(boolean repaint) {

        if (tabs.getSelectedIndex() == 0) {
            // First use on tab 0 builds the dashed green rectangle with markers, placed at the
            // operable's offset with size origWidth by origHeight, so callers set those first.
            if (sizeOverlay == null) {
                // Create color overlay
                sizeOverlay = new GhostDashLnShapeGraphOvrl(canvas, LnDec.DASH_PATTERNS[17], 2.5f, false);
                sizeOverlay.setName("0");

                // Create point markers
                sizeOverlay.setMarkersEnabled(true, 18D, (byte) 1);
                sizeOverlay.setStrokeColor(Color.green);

                sizeOverlay.setAnimationMode(18);

                // Initial overlay position
                PntOperable operable = canvas.lastOpInfo.getOperable();
                float startX = operable.getOffsetX();
                float startY = operable.getOffsetY();

                sizeOverlay.setShape(new Rectangle2D.Double(startX, startY, origWidth, origHeight));
            }
            // Add to paint op registry
            AbstractGraphOvrl.removeNamed(trackedItems, "0");
            // Removing by name before adding keeps a single copy of the overlay in trackedItems
            // however often this runs.
            sizeOverlay.addToOverlays(trackedItems);

            // Changed image?
            if (repaint) {
                canvas.repaint();
            }
        }
    }

    private void updatePerspOverlay(boolean repaint) {

        if (tabs.getSelectedIndex() == 4) {
            // First use on tab 4 fills the spinners with 1-based image bounds under
            // settingSpinners, so the change listener ignores them. At offset 0 a 100 by 50 image
            // gives top-left (1, 1), top-right (100, 1), bottom-right (100, 50) and bottom-left
            // (1, 50).
            if (perspOverlay == null) {
                // Initial overlay position
                PntOperable operable = canvas.lastOpInfo.getOperable();
                int startX = operable.getOffsetX() + 1;
                int startY = operable.getOffsetY() + 1;

                // Precalc actual bounds
                int endX = startX + operable.getImageWidth() - 1;
                int endY = startY + operable.getImageHeight() - 1;
                // Set fields
                settingSpinners = true;
                topLeftXSpinner.setValue(startX);
                topLeftYSpinner.setValue(startY);
                topRightXSpinner.setValue(endX);
                topRightYSpinner.setValue(startY);
                bottomRightXSpinner.setValue(endX);
                bottomRightYSpinner.setValue(endY);
                bottomLeftXSpinner.setValue(startX);
                bottomLeftYSpinner.setValue(endY);
                settingSpinners = false;

                // Create color overlay
                perspOverlay = new GhostDashLnShapeGraphOvrl(canvas, LnDec.DASH_PATTERNS[17], 2.5f, false);
                perspOverlay.setName("4");

                // Create point markers
                perspOverlay.setMarkersEnabled(true, 18D, (byte) 1);
                perspOverlay.setStrokeColor(Color.red);

                perspOverlay.setAnimationMode(18);
            }
            // Create shape from perspective corners
            Point2D[] points = readCornerPoints();

            // Spinners that cannot be read leave the previous shape in place.
            if (points != null) {
                GeneralPath shape = new GeneralPath();

                shape.moveTo((float) points[0].getX(), (float) points[0].getY());
                // readCornerPoints gives 0-based pixels, so the right and bottom corners get +1 to
                // reach the outer pixel edge; the 100 by 50 example spans 0 to 100 by 0 to 50.
                shape.lineTo((float) (points[1].getX() + 1), (float) points[1].getY());
                shape.lineTo((float) (points[2].getX() + 1), (float) (points[2].getY() + 1));
                shape.lineTo((float) points[3].getX(), (float) (points[3].getY() + 1));
                shape.lineTo((float) points[0].getX(), (float) points[0].getY());

                // Update overlay
                perspOverlay.setShape(shape);
            }
            // Add to paint op registry
            AbstractGraphOvrl.removeNamed(trackedItems, "4");
            perspOverlay.addToOverlays(trackedItems);

            // Changed image?
            if (repaint) {
                canvas.repaint();
            }
        }
    }

    private Point2D[] readCornerPoints() {

        // Returns the corners as 0-based points in the order top-left, top-right, bottom-right,
        // bottom-left, or null if any spinner value does not parse as an integer.
        try {
            // Get points from spinners
            Point2D[] quad = new Point2D[4];
            quad[0] = new Point2D.Double(spinnerToInt(topLeftXSpinner), spinnerToInt(topLeftYSpinner));
            quad[1] = new Point2D.Double(spinnerToInt(topRightXSpinner), spinnerToInt(topRightYSpinner));
            quad[2] = new Point2D.Double(spinnerToInt(bottomRightXSpinner), spinnerToInt(bottomRightYSpinner));
            quad[3] = new Point2D.Double(spinnerToInt(bottomLeftXSpinner), spinnerToInt(bottomLeftYSpinner));
            return quad;
        } catch (NumberFormatException ex) {
            // Omit from overlay
            return null;
        }
    }

    /**
     * A spinner value of 1 gives coordinate 0.
     */
    private static int spinnerToInt(JSpinner spinner) throws NumberFormatException {

        // Spinners are 1-based, coordinates 0-based
        return Integer.parseInt(spinner.getValue().toString()) - 1;
    }

    private static boolean isValidQuad(Point2D[] q) {

        // A null array is rejected. Otherwise the corners form a closed path in order, and the
        // quad is accepted only when Geo.shapeMetrics returns non-null with a second value of at
        // least 181.
        boolean valid = false;

        if (q != null) {
            // Create trial shape
            GeneralPath path = new GeneralPath();

            path.moveTo((float) q[0].getX(), (float) q[0].getY());
            path.lineTo((float) q[1].getX(), (float) q[1].getY());
            path.lineTo((float) q[2].getX(), (float) q[2].getY());
            path.lineTo((float) q[3].getX(), (float) q[3].getY());
            path.lineTo((float) q[0].getX(), (float) q[0].getY());

            // Check the shape's geometry
            double[] metrics = Geo.shapeMetrics(path);

            if (metrics != null) {
                valid = (metrics[1] >= 181);
            }
        }
        return (valid);
    }

    private void syncSizeFieldsFromOverlay() {

        // The overlay bounds become the new comparison size, so readSizeFields later measures
        // changes against the dragged size rather than the image size.
        Rectangle bounds = sizeOverlay.getBounds();

        origWidth = bounds.width;
        origHeight = bounds.height;
        widthField.setText(origWidth + "");
        heightField.setText(origHeight + "");
    }

    private void setCornerSpinners(Point2D[] quad) {

        // Writes are bracketed by settingSpinners so the change listener ignores them. A supplied
        // quad is shown as it is; with null the corners come from the markers, with the right and
        // bottom ones moved back one pixel because the outline puts those markers on the outer
        // edge.
        settingSpinners = true;

        // Build set from markers if required
        if (quad == null) {
            List markers = perspOverlay.getMarkers();

            quad = new Point2D[4];
            quad[0] = ((GhostPointMarkerGraphOvrl) markers.get(0)).getPoint();

            // Right and bottom markers sit one pixel outside the corner
            quad[1] = ((GhostPointMarkerGraphOvrl) markers.get(1)).getPoint();
            quad[1] = new Point2D.Double(quad[1].getX() - 1, quad[1].getY());
            quad[2] = ((GhostPointMarkerGraphOvrl) markers.get(2)).getPoint();
            quad[2] = new Point2D.Double(quad[2].getX() - 1, quad[2].getY() - 1);
            quad[3] = ((GhostPointMarkerGraphOvrl) markers.get(3)).getPoint();
            quad[3] = new Point2D.Double(quad[3].getX(), quad[3].getY() - 1);
        }
        // Spinners show 1-based coordinates
        topLeftXSpinner.setValue((int) quad[0].getX() + 1);
        // The cast cuts toward zero before adding 1, so 10.7 is shown as 11.
        topLeftYSpinner.setValue((int) quad[0].getY() + 1);
        topRightXSpinner.setValue((int) quad[1].getX() + 1);
        topRightYSpinner.setValue((int) quad[1].getY() + 1);
        bottomRightXSpinner.setValue((int) quad[2].getX() + 1);
        bottomRightYSpinner.setValue((int) quad[2].getY() + 1);
        bottomLeftXSpinner.setValue((int) quad[3].getX() + 1);
        bottomLeftYSpinner.setValue((int) quad[3].getY() + 1);

        settingSpinners = false;
    }
}
