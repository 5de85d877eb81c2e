/*
 * Base for overlays drawn over an ImCanv. It keeps the canvas and a name, and gives fixed
 * defaults: not draggable, not resizable, never needing an update and never animating. Painting
 * and activity are left to subclasses. setChanged(true) asks the canvas to repaint. The static
 * removeNamed strips overlays with a given name from a list.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

/**
 * An abstract implementation for graphic overlays.
 *
 */
abstract class AbstractGraphOvrl implements GraphOvrl {

	/**
	 * The canvas that setChanged repaints; subclasses can also reach it.
	 */
	protected final ImCanv canvas;

	/**
	 * Null until setName is called. removeNamed never matches an overlay whose name is null.
	 */
	private String name;


	// ----- Ctor -----

	public AbstractGraphOvrl(ImCanv canvas) {
		this.canvas = canvas;
	}


	// ----- Overridden methods from GraphOvrl -----

	@Override
	public abstract void paintOn(BufferedImage bufImg, Graphics2D g2D);

	@Override
	public abstract void paintAt(BufferedImage bufImg, Graphics2D g2D, int dx, int dy);

	@Override
	public abstract boolean isActive();

	@Override
	public boolean isDraggable() {
		return false;
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final void setName(String name) {
		this.name = name;
	}

	// ---------------------------------------------------------------------

	/**
	 * Helper method for removing overlays from a list by name.
	 */
	static void removeNamed(List list, String name) {
		if (list == null) return;
		if (name == null) return;

		// Matches are collected first and removed afterwards with one removeAll, so the list is
		// not changed while it is being iterated.
		List elems = new LinkedList();
		for (GraphOvrl ovrl : (List<GraphOvrl>) list) {
			// Null entries are skipped. The call is made on the non-null argument, so an overlay
			// with a null name is never matched.
			if ((ovrl != null) && name.equals(ovrl.getName())) {
				elems.add(ovrl);
			}
		}
		list.removeAll(elems);
	}


	// ---------------------------------------------------------------------


	@Override
	public abstract void drawOver(Graphics2D g2d, BufferedImage bufImg);

	@Override
	public void layoutIn(Graphics2D g2d, float scale, Rectangle imgView,
			Rectangle canvRect, Rectangle clipRect) {
		// unimplemented
	}

	/**
	 * Because this returns false, an Animator polling this overlay never triggers a repaint on its
	 * account.
	 */
	@Override
	public boolean needsUpdate() {
		return false;
	}

	@Override
	public boolean isAnimating() {
		return false;
	}

	@Override
	public void setChanged(boolean b) {
		// Passing false does nothing; only true causes a repaint.
		if (b) canvas.repaint();
	}

}
