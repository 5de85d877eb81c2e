/*
 * A Gray filter for the colour effects tool: its filter step turns the image to grey through
 * ImFs.toGrayscale, and its help text and icon describe it.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

/** Gray: each pixel becomes the grey of its brightness. */
final class GrayFilt extends Filt {

  GrayFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Gray";
  }

  @Override
  final String getDescription() {
    return "Convert to gray image";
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
      { " - Turns a colour image into a gray image." } });
  }

  @Override
  final String getIconFile() {
    return "gray_filter.gif";
  }

  @Override
  final void applyFilter() {
    // The grey result is converted back to TYPE_INT_ARGB, the type the main window gives opened
    // and pasted images.
    filterOriginal(true, image -> ImUtils.convertImageType(ImFs.toGrayscale(image), BufferedImage.TYPE_INT_ARGB));
  }
}
