package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * An overlay drawn with the user's line stroke (width, ends, joints and dashes). paintAt paints it
 * into an image; on the canvas it is shown through paintOn at the canvas zoom.
 */
abstract class GraphicOverlayWithLineStroke extends AbstractGraphOvrl {

	private BasicStroke lineStroke = new BasicStroke(1);

	GraphicOverlayWithLineStroke(ImCanv canvas) {
		super(canvas);
	}

	final BasicStroke getLineStroke() {
		return lineStroke;
	}

	final void setLineStroke(BasicStroke s) {
		lineStroke = s;
	}

	/** The line stroke without its dashes, for the end decorations. */
	final Stroke getShapeStroke() {
		return new BasicStroke(lineStroke.getLineWidth(), lineStroke.getEndCap(), lineStroke.getLineJoin(), lineStroke.getMiterLimit());
	}

	/** The area the stroked figure covers, in image coordinates; null when there is none. */
	abstract Shape getStrokedBounds();

	/** g has image pixel (0,0) at its origin, unscaled: the figure is drawn at the canvas zoom. */
	@Override
	public void paintOn(BufferedImage img, Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(canvas.getZoom(), canvas.getZoom());
		canvas.setupGraphics(g2);
		paintAt(canvas.getImage(), g2, 0, 0);
		g2.dispose();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void drawOver(Graphics2D g, BufferedImage under) {
		paintAt(under, g, 0, 0);
	}
}
