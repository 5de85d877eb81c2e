/*
 * Chrome filter for the colour and effects tool. Its two bars, amount from 0 to 100 and exposure
 * from 0 to 300, rerun the filter through addBar once they settle. applyFilter scales both values
 * to fractions and passes them to ImFs.applyChrome on the original pixels.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/** Chrome: the image becomes shiny metal, its light and dark parts the bumps. */
final class ChromeFilt extends Filt {

  private ColChannelBar amountBar, exposureBar;

  ChromeFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Chrome";
  }

  @Override
  final String getDescription() {
    return "Shiny chrome metal effect";
  }

  @Override
  final boolean hasResetButton() {
    return true;
  }

  @Override
  final boolean hasApplyButton() {
    return true;
  }

  @Override
  final void writeHelp(final StyledDocument doc) {
    writeHelpHead(doc);
    QG.appendRuns(doc, new Object[][] {
      { " - Turns the image into shiny chrome metal, with a choice of amount (0 to 100) and exposure (0 to 300)." } });
  }

  @Override
  final String getIconFile() {
    return "chrome.gif";
  }

  @Override
  final JPanel createPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    // Amount starts at 50 and exposure at 100, so the first run uses 0.5 and 1.0, and Reset
    // returns the bars to these values.
    this.amountBar = addBar(panel, "Amount: ", ColChannelBFactory.createTwoColorBar(200, 18, true, Color.darkGray, Color.white, 0.0, 100.0, 50.0, (byte) 1, 1.0, null), "Chrome amount (0 to 100)");
    this.exposureBar = addBar(panel, "Exposure: ", ColChannelBFactory.createBlackWhiteBar(200, 18, true, 0.0, 300.0, 100.0, (byte) 1, 1.0, null), "Exposure (0 to 300)");
    return panel;
  }

  @Override
  final void applyFilter() {
    // Bump height 1 and softness 5 give gentle bumps from the image's brightness.
    final float amount = this.amountBar.getRoundedValue() / 100f, exposure = this.exposureBar.getRoundedValue() / 100f;
    // With ownAlpha false, a transparent selection is filtered over the canvas and then gets its
    // own alpha back.
    filterOriginal(false, image -> ImFs.applyChrome(image, null, amount, exposure, 1f, 5f));
  }
}
