package djbo.hlpt;

import java.awt.Point;

/**
 * Keeps a pencil stroke on the horizontal or vertical line through an anchor while Ctrl is held.
 * The axis is chosen by the first move away from the anchor and kept until reset.
 */
final class CtrlKeyDownCoordHelper {

  private boolean anchored;
  private int anchorX, anchorY;
  /** 0 = no axis yet, 1 = horizontal, 2 = vertical. */
  private byte axis;

  final void reset() {
    anchored = false;
    axis = 0;
  }

  final void setAnchor(int x, int y) {
    anchored = true;
    anchorX = x;
    anchorY = y;
    axis = 0;
  }

  /**
   * Snaps p in place onto the locked line when ctrlDown. Returns the axis used, or 0 when p was
   * left as it is.
   */
  final byte constrain(boolean ctrlDown, Point p) {
    if (!ctrlDown || !anchored) {
      return 0;
    }
    if (axis == 0) {
      if (p.x == anchorX && p.y == anchorY) {
        return 0;
      }
      axis = (byte) (Math.abs(p.x - anchorX) >= Math.abs(p.y - anchorY) ? 1 : 2);
    }
    if (axis == 1) {
      p.y = anchorY;
    } else {
      p.x = anchorX;
    }
    return axis;
  }

  /**
   * Called on the first pixel painted after constrain; a snapped point moves the anchor along the
   * line, so the next step is measured from where the stroke really is.
   */
  final void restore(byte code, int x, int y) {
    if (code != 0) {
      anchorX = x;
      anchorY = y;
    }
  }
}
