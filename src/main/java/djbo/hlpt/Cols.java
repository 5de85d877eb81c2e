/*
 * Static helpers on colours packed as ARGB ints (alpha in bits 24 to 31, then red, green and blue)
 * and on Color objects: picking a contrasting colour, shifting and brightening colours, telling
 * whether an image is greyscale, handling alpha, blending, and building tolerance ranges around a
 * colour's channel, brightness, lightness, saturation or hue values. Range results are clamped to
 * 0 to 255 or 0 to 1, except hue, which gives three shifted windows to cover wrap-around.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/** Colour functions. */
final class Cols {

  private Cols() {}

  // CONVERSIONS
  //////////////

  /** @return black for a bright colour or white for a dark one, keeping the alpha of argb. */
  static final int contrastingBlackOrWhite(final int argb) {
    // The right shift is signed, so the 0xFF mask is needed to get alpha as 0 to 255 when the int
    // is negative.
    final int a = argb >> 24 & 0xFF;
    // Compares the channel sum with 382 (765 / 2 in integer maths): grey 128,128,128 sums to 384
    // and gives black, while 127,127,127 sums to 381 and gives white.
    if ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF) > (255 + 255 + 255) / 2) {
      return a << 24;
    }
    return a << 24 | 255 << 16 | 255 << 8 | 255;
  }

  static final Color adjustBrightness(final Color colour, final int darkenMod, final int brightenMod) {
    final int rgb = colour.getRGB();
    final int lighten = contrastingBlackOrWhite(rgb);
    final int a = rgb >> 24 & 0xFF;
    final int r = rgb >> 16 & 0xFF;
    final int g = rgb >> 8 & 0xFF;
    final int b = rgb & 0xFF;
    // A white contrast colour means the input is dark, so brightenMod is used; for 200,200,200 the
    // contrast is black and darkenMod is used.
    final int mod = (lighten & 0xFF) == 255 ? brightenMod : darkenMod;
    // Addition binds tighter than shifting, so each channel is r + mod before it is shifted into
    // place.
    return new Color(a << 24 | r + mod << 16 | g + mod << 8 | b + mod, true);
  }

  static final Color shiftedColour(final Paint paint) {
    final int rgb;
    int r;
    int g;
    int b;
    if (paint instanceof TexturePaint) {
      final TexturePaint texPaint = (TexturePaint) paint;
      // A texture is represented by its top-left pixel.
      r = (rgb = texPaint.getImage().getRGB(0, 0)) >> 16 & 0xFF;
      g = rgb >> 8 & 0xFF;
      b = rgb & 0xFF;
    } else {
      final Color colour = (Color) paint;
      r = colour.getRed();
      g = colour.getGreen();
      b = colour.getBlue();
    }
    // Adds 128 and wraps by 255: a red of 200 becomes 73, 0 becomes 128 and 127 becomes 0.
    r = (r + 128) % 255;
    g = (g + 128) % 255;
    b = (b + 128) % 255;
    return new Color(r, g, b);
  }

  /**
   * Checks whether the whole image is greyscale.
   * @param image image
   * @return 0=black and white only, 1=greyscale, 2=not greyscale
   */
  static final int classifyGreyscale(final BufferedImage image) {
    // Stays 0 while only pure black or white pixels are seen, becomes 1 at the first other grey,
    // and the scan returns 2 at the first pixel whose channels differ.
    int grey = 0;
    final int maxImValI = image.getWidth() - 1;
    final int maxImValJ = image.getHeight() - 1;
    for (int i = maxImValI; i >= 0; i--) {
      for (int j = maxImValJ; j >= 0; j--) {
        final int rgb;
        final int r = (rgb = image.getRGB(i, j)) >> 16 & 0xFF;
        if (r != (rgb >> 8 & 0xFF) || r != (rgb & 0xFF)) {
          return 2;
        }
        if (grey == 0 && r != 0 && r != 255) {
          grey = 1;
        }
      }
    }
    return grey;
  }

  // COMPARISONS
  //////////////

  /** @return whether the rgb values are the same. */
  static final boolean isGrey(final int argb) {
    final int r = argb >> 16 & 0xFF;
    // Alpha is not considered.
    return r == (argb & 0xFF) && r == (argb >> 8 & 0xFF);
  }

  static final int makeOpaque(final int argb) {
    final int r = argb >> 16 & 0xFF;
    final int g = argb >> 8 & 0xFF;
    final int b = argb & 0xFF;
    // Alpha is forced to 255 and the channels are kept.
    return 255 << 24 | r << 16 | g << 8 | b;
  }

  // OPERATIONS
  /////////////

  /**
   * Combines the rgb values of one colour with the alpha of another.
   * @param rgb Colour to take the rgb values from.
   * @param alpha Colour to take the alpha from.
   * @return Combined colour.
   */
  static final int replaceAlpha(final int rgb, final int alpha) {
    final int a = alpha >> 24 & 0xFF;
    final int r = rgb >> 16 & 0xFF;
    final int g = rgb >> 8 & 0xFF;
    final int b = rgb & 0xFF;
    return a << 24 | r << 16 | g << 8 | b;
  }

  /** Blends pixel with colour over. */
  static final int blendOver(final int argb, final int over) {
    int result = argb;
    final int alpha;
    // Alpha 0 returns argb unchanged and 255 returns over; in between, each channel is mixed
    // linearly and argb keeps its own alpha.
    if ((alpha = over >> 24 & 0xFF) > 0) {
      if (alpha >= 255) {
        result = over;
      } else {
        // Example: over is red 255 with alpha 128 (about 0.502) on red 0, giving 0 * 0.498 + 255 *
        // 0.502 = 128.
        final float nAlpha = alpha / 255.f;// normalised alpha
        final int r = over >> 16 & 0xFF;
        final int g = over >> 8 & 0xFF;
        final int b = over & 0xFF;
        final float nr = nAlpha * r;
        final float ng = nAlpha * g;
        final float nb = nAlpha * b;
        final float bFact = 1.f - nAlpha;
        final int a = argb >> 24 & 0xFF;
        final int r2 = (int) ((argb >> 16 & 0xFF) * bFact + nr);
        final int g2 = (int) ((argb >> 8 & 0xFF) * bFact + ng);
        final int b2 = (int) ((argb & 0xFF) * bFact + nb);
        result = a << 24 | r2 << 16 | g2 << 8 | b2;
      }
    }
    return result;
  }

  // RANGES
  /////////

  /** @return low and high values as an array. */
  static final int[][] colourRanges(final int colour, final int radius) {
    final int r = colour >> 16 & 0xFF;
    final int g = colour >> 8 & 0xFF;
    final int b = colour & 0xFF;
    int rangR1;
    // Each channel becomes value plus or minus radius, clamped to 0 to 255: red 250 with radius 10
    // gives 240 to 255.
    if ((rangR1 = (r & 0xFF) - radius) < 0) {
      rangR1 = 0;
    }
    int rangR2;
    if ((rangR2 = r + radius) > 255) {
      rangR2 = 255;
    }
    int rangG1;
    if ((rangG1 = g - radius) < 0) {
      rangG1 = 0;
    }
    int rangG2;
    if ((rangG2 = g + radius) > 255) {
      rangG2 = 255;
    }
    int rangB1;
    if ((rangB1 = b - radius) < 0) {
      rangB1 = 0;
    }
    int rangB2;
    if ((rangB2 = b + radius) > 255) {
      rangB2 = 255;
    }
    final int[][] ranges = new int[3][2];
    ranges[0][0] = rangR1;
    ranges[0][1] = rangR2;
    ranges[1][0] = rangG1;
    ranges[1][1] = rangG2;
    ranges[2][0] = rangB1;
    ranges[2][1] = rangB2;
    return ranges;
  }

  static final float[] brightnessRange(final int argb, final int radius) {
    final float brightness = ImUtils.getBrightness(argb);
    // Radius is in 0 to 255 units and is scaled to the 0 to 1 range; brightness 0.9 with radius 51
    // gives 0.7 to 1.0.
    final float rad255 = radius / 255.f;
    float rangB1 = brightness - rad255;
    float rangB2 = brightness + rad255;
    if (rangB1 < 0.f) {
      rangB1 = 0.f;
    }
    if (rangB2 > 1.f) {
      rangB2 = 1.f;
    }
    final float[] ranges = new float[2];
    ranges[0] = rangB1;
    ranges[1] = rangB2;
    return ranges;
  }

  static final float[] lightnessRange(final int argb, final int radius) {
    final float lightness = ImUtils.getLightness(argb);
    // Same scaling and clamping as brightnessRange, applied to lightness.
    final float rad255 = radius / 255.f;
    float rangL1 = lightness - rad255;
    float rangL2 = lightness + rad255;
    if (rangL1 < 0.f) {
      rangL1 = 0.f;
    }
    if (rangL2 > 1.f) {
      rangL2 = 1.f;
    }
    final float[] ranges = new float[2];
    ranges[0] = rangL1;
    ranges[1] = rangL2;
    return ranges;
  }

  static final float[] saturationRange(final int argb, final int radius) {
    final float saturation = ImUtils.getSaturation(argb);
    // Same scaling and clamping as brightnessRange, applied to saturation.
    final float rad255 = radius / 255.f;
    float rangS1 = saturation - rad255;
    float rangS2 = saturation + rad255;
    if (rangS1 < 0.f) {
      rangS1 = 0.f;
    }
    if (rangS2 > 1.f) {
      rangS2 = 1.f;
    }
    final float[] ranges = new float[2];
    ranges[0] = rangS1;
    ranges[1] = rangS2;
    return ranges;
  }

  static final float[][] hueRanges(final int argb, final float radius) {
    final float hue = ImUtils.getHue(argb);
    // Float divided by int gives float division, so no rounding to whole numbers happens here.
    final float rad255 = radius / 255;
    final float rangH1a = hue - rad255;
    final float rangH2a = hue + rad255;
    // Hue wraps around at 1, so the window is also shifted down and up by 1 and left unclamped:
    // hue 0.02 with radius 25.5 gives -0.08 to 0.12, -1.08 to -0.88 and 0.92 to 1.12, and a hue of
    // 0.95 falls in the last.
    final float rangH1b = rangH1a - 1.f;
    final float rangH2b = rangH2a - 1.f;
    final float rangH1c = rangH1a + 1.f;
    final float rangH2c = rangH2a + 1.f;
    final float[][] ranges = new float[3][2];
    ranges[0][0] = rangH1b;
    ranges[0][1] = rangH2b;
    ranges[1][0] = rangH1a;
    ranges[1][1] = rangH2a;
    ranges[2][0] = rangH1c;
    ranges[2][1] = rangH2c;
    return ranges;
  }

  // CALCULATIONS
  ///////////////

  /**
   * Obtains blended colour with specified opacity using the colour and the precalculated paint.
   * @param colour colour to blend onto
   * @param pre precalculated paint values
   * @param opacity blending opacity
   * @return blended colour
   */
  static final int blendWithPrecalc(final int colour, final PrecalcedPnt pre, final float opacity) {

    final int a = colour >> 24 & 0xFF;
    // Fast paths: fully opaque paint at full opacity on an opaque pixel returns the paint's argb,
    // and zero paint alpha or zero opacity returns the pixel unchanged.
    if (pre.alphaFactor >= 1.f && opacity >= 1.f && a == 255) {
      return pre.argb;
    } else if (pre.alphaFactor <= 0.f || opacity <= 0.f) {
      return colour;
    }
    // variables
    final int r1 = colour >> 16 & 0xFF;
    final int g1 = colour >> 8 & 0xFF;
    final int b1 = colour & 0xFF;
    // Full opacity uses the precomputed inverse factor; otherwise the alpha factor and the
    // premultiplied channels are scaled by opacity. The pixel's own alpha is kept in both cases.
    if (opacity >= 1.f) {
      final float invAlphaFactor = pre.invAlphaFactor;
      final float r = r1 * invAlphaFactor + pre.premulRed;
      final float g = g1 * invAlphaFactor + pre.premulGreen;
      final float b = b1 * invAlphaFactor + pre.premulBlue;
      return a << 24 | (int) r << 16 | (int) g << 8 | (int) b;
    }
    // Example: alphaFactor 0.5 and opacity 0.5 give a factor of 0.75, so red becomes r1 * 0.75 +
    // premulRed * 0.5.
    final float invAlphaFactor = 1.f - pre.alphaFactor * opacity;
    final float r = r1 * invAlphaFactor + pre.premulRed * opacity;
    final float g = g1 * invAlphaFactor + pre.premulGreen * opacity;
    final float b = b1 * invAlphaFactor + pre.premulBlue * opacity;
    return a << 24 | (int) r << 16 | (int) g << 8 | (int) b;
  }

}
