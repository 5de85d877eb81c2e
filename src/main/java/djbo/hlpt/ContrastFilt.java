/*
 * Contrast filter with a single bar running from -100 to 100 and starting at 0. Each run builds a
 * 256-entry lookup table from the bar value. The table maps red, green and blue of every pixel of
 * the original copy, leaving alpha as it was, and filterOriginal writes the result back.
 */
package djbo.hlpt;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/** Contrast: each colour channel is moved away from or toward mid grey. */
final class ContrastFilt extends Filt {

  private ColChannelBar bar;

  ContrastFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Contrast";
  }

  @Override
  final String getDescription() {
    return "Increase or reduce contrast";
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
      { " - Increases or reduces the difference between the light and dark parts of the image," },
      { "\n              from -100 (flat grey) to 100 (highest)." } });
  }

  @Override
  final String getIconFile() {
    return "contrast.gif";
  }

  @Override
  final JPanel createPanel() {
    final JPanel panel = new JPanel();
    // Reset returns the bar to 0, where f is 1 and the table maps each value to itself.
    this.bar = addBar(panel, "Contrast: ", ColChannelBFactory.createBlackWhiteBar(270, 18, true, -100.0, 100.0, 0.0, (byte) 1, 1.0, null), "Contrast (-100 to 100)");
    return panel;
  }

  @Override
  final void applyFilter() {
    // The distance from mid grey is scaled by (100 + v) / 100 below 0, so -100 gives flat grey,
    // and by 100 / (101 - v) above, so 100 gives almost black and white.
    final int v = this.bar.getRoundedValue();
    // For example, v = -50 gives f = 0.5, so 255 becomes round(127.5 + 127.5 * 0.5) = 191. v = 50
    // gives f = 100 / 51 ≈ 1.96, so 200 becomes about 270 and is clamped to 255.
    final float f = v <= 0 ? (100 + v) / 100f : 100f / (101 - v);
    final int[] table = new int[256];
    for (int i = 0; i < 256; i++) {
      table[i] = Math.max(0, Math.min(255, Math.round(127.5f + (i - 127.5f) * f)));
    }
    // With ownAlpha the lambda gets the selection's pixels alone. It keeps each pixel's alpha byte
    // itself through the 0xFF000000 mask and returns the same image it changed.
    filterOriginal(true, image -> {
      for (int y = image.getHeight() - 1; y >= 0; y--) {
        for (int x = image.getWidth() - 1; x >= 0; x--) {
          final int rgb = image.getRGB(x, y);
          image.setRGB(x, y, rgb & 0xFF000000 | table[rgb >> 16 & 0xFF] << 16 | table[rgb >> 8 & 0xFF] << 8 | table[rgb & 0xFF]);
        }
      }
      return image;
    });
  }
}
