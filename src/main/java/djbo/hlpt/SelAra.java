/*
 * Holds the canvas selection as one floating image overlay and tracks how it has been altered
 * until it is painted into the canvas image. Setting, translating, transforming, pasting and
 * drawing into the overlay all go through ChangeFlags, whose setters raise changeCount. commit
 * reads that count and the flags to decide whether to paint the overlay into the canvas and finish
 * the canvas operation, and it ends with reset whether or not anything was painted. A
 * TYPE_INT_ARGB copy of the overlay image is cached for sourceImage and dropped whenever the
 * overlay pixels are replaced or transformed.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

final class SelAra extends PntOperableImpl {
   /**
    * The selection itself; null means nothing is selected, which is what isSelected and hasOverlay
    * both test.
    */
   private ImGraphOvrl overlay = null;
   private boolean pending;
   private ChangeFlags changeFlags;
   /**
    * ARGB copy of the overlay image returned by sourceImage; null means it is rebuilt on the next
    * request.
    */
   private BufferedImage cachedImage;
   /**
    * Number of recorded changes since the overlay was last removed; any positive value lets commit
    * paint even after every flag has been cleared.
    */
   private long changeCount;

   SelAra(HP host, ImCanv canvas) {
      this.host = host;
      this.canvas = canvas;
      this.changeFlags = new ChangeFlags();
   }

   final void setOverlay(ImGraphOvrl overlay) {
      this.setOverlay(overlay, true);
   }

   /**
    * The three booleans are computed before the field is replaced, because they compare the old
    * overlay with the new one. The previous overlay is disposed before the swap. With notify, the
    * host's selection state follows isSelected, and the canvas shows the selection only on a
    * null-to-overlay change and hides it only on the reverse; replacing one overlay with another
    * leaves it as it is.
    */
   final void setOverlay(ImGraphOvrl overlay, boolean notify) {
      boolean stillEmpty = overlay == null && this.overlay == null;
      boolean added = this.overlay == null && overlay != null;
      boolean removed = this.overlay != null && overlay == null;
      if (this.overlay != null) {
         this.overlay.dispose();
      }

      this.overlay = overlay;
      // Every call except null-to-null counts as a move and raises changeCount.
      this.changeFlags.setMoved(!stillEmpty);
      // Only fills an empty cache; a cache that is already present is left as it is.
      if (this.cachedImage == null) {
         this.updateCachedImage();
      }

      // Runs after setMoved above, so removing the overlay leaves the count at 0 rather than 1.
      if (removed) {
         this.changeCount = 0L;
      }

      if (notify) {
         this.host.setSelectionEnabled(this.isSelected());
         if (added) {
            this.canvas.setSelectionShown(true);
         } else if (removed) {
            this.canvas.setSelectionShown(false);
         }
      }
   }

   final ImGraphOvrl getOverlay() {
      return this.overlay;
   }

   /**
    * Creates the overlay in selection mode on first use and otherwise reloads the existing one. It
    * then refreshes the cache from the new pixels and counts one change, so a following commit
    * will paint it.
    */
   final void setImageOverlay(ImGraphOvrl.ImageGraphicOverlayData data, BufferedImage image, int x, int y, boolean pending) {
      if (this.overlay == null) {
         this.overlay = new ImGraphOvrl(data, image, x, y, this.canvas);
         this.overlay.setSelectionMode(true);
      } else {
         this.overlay.setImageData(data, image, x, y);
      }

      this.setPending(pending);
      this.updateCachedImage();
      ++this.changeCount;
   }

   final boolean hasOverlay() {
      return this.overlay != null;
   }

   final Rectangle getOverlayBounds() {
      return this.overlay.getBounds();
   }

   /**
    * Needs an overlay. merged composites the overlay onto target; otherwise the overlay is
    * rendered onto target.
    */
   final BufferedImage getCompositedImage(BufferedImage target, boolean merged) {
      if (merged) {
         return this.overlay.compositeOnto(target);
      } else {
         return this.overlay.renderOnto(target, false, null);
      }
   }

   /**
    * Counts as an edit only when pixels or transparency are already flagged as changed; an opacity
    * change on an untouched selection sets no flag and leaves changeCount as it was.
    */
   final void setOpacity(float opacity) {
      this.overlay.setOpacity(opacity);
      if (this.changeFlags.isPixelsChanged() || this.changeFlags.isTransparencyChanged()) {
         this.changeFlags.setEdited(true);
      }

   }

   /**
    * Reports full opacity, 1.0, when there is no overlay.
    */
   final float getOpacity() {
      return this.overlay != null ? this.overlay.getOpacity() : 1.0F;
   }

   /**
    * A zero offset is ignored, so it neither moves the overlay nor counts as a change.
    */
   final void translateOverlay(int dx, int dy) {
      if (dx != 0 || dy != 0) {
         this.overlay.translate(dx, dy);
         this.changeFlags.setPixelsChanged(true);
      }

   }

   final boolean isPending() {
      return this.pending;
   }

   final void setPending(boolean pending) {
      this.pending = pending;
   }

   final boolean isSelected() {
      return this.overlay != null;
   }

   /**
    * The steps run in a set order. Flags are cleared first. setOverlay(null) then notifies the
    * host and canvas, and afterwards the cache is dropped. The final setMoved(false) clears the
    * moved flag that setOverlay sets when an overlay existed, and it does so without raising the
    * count.
    */
   final void reset() {
      this.pending = false;
      this.clearChanges();
      this.setOverlay(null);
      this.cachedImage = null;
      this.changeFlags.setMoved(false);
   }

   final GraphOvrl getGraphOverlay() {
      return this.isSelected() ? this.overlay : null;
   }

   final void paintOverlay(Graphics2D graphics) {
      if (this.isSelected()) {
         this.overlay.paintOn(null, graphics);
      }

   }

   final void paintScaled(Graphics2D graphics, float scale, Rectangle imgView, Rectangle canvRect, Rectangle clipRect) {
      if (this.isSelected()) {
         this.overlay.layoutIn(graphics, scale, imgView, canvRect, clipRect);
      }

   }

   /**
    * Paints only when a selection exists and something changed, shown by a positive changeCount or
    * any flag. With discard the overlay is dropped without touching the canvas image. Returns true
    * only when pixels were written, and every path ends with the area reset.
    */
   final boolean commit(boolean discard) {
      boolean result = false;
      boolean applied = false;
      if (this.isSelected() && (this.changeCount > 0L || this.hasChanges()) && this.overlay != null) {
         if (!discard) {
            this.overlay.paintOn(this.canvas.getImage(), this.canvas.getImageGraphics());
            // Records the overlay's footprint so the canvas knows which region was altered.
            this.canvas.getAffectedArea().add(this.getOverlayBounds());
         }

         // reset runs before finishOperation, so the selection is already gone when the canvas
         // finishes the operation.
         this.reset();
         applied = true;
         this.canvas.finishOperation(false, discard);
         result = !discard;
      }

      if (!applied) {
         this.reset();
      }

      return result;
   }

   /**
    * Sets two flags, so changeCount rises by two.
    */
   final void markEdited() {
      this.changeFlags.setTransparencyChanged(true);
      this.changeFlags.setMoved(true);
   }

   final boolean isTransparencyChanged() {
      return this.changeFlags.isTransparencyChanged();
   }

   final boolean isPixelsChanged() {
      return this.changeFlags.isPixelsChanged();
   }

   final boolean isImageChanged() {
      return this.changeFlags.isImageChanged();
   }

   final boolean hasChanges() {
      return this.changeFlags.hasChanges();
   }

   final void clearChanges() {
      this.changeFlags.clearChanges();
   }

   final boolean isFloating() {
      return this.overlay != null && this.overlay.isFloating();
   }

   /**
    * Throws without an overlay, so getImageWidth, getImageHeight and getImageBounds do too.
    */
   public final BufferedImage getImage() {
      if (this.overlay != null) {
         return this.overlay.getImage();
      } else {
         throw new RuntimeException("Selected Area image not available");
      }
   }

   public final Graphics2D getImageGraphics() {
      return this.overlay != null ? this.overlay.getImageGraphics() : null;
   }

   public final int getImageWidth() {
      return this.getImage().getWidth();
   }

   public final int getImageHeight() {
      return this.getImage().getHeight();
   }

   public final boolean isInside(int x, int y) {
      return this.overlay != null && this.overlay.isInside(x, y);
   }

   public final boolean hitsPoint(int x, int y) {
      return this.overlay != null && this.overlay.hitsPoint(x, y);
   }

   /**
    * Converts a canvas point to overlay coordinates in place by subtracting the overlay origin.
    * For example, (50, 40) with the overlay at (30, 10) becomes (20, 30). Needs an overlay.
    */
   public final void toLocalPoint(Point point) {
      point.x -= this.overlay.getX();
      point.y -= this.overlay.getY();
   }

   public final int getOffsetX() {
      return this.overlay.getX();
   }

   public final int getOffsetY() {
      return this.overlay.getY();
   }

   public final Rectangle getImageBounds() {
      return new Rectangle(this.getOffsetX(), this.getOffsetY(), this.getImageWidth(), this.getImageHeight());
   }

   @Override
   public final void onNoChange() {
      UIUtils.showMessage(this.host, "dont_show_sel_area_nochange", "Selected Area Unchanged", "No pixels were changed in your Selected Area just then.", "You can toggle off the Selected Area by clicking", this.host.selectionAreaButton.getSelectedIcon());
   }

   @Override
   public final void onChangeFinished() {
      // Warns only when the float-over transparency slider is at its maximum, because then the
      // edit cannot be seen.
      if (this.host.floatTransBar.isAtMax()) {
         UIUtils.showMessage(this.host, "dont_show_sel_area_float_trans", "Selected Area 100% Transparent", "You made a change in your Selected Area just then but it's not visible.", "To see your changes reduce the Selected Area \"float over\" transparency using the slider to the right.", null);
      }

   }

   /**
    * Unlike isSelected, this also requires the overlay to report content.
    */
   public final boolean hasSelection() {
      return this.overlay != null && this.overlay.hasContent();
   }

   /**
    * Accepts only an image of exactly the overlay's size, and returns false for any other size or
    * when there is no overlay. A BufferedImage replaces the overlay image directly, and any other
    * Image is drawn into it. Both count as a move and repaint the canvas.
    */
   public final boolean drawImage(Image image) {
      if (this.overlay != null) {
         if (image.getWidth(null) == this.overlay.getImage().getWidth() && image.getHeight(null) == this.overlay.getImage().getHeight()) {
            if (image instanceof BufferedImage) {
               this.overlay.replaceImage((BufferedImage)image);
            } else {
               this.overlay.drawImage(image);
            }

            this.changeFlags.setMoved(true);
            this.canvas.repaint();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * With no source, the overlay transforms its own image into target; otherwise source is
    * transformed into target. Flags a move and an image change, so changeCount rises by two, then
    * repaints and drops the cache. Returns true even when there is no overlay and nothing happens.
    */
   public final boolean transformImage(AffineTransform transform, BufferedImage source, BufferedImage target) {
      if (this.overlay != null) {
         if (source == null) {
            this.overlay.applyTransform(transform, target);
         } else {
            this.overlay.applyTransformFrom(transform, source, target);
         }

         this.changeFlags.setMoved(true);
         this.changeFlags.setImageChanged(true);
         this.canvas.repaint();
         this.notifyChanged();
      }

      return true;
   }

   public final boolean transformInto(AffineTransform transform, BufferedImage target) {
      return this.transformImage(transform, null, target);
   }

   /**
    * Uses the same bookkeeping as transformImage, and also returns true when there is no overlay.
    */
   public final boolean pasteImage(BufferedImage image, boolean reshape) {
      if (this.overlay != null) {
         this.overlay.pasteImage(image, reshape);
         this.changeFlags.setMoved(true);
         this.changeFlags.setImageChanged(true);
         this.canvas.repaint();
         this.notifyChanged();
      }

      return true;
   }

   /**
    * The one-element array carries the result out of the anonymous listener. If it is still false
    * after queueAction returns, the user is told the whole image is selected.
    */
   final void invertSelection() {
      final boolean[] inverted = new boolean[1];
      this.host.queueAction(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            SelAra.this.performInvert(inverted);
         }
      }, null);
      if (!inverted[0]) {
         JOptionPane.showMessageDialog(this.host, "Can't invert because all of the image is selected", "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
      }

   }

   /**
    * Deactivates the current tool and paints the overlay into the canvas. It then counts the
    * pixels the overlay clears, to decide whether anything lies outside the selection. If
    * something does, the converted image becomes the new overlay, shape updated, and the change is
    * committed.
    */
   private void performInvert(boolean[] inverted) {
      if (this.overlay != null) {
         if (this.host.currentTool != null) {
            this.host.currentTool.setActive(false);
         }

         int x = this.getOffsetX();
         int y = this.getOffsetY();
         Rectangle selectionBounds = this.overlay.getBounds();
         // Covers the whole canvas image from (0, 0). Its area is what the covered count is
         // compared with, for example 100 by 80 = 8000 pixels.
         Rectangle imageBounds = new Rectangle(0, 0, this.canvas.getImageWidth(), this.canvas.getImageHeight());
         this.overlay.paintOn(this.canvas.getImage(), this.canvas.getImageGraphics());
         this.canvas.getAffectedArea().add(selectionBounds);
         // Converted to TYPE_INT_ARGB so that the new overlay image carries alpha.
         BufferedImage image = ImUtils.convertImageType(this.canvas.getImage(), BufferedImage.TYPE_INT_ARGB);
         int coveredPixels = ImUtils.countClearedPixels(image, this.overlay.getImage(), x, y);
         // A count equal to the whole image means everything was selected, so there is nothing to invert.
         if (imageBounds.width * imageBounds.height != coveredPixels) {
            int newX = 0;
            int newY = 0;
            // A selection at least as wide or as tall as the image is trimmed to its content and
            // placed at the trimmed origin. Otherwise the new overlay keeps the full image size at
            // (0, 0).
            if (selectionBounds.width >= imageBounds.width || selectionBounds.height >= imageBounds.height) {
               ImUtils.TrimmedImageIncSection trimmed = ImUtils.trimImage(image);
               image = trimmed.image;
               newX = trimmed.bounds.x;
               newY = trimmed.bounds.y;
            }

            this.overlay.setImageAt(image, newX, newY);
            this.overlay.updateShape();
            inverted[0] = true;
            // The overlay pixels were replaced, so the cache is dropped and rebuilt on next use.
            this.cachedImage = null;
            this.changeFlags.setMoved(true);
            this.changeFlags.setImageChanged(true);
            this.canvas.repaint();
            this.commit();
            this.canvas.finishOperation(false, true);
         }

         // The tool is active again whether or not the selection was inverted.
         if (this.host.currentTool != null) {
            this.host.currentTool.setActive(true);
         }
      }

   }

   /**
    * Paints another overlay into this one's image at this overlay's offset, skipping null or empty
    * overlays. getImage throws when no selection exists.
    */
   public final void drawOverlay(GraphOvrl overlay) {
      if (overlay != null && !overlay.isEmpty()) {
         overlay.paintAt(this.getImage(), this.getImageGraphics(), this.getOffsetX(), this.getOffsetY());
         this.changeFlags.setMoved(true);
      }

   }

   /**
    * Only asks ImUtils for an ARGB image of the given size; the selection is not read.
    */
   public final BufferedImage getSubImage(int width, int height) {
      return ImUtils.createArgbImage(width, height);
   }

   /**
    * Rebuilds the cache lazily, and still returns null when there is no overlay.
    */
   @Override
   final BufferedImage sourceImage() {
      if (this.cachedImage != null) {
         return this.cachedImage;
      } else {
         this.updateCachedImage();
         return this.cachedImage;
      }
   }

   /**
    * Leaves the cache untouched when there is no overlay.
    */
   final void updateCachedImage() {
      if (this.overlay != null) {
         this.cachedImage = ImUtils.copyDataIntoOfType(this.overlay.getImage(), this.cachedImage, BufferedImage.TYPE_INT_ARGB);
      }

   }

   /**
    * The overlay image was transformed or replaced, so the blend cache is rebuilt on next use.
    */
   final void notifyChanged() {
      this.cachedImage = null;
   }

   /**
    * Only marks a move, which is enough to make the next commit paint.
    */
   public final void saveState() {
      this.changeFlags.setMoved(true);
   }

   /**
    * Renders the overlay onto the canvas image without merging; returns null when there is no
    * overlay.
    */
   public final BufferedImage getBackup() {
      return this.hasOverlay() ? this.getCompositedImage(this.canvas.getImage(), false) : null;
   }

   /**
    * Takes the rendered result, then drops the selection without painting it and repaints. When
    * there is no overlay the result is null and nothing is reset.
    */
   public final BufferedImage getOriginalImage() {
      BufferedImage image;
      if ((image = this.getBackup()) != null) {
         this.reset();
         this.setOptions(false, true);
         this.canvas.repaint();
      }

      return image;
   }

   // Records which kinds of change happened to the selected area; every change set also counts towards changeCount.
   private final class ChangeFlags {
      private boolean moved;
      private boolean pixelsChanged;
      private boolean imageChanged;
      private boolean edited;
      private boolean transparencyChanged;

      /**
       * Each setter raises changeCount only when passed true; passing false clears the flag and
       * leaves the count as it is.
       */
      final void setMoved(boolean moved) {
         if (moved) {
            ++SelAra.this.changeCount;
         }

         this.moved = moved;
      }

      final void setPixelsChanged(boolean pixelsChanged) {
         if (pixelsChanged) {
            ++SelAra.this.changeCount;
         }

         this.pixelsChanged = pixelsChanged;
      }

      final void setImageChanged(boolean imageChanged) {
         if (imageChanged) {
            ++SelAra.this.changeCount;
         }

         this.imageChanged = imageChanged;
      }

      final void setEdited(boolean edited) {
         if (edited) {
            ++SelAra.this.changeCount;
         }

         this.edited = edited;
      }

      final void setTransparencyChanged(boolean transparencyChanged) {
         if (transparencyChanged) {
            ++SelAra.this.changeCount;
         }

         this.transparencyChanged = transparencyChanged;
      }

      final boolean isPixelsChanged() {
         return this.pixelsChanged;
      }

      final boolean isImageChanged() {
         return this.imageChanged;
      }

      final boolean isTransparencyChanged() {
         return this.transparencyChanged;
      }

      final boolean hasChanges() {
         // edited has no getter of its own, so it is only seen through this check.
         return this.moved || this.pixelsChanged || this.imageChanged || this.edited || this.transparencyChanged;
      }

      final void clearChanges() {
         this.moved = false;
         this.pixelsChanged = false;
         this.imageChanged = false;
         this.transparencyChanged = false;
         this.edited = false;
      }
   }
}
