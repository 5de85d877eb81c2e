package djbo.hlpt;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.text.ParseException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * Base of the tools that paint with a shape of a chosen size: the paint brush and the spray can.
 * Builds the size, shape, lock aspect and feather options, keeps the size in use, gives the mask
 * of the shape, and keeps strokes horizontal or vertical while Ctrl is held.
 */
abstract class SizeableBmTl extends Tl {

  /** The largest width and height. */
  int maxSize = 1000;
  /** The size in use, set by updateSize; the radii are half of it. */
  int brushWidth, brushHeight;
  float radiusX, radiusY;
  /** The point sprayed at, and the previous point of a brush stroke. */
  int lastX, lastY, strokeX, strokeY;
  /** The next stroke first clears the affected area of the operable. */
  boolean needsClear = true;
  JSpinner widthField, heightField;
  JComboBox shapeCombo;
  /** The rows of the width, height and feather options. */
  JComponent widthOption, heightOption, featherOption;
  /** The subclass's own options, set by initPanel; shown after the others. */
  JPanel optionsPanel;
  private JSpinner featherField;
  private JCheckBox featherCheck;
  private JToggleButton lockButton;
  /** Height / width, kept while the aspect is locked. */
  private float aspect;
  private boolean adjusting;
  private BrshMask mask;
  private final CtrlKeyDownCoordHelper lineHelper = new CtrlKeyDownCoordHelper();

  SizeableBmTl(HP owner, ImCanv canvas) {
    super(owner, canvas);
  }

  /** Builds the options into controlPanel; label ("Brush", "Spray") names them. */
  void buildPopup(int w, int h, int shape, boolean lockAspect, String label, boolean feather, int featherW) {
    widthField = spinner(Math.max(1, w), 1, label + " width");
    heightField = spinner(Math.max(1, h), 1, label + " height");
    aspect = (float) getValue(heightField) / getValue(widthField);
    // Editing one size while the aspect is locked sets the other in the same ratio.
    ChangeListener keepAspect = e -> {
      if (adjusting) return;
      adjusting = true;
      if (!isLockAspect()) {
        aspect = (float) getValue(heightField) / getValue(widthField);
      } else if (e.getSource() == widthField) {
        heightField.setValue(Math.max(1, Math.round(getValue(widthField) * aspect)));
      } else {
        widthField.setValue(Math.max(1, Math.round(getValue(heightField) / aspect)));
      }
      adjusting = false;
    };
    widthField.addChangeListener(keepAspect);
    heightField.addChangeListener(keepAspect);
    lockButton = UIUtils.createLockButton();
    lockButton.setSelected(lockAspect);
    owner.bindActions(lockButton, null);
    shapeCombo = new JComboBox(new String[] {"Square", "Circle", "Diamond"});
    shapeCombo.setSelectedIndex(shape);
    shapeCombo.setToolTipText(label + " shape");
    owner.attachKeyHandler("UneditableJComboBox", shapeCombo);
    featherCheck = new JCheckBox("Feather width", feather);
    featherCheck.setToolTipText("Soften the edges of the " + label.toLowerCase());
    owner.bindActions(featherCheck, null);
    featherField = spinner(Math.max(0, featherW), 0, "Feather width in pixels");

    widthOption = row(new JLabel("Width:"), widthField);
    heightOption = row(new JLabel("Height:"), heightField, lockButton);
    featherOption = row(featherCheck, featherField);
    controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
    controlPanel.add(widthOption);
    controlPanel.add(heightOption);
    controlPanel.add(row(new JLabel("Shape:"), shapeCombo));
    controlPanel.add(featherOption);
    initPanel();
    if (optionsPanel != null) controlPanel.add(optionsPanel);
  }

