/*
 * Applies an unsharp mask from the colour effects tool. createPanel builds three bars (amount,
 * radius, threshold), and applyFilter reads them when it runs and hands a sharpening lambda to
 * filterOriginal. The filter offers a reset button but no apply button.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/** Unsharp mask: sharpens by adding the difference between the image and a blurred copy. */
final class UnsharpFilt extends Filt {

  /**
   * These stay null until createPanel has run, so applyFilter depends on the panel having been
   * built first.
   */
  private ColChannelBar amountBar, radiusBar, thresholdBar;

  UnsharpFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Unsharp mask";
  }

  @Override
  final String getDescription() {
    return "Sharpen image edges (unsharp mask)";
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
      { " - Sharpens the edges in the image, with a choice of amount (0 to 500%), radius (1 to 50)" },
      { "\n              and threshold (0 to 255: only edges of more contrast than this are sharpened)." } });
  }

  @Override
  final String getIconFile() {
    return "unsharp.gif";
  }

  @Override
  final JPanel createPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    this.amountBar = addBar(panel, "Amount: ", ColChannelBFactory.createTwoColorBar(200, 18, true, Color.lightGray, Color.darkGray, 0.0, 500.0, 0.0, (byte) 1, 1.0, null), "Sharpen amount (0 to 500%)");
    this.radiusBar = addBar(panel, "Radius: ", ColChannelBFactory.createTwoColorBar(200, 18, true, Color.lightGray, Color.darkGray, 1.0, 50.0, 2.0, (byte) 1, 1.0, null), "Blur radius (1 to 50)");
    this.thresholdBar = addBar(panel, "Threshold: ", ColChannelBFactory.createBlackWhiteBar(200, 18, true, 0.0, 255.0, 0.0, (byte) 1, 1.0, null), "Threshold (0 to 255)");
    return panel;
  }

  @Override
  final void applyFilter() {
    // The amount bar is a percentage, so it is divided by 100 to give a factor: 150 becomes 1.5.
    // The radius is passed on as the bar's whole-number value.
    final float amount = this.amountBar.getRoundedValue() / 100f, radius = this.radiusBar.getRoundedValue();
    final int threshold = this.thresholdBar.getRoundedValue();
    // The three settings are final locals read once here, so the lambda keeps these values even if
    // the bars move later.
    filterOriginal(false, image -> ImFs.applyUnsharp(image, null, threshold, amount, radius));
  }
}
