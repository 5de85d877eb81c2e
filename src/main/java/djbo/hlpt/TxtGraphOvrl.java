package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The text being typed with the Text tool, in canvas coordinates: its lines, caret, style,
 * position and rotation. The canvas shows it with its caret; drawOverlay paints it into an
 * operable.
 */
final class TxtGraphOvrl extends AbstractGraphOvrl {

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private Font font;
	private Paint paint = Color.black;
	/** Null until begin and after clear. */
	private String text;
	/** (x,y) is the top-left corner of the first line, the point the text rotates about. */
	private int caret, x, y;
	private byte justify;
	private boolean caretVisible, underline, strike, doubleStrike, outline;
	private float lineSpacing = 1f, outlineRatio;
	/** Degrees clockwise. */
	private double rotation;

	TxtGraphOvrl(ImCanv canvas, Font font) {
		super(canvas);
		this.font = font;
	}

	static boolean isControlChar(char c) {
		return Character.isISOControl(c);
	}

	String getText() {
		return text;
	}

	/** Starts empty text at (x,y) with the caret showing. */
	void begin(int x, int y, Paint paint) {
		this.x = x;
		this.y = y;
		this.paint = paint;
		text = "";
		caret = 0;
		caretVisible = true;
	}

	void clear() {
		text = null;
	}

	void insert(String s) {
		text = text.substring(0, caret) + s + text.substring(caret);
		caret += s.length();
	}

	/** Deletes up to n characters before the caret. */
	void deleteChars(int n) {
		n = Math.min(n, caret);
		text = text.substring(0, caret - n) + text.substring(caret);
		caret -= n;
	}

	int getCaretIndex() {
		return caret;
	}

	void moveCaret(int d) {
		if (text != null) {
			caret = Math.max(0, Math.min(text.length(), caret + d));
			canvas.repaint();
		}
	}

	/** Moves the caret to the start or the end of its line. */
	void moveToLineEdge(boolean start) {
		if (text != null) {
			int end = text.indexOf('\n', caret);
			caret = start ? text.lastIndexOf('\n', caret - 1) + 1 : end < 0 ? text.length() : end;
			canvas.repaint();
		}
	}

	void setCaretVisible(boolean b) {
		caretVisible = b;
	}

	void setFont(Font f) {
		font = f;
	}

	void setPaint(Paint p) {
		paint = p;
	}

	void setUnderline(boolean b) {
		underline = b;
	}

	void setStrike(boolean b) {
		strike = b;
	}

	void setDoubleStrike(boolean b) {
		doubleStrike = b;
	}

	/** 0 left, 1 centre, 2 right. */
	void setJustify(byte j) {
		justify = j;
	}

	int getJustify() {
		return justify;
	}

	void setLineSpacing(float f) {
		lineSpacing = f;
	}

	float getLineSpacing() {
		return lineSpacing;
	}

	/** Hollow letters; the outline's width is ratio of a tenth of the font size (about a letter's stroke). */
	void setOutline(boolean b, float ratio) {
		outline = b;
		outlineRatio = ratio;
	}

	void setRotation(double degrees) {
		rotation = degrees;
	}

	void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/** Over the typed text's box (empty text has none). */
	boolean contains(int px, int py) {
		if (text == null || text.isEmpty()) return false;
		Rectangle2D box = new Rectangle2D.Float();
		layout(box, null);
		return transform().createTransformedShape(box).contains(px + 0.5, py + 0.5);
	}

	/** The pixels the text covers, with its whole line box. */
	Rectangle getBounds() {
		Rectangle2D box = new Rectangle2D.Float();
		Rectangle ink = shape(box, null).getBounds(), r = transform().createTransformedShape(box).getBounds();
		if (!ink.isEmpty()) r.add(ink);
		return r;
	}

	/** Marks the text's pixels, which drawOverlay has just painted, as changed in the operable. */
	void markPainted(PntOperable op) {
		Rectangle r = getBounds();
		r.translate(-op.getOffsetX(), -op.getOffsetY());
		op.getAffectedArea().addRectangle(r);
	}

