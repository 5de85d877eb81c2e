/*
 * A Swing panel base for paint operations: it keeps a PntOpAffArea created with itself as the
 * affected region, and writes single pixels into the image from getImage(). Original colours come
 * from sourceImage() and paint values from a PrecalcedPnt. Each pixel writer ignores coordinates
 * outside the image or rejected by isInside. A texture paint is sampled at the pixel plus
 * getOffsetX/getOffsetY. setOptions decides whether canvas.finishOperation runs, then empties the
 * area and calls exactly one of onNoChange or onChangeFinished.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Abstract class implementing the <code>PntOperable</code> interface. Keeps an embedded <code>PntOpAffArea</code> as the
 * dirty/affected part, and implements the pixel painting.
 *
 */
abstract class PntOperableImpl extends JPanel implements PntOperable
{
	/**
	 * Created once and owned by this panel for its whole life; hasArea reports whether its
	 * getArea() is currently non-null.
	 */
	private final PntOpAffArea affArea = new PntOpAffArea(this);
	HP host;

	ImCanv canvas;

	abstract BufferedImage sourceImage();

	public final void commit()
	{
		affArea.resetToCanvas();
	}

	public final PntOpAffArea getAffectedArea()
	{
		return affArea;
	}

	public final boolean hasArea()
	{
		if (getAffectedArea().getArea() != null) {
			return true;
		}
		return false;
	}

	public final void applyChanges()
	{
		// saveState runs only when an affected area exists, so calling this with nothing painted
		// does nothing.
		if (hasArea()) {
			saveState();
		}

	}

	/**
	 * Returns true when the canvas operation was finished, and false when nothing needed finishing.
	 * Either way the affected area is empty afterwards.
	 */
	public final boolean setOptions(boolean noRepaint, boolean freshImage)
	{
		// finishOperation is skipped only when repainting is allowed, the image is not fresh and
		// no area exists; any one of noRepaint, freshImage or a non-null area makes it run and the
		// method return true.
		boolean clearState = true;

		if ( !noRepaint && !freshImage && !hasArea()) {
		}
		else {

			canvas.finishOperation(noRepaint, true);

			clearState = false;
		}

		// The area is reset before onNoChange or onChangeFinished runs, so both see it empty.
		getAffectedArea().reset();
		if (clearState) {
			onNoChange();
		}
		else {
			onChangeFinished();
		}

		return !clearState;
	}

	abstract public void onNoChange();

	abstract public void onChangeFinished();

	/* Pixel painting methods */

