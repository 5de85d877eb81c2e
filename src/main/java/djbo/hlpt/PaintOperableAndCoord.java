/*
 * Pairs a paint target with an x, y point in that target's coordinates.
 */
package djbo.hlpt;

class PaintOperableAndCoord {

	final PntOperable operable;
	final int x, y;
	PaintOperableAndCoord(PntOperable operable, int x, int y) {
		this.operable = operable;
		this.x = x;
		this.y = y;
	}
}
