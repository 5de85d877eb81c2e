package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Helper methods that work on image objects and colors.
 */
final class ImUtils {

    /** Fully clear color. */
    final static Color TRANSPARENT = new Color(0, 0, 0, 0);

    /** Packed rgb value of white. */
    final static int WHITE_RGB = Color.white.getRGB();

    private ImUtils() {
    }

    /**
     * @param width
     * @param height
     * @return width X height TYPE_INT_RGB image
     */
    static BufferedImage createRgbImage(int width, int height) {
        return createImageOfType(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * @param width
     * @param height
     * @return width X height TYPE_INT_ARGB bufferedImage
     */
    static BufferedImage createArgbImage(int width, int height) {
        return createImageOfType(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * @param width
     * @param height
     * @param bufferedImageType
     * @return a width by height buffered image of the given type
     */
    private static BufferedImage createImageOfType(int width, int height, int bufferedImageType) {
        return new BufferedImage(width, height, bufferedImageType);
    }

    /**
     * Fill an image with a color (On top of any previous content).
     * 
     * @param width
     * @param height
     * @param paint
     * @return a new TYPE_INT_RGB image with the paint applied
     */
    static BufferedImage createPaintedImage(int width, int height, Paint paint) {
        BufferedImage image = createImageOfType(width, height, BufferedImage.TYPE_INT_RGB);

        // A null paint leaves the zero-initialised image, which is black for TYPE_INT_RGB.
        if (paint != null) {
            Graphics2D g = image.createGraphics();
            g.setPaint(paint);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }

        return image;
    }

    /**
     * Fill an image with a color (On top of any previous content).
     * 
     * @param width
     * @param height
     * @param type
     * @param color
     * @return a new image with the color applied
     */
    private static BufferedImage createColoredImage(int width, int height, int type, Color color) {
        BufferedImage image = createImageOfType(width, height, type);

        // A null color leaves the image zero-initialised, which is fully clear for types with
        // alpha. trimImage relies on this for its blank result.
        if (color != null) {
            Graphics2D g = image.createGraphics();
            g.setPaint(color);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }

        return image;
    }

    /**
     * Create a buffered image updated with the given type and color.
     * 
     * @param originalImage
     * @param type
     *            (i.e. BufferedImage.TYPE_INT_RGB).
     * @param paint
     * @return new image of the given type, copied from originalImage, and with
     *         paint applied onto it.
     */
    static BufferedImage paintedCopy(Image originalImage, int type, Paint paint) {
        // The size must be known by the time it is read below, since an unloaded image reports -1
        // and the image constructor throws.
        if (!(originalImage instanceof BufferedImage)) {
            // This is necessary for loading images where the size may not
            // be known, so that getWidth and getHeight work.
            new ImageIcon(originalImage);
        }

        int width = originalImage.getWidth(null);
        int height = originalImage.getHeight(null);

        BufferedImage result = createImageOfType(width, height, type);

        // Filling before drawing lets the paint show through transparent parts of the original.
        Graphics2D g = result.createGraphics();
        if (paint != null) {
            g.setPaint(paint);
            g.fillRect(0, 0, width, height);
        }
        g.drawImage(originalImage, 0, 0, null);
        g.dispose();

        return result;
    }

    /**
     * Copy the data from the source image into a given result image.
     * 
     * @param src
     * @param dest - must be a format compatible with src, or null.
     * @return result the contents of the sourceImage.
     */
    static BufferedImage copyDataInto(BufferedImage src, BufferedImage dest) {
        final BufferedImage result;

        // dest is reused only when its type, width and height all match src. Otherwise a new image
        // is returned, so callers must use the return value.
        if (dest == null || dest.getType() != src.getType() || dest.getWidth() != src.getWidth()
                || dest.getHeight() != src.getHeight()) {
            result = copyImage(src);
        } else {
            dest.setData(src.getData());
            result = dest;
        }
        return result;
    }

    /**
     * @param src
     * @return a BufferedImage that contains the same data as src.
     */
    static BufferedImage copyImage(BufferedImage src) {
        // The source type must not be TYPE_CUSTOM, which the BufferedImage constructor rejects.
        // setData copies the pixels, so the result does not share them with src.
        BufferedImage result = createImageOfType(src.getWidth(), src.getHeight(), src.getType());
        result.setData(src.getData());
        return result;
    }

    /**
     * Convert an image to a given image type.
     * 
     * @param image
     * @param type
     * @return
     */
    static BufferedImage convertImageType(Image image, int type) {
        BufferedImage result;

        // A matching BufferedImage is copied by raster. Anything else is drawn through a Graphics,
        // which converts the color model.
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == type) {
            result = copyImage((BufferedImage) image);
        } else {
            // A non-buffered image must already be loaded, since an unloaded one reports -1 for
            // its size.
            int w = image.getWidth(null);
            int h = image.getHeight(null);

            // Convert type
            result = createImageOfType(w, h, type);
            Graphics g = result.createGraphics();
            g.drawImage(image, 0, 0, w, h, 0, 0, w, h, null);
            g.dispose();
        }
        return result;
    }

    /**
     * Copy the data from the source image into a given result image.
     * 
     * @param src
     * @param dest - must be a format compatible with src, or null.
     * @param type
     * @return result the contents of the sourceImage.
     */
    static BufferedImage copyDataIntoOfType(BufferedImage src, BufferedImage dest, int type) {
        final BufferedImage result;

        // dest is reused only when it already has both src's type and the requested type.
        // Otherwise conversion draws src into a new image.
        if (dest == null || dest.getType() != src.getType() || dest.getType() != type || dest.getWidth() != src.getWidth()
                || dest.getHeight() != src.getHeight()) {
            result = convertImageType(src, type);
        } else {
            dest.setData(src.getData());
            result = dest;
        }
        return result;
    }

    /**
     * Use a Graphics object to convert an image to a Buffered Image
     * 
     * @param image
     * @param imOb
     * @return a BufferedImage of TYPE_INT_RGB.
     */
    static BufferedImage toBufferedImage(Image image, ImageObserver imOb) {
        // The image must be loaded enough for the observer to report its size. A size of -1 makes
        // the constructor throw.
        int w = image.getWidth(imOb);
        int h = image.getHeight(imOb);
        BufferedImage bufferedImage = createRgbImage(w, h);
        Graphics g = bufferedImage.createGraphics();
        g.drawImage(image, 0, 0, w, h, 0, 0, w, h, imOb);
        g.dispose();
        return bufferedImage;
    }

    /**
     * <p>
     * Creates a cropped copy of the source image. The type of the result image
     * may differ.
     * 
     * @return cropImage = new TYPE_INT_RGB image with sizes equal to the
     *         boundary.
     * @throws NullPointerException if boundary is null.
     */

    static BufferedImage cropImage(BufferedImage sourceImage, Rectangle boundary) {

        // The sub-image shares pixels with the source. getData copies them, so the result is
        // independent. The width and height passed to getSubimage are at least 1.
        BufferedImage temporaryCropImage = sourceImage.getSubimage(boundary.x, boundary.y,
                boundary.width > 0 ? boundary.width : 1, boundary.height > 0 ? boundary.height : 1);
        BufferedImage finalImage = createRgbImage(boundary.width, boundary.height);
        finalImage.setData(temporaryCropImage.getData());
        return finalImage;
    }

    /**
     * <p>
     * Crop an image without changing the type
     * </p>
     * Variation of: -> <code>cropImage(BufferedImage sourceImage,  Rectangle boundary)</code>
     */
    static BufferedImage cropImageKeepType(BufferedImage sourceImage, Rectangle boundary) {
        BufferedImage temporaryCropImage = sourceImage.getSubimage(boundary.x, boundary.y,
                boundary.width > 0 ? boundary.width : 1, boundary.height > 0 ? boundary.height : 1);

        // Keeping the source type keeps the unset-pixel value valid, which trimImage relies on.
        BufferedImage finalImage = new BufferedImage(boundary.width, boundary.height, sourceImage.getType());
        finalImage.setData(temporaryCropImage.getData());

        return finalImage;
    }

    /**
     * This could be replaced with a filtered image.
     * 
     * @param sourceImage
     * @return binary image with all set pixels set to white.
     */
    static BufferedImage toSilhouette(BufferedImage sourceImage) {
        // Any packed value other than 0 counts as set, opaque black included.
        final int width = sourceImage.getWidth();
        final int height = sourceImage.getHeight();

        final int itemColor = WHITE_RGB;

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

        int width_ = width - 1;
        int height_ = height - 1;

        for (int x = width_; x >= 0; --x)
            for (int y = height_; y >= 0; --y)
                if (sourceImage.getRGB(x, y) != 0) {
                    // Writing white into a binary image selects its white entry. Unset pixels stay
                    // at the binary default.
                    result.setRGB(x, y, itemColor);
                }

        return result;
    }

    /**
     * @param source
     * @return a binary image of the source's size, filled with white.
     */
    static BufferedImage fillWhite(BufferedImage source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int color = WHITE_RGB;

        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = result.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        g.dispose();

        return result;
    }

    /**
     * Paint the non-clear pixels in the source image onto the g image with the
     * given color.
     * 
     * @param source
     * @param sourceGraphics   - graphics of the source, used when drawing onto the source directly.
     * @param g
     * @param paint
     * @param drawOntoSourceDirectly - (warning: faster but destructive to the source image)
     */
    static void paintMasked(Image source, Graphics2D sourceGraphics, Graphics2D g, Paint paint, boolean drawOntoSourceDirectly) {
        int w = source.getWidth(null);
        int h = source.getHeight(null);

        Image srcImage = null;
        Graphics2D srcG = null;

        if (drawOntoSourceDirectly) {
            // Work directly on the source (faster but destructive)
            srcImage = source;
            // The caller's graphics is used here and is not disposed below; the caller keeps
            // ownership.
            srcG = sourceGraphics;
        } else {
            // Create a work image from the source image
            srcImage = createArgbImage(w, h);
            srcG = (Graphics2D) srcImage.getGraphics();
            srcG.drawImage(source, 0, 0, null);
        }

        // The composite is saved so the graphics can be restored after the SrcIn fill.
        Composite composite = srcG.getComposite();

        // Draw onto the mask (keep only painted parts of the source image)
        srcG.setComposite(AlphaComposite.SrcIn);
        // SrcIn keeps the work image's alpha and replaces its color with the paint, which leaves a
        // paint-colored silhouette.
        srcG.setPaint(paint);
        srcG.fillRect(0, 0, w, h);
        srcG.setComposite(composite);
        if (!drawOntoSourceDirectly) {
            srcG.dispose();
        }

        // Put the mask on the destination
        composite = g.getComposite();
        // SrcAtop draws the silhouette only where g's destination already has alpha, at g's
        // origin. g's composite is restored afterwards.
        g.setComposite(AlphaComposite.SrcAtop);
        g.drawImage(srcImage, 0, 0, null);
        g.setComposite(composite);
    }

    /**
     * To clear pixels of an image that are not white in a binary other image.
     * 
     * @param image - cleared in place.
     * @param other
     * @param otherX
     * @param otherY
     */
    static void clearOutsideOverlap(BufferedImage image, BufferedImage other, int otherX, int otherY) {
        // Only a binary other image and a translucent target are handled. Anything else returns
        // with the image unchanged.
        if (other.getType() != BufferedImage.TYPE_BYTE_BINARY
                || image.getColorModel().getTransparency() != Transparency.TRANSLUCENT) {
            // Cannot be replaced
            return;
        }

        final Rectangle me = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        // other is placed at otherX, otherY in the image's coordinate space.
        final Rectangle intersection = me.intersection(new Rectangle(otherX, otherY, other.getWidth(), other.getHeight()));

        final int xEnd = intersection.x + intersection.width - 1;
        final int yEnd = intersection.y + intersection.height - 1;
        final int xStart = intersection.x;
        final int yStart = intersection.y;
        final int otherWhite = WHITE_RGB;

        for (int x = xEnd; x >= xStart; --x) {
            for (int y = yEnd; y >= yStart; --y) {
                if (other.getRGB(x - otherX, y - otherY) != otherWhite) {
                    image.setRGB(x, y, 0);
                }
            }
        }
    }

    /**
     * Only keep pixels in the image that are casted by the non-clear pixels of
     * the mask.
     * 
     * @param image
     * @param alphaMask
     */
    static void applyAlphaMask(BufferedImage image, BufferedImage alphaMask) {

        // THIS METHOD ONLY WORKS WITH TRANSPARENT IMAGES!

        if (alphaMask.getColorModel().getTransparency() != Transparency.TRANSLUCENT
                || image.getColorModel().getTransparency() != Transparency.TRANSLUCENT) {
            // Not made to work here.
            return;
        }

        // Sizes are compared only after the transparency check, so an opaque image returns
        // silently even when the sizes differ.
        if (image.getWidth() != alphaMask.getWidth() || image.getHeight() != alphaMask.getHeight()) {
            // Cannot be done
            throw new IllegalArgumentException("Sizes different");
        }

        int width_ = image.getWidth() - 1;
        int height_ = image.getHeight() - 1;

        int index, alphaMaskA;

        // We want to clear the pixels that are not included in alphaMask
        for (int x = width_; x >= 0; --x) {
            for (int y = height_; y >= 0; --y) {
                // A mask pixel of exactly 0 clears the image pixel. A mask alpha below 255
                // replaces the image pixel's alpha and keeps its color. A fully opaque mask pixel
                // leaves the image pixel untouched. Example: mask 0x80FFFFFF over image 0xFF102030
                // gives 0x80102030.
                if ((index = alphaMask.getRGB(x, y)) == 0) {
                    image.setRGB(x, y, 0);
                } else if ((alphaMaskA = (index >> 24) & 0xFF) < 0xFF) {

                    // Combine the alpha from the mask with the color
                    // from the image, for this pixel:

                    index = image.getRGB(x, y);
                    image.setRGB(x, y, alphaMaskA << 24 | ((index >> 16) & 0xFF) << 16
                            | ((index >> 8) & 0xFF) << 8 | (index & 0xFF));
                }
            }
        }
    }

    /**
     * apply an offset alpha mask.
     * 
     * @param image
     * @param mask
     * @param offsetX
     * @param offsetY
     */
    static void applyOffsetAlphaMask(BufferedImage image, BufferedImage mask, int offsetX, int offsetY) {
        if (mask.getColorModel().getTransparency() != Transparency.TRANSLUCENT
                || image.getColorModel().getTransparency() != Transparency.TRANSLUCENT) {
            // Only works on transparent images
            return;
        }

        int width_ = image.getWidth() - 1;
        // The mask's top-left sits at offsetX, offsetY in the image. The loop is clipped to the
        // part of the mask inside the image. Example: a 100-wide image and a 30-wide mask at
        // offsetX -10 visit x from 19 down to 0, reading mask columns 29 down to 10.
        final int xEnd = offsetX + mask.getWidth() - 1;
        int height_ = image.getHeight() - 1;
        final int yEnd = offsetY + mask.getHeight() - 1;
        // With no overlap the start exceeds the end and no pixel is touched.
        final int xStart = offsetX < 0 ? 0 : offsetX;
        final int yStart = offsetY < 0 ? 0 : offsetY;

        // We want to clear the pixels that are not included in alphaMask
        for (int x = (width_ < xEnd ? width_ : xEnd); x >= xStart; --x) {
            for (int y = (height_ < yEnd ? height_ : yEnd); y >= yStart; --y) {
                if (mask.getRGB(x - offsetX, y - offsetY) == 0) {
                    image.setRGB(x, y, 0);
                }
            }
        }
    }

    /**
     * Set, to transparent, the pixels that have a 0 in the mask.
     * 
     * @param image - pixels cleared where needed, in place.
     * @param mask
     */
    static void clearPixelsAt(BufferedImage image, int[] mask) {
        if (image.getColorModel().getTransparency() != Transparency.TRANSLUCENT) {
            // Can only work with transparent images
            return;
        }

        int w = image.getWidth();

        // The mask is row-major with the image's width, so entry i is pixel (i % w, i / w). Its
        // length must not exceed width * height, or setRGB throws. Here 0 means clear, the
        // opposite of the marker rule in countClearedPixels.
        for (int i = mask.length - 1; i >= 0; --i) {
            // If there is something to erase at this position in the image:
            if (mask[i] == 0) {
                // Clear the pixel at the position
                image.setRGB(i % w, i / w, 0);
            }
        }
    }

    /** Packed rgb value of an unset pixel in a TYPE_BYTE_BINARY image. */
    final static int CLEAR_PIXEL_RGB = (new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY))
            .getRGB(0, 0);

    /**
     * Clear pixels from image that are set in the marker overlay
     * 
     * @param image
     * @param marker
     * @param markerX
     * @param markerY
     * @return number of pixels cleared.
     */
    static int countClearedPixels(BufferedImage image, BufferedImage marker, int markerX, int markerY) {
        int clearedPixels = 0;

        if (image.getColorModel().getTransparency() != Transparency.TRANSLUCENT) {
            return 0;
        }

        // A binary marker takes priority. Its set pixels are those that differ from
        // CLEAR_PIXEL_RGB, which is read from a fresh binary image rather than assumed to be 0.
        // For a translucent marker, set means any packed value other than 0. Any other marker
        // clears nothing and returns 0.
        boolean markerWhiteBlack = marker.getType() == BufferedImage.TYPE_BYTE_BINARY;
        boolean markerHasAlpha = marker.getColorModel().getTransparency() == Transparency.TRANSLUCENT;

        if (markerHasAlpha || markerWhiteBlack) {
            int rgb;

            final Rectangle imBounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());

            // Find where we can have the overlapping areas
            final Rectangle interBounds = imBounds.intersection(new Rectangle(markerX, markerY, marker.getWidth(),
                    marker.getHeight()));

            // Don't care about pixels outside that intersection
            final int xStart = interBounds.x;
            final int yStart = interBounds.y;

            // Solve loop conditions once and for all
            final int xEnd = interBounds.x + interBounds.width - 1;
            // With no overlap the intersection has a non-positive size, the end falls below the
            // start and nothing is cleared.
            final int yEnd = interBounds.y + interBounds.height - 1;

            final int invisibleColor = markerWhiteBlack ? CLEAR_PIXEL_RGB : 0;

            int mx;

            for (int x = xEnd; x >= xStart; --x) {
                mx = x - markerX;
                for (int y = yEnd; y >= yStart; --y) {
                    rgb = marker.getRGB(mx, y - markerY);
                    if (rgb != invisibleColor) {
                        // Every covered pixel is counted, including ones that were already clear.
                        clearedPixels++;
                        image.setRGB(x, y, 0);
                    }
                }
            }
        }

        return clearedPixels;
    }

    /**
     * Clip a shape onto an image.
     * 
     * @param image
     * @param g   - the graphics object to be painted into. May be null.
     * @param shape
     * @param imCanv
     */
    static void clipToShape(BufferedImage image, Graphics2D g, Shape shape, ImCanv imCanv) {

        Composite compositeSave = null;

        BufferedImage mask = createArgbImage(image.getWidth(), image.getHeight());
        Graphics2D maskG = mask.createGraphics();
        // The mask is drawn with the canvas's graphics setup and at the image origin, so the shape
        // is in image coordinates.
        imCanv.setupGraphics(maskG);

        // Paint polygon onto mask
        maskG.fill(shape);
        maskG.dispose();

        boolean dontOwnG = false;

        // A graphics created here is disposed at the end. A caller's graphics keeps ownership and
        // gets its composite restored.
        if (g == null) {
            // Caller didn't give a graphics - create a temporary graphics to
            // work on the image and dispose it before the end of this routine.
            g = image.createGraphics();
            dontOwnG = true;
        } else {
            compositeSave = g.getComposite();
        }

        // Only keep image where mask is not transparent:
        g.setComposite(AlphaComposite.DstIn);

        // DstIn keeps each destination pixel scaled by the mask's alpha, so everything outside the
        // filled shape is cleared.
        g.drawImage(mask, 0, 0, null);

        if (dontOwnG) {
            g.dispose();
        } else {
            // Restore:
            g.setComposite(compositeSave);
        }
    }

    /**
     * Compute, for each set pixel, its distance from the nearest unset pixel or
     * image edge, up to the limit. Unset pixels are -1, set pixels farther than
     * the limit stay 0.
     * 
     * @param image
     * @param limit
     * @return
     */
    static int[] computeDistanceMap(BufferedImage image, int limit) {

        // Builds a row-major map, index y * width + x, of each set pixel's 8-connected distance
        // from the nearest unset pixel or image edge. A pixel is unset only when its packed value
        // is exactly 0, so opaque black or a clear pixel with color bits still counts as set.
        // Example: a fully set 5x5 image with limit 5 gives 1 on the border ring, 2 on the next
        // ring and 3 at the center.
        int width = image.getWidth();
        int height = image.getHeight();

        // Create the result distance map image of the same dimensions as source
        final int[] distanceMap = new int[width * height];

        // Optimizations
        final int height_ = height - 1;
        final int width_ = width - 1;

        // Mark -1 all the non-set pixels.
        int position = 0;
        for (int y = height_; y >= 0; --y) {
            position = width * y;
            for (int x = width_; x >= 0; --x) {
                if (image.getRGB(x, y) == 0) {
                    // Unset pixels are marked -1 before the perimeter pass, because that pass
                    // tests its neighbours against -1.
                    distanceMap[position + x] = -1;
                }
            }
        }

        // List of newly found pixels adjacent to a previously processed pixel.
        List<Integer> theNewOnes = new LinkedList<Integer>();

        // Locate all the pixels that are on the perimeter of a shape
        // and that we consider 1 pixel away from a clean pixel.
        for (int y = height_; y >= 0; --y) {
            position = width * y;
            for (int x = width_; x >= 0; --x) {
                final int index = position + x;
                if (distanceMap[index] == 0) {

                    // A set pixel on the image edge counts as distance 1 even if every neighbour
                    // is set. The short-circuit order keeps each index in range: each edge test
                    // runs before the neighbour read on that side.
                    if (x == 0 || distanceMap[index - 1] == -1 || x == width_
                            || distanceMap[index + 1] == -1 || y == 0
                            || distanceMap[index - width] == -1 || y == height_
                            || distanceMap[index + width] == -1

                            || (x > 0 && y > 0 && distanceMap[index - width - 1] == -1)
                            || (x < width_ && y > 0 && distanceMap[index - width + 1] == -1)
                            || (x > 0 && y < height_ && distanceMap[index + width - 1] == -1)
                            || (x < width_ && y < height_ && distanceMap[index + width + 1] == -1)

                    ) {
                        // Each pixel is added to the frontier at most once, because only entries
                        // still at 0 are claimed and claiming writes a non-zero distance.
                        distanceMap[index] = 1;
                        theNewOnes.add(Integer.valueOf(index));
                    }
                }
            }
        }

        if (!theNewOnes.isEmpty()) {
            // Stop condition

            List<Integer> tmpNewOnes = new LinkedList<Integer>();

            // Each pass grows the previous frontier by one ring, using all 8 neighbours. With a
            // limit below 2 this loop never runs and only the distance-1 ring is filled. Pixels
            // still unreached after the limit keep the 0 from allocation.
            for (int distance = 2; distance <= limit; ++distance) {
                Iterator<Integer> it = theNewOnes.iterator();
                int currentPixel = 0;

                // Process in outward fashion
                while (it.hasNext()) {
                    currentPixel = it.next().intValue();
                    final int x = currentPixel % width;
                    final int y = currentPixel / width;
                    int index = 0;

                    if (x > 0) {
                        index = currentPixel - 1;
                        if (distanceMap[index] == 0) {
                            distanceMap[index] = distance;
                            tmpNewOnes.add(Integer.valueOf(index));
                        }
                    }

                    if (x < width_) {
                        index = currentPixel + 1;
                        if (distanceMap[index] == 0) {
                            distanceMap[index] = distance;
                            tmpNewOnes.add(Integer.valueOf(index));
                        }
                    }

                    if (y > 0) {
                        index = currentPixel - width;
                        if (distanceMap[index] == 0) {
                            distanceMap[index] = distance;
                            tmpNewOnes.add(Integer.valueOf(index));
                        }
                    }

                    if (y < height_) {
                        index = currentPixel + width;
                        if (distanceMap[index] == 0) {
                            distanceMap[index] = distance;
                            tmpNewOnes.add(Integer.valueOf(index));
                        }
                    }

                    // Also, diagonals:

                    int upDown = y > 0 ? (currentPixel - width) : -1;
                    // The index is at least 0 only when there is a row above; -1 marks that there
                    // is none.
                    if (upDown >= 0) {
                        if (x > 0) {
                            int pos = upDown - 1;
                            if (distanceMap[pos] == 0) {
                                distanceMap[pos] = distance;
                                tmpNewOnes.add(Integer.valueOf(pos));
                            }
                        }

                        if (x < width_) {
                            int pos = upDown + 1;
                            if (distanceMap[pos] == 0) {
                                distanceMap[pos] = distance;
                                tmpNewOnes.add(Integer.valueOf(pos));
                            }
                        }
                    }

                    upDown = y < height_ ? (currentPixel + width) : -1;
                    if (upDown > 0) {
                        if (x > 0) {
                            int pos = upDown - 1;
                            if (distanceMap[pos] == 0) {
                                distanceMap[pos] = distance;
                                tmpNewOnes.add(Integer.valueOf(pos));
                            }
                        }

                        if (x < width_) {
                            int pos = upDown + 1;
                            if (distanceMap[pos] == 0) {
                                distanceMap[pos] = distance;
                                tmpNewOnes.add(Integer.valueOf(pos));
                            }
                        }
                    }
                }

                // Stops early once a ring adds nothing, so a large limit costs nothing beyond the
                // deepest pixel.
                if (tmpNewOnes.isEmpty()) {
                    break;
                }
                theNewOnes = tmpNewOnes;
                tmpNewOnes = new LinkedList<Integer>();
            }
        }

        return distanceMap;
    }

    /**
     * Colorize the given greyscale image.
     * 
     * @param colorMap
     * @param newColor
     * @return
     */
    static BufferedImage colorize(BufferedImage colorMap, Color newColor) {

        // Flattening onto white before the tint makes clear areas of colorMap white.
        BufferedImage result = paintedCopy(colorMap, BufferedImage.TYPE_INT_RGB, Color.WHITE);

        PrecalcedPnt precalcedPnt = new PrecalcedPnt();
        precalcedPnt.setPaint(newColor);
        ImFs.applyTint(result, 0, 0, precalcedPnt);

        return result;
    }

    /**
     * Draw the image in a new buffered image, with a given position, enforcing a
     * given type if required.
     * 
     * @param layerWidth
     * @param layerHeight
     * @param image
     * @param dX
     * @param dY
     * @param g  - if not null, graphics pointed to g[0].
     * @param forceArgb - whether to make the image ARGB
     * @param floatAlpha -unused if 1.
     * @param paint - fill with the paint, if not null.
     * @param observer
     */
    static BufferedImage renderLayer(int layerWidth, int layerHeight, BufferedImage image, int dX, int dY,
            Graphics2D[] g,
            boolean forceArgb, float floatAlpha, Paint paint, ImageObserver observer) {

        // The layer is opaque TYPE_INT_RGB unless forceArgb is set. The paint, when given, fills
        // it before the image is drawn at dX, dY.
        BufferedImage result;
        Composite oldAlphaComposite = null;

        result = createImageOfType(layerWidth, layerHeight, forceArgb ? BufferedImage.TYPE_INT_ARGB
                : BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        if (paint != null) {
            graphics.setPaint(paint);
            graphics.fillRect(0, 0, layerWidth, layerHeight);
        }

        // Only an alpha below 1 changes the composite.
        if (floatAlpha < 1) {
            oldAlphaComposite = graphics.getComposite();
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, floatAlpha));
        }

        graphics.drawImage(image, dX, dY, image.getWidth(), image.getHeight(), observer);

        if (g != null) {
            // The composite is restored before the graphics is handed out, so later drawing
            // through g[0] is not faded. g must have at least one element, and the caller then
            // owns that graphics and must dispose it.
            if (oldAlphaComposite != null) {
                graphics.setComposite(oldAlphaComposite);
            }
            g[0] = graphics;
        } else {
            graphics.dispose();
        }

        return result;
    }