	public final void setPixelAlpha(int x, int y, float progress)
	{
		BufferedImage img;

		img = this.getImage();
		// A progress of 1 or more would restore the full source alpha, so the pixel is left as it
		// is.
		if (progress >= 1f) {
		}
		else {
			if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight() ||
				!isInside(x, y)) {
			}
			else {
				int argb, argbPrev, alpha, prevAlpha;

				argb = sourceImage().getRGB(x, y);
				alpha = argb >> 24 & 0xFF;
				argbPrev = img.getRGB(x, y);
				prevAlpha = argbPrev >> 24 & 0xFF;

				// Example: source alpha 200 at progress 0.5 gives 100; it is written only if below
				// the current alpha, say 150, so repeated calls can lower alpha but never raise
				// it.
				alpha = Math.round(alpha * progress);

				if (alpha < prevAlpha) {

					argb = (alpha << 24) |
						(argb >> 16 & 0xFF) << 16 |
						(argb >> 8 & 0xFF) << 8 |
						(argb & 0xFF);
					// A result of 0 is written as 0x010101, which keeps alpha 0 but is not the
					// value 0.
					if (argb == 0) {
						argb = 0x010101;
					}

					img.setRGB(x, y, argb);
				}
			}
		}
	}

	/**
	 * The most classical 1 pixel paint - that can use either color, or texture.
	 *
	 */
	public final void paintPixel(int x, int y, final PrecalcedPnt pnt)
	{
		final BufferedImage backImg;

		backImg = getImage();
		if (x < 0 || y < 0 || x >= backImg.getWidth() || y >= backImg.getHeight() ||
			!isInside(x, y)) {
		}
		else {
			int argb, alpha;

			argb = sourceImage().getRGB(x, y);
			alpha = argb >> 24 & 0xFF;

			if (pnt.isTexture) {
				pnt.sampleTexture(x + getOffsetX(), y + getOffsetY());
			}

			// Full-strength paint over an opaque pixel copies the paint colour, and zero-alpha
			// paint writes nothing. Otherwise each channel becomes source*(1-a)+a*paint, keeping
			// the source alpha; for example, source red 100 and paint red 200 at alpha 128 give
			// 100*0.498+100.4 ≈ 150.
			if (pnt.alphaFactor >= 1f && alpha == 255) {
				backImg.setRGB(x, y, pnt.argb);
			}
			else if (pnt.alphaFactor <= 0f) {
				return;
			}
			else {
				backImg.setRGB(x, y, alpha << 24 |
					(int) ( (argb >> 16 & 0xFF) * pnt.invAlphaFactor + pnt.premulRed) << 16 |
					(int) ( (argb >> 8 & 0xFF) * pnt.invAlphaFactor + pnt.premulGreen) << 8 |
					(int) ( (argb & 0xFF) * pnt.invAlphaFactor + pnt.premulBlue));
			}
		}
	}

	public final void setPixelRgb(int x, int y, int argb)
	{
		final BufferedImage backImg;

		backImg = getImage();
		if (x < 0 || y < 0 || x >= backImg.getWidth() || y >= backImg.getHeight() ||
			!isInside(x, y)) {
		}
		else {
			int argbPrev;

			int nAlpha;
			// A fully transparent colour leaves the pixel untouched.
			if ( (nAlpha = (argb >> 24 & 0xFF)) == 0) {
				return;
			}

			argbPrev = sourceImage().getRGB(x, y);
			int oAlpha = argbPrev >> 24 & 0xFF;

			// With both opaque the new colour simply replaces the pixel.
			if (nAlpha == 255 && oAlpha == 255){
				backImg.setRGB(x, y, argb);
				return;
			}

			int oRed, oGreen, oBlue;
			int nRed, nGreen, nBlue;
			float an, ao;

			oRed = argbPrev >> 16 & 0xFF;
			oGreen = argbPrev >> 8 & 0xFF;
			oBlue = argbPrev & 0xFF;

			nRed = argb >> 16 & 0xFF;
			nGreen = argb >> 8 & 0xFF;
			nBlue = argb & 0xFF;

			// Example: alpha 51 gives an = 0.2, so old red 100 and new red 250 blend to
			// 0.2*250+0.8*100 = 130; the alpha written is the source pixel's, not the new
			// colour's.
			an = 1f * nAlpha / 255;
			ao = 1 - an;

			backImg.setRGB(x, y,
										 (oAlpha << 24 |
											(int) (an * nRed + ao * oRed) << 16 |
											(int) (an * nGreen + ao * oGreen) << 8 |
											(int) (an * nBlue + ao * oBlue)));
		}
	}

	/**
	 * Paints a pixel with the paint weakened by the given strength. Below full
	 * strength each channel only moves from its current value towards the
	 * paint colour.
	 *
	 */
	public final void paintPixelAlpha(int x, int y, final PrecalcedPnt pnt, float strength)
	{
		final BufferedImage backImg;

		backImg = getImage();
		if (x < 0 || y < 0 || x >= backImg.getWidth() || y >= backImg.getHeight() ||
			!isInside(x, y)) {
		}
		else {
			int argb, alpha;

			argb = sourceImage().getRGB(x, y);
			alpha = argb >> 24 & 0xFF;

			if (pnt.isTexture) {
				pnt.sampleTexture(x + getOffsetX(), y + getOffsetY());
			}

			// The fast copy needs full paint alpha, full strength and an opaque source; zero alpha
			// or zero strength writes nothing.
			if (pnt.alphaFactor >= 1f && strength >= 1f && alpha == 255) {
				backImg.setRGB(x, y, pnt.argb);
				return;
			}
			if (pnt.alphaFactor <= 0f || strength <= 0f) {
				return;
			}

			int oRed, oGreen, oBlue;
			int cRed, cGreen, cBlue;
			int argbCurrent;

			oRed = argb >> 16 & 0xFF;
			oGreen = argb >> 8 & 0xFF;
			oBlue = argb & 0xFF;

			argbCurrent = backImg.getRGB(x, y);
			cRed = argbCurrent >> 16 & 0xFF;
			cGreen = argbCurrent >> 8 & 0xFF;
			cBlue = argbCurrent & 0xFF;

			// The blend starts from the source pixel, not the current one, so the result does not
			// depend on earlier strokes.
			if (strength >= 1f) {
				backImg.setRGB(x, y, alpha << 24 |
					(int) (oRed * pnt.invAlphaFactor + pnt.premulRed) << 16 |
					(int) (oGreen * pnt.invAlphaFactor + pnt.premulGreen) << 8 |
					(int) (oBlue * pnt.invAlphaFactor + pnt.premulBlue));
				return;
			}

			// Strength scales the paint's weight: with paint red 200 at alpha 255, strength 0.5
			// and source red 100, inv is 0.5 and pRed = 50+100 = 150.
			float inv = 1f - pnt.alphaFactor * strength;
			int pRed = (int) (oRed * inv + pnt.premulRed * strength);
			int pGreen = (int) (oGreen * inv + pnt.premulGreen * strength);
			int pBlue = (int) (oBlue * inv + pnt.premulBlue * strength);

			// A channel changes only when the blend and the paint colour both lie on the same side
			// of its current value. Strokes therefore only move it toward the paint: a current 150
			// stays 150 when another pass blends to 150 or less toward 200.
			int red = cRed;
			if (pRed > cRed && pnt.red > cRed) {
				red = pRed;
			}
			else if (pRed < cRed && pnt.red < cRed) {
				red = pRed;
			}

			int green = cGreen;
			if (pGreen > cGreen && pnt.green > cGreen) {
				green = pGreen;
			}
			else if (pGreen < cGreen && pnt.green < cGreen) {
				green = pGreen;
			}

			int blue = cBlue;
			if (pBlue > cBlue && pnt.blue > cBlue) {
				blue = pBlue;
			}
			else if (pBlue < cBlue && pnt.blue < cBlue) {
				blue = pBlue;
			}

			backImg.setRGB(x, y, alpha << 24 | red << 16 | green << 8 | blue);
		}
	}

	/**
	 * Returns the colour that the canvas paint gives over <code>argb</code>.
	 * When <code>storeInOther</code> is set, an unchanged colour is returned
	 * as <code>Integer.MAX_VALUE</code>.
	 *
	 */
	public final int blendPixel(int argb, int x, int y, boolean storeInOther)
	{
		final PrecalcedPnt pnt;
		int argbResult;

		// The paint is the canvas's shared PrecalcedPnt; sampleTexture overwrites its colour
		// fields, so after a texture call they hold this pixel's sample.
		pnt = canvas.precalcedPaint;

		if (pnt.isTexture) {
			pnt.sampleTexture(x + getOffsetX(), y + getOffsetY());
		}

		final int nAlpha = argb >> 24 & 0xFF;
		// Same three cases as paintPixel, applied to the given colour with no bounds check and no
		// image write.
		if (pnt.alphaFactor >= 1f && nAlpha == 255) {
			argbResult = pnt.argb;
		}
		else if (pnt.alphaFactor <= 0f) {
			argbResult = argb;
		}
		else {
			argbResult = nAlpha << 24 |
				(int) ( ( (argb >> 16) & 0xFF) *
							 pnt.invAlphaFactor + pnt.premulRed) << 16 |
				(int) ( ( (argb >> 8) & 0xFF) *
							 pnt.invAlphaFactor + pnt.premulGreen) << 8 |
				(int) ( ( (argb) & 0xFF) *
							 pnt.invAlphaFactor + pnt.premulBlue);
		}

		// An unchanged colour is reported as the marker only when storeInOther is set.
		if (storeInOther && argbResult == argb) {
			argbResult = Integer.MAX_VALUE;
		}

		return argbResult;
	}


	/**
	 * Returns the colour that the canvas paint gives over <code>argb</code>.
	 *
	 */
	public final int paintedRgb(int argb, int x, int y)
	{
		final PrecalcedPnt pnt;
		int argbResult;

		// Identical to blendPixel without the unchanged-colour marker.
		pnt = canvas.precalcedPaint;

		if (pnt.isTexture) {
			pnt.sampleTexture(x + getOffsetX(), y + getOffsetY());
		}

		final int nAlpha = argb >> 24 & 0xFF;
		if (pnt.alphaFactor >= 1f && nAlpha == 255) {
			argbResult = pnt.argb;
		}
		else if (pnt.alphaFactor <= 0f) {
			argbResult = argb;
		}
		else {
			argbResult = nAlpha << 24 |
				(int) ( ( (argb >> 16) & 0xFF) *
							 pnt.invAlphaFactor + pnt.premulRed) << 16 |
				(int) ( ( (argb >> 8) & 0xFF) *
							 pnt.invAlphaFactor + pnt.premulGreen) << 8 |
				(int) ( ( (argb) & 0xFF) *
							 pnt.invAlphaFactor + pnt.premulBlue);
		}

		return argbResult;
	}
}
