/*
 * A drop-down for choosing how the corners of stroked lines are joined: miter, round or bevel.
 * Each item is a BasicStroke join constant, and getSelectedJoin returns the selected one as an
 * int. The renderer draws each item as a small V-shaped stroke using that join, next to its name.
 * Label, tooltip, row count and renderer are supplied through the AbstractHlCmbo overrides.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Line joins combo.
 */
final class LnJointCmbo extends AbstractHlCmbo {
	
	LnJointCmbo(HP hp) {
		super( hp);	
	}
	
	@Override
	final String getDefaultTooltip() {
		return "Line joint style";
	}
		
	@Override
	final String getLabelText() {
		return "Joint: ";
	}
	
	@Override
	final int getMaxRowCount() {
		return 10;
	}
	
	@Override
	final ListCellRenderer getRenderer() {
		return new _LineJoinStyleComboRenderer();
	}
	
	@Override
	final Object[] getItems() {
		return new Object[] {
			new Integer( BasicStroke.JOIN_MITER),
			new Integer( BasicStroke.JOIN_ROUND),
			new Integer( BasicStroke.JOIN_BEVEL)
		};
	}  
	
	/**
	 * Unboxes the selected Integer; a ClassCastException or NullPointerException follows if the
	 * selection is not one of the Integer items.
	 */
	final int getSelectedJoin() {
		return ((Integer) getComboBox().getSelectedItem()).intValue();
	}
	
	/**
	 * One JLabel is reused for every cell: each call resets its colors, icon, text and font, so
	 * nothing carries over from the previous cell.
	 */
	private class _LineJoinStyleComboRenderer extends JLabel implements ListCellRenderer {
		
		private final Color[] colors = {
				Color.red,
				new Color(48,48,48),
				Color.blue
			};
		
		private _LineJoinStyleComboRenderer() {
			super();
			setOpaque( true);
			setHorizontalAlignment( LEFT);
			setVerticalAlignment( CENTER);
			setPreferredSize( new Dimension( 68, 22));
		}
	
		/**
		 * Builds a fresh 30x22 icon on every call and draws the join sample into it, then sets the
		 * matching text.
		 */
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,  boolean cellHasFocus) {
			final int join = ((Integer) value).intValue();
			
			if (isSelected) {
				setBackground( list.getSelectionBackground()); 
				setForeground( list.getSelectionForeground());
			}
			else {
				setBackground( list.getBackground());
				setForeground( list.getForeground());
			}			
			
			final BufferedImage image = ImUtils.createArgbImage( 30, 22);
			final Graphics2D g = image.createGraphics();
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The image is cleared to the transparent color so the label background shows through
			// around the stroke.
			g.setColor( ImUtils.TRANSPARENT);
			g.fillRect( 0, 0, 30, 22);
		
			final String text;
			
			// The colors array is indexed with the BasicStroke join constants (JOIN_MITER 0,
			// JOIN_ROUND 1, JOIN_BEVEL 2), so miter draws red, round dark gray and bevel blue.
			if (join == BasicStroke.JOIN_MITER) {
				text = "miter";
				g.setColor( colors[ BasicStroke.JOIN_MITER]);
			} 	
			else if (join == BasicStroke.JOIN_ROUND) {
				text = "round";
				g.setColor( colors[ BasicStroke.JOIN_ROUND]);
			}
			else {
				text = "bevel";
				g.setColor( colors[ BasicStroke.JOIN_BEVEL]);
			}
						
			// An 8-pixel stroke makes the corner wide enough for the join style to be seen; butt
			// caps keep the open ends square.
			g.setStroke( new BasicStroke( 8, BasicStroke.CAP_BUTT, join));
			final GeneralPath path = new GeneralPath( GeneralPath.WIND_EVEN_ODD , 3);
			// A V from (8,3) down to (15,14) and back up to (22,3) gives one sharp corner, where
			// the join is drawn.
			path.moveTo( 8, 3);
			path.lineTo( 15, 14);
			path.lineTo( 22, 3);
			g.draw( path);				
			g.dispose();
				
			this.setIcon( new ImageIcon( image));
			this.setText( text);			
			this.setFont( list.getFont());
																
			return this;
		}		

	}
	
}