    /**
     * If the operable is the canvas's current one and its image has
     * transparency, returns a copy of that image drawn over the canvas image.
     * Otherwise returns the image itself.
     * 
     * @param imPnt
     * @param imageToUse - if null, the operable's image is used.
     * @param imCanv
     * @return result image
     */
    static BufferedImage compositeCanvas(PntOperable imPnt, BufferedImage imageToUse, final ImCanv imCanv) {

        BufferedImage source = imageToUse != null ? imageToUse : imPnt.getImage();
        BufferedImage result = source;

        // The canvas image is drawn shifted by the operable's negative position, so the canvas
        // point at (getX, getY) lands on the result's origin under the source. The result has the
        // source's size and type. Otherwise the same instance is returned, not a copy.
        if (imPnt == imCanv.selectionArea && ImUtils.hasTransparency(source)) {

            result = createImageOfType(source.getWidth(), source.getHeight(), source.getType());
            Graphics2D g = result.createGraphics();
            g.drawImage(imCanv.getImage(), -imPnt.getOffsetX(), -imPnt.getOffsetY(), null);
            g.drawImage(source, 0, 0, null);
            g.dispose();
        }

        return result;
    }

    /**
     * @param ptX - x position of floating point value, across the image.
     * @param ptY - y position of floating point value, across the image.
     * @param imag
     * @return bi-linear sample color.
     */
    static int bilinearSample(float ptX, float ptY, BufferedImage imag) {
        // Grab pixel colors
        int left = (int) Math.floor(ptX);
        // Floor and ceil select the four neighbouring pixels. When a coordinate is whole they
        // coincide and the fraction is 0. Both coordinates must lie within 0 to width - 1 and 0 to
        // height - 1, or getRGB throws. Example: ptX 2.25 reads columns 2 and 3 with xl 0.25.
        int right = (int) Math.ceil(ptX);
        int top = (int) Math.floor(ptY);
        int bottom = (int) Math.ceil(ptY);
        float xl = ptX - left;
        float yt = ptY - top;

        // a is top-left, b bottom-left, c top-right and d bottom-right. The top edge blends a
        // toward c and the bottom edge blends b toward d, both by xl.
        int a = imag.getRGB(left, top);
        int b = imag.getRGB(left, bottom);
        int c = imag.getRGB(right, top);
        int d = imag.getRGB(right, bottom);

        // Check for only transparent pixels, return this if so
        if (a == 0 && b == 0 && c == 0 && d == 0) {
            return 0;
        }

        // For partially transparent pixels, set transparent to average of rest
        int aal, abl, acl, adl;
        int ar = aal = (a >> 16) & 0xFF;
        int ag = abl = (a >> 8) & 0xFF;
        int ab = acl = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int cr = (c >> 16) & 0xFF;
        int cg = (c >> 8) & 0xFF;
        int cb = c & 0xFF;
        int dr = (d >> 16) & 0xFF;
        int dg = (d >> 8) & 0xFF;
        int db = d & 0xFF;

        // A corner whose packed value is 0 takes the average color of the non-zero corners, so
        // clear pixels do not pull the blend toward black. When all four are 0 the method has
        // already returned 0.
        if (a == 0 || b == 0 || c == 0 || d == 0) {
            int ct = 0, tr = 0, tg = 0, tb = 0;
            if (a != 0) {
                ct++;
                tr += ar;
                tg += ag;
                tb += ab;
            }
            if (b != 0) {
                ct++;
                tr += br;
                tg += bg;
                tb += bb;
            }
            if (c != 0) {
                ct++;
                tr += cr;
                tg += cg;
                tb += cb;
            }
            if (d != 0) {
                ct++;
                tr += dr;
                tg += dg;
                tb += db;
            }
            if (ct > 0) {
                tr /= ct;
                tg /= ct;
                tb /= ct;
                if (a == 0) {
                    aal = tr;
                    abl = tg;
                    acl = tb;
                }
                if (b == 0) {
                    br = tr;
                    bg = tg;
                    bb = tb;
                }
                if (c == 0) {
                    cr = tr;
                    cg = tg;
                    cb = tb;
                }
                if (d == 0) {
                    dr = tr;
                    dg = tg;
                    db = tb;
                }
            }
        }

        // The a corner's channels are read from aal, abl and acl, which hold either its own color
        // or the substituted average.
        final int topa = Math.round(aal + xl * (cr - aal));
        final int topb = Math.round(abl + xl * (cg - abl));
        final int topc = Math.round(acl + xl * (cb - acl));
        final int bota = Math.round(br + xl * (dr - br));
        final int botb = Math.round(bg + xl * (dg - bg));
        final int botc = Math.round(bb + xl * (db - bb));

        // Calculate the average of both left and right, adjusted to top/bottom
        final int avga = Math.round(topa + yt * (bota - topa));
        final int avgb = Math.round(topb + yt * (botb - topb));
        final int avgc = Math.round(topc + yt * (botc - topc));

        // Put the colors together and return the value
        int col = 0xFF000000 | (avga << 16) | (avgb << 8) | avgc; // No sense including alpha in this calculation

        return col;
    }



