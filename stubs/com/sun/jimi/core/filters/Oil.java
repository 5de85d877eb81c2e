// Small stand-in for Jimi's Oil filter, written from its caller in this project (OilFilt); it does
// the real pixel work: classic oil paint. For each pixel, within a (2*strength+1)^2 window, the most
// frequent intensity bin wins and the pixel takes that bin's mean RGB; alpha kept. The image is
// buffered in setPixels and emitted (default RGB model) in imageComplete, synchronously.
package com.sun.jimi.core.filters;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

public class Oil extends ImageFilter {
    private static final int BINS = 20;
    private final int rad;
    private int w, h;
    private int[] px;

    /** {@code src} is not needed; strength 1 (lowest) .. 5 (highest) is the window radius. */
    public Oil(ImageProducer src, int strength) { rad = Math.max(1, Math.min(5, strength)); }

    @Override public void setDimensions(int width, int height) {
        w = width; h = height; px = new int[w * h];
        consumer.setDimensions(width, height);
    }

    @Override public void setColorModel(ColorModel m) { consumer.setColorModel(ColorModel.getRGBdefault()); }

    @Override public void setHints(int hints) {
        consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | (hints & SINGLEFRAME));
    }

    @Override public void setPixels(int x, int y, int bw, int bh, ColorModel m, byte[] p, int off, int scan) {
        for (int j = 0; j < bh; j++) for (int i = 0; i < bw; i++)
            px[(y + j) * w + x + i] = m.getRGB(p[off + j * scan + i] & 255);
    }

    @Override public void setPixels(int x, int y, int bw, int bh, ColorModel m, int[] p, int off, int scan) {
        for (int j = 0; j < bh; j++) for (int i = 0; i < bw; i++)
            px[(y + j) * w + x + i] = m.getRGB(p[off + j * scan + i]);
    }

    @Override public void imageComplete(int status) {
        if (status != IMAGEERROR && status != IMAGEABORTED && px != null) {
            int[] out = new int[w * h], cnt = new int[BINS], sr = new int[BINS], sg = new int[BINS], sb = new int[BINS];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(cnt, 0); java.util.Arrays.fill(sr, 0);
                java.util.Arrays.fill(sg, 0); java.util.Arrays.fill(sb, 0);
                for (int yy = Math.max(0, y - rad); yy <= Math.min(h - 1, y + rad); yy++)
                    for (int xx = Math.max(0, x - rad); xx <= Math.min(w - 1, x + rad); xx++) {
                        int p = px[yy * w + xx], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                        int k = (r + g + b) * BINS / 766;
                        cnt[k]++; sr[k] += r; sg[k] += g; sb[k] += b;
                    }
                int k = 0;
                for (int i = 1; i < BINS; i++) if (cnt[i] > cnt[k]) k = i;
                int n = cnt[k];
                out[y * w + x] = px[y * w + x] & 0xff000000 | sr[k] / n << 16 | sg[k] / n << 8 | sb[k] / n;
            }
            consumer.setPixels(0, 0, w, h, ColorModel.getRGBdefault(), out, 0, w);
        }
        px = null;
        super.imageComplete(status);
    }
}
