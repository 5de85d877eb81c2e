/*
 * Emboss filter with a single combo for the light direction. Each choice reruns the preview
 * through updatePreview. applyFilter passes the selected label itself (NW, NE, SW or SE) to
 * ImFs.applyEmboss, and the lambda returns that same image.
 */
package djbo.hlpt;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/** Emboss: the image becomes grey relief, lit from the chosen direction. */
final class EmbFilt extends Filt {

  private JComboBox directionCombo;

  EmbFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Emboss";
  }

  @Override
  final String getDescription() {
    return "Embossed grey relief effect";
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
      { " - Turns the image into a grey relief, as if pressed into metal, lit from the chosen direction." } });
  }

  @Override
  final String getIconFile() {
    return "emboss.gif";
  }

  @Override
  final JPanel createPanel() {
    this.directionCombo = new JComboBox(new String[] { "NW", "NE", "SW", "SE" });
    this.directionCombo.setToolTipText("Light direction");
    // Unlike a bar, the combo has no settling check, so each choice reruns the filter at once.
    this.directionCombo.addActionListener(e -> updatePreview());
    this.owner.attachKeyHandler("UneditableJComboBox", this.directionCombo);
    final JPanel panel = new JPanel();
    panel.add(new JLabel("Direction: "));
    panel.add(this.directionCombo);
    return panel;
  }

  @Override
  final void applyFilter() {
    final String direction = (String) this.directionCombo.getSelectedItem();
    // With ownAlpha false, a transparent selection is embossed over the canvas and then gets its
    // own alpha back.
    filterOriginal(false, image -> {
      ImFs.applyEmboss(image, direction);
      return image;
    });
  }
}
