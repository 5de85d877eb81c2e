package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * Lines and shapes tool. A drag draws a straight line, a rectangle or an ellipse; in Curve mode each
 * click adds a point of a smooth curve, and Enter paints it. The option widgets give the stroke's
 * width, ends, joints and dashes.
 */
final class LnShpTl extends Tl {

  private static final int LINE = 0, CURVE = 1, RECTANGLE = 2;

  /** Built at the first createPopup, once HP's shortcuts exist, and kept so the choices stay. */
  private JPanel options;
  JComboBox modeBox;
  JCheckBox fillTick;
  LnThickSpinner lineWidth;
  LnThickCmbo shapeWidth;
  LnEndCmbo endBox;
  LnJointCmbo jointBox;
  LnDashPatCmbo dashBox;

  /** The line or shape being drawn, null between them. */
  private GraphicOverlayWithLineStroke figure;
  private int startX, startY;
  /** In Curve mode, the curve's last point follows the pointer and has not been clicked yet. */
  private boolean floating;

  LnShpTl(HP owner, ImCanv canvas) {
    super(owner, canvas);
  }

  @Override
  final Icon getIcon() {
    return UIUtils.loadImageIcon("lines_shapes.gif");
  }

  @Override
  final String getTitle() {
    return "Lines and shapes";
  }

  @Override
  final void describe(StyledDocument doc) {
    QG.appendRuns(doc, new Object[][]{
      {"    "}, {getIcon()}, {"  "},
      {"Lines and Shapes Tool:", "bold_und"},
      {"   Draws lines, curves, rectangles and ellipses in the chosen paint."},
      {"\n\n              "}, {"Line", "regular_und"}, {":  drag from one end of the line to the other."},
      {"\n              "}, {"Curve", "regular_und"},
      {":  click each point the curve passes through, then press [ Enter ] (or [ Esc ]) to paint it."},
      {"\n              "}, {"Rectangle", "regular_und"}, {" and "}, {"Ellipse", "regular_und"},
      {":  drag from one corner to the opposite one. Tick "}, {"Fill", "regular_und"},
      {" to fill the shape instead of drawing its outline."},
      {"\n\n              The options above the canvas set the line width, the line ends, the joints at the corners"},
      {"\n              and the dash pattern."},
      {"\n\n              If an area of the image is selected (the  "},
      {owner.selectionAreaButton.getSelectedIcon()},
      {"  button is on), then only that area can be painted."}
    });
  }

