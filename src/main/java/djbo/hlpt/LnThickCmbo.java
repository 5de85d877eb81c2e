/*
 * A drop-down for choosing a whole-pixel line width from 1 to 25. The items are the indexes 0 to
 * 24, and the renderer shows index n as a filled bar n+1 pixels tall with the text "n+1 pix".
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Line thickness combo with preview icons.
 */
final class LnThickCmbo extends AbstractHlCmbo {
	
	LnThickCmbo(HP hp) {
		super(hp);
	}
	
	@Override
	final String getDefaultTooltip() {
		return "Line width in pixels";
	}
	
	@Override
	final String getLabelText() {
		return "Width: ";
	}
	
	@Override
	final int getMaxRowCount() {
		return 15;
	}
	
	@Override
	final ListCellRenderer getRenderer() {
		return new _LineThicknessComboRenderer( 25);
	}
	
	@Override
	final Object[] getItems() {
		final Object[] items = new Object[ 25];
		
		for (int x=0; x<items.length; x++) {
			items[x] = new Integer( x);
		}
		
		return items;
	}
	
	private class _LineThicknessComboRenderer extends JLabel implements ListCellRenderer {

		/**
		 * The cell is made 2 pixels taller than the thickest bar, so the 25-pixel bar fits with a
		 * small margin.
		 */
		private _LineThicknessComboRenderer( int maxThickness) {
			super();
			setOpaque( true);
			setHorizontalAlignment( LEFT);
			setVerticalAlignment( CENTER);
			setPreferredSize( new Dimension( 70, maxThickness + 2));
		}
	
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,  boolean cellHasFocus) {
			final int item = ((Integer) value).intValue();
			// For example, item 4 gives a 30x5 bar with the text "5 pix".
			final int thickness = item +1;
			final Color bg, fg;
			
			if (isSelected) {
				bg = list.getSelectionBackground(); 
				fg = list.getSelectionForeground();
			}
			else {
				bg = list.getBackground();
				fg = list.getForeground();					
			}
			
			// The bar and text use a brightness-adjusted version of the list's current foreground,
			// so selected and unselected rows each get their own shade.
			final Color color = Cols.adjustBrightness( fg, -30, 0);			
			this.setBackground( bg);
			this.setForeground( color);
											
			final BufferedImage image = ImUtils.createArgbImage( 30, thickness);
			final Graphics2D g = image.createGraphics();
				
			g.setColor( color);
			g.fillRect( 0, 0, 30, thickness);			
			g.dispose();
			
			this.setIcon( new ImageIcon( image));
			this.setText( thickness + " pix");			
			this.setFont( list.getFont());
														
			return this;
		}
		
	}
	
}
