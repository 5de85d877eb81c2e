// Small stand-in for Jimi's Gamma filter, written from its caller in this project (GammaFilt);
// it does the real pixel work: per channel c' = round(255 * (c/255)^(1/gamma)), alpha kept.
package com.sun.jimi.core.filters;

import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

public class Gamma extends RGBImageFilter {
    private final int[][] lut = new int[3][256];

    /** {@code src} is not needed (the caller wraps it in a FilteredImageSource); gamma > 1 brightens. */
    public Gamma(ImageProducer src, double r, double g, double b) {
        double[] gs = {r, g, b};
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < 256; i++)
                lut[c][i] = (int) Math.round(255 * Math.pow(i / 255.0, 1 / gs[c]));
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int p) {
        return p & 0xff000000 | lut[0][p >> 16 & 255] << 16 | lut[1][p >> 8 & 255] << 8 | lut[2][p & 255];
    }
}
