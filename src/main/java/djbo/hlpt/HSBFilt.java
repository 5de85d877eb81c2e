/*
 * A colour filter whose panel holds three bars for hue, saturation and brightness. Each bar runs
 * from -100 to 100 and starts at 0. applyFilter reads the bars and passes filterOriginal a lambda
 * that rewrites each pixel of the image it is given through HSB space, keeping the pixel's alpha.
 * createPanel must run before applyFilter, since it is what sets the bars.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/** Hue, saturation, brightness: the hue is turned and saturation and brightness are added to. */
final class HSBFilt extends Filt {

  /**
   * Null until createPanel runs.
   */
  private ColChannelBar hueBar, satBar, briBar;

  HSBFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "HSB";
  }

  @Override
  final String getDescription() {
    return "Hue, saturation, brightness";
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
      { " - Changes the colour " },
      { "Hue", "regular_und" },
      { ", colour " },
      { "Saturation", "regular_und" },
      { " and " },
      { "Brightness", "regular_und" },
      { "." } });
  }

  @Override
  final String getIconFile() {
    return "hsb_filter.gif";
  }

  @Override
  final JPanel createPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    this.hueBar = addBar(panel, "Hue: ", ColChannelBFactory.createHueStripBar(200, 18, true, -100.0, 100.0, 0.0, (byte) 1, 1.0, null), "Adjust colour hue");
    this.satBar = addBar(panel, "Saturation: ", ColChannelBFactory.createHsbPixelBar(200, 18, true, -100.0, 100.0, 0.0, (byte) 1, 1.0, null), "Adjust colour saturation");
    this.briBar = addBar(panel, "Brightness: ", ColChannelBFactory.createBlackWhiteBar(200, 18, true, -100.0, 100.0, 0.0, (byte) 1, 1.0, null), "Adjust brightness");
    return panel;
  }

  @Override
  final void applyFilter() {
    // -100..100 turns the hue by -0.5..0.5 and adds -1..1 to saturation and brightness.
    final float h = this.hueBar.getRoundedValue() / 200f, s = this.satBar.getRoundedValue() / 100f, b = this.briBar.getRoundedValue() / 100f;
    // One buffer reused for every pixel, since RGBtoHSB fills the array it is given.
    final float[] hsb = new float[3];
    filterOriginal(true, image -> {
      // Each pixel is read and written in place on its own, so the order of the loops does not
      // change the result.
      for (int y = image.getHeight() - 1; y >= 0; y--) {
        for (int x = image.getWidth() - 1; x >= 0; x--) {
          final int rgb = image.getRGB(x, y);
          Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, hsb);
          // Hue is not clamped: 0.9 plus 0.5 gives 1.4, which is passed on as is.
          hsb[0] += h;
          // Clamped to 0..1: a saturation of 0.7 with the bar at 50 gives 1.2, which becomes 1.
          hsb[1] = Math.max(0f, Math.min(1f, hsb[1] + s));
          hsb[2] = Math.max(0f, Math.min(1f, hsb[2] + b));
          // The unsigned top byte is the alpha, passed through unchanged.
          image.setRGB(x, y, ImUtils.hsvToArgb(hsb, rgb >>> 24));
        }
      }
      return image;
    });
  }
}
