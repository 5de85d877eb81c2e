/*
 * Paint brush built on BrshTl. createPopup builds the shared brush panel from stored preferences
 * with defaults, then sets the size limit that the width and height tooltips report. savePrefs
 * writes the same keys back. Painting uses the canvas's current paint as the stamp, and each press
 * or drag refreshes the brush size before the base handling runs.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class PntBrshTl extends BrshTl {

  PntBrshTl(HP owner, ImCanv canvas) {
    super(owner, canvas);
  }

  @Override
  final Icon getIcon() {
    return UIUtils.loadImageIcon("paint_brush.gif");
  }

  @Override
  final String getTitle() {
    return "Paint brush";
  }

  @Override
  final void describe(StyledDocument doc) {
    QG.appendRuns(doc, new Object[][]{
      {"    "}, {getIcon()}, {"  "},
      {"Paint Brush Tool:", "bold_und"},
      {"   Paints wherever you click using a resizable square, circle or diamond shaped brush."},
      {"\n\n              If the [ "},
      {UIUtils.loadImageIcon("locked_padlock.gif")},
      {" ] button is on, then the relative width and height of the brush is kept the same."},
      {"\n\n              To soften the edges of the brush, use a "},
      {"Feather width", "regular_und"},
      {" of 1 or more."},
      {"\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only."},
      {"\n\n              If an area of the image is selected (the  "},
      {owner.selectionAreaButton.getSelectedIcon()},
      {"  button is on), then only that area can be painted."},
      {"\n\n              Note: Painting can be slow for very large sized brushes. "}
    });
  }

  @Override
  final HPopupWin createPopup(PaintOpInfo pInfo) {
    // Without stored values, the brush is 10 x 10 with shape 0, a locked aspect ratio, feathering
    // off and a feather width of 10.
    super.buildPopup(
            PFileManager.getInt("paint_brush_tool_width", 10),
            PFileManager.getInt("paint_brush_tool_height", 10),
            PFileManager.getInt("paint_brush_shape", 0),
            PFileManager.getBoolean("paint_brush_lock_aspect", true),
            "Brush",
            PFileManager.getBoolean("paint_brush_feather", false),
            PFileManager.getInt("paint_brush_feath_width", 10));
    // maxSize must be set before the tooltips below read it. Its key is shared by paintbrush and
    // eraser.
    maxSize = PFileManager.getInt("paintbrush_eraser_max_width_height", 1000);
    widthField.setToolTipText("Brush width (1 to " + maxSize + ")");
    heightField.setToolTipText("Brush height (1 to " + maxSize + ")");
    return null;
  }

  @Override
  final void savePrefs() {
    super.savePrefs();
    // Uses the same keys that createPopup reads, so the next popup restores these settings.
    PFileManager.putInt("paint_brush_tool_width", brushWidth);
    PFileManager.putInt("paint_brush_tool_height", brushHeight);
    PFileManager.putInt("paint_brush_shape", getShape());
    PFileManager.putBoolean("paint_brush_lock_aspect", isLockAspect());
    PFileManager.putBoolean("paint_brush_feather", isFeathered());
    PFileManager.putInt("paint_brush_feath_width", getFeatherWidth());
  }

  @Override
  final PrecalcedPnt getPrecalcedStamp() {
    // Painting with the canvas's precalced paint makes the brush follow the selected colour and
    // transparency.
    return canvas.precalcedPaint;
  }

  @Override
  final void onPress(PaintOpInfo pInfo, boolean drag) {
    // The size is refreshed on every press and drag, so a size change takes effect from the next
    // event on.
    updateSize();
    super.onPress(pInfo, drag);
  }
}
