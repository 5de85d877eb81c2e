package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.text.StyledDocument;

/** Edge detect: edges become light lines on black. */
final class EdgeDctFilt extends Filt {

  EdgeDctFilt(final ColEffTl tl) {
    super(tl);
  }

  @Override
  final String getName() {
    return "Edge detect";
  }

  @Override
  final String getDescription() {
    return "Show the edges in the image";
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
      { " - Shows the edges in the image as light lines, with flat areas black." } });
  }

  @Override
  final String getIconFile() {
    return "edge_detect.gif";
  }

  @Override
  final void applyFilter() {
    // A 3x3 kernel summing to 0, run on the colours only: flat areas give black. The alpha is put
    // back afterwards.
    final ConvolveOp op = new ConvolveOp(new Kernel(3, 3, new float[] { -1, -1, -1, -1, 8, -1, -1, -1, -1 }));
    filterOriginal(false, image -> ImUtils.convertImageType(op.filter(ImUtils.convertImageType(image, BufferedImage.TYPE_INT_RGB), null), BufferedImage.TYPE_INT_ARGB));
  }
}
