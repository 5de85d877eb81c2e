package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The cut shapes of the scissors tool (used by the Scissors and the Lasso): the shape chooser
 * with its options, and the building of the dashed ghost shape while it is dragged out. A
 * Freehand shape is drawn in segments, one per drag, until it is closed at its start point or
 * grabbed with [Grab Area] (or Enter); [Back] drops the last segment.
 */
final class ScsTlShpHelper {
	private static final String[] NAMES = {"Rectangle", "Ellipse", "Polygon", "Star", "Freehand"};
	private static final int RECT = 0, ELLIPSE = 1, POLYGON = 2, STAR = 3, FREEHAND = 4;

	private final ImCanv canvas;
	private final ScsTl tool;
	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	private final JComboBox<Integer> shapeCombo = new JComboBox<Integer>(new Integer[] {RECT, ELLIPSE, POLYGON, STAR, FREEHAND});
	private final JSpinner rotationSpinner = new JSpinner(new SpinnerNumberModel(PFileManager.getIntClamped("scissors_rotation", 0, -180, 180), -180, 180, 5));
	private final JSpinner countSpinner = new JSpinner(new SpinnerNumberModel(3, 3, 30, 1));
	private final JLabel rotationLabel = new JLabel("Rotate:"), countLabel = new JLabel();
	private final PolyAngRndCmbo roundingCombo;
	private final JButton backButton = new JButton("Back", UIUtils.loadImageIcon("undo.gif"));
	private final JButton grabButton = new JButton("Grab Area", UIUtils.loadImageIcon("green_tick.gif"));
	/** Polygon sides and star points, kept apart. */
	private final int[] counts = {PFileManager.getIntClamped("scissors_poly_sides", 5, 3, 30), PFileManager.getIntClamped("scissors_star_points", 5, 3, 30)};
	/** Freehand: the vertex count at the end of each finished segment. */
	private final List<Integer> segmentEnds = new ArrayList<Integer>();
	/** Freehand: the last vertex is the moving end of a Ctrl straight line. */
	private boolean straight;
	private boolean dragging;

