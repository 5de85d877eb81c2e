/*
 * Provides a combo box for choosing a line end cap. The overrides give AbstractHlCmbo its tooltip,
 * label, row limit, renderer and items, which are the three BasicStroke cap constants boxed as
 * Integers. An inner renderer draws each row as a small sample stroke with the cap's name, and
 * getSelectedStyle reads the chosen constant back as an int.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class LnEndCmbo extends AbstractHlCmbo {
	
	LnEndCmbo(HP hp) {
		super(hp);
	}
	
	@Override
	final String getDefaultTooltip() {
		return "Line end style";
	}

	@Override
	final String getLabelText() {
		return "End: ";
	}

	@Override
	final int getMaxRowCount() {
		return 10;
	}

	@Override
	final ListCellRenderer getRenderer() {
		return new _LineEndStyleComboRenderer();
	}

	@Override
	final Object[] getItems() {
		// The order here is the display order. The values are autoboxed ints, which the renderer
		// and getSelectedStyle unbox.
		return new Object[] { BasicStroke.CAP_BUTT, BasicStroke.CAP_SQUARE, BasicStroke.CAP_ROUND };
	}
	
	/**
	 * Unboxes the selected item, so it assumes an item is selected. The result is one of the three
	 * cap constants above.
	 */
	final int getSelectedStyle() {
		return (Integer) getComboBox().getSelectedItem();
	}
	
	private class _LineEndStyleComboRenderer extends JLabel implements ListCellRenderer {
		
		private _LineEndStyleComboRenderer() {
			setOpaque(true);
			setHorizontalAlignment(JLabel.LEFT);
			setVerticalAlignment(JLabel.CENTER);
			// The 13-pixel height matches the preview icon drawn for each row.
			setPreferredSize(new Dimension(80, 13));
		}

		public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
			
			// Values come from getItems, so each one is a boxed cap constant.
			final int intValue = (Integer) value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			// Set the icon and text
			final BufferedImage im = ImUtils.createArgbImage(30, 13);
			// A new 30x13 image is built on every call. It is cleared to transparent so the row's
			// background shows around the sample.
			final Graphics2D g = im.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(ImUtils.TRANSPARENT);
			g.fillRect(0, 0, 30, 13);
			final String text;
			if (intValue == BasicStroke.CAP_BUTT) {
				text = "butt";
				g.setColor(new Color(0x99, 0x33, 0));
			} else if (intValue == BasicStroke.CAP_SQUARE) {
				text = "square";
				g.setColor(new Color(0x4d, 0x4d, 0));
			} else {
				text = "round";
				g.setColor(new Color(0x99, 0, 0x99));
			}
			// The 8-pixel stroke makes the cap visible. Butt ends exactly at x 8 and 22, while
			// square and round reach about 4 pixels past each end.
			g.setStroke(new BasicStroke(8, intValue, BasicStroke.JOIN_ROUND));
			g.drawLine(8, 7, 22, 7);
			g.setColor(Color.white);
			// The thin white butt-capped core marks the true endpoints, so the length added by the
			// cap stands out around it.
			g.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g.drawLine(8, 7, 22, 7);
			g.dispose();
			setIcon(new ImageIcon(im));
			setText(text);
			setFont(list.getFont());
			return this;
		}
	}
}
