/*
 * Caches a paint broken into channel values and alpha factors for per-pixel blending. A Color
 * fills every field from its ARGB value. A TexturePaint starts as opaque white and gets real
 * colour values only when sampleTexture reads a texel. Any other Paint type only replaces the
 * paint field. copyFrom copies all fields, sharing the paint and texture image references.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

final class PrecalcedPnt
{
	Paint paint;
	int argb;

	int alpha;
	int red;
	int green;
	int blue;

	/**
	 * alphaFactor is alpha/255 and the premul values are channel*alphaFactor, so a blend is
	 * channel*invAlphaFactor+premul; for alpha 128 and red 200 that is 0.502 and 100.4.
	 */
	float alphaFactor;
	float invAlphaFactor;
  float premulRed;
  float premulGreen;
  float premulBlue;

	boolean isTexture;
	String textureTag;

	int textureWidth;
	int textureHeight;
	BufferedImage textureImage;

	final void setPaint(Paint paint)
	{
		this.paint = paint;
		if (paint instanceof Color) {
			isTexture = false;

			argb = ( (Color) paint).getRGB();
			red = (argb >> 16) & 0xFF;
			green = (argb >> 8) & 0xFF;
			blue = (argb) & 0xFF;
			alpha = (argb >> 24) & 0xFF;
			alphaFactor = 1f * alpha / 255f;
			invAlphaFactor = 1f - alphaFactor;

      premulRed = alphaFactor * red;
      premulGreen = alphaFactor * green;
      premulBlue = alphaFactor * blue;

			textureTag = null;
			textureImage = null;
		}
		else if (paint instanceof TexturePaint) {
			isTexture = true;
			// The premul values are not set in this branch; they become correct once sampleTexture
			// runs.
			argb = Color.white.getRGB();
			red = 255;
			green = 255;
			blue = 255;
			alpha = 255;
			alphaFactor = 1f;
			invAlphaFactor = 0f;

			textureImage = ( (TexturePaint) paint).getImage();
			textureWidth = textureImage.getWidth();
			textureHeight = textureImage.getHeight();
		}
	}

	final void setTextureTag(Object tag)
	{
		// A tag is kept only while the paint is a TexturePaint and is cast to String.
		if (tag == null || !(paint instanceof TexturePaint)) {
			textureTag = null;
		}
		else {
			textureTag = (String) tag;
		}
	}

	final void copyFrom(PrecalcedPnt anotherOne)
	{
		this.paint = anotherOne.paint;
		this.argb = anotherOne.argb;
		this.alpha = anotherOne.alpha;
		this.red = anotherOne.red;
		this.green = anotherOne.green;
		this.blue = anotherOne.blue;
		this.alphaFactor = anotherOne.alphaFactor;
		this.invAlphaFactor = anotherOne.invAlphaFactor;

		this.premulRed = anotherOne.premulRed;
		this.premulGreen = anotherOne.premulGreen;
		this.premulBlue = anotherOne.premulBlue;

		this.isTexture = anotherOne.isTexture;

		this.textureTag = anotherOne.textureTag;
		this.textureWidth = anotherOne.textureWidth;
		this.textureHeight = anotherOne.textureHeight;
		this.textureImage = anotherOne.textureImage;
	}

	final TexturePaint getTexturePaint()
	{
		if (isTexture) {
			return (TexturePaint) paint;
		}
		else {
			return null;
		}
	}

	/**
	 * Casting relies on isTexture: for anything not set as a texture the paint is returned as a
	 * Color.
	 */
	final Color getColor()
	{
		if (!isTexture) {
			return (Color) paint;
		}
		else {
			return null;
		}
	}

	/**
	 * Coordinates wrap: x 130 on a 64-wide texture reads column 2, and x -1 reads column 63.
	 */
	final void sampleTexture(int x, int y)
	{
		x = Math.floorMod(x, textureWidth);
		y = Math.floorMod(y, textureHeight);
		argb = textureImage.getRGB(x, y);
		red = (argb >> 16) & 0xFF;
		green = (argb >> 8) & 0xFF;
		blue = (argb) & 0xFF;
		alpha = (argb >> 24) & 0xFF;
		// Every sample recomputes all derived fields, so each pixel blends with its own texel's
		// alpha.
		alphaFactor = 1f * alpha / 255f;
		invAlphaFactor = 1f - alphaFactor;

		premulRed = alphaFactor * red;
		premulGreen = alphaFactor * green;
		premulBlue = alphaFactor * blue;
	}
}