	ScsTlShpHelper(HP host, ImCanv canvas, ScsTl tool) {
		this.canvas = canvas;
		this.tool = tool;
		final ImageIcon[] icons = new ImageIcon[NAMES.length];
		for (int i = 0; i < FREEHAND; i++) icons[i] = shapeIcon(i);
		icons[FREEHAND] = UIUtils.loadImageIcon("freehand_icon.gif");
		shapeCombo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, NAMES[(Integer) value], index, selected, focus);
				setIcon(icons[(Integer) value]);
				return this;
			}
		});
		shapeCombo.setToolTipText("Cut shape");
		shapeCombo.setSelectedIndex(PFileManager.getIntClamped("scissors_shape", RECT, RECT, FREEHAND));
		UIUtils.useSmallFont(shapeCombo);
		host.bindActions(shapeCombo, null);
		roundingCombo = new PolyAngRndCmbo(host);
		roundingCombo.setSelectedIndex(PFileManager.getIntClamped("scissors_rounding", 0, 0, 100) / 5);
		rotationSpinner.setToolTipText("Rotation of the cut shape in degrees");
		host.attachKeyHandler("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(rotationSpinner));
		host.attachKeyHandler("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(countSpinner));
		backButton.setToolTipText("Undo the last freehand line segment");
		grabButton.setToolTipText("Complete the freehand cut and grab the pixels (Enter)");
		host.bindActions(backButton, null);
		host.bindActions(grabButton, null);
		backButton.addActionListener(e -> back());
		grabButton.addActionListener(e -> onEnterKey());
		countSpinner.addChangeListener(e -> {
			if (shape() == POLYGON || shape() == STAR) counts[shape() - POLYGON] = (Integer) countSpinner.getValue();
		});
		shapeCombo.addActionListener(e -> updateControls());
		panel.add(shapeCombo);
		panel.add(rotationLabel);
		panel.add(rotationSpinner);
		panel.add(countLabel);
		panel.add(countSpinner);
		panel.add(roundingCombo.getPanel());
		panel.add(backButton);
		panel.add(grabButton);
	}

	private int shape() {
		return shapeCombo.getSelectedIndex();
	}

	/** The shape in a unit box, before fitting, rotating and rounding. */
	private Shape unitShape(int s) {
		if (s == ELLIPSE) return new Ellipse2D.Double(0, 0, 1, 1);
		if (s == POLYGON) return Shps.createPolygon(counts[0]);
		if (s == STAR) return Shps.createStar(counts[1]);
		Path2D.Double p = new Path2D.Double();
		p.moveTo(0, 0);
		p.lineTo(1, 0);
		p.lineTo(1, 1);
		p.lineTo(0, 1);
		p.closePath();
		return p;
	}

	private ImageIcon shapeIcon(int s) {
		BufferedImage bi = ImUtils.createArgbImage(18, 18);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.darkGray);
		g.draw(Shps.fitShape(unitShape(s), 2, 2, 16, 16, false, 0.0, 0f));
		g.dispose();
		return new ImageIcon(bi);
	}

	final JComponent getPanel() {
		return panel;
	}

	/** Shown for the Scissors and the Lasso; the options change only while no shape is drawn. */
	final void updateControls() {
		int s = shape();
		boolean idle = tool.state == 0, freehand = s == FREEHAND, drawing = freehand && tool.state == 1 && tool.ghostOverlay != null;
		panel.setVisible(tool.activeSubTool == tool.shapeSubTool || tool.activeSubTool == tool.lassoSubTool);
		shapeCombo.setEnabled(idle);
		rotationLabel.setVisible(!freehand);
		rotationSpinner.setVisible(!freehand);
		rotationSpinner.setEnabled(idle);
		countLabel.setText(s == STAR ? "Points:" : "Sides:");
		countLabel.setVisible(s == POLYGON || s == STAR);
		countSpinner.setVisible(s == POLYGON || s == STAR);
		if (s == POLYGON || s == STAR) countSpinner.setValue(counts[s - POLYGON]);
		countSpinner.setEnabled(idle);
		roundingCombo.setVisible(s == RECT || s == POLYGON || s == STAR);
		roundingCombo.setEnabled(idle);
		backButton.setVisible(freehand);
		grabButton.setVisible(freehand);
		backButton.setEnabled(drawing && !dragging && !segmentEnds.isEmpty());
		grabButton.setEnabled(drawing && !dragging && tool.ghostOverlay.vertexCount() > 2);
	}

	final void savePreferences() {
		PFileManager.putInt("scissors_shape", shape());
		PFileManager.putInt("scissors_rotation", (Integer) rotationSpinner.getValue());
		PFileManager.putInt("scissors_poly_sides", counts[0]);
		PFileManager.putInt("scissors_star_points", counts[1]);
		PFileManager.putInt("scissors_rounding", roundingCombo.getSelectedValue());
	}

	/** Freehand and unrotated rectangles stay inside the image. */
	final boolean clampsToImage() {
		return shape() == FREEHAND || shape() == RECT && (Integer) rotationSpinner.getValue() == 0;
	}

	final boolean isFreehand() {
		return shape() == FREEHAND;
	}

	/**
	 * Freehand adds (x, y) as a vertex, or with Ctrl moves the end of a straight line at a multiple
	 * of 45 degrees from the last vertex. Other shapes fill the box from the anchor pixel to (x, y),
	 * both included; Ctrl keeps width and height equal.
	 */
	final void dragTo(int imgW, int imgH, int x, int y) {
		GhostDashLnShapeGraphOvrl ghost = tool.ghostOverlay;
		if (shape() == FREEHAND) {
			if (!dragging) {
				dragging = true;
				updateControls();
			}
			Polygon p = (Polygon) ghost.copyShape();
			int n = p.npoints;
			if (canvas.ctrlDown && n > (straight ? 1 : 0)) {
				if (straight) ghost.removeVertices(1);
				int ax = p.xpoints[straight ? n - 2 : n - 1], ay = p.ypoints[straight ? n - 2 : n - 1];
				double a = Math.round(Geo.angleOf(ax, ay, x, y) / 45) * 45.0;
				double len = a % 90 == 0 ? Math.max(Math.abs(x - ax), Math.abs(y - ay)) : (Math.abs(x - ax) + Math.abs(y - ay)) / Math.sqrt(2);
				Point2D q = Geo.pointAt(new Point2D.Double(ax, ay), len, a);
				ghost.addVertex((int) Math.round(q.getX()), (int) Math.round(q.getY()));
				straight = true;
			} else {
				straight = false;
				if (n == 0 || p.xpoints[n - 1] != x || p.ypoints[n - 1] != y) ghost.addVertex(x, y);
			}
			return;
		}
		int ax = tool.anchorX, ay = tool.anchorY;
		int x1 = x >= ax ? ax : ax + 1, x2 = x >= ax ? x + 1 : x;
		int y1 = y >= ay ? ay : ay + 1, y2 = y >= ay ? y + 1 : y;
		Shape s = Shps.fitShape(unitShape(shape()), x1, y1, x2, y2, canvas.ctrlDown, (Integer) rotationSpinner.getValue(), 0f);
		Rectangle b = s.getBounds();
		int round = shape() == ELLIPSE ? 0 : roundingCombo.getSelectedValue();
		// very small shapes are left sharp: rounding needs distinct corners
		if (round > 0 && Math.min(b.width, b.height) >= 4) s = new RPoly(s, Math.min(b.width, b.height) * round / 200f);
		ghost.setShape(s);
	}

	/** Arrow keys move the shape being drawn, with its anchor. */
	final void nudge(int dx, int dy) {
		tool.ghostOverlay.translate(dx, dy);
		tool.anchorX += dx;
		tool.anchorY += dy;
		tool.startX += dx;
		tool.startY += dy;
	}

	/** True when Ctrl changes the shape under the pointer, which is then rebuilt. */
	final boolean onModifierChanged(boolean ctrl) {
		if (!ctrl) straight = false;
		return dragging || shape() != FREEHAND;
	}

	final boolean handlesRepaint() {
		return false;
	}

	/** Freehand [Grab Area]: the shape drawn so far is closed and cut. */
	final boolean onEnterKey() {
		if (shape() != FREEHAND || tool.state != 1 || tool.ghostOverlay == null || tool.ghostOverlay.vertexCount() < 3) return false;
		tool.queueOverlayChanged(tool.ghostOverlay);
		return true;
	}

	/**
	 * True when the shape is complete. A freehand segment completes the shape only when it ends
	 * on the start point; a click without a drag drops a shape.
	 */
	final boolean finishShape(int imgW, int imgH, int lastX, int lastY) {
		if (shape() != FREEHAND) {
			if (lastX != tool.anchorX || lastY != tool.anchorY) return true;
			tool.clearSelectionUi();
			return false;
		}
		dragging = straight = false;
		Polygon p = (Polygon) tool.ghostOverlay.copyShape();
		int n = p.npoints, r = Math.max(2, Math.round(6 / canvas.getZoom()));
		if (segmentEnds.isEmpty() || segmentEnds.get(segmentEnds.size() - 1) != n) segmentEnds.add(n);
		updateControls();
		return n > 2 && Math.abs(p.xpoints[n - 1] - p.xpoints[0]) <= r && Math.abs(p.ypoints[n - 1] - p.ypoints[0]) <= r;
	}

	/** Freehand [Back]: drops the last segment, and the shape with its first one. */
	private void back() {
		if (tool.state != 1 || segmentEnds.isEmpty()) return;
		segmentEnds.remove(segmentEnds.size() - 1);
		int keep = segmentEnds.isEmpty() ? 0 : segmentEnds.get(segmentEnds.size() - 1);
		if (keep == 0) {
			tool.clearSelectionUi();
		} else {
			tool.ghostOverlay.removeVertices(tool.ghostOverlay.vertexCount() - keep);
			updateControls();
		}
		canvas.repaint();
	}

	final void reset() {
		segmentEnds.clear();
		straight = dragging = false;
	}

	final void dispose() {
		reset();
	}
}
