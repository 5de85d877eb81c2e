// Small stand-in for Jimi's Gray filter, written from its caller in this project (ImFs.toGrayscale);
// it does the real pixel work: each pixel becomes its luminance grey, alpha kept.
package com.sun.jimi.core.filters;

import java.awt.image.RGBImageFilter;

public class Gray extends RGBImageFilter {
    public Gray() { canFilterIndexColorModel = true; }

    @Override
    public int filterRGB(int x, int y, int p) {
        int v = (int) Math.round(0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255));
        return p & 0xff000000 | v << 16 | v << 8 | v;
    }
}
