package djbo.hlpt;

import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.ReduceNoiseFilter;
import com.jhlabs.image.UnsharpFilter;
import com.sun.jimi.core.filters.Gray;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.WritableRaster;

/**
 * Stateless image processing filters.
 * All methods are static; no instance is created.
 */
final class ImFs {

    private ImFs() {
    }

    /**
     * Blend each pixel with the tint colour defined by {@code pnt}.
     *
     * @param img          image to modify (modified in-place)
     * @param offsetX      x offset for texture sampling
     * @param offsetY      y offset for texture sampling
     * @param pnt          precalculated tint data
     * @return true if any pixels were changed
     */
    static boolean applyTint(BufferedImage img, int offsetX, int offsetY, PrecalcedPnt pnt) {
        boolean imgChanged = false;
        // The ratios scale each colour channel. For example, take invAlphaFactor 0.5, alphaFactor
        // 0.5 and a paint red of 128. Then red_ratio is 0.5 + 0.502 * 0.5, about 0.751, so a red
        // channel of 200 becomes 150.
        double red_ratio = pnt.invAlphaFactor + (1.0 * pnt.red / 255.0) * pnt.alphaFactor;
        double green_ratio = pnt.invAlphaFactor + (1.0 * pnt.green / 255.0) * pnt.alphaFactor;
        double blue_ratio = pnt.invAlphaFactor + (1.0 * pnt.blue / 255.0) * pnt.alphaFactor;
        int pixel, alpha;
        int i = img.getWidth() - 1;
        int j = img.getHeight() - 1;
        // Pixels are visited column by column from the bottom-right corner. Each pixel is read and
        // written only once and no neighbour is read, so the order does not affect the result.
        for (int x = i; x >= 0; x--) {
            for (int y = j; y >= 0; y--) {
                // sampleTexture changes the paint fields for this pixel. The ratios computed before
                // the loop only hold for a plain paint, so they are recomputed here for a texture.
                if (pnt.isTexture) {
                    pnt.sampleTexture(x + offsetX, y + offsetY);
                    red_ratio = pnt.invAlphaFactor + (1.0 * pnt.red / 255.0) * pnt.alphaFactor;
                    green_ratio = pnt.invAlphaFactor + (1.0 * pnt.green / 255.0) * pnt.alphaFactor;
                    blue_ratio = pnt.invAlphaFactor + (1.0 * pnt.blue / 255.0) * pnt.alphaFactor;
                }
                // A pixel is only written, and imgChanged only set, where the paint here has alpha
                // above zero and is not pure white. Other pixels keep their value.
                if (pnt.alpha > 0) {
                    if (pnt.red < 255 || pnt.green < 255 || pnt.blue < 255) {
                        pixel = img.getRGB(x, y);
                        // The pixel's own alpha is kept. Only the colour channels are scaled, each
                        // rounded to the nearest integer.
                        alpha = (pixel >> 24) & 255;
                        pixel = alpha << 24
                              | (int)Math.round(((pixel >> 16) & 255) * red_ratio) << 16
                              | (int)Math.round(((pixel >> 8) & 255) * green_ratio) << 8
                              | (int)Math.round((pixel & 255) * blue_ratio);
                        img.setRGB(x, y, pixel);
                        imgChanged = true;
                    }
                }
            }
        }
        return imgChanged;
    }