    /**
     * Converts hue, saturation, and brightness data to an RGB value. The
     * hue, saturation, and brightness arguments must be between 0 and 1.
     * 
     * @param hsv
     * @return packed integer color.
     */
    public static int hsvToArgb(float[] hsv, int alpha) {

        // Hue wraps into 0-1 by dropping its whole part, then is scaled to a sector 0-5. Alpha is
        // shifted in without masking, so it must be 0-255. Example: hsv {0.5, 1, 1} gives sector 3
        // with f 0, which yields r 0, g 255 and b 255.
        int r = 0, g = 0, b = 0;
        if (hsv[1] == 0) {
            int col = (int) (hsv[2] * 255f + 0.5f);
            r = g = b = col;
        } else {
            float hue = hsv[0];
            float saturation = hsv[1];
            float brightness = hsv[2];

            hue = (hue - (float) Math.floor(hue)) * 6;
            float f = hue - (float) Math.floor(hue);
            float p = brightness * (1 - saturation);
            float q = brightness * (1 - saturation * f);
            float t = brightness * (1 - (saturation * (1 - f)));

            switch ((int) hue) {
                case 0:
                    r = (int) (brightness * 255f + 0.5f);
                    g = (int) (t * 255f + 0.5f);
                    b = (int) (p * 255f + 0.5f);
                    break;
                case 1:
                    r = (int) (q * 255f + 0.5f);
                    g = (int) (brightness * 255f + 0.5f);
                    b = (int) (p * 255f + 0.5f);
                    break;
                case 2:
                    r = (int) (p * 255f + 0.5f);
                    g = (int) (brightness * 255f + 0.5f);
                    b = (int) (t * 255f + 0.5f);
                    break;
                case 3:
                    r = (int) (p * 255f + 0.5f);
                    g = (int) (q * 255f + 0.5f);
                    b = (int) (brightness * 255f + 0.5f);
                    break;
                case 4:
                    r = (int) (t * 255f + 0.5f);
                    g = (int) (p * 255f + 0.5f);
                    b = (int) (brightness * 255f + 0.5f);
                    break;
                case 5:
                    r = (int) (brightness * 255f + 0.5f);
                    g = (int) (p * 255f + 0.5f);
                    b = (int) (q * 255f + 0.5f);
                    break;
            }
        }
        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
    }

