package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The floating selection: an ARGB image in selection-local coordinates placed at (x,y) on the
 * canvas, with a mask of the selected pixels. Also used for the hole a cut leaves behind.
 */
final class ImGraphOvrl extends AbstractGraphOvrl {

	private static final int STEP_MS = 150, MAX_RUNS = 20000;
	/** The marching outline's dashes at each of its 8 phases. */
	private static final BasicStroke[] DASHES = new BasicStroke[8];
	static {
		for (int i = 0; i < 8; i++) DASHES[i] = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, i);
	}

	private BufferedImage image;
	private Graphics2D imageG;
	/** Row-major over the image, non-zero = selected. */
	private byte[] mask;
	private int x, y, origX, origY;
	private float opacity;
	/** Pixels that never lay on the canvas at the origin (pasted or dropped in). */
	private boolean detached;
	/** Draw the marching outline in layoutIn. */
	private boolean selectionMode = true;
	private Shape outline, scaledOutline;
	private float outlineScale;
	private long lastStep;

	/** Pixels of src where mask (row-major over area, 1 = selected) is set; edges is not needed. */
	ImGraphOvrl(BufferedImage src, float alpha, byte[] mask, EdgePoints edges, Rectangle area, ImCanv canvas) {
		super(canvas);
		opacity = alpha;
		int aw = area.width, minX = aw, minY = area.height, maxX = -1, maxY = -1;
		for (int j = 0, i = 0; j < area.height; j++) {
			for (int k = 0; k < aw; k++, i++) {
				if (mask[i] == 1) {
					minX = Math.min(minX, k);
					maxX = Math.max(maxX, k);
					minY = Math.min(minY, j);
					maxY = j;
				}
			}
		}
		if (maxX < 0) { // nothing selected: isEmpty() is true
			init(ImUtils.createArgbImage(1, 1), new byte[1], area.x, area.y);
			return;
		}
		int w = maxX - minX + 1, h = maxY - minY + 1;
		BufferedImage img = ImUtils.createArgbImage(w, h);
		byte[] m = new byte[w * h];
		int[] row = new int[w];
		for (int j = 0; j < h; j++) {
			src.getRGB(area.x + minX, area.y + minY + j, w, 1, row, 0, w);
			for (int k = 0, i = (minY + j) * aw + minX; k < w; k++, i++) {
				if (mask[i] == 1) m[j * w + k] = 1;
				else row[k] = 0;
			}
			img.setRGB(0, j, w, 1, row, 0, w);
		}
		init(img, m, area.x + minX, area.y + minY);
	}

	/** The hole a cut leaves: the shape of sel, where it was cut, filled with the paper paint. */
	ImGraphOvrl(ImGraphOvrl sel, float alpha, Paint background, ImCanv canvas) {
		super(canvas);
		opacity = alpha;
		selectionMode = false;
		int w = sel.image.getWidth(), h = sel.image.getHeight();
		BufferedImage img = ImUtils.createArgbImage(w, h);
		int[] row = new int[w];
		for (int j = 0; j < h; j++) {
			for (int k = 0; k < w; k++) row[k] = sel.mask[j * w + k] != 0 ? -1 : 0;
			img.setRGB(0, j, w, 1, row, 0, w);
		}
		Graphics2D g = img.createGraphics();
		g.setComposite(AlphaComposite.SrcIn);
		g.translate(-sel.origX, -sel.origY); // textures line up with the canvas
		g.setPaint(background);
		g.fillRect(sel.origX, sel.origY, w, h);
		g.dispose();
		init(img, sel.mask.clone(), sel.origX, sel.origY);
	}

	/** A floating image at (x,y); its whole rectangle is selected. */
	ImGraphOvrl(BufferedImage img, int x, int y, float alpha, ImCanv canvas) {
		super(canvas);
		opacity = alpha;
		detached = true;
		init(copy(img), null, x, y);
	}

	/** Restores an undo snapshot at (x,y) with a copy of img; a null img uses the snapshot's own. */
	ImGraphOvrl(ImageGraphicOverlayData data, BufferedImage img, int x, int y, ImCanv canvas) {
		super(canvas);
		setImageData(data, img, x, y);
	}

	/** The canvas pixels inside the ghost's shape, or null when none are. */
	static ImGraphOvrl create(GhostDashLnShapeGraphOvrl ghost, BufferedImage img, float alpha, ImCanv canvas) {
		HShape hs = ghost == null ? null : ghost.toHitShape(false, true);
		if (hs == null) return null;
		Rectangle r = hs.getBounds().intersection(new Rectangle(img.getWidth(), img.getHeight()));
		if (r.isEmpty()) return null;
		byte[] m = new byte[r.width * r.height];
		for (int j = 0, i = 0; j < r.height; j++) {
			for (int k = 0; k < r.width; k++, i++) {
				if (hs.containsPixel(r.x + k, r.y + j)) m[i] = 1;
			}
		}
		ImGraphOvrl o = new ImGraphOvrl(img, alpha, m, null, r, canvas);
		return o.isEmpty() ? null : o;
	}

	private static BufferedImage argb(BufferedImage img) {
		return img.getType() == BufferedImage.TYPE_INT_ARGB ? img
				: ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB);
	}

	/** An ARGB copy, so callers' images (and undo records) are never painted on. */
	private static BufferedImage copy(BufferedImage img) {
		return ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB);
	}

	/** A null or wrongly sized mask is rebuilt from the image. */
	private void init(BufferedImage img, byte[] m, int nx, int ny) {
		setImage(img);
		x = origX = nx;
		y = origY = ny;
		if (m != null && m.length == img.getWidth() * img.getHeight()) {
			mask = m;
			outline = scaledOutline = null;
		} else {
			updateShape();
		}
	}

	private void setImage(BufferedImage img) {
		dispose();
		image = img;
	}

	/** Rebuilds the shape: the whole image when detached, else its non-clear pixels. */
	void updateShape() {
		int w = image.getWidth(), h = image.getHeight();
		byte[] m = new byte[w * h];
		int[] row = new int[w];
		for (int j = 0; j < h; j++) {
			image.getRGB(0, j, w, 1, row, 0, w);
			for (int k = 0; k < w; k++) {
				if (detached || row[k] >>> 24 != 0) m[j * w + k] = 1;
			}
		}
		mask = m;
		outline = scaledOutline = null;
		dispose(); // the graphics clip follows the shape
	}

	/** The shape in local coordinates, built once per shape; too fragmented: the bounds. */
	private Shape localOutline() {
		if (outline == null) {
			int w = image.getWidth(), h = image.getHeight(), runs = 0;
			boolean full = true;
			Path2D.Float p = new Path2D.Float();
			for (int j = 0; j < h; j++) {
				for (int k = 0, i = j * w; k < w;) {
					if (mask[i + k] == 0) {
						full = false;
						k++;
						continue;
					}
					int s = k;
					while (k < w && mask[i + k] != 0) k++;
					p.append(new Rectangle(s, j, k - s, 1), false);
					runs++;
				}
			}
			outline = full || runs > MAX_RUNS ? new Rectangle(w, h) : new Area(p);
		}
		return outline;
	}

	/** The selected shape in canvas coordinates. */
	Shape getOutline() {
		return AffineTransform.getTranslateInstance(x, y).createTransformedShape(localOutline());
	}

	/** Builds the outline ahead of the first paint. */
	void prepare() {
		localOutline();
	}

	void dispose() {
		if (imageG != null) imageG.dispose();
		imageG = null;
	}

	/** A persistent graphics of the image, clipped to the shape. */
	Graphics2D getImageGraphics() {
		if (imageG == null) {
			imageG = image.createGraphics();
			Shape s = localOutline();
			if (!(s instanceof Rectangle)) imageG.setClip(s);
		}
		return imageG;
	}

	BufferedImage getImage() {
		return image;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	Rectangle getBounds() {
		return new Rectangle(x, y, image.getWidth(), image.getHeight());
	}

	void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/** Moved off the place it was taken from, or never part of the canvas. */
	boolean isFloating() {
		return detached || x != origX || y != origY;
	}

	void setSelectionMode(boolean on) {
		selectionMode = on;
	}

	void setOpacity(float alpha) {
		opacity = Math.max(0f, Math.min(1f, alpha));
	}

	float getOpacity() {
		return opacity;
	}

	/** Local coordinates. */
	boolean isInside(int lx, int ly) {
		int w = image.getWidth();
		return lx >= 0 && ly >= 0 && lx < w && ly < image.getHeight() && mask[ly * w + lx] != 0;
	}

	/** Canvas coordinates. */
	boolean hitsPoint(int cx, int cy) {
		return isInside(cx - x, cy - y);
	}

	@Override
	public boolean isEmpty() {
		for (byte b : mask) {
			if (b != 0) return false;
		}
		return true;
	}

	/** Any pixel that is not fully clear. */
	boolean hasContent() {
		int w = image.getWidth();
		int[] row = new int[w];
		for (int j = image.getHeight() - 1; j >= 0; j--) {
			image.getRGB(0, j, w, 1, row, 0, w);
			for (int p : row) {
				if (p >>> 24 != 0) return true;
			}
		}
		return false;
	}

	/** Same size as the current image; the shape is kept. */
	void replaceImage(BufferedImage img) {
		setImage(argb(img));
	}

	/** Replaces the pixels with img's (same size). */
	void drawImage(Image img) {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(img, 0, 0, null);
		g.dispose();
	}

	/** New content; the shape is rebuilt when reshape is set or the size changes. */
	void pasteImage(BufferedImage img, boolean reshape) {
		boolean same = img.getWidth() == image.getWidth() && img.getHeight() == image.getHeight();
		setImage(argb(img));
		if (reshape || !same) updateShape();
	}

	/** Content cut from the canvas at (nx,ny); call updateShape() afterwards. */
	void setImageAt(BufferedImage img, int nx, int ny) {
		setImage(argb(img));
		x = origX = nx;
		y = origY = ny;
		detached = false;
		if (mask.length != img.getWidth() * img.getHeight()) updateShape();
	}

	void applyTransform(AffineTransform t, BufferedImage target) {
		applyTransformFrom(t, image, target);
	}

	/**
	 * Draws src through t into target, or with a null target into a new image just covering the
	 * result, the selection moving by the result's offset. The shape is rebuilt.
	 */
	void applyTransformFrom(AffineTransform t, BufferedImage src, BufferedImage target) {
		int dx = 0, dy = 0;
		if (target == null) {
			Rectangle b = Geo.transformedPixelBounds(t, src.getWidth(), src.getHeight());
			dx = b.x;
			dy = b.y;
			target = ImUtils.createArgbImage(b.width, b.height);
		}
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(-dx, -dy);
		g.transform(t);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		setImage(argb(target));
		x += dx;
		y += dy;
		updateShape();
	}

	/** The selection, selection-sized, with target (canvas coordinates) showing through its clear pixels. */
	BufferedImage compositeOnto(BufferedImage target) {
		return renderOnto(target, true, null);
	}

	/**
	 * The selection, selection-sized; with behind, the pixels of under (canvas coordinates) show
	 * through its clear ones, else they stay clear. reuse is filled if it is ARGB of the right size.
	 */
	BufferedImage renderOnto(BufferedImage under, boolean behind, BufferedImage reuse) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage r = reuse != null && reuse.getType() == BufferedImage.TYPE_INT_ARGB
				&& reuse.getWidth() == w && reuse.getHeight() == h ? reuse : ImUtils.createArgbImage(w, h);
		Graphics2D g = r.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.SrcOver);
		if (behind && under != null) g.drawImage(under, -x, -y, null);
		paintAt(r, g, x, y);
		g.dispose();
		return r;
	}

	/** Snapshot for undo, restored by setImageData or the data constructor. */
	ImageGraphicOverlayData createOverlayData() throws IOException {
		ImageGraphicOverlayData d = new ImageGraphicOverlayData();
		d.x = x;
		d.y = y;
		d.origX = origX;
		d.origY = origY;
		d.opacity = opacity;
		d.detached = detached;
		d.selectionMode = selectionMode;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Deflater def = new Deflater(Deflater.BEST_SPEED);
		try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes, def))) {
			HFastEncDec.encode(image, out);
			out.write(mask);
		} finally {
			def.end();
		}
		d.packed = bytes.toByteArray();
		return d;
	}

	/** Restores a snapshot at (nx,ny); a null img uses the snapshot's copy. */
	void setImageData(ImageGraphicOverlayData d, BufferedImage img, int nx, int ny) {
		BufferedImage saved;
		byte[] m;
		try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(d.packed)))) {
			saved = HFastEncDec.decode(in);
			in.readFully(m = new byte[saved.getWidth() * saved.getHeight()]);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		opacity = d.opacity;
		detached = d.detached;
		selectionMode = d.selectionMode;
		init(img != null ? copy(img) : saved, m, d.origX, d.origY);
		x = nx;
		y = ny;
	}

	// ----- GraphOvrl -----

	/** Paints at its position and opacity into g (canvas coordinates, unscaled). */
	@Override
	public void paintOn(BufferedImage img, Graphics2D g) {
		paintAt(img, g, 0, 0);
	}

	@Override
	public void paintAt(BufferedImage img, Graphics2D g, int dx, int dy) {
		if (g == null || opacity <= 0) return;
		Composite c = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		g.drawImage(image, x - dx, y - dy, null);
		g.setComposite(c);
	}

	@Override
	public void drawOver(Graphics2D g, BufferedImage under) {
		paintAt(under, g, 0, 0);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	// g: image pixel (0,0) at its origin, unscaled (scaled here); clipRect in g's space or null; imgView/canvRect unused.
	@Override
	public void layoutIn(Graphics2D g, float scale, Rectangle imgView, Rectangle canvRect, Rectangle clipRect) {
		if (scale <= 0) return;
		Graphics2D g2 = (Graphics2D) g.create();
		if (clipRect != null) g2.clip(clipRect);
		if (opacity > 0) {
			Graphics2D gi = (Graphics2D) g2.create();
			gi.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scale < 1
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			gi.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			gi.scale(scale, scale);
			gi.drawImage(image, x, y, null);
			gi.dispose();
		}
		if (selectionMode) {
			if (scaledOutline == null || outlineScale != scale) {
				scaledOutline = AffineTransform.getScaleInstance(scale, scale).createTransformedShape(localOutline());
				outlineScale = scale;
			}
			lastStep = System.currentTimeMillis() / STEP_MS;
			int phase = (int) (lastStep % 8);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.translate(x * (double) scale, y * (double) scale);
			g2.setColor(Color.black);
			g2.setStroke(DASHES[phase]);
			g2.draw(scaledOutline);
			g2.setColor(Color.white);
			g2.setStroke(DASHES[(phase + 4) % 8]);
			g2.draw(scaledOutline);
		}
		g2.dispose();
	}

	/** The outline marches one step every STEP_MS while shown. */
	@Override
	public boolean needsUpdate() {
		return selectionMode && System.currentTimeMillis() / STEP_MS != lastStep;
	}

	@Override
	public boolean isAnimating() {
		return selectionMode;
	}

	/**
	 * Undo snapshot. x,y: position; offsetX/Y: where the undo image of the selection sits relative
	 * to x,y (0: the whole image is kept); origX/Y: where the pixels were taken from.
	 */
	static final class ImageGraphicOverlayData {
		int x, y, offsetX, offsetY, origX, origY;
		float opacity;
		boolean detached, selectionMode;
		/** Deflated HFastEncDec image followed by the mask bytes. */
		private byte[] packed;
	}
}
