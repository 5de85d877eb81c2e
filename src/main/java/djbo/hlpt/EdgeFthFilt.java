/*
 * Edge feather filter with a width bar (0 to 100, starting at 0) and a curve combo whose index is
 * passed on as the Curve type. applyFilter chooses by the active operable: the canvas itself goes
 * to ImFs.applyEdgeShade with the current paint, and anything else goes to ImFs.featherEdges. A
 * width of 0 returns the original unchanged. A new paint or curve choice reruns the preview only
 * while the width is above 0.
 */
package djbo.hlpt;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * Edge feather: the edges of a Selected Area fade to transparent, those of the image (which has
 * no transparency) into the current paint.
 */
final class EdgeFthFilt extends Filt {

  private ColChannelBar bar;
  private JComboBox curveCombo;

  EdgeFthFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Edge feather";
  }

  @Override
  final String getDescription() {
    return "Fade the edges to transparent or into the paint";
  }

  @Override
  final boolean hasResetButton() {
    return true;
  }

  @Override
  final boolean hasApplyButton() {
    return false;
  }

  @Override
  final void writeHelp(final StyledDocument doc) {
    writeHelpHead(doc);
    QG.appendRuns(doc, new Object[][] {
      { " - Fades the edges of the Selected Area to transparent, or the edges of the image into the" },
      { "\n              current paint, over a width from 0 to 100 pixels, along the chosen curve." } });
  }

  @Override
  final String getIconFile() {
    return "edge_feather.gif";
  }

  @Override
  final JPanel createPanel() {
    final JPanel panel = new JPanel();
    // Because the bar starts at 0, the filter leaves the image unchanged until the bar is moved.
    this.bar = addBar(panel, "Width: ", ColChannelBFactory.createTwoColorBar(200, 18, true, Color.white, Color.gray, 0.0, 100.0, 0.0, (byte) 1, 1.0, null), "Feather width (0 to 100 pixels)");
    // The index is the Curve type.
    this.curveCombo = new JComboBox(new String[] { "Linear", "Smooth", "Fast", "Slow" });
    this.curveCombo.setToolTipText("How the edge fades");
    this.curveCombo.addActionListener(e -> onPaintChanged());
    this.owner.attachKeyHandler("UneditableJComboBox", this.curveCombo);
    panel.add(this.curveCombo);
    return panel;
  }

  @Override
  final void onPaintChanged() {
    // At width 0 the result is the original, so a new paint or curve needs no rerun.
    if (this.bar.getRoundedValue() > 0) {
      updatePreview();
    }
  }

  @Override
  final void applyFilter() {
    // Both settings are read here, before the lambda, so the run uses the values of this moment.
    final int width = this.bar.getRoundedValue(), curve = this.curveCombo.getSelectedIndex();
    final PntOperable op = this.canvas.getActiveOperable();
    // The operable is compared with the canvas by identity to tell the whole image from a
    // selection. ownAlpha is true, so each path gets the pixels alone and handles alpha itself.
    filterOriginal(true, image -> width == 0 ? image
        : op == this.canvas ? ImFs.applyEdgeShade(image, op.getOffsetX(), op.getOffsetY(), width, curve, false, this.canvas.precalcedPaint)
        : ImFs.featherEdges(image, width, curve, false));
  }
}