  private JSpinner spinner(int value, int min, String tip) {
    JSpinner s = new JSpinner(new SpinnerNumberModel(Integer.valueOf(value), Integer.valueOf(min), null, Integer.valueOf(1)));
    UIUtils.setSpinnerColumns(s, 4);
    s.setToolTipText(tip);
    owner.attachKeyHandler("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(s));
    return s;
  }

  private static JPanel row(Component... parts) {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    for (Component c : parts) p.add(c);
    return p;
  }

  /** The field's value, taking in what was typed but not yet entered. */
  private static int getValue(JSpinner s) {
    try {
      s.commitEdit();
    } catch (ParseException e) {
    }
    return ((Number) s.getValue()).intValue();
  }

  /** Hook for the subclass's own options: it sets optionsPanel. */
  protected void initPanel() {
  }

  /** The largest width and height. */
  Integer getMaxSize() {
    return maxSize;
  }

  /** Reads the size fields, kept within 1 and getMaxSize(). */
  void updateSize() {
    widthField.setValue(Math.max(1, Math.min(getMaxSize(), getValue(widthField))));
    heightField.setValue(Math.max(1, Math.min(getMaxSize(), getValue(heightField))));
    brushWidth = getValue(widthField);
    brushHeight = getValue(heightField);
    radiusX = brushWidth / 2f;
    radiusY = brushHeight / 2f;
  }

  int sizeFactor() {
    return brushWidth * brushHeight;
  }

  /** 0 square, 1 circle, 2 diamond. */
  int getShape() {
    return shapeCombo.getSelectedIndex();
  }

  boolean isLockAspect() {
    return lockButton.isSelected();
  }

  boolean isFeathered() {
    return featherCheck.isSelected();
  }

  int getFeatherWidth() {
    return getValue(featherField);
  }

  void savePrefs() {
  }

  /**
   * The mask of the current shape and size, with its top-left at (x, y). It is kept until the
   * size or shape changes.
   */
  BrshMask getBrushShape(int x, int y) {
    if (mask == null || mask.width != brushWidth || mask.height != brushHeight || mask.shape != getShape()) {
      mask = new BrshMask(brushWidth, brushHeight, getShape());
    }
    return mask.placeAt(x, y);
  }

  /** Applies the tool at (x, y) through the hook of the current shape. */
  void applyAt(int x, int y) {
    switch (getShape()) {
    case 1:
      applyCircleAt(x, y);
      break;
    case 2:
      applyDiamondAt(x, y);
      break;
    default:
      applySquareAt(x, y);
    }
  }

  /** The square's hook. */
  protected abstract void applySquareAt(int x, int y);

  /** The circle's hook. */
  protected abstract void applyCircleAt(int x, int y);

  /** The diamond's hook. */
  protected abstract void applyDiamondAt(int x, int y);

  /** The stroke starts afresh: the operable's affected area is cleared. */
  void clearPrevious() {
    canvas.getActiveOperable().getAffectedArea().reset();
    needsClear = false;
  }

  /** After a stroke: the next one clears first. */
  void resetState() {
    needsClear = true;
  }

  void clearCaches(PaintOpInfo info) {
    mask = null;
  }

  /**
   * Steps in before each press and drag: while Ctrl is held the point is kept on the horizontal
   * or vertical line through the start of the stroke (or through where Ctrl was pressed).
   */
  @Override
  void dispatchPress(PaintOpInfo info, boolean drag) {
    Point p = new Point(info.coord.x, info.coord.y);
    if (drag) {
      lineHelper.constrain(canvas.ctrlDown, p);
    } else {
      lineHelper.setAnchor(p.x, p.y);
    }
    PaintOpInfo op = info.copy();
    op.coord = new PixelCoord(p.x, p.y, 1);
    onPress(op, drag);
  }

  @Override
  void onCtrlChanged(PaintOpInfo info, boolean ctrlDown, PixelCoord coord) {
    if (ctrlDown) lineHelper.setAnchor(coord.x, coord.y);
  }

  @Override
  void onPress(PaintOpInfo info, boolean drag) {
    paint(info, drag);
  }

  /** Paints at the point of a press (hasMoved false) or of a drag. */
  void paint(PaintOpInfo info, boolean hasMoved) {
  }

  @Override
  void onRelease(PaintOpInfo info) {
    endStroke(info);
  }

  void endStroke(PaintOpInfo info) {
  }

  /** The tool is left: its settings are saved and its caches dropped. */
  @Override
  void clearState(PaintOpInfo info) {
    updateSize();
    savePrefs();
    clearCaches(info);
    super.clearState(info);
  }
}