    /**
     * Blend each pixel with the screen colour defined by {@code pnt}.
     *
     * @param img          image to modify (modified in-place)
     * @param offsetX      x offset for texture sampling
     * @param offsetY      y offset for texture sampling
     * @param pnt          precalculated screen data
     * @return true if any pixels were changed
     */
    static boolean applyScreen(BufferedImage img, int offsetX, int offsetY, PrecalcedPnt pnt) {
        boolean imgChanged = false;
        // Screen blend: each channel becomes 255 - (255 - c) * ratio. For example, with
        // alphaFactor 0.5 and paint red 128, red_ratio is (255 - 64) / 255, about 0.749. A red
        // channel of 100 then becomes 255 - 155 * 0.749, about 139. A paint channel of 0 gives
        // ratio 1 and leaves that channel unchanged.
        double red_ratio = (255.0F - pnt.red * pnt.alphaFactor) / 255.0F;
        double green_ratio = (255.0F - pnt.green * pnt.alphaFactor) / 255.0F;
        double blue_ratio = (255.0F - pnt.blue * pnt.alphaFactor) / 255.0F;
        int pixel, alpha;
        int i = img.getWidth() - 1;
        int j = img.getHeight() - 1;
        for (int x = i; x >= 0; x--) {
            for (int y = j; y >= 0; y--) {
                // A texture paint changes per pixel, so the ratios are recomputed after
                // sampleTexture, as in applyTint.
                if (pnt.isTexture) {
                    pnt.sampleTexture(x + offsetX, y + offsetY);
                    red_ratio = (255.0F - pnt.red * pnt.alphaFactor) / 255.0F;
                    green_ratio = (255.0F - pnt.green * pnt.alphaFactor) / 255.0F;
                    blue_ratio = (255.0F - pnt.blue * pnt.alphaFactor) / 255.0F;
                }
                // Same skip rule as applyTint: pixels under a clear or pure white paint are not
                // written.
                if (pnt.alpha > 0) {
                    if (pnt.red < 255 || pnt.green < 255 || pnt.blue < 255) {
                        pixel = img.getRGB(x, y);
                        alpha = (pixel >> 24) & 255;
                        pixel = alpha << 24
                              | (int)Math.round(255.0 - (255 - ((pixel >> 16) & 255)) * red_ratio) << 16
                              | (int)Math.round(255.0 - (255 - ((pixel >> 8) & 255)) * green_ratio) << 8
                              | (int)Math.round(255.0 - (255 - (pixel & 255)) * blue_ratio);
                        img.setRGB(x, y, pixel);
                        imgChanged = true;
                    }
                }
            }
        }
        return imgChanged;
    }

    /**
     * If {@code img} is not grey-scale, return a grey-scaled draw-ready image,
     * otherwise return the given image unchanged.
     *
     * @param img a drawable image
     * @return draw-ready image
     */
    static Image toGrayscale(BufferedImage img) {
        Image result = img;
        // Only classification result 2 (not greyscale) applies the grey filter. Any other result
        // returns the very same BufferedImage. The filtered result is a Toolkit image built from a
        // producer and is generally not a BufferedImage, so callers should treat the return value
        // only as an Image.
        if (2 == Cols.classifyGreyscale(img)) {
            ImageProducer imp = img.getSource();
            Gray grayFilter = new Gray();
            ImageProducer filteredImp = new FilteredImageSource(imp, grayFilter);
            result = Toolkit.getDefaultToolkit().createImage(filteredImp);
        }
        return result;
    }

    /**
     * Apply luma-alpha combination.
     *
     * @param img       image to modify (modified in-place)
     * @param compImage pixel array of a second composite image
     * @param lumaThr   luma threshold value (lower = smaller visible area)
     * @return true if any pixels were changed
     */
    static boolean applyLumaAlpha(BufferedImage img, int[] compImage, int lumaThr) {

        int pix;     // current img pixel
        int alph;    // current composite alpha value
        int spix;
        int luma;
        // Channel sums run from 0 to 765. With lumaThr 0, maxLuma is 766 and no pixel turns white.
        // With lumaThr 66, maxLuma is 700, so composite pixels whose channels sum to 700 or more
        // turn white.
        int maxLuma = (256 * 3) - 2 - lumaThr;
        boolean imgChanged = false;
        int ix, iy;  // x, y values of the current pixel
        int imageWidth = img.getWidth();
        int maxXExtent = imageWidth - 1;
        int maxYExtent = img.getHeight() - 1;
        int arrPos;
        // All RGB bits set and alpha bits clear, so the composite alpha can be ORed in.
        int whiteWithoutAlpha = 16777215;

        for (iy = maxYExtent; iy >= 0; iy--) {
            // compImage is read row-major with img's width, so it must hold at least width *
            // height entries.
            arrPos = iy * imageWidth;
            for (ix = maxXExtent; ix >= 0; ix--) {
                spix = compImage[arrPos + ix];
                alph = (spix >> 24) & 255;
                // Composite pixels with zero alpha leave the image pixel untouched. All others
                // become white or black and carry the composite alpha.
                if (alph != 0) {
                    luma = (spix >> 16) & 255;
                    luma += (spix >> 8) & 255;
                    luma += spix & 255;
                    if (luma >= maxLuma) {
                        pix = (alph << 24 | whiteWithoutAlpha);
                    } else {
                        pix = (alph << 24);
                    }
                    // Writing only on a difference keeps the return value true only when something
                    // actually changed.
                    if (pix != img.getRGB(ix, iy)) {
                        img.setRGB(ix, iy, pix);
                        imgChanged = true;
                    }
                }
            }
        }
        return imgChanged;
    }

