/*
 * Builds ColChannelBar instances that differ in how their background is painted. Each factory
 * method creates an anonymous subclass that overrides drawGradient to paint the bar's image,
 * chooses the thumb's fill and XOR colors, and then calls setRange to set the range, start value
 * and step. The ColChannelBar constructor runs drawGradient before setRange, so the painting can
 * use only width, height, horizontal, colors and image, never the range or the value. Colors reach
 * the painting through the colors field as a Color array, a two-row Color array or null, and each
 * override casts it back to the shape its factory stored.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

final class ColChannelBFactory {

	/**
	 * Paints one linear gradient along the bar, from color1 at the start edge to color2 at the
	 * last pixel. The thumb is black, drawn in XOR mode against white, which inverts the pixels
	 * under it so it shows on either color.
	 */
	static ColChannelBar createTwoColorBar(
			int width, int height, boolean horizontal,
			final Color color1, final Color color2,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, new Color[] {color1, color2},
				Color.black, Color.white, topIcon)
		{
			@Override
			final void drawGradient() {
				Color cols[] = (Color[])this.colors;
				// The end point sits on the last pixel of the bar's long axis and the other
				// coordinate stays 0, so the colors change only along that axis.
				int ex = horizontal? width - 1 : 0;
				int ey = horizontal? 0 : height - 1;
				Paint grad = PFactory.createLinearGradient(
						0.0f, 0.0f, cols[0], ex, ey, cols[1], false);
				Graphics2D g2 = image.createGraphics();
				g2.setPaint(grad);
				g2.fillRect(0, 0, width, height);
				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Splits the bar into cols.length - 1 equal segments, each a gradient from one color to the
	 * next, so the colors act as evenly spaced stops. At least two colors are needed: with one,
	 * the divisor is zero and the integer division throws ArithmeticException.
	 */
	static ColChannelBar createMultiColorBar(
			int width, int height, boolean horizontal,
			final Color cols[],
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, cols, Color.black, Color.white, topIcon)
		{
			@Override
			final void drawGradient() {
				Color cols[] = (Color[])this.colors;
				int ex = horizontal? width - 1 : 0;
				int ey = horizontal? 0 : height - 1;
				int numSwatches = cols.length;
				// Example: a horizontal bar 200 wide with three colors gives gs 100, so cols[0] to
				// cols[1] spans 0 to 100 and cols[1] to cols[2] spans 100 to 200.
				int gs = (horizontal? width : height) / (numSwatches - 1);
				int s = 0;
				int e = gs;
				Graphics2D g2 = image.createGraphics();
				for (int i = 0; i < numSwatches - 1; i++) {
					Paint grad = PFactory.createLinearGradient(
							horizontal? s : 0.0f, horizontal? 0.0f : s, cols[i],
							horizontal? e : ex, horizontal? ey : e, cols[i+1], false);

					g2.setPaint(grad);
					g2.fillRect(horizontal? s : 0, horizontal? 0 : s,
							horizontal? e : width, horizontal? height : e);
					
					// Each gradient starts where the previous one ended, so neighbouring segments
					// share their boundary color.
					s = e;
					e += gs;
				}
				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Draws stacked stripes across the bar's thickness, where stripe i runs the full length from
	 * color1[i] to color2[i]. The length of color1 sets the stripe count, so color2 needs at least
	 * as many entries. The thumb is plain white, with no XOR mode.
	 */
	static ColChannelBar createGradientGridBar(
			int width, int height, boolean horizontal,
			final Color color1[], final Color color2[],
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, new Color[][] {color1, color2}, Color.white, null, topIcon)
		{
			@Override
			final void drawGradient() {
				final Color cols[][] = (Color[][])this.colors;
				int ex = horizontal? width - 1 : 0;
				int ey = horizontal? 0 : height - 1;
				final int numSwatches = cols[0].length;
				// Example: a horizontal bar 20 high with four color pairs gives stripes 5 pixels
				// thick at y 0, 5, 10 and 15.
				final int gs = horizontal? height / numSwatches : width / numSwatches;
				Graphics2D g2 = image.createGraphics();
				for (int i = 0; i < numSwatches; i++) {
					Paint grad = PFactory.createLinearGradient(
							0.0f, 0.0f, cols[0][i],
							ex, ey, cols[1][i], false);

					g2.setPaint(grad);
					g2.fillRect(horizontal? 0 : i * gs, horizontal? i * gs : 0,
							horizontal? width : gs, horizontal? gs : height);
				}
				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Paints PFactory's transparency pattern and then a white gradient over it. The gradient's
	 * alpha runs from opaque to clear when isFront is true and from clear to opaque otherwise, so
	 * the pattern shows through where alpha is low.
	 */
	static ColChannelBar createAlphaBar(
			int width, int height, boolean horizontal,
			final boolean isFront,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, null, Color.red, null, topIcon)
		{
			@Override
			final void drawGradient() {
				int ex = horizontal? width - 1 : 0;
				int ey = horizontal? 0 : height - 1;
				TexturePaint tPaint = PFactory.createTransparencyPattern();
				Paint grad = PFactory.createLinearGradient(
						0.0f, 0.0f, isFront? Color.white : new Color(255, 255, 255, 0),
						ex, ey, isFront? new Color(255, 255, 255, 0) : Color.white, false);
				Graphics2D g2 = image.createGraphics();

				// The order matters because the gradient is composited over what is already there;
				// drawn the other way round, the pattern would cover the gradient.
				g2.setPaint(tPaint);
				g2.fillRect(0, 0, width, height);
				g2.setPaint(grad);
				g2.fillRect(0, 0, width, height);
				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * A plain black-to-white gradient along the bar, with a solid red thumb because no XOR color
	 * is given.
	 */
	static ColChannelBar createBlackWhiteBar(
			int width, int height, boolean horizontal,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, null, Color.red, null, topIcon)
		{
			@Override
			final void drawGradient() {
				int ex = horizontal? width - 1 : 0;
				int ey = horizontal? 0 : height - 1;
				Paint grad = PFactory.createLinearGradient(
						0.0f, 0.0f, Color.black,
						ex, ey, Color.white, false);
				Graphics2D g2 = image.createGraphics();

				g2.setPaint(grad);
				g2.fillRect(0, 0, width, height);
				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Fills the bar with color1 and draws a color2 triangle whose tip points at the bar's start
	 * and whose base spans the far edge. It then cuts a plus sign in color1 into the triangle near
	 * that far edge.
	 */
	static ColChannelBar createArrowBar(
			int width, int height, boolean horizontal,
			final Color color1, final Color color2,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, new Color[] {color1, color2},
				Color.red, null, topIcon)
		{
			@Override
			final void drawGradient() {
				Color cols[] = (Color[])this.colors;
				final int w = width;
				final int h = height;
				Graphics2D g2 = image.createGraphics();
				g2.setColor(cols[0]);
				g2.fillRect(0, 0, w, h);

				g2.setColor(cols[1]);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				GeneralPath p = new GeneralPath();
				if (horizontal) {
					// Horizontal case: the base runs along the right edge x = w, and the tip sits
					// at the midpoint of the left edge.
					p.moveTo(w, 0.0f);
					p.lineTo(0.0f, h * 0.5f);
					p.lineTo(w, h);
				}
				else {
					// Vertical case: the base runs along the bottom edge, and the tip sits at the
					// midpoint of the top edge.
					p.moveTo(0.0f, h);
					p.lineTo(w * 0.5f, 0.0f);
					p.lineTo(w, h);
				}

				g2.fill(p);

				g2.setColor(cols[0]);
				if (horizontal) {
					// Both rectangles center on x = w - 13: the 10-wide bar starts at w - 18 and
					// the 2-wide bar at w - 14. Together they form a 10 by 10 plus centered 13
					// pixels from the right edge.
					g2.fillRect(w - 20 + 2, h / 2 - 1,
							10, 2);
					g2.fillRect(w - 20 + 5 + 1, (h - 10) / 2,
							2, 10);
				}
				else {
					// The same plus turned for the vertical case, centered at x = w / 2 and y = h
					// - 13.
					g2.fillRect(w / 2 - 1, h - 20 + 2,
							2, 10);
					g2.fillRect((w - 10) / 2, h - 20 + 5 + 1,
							10, 2);
				}

				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Paints the hue circle along the bar one line per pixel, at full saturation and brightness.
	 * The thumb is black, XORed with white.
	 */
	static ColChannelBar createHueBar(
			int width, int height, boolean horizontal,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, null,
				Color.black, Color.white, topIcon)
		{
			@Override
			final void drawGradient() {
				final int w = width;
				final int h = height;

				float h1 = 0.0f;
				float step1;
				Graphics2D g2 = image.createGraphics();
				if (horizontal) {
					// Hue advances 1/w per column. For w 360, column i has hue i/360, and the last
					// column stops at 359/360, just short of wrapping back to red.
					step1 = 1.0f / w;
					for (int i = 0; i < w; i++) {
						g2.setColor(new Color(Color.HSBtoRGB(h1, 1.0f, 1.0f)));
						g2.drawLine(i, 0, i, h);
						h1 += step1;
					}
				}
				else {
					step1 = 1.0f / h;
					for (int i = 0; i < h; i++) {
						g2.setColor(new Color(Color.HSBtoRGB(h1, 1.0f, 1.0f)));
						g2.drawLine(0, i, w, i);
						h1 += step1;
					}
				}

				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Runs the same hue sweep as createHueBar, but across the bar's thickness. Every line
	 * therefore spans the full length, and the colors change only across the bar. The thumb is
	 * plain white.
	 */
	static ColChannelBar createHueStripBar(
			int width, int height, boolean horizontal,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, null,
				Color.white, null, topIcon)
		{
			@Override
			final void drawGradient() {
				final int w = width;
				final int h = height;

				float h1 = 0.0f;
				float step1;
				Graphics2D g2 = image.createGraphics();
				if (horizontal) {
					step1 = 1.0f / h;
					for (int i = 0; i < h; i++) {
						g2.setColor(new Color(Color.HSBtoRGB(h1, 1.0f, 1.0f)));
						g2.drawLine(0, i, w, i);
						h1 += step1;
					}
				}
				else {
					step1 = 1.0f / w;
					for (int i = 0; i < w; i++) {
						g2.setColor(new Color(Color.HSBtoRGB(h1, 1.0f, 1.0f)));
						g2.drawLine(i, 0, i, h);
						h1 += step1;
					}
				}

				g2.dispose();
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

	/**
	 * Writes each pixel with setRGB instead of drawing through a Graphics, so this override has
	 * nothing to dispose.
	 */
	static ColChannelBar createHsbPixelBar(
			int width, int height, boolean horizontal,
			double rangeStart, double rangeEnd, double startValue, byte numControl,
			final double step, JLabel topIcon)
	{
		ColChannelBar cBar = new ColChannelBar(width, height, horizontal,
				numControl, null,
				Color.white, null, topIcon)
		{
			@Override
			final void drawGradient() {
				final int w = width;
				final int h = height;
				final BufferedImage img = image;

				float s = 0.0f;
				float b = 0.5f;
				float stepS;
				if (horizontal) {
					float hue;
					stepS = 1.0f / w;
					float stepB = 0.5f / w;
					float stepH = 1.0f / h;
					// The outer loop walks the bar's length and advances saturation and brightness
					// once per column. The inner loop resets hue to 0, so every column sweeps the
					// same hues across the thickness.
					for (int i = 0; i < w; i++) {
						hue = 0;
						for (int j = 0; j < h; j++) {
							// HSBtoRGB takes (hue, saturation, brightness), so s feeds saturation,
							// rising from 0 toward 1 along the bar. b feeds brightness, rising
							// from 0.5 toward 1. Example: w 100 gives steps of 0.01 and 0.005. Hue
							// varies across the bar.
							img.setRGB(i, j, Color.HSBtoRGB(hue, s, b));
							hue += stepH;
						}
						s += stepS;
						b += stepB;
					}
				}
				else {
					float hue;
					stepS = 1.0f / h;
					float stepB = 0.5f / h;
					float stepH = 1.0f / w;
					// The vertical case swaps the axes: i walks the rows along the bar and j walks
					// x, hence setRGB(j, i).
					for (int i = 0; i < h; i++) {
						hue = 0;
						for (int j = 0; j < w; j++) {
							img.setRGB(j, i, Color.HSBtoRGB(hue, s, b));
							hue += stepH;
						}
						s += stepS;
						b += stepB;
					}
				}
			}
		};
		cBar.setRange(rangeStart, rangeEnd, startValue, step);

		return cBar;
	}

}
