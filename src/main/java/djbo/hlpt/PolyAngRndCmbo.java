/*
 * A combo offering shape corner rounding from 0% to 100% in steps of 5. The overrides supply its
 * tooltip, label, renderer, items and row count, and getSelectedValue reads back the selected
 * Integer. Each item is drawn as its percentage next to a small triangle icon rounded in
 * proportion.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box for the shape corner rounding percentage.
 *
 */
final class PolyAngRndCmbo extends AbstractHlCmbo
{
	PolyAngRndCmbo(HP host, int hgap)
	{
		super(host, hgap);
	}

	PolyAngRndCmbo(HP host)
	{
		super(host);
	}

	@Override
	final String getDefaultTooltip()
	{
		return "Shape corner rounding";
	}

	@Override
	final String getLabelText()
	{
		return "Rounding: ";
	}

	@Override
	final ListCellRenderer getRenderer()
	{
		return new _PolyAngRndComboRenderer();
	}

	@Override
	final Object[] getItems()
	{
		Object[] o;

		// 21 entries hold 0, 5, …, 100.
		o = new Object[21];

		int value = 0;

		for (int i = 0; i < o.length; i++) {
			o[i] = new Integer(value);
			value += 5;
		}

		return o;
	}

	@Override
	final int getMaxRowCount()
	{
		// Equals the item count, so all 21 values are offered at once.
		return 21;
	}

	final int getSelectedValue()
	{
		// The items are all Integers, so the cast holds for any selection.
		return ( (Integer) getComboBox().getSelectedItem()).intValue();
	}

	/**
	 * A renderer for the Polys combo.
	 *
	 */
	static class _PolyAngRndComboRenderer extends JLabel
		implements ListCellRenderer
	{
		private _PolyAngRndComboRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
			setPreferredSize(new Dimension(54, 18));
		}

		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
		{
			Color background;
			Color foreground;

			int number = ( (Integer) value).intValue();

			if (isSelected) {
				background = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			}
			else {
				background = list.getBackground();
				foreground = list.getForeground();
			}

			// Text and icon share this colour, which is first passed through Cols.adjustBrightness
			// with -30 and 0.
			foreground = Cols.adjustBrightness(foreground, -30, 0);

			setBackground(background);
			setForeground(foreground);
			setIcon(createRoundIcon(number, foreground));
			setText(number + "%");
			setFont(list.getFont());

			return this;
		}

		static ImageIcon createRoundIcon(int number, Color color)
		{
			BufferedImage bi;
			Graphics2D g2;
			int dim = 18;

			bi = ImUtils.createArgbImage(dim, dim);
			g2 = bi.createGraphics();

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(ImUtils.TRANSPARENT);
			g2.fillRect(0, 0, dim, dim);

			Shape shape;
			shape = Shps.fitShape(Shps.createPolygon(3), 0, dim, dim, 0, false, 0.0, 0.0F);
			// The rounding size is dim*number/100*0.5: 50% gives 18*0.5*0.5 = 4.5, truncated to 4,
			// and 100% gives 9, half the icon.
			shape = new RPoly(shape, (int) (dim * (number / 100.0) * .5));

			g2.setColor(color);
			// Draws the triangle one pixel higher than its fitted position.
			g2.translate(0, -1);
			g2.fill(shape);
			g2.dispose();
			return new ImageIcon(bi);
		}
	}
}
