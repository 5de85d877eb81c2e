/*
 * Pencil tool that sets single pixels with the canvas's current paint. The first press starts a
 * stroke by painting one pixel. Each later press or drag joins the last point to the new one with
 * a line of sampled pixels, and each painted pixel is added to the operable's affected area.
 * Release, clearState, finishWork, image changes and tool changes all end the stroke through
 * endStroke, which applies the changes and resets the flags. Holding Ctrl lets lineHelper limit
 * lines to horizontal or vertical.
 */
package djbo.hlpt;

import java.awt.Point;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class PlTl extends Tl {

  /**
   * drawing and hasLastPoint are set together by startStroke and cleared together by
   * clearSelectionUi. lastX and lastY hold the last end point in the coordinates returned by
   * pInfo.getPoint.
   */
  private boolean drawing, hasLastPoint;
  private int lastX, lastY;
  /**
   * Holds the Ctrl anchor that constrain uses to keep a line to one axis.
   */
  private CtrlKeyDownCoordHelper lineHelper = new CtrlKeyDownCoordHelper();

  PlTl(HP owner, ImCanv canvas) {
    super(owner, canvas);
  }

  // =================================================================================================
  @Override
  final Icon getIcon() {
    return UIUtils.loadImageIcon("pencil.gif");
  }
  // =================================================================================================

  @Override
  final String getTitle() {
    return "Pencil (pixel editor)";
  }
  // =================================================================================================

  @Override
  final void describe(StyledDocument doc) {
    QG.appendRuns(doc, new Object[][]{
      {"    "}, {getIcon()}, {"  "},
      {"Pencil Tool:", "bold_und"},
      {"   Colours pixels one at a time wherever you click."},
      {"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
      {"\n\n              If an area of the image is selected (the  "},
      {owner.selectionAreaButton.getSelectedIcon()},
      {"  button is on), then only that area can be painted."}
    });
  }
  // =================================================================================================

  @Override
  final void onPress(PaintOpInfo pInfo, boolean drag) {
    if (drawing) {
      continueStroke(pInfo);
    } else {
      startStroke(pInfo);
    }
    canvas.repaint();
  }
  // =================================================================================================

  @Override
  final void onRelease(PaintOpInfo pInfo) {
    endStroke(pInfo.getOperable());
  }
  // =================================================================================================

  @Override
  final void clearState(PaintOpInfo pInfo) {
    endStroke(pInfo.getOperable());
    super.clearState(pInfo);
  }
  // =================================================================================================

  @Override
  final void finishWork(PaintOpInfo pInfo, boolean keepSelection) {
    endStroke(pInfo.getOperable());
  }
  // =================================================================================================

  @Override
  final void onImageChanged(PaintOpInfo pInfo) {
    endStroke(pInfo.getOperable());
  }
  // =================================================================================================

  @Override
  final void onToolChanged(boolean keepSelection) {
    // No PaintOpInfo is available here, so the canvas's active operable is used.
    endStroke(canvas.getActiveOperable());
    super.onToolChanged(keepSelection);
  }
  // =================================================================================================

  // Basically a combination of all the onXYZ mouse methods.
  private void endStroke(PntOperable operable) {

    // Apply changes to paintable area.
    if (drawing) {
      operable.applyChanges();
    }

    if (hasLastPoint) {
      operable.setOptions(false, false);
    }

    if (drawing) {
      clearSelectionUi();
    }
  }

  private void startStroke(PaintOpInfo pInfo) {

    PntOperable operable = pInfo.getOperable();

    // Resetting the area first makes it cover only this stroke's pixels.
    operable.getAffectedArea().reset();

    Point mp = pInfo.getPoint();

    drawing = hasLastPoint = true;
    PrecalcedPnt stamp = canvas.precalcedPaint;
    operable.paintPixel(mp.x, mp.y, stamp);
    operable.getAffectedArea().addPoint(mp.x, mp.y);
    lineHelper.reset();

    // If Ctrl is already held at the press, the line is anchored at the pressed pixel.
    if (canvas.ctrlDown) {
      lineHelper.setAnchor(mp.x, mp.y);
    }

    lastX = mp.x;
    lastY = mp.y;
  }

  private void continueStroke(PaintOpInfo pInfo) {

    PntOperable operable = pInfo.getOperable();

    Point mp;
    int x2 = (mp = pInfo.getPoint()).x,
            y2 = mp.y,
            x1 = lastX,
            y1 = lastY;
    int maxNumIters; // Number of iterations needed.
    // The step count is the straight-line distance truncated to an int; for example, (0,0) to
    // (3,4) gives 5. A move shorter than one pixel gives 0, which paints nothing and keeps lastX
    // and lastY, so small moves add up until they reach a full pixel.
    if ((maxNumIters = (int) Math.sqrt(((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)))) != 0) {

      PrecalcedPnt stamp = canvas.precalcedPaint;

      // constrain is passed mp, and x2s and y2s are read from it afterwards, so any change
      // constrain makes sets the line's end. The step count still comes from the distance before
      // that change.
      byte restorePos = lineHelper.constrain(canvas.ctrlDown, mp);

      int x2s = mp.x, y2s = mp.y;
      int i = 0;
      // Set once the first pixel inside the operable has been painted.
      boolean restored = false;

      float fx = x1, fy = y1;
      // For (0,0) to (3,4), the steps are 0.6 and 0.8, and the loop takes 6 samples from i = 0 to
      // 5. The first sample repaints the previous end point, and the last lands exactly on (3,4).
      float xStep = (float) (x2s - x1) / (maxNumIters), yStep = (float) (y2s - y1) / (maxNumIters);

      while (i <= maxNumIters) {
        int xr = Math.round(fx);
        int yr = Math.round(fy);
        // Samples outside the operable are skipped, and lineHelper.restore runs once, at the first
        // sample that lies inside.
        if (operable.isInside(xr, yr)) {
          if (!restored) {
            lineHelper.restore(restorePos, x2s, y2s);
            restored = true;
          }
          operable.paintPixel(xr, yr, stamp);
          operable.getAffectedArea().addPoint(xr, yr);
        }
        i++;
        fx += xStep;
        fy += yStep;
      }
      // The next segment starts from the end point after constrain.
      lastX = mp.x;
      lastY = mp.y;
    }
  }
  // =================================================================================================

  @Override
  final void onCtrlChanged(PaintOpInfo pInfo, boolean ctrlDown, PixelCoord mCoord) {

    // Any change to Ctrl drops the previous anchor.
    lineHelper.reset();

    // Pressing Ctrl while drawing joins the last point to mCoord. A copy is used so pInfo keeps its
    // coordinate.
    if (ctrlDown && drawing) {

      Point p2 = pInfo.translatePoint(mCoord.x, mCoord.y);
      lineHelper.setAnchor(p2.x, p2.y);

      PaintOpInfo copy = pInfo.copy();
      copy.coord = mCoord;
      onPress(copy, false);
    }
  }
  // =================================================================================================

  @Override
  final void clearSelectionUi() {
    super.clearSelectionUi();
    // Clearing both flags makes later endStroke calls do nothing until the next startStroke.
    drawing = hasLastPoint = false;
    lineHelper.reset();
  }
}
