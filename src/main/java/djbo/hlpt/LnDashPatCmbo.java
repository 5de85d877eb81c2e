/*
 * Provides a combo box for choosing a line dash pattern. Each item is an Integer index into
 * LnDec.DASH_PATTERNS, and the renderer draws that pattern as a 100-pixel line icon.
 * getSelectedPattern returns the selected pattern, and scaleDashes multiplies it by a stroke
 * scale.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class LnDashPatCmbo extends AbstractHlCmbo {
   LnDashPatCmbo( HP host ) {
      super(host);
   }

   @Override
   final String getDefaultTooltip() {
      return "Line dash pattern";
   }

   @Override
   final String getLabelText() {
      return "Dash: ";
   }

   @Override
   final ListCellRenderer getRenderer() {
      return new _LineDashPatternComboRenderer();
   }

   @Override
   final Object[] getItems() {
      Object[] items = new Object[LnDec.DASH_PATTERNS.length];

      for(int i = 0; i < items.length; ++i) {
         // Items are indices rather than arrays, so the renderer and getSelectedPattern both look
         // the pattern up by position.
         items[i] = new Integer(i);
      }

      return items;
   }

   @Override
   final int getMaxRowCount() {
      return LnDec.DASH_PATTERNS.length;
   }

   final float[] getSelectedPattern() {
      return LnDec.DASH_PATTERNS[this.getComboBox().getSelectedIndex()];
   }

   /**
    * Returns the same array when dashes is null or scale is 1; otherwise it returns a new scaled
    * array, so [4, 2] with scale 2.5 gives [10, 5].
    */
   static float[] scaleDashes( float[] dashes, float scale ) {
      if (dashes != null && 1.0F != scale) {
         float[] scaled = new float[dashes.length];

         for(int i = 0; i < dashes.length; ++i) {
            scaled[i] = dashes[i] * scale;
         }

         dashes = scaled;
      }

      return dashes;
   }

   private class _LineDashPatternComboRenderer extends JLabel implements ListCellRenderer {
      private _LineDashPatternComboRenderer() {
         this.setOpaque(true);
         this.setHorizontalAlignment(LEFT);
         this.setVerticalAlignment(CENTER);
         this.setPreferredSize(new Dimension(100, 16));
      }

      /**
       * The value is the pattern index, drawn from x = 0 with dash phase 0 onto a transparent
       * 1-pixel-high image.
       */
      public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
         int patternIndex = (Integer)value;
         Color background;
         Color foreground;
         if (isSelected) {
            background = list.getSelectionBackground();
            foreground = list.getSelectionForeground();
         } else {
            background = list.getBackground();
            foreground = list.getForeground();
         }

         // Adjusts the list's text colour by -30 before it is used both as the label foreground
         // and as the line colour.
         foreground = Cols.adjustBrightness(foreground, -30, 0);
         this.setBackground(background);
         this.setForeground(foreground);
         BufferedImage image = ImUtils.createArgbImage(100, 1);
         Graphics2D graphics = image.createGraphics();
         graphics.setColor(ImUtils.TRANSPARENT);
         graphics.fillRect(0, 0, 100, 1);
         graphics.setColor(foreground);
         graphics.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0F, LnDec.DASH_PATTERNS[patternIndex], 0.0F));
         graphics.drawLine(0, 0, 100, 0);
         graphics.dispose();
         this.setIcon(new ImageIcon(image));
         return this;
      }
   }
}