    /**
     * Literal <b>v</b> of HSV.
     * 
     * @param color
     * @return float in the range of 0-1
     */
    static float getBrightness(int color) {

        // Alpha is ignored. Example: 0x336699 gives 153 / 255 = 0.6.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        // Get highest of the rgb colors from 0-255
        int rgbHighest = r > g ? r : g;
        if (b > rgbHighest) {
            rgbHighest = b;
        }

        // Save as properly scale float
        return rgbHighest / 255f;
    }

    /**
     * @param color
     * @return the saturation <b>s</b> of hsv.
     */
    public static float getSaturation(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        int cmax = (r > g) ? r : g;
        if (b > cmax) {
            cmax = b;
        }
        int cmin = (r < g) ? r : g;
        if (b < cmin) {
            cmin = b;
        }

        // Alpha is ignored. Black gives 0. Example: 0x336699 gives (153 - 51) / 153 ≈ 0.667.
        return cmax != 0 ? (float) (cmax - cmin) / (float) cmax : 0f;
    }

    /**
     * @param color
     * @return the hue of the given color, between 0-1.
     */
    public static float getHue(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        int cmax = (r > g) ? r : g;
        if (b > cmax) {
            cmax = b;
        }
        int cmin = (r < g) ? r : g;
        if (b < cmin) {
            cmin = b;
        }

        float s = cmax != 0 ? (float) (cmax - cmin) / (float) cmax : 0f;
        float h;
        if (s == 0f) {
            h = 0f;
        } else {
            // Reached only when cmax exceeds cmin, so the divisor is never 0. Example: 0x336699
            // has blue as the maximum, giving 4 + 0.5 - 1 = 3.5, then 3.5 / 6 ≈ 0.583.
            float rc = (float) (cmax - r) / (float) (cmax - cmin);
            float gc = (float) (cmax - g) / (float) (cmax - cmin);
            float bc = (float) (cmax - b) / (float) (cmax - cmin);

            if (r == cmax) {
                h = bc - gc;
            } else if (g == cmax) {
                h = 2f + rc - bc;
            } else {
                h = 4f + gc - rc;
            }

            // Wraps negative red-sector hues into 0-1, the same range that rgbToHsl produces.
            if ((h = h / 6f) < 0f) {
                h += 1f;
            }
        }

        return h;
    }