    /**
     * Feather the edge of the image by forcing alpha values around the
     * perimeter according to the requested distance and curve shape.
     * <p>
     * If {@code edgeOnly} is false and the image contains clear pixels,
     * distances are measured via a distance map; otherwise the rectangular
     * border of the image is faded.
     *
     * @param img      source image
     * @param distance feather distance; must be greater than zero
     * @param curve    curve type for falloff
     * @param edgeOnly if true, always fade the rectangular border
     * @return the feathered image, or null if the operation is invalid
     */
    static BufferedImage featherEdges(BufferedImage img, int distance,
                                      int curve, boolean edgeOnly) {
        // Callers must handle the null result for a non-positive distance.
        if (distance <= 0) {
            // This would result in no change anyway.
            return null;
        }
        int width = img.getWidth();
        int height = img.getHeight();

        // Ring n, counted from 0 at the edge, is scaled by curve((n + 1) / (distance + 1)), so the
        // curve input stays below 1 inside the band. For example, with distance 4, ring 0 uses
        // curve(0.2) and ring 3 uses curve(0.8).
        float divisorF = distance + 1;
        Curve theCurve = Curve.create(curve, 1.0F, 0.0F, 1.0F);
        BufferedImage result;
        WritableRaster srcAlpha;
        WritableRaster resultAlpha;

        boolean transparentCapable = false;
        // The distance map is used only when edgeOnly is false and the image has clear pixels.
        // Every other image gets the rectangular border fade.
        if (!edgeOnly && ImUtils.hasClearPixels(img)) {
            transparentCapable = true;
        }
        // Output goes into the converted copy's alpha raster, while samples are always read from
        // the source's alpha raster. A pixel written twice therefore takes the last coefficient
        // rather than a product of both.
        result = ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB);
        resultAlpha = result.getAlphaRaster();
        srcAlpha = img.getAlphaRaster();
        // A source without an alpha raster is treated as fully opaque, with sample 255.
        boolean noAlpha = (srcAlpha == null);
        int pos, samp, sampInv;
        float coEffF;
        if (!transparentCapable) {
            int downRange;
            int acrossRange;
            // Ranges are capped at half the size, rounded up, so the top and bottom bands meet but
            // do not cross. For height 5 and distance 10, three rows are faded from each side.
            if (distance > ((height + 1) / 2)) {
                downRange = (height + 1) / 2;
            } else {
                downRange = distance;
            }
            if (distance > ((width + 1) / 2)) {
                acrossRange = (width + 1) / 2;
            } else {
                acrossRange = distance;
            }
            // The band with more rings is drawn first and reaches up to the corner diagonals. The
            // second pass draws the other band and skips the diagonal triangles. Each corner pixel
            // thus ends with the coefficient of its nearer edge, and diagonal ties go to the first
            // pass.
            boolean acrossFirst = (downRange > acrossRange);
            for (int pass = 0; pass < 2; pass++) {
                boolean excludeCorners = (pass == 1);
                if (acrossFirst) {
                    for (int down = 0; down < downRange; down++) {
                        coEffF = theCurve.evaluate((down + 1) / divisorF);
                        sampInv = height - down - 1;
                        // Row down spans columns 0 to width - down - 1. The mirrored bottom row
                        // sampInv gets the same coefficient.
                        for (int across = width - down - 1; across >= 0; across--) {
                            if (excludeCorners) {
                                // On the second pass, pixels on or beyond the diagonals keep the
                                // value from the first pass.
                                if ((across <= down) || (across >= width - down - 1)) {
                                    continue;
                                }
                            }
                            if (noAlpha) {
                                samp = 255;
                            } else {
                                samp = srcAlpha.getSample(across, down, 0);
                            }
                            pos = Math.round(samp * coEffF);
                            resultAlpha.setSample(across, down, 0, pos);
                            if (noAlpha) {
                                samp = 255;
                            } else {
                                samp = srcAlpha.getSample(across, sampInv, 0);
                            }
                            pos = Math.round(samp * coEffF);
                            resultAlpha.setSample(across, sampInv, 0, pos);
                        }
                    }
                } else {
                    for (int across = 0; across < acrossRange; across++) {
                        coEffF = theCurve.evaluate((across + 1) / divisorF);
                        sampInv = height - across - 1;
                        int acrossInv = width - across - 1;
                        for (int down = height - across - 1; down >= 0; down--) {
                            if (excludeCorners) {
                                if ((down <= across) || (down >= height - across - 1)) {
                                    continue;
                                }
                            }
                            if (noAlpha) {
                                samp = 255;
                            } else {
                                samp = srcAlpha.getSample(across, down, 0);
                            }
                            pos = Math.round(samp * coEffF);
                            resultAlpha.setSample(across, down, 0, pos);
                            if (noAlpha) {
                                samp = 255;
                            } else {
                                samp = srcAlpha.getSample(acrossInv, down, 0);
                            }
                            pos = Math.round(samp * coEffF);
                            resultAlpha.setSample(acrossInv, down, 0, pos);
                        }
                    }
                }
                // The second pass draws the other orientation.
                acrossFirst = !acrossFirst;
            }
        } else {
            // distMap is read row-major with img's width. Entries of 0 or less lie outside the
            // band and keep the converted copy's alpha.
            int[] distMap = ImUtils.computeDistanceMap(img, distance);
            int len = distMap.length;
            int x, y, dist;
            float dCoEffF;  // distance conefficient, later colour conefficient
            float invDivF = 1.0F / divisorF;
            if (!noAlpha) {
                for (int i = len - 1; i >= 0; i--) {
                    dist = distMap[i];
                    if (dist > 0) {
                        // Something to do
                        x = i % width;
                        y = i / width;
                        dCoEffF = theCurve.evaluate(dist * invDivF);
                        samp = srcAlpha.getSample(x, y, 0);
                        pos = Math.round(samp * dCoEffF);
                        // A feathered pixel keeps alpha of at least 1, so feathering never makes
                        // it fully clear.
                        if (pos == 0) {
                            pos = 1;
                        }
                        resultAlpha.setSample(x, y, 0, pos);
                    }
                }
            } else {
                // Use a colour based on the internal line map
                int uMaxCol = 255;
                for (int i = len - 1; i >= 0; i--) {
                    dist = distMap[i];
                    if (dist > 0) {
                        // Something to do
                        x = i % width;
                        y = i / width;
                        // Without a source alpha, the curve alone sets the alpha, scaled to
                        // 0..255. For example, a coefficient of 0.5 gives 128.
                        dCoEffF = uMaxCol * theCurve.evaluate(dist * invDivF);
                        pos = Math.round(dCoEffF);
                        if (pos == 0) {
                            pos = 1;
                        }
                        resultAlpha.setSample(x, y, 0, pos);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Apply an edge-shade effect (like feathering but blends with the paint).
     *
     * @param img      source image
     * @param offsetX  x offset for texture sampling
     * @param offsetY  y offset for texture sampling
     * @param distance shade distance; must be greater than zero
     * @param curve    curve type for falloff
     * @param edgeOnly if true, always shade the rectangular border
     * @param pnt      precalculated tint data
     * @return the new (shaded) image, or null if the operation is invalid
     */
    static BufferedImage applyEdgeShade(BufferedImage img, int offsetX, int offsetY,
                                        int distance, int curve, boolean edgeOnly,
                                        PrecalcedPnt pnt) {
        // Returns null for a non-positive distance, as featherEdges does.
        if (distance <= 0) {
            // This would result in no change anyway.
            return null;
        }
        int width = img.getWidth();
        int height = img.getHeight();

        // Rings are numbered as in featherEdges, but the blend weight is 1 - curve((n + 1) /
        // (distance + 1)). With distance 4, ring 0 uses 1 - curve(0.2).
        float divisorF = distance + 1;
        Curve theCurve = Curve.create(curve, 1.0F, 0.0F, 1.0F);
        BufferedImage result;
        int pos;
        float coEffF;

        boolean transparentCapable = false;
        if (!edgeOnly && ImUtils.hasClearPixels(img)) {
            transparentCapable = true;
        }

        // Colours are always read from img and written to this copy. A pixel overwritten by the
        // second pass is therefore blended once from the original, not twice.
        result = ImUtils.copyImage(img);
        if (!transparentCapable) {
            int pixel;
            int downRange;
            int acrossRange;
            int acrossInv;
            int down;
            int across;
            int sampInv;
            if (distance > ((height + 1) / 2)) {
                downRange = (height + 1) / 2;
            } else {
                downRange = distance;
            }
            if (distance > ((width + 1) / 2)) {
                acrossRange = (width + 1) / 2;
            } else {
                acrossRange = distance;
            }

            // Pass order and corner exclusion follow featherEdges, so each border pixel takes the
            // weight of its nearer edge.
            boolean acrossFirst = (downRange > acrossRange);
            for (int pass = 0; pass < 2; pass++) {
                boolean excludeCorners = (pass == 1);
                if (acrossFirst) {
                    for (down = 0; down < downRange; down++) {
                        coEffF = 1 - theCurve.evaluate((down + 1) / divisorF);
                        sampInv = height - down - 1;
                        for (across = width - down - 1; across >= 0; across--) {
                            if (excludeCorners) {
                                if ((across <= down) || (across >= width - down - 1)) {
                                    continue;
                                }
                            }
                            pixel = img.getRGB(across, down);
                            // For a texture, sampleTexture must run before every blend with that
                            // pixel's own coordinates, including the mirrored pixel. It changes
                            // the paint data passed to blendWithPrecalc.
                            if (pnt.isTexture) {
                                pnt.sampleTexture(across + offsetX, down + offsetY);
                            }
                            pos = Cols.blendWithPrecalc(pixel, pnt, coEffF);
                            result.setRGB(across, down, pos);
                            pixel = img.getRGB(across, sampInv);
                            if (pnt.isTexture) {
                                pnt.sampleTexture(across + offsetX, sampInv + offsetY);
                            }
                            pos = Cols.blendWithPrecalc(pixel, pnt, coEffF);
                            result.setRGB(across, sampInv, pos);
                        }
                    }
                } else {
                    for (across = 0; across < acrossRange; across++) {
                        coEffF = 1 - theCurve.evaluate((across + 1) / divisorF);
                        sampInv = height - across - 1;
                        acrossInv = width - across - 1;
                        for (down = height - across - 1; down >= 0; down--) {
                            if (excludeCorners) {
                                if ((down <= across) || (down >= height - across - 1)) {
                                    continue;
                                }
                            }
                            pixel = img.getRGB(across, down);
                            if (pnt.isTexture) {
                                pnt.sampleTexture(across + offsetX, down + offsetY);
                            }
                            pos = Cols.blendWithPrecalc(pixel, pnt, coEffF);
                            result.setRGB(across, down, pos);
                            pixel = img.getRGB(acrossInv, down);
                            if (pnt.isTexture) {
                                pnt.sampleTexture(acrossInv + offsetX, down + offsetY);
                            }
                            pos = Cols.blendWithPrecalc(pixel, pnt, coEffF);
                            result.setRGB(acrossInv, down, pos);
                        }
                    }
                }
                acrossFirst = !acrossFirst;
            }
        } else {
            int[] distMap = ImUtils.computeDistanceMap(img, distance);
            int len = distMap.length;
            int x, y, dist;
            int pixel;
            float dCoEffF;  // distance conefficient, later colour conefficient
            float invDivF = 1.0F / divisorF;
            for (int i = len - 1; i >= 0; i--) {
                dist = distMap[i];
                // Only pixels with a positive distance are blended. Unlike featherEdges, no
                // minimum is forced on the result.
                if (dist > 0) {
                    // Something to do
                    x = i % width;
                    y = i / width;
                    dCoEffF = 1 - theCurve.evaluate(dist * invDivF);
                    pixel = img.getRGB(x, y);
                    if (pnt.isTexture) {
                        pnt.sampleTexture(x + offsetX, y + offsetY);
                    }
                    pos = Cols.blendWithPrecalc(pixel, pnt, dCoEffF);
                    result.setRGB(x, y, pos);
                }
            }
        }
        return result;
    }

    /**
     * Apply an emboss effect to the image.
     *
     * @param img   image to emboss (modified in-place)
     * @param direction  direction: one of "NW", "NE", "SW", "SE"
     */
    static void applyEmboss(BufferedImage img, String direction) {
        int nextY;
        int maxY;
        int stY = 0;
        int enY;
        int maxX;
        int stX = 0;
        int enX;
        int wd;
        int ht;
        int x, y;
        int d0, d1, d;
        int alph;
        int pixel1, pixel2;

        // Each pixel becomes a grey level taken from its largest channel difference against its
        // diagonal neighbour, one step further along the direction.
        wd = img.getWidth();
        ht = img.getHeight();

        maxY = ht - 1;
        maxX = wd - 1;
        stX = (maxX);
        stY = (maxY);
        enX = 0;
        enY = 0;
        // Any direction other than NE, SW or SE, including null, keeps the default start at the
        // bottom-right.
        if ("NE".equals(direction)) {
            stX = 0;
            stY = maxY;
            enX = maxX;
            enY = 0;
        }
        if ("SW".equals(direction)) {
            stX = maxX;
            stY = 0;
            enX = 0;
            enY = maxY;
        }
        if ("SE".equals(direction)) {
            stX = 0;
            stY = 0;
            enX = maxX;
            enY = maxY;
        }

        // increment or decrement y and x depending on whether
        // x goes from 0 to max or max to 0, and the same for y
        int incX = 1;
        int incY = 1;
        if (stX > enX) incX = -1;
        if (stY > enY) incY = -1;

        // The loops move toward the neighbour being read, so pixel2 is never an already embossed
        // pixel. Stopping one short of enX and enY keeps the neighbour inside the image.
        for (y = stY; y != enY; y += incY) {
            nextY = y + incY;
            for (x = stX; x != enX; x += incX) {
                pixel1 = img.getRGB(x, y);
                pixel2 = img.getRGB(x + incX, nextY);
                alph = (pixel1 >> 24) & 255;
                d0 = (pixel1 >> 16) & 255;
                d0 = (d0 - ((pixel2 >> 16) & 255));
                d1 = (pixel1 >> 8) & 255;
                d1 = (d1 - ((pixel2 >> 8) & 255));
                // The channel difference with the largest magnitude wins and keeps its sign.
                if (Math.abs(d1) > Math.abs(d0)) {
                    d0 = d1;
                }
                d1 = (pixel1 & 255);
                d1 = (d1 - (pixel2 & 255));
                if (Math.abs(d1) > Math.abs(d0)) {
                    d0 = d1;
                }
                // 128 is the flat level. For example, differences of 50, -30 and 0 give d0 50 and
                // grey 178, clamped to 0..255.
                d = Math.max(Math.min(d0 + 128, 255), 0);
                // The source alpha is kept. The fields do not overlap, so + acts as OR.
                pixel1 = (alph << 24) + (d << 16) + (d << 8) + d;
                img.setRGB(x, y, pixel1);
            }
        }
        /** change the border 1 pixel wide around the image to be      */
        /** medium grey                                                   */
        pixel1 = 255 << 24 | (128 << 16) | (128 << 8) | 128;
        // The last row and column are never processed above, so they are set to opaque mid grey,
        // alpha included.
        for (x = stX; x != enX + incX; x += incX) {
            img.setRGB(x, enY, pixel1);
        }
        for (y = stY; y != enY + incY; y += incY) {
            img.setRGB(enX, y, pixel1);
        }
    }

    /**
     * Apply an unsharp-mask filter to the image.
     */
    static BufferedImage applyUnsharp(BufferedImage src, BufferedImage dst,
                                      int threshold, float amount, float radius) {

        // Accepted ranges are threshold 0 to 255, amount not negative and radius at least 1.
        // Anything else throws before the filter is created.
        if (threshold < 0 || threshold > 255) {
            throw new IllegalArgumentException("Illegal unsharp threshold " + threshold);
        }
        if (amount < 0F) {
            throw new IllegalArgumentException("Illegal unsharp amount " + amount);
        }
        if (radius < 1F) {
            throw new IllegalArgumentException("Illegal unsharp radius " + radius);
        }

        UnsharpFilter filter = new UnsharpFilter();
        filter.setAmount(amount);
        filter.setThreshold(threshold);
        filter.setRadius(radius);
        // With no destination, the filter allocates and returns a new image. Otherwise the result
        // is written into the given image, which is returned.
        if (dst == null) {
            return filter.filter(src, null);
        } else {
            filter.filter(src, dst);
            return dst;
        }
    }

    /**
     * Values go to the filter without range checks. Destination handling matches applyUnsharp.
     */
    static BufferedImage applyChrome(BufferedImage src, BufferedImage dst,
                                     float amount, float exposure, float bumpHeight, float softness) {


        ChromeFilter filter = new ChromeFilter();
        filter.setAmount(amount);
        filter.setExposure(exposure);
        filter.setBumpHeight(bumpHeight);
        filter.setBumpSoftness(softness);
        if (dst == null) {
            return filter.filter(src, null);
        } else {
            filter.filter(src, dst);
            return dst;
        }
    }

    /**
     * Apply the noise-reduction filter to the image.
     */
    static BufferedImage applyNoiseReduction(BufferedImage src, BufferedImage dst) {

        ReduceNoiseFilter filter = new ReduceNoiseFilter();
        if (dst == null) {
            return filter.filter(src, null);
        } else {
            filter.filter(src, dst);
            return dst;
        }
    }

    /**
     * Threshold tint: tint pixels that are above or below a brightness threshold.
     *
     * @param img          image to modify (modified in-place)
     * @param compImage    pixel array of a second composite image
     * @param lumaThr      luma threshold value
     * @param paintIfDarker true = tint pixels below threshold, false = at or above it
     * @param offsetX      x offset for texture sampling
     * @param offsetY      y offset for texture sampling
     * @param pnt          precalculated tint data
     * @return true if any pixels were changed
     */
    static boolean applyThresholdTint(BufferedImage img, int[] compImage, int lumaThr,
                                      boolean paintIfDarker, int offsetX, int offsetY,
                                      PrecalcedPnt pnt) {
        int pix;     // current img pixel
        int pixAlpha;
        int alph;    // current composite alpha value
        float comp_alpha_factor = pnt.alphaFactor;  // composite alpha factor
        float comp_alpha_inv_factor = pnt.invAlphaFactor;
        float comp_red_offset = pnt.premulRed;
        float comp_green_offset = pnt.premulGreen;
        float comp_blue_offset = pnt.premulBlue;
        int argb = pnt.argb;   // paint colour used for fully opaque pixels
        int pr;
        int pg;
        int pb;
        boolean imgChanged = false;
        int i, j;  // x, y values of the current pixel
        // paintIfBrighter selects pixels at or above lumaThr, paintIfDarker those below it. lumaThr
        // is compared with the sum of the three channels, 0 to 765, not with their average.
        boolean paintIfBrighter = !paintIfDarker;
        int iminc;
        int carr;

        int imageWidth = img.getWidth();
        int maxXExtent = imageWidth - 1;
        int maxYExtent = img.getHeight() - 1;

        for (j = maxYExtent; j >= 0; j--) {
            carr = j * imageWidth;
            for (i = maxXExtent; i >= 0; i--) {
                // A texture paint changes per pixel, so every cached factor and offset is
                // refreshed after sampleTexture.
                if (pnt.isTexture) {
                    pnt.sampleTexture(i + offsetX, j + offsetY);
                    comp_alpha_factor = pnt.alphaFactor;
                    comp_alpha_inv_factor = pnt.invAlphaFactor;
                    comp_red_offset = pnt.premulRed;
                    comp_green_offset = pnt.premulGreen;
                    comp_blue_offset = pnt.premulBlue;
                    argb = pnt.argb;
                }

                // A pixel is left untouched where the paint alpha factor is zero or the composite
                // pixel is clear.
                if (comp_alpha_factor > 0.0F) {
                    iminc = carr + i; // For performance
                    pixAlpha = compImage[iminc];

                    alph = (pixAlpha >> 24) & 255;
                    if (alph != 0) {
                        // Find luma of the composite pixel
                        pr = (pixAlpha >> 16) & 255;
                        pg = (pixAlpha >> 8) & 255;
                        pb = pixAlpha & 255;
                        if (((paintIfBrighter) && ((pr + pg + pb) >= lumaThr)) || ((paintIfDarker) && ((pr + pg + pb) < lumaThr))) {
                            // Apply as normal
                            if (comp_alpha_factor >= 1.0F && alph == 255) {
                                pix = (argb);
                            } else {
                                // Otherwise each channel is c * invAlphaFactor + offset,
                                // truncated, and the composite alpha is kept. For example, 80 *
                                // 0.5 + 100 gives 140.
                                pix = (alph << 24);
                                pix = pix | ((int)((pr * comp_alpha_inv_factor) + comp_red_offset)) << 16;
                                pix = pix | ((int)((pg * comp_alpha_inv_factor) + comp_green_offset)) << 8;
                                pix = pix | ((int)((pb * comp_alpha_inv_factor) + comp_blue_offset));
                            }
                            if (pix != img.getRGB(i, j)) {
                                img.setRGB(i, j, pix);
                                imgChanged = true;
                            }
                        } else {
                            // No change
                            if (pixAlpha != img.getRGB(i, j)) {
                                img.setRGB(i, j, pixAlpha);
                                imgChanged = true;
                            }
                        }
                    }
                }
            }
        }
        return imgChanged;
    }

    /**
     * Sepia-style toning: each pixel is turned grey, then red and green are
     * raised and blue is lowered by {@code strength}.
     *
     * @param img      image to modify (modified in-place)
     * @param compImage pixel array of a second composite image
     * @param strength amount subtracted from the blue channel
     * @return true if any pixels were changed
     */
    static boolean applySepia(BufferedImage img, int[] compImage, int strength) {
        int pix;     // current img pixel
        int alph;    // current composite alpha value
        int spix;
        int pixel;
        boolean imgChanged = false;
        int i, j;  // x, y values of the current pixel
        int pr, pg, pb;
        int carr;

        int imageWidth = img.getWidth();
        int maxXExtent = imageWidth - 1;
        int maxYExtent = img.getHeight() - 1;

        for (j = maxYExtent; j >= 0; j--) {
            carr = j * imageWidth;
            for (i = maxXExtent; i >= 0; i--) {
                spix = compImage[carr + i];
                alph = (spix >> 24) & 255;
                // Only pixels whose composite alpha is non-zero are written, and that alpha is
                // kept.
                if (alph != 0) {
                    pixel = (spix >> 16) & 255;
                    pixel += (spix >> 8) & 255;
                    pixel += spix & 255;
                    // The grey level is the channel average, truncated. For example, channels 150,
                    // 120 and 90 give 120, which yields red 160, green 140 and, with strength 30,
                    // blue 90.
                    pixel /= 3;
                    pr = pg = pb = pixel;
                    pr = pr + 40;
                    pg = pg + 20;
                    if (pr > 255) {
                        pr = 255;
                    }
                    if (pg > 255) {
                        pg = 255;
                    }
                    if (pb > 255) {
                        pb = 255;
                    }
                    // Blue is clamped to 0..255 after the subtraction, so a negative strength
                    // raises blue instead.
                    pb -= strength;
                    if (pb < 0) {
                        pb = 0;
                    } else if (pb > 255) {
                        pb = 255;
                    }
                    pix = (alph << 24 | pr << 16 | pg << 8 | pb);
                    if (pix != img.getRGB(i, j)) {
                        img.setRGB(i, j, pix);
                        imgChanged = true;
                    }
                }
            }
        }
        return imgChanged;
    }
}
