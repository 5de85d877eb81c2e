/*
 * Panel that fills itself with its background colour and then, when one is set, with an overlay
 * paint over the whole area, so a translucent paint shows on top of the background.
 */
package djbo.hlpt;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

class SimplePntPnl extends JPanel {
   private Paint overlayPaint;

   /**
    * Repaints at once; null removes the overlay layer.
    */
   final void setOverlayPaint(Paint overlayPaint) {
      this.overlayPaint = overlayPaint;
      this.repaint();
   }

   @Override
   protected void paintComponent(Graphics graphics) {
      Graphics2D graphics2D;
      (graphics2D = (Graphics2D)graphics).setPaint(this.getBackground());
      graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.overlayPaint != null) {
         graphics2D.setPaint(this.overlayPaint);
         graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

   }
}