  @Override
  final HPopupWin createPopup(PaintOpInfo pInfo) {
    if (options == null) {
      modeBox = new JComboBox(new String[]{"Line", "Curve", "Rectangle", "Ellipse"});
      modeBox.setToolTipText("What a drag or a click draws");
      UIUtils.useSmallFont(modeBox);
      owner.attachKeyHandler("UneditableJComboBox", modeBox);
      fillTick = new JCheckBox("Fill");
      fillTick.setToolTipText("Fill the rectangle or ellipse instead of drawing its outline");
      owner.bindActions(fillTick, null);
      lineWidth = new LnThickSpinner(owner);
      shapeWidth = new LnThickCmbo(owner);
      endBox = new LnEndCmbo(owner);
      jointBox = new LnJointCmbo(owner);
      dashBox = new LnDashPatCmbo(owner);
      options = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
      options.add(modeBox);
      options.add(fillTick);
      options.add(lineWidth.getPanel());
      options.add(shapeWidth.getPanel());
      options.add(endBox.getPanel());
      options.add(jointBox.getPanel());
      options.add(dashBox.getPanel());
      // A new mode paints the unfinished figure first; lines take a fractional width, shapes whole
      // pixels.
      modeBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          finish(canvas.getActiveOperable());
          showWidgets();
        }
      });
      showWidgets();
    }
    controlPanel = options;
    return null;
  }

  private void showWidgets() {
    boolean shape = modeBox.getSelectedIndex() >= RECTANGLE;
    fillTick.setEnabled(shape);
    lineWidth.setPanelVisible(!shape);
    shapeWidth.setVisible(shape);
    options.revalidate();
  }

  /** The stroke the widgets give; dash patterns are made for width 1 and grow with the width. */
  private BasicStroke stroke() {
    float w = modeBox.getSelectedIndex() >= RECTANGLE ? shapeWidth.getSelectedIndex() + 1 : lineWidth.getLineWidth();
    return new BasicStroke(w, endBox.getSelectedStyle(), jointBox.getSelectedJoin(), 10f,
        LnDashPatCmbo.scaleDashes(dashBox.getSelectedPattern(), w), 0f);
  }

  @Override
  final void onPress(PaintOpInfo pInfo, boolean drag) {
    int x = pInfo.coord.x, y = pInfo.coord.y, mode = modeBox.getSelectedIndex();
    if (!drag && (figure == null || mode != CURVE)) {
      startX = x;
      startY = y;
      if (mode >= RECTANGLE) {
        figure = new ShpStrokeGraphOvrl(canvas);
      } else {
        figure = new LnIncStrkGraphOvrl(canvas);
        ((LnIncStrkGraphOvrl) figure).addPoint(x, y);
        // A line's second point follows the drag.
        if (mode == LINE) ((LnIncStrkGraphOvrl) figure).addPoint(x, y);
      }
      trackedItems.add(figure);
    } else if (figure == null) {
      return;
    } else if (mode == CURVE) {
      // A press fixes the curve's last point where it is pressed; a drag moves it along.
      if (floating || drag) ((LnIncStrkGraphOvrl) figure).removeLastPoint();
      addCurvePoint(x, y);
      floating = false;
    }
    if (mode == LINE) {
      ((LnIncStrkGraphOvrl) figure).movePoint(1, x, y);
    } else if (mode >= RECTANGLE) {
      ShpStrokeGraphOvrl s = (ShpStrokeGraphOvrl) figure;
      int w = Math.abs(x - startX), h = Math.abs(y - startY);
      // A fill covers the pixels of both corners, as the outline does.
      if (fillTick.isSelected()) {
        w++;
        h++;
      }
      int left = Math.min(x, startX), top = Math.min(y, startY);
      s.setShape(mode == RECTANGLE ? new Rectangle(left, top, w, h) : new Ellipse2D.Float(left, top, w, h));
      s.setFilled(fillTick.isSelected());
    }
    figure.setLineStroke(stroke());
    canvas.repaint();
  }

  /** A curve point, smooth through the previous one when that is a curve point too. */
  private void addCurvePoint(int x, int y) {
    LnIncStrkGraphOvrl c = (LnIncStrkGraphOvrl) figure;
    int[] last = c.getLastPoint();
    c.addCurvePoint(x, y, last != null && last.length == 6);
  }

  @Override
  final void onMove(PaintOpInfo pInfo) {
    // Between clicks, the curve's next point follows the pointer.
    if (figure instanceof LnIncStrkGraphOvrl && modeBox.getSelectedIndex() == CURVE) {
      if (floating) ((LnIncStrkGraphOvrl) figure).removeLastPoint();
      addCurvePoint(pInfo.coord.x, pInfo.coord.y);
      floating = true;
      figure.setLineStroke(stroke());
      canvas.repaint();
    }
  }

  @Override
  final void onRelease(PaintOpInfo pInfo) {
    if (modeBox.getSelectedIndex() != CURVE) finish(pInfo.getOperable());
  }

  @Override
  final boolean onEnterKey(PaintOpInfo pInfo) {
    finish(pInfo.getOperable());
    return true;
  }

  @Override
  final void finishWork(PaintOpInfo pInfo, boolean keepSelection) {
    finish(pInfo.getOperable());
  }

  @Override
  final void onToolChanged(boolean keepSelection) {
    finish(canvas.getActiveOperable());
    super.onToolChanged(keepSelection);
  }

  @Override
  final Cursor getCursor(PixelCoord pixelCoord) {
    return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  }

  /** Paints the figure into the operable as one undo step, then drops it. */
  private void finish(PntOperable operable) {
    if (figure == null) return;
    if (floating) ((LnIncStrkGraphOvrl) figure).removeLastPoint();
    operable.drawOverlay(figure);
    operable.getAffectedArea().reset();
    Shape bounds = figure.getStrokedBounds();
    if (bounds != null) {
      // The figure is in image coordinates, the affected area in the operable's.
      Rectangle r = bounds.getBounds();
      r.translate(-operable.getOffsetX(), -operable.getOffsetY());
      operable.getAffectedArea().add(r);
    }
    operable.applyChanges();
    operable.setOptions(false, false);
    clearSelectionUi();
  }

  @Override
  final void clearSelectionUi() {
    super.clearSelectionUi();
    figure = null;
    floating = false;
  }
}
