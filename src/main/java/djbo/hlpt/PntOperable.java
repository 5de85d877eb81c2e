package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Image target that tools paint into. PipTl compares an operable against the selection.
 */
interface PntOperable {

  PntOpAffArea getAffectedArea();

  void commit();

  boolean drawImage(Image image);

  BufferedImage getImage();

  Graphics2D getImageGraphics();

  int getImageWidth();

  int getImageHeight();

  /**
   * PntOpAffArea and the pencil skip points for which this is false.
   */
  boolean isInside(int x, int y);

  int blendPixel(int x, int y, int rgb, boolean blend);

  void setPixelAlpha(int x, int y, float alf);

  void setPixelRgb(int x, int y, int rgba);

  void paintPixel(int x, int y, PrecalcedPnt paintInfo);

  void paintPixelAlpha(int x, int y, PrecalcedPnt paintInfo, float alf);

  int getOffsetX();

  int getOffsetY();

  Rectangle getImageBounds();

  boolean transformImage(AffineTransform transform, BufferedImage firstImage, BufferedImage secondImage);

  boolean transformInto(AffineTransform transform, BufferedImage image);

  boolean pasteImage(BufferedImage image, boolean wrap);

  void drawOverlay(GraphOvrl overlay);

  void saveState();

  /**
   * The pencil calls this once when a stroke ends.
   */
  void applyChanges();

  void restoreState();

  BufferedImage getBackup();

  BufferedImage getOriginalImage();

  /**
   * The pencil calls this with false, false after a stroke.
   */
  boolean setOptions(boolean classicBlending, boolean isPreviewOnly);

  BufferedImage getSubImage(int x, int y);

  boolean hasSelection();
}