    /**
     * @param rgb
     * @param hsl - array to change.
     */
    static void rgbToHsl(int rgb, float[] hsl) {

        int ir = (rgb >> 16) & 0xFF;
        int ig = (rgb >> 8) & 0xFF;
        int ib = rgb & 0xFF;
        float r = ir / 255f;
        float g = ig / 255f;
        float b = ib / 255f;

        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float d = max - min;

        // Luminance
        hsl[2] = (max + min) * 0.5f;

        // <b>s</b>aturation:
        if (0 < hsl[2] && hsl[2] < 1) {
            // Saturation is d / (1 - |2l - 1|) in halved form. It is left at 0 for pure black and
            // pure white, which avoids a division by zero.
            hsl[1] = 0.5f * d / (hsl[2] <= 0.5f ? hsl[2] : (1 - hsl[2]));
        } else {
            hsl[1] = 0;
        }

        // <b>h</b>ue:
        if (max > 0 && d > 0) {
            // Reached only when the channels differ, so d is never 0 here.
            float rc = (max - r) / d;
            float gc = (max - g) / d;
            float bc = (max - b) / d;

            if (r == max) {
                hsl[0] = bc - gc;
            } else if (g == max) {
                hsl[0] = 2 + rc - bc;
            } else {
                hsl[0] = 4 + gc - rc;
            }

            // A red-dominant color whose blue exceeds its green gives a negative hue. Adding 6
            // before the division maps it into 0-1.
            if (hsl[0] < 0) {
                hsl[0] += 6.0f;
            }
            hsl[0] /= 6.0f;
        } else {
            hsl[0] = 0;
        }
    }