	/** The text alone on a transparent image the size of getBounds. */
	BufferedImage toImage() {
		Rectangle r = getBounds();
		BufferedImage img = ImUtils.createArgbImage(Math.max(1, r.width), Math.max(1, r.height));
		Graphics2D g = img.createGraphics();
		g.translate(-r.x, -r.y);
		drawOver(g, img);
		g.dispose();
		return img;
	}

	private AffineTransform transform() {
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		t.rotate(Math.toRadians(rotation));
		return t;
	}

	/** The letters and lines to fill, in canvas coordinates. */
	private Shape shape(Rectangle2D box, Line2D caretLine) {
		Shape s = transform().createTransformedShape(layout(box, caretLine));
		return outline ? new BasicStroke(font.getSize2D() * outlineRatio / 10).createStrokedShape(s) : s;
	}

	/**
	 * Lays the lines out from (0,0) before rotation: returns the letters with their underline and
	 * strike lines, and sets box to the lines' box and caretLine to the caret.
	 */
	private Shape layout(Rectangle2D box, Line2D caretLine) {
		LineMetrics lm = font.getLineMetrics("Xg", FRC);
		float asc = lm.getAscent(), desc = lm.getDescent(), step = (asc + desc + lm.getLeading()) * lineSpacing;
		String[] lines = text.split("\n", -1);
		GlyphVector[] gv = new GlyphVector[lines.length];
		float w = 0;
		for (int i = 0; i < lines.length; i++) {
			gv[i] = font.createGlyphVector(FRC, lines[i]);
			w = Math.max(w, (float) gv[i].getLogicalBounds().getWidth());
		}
		GeneralPath p = new GeneralPath(), lineShapes = new GeneralPath();
		float st = lm.getStrikethroughThickness();
		for (int i = 0, start = 0; i < lines.length; start += lines[i++].length() + 1) {
			float lw = (float) gv[i].getLogicalBounds().getWidth(), lx = (w - lw) * justify / 2, base = asc + i * step;
			float so = base + lm.getStrikethroughOffset();
			p.append(gv[i].getOutline(lx, base), false);
			if (underline) lineShapes.append(new Rectangle2D.Float(lx, base + lm.getUnderlineOffset(), lw, lm.getUnderlineThickness()), false);
			if (strike) lineShapes.append(new Rectangle2D.Float(lx, so, lw, st), false);
			if (doubleStrike) {
				lineShapes.append(new Rectangle2D.Float(lx, so - st * 1.5f, lw, st), false);
				lineShapes.append(new Rectangle2D.Float(lx, so + st * 1.5f, lw, st), false);
			}
			if (caretLine != null && caret >= start && caret <= start + lines[i].length()) {
				float cx = lx + (float) gv[i].getGlyphPosition(caret - start).getX();
				caretLine.setLine(cx, base - asc, cx, base + desc);
			}
		}
		if (box != null) box.setRect(0, 0, w, (lines.length - 1) * step + asc + desc);
		// Joined as areas: where a line crosses a letter, their paths could cancel out.
		Area a = new Area(p);
		a.add(new Area(lineShapes));
		return a;
	}

	/** On the canvas view: g has image pixel (0,0) at its origin, unscaled. */
	@Override
	public void paintOn(BufferedImage img, Graphics2D g) {
		if (text == null) return;
		Graphics2D g2 = (Graphics2D) g.create();
		float z = canvas.getZoom();
		canvas.setupGraphics(g2);
		g2.scale(z, z);
		Line2D c = new Line2D.Float();
		g2.setPaint(paint);
		g2.fill(shape(null, c));
		if (caretVisible) {
			g2.setColor(Color.black);
			g2.setXORMode(Color.white);
			g2.setStroke(new BasicStroke(1 / z));
			g2.draw(transform().createTransformedShape(c));
		}
		g2.dispose();
	}

	/** Only onto pixels that are not transparent, so a Selected Area keeps its shape. */
	@Override
	public void paintAt(BufferedImage img, Graphics2D g, int dx, int dy) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(-dx, -dy);
		g2.setComposite(AlphaComposite.SrcAtop);
		drawOver(g2, img);
		g2.dispose();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	/** The text without its caret, in image coordinates. */
	@Override
	public void drawOver(Graphics2D g, BufferedImage under) {
		if (text == null) return;
		canvas.setupGraphics(g);
		g.setPaint(paint);
		g.fill(shape(null, null));
	}
}
