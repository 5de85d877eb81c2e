/*
 * Keeps an editable line as a list of int arrays and mirrors it in a GeneralPath. A 2-element
 * entry is a straight corner; a 6-element entry ends a cubic segment and carries its two control
 * points. Each add, remove, move or nudge updates the list, then rebuilds or extends the path.
 * When enabled, two marker lists are kept in step: one start marker per point and one end marker
 * per control point, both in point order, with marker indices derived by counting two controls for
 * each point after the first. paintAt strokes the path, layoutIn draws the markers and handle
 * lines, and releaseResources frees the scratch mask that painting creates on demand.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements behavior needed when a line is being incrementally drawn
 * on the screen. The coordinates are added individually and this class
 * handles rebuilding the displayed line.
 */
final class LnIncStrkGraphOvrl extends GraphicOverlayWithLineStroke {
	
	/** Each point is stored as int[2] for corners (x, y) or int[6] for
	 *  curve points (x, y, rb-x, rb-y, lf-x, lf-y)
	 */
	private List points = new LinkedList();
	/**
	 * Grows by one per added point and shrinks on removeLastPoint. removePoint and the move
	 * methods leave it unchanged.
	 */
	private int editCount;
	
	/**
	 * Optional decorations at the two ends of the path; null means the plain stroke caps are used.
	 */
	private LnDec$LnEndShape startShape, endShape;
	/**
	 * Even-odd path in image coordinates, rebuilt from points after most edits. paintAt shifts it
	 * in place and then shifts it back.
	 */
	private GeneralPath path;
	/**
	 * Mask image created on the first masked paint, sized to that target image, and reused until
	 * releaseResources.
	 */
	private BufferedImage scratchImage;
	private Graphics2D scratchGraphics;
	
	/**
	 * Holds one marker per entry in points while non-null; null turns start markers off.
	 */
	private List startMarkers;
	private double startMarkerSize = 6;
	private byte startMarkerStyle;
	/**
	 * Holds one marker per control point (two for each curve entry), in list order; non-null only
	 * after setEndMarkers enables it.
	 */
	private List endMarkers;
	private double endMarkerSize = 6;
	private byte endMarkerStyle;
	
