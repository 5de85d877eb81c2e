/*
 * Paintable target that the tools draw on. In the code shown, either the canvas image or a
 * floating selection fills this role. Tools paint pixels into it, record the changed region in its
 * affected area, and call applyChanges when a stroke ends.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

interface PntOperable {

  PntOpAffArea getAffectedArea();

  void commit();

  boolean drawImage(Image image);

  BufferedImage getImage();

  Graphics2D getImageGraphics();

  int getImageWidth();

  int getImageHeight();

  /**
   * The pencil and the affected area both use this test to skip pixels that cannot be painted.
   */
  boolean isInside(int x, int y);

  int blendPixel(int argb, int x, int y, boolean storeInOther);

  void setPixelAlpha(int x, int y, float progress);

  void setPixelRgb(int x, int y, int argb);

  void paintPixel(int x, int y, PrecalcedPnt paintInfo);

  void paintPixelAlpha(int x, int y, PrecalcedPnt paintInfo, float strength);

  int getOffsetX();

  int getOffsetY();

  Rectangle getImageBounds();

  boolean transformImage(AffineTransform transform, BufferedImage source, BufferedImage target);

  boolean transformInto(AffineTransform transform, BufferedImage target);

  boolean pasteImage(BufferedImage image, boolean reshape);

  void drawOverlay(GraphOvrl overlay);

  void saveState();

  void applyChanges();

  void onNoChange();

  BufferedImage getBackup();

  BufferedImage getOriginalImage();

  boolean setOptions(boolean noRepaint, boolean freshImage);

  BufferedImage getSubImage(int width, int height);

  boolean hasSelection();
}
