package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Something drawn over the canvas image: a tool's ghost outline, markers, a floating selection.
 */
interface GraphOvrl extends Animatable {

	/** Paints into g; img is the image g draws on, or null. */
	void paintOn(BufferedImage img, Graphics2D g);

	/** Paints into an image whose origin is at (dx,dy) in canvas coordinates. */
	void paintAt(BufferedImage img, Graphics2D g, int dx, int dy);

	/** False when hidden (skipped when printing). */
	boolean isActive();

	boolean isDraggable();

	boolean isResizable();

	/** Tag used by AbstractGraphOvrl.removeNamed. */
	String getName();

	void setName(String name);

	/** Draws onto g without changing the underlying image. */
	void drawOver(Graphics2D g, BufferedImage under);

	/** View-space drawing at zoom scale. */
	void layoutIn(Graphics2D g, float scale, Rectangle imgView, Rectangle canvRect, Rectangle clipRect);

	void setChanged(boolean changed);

	/** True when there is nothing to paint. */
	default boolean isEmpty() {
		return false;
	}
}