	LnIncStrkGraphOvrl(ImCanv canvas) {
		super(canvas);
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 20);
	}
	
	/**
	 * Appends a corner. The path is extended directly rather than rebuilt, because no earlier
	 * control point changes. No end marker is added, since a corner has no controls.
	 */
	final void addPoint(int x, int y) {
		if (points.isEmpty()) {
			path.moveTo(x, y);
		} else path.lineTo(x, y);
		points.add(new int[] { x, y });
		
		if (startMarkers != null) addStartMarker(x, y);
		
		editCount++;
	}
	
	/**
	 * Appends a curve point. Its controls normally sit one third of the chord from each end. With
	 * check4Tangents and at least two earlier points, the first control instead follows the
	 * tangent at the previous corner, and that corner's second control is rewritten to match.
	 */
	final void addCurvePoint(int x, int y, boolean check4Tangents) {
		
		int size = points.size();
		// With no points yet, the curve point becomes the plain start corner, since there is no
		// segment to curve.
		if (size == 0) {
			addPoint(x, y);
			return;
		}
		
		final int[] prev = getPoint(size - 1);
		
		// Figure the initial curve control points as 1/3 the distance in the
		// X and Y directions between the last and current point
		final int xDist = (prev[0] - x) / 3;
		final int yDist = (prev[1] - y) / 3;
		int x2, y2, x3, y3;
		
		boolean setPrevCurvePoint = false;
		// size != 1 guarantees a second-to-last point, which the incoming angle is measured from.
		if (check4Tangents && size != 1) {
			final int[] prev2 = getPoint(size - 2);
			
			// Use the initial control point distance as the control point
			// length
			double controlPointLen = Math.sqrt(xDist * xDist + yDist * yDist);
			
			// Get the angles between the points
			double angle1 = Geo.angleOf(
				prev2[0], prev2[1], prev[0], prev[1]);
			double angle2 = Geo.angleOf(
				prev[0], prev[1], x, y);
			// And ensure that the control points are on opposite sides of
			// the corner
			final double tangentAngle = Geo.tangentAngle(angle1, angle2);
			
			Point2D.Double cp = new Point2D.Double(prev[0], prev[1]);
			Point2D d = Geo.pointAt(cp, controlPointLen,
				tangentAngle);
			x2 = (int) Math.round(d.getX());
			y2 = (int) Math.round(d.getY());
			
			// Reversing angle2 points the new point's control back toward prev. Subtracting 360
			// keeps the angle no greater than 180.
			double ctrlPointAngle = angle2 + 180;
			if (ctrlPointAngle > 180) ctrlPointAngle -= 360;
			
			d = Geo.pointAt(new Point2D.Double(x, y),
				controlPointLen, ctrlPointAngle);
			x3 = (int) Math.round(d.getX());
			y3 = (int) Math.round(d.getY());
			
			// Prev's rewritten incoming control keeps one third of the prev2-to-prev chord as its
			// length. It lies opposite the new outgoing control, so prev becomes a smooth joint.
			final int prevXDist = (prev2[0] - prev[0]) / 3;
			final int prevYDist = (prev2[1] - prev[1]) / 3;
			controlPointLen = Math.sqrt(
					prevXDist * prevXDist + prevYDist * prevYDist);
			
			ctrlPointAngle = tangentAngle + 180;
			if (ctrlPointAngle > 180) ctrlPointAngle -= 360;
			
			d = Geo.pointAt(cp, controlPointLen, ctrlPointAngle);
			prev[4] = (int) Math.round(d.getX());
			prev[5] = (int) Math.round(d.getY());
			setPrevCurvePoint = true;
		} else {
			// Example: prev (0,0) and new (30,60) give xDist -10 and yDist -20, so the controls
			// are (10,20) and (20,40), evenly spaced along the chord. Integer division truncates
			// toward zero.
			x2 = prev[0] - xDist;
			y2 = prev[1] - yDist;
			x3 = x + xDist;
			y3 = y + yDist;
		}
		
		points.add(new int[] { x, y, x2, y2, x3, y3 });
		// A full rebuild is needed because prev's control point may have just changed.
		rebuildPath();
		
		if (startMarkers != null) addStartMarker(x, y);
		if (endMarkers != null) {
			// Markers are added in the same order as the controls: first the one near prev, then
			// the one near the new point.
			addEndMarker(x2, y2);
			addEndMarker(x3, y3);
			// With two markers per point after the first, prev (index size-1) owns markers
			// 2(size-1)-2 and 2(size-1)-1. The second of these is its rewritten control; for size
			// 2 that is marker 1.
			if (setPrevCurvePoint)
				((GhostPointMarkerGraphOvrl) endMarkers.get(((size - 1) * 2) - 1)).
					setPoint(new Point2D.Double(prev[4], prev[5]));
		}
		
		editCount++;
	}
	
	final void removeLastPoint() {
		if (!points.isEmpty()) {
			final int size = points.size();
			final int[] coord = (int[]) points.get(size - 1);
			// A trailing curve entry owns markers 2size-4 and 2size-3. The higher one is removed
			// first so the lower index still finds its marker; for example, size 3 removes marker
			// 3 and then marker 2.
			if (coord.length == 6 && endMarkers != null) {
				endMarkers.remove((size * 2) - 3);
				endMarkers.remove((size * 2) - 4);
			}
			
			points.remove(points.size() - 1);
			
			if (startMarkers != null && !startMarkers.isEmpty())
				startMarkers.remove(startMarkers.size() - 1);
			rebuildPath();
			editCount--;
		}
	}
	
	/**
	 * Deletes one point and joins its neighbours. The following segment inherits the removed
	 * point's first control, so the merged curve still leaves the earlier corner the same way.
	 */
	final void removePoint(int corner) {
		final int size = points.size();
		if (size > corner) {
			final int[] coord = (int[]) points.get(corner);
			
			if (corner + 1 < size) {
				final int[] nextCoord = (int[]) points.get(corner + 1);
				// The next point's own first control (marker 2*corner) is dropped, and the removed
				// point's first control takes its place.
				if (nextCoord.length == 6) {
					if (endMarkers != null) endMarkers.remove(corner * 2);
					if (corner > 0) {
						nextCoord[2] = coord[2];
						nextCoord[3] = coord[3];
					} else {
						if (endMarkers != null) endMarkers.remove(0);
						points.set(corner + 1, new int[] { nextCoord[0],
								nextCoord[1] });
					}
				}
			}
			// The removed point's second control is marker 2*corner-1. Its first control's marker
			// stays only when a following point inherited that control, so for the last point that
			// marker is removed as well.
			if (coord.length == 6) {
				if (endMarkers != null)
					endMarkers.remove((corner * 2) - 1);
				if (corner == size - 1 && endMarkers != null)
					endMarkers.remove((corner * 2) - 2);
			}
			
			if (startMarkers != null && !startMarkers.isEmpty())
				startMarkers.remove(corner);
			
			points.remove(corner);
			rebuildPath();
		}
	}
	
	/**
	 * Moves a corner and shifts its attached controls (its own second control and the next point's
	 * first) by the same offset, so the curve around the corner moves with it. changes maps each
	 * touched marker index to its new position for the update after the rebuild.
	 */
	final void movePoint(int corner, int newX, int newY) {
		if (points.size() > corner) {
			final int[] coord = (int[]) points.get(corner);
			
			if (newX != coord[0] || newY != coord[1]) {
				final int xDiff = newX - coord[0];
				final int yDiff = newY - coord[1];
				
				coord[0] = newX;
				coord[1] = newY;
				
				// Adjust neighboring control points
				int[] nextCoord;
				Map changes = new HashMap();
				if (coord.length == 6) {
					coord[4] += xDiff;
					coord[5] += yDiff;
					changes.put((corner * 2) - 1, new int[] { coord[4], coord[5] });
				}
				if (corner + 1 < points.size() &&
						(nextCoord = (int[]) points.get(corner + 1)).length == 6) {
					nextCoord[2] += xDiff;
					nextCoord[3] += yDiff;
					// The next point's first control is marker 2*corner; the point's own second
					// control, recorded above, is 2*corner-1.
					changes.put(corner * 2, new int[] { nextCoord[2], nextCoord[3] });
				}
				
				// Rebuild the path and update the markers
				rebuildPath();
				
				// The half-pixel offset centres each marker on the pixel its point occupies.
				if (startMarkers != null && points.size() > corner) {
					((GhostPointMarkerGraphOvrl) startMarkers.get(corner)).
						setPoint(new Point2D.Double(newX + .5, newY + .5));
				}
				
				if (endMarkers != null) {
					int cPointNum;
					int[] cPoint;
					for (Integer k : (Set<Integer>) changes.keySet()) {
						cPoint = (int[]) changes.get(cPointNum = k);
						((GhostPointMarkerGraphOvrl) endMarkers.
								get(cPointNum)).setPoint(new Point2D.Double(
								cPoint[0] + .5, cPoint[1] + .5));
					}
				}
			}
		}
	}
	
	/**
	 * Moves one control point, numbered across all curves in the order locatePoint counts them.
	 * With connect, the partner control across the same corner is turned to stay collinear with
	 * the moved one through that corner, keeping its own length, so the joint stays smooth.
	 */
	final void moveControlPoint(int controlPointNum, int newX, int newY,
			boolean connect) {
		
		final int[] relOffset = new int[1];
		final int[] corner = new int[1];
		final int[] coord = locatePoint(controlPointNum, relOffset, corner);
		
		if (coord != null) {
			final int offset = relOffset[0];
			
			if (newX != coord[offset] || newY != coord[offset + 1]) {
				final int c = corner[0];
				
				coord[offset] = newX;
				coord[offset + 1] = newY;
				
				final Integer connectedPoint;
				int[] newControl = null;
				int cornerNum;
				// Offset 2 is the first control of point c and hangs off corner c-1, whose second
				// control is the partner; this needs c > 1 because point 0 has no controls. Offset
				// 4 hangs off corner c and pairs with the first control of point c+1, which must
				// exist.
				if (connect && ((offset == 2 && c > 1) ||
						(offset == 4 && c < points.size() - 1))) {
					connectedPoint = new Integer(controlPointNum +
						   (offset == 2 ? -1 : 1));
					
					cornerNum = offset == 2 ? c - 1 : c + 1;
					final int[] connectingCorner = (int[]) points.get(
						offset == 2 ? c - 1 : c);
					
					// The direction from the moved control to the corner is continued past the
					// corner to place the partner.
					final double angle = Geo.angleOf(
						newX, newY, connectingCorner[0], connectingCorner[1]);
					final int[] otherControl = (int[]) points.get(cornerNum);
					
					// The partner's current distance from the corner becomes its length after the
					// turn.
					final int xLen = connectingCorner[0] -
							otherControl[offset == 2 ? 4 : 2];
					final int yLen = connectingCorner[1] -
							otherControl[offset == 2 ? 5 : 3];
					double controlPointLen = Math.sqrt(
						Math.pow(xLen, 2) + Math.pow(yLen, 2));
					
					final Point2D d = Geo.pointAt(
						new Point2D.Double(connectingCorner[0],
							connectingCorner[1]),
						controlPointLen, angle);
					
					newControl = new int[] { (int) Math.round(d.getX()),
							(int) Math.round(d.getY()) };
					otherControl[offset == 2 ? 4 : 2] = newControl[0];
					otherControl[offset == 2 ? 5 : 3] = newControl[1];
				} else connectedPoint = null;
				
				rebuildPath();
				// Marker updates are skipped for control numbers past the end of the marker list.
				if (endMarkers != null && controlPointNum < endMarkers.size()) {
					((GhostPointMarkerGraphOvrl) endMarkers.
						get(controlPointNum)).setPoint(new Point2D.Double(
							newX + .5, newY + .5));
					if (connectedPoint != null) {
						((GhostPointMarkerGraphOvrl) endMarkers.
							get(connectedPoint)).setPoint(new Point2D.Double(
								newControl[0] + .5, newControl[1] + .5));
					}
				}
			}
		}
	}
	
	/**
	 * Moves relative to the current position. A zero offset or an out-of-range corner does
	 * nothing.
	 */
	final void nudgePoint(int corner, int xDist, int yDist) {
		if ((xDist != 0 || yDist != 0) && points.size() > corner) {
			final int[] coord = (int[]) points.get(corner);
			movePoint(corner, coord[0] + xDist, coord[1] + yDist);
		}
	}
	
	final void nudgeControlPoint(int controlPointNum, int xDist, int yDist,
			boolean connect) {
		
		final int[] coord;
		
		// Both a zero offset and an unknown control number end the call without changes.
		if ((xDist != 0 || yDist != 0) &&
			(coord = getControlPoint(controlPointNum)) != null) {
			
			moveControlPoint(controlPointNum, coord[0] + xDist, coord[1] + yDist,
				connect);
		}
	}
	
	/**
	 * Recreates the whole path from points: the first entry is a moveTo, corners become lineTo,
	 * and curve entries become curveTo with [2..3] and [4..5] as controls and [0..1] as the end
	 * point.
	 */
	private void rebuildPath() {
		path.reset();
		if (!points.isEmpty()) {
			final Iterator iter = points.iterator();
			final int[] firstPoint = (int[]) iter.next();
			path.moveTo(firstPoint[0], firstPoint[1]);
			while (iter.hasNext()) {
				final int[] nextPoint = (int[]) iter.next();
				if (nextPoint.length == 6) {
					path.curveTo(nextPoint[2], nextPoint[3], nextPoint[4], nextPoint[5],
							nextPoint[0], nextPoint[1]);
				} else {
					path.lineTo(nextPoint[0], nextPoint[1]);
				}
			}
		}
	}
	
	/**
	 * Start markers and end markers get different colour sets, so corners and handles can be told
	 * apart.
	 */
	private void addStartMarker(int x, int y) {
		GhostPointMarkerGraphOvrl marker = new GhostPointMarkerGraphOvrl(canvas, startMarkerStyle,
			new Color[] { Color.red, Color.white, Color.black },
			startMarkerSize);
		marker.setPoint(new Point2D.Double(x + .5, y + .5));
		startMarkers.add(marker);
	}
	
	private void addEndMarker(int x, int y) {
		GhostPointMarkerGraphOvrl marker = new GhostPointMarkerGraphOvrl(canvas, endMarkerStyle,
			new Color[] { Color.green.darker(), Color.white, Color.black },
			endMarkerSize);
		marker.setPoint(new Point2D.Double(x + .5, y + .5));
		endMarkers.add(marker);
	}
	
	final int[] getLastPoint() {
		if (!points.isEmpty()) return (int[]) points.get(points.size() - 1);
		return null;
	}
	
	final int[] getPoint(int num) {
		if (points.size() > num) return (int[]) points.get(num);
		return null;
	}
	
	final int getPointCount() {
		return points.size();
	}
	
	final int getEditCount() {
		return editCount;
	}
	
	/**
	 * After a reset, a non-empty line counts as one edit, so a started line is never reported as
	 * having none.
	 */
	final void resetEditCount() {
		editCount = 0;
		if (!points.isEmpty()) editCount++;
	}
	
	/**
	 * Returns a copy of the coordinates, so writing to it does not move the point.
	 */
	final int[] getControlPoint(int controlPointNum) {
		final int[] relOffset = new int[1];
		final int[] coord = locatePoint(controlPointNum, relOffset, null);
		if (coord != null) {
			return new int[] { coord[relOffset[0]], coord[relOffset[0] + 1] };
		}
		return null;
	}
	
	/**
	 * Walks the points, counting controls from -1, so a curve entry's controls are numbers point+1
	 * and point+2. Returns the live array, sets relOffset to the array index of x (2 or 4) and
	 * corner to the point index, and returns null past the last control. Example: for corner,
	 * curve, curve, numbers 0 and 1 are in point 1 at offsets 2 and 4, and number 2 is in point 2
	 * at offset 2.
	 */
	private int[] locatePoint(int controlPointNum, int[] relOffset, int[] corner) {
		int point = -1, pointNum = 0;
		int[] coord;
		int controlPoints;
		for (Iterator iter = points.iterator(); iter.hasNext(); pointNum++) {
			coord = (int[]) iter.next();
			controlPoints = (coord.length - 2) / 2;
			if (point + controlPoints >= controlPointNum) {
				relOffset[0] = 2 * (controlPointNum - point);
				if (corner != null) corner[0] = pointNum;
				return coord;
			}
			point += controlPoints;
		}
		return null;
	}
	
	final void setStartShape(LnDec$LnEndShape startShape) {
		this.startShape = startShape;
	}
	
	final void setEndShape(LnDec$LnEndShape endShape) {
		this.endShape = endShape;
	}
	
	/**
	 * True once a second point exists, or for a single point drawn with a round cap wider than 1.
	 */
	final boolean needsSpecialCap() {
		return points.size() > 1 || (getLineStroke().getLineWidth() > 1 &&
				getLineStroke().getEndCap() == BasicStroke.CAP_ROUND);
	}
	
	/**
	 * Strokes the path into bsIm, offset by left and top. A plain colour with no end shapes is
	 * drawn straight onto bsG2. Other cases may first draw into a black mask that is then painted
	 * with the canvas paint, so the line and its shapes are coloured together.
	 */
	@Override
	public final void paintAt(BufferedImage bsIm, Graphics2D bsG2,
			int left, int top) {
		
		Paint lnPnt = canvas.getSelectedPaint();
		Color lnClr = lnPnt instanceof Color ?
				(Color) lnPnt : null;
		
		Shape startShp = null;
		Shape endShp = null;
		boolean drawAsMask = false;
		
		BasicStroke bsSt = getLineStroke();
		
		// The shared path is translated in place here and translated back at the end. The two
		// steps must stay paired, or later paints and bounds are shifted.
		if (left != 0 || top != 0)
			path.transform(AffineTransform.getTranslateInstance(-left, -top));
		GeneralPath usePath = path;
		if (lnClr == null || (startShape != null || endShape != null)) {
			boolean hasNonJavaShapes, hasArrows;
			hasNonJavaShapes =
				(startShape != null && startShape.isClosedShape())
				|| (endShape != null && endShape.isClosedShape());
			
			hasArrows = (startShape != null && startShape.isClosedShape()
						  && !startShape.isFilled())
				|| (endShape != null && endShape.isClosedShape()
					 && !endShape.isFilled());
			
			// Solid means no closed end shapes and no dash pattern. In that case the shapes can be
			// merged into the path and drawn with one stroke.
			final boolean solidStroke = !hasNonJavaShapes
				&& bsSt.getDashArray() == null;
			
			// A mask is used for non-Color paints, for unfilled closed shapes whose inside must be
			// cleared, and for translucent colours when parts are drawn separately, because
			// overlapping translucent parts would blend twice.
			if (lnClr == null || hasArrows || (!solidStroke &&
					lnClr.getAlpha() > 0 && lnClr.getAlpha() < 255)) {
				
				if (scratchImage == null) {
					scratchImage = ImUtils.createArgbImage(
						bsIm.getWidth(), bsIm.getHeight());
					scratchGraphics = scratchImage.createGraphics();
					canvas.setupGraphics(scratchGraphics);
				}
				drawAsMask = true;
			}
			
			// The path is copied so the appended shapes never end up in the stored path.
			if (solidStroke) usePath = (GeneralPath) Geo.copyShape(path);
			
			if (endShape != null) {
				if (solidStroke) {
					endShape.appendToEnd(usePath, bsSt.getLineWidth());
				} else {
					endShp = endShape.createEndShape(usePath, bsSt.getLineWidth());
				}
			}
			if (startShape != null) {
				if (solidStroke) {
					startShape.appendToStart(usePath, bsSt.getLineWidth());
				} else {
					startShp = startShape.createStartShape(usePath, bsSt.getLineWidth());
				}
			}
		}
		
		final RenderingHints hints = bsG2.getRenderingHints();
		bsG2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
			RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		final Composite comp = bsG2.getComposite();
		if (!drawAsMask) {
			// SrcAtop colours only pixels where bsIm already has alpha.
			bsG2.setComposite(AlphaComposite.SrcAtop);
			bsG2.setPaint(lnPnt);
			bsG2.setStroke(bsSt);
			bsG2.draw(usePath);
			bsG2.setStroke(getShapeStroke());
			
			if (startShp != null) {
				bsG2.draw(startShp);
				if (startShape.isFilled()) bsG2.fill(startShp);
			}
			if (endShp != null) {
				bsG2.draw(endShp);
				if (endShape.isFilled()) bsG2.fill(endShp);
			}
		} else {
			final Composite oldComposite = scratchGraphics.getComposite();
			// Clear wipes the previous mask. Black serves only as coverage.
			scratchGraphics.setComposite(AlphaComposite.Clear);
			scratchGraphics.fillRect(0, 0, scratchImage.getWidth(),
				scratchImage.getHeight());
			scratchGraphics.setComposite(oldComposite);
			scratchGraphics.setColor(Color.black);
			
			scratchGraphics.setStroke(bsSt);
			scratchGraphics.draw(usePath);
			scratchGraphics.setStroke(getShapeStroke());
			
			if (startShp != null) {
				if (startShape.isFilled()) {
					scratchGraphics.fill(startShp);
				} else if (startShape.isClosedShape()) {
					// Clearing the inside of an unfilled closed shape removes the line beneath it
					// before its outline is drawn.
					scratchGraphics.setComposite(AlphaComposite.Clear);
					scratchGraphics.fill(startShp);
					scratchGraphics.setComposite(oldComposite);
				}
				scratchGraphics.draw(startShp);
			}
			
			if (endShp != null) {
				if (endShape.isFilled())
					scratchGraphics.fill(endShp);
				else if (endShape.isClosedShape()) {
					scratchGraphics.setComposite(AlphaComposite.Clear);
					scratchGraphics.fill(endShp);
					scratchGraphics.setComposite(oldComposite);
				}
				scratchGraphics.draw(endShp);
			}
			
			// The mask and the paint are handed to ImUtils.paintMasked, which draws onto bsG2.
			ImUtils.paintMasked(scratchImage, scratchGraphics, bsG2,
				lnPnt, true);
		}
		
		if (left != 0 || top != 0) path.transform(AffineTransform.getTranslateInstance(left, top));
		
		// Composite and hints are restored, while the stroke is left as the line stroke.
		bsG2.setComposite(comp);
		bsG2.setStroke(bsSt);
		bsG2.setRenderingHints(hints);
	}
	
	/**
	 * Paints the markers over the view. End markers and handle lines are drawn only while start
	 * markers exist, because each handle line ends at a start marker.
	 */
	@Override
	public final void layoutIn(Graphics2D g, float scale, Rectangle visible,
			Rectangle actual, Rectangle clip) {

		List markers = startMarkers;
		if (markers != null) {
			for (Iterator iter = markers.iterator(); iter.hasNext(); ) {
				((GhostPointMarkerGraphOvrl) iter.next()).paintOn(null, g);
			}
			markers = endMarkers;
			if (markers != null) {
				for (Iterator iter = markers.iterator(); iter.hasNext(); ) {
					((GhostPointMarkerGraphOvrl) iter.next()).paintOn(null, g);
				}
				
				final Color pCl = g.getColor();
				final Object pAA =
						g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.gray);
				
				int i = 0;
				final int[] relOffset = new int[1];
				final int[] corner = new int[1];
				double x1, y1, x2, y2;
				GhostPointMarkerGraphOvrl point, startPoint;
				for (Iterator iter = markers.iterator(); iter.hasNext(); ) {
					point = (GhostPointMarkerGraphOvrl) iter.next();
					if (point.isVisible()) {
						// relOffset 2 marks a first control, which hangs off the previous corner.
						// Otherwise the handle belongs to the corner that holds it.
						locatePoint(i, relOffset, corner);
						startPoint = (GhostPointMarkerGraphOvrl)
							startMarkers.get(relOffset[0] == 2 ? corner[0] - 1 : corner[0]);
						x1 = point.getPoint().getX();
						y1 = point.getPoint().getY();
						x2 = startPoint.getPoint().getX();
						y2 = startPoint.getPoint().getY();
						// Marker points are in image coordinates, so handle lines are scaled to
						// view coordinates here.
						if (scale != 1) {
							x1 *= scale;
							y1 *= scale;
							x2 *= scale;
							y2 *= scale;
						}
						g.draw(new Line2D.Double(x1, y1, x2, y2));
					}
					i++;
				}

				g.setColor(pCl);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, pAA);
			}
		}
	}

	/**
	 * Returns the bounds of the stroked line plus its end shapes, with 2 extra pixels of stroke
	 * width as a margin. Returns null before any point is added.
	 */
	@Override
	final Shape getStrokedBounds() {
		GeneralPath usePath = path;
		if (usePath.getCurrentPoint() == null) return null;
		final BasicStroke sStrk = getLineStroke(),
			bStrk = new BasicStroke(sStrk.getLineWidth() + 2, sStrk.getEndCap(),
			sStrk.getLineJoin(), 10, null, 0);
		if (endShape != null || startShape != null) {
			usePath = (GeneralPath) Geo.copyShape(usePath);
			if (endShape != null) endShape.appendToEnd(usePath, bStrk.getLineWidth());
			if (startShape != null) startShape.appendToStart(usePath, bStrk.getLineWidth());
		}
		return bStrk.createStrokedShape(usePath).getBounds();
	}

	/**
	 * Size and style are stored even when turning markers off. If markers already exist, only
	 * markers added later use the new values.
	 */
	final void setStartMarkers(boolean startMarkers, double size, byte markerStyle) {
		this.startMarkerSize = size;
		this.startMarkerStyle = markerStyle;
		if (startMarkers) {
			if (this.startMarkers == null) {
				this.startMarkers = new ArrayList();
				if (points != null) {
					for (Iterator iter = points.iterator(); iter.hasNext(); ) {
						final int[] coord = (int[]) iter.next();
						addStartMarker(coord[0], coord[1]);
					}
				}
			}
		} else {
			this.startMarkers = null;
		}
	}

	final Integer findStartMarker(double x, double y) {
		List markers = startMarkers;
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				if (((GhostPointMarkerGraphOvrl) markers.get(i)).
						containsPoint(x, y)) return new Integer(i);
			}
		}
		return null;
	}

	final void setStartMarkerState(int i, byte markerStyle, boolean crosshair) {
		List markers;
		int s;
		// s is both the point count and the start marker count.
		if ((markers = startMarkers) != null && (s = markers.size()) > i) {
			GhostPointMarkerGraphOvrl marker = (GhostPointMarkerGraphOvrl) markers.get(i);
			marker.setMarkerShape(markerStyle);
			marker.setCrosshair(crosshair);
			markers = endMarkers;
			if (markers != null) {
				for (Iterator iter = markers.iterator(); iter.hasNext(); ) {
					((GhostPointMarkerGraphOvrl) iter.next()).setVisible(false);
				}
				// Shows only the handles attached to corners i-1 to i+1. For each such k, marker
				// 2k-1 is point k's second control and marker 2k is point k+1's first control, and
				// both hang off corner k.
				for (int k = i - 1; k <= i + 1; k++) {
					if (k >= 0 && k < s) {
						if (k > 0) ((GhostPointMarkerGraphOvrl)
							markers.get((k * 2) - 1)).setVisible(true);
						if (k + 1 < s) ((GhostPointMarkerGraphOvrl)
							markers.get(k * 2)).setVisible(true);
					}
				}
			}
		}
	}
	
	final void setEndMarkerState(int i, byte markerStyle, boolean crosshair) {
		List markers = endMarkers;
		if (markers != null && markers.size() > i) {
			GhostPointMarkerGraphOvrl marker = (GhostPointMarkerGraphOvrl) markers.get(i);
			marker.setMarkerShape(markerStyle);
			marker.setCrosshair(crosshair);
		}
	}

	/**
	 * Builds one marker per control pair of each curve entry, in list order, matching the
	 * numbering used by locatePoint.
	 */
	final void setEndMarkers(boolean endMarkers, double size, byte markerStyle) {
		this.endMarkerSize = size;
		this.endMarkerStyle = markerStyle;
		if (endMarkers) {
			if (this.endMarkers == null) {
				this.endMarkers = new ArrayList();
				if (points != null) {
					for (Iterator iter = points.iterator(); iter.hasNext(); ) {
						final int[] coord = (int[]) iter.next();
						if (coord.length > 2) {
							for (int j = 2; j < coord.length; j += 2) {
								addEndMarker(coord[j], coord[j + 1]);
							}
						}
					}
				}
			}
		} else {
			this.endMarkers = null;
		}
	}

	final Integer findEndMarker(double x, double y) {
		List markers = endMarkers;
		if (markers != null) {
			for (int j = 0; j < markers.size(); j++) {
				if (((GhostPointMarkerGraphOvrl) markers.get(j)).
						containsPoint(x, y)) return new Integer(j);
			}
		}
		return null;
	}

	@Override
	public final boolean isResizable() {
		return startMarkers != null;
	}
	
	/**
	 * The scratch image is created again on the next masked paint.
	 */
	final void releaseResources() {
		if (scratchGraphics != null) {
			scratchGraphics.dispose();
			scratchGraphics = null;
		}
		scratchImage = null;
	}
	
	@Override
	protected final void finalize() throws Throwable {
		try {
			releaseResources();
		} finally {
			super.finalize();
		}
	}	
}
