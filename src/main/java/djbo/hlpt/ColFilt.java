/*
 * Colour filter with two modes picked by radio buttons: darken tints the active image with the
 * canvas's current paint, brighten screens the paint onto it. The mode is kept as the label text
 * of the chosen button and saved under "col_eff_colf". applyFilter runs the chosen ImFs operation
 * and, when that reports a change, copies the result into the tool's cache and refreshes the
 * image.
 */
package djbo.hlpt;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.StyledDocument;

final class ColFilt extends Filt {

  /**
   * Holds the label of the chosen radio button, since a JRadioButton's action command defaults to
   * its text; createPanel and applyFilter compare it by string.
   */
  private String selectedMode;

  // INIT
  ///////

  ColFilt(final ColEffTl tl) {
    super(tl);
  }

  // ATTRIBUTES
  /////////////

  @Override
  final String getName() {
    return "Colour filter";
  }

  @Override
  final String getDescription() {
    return "Image light filtering using the currently selected colour";
  }

  @Override
  final boolean hasResetButton() {
    return false;
  }

  @Override
  final boolean hasApplyButton() {
    return true;
  }

  @Override
  final void writeHelp(final StyledDocument doc) {
    QG.appendRuns(doc, new Object[][] {
      { "\n              " },
      { getIcon() },
      { "  " },
      { getName(), "regular_und" },
      { " - Image light filtering using the currently selected colour / paint." } });
  }

  @Override
  final String getIconFile() {
    return "colour_filter.gif";
  }

  // PARAMS
  /////////

  @Override
  final void saveSettings() {
    PFileManager.putString("col_eff_colf", this.selectedMode);
  }

  // UI
  /////

  @Override
  final JPanel createPanel() {
    // ACTION
    final String selectedMode = PFileManager.getStringOrDefault("col_eff_colf", "Glass in front darken");
    // Set here, so createPanel must run before saveSettings or applyFilter.
    this.selectedMode = selectedMode;
    final ActionListener action = new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        ColFilt.this.selectedMode = e.getActionCommand();
      }

    };
    // BUTTONS
    final JRadioButton darkenImage = new JRadioButton("Glass in front darken");
    final JRadioButton brightenImage = new JRadioButton("Backlight brighten");
    darkenImage.setToolTipText("<html>Shines light from the image through a filter of<br>the currently selected paint (darkens image).</html>");
    brightenImage.setToolTipText("<html>Shines light of the currently selected paint<br>through the image (brightens image).</html>");
    // GROUP BUTTONS
    final ButtonGroup modeBg = new ButtonGroup();
    final JPanel modePan = new JPanel(new GridLayout(2, 1, 0, 0));
    // Exactly one button ends up selected: brighten only on an exact match, while any other stored
    // value, unknown ones included, selects darken.
    brightenImage.setSelected(brightenImage.getText().equals(selectedMode));
    darkenImage.setSelected(!brightenImage.isSelected());
    modeBg.add(darkenImage);
    modeBg.add(brightenImage);
    this.owner.bindActions(darkenImage, null);
    this.owner.bindActions(brightenImage, null);
    darkenImage.addActionListener(action);
    brightenImage.addActionListener(action);
    modePan.add(darkenImage);
    modePan.add(brightenImage);
    return modePan;
  }

  // COMMIT
  /////////

  @Override
  final void applyFilter() {
    final PntOperable op = this.canvas.getActiveOperable();
    final BufferedImage image = op.getImage();
    // Any mode string other than the darken label gives the brighten path.
    final boolean darken = "Glass in front darken".equals(this.selectedMode);
    final boolean modify;
    if (modify = darken ? ImFs.applyTint(image, op.getOffsetX(), op.getOffsetY(), this.canvas.precalcedPaint)
          : ImFs.applyScreen(image, op.getOffsetX(), op.getOffsetY(), this.canvas.precalcedPaint)) {
      final int imageWidth = image.getWidth();
      // Overwrites the tool's pixel cache with the filtered pixels, so a later Reset restores this
      // filtered image rather than the one before it.
      image.getRGB(0, 0, imageWidth, image.getHeight(), this.tool.getPixels(true), 0, imageWidth);
      // false resets every filter and disables Reset after the change.
      this.tool.refreshImage(false, true);
    }
  }

}