    /**
     * @param color
     * @return
     */
    static float getLightness(int color) {

        int ir = (color >> 16) & 0xFF;
        int ig = (color >> 8) & 0xFF;
        int ib = color & 0xFF;
        float r = ir / 255f;
        float g = ig / 255f;
        float b = ib / 255f;

        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));

        // Matches the lightness that rgbToHsl stores in hsl[2].
        return ((max + min) * 0.5f);
    }

    /**
     * Convert h s l to argb.
     * 
     * @param hsl
     * @param alpha
     * @return
     */
    static int hslToArgb(float[] hsl, int alpha) {

        float r = 0, g = 0, b = 0;

        // Lightness at or beyond the 0-1 range yields pure black or white, whatever the hue and
        // saturation.
        if (hsl[2] <= 0) {
            r = g = b = 0;
        } else if (hsl[2] >= 1) {
            r = g = b = 1;
        } else {

            // Example: hsl {0.25, 1, 0.5} gives h6 1.5, sector 1 and tint 0.5. Chroma is 0.5, so
            // max is 1, min is 0 and mid is 0.5, which yields r 128, g 255 and b 0. A hue of
            // exactly 1 wraps to sector 0.
            float h6 = 6.0f * hsl[0] % 6;
            int sector = (int) h6;
            float tint = h6 - sector;
            // This is half the full HSL chroma, so max and min sit symmetrically around lightness.
            // Example: l 0.25 and s 1 give 0.25, max 0.5 and min 0.
            final float saturationChroma = (hsl[2] <= 0.5f) ? hsl[1] * hsl[2]
                    : hsl[1] * (1 - hsl[2]);
            final float max = hsl[2] + saturationChroma;
            final float min = hsl[2] - saturationChroma;
            final float mid = (max - min) * tint;

            switch (sector) {
                case 0:
                    r = max;
                    g = min + mid;
                    b = min;
                    break;
                case 1:
                    r = max - mid;
                    g = max;
                    b = min;
                    break;
                case 2:
                    r = min;
                    g = max;
                    b = min + mid;
                    break;
                case 3:
                    r = min;
                    g = max - mid;
                    b = max;
                    break;
                case 4:
                    r = min + mid;
                    g = min;
                    b = max;
                    break;
                case 5:
                    r = max;
                    g = min;
                    b = max - mid;
                    break;
            }
        }

        // Alpha is shifted in unmasked and must be 0-255. Each channel is rounded to the nearest
        // step of 255.
        return (alpha << 24)
                | ((int) (r * 255f + .5f) << 16)
                | ((int) (g * 255f + .5f) << 8)
                | (int) (b * 255f + .5f);
    }


    /**<b>Linearize</b> <i>sRGB</i>
     * Change the compressed non-linear sRGB color values to the linear intensity
     * space. Each component of the color (r,g,b) is processed separately.
     * (Overwrites array)
     * @param rgb - must be 3 floats, each component is in the range 0-1.
     */
    private static void srgbToLinear(float[] rgb) {
        for (int i = 0; i < 3; i++) {
            // This is the piecewise sRGB transfer curve: a linear segment near black and a 2.4
            // power above it. Example: 0.5 becomes about 0.214.
            if (rgb[i] > 0.03928f) {
                rgb[i] = (float) Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
            } else {
                rgb[i] /= 12.92f;
            }
        }
    }

    /**
     * Compute the CIE 1960 u, v chromaticity coordinates of a packed rgb color, from its
     * linearized components.
     * @param rgb
     * @param uv - (must be float[2]) contains results.
     */
    final static void rgbToUv(int rgb, float[] uv) {
        final float r, g, b;

        r = ((rgb >> 16) & 0xff) / 255f;
        g = ((rgb >> 8) & 0xff) / 255f;
        b = (rgb & 0xff) / 255f;

        float[] rgbLinear = new float[3];
        rgbLinear[0] = r;
        rgbLinear[1] = g;
        rgbLinear[2] = b;

        srgbToLinear(rgbLinear);

        // These sRGB-to-XYZ coefficients are the D50-adapted ones.
        float x = 0.4360747f * rgbLinear[0] + 0.3850649f * rgbLinear[1] + 0.1430804f * rgbLinear[2];
        float y = 0.2225045f * rgbLinear[0] + 0.7168786f * rgbLinear[1] + 0.0606169f * rgbLinear[2];
        float z = 0.0139322f * rgbLinear[0] + 0.0971045f * rgbLinear[1] + 0.7141733f * rgbLinear[2];

        // 4X / d and 6Y / d are the CIE 1960 UCS u and v coordinates. For black, d is 0 and both
        // results are NaN.
        float d = x + (15 * y) + (3 * z);
        uv[0] = 4 * x / d;
        uv[1] = 6 * y / d;
    }

    /**
     * Convert from a buffered image to an indexed image.
     * @param bufferedImage
     * @param graphicsComponent - use createImage on this to get an image from this class.
     * @return
     * @throws MoreThan256Ex if the image has more than 256 colors.
     */
    static Image toIndexedImage(BufferedImage bufferedImage, Component graphicsComponent) throws MoreThan256Ex
    {
        // Alpha is forced to 255 when colors are collected, so colors that differ only in alpha
        // share one palette entry. Lookup is a linear search through the palette.
        final int maxColors = 256;

        final int width = bufferedImage.getWidth();
        final int height = bufferedImage.getHeight();
        final int[] tmp = new int[width * height];
        final int[] palette = new int[maxColors];

        int rgb;
        int color;
        int index;
        int numberOfColors = 0;

        // Collect the colors into the palette
        // If there are more than 256 -> Error

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                rgb = bufferedImage.getRGB(x, y);
                color = 255<<24 | ((rgb >> 16) & 0x0FF) << 16 | ((rgb >> 8) & 0x0FF) << 8 | (rgb & 0x0FF);
                for (index = 0; index < numberOfColors && palette[index] != color; index++) {
                }
                // This check runs before the palette write, so finding a 257th distinct color
                // throws without writing past the 256-entry array.
                if (index > 255) {
                    throw new MoreThan256Ex("Too many colors.");
                }
                tmp[y * width + x] = index;
                if (index == numberOfColors) {
                    palette[index] = color;
                    numberOfColors++;
                }
            }
        }
        // Conversion to byte
        byte[] r = new byte[numberOfColors];
        byte[] g = new byte[numberOfColors];
        byte[] b = new byte[numberOfColors];

        for (int i = 0; i < numberOfColors; i++) {
            r[i] = (byte) ((palette[i] >> 16) & 0x0FF);
            g[i] = (byte) ((palette[i] >> 8) & 0x0FF);
            b[i] = (byte) (palette[i] & 0x0FF);
        }

        IndexColorModel indexColorModel = new IndexColorModel(8, numberOfColors, r, g, b);
        // tmp holds palette indices row-major with a scan width of width, the layout
        // MemoryImageSource expects here.
        Image image = graphicsComponent.createImage(new MemoryImageSource(width, height,
                indexColorModel, tmp, 0, width));

        return image;
    }

    /**Get whether the image has any transparency.
     * @param image
     * @return
     */
    static boolean hasTransparency (BufferedImage image)
    {
        // An opaque color model cannot hold transparency, so the pixel scan is skipped.
        if (image.getColorModel().getTransparency() == Transparency.OPAQUE) {
            return false;
        }

        final int width = image.getWidth();
        final int height = image.getHeight();
        final int width_ = width - 1;
        final int height_ = height - 1;

        int pixelColor;

        for (int x = width_; x >= 0; --x) {
            for (int y = height_; y >= 0; --y) {
                pixelColor = image.getRGB(x, y);
                if (pixelColor == 0) {
                    return true;
                } else if (((pixelColor >> 24) & 0xFF) < 0xFF) {
                    return true;
                }
            }
        }
        return false;
    }


    /**Return whether the image has clear pixels.
     * @param image
     * @return
     */
    static boolean hasClearPixels (BufferedImage image)
    {
        // A clear pixel here means a packed value of exactly 0. Partly transparent pixels do not
        // count.
        if (image.getColorModel().getTransparency() == Transparency.OPAQUE) {
            return false;
        }

        final int width = image.getWidth();
        final int height = image.getHeight();
        final int width_ = width - 1;
        final int height_ = height - 1;

        int pixelColor;

        for (int x = width_; x >= 0; --x) {
            for (int y = height_; y >= 0; --y) {
                pixelColor = image.getRGB(x, y);
                if (pixelColor == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**Flip
     * @param image
     * @param xAxis
     * @param yAxis
     * @return
     */
    static BufferedImage flip(BufferedImage image, boolean xAxis, boolean yAxis)
    {

        // Scaling by -1 and then translating by -width maps x to width - x, which keeps the result
        // at the origin. Example: width 100 maps column 0 to the span 99 to 100.
        AffineTransform transform = AffineTransform.getScaleInstance(xAxis ? -1 : 1, yAxis ? -1 : 1);

        transform.translate(xAxis ? -image.getWidth() : 0, yAxis ? -image.getHeight() : 0);

        AffineTransformOp operation = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);

        BufferedImage result;
        // A null destination makes the op create a compatible image.
        result = operation.filter(image, null);

        return(result);
    }

    /**
     * The angle is in degrees. Only 90, 180 and 270 have a rotation center set. Any other angle
     * rotates around the origin.
     */
    static BufferedImage rotate(BufferedImage image, int angle)
    {

        final int width = image.getWidth();
        final int height = image.getHeight();
        final double angleAsRadians = 2 * Math.PI * angle / 360;
        double translateX = 0;
        double translateY = 0;


        // Rotation center chosen so that a right-angle rotation
        // keeps the result at the origin:
        if (angle == 90) {
            // Around (h/2, h/2), 90 degrees maps (x, y) to (h - y, x), so the rotated h-by-w image
            // starts at the origin. The 270 case does the same with w/2, mapping (x, y) to (y, w -
            // x).
            translateX = height / 2d;
            translateY = height / 2d;
        } else if (angle == 180) {
            translateX = width / 2d;
            translateY = height / 2d;
        } else if (angle == 270) {
            translateX = width / 2d;
            translateY = width / 2d;
        }

        AffineTransform transform = AffineTransform.getRotateInstance(
                angleAsRadians, translateX, translateY);

        AffineTransformOp operation = new AffineTransformOp(transform,
                AffineTransformOp.TYPE_BICUBIC);

        BufferedImage result = operation.filter(image, null);

        return result;
    }

    /**Result of trimImage
     */
    final static class TrimmedImageIncSection
    {

        /**
         * bounds stays null when the image type cannot be trimmed. When it is set, it gives the
         * trimmed area in the original image's coordinates.
         */
        BufferedImage image;
        Rectangle bounds;
        boolean blank;
    }

    /**
     * Remove pixels from the edges of the image that are not set. Return
     * information about the trimmed image.
     * 
     * @param image - cannot be null.
     * @return a TrimmedImageIncSection object containing a new trimmed image and bounds where
     *  the work image was located in the original image. If all pixels were not set 
     *  a 1x1 clear image is put into the field 'image'.
     */
    static TrimmedImageIncSection trimImage(BufferedImage image) {

        // For an untrimmable type, or when nothing needs trimming, image is the same instance as
        // the input, not a copy.
        final TrimmedImageIncSection trimBounds = new TrimmedImageIncSection();
        trimBounds.image = image;

        // TODO make the definition of what is unset an argument.

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int imageType = image.getType();
        boolean canTrim = false;
        int pixelUnsetValue = 0;

        // The unset value depends on the type: CLEAR_PIXEL_RGB for binary images and 0 for
        // translucent ones. Other types are reported and left untrimmed.
        if (imageType == BufferedImage.TYPE_BYTE_BINARY) {
            canTrim = true;
            pixelUnsetValue = CLEAR_PIXEL_RGB;
        } else if (image.getColorModel().getTransparency() == Transparency.TRANSLUCENT) {
            canTrim = true;
            pixelUnsetValue = 0;
        }

        if (canTrim) {
            trimBounds.bounds = new Rectangle();

            int pixelX = 0, pixelY = 0;
            int pixelRgb;
            // Scan horizontally
            // X Minimum
            // We don't need the alpha value
            search: for (; pixelX < imageWidth; ++pixelX) {
                // Each edge is found by its own scan from the outside in. Example: a 10x10 image
                // set only at (2,3) and (5,7) gives bounds x 2, y 3, width 4 and height 5.
                for (pixelY = 0; pixelY < imageHeight; ++pixelY) {
                    pixelRgb = image.getRGB(pixelX, pixelY);
                    if (pixelRgb != pixelUnsetValue) {
                        trimBounds.bounds.x = pixelX;
                        break search;
                    }
                }
            }

            // Scan Vertically
            // Y Minimum
            search: for (pixelY = 0; pixelY < imageHeight; ++pixelY) {
                for (pixelX = 0; pixelX < imageWidth; ++pixelX) {
                    pixelRgb = image.getRGB(pixelX, pixelY);
                    if (pixelRgb != pixelUnsetValue) {
                        trimBounds.bounds.y = pixelY;
                        break search;
                    }
                }
            }

            // X Maximum
            search: for (pixelX = imageWidth - 1; pixelX >= 0; --pixelX) {
                for (pixelY = 0; pixelY < imageHeight; ++pixelY) {
                    pixelRgb = image.getRGB(pixelX, pixelY);
                    if (pixelRgb != pixelUnsetValue) {
                        trimBounds.bounds.width = (pixelX - trimBounds.bounds.x) + 1;
                        break search;
                    }
                }
            }

            // Y Maximum
            search: for (pixelY = imageHeight - 1; pixelY >= 0; --pixelY) {
                for (pixelX = 0; pixelX < imageWidth; ++pixelX) {
                    pixelRgb = image.getRGB(pixelX, pixelY);
                    if (pixelRgb != pixelUnsetValue) {
                        trimBounds.bounds.height = (pixelY - trimBounds.bounds.y) + 1;
                        break search;
                    }
                }
            }

            // When no pixel is set, the maximum scans never assign the size, so width stays 0. The
            // blank result is a 1x1 image of the same type with zeroed content, and its bounds are
            // reset to 0,0,1,1.
            if (trimBounds.bounds.width == 0 || trimBounds.bounds.height == 0) {
                // The pixels in the image seems to all be unset.
                trimBounds.image = createColoredImage(1, 1, imageType, null);
                trimBounds.bounds = new Rectangle(0, 0, 1, 1);
                trimBounds.blank = true;
            } else {
                // An image with no unset border is returned as is.
                if (trimBounds.bounds.width >= imageWidth && trimBounds.bounds.height >= imageHeight) {
                    // The image itself contains no unset border
                } else {

                    // Crop the image, keeping the type so the unset pixel
                    // value stays valid.
                    trimBounds.image = ImUtils.cropImageKeepType(image, trimBounds.bounds);
                }
            }
        } else {
            System.err.println("Cannot trim off unset pixels in image of type: " + imageType);
        }

        return trimBounds;
    }
}
