package djbo.hlpt;

import java.awt.Point;

/**
 * Holds the state of a paint operation: the canvas, the current
 * selection and the current point.
 */
final class PaintOpInfo {

	/**
	 * The canvas being painted on. */
	final ImCanv canvas;

	/**
	 * The current selection. */
	final SelAra selection;
	
	/**
	 * The current paint operation point. */
	PixelCoord coord;
	
	PaintOpInfo(ImCanv canvas, SelAra selection) {
		this.canvas = canvas;
		this.selection = selection;
	}

	/**
	 * The selection when one exists, otherwise the canvas.
	 */
	final PntOperable getOperable() {
		return (selection.isSelected() ? selection : canvas);
	}

	/**
	 * coord must be set first. The point is converted to selection-local coordinates when
	 * something is selected.
	 */
	final Point getPoint() {
		Point pt = new Point(coord.x, coord.y);
		if (selection.isSelected()) { selection.toLocalPoint(pt); }
		return pt;
	}

	final Point translatePoint(int mx, int my) {
		Point pt = new Point(mx, my);
		if (selection.isSelected()) { selection.toLocalPoint(pt); }
		return pt;
	}

	final PaintOperableAndCoord getOperableAndCoord() {
		// Unlike getPoint, this uses the selection only if it contains the point; otherwise it
		// uses the canvas in canvas coordinates.
		if (selection.isSelected() &&
				selection.hitsPoint(coord.x, coord.y)) {
			Point pt = new Point(coord.x, coord.y);
			selection.toLocalPoint(pt);
			return new PaintOperableAndCoord(selection, pt.x, pt.y);
		} else {
			return new PaintOperableAndCoord(canvas, coord.x, coord.y);}
	}

	/**
	 * Copies the object with the same canvas and selection, and a
	 * copy of the current point if one is set. */
	final PaintOpInfo copy() {
		PaintOpInfo bak = new PaintOpInfo(
				canvas, selection);
		// The copy gets its own PixelCoord object; canvas and selection are shared.
		if (coord != null) { bak.coord = new PixelCoord(coord); }
		return bak;
	}
}
