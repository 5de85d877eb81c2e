/*
 * Overlay that draws one shape, filled or outlined with the line stroke, in the canvas's selected
 * paint. getDirtyBounds widens the shape's bounds by half the stroke width for outlines, and
 * paintAt draws only when those bounds are not empty. The stroke, composite and translation
 * changed while painting are put back afterwards.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

final class ShpStrokeGraphOvrl extends GraphicOverlayWithLineStroke {
   private Shape shape;
   private boolean filled;

   ShpStrokeGraphOvrl(ImCanv canvas) {
      super(canvas);
   }

   final void setShape(Shape shape) {
      this.shape = shape;
   }

   public final Rectangle getDirtyBounds() {
      Rectangle bounds;
      if (this.shape == null) {
         // An empty rectangle stands for no shape, so paintAt draws nothing.
         bounds = new Rectangle(0, 0, -1, -1);
      } else {
         bounds = this.shape.getBounds();
         // An outline reaches half the line width beyond the shape's own bounds.
         if (!this.filled && (bounds.width > 0 || bounds.height > 0)) {
            // Example with a 5-pixel stroke on bounds at x 10, width 20: right is 29, outer left
            // is 10 - 2 = 8, outer right is 29 + 3 = 32, and the new width is 25.
            double lineWidth = Math.ceil(this.getLineStroke().getLineWidth());
            int left = bounds.x;
            int top = bounds.y;
            int right = left + bounds.width - 1;
            int bottom = top + bounds.height - 1;
            int outerLeft = (int)(left - Math.floor(lineWidth / 2.0D));
            int outerTop = (int)(top - Math.floor(lineWidth / 2.0D));
            int outerRight = (int)(right + Math.ceil(lineWidth / 2.0D));
            int outerBottom = (int)(bottom + Math.ceil(lineWidth / 2.0D));
            bounds = new Rectangle(outerLeft, outerTop, outerRight - outerLeft + 1, outerBottom - outerTop + 1);
         }
      }

      return bounds;
   }

   final void setFilled(boolean filled) {
      this.filled = filled;
   }

   final boolean isFilled() {
      return this.filled;
   }

   @Override
   public final void paintAt(BufferedImage image, Graphics2D graphics, int x, int y) {
      Shape shape = this.shape;
      if (shape != null && !this.getDirtyBounds().isEmpty()) {
         // Shifting by minus the offset places shape coordinates relative to (x, y) in the target;
         // the shift is undone after drawing.
         if (x != 0 || y != 0) {
            graphics.translate(-x, -y);
         }

         Stroke oldStroke = graphics.getStroke();
         Composite oldComposite = graphics.getComposite();
         graphics.setStroke(this.getLineStroke());
         graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
         // SrcAtop keeps the target's alpha, so the paint shows only where the image already has
         // coverage.
         graphics.setComposite(AlphaComposite.SrcAtop);
         graphics.setPaint(this.canvas.getSelectedPaint());
         if (this.filled) {
            graphics.fill(shape);
         } else {
            graphics.draw(shape);
         }

         graphics.setComposite(oldComposite);
         graphics.setStroke(oldStroke);
         if (x != 0 || y != 0) {
            graphics.translate(x, y);
         }
      }

   }

   @Override
   final Shape getStrokedBounds() {
      Shape shape = this.shape;
      Rectangle bounds = shape.getBounds();
      if (bounds.width > 0 && bounds.height > 0) {
         BasicStroke stroke = this.getLineStroke();
         BasicStroke widerStroke = new BasicStroke(stroke.getLineWidth() + 2.0F, stroke.getEndCap(), stroke.getLineJoin(), 10.0F, null, 0.0F);
         return widerStroke.createStrokedShape(shape).getBounds();
      } else {
         return null;
      }
   }
}
