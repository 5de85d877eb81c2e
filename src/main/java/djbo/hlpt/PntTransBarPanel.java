/*
 * Shows a paint sample as a white panel crossed by black 5-pixel bars in a grid, with the paint
 * filled over the whole panel so any transparency lets the bars show through. setPaint stores the
 * paint and triggers a repaint.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

final class PntTransBarPanel extends JPanel
{
	private final int width;
	private final int height;
	private final int columns;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;
	private Paint paint;

	PntTransBarPanel(int width, int height, int columns, int rows)
	{
		this.width = width;
		this.height = height;
		this.columns = columns;
		this.rows = rows;
		// Example: width 100 and 3 columns give (100-15)/4 = 21, so bars start at x 21, 47 and 73.
		cellWidth = (width - this.columns * 5) / (this.columns + 1);
		cellHeight = (height - this.rows * 5) / (this.rows + 1);
		setPreferredSize(new Dimension(this.width, this.height));
	}

	final void setPaint(Paint paint)
	{
		this.paint = paint;
		repaint();
	}

	protected final void paintComponent(Graphics g)
	{
		Graphics2D g2;

		g2 = (Graphics2D) g;

		g2.setColor(Color.white);
		g2.fillRect(0, 0, width, height);

		g2.setColor(Color.black);
		for (int i = 1; i <= columns; i++) {
			g2.fillRect(cellWidth * i + 5 * (i - 1), 0, 5, height);
		}
		for (int i = 1; i <= rows; i++) {
			g2.fillRect(0, cellHeight * i + 5 * (i - 1), width, 5);
		}

		// The paint covers the entire panel after the grid, so only the paint's transparency
		// reveals the bars.
		g2.setPaint(paint);
		g2.fillRect(0, 0, width, height);

	}

}
