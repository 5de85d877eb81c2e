package djbo.hlpt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;

/** Paints: gradients, checkerboards and textures. */
final class PFactory {

    /** Number of directions in the outline table of a shape gradient. */
    private static final int DIRS = 1440;

    private PFactory() {}

    /** Two-colour gradient from (x1,y1) to (x2,y2); cyclic runs back and forth. */
    static Paint createLinearGradient(float x1, float y1, Color c1, float x2, float y2, Color c2, boolean cyclic) {
        return new GradientPaint(x1, y1, c1, x2, y2, c2, cyclic);
    }

    /** inner up to startRadius from centre, shading to outer at the distance of edge. */
    static Paint createRadialGradient(Point2D centre, double startRadius, Color inner, Point2D edge, Color outer, boolean cyclic) {
        return new DistPaint(centre, edge, startRadius, inner, outer, cyclic, false, null);
    }

    /** As createRadialGradient, with rectangles through edge, centred on centre, as the lines of equal colour. */
    static Paint createRectRadialGradient(Point2D centre, double startRadius, Color inner, Point2D edge, Color outer, boolean cyclic) {
        return new DistPaint(centre, edge, startRadius, inner, outer, cyclic, true, null);
    }

    /**
     * As createRadialGradient, but outer lies on the outline of the non-clear pixels of shape, as
     * seen from centre; startRadius keeps its share of the distance to edge. Not cyclic.
     */
    static Paint createShapeGradient(Point2D centre, double startRadius, Color inner, Point2D edge, Color outer, BufferedImage shape) {
        int w = shape.getWidth(), h = shape.getHeight();
        int[] px = shape.getRGB(0, 0, w, h, null, 0, w);
        double cx = centre.getX(), cy = centre.getY();
        double max = Math.max(Math.hypot(cx, cy), Math.hypot(w - cx, h - cy));
        max = Math.max(max, Math.max(Math.hypot(w - cx, cy), Math.hypot(cx, h - cy)));
        // For each direction, the distance of the farthest non-clear pixel.
        float[] rad = new float[DIRS];
        for (int i = 0; i < DIRS; i++) {
            double a = 2 * Math.PI * i / DIRS, ca = Math.cos(a), sa = Math.sin(a);
            for (double r = 0; r < max; r++) {
                int x = (int) Math.floor(cx + r * ca), y = (int) Math.floor(cy + r * sa);
                if (x >= 0 && y >= 0 && x < w && y < h && px[y * w + x] >>> 24 != 0) { rad[i] = (float) r + 0.5f; }
            }
        }
        return new DistPaint(centre, edge, startRadius, inner, outer, false, false, rad);
    }

    /** The checkerboard shown behind translucent pixels. */
    static TexturePaint createTransparencyPattern() {
        return checks(Color.white, new Color(204, 204, 204), 8);
    }

    /** The built-in texture; one pattern serves every index. */
    static TexturePaint getDefaultTexture(int index) {
        return checks(new Color(64, 64, 160), new Color(224, 224, 255), 4);
    }

    /** Texture from the image file named by tag, read as hp opens files, or null if it can't be read; index is not needed. */
    static TexturePaint loadTexture(String tag, int index, HP hp) {
        try {
            Image i = hp.loadImage(new File(tag), false, false);
            BufferedImage im = i == null ? null : ImUtils.convertImageType(i, BufferedImage.TYPE_INT_ARGB);
            return im == null ? null : new TexturePaint(im, new Rectangle2D.Float(0, 0, im.getWidth(), im.getHeight()));
        } catch (Exception e) {
            return null;
        }
    }

    private static TexturePaint checks(Color c1, Color c2, int s) {
        BufferedImage im = new BufferedImage(2 * s, 2 * s, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c1);
        g.fillRect(0, 0, 2 * s, 2 * s);
        g.setColor(c2);
        g.fillRect(s, 0, s, s);
        g.fillRect(0, s, s, s);
        g.dispose();
        return new TexturePaint(im, new Rectangle2D.Float(0, 0, 2 * s, 2 * s));
    }

    /**
     * Colour by a distance ratio s from the centre: inner while s <= s0 (start radius over the
     * distance to edge), shading to outer at s = 1, then outer, or back and forth if cyclic. s is the
     * distance over that of edge, or for rect the larger of |dx|/hx and |dy|/hy, or with an outline
     * table the distance over the outline distance in that direction.
     */
    private static final class DistPaint implements Paint {
        private final double cx, cy, hx, hy, s0;
        private final int c0, c1;
        private final boolean cyclic, rect;
        private final float[] rad;

        DistPaint(Point2D c, Point2D edge, double startRadius, Color inner, Color outer, boolean cyclic, boolean rect, float[] rad) {
            double d = c.distance(edge);
            cx = c.getX(); cy = c.getY();
            hx = rect ? Math.abs(edge.getX() - cx) : d;
            hy = Math.abs(edge.getY() - cy);
            s0 = d > 0 ? startRadius / d : 0;
            c0 = inner.getRGB(); c1 = outer.getRGB();
            this.cyclic = cyclic; this.rect = rect; this.rad = rad;
        }

        public int getTransparency() {
            return (c0 & c1) >>> 24 == 255 ? Transparency.OPAQUE : Transparency.TRANSLUCENT;
        }

        public PaintContext createContext(ColorModel cm, Rectangle db, Rectangle2D ub, AffineTransform xf, RenderingHints hints) {
            AffineTransform inv;
            try { inv = xf.createInverse(); } catch (NoninvertibleTransformException e) { inv = new AffineTransform(); }
            final AffineTransform toUser = inv;
            return new PaintContext() {
                public void dispose() {}

                public ColorModel getColorModel() { return ColorModel.getRGBdefault(); }

                public Raster getRaster(int x, int y, int w, int h) {
                    WritableRaster r = getColorModel().createCompatibleWritableRaster(w, h);
                    int[] px = new int[w * h];
                    double[] p = new double[2];
                    for (int j = 0; j < h; j++) {
                        for (int i = 0; i < w; i++) {
                            p[0] = x + i + 0.5; p[1] = y + j + 0.5;
                            toUser.transform(p, 0, p, 0, 1);
                            px[j * w + i] = colourAt(p[0] - cx, p[1] - cy);
                        }
                    }
                    r.setDataElements(0, 0, w, h, px);
                    return r;
                }
            };
        }

        private int colourAt(double dx, double dy) {
            double s;
            if (rect) {
                s = Math.max(Math.abs(dx) / hx, Math.abs(dy) / hy);
            } else if (rad == null) {
                s = Math.hypot(dx, dy) / hx;
            } else {
                double p = (Math.atan2(dy, dx) / (2 * Math.PI) + 1) * DIRS;
                int i = (int) p;
                double f = p - i, r0 = rad[i % DIRS], r1 = rad[(i + 1) % DIRS];
                s = Math.hypot(dx, dy) / (r0 + (r1 - r0) * f);
            }
            // NaN (at the centre of a zero-size pattern) counts as inside.
            double u = !(s > s0) ? 0 : s0 >= 1 ? 1 : (s - s0) / (1 - s0);
            if (u > 1) { u = cyclic ? 1 - Math.abs(u % 2 - 1) : 1; }
            int c = 0;
            for (int sh = 0; sh < 32; sh += 8) {
                int a = c0 >>> sh & 255, b = c1 >>> sh & 255;
                c |= (int) (a + (b - a) * u + 0.5) << sh;
            }
            return c;
        }
    }
}
