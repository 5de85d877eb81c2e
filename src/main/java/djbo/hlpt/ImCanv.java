package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The image canvas. It is the operable painted when nothing is selected, shows the image at the
 * zoom with the floating selection and the current tool's tracked items over it, and turns mouse
 * and key events into the tool hooks. The image is opaque RGB; its copy from before the current
 * operation is both the blend source of the pixel painting and the "before" image of each undo
 * step.
 */
final class ImCanv extends PntOperableImpl {

	private static final Color GRID_COLOUR = new Color(128, 128, 128, 110);
	final SelAra selectionArea;
	final PaintOpInfo lastOpInfo;
	PrecalcedPnt precalcedPaint;
	boolean ctrlDown;
	/** Set while F1 is held or line animations are off; the Animator then repaints nothing. */
	volatile boolean animationPaused;
	/** Set while F1 is held: the tool's lines and points are not drawn. */
	boolean overlaysHidden;
	boolean antialias = true, undoDisabled, showGrid;
	/** The image changed since it was opened or saved. */
	boolean modified;

	private BufferedImage image, undoBase;
	private Graphics2D imageGraphics;
	private float zoom = 1f;
	private final URManager undoManager;
	/** The undo item of the state shown: a step changing nothing after it is not recorded. */
	private UndoRedoItem shownItem;
	private final Animator animator;
	private final List<GraphOvrl> noOverlays = new LinkedList<GraphOvrl>();

	ImCanv(HP host, BufferedImage img) {
		this.host = host;
		this.canvas = this;
		selectionArea = new SelAra(host, this);
		lastOpInfo = new PaintOpInfo(this, selectionArea);
		precalcedPaint = PFileManager.getPaint("paint", Color.black, true, 0, host);
		undoManager = new URManager(host, this);
		setImage(img);
		setFocusable(true);
		setBackground(Color.gray);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				if (SwingUtilities.isLeftMouseButton(e) && track(e) != null) tool().dispatchPress(lastOpInfo, false);
			}

			public void mouseDragged(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && track(e) != null) tool().dispatchPress(lastOpInfo, true);
			}

			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && track(e) != null) tool().onRelease(lastOpInfo);
			}

			public void mouseMoved(MouseEvent e) {
				if (track(e) != null) tool().onMove(lastOpInfo);
			}

			public void mouseEntered(MouseEvent e) {
				if (track(e) != null) tool().onEnter(lastOpInfo);
			}

			public void mouseExited(MouseEvent e) {
				host.pixelPanel.updatePosition(image, -1, -1);
				host.pixelPanel.updateImage(image);
				if (tool() != null) tool().onMouseExit();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				Tl t = tool();
				int k = e.getKeyCode();
				if (k == KeyEvent.VK_CONTROL) {
					ctrlChanged(true);
				} else if (t == null) {
				} else if (k == KeyEvent.VK_ENTER) {
					t.onEnterKey(lastOpInfo);
				} else if (k == KeyEvent.VK_DELETE) {
					t.onDeleteKey();
				} else if (k == KeyEvent.VK_LEFT) {
					t.onLeftKey();
				} else if (k == KeyEvent.VK_RIGHT) {
					t.onRightKey();
				} else if (k == KeyEvent.VK_UP) {
					t.onUpKey();
				} else if (k == KeyEvent.VK_DOWN) {
					t.onDownKey();
				}
			}

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_CONTROL) ctrlChanged(false);
			}

			public void keyTyped(KeyEvent e) {
				if (tool() != null && !e.isControlDown() && e.getKeyChar() != '\n' && e.getKeyChar() != KeyEvent.VK_ESCAPE) tool().onKey(e);
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				ctrlChanged(false);
			}
		});
		animator = new Animator(true, this);
	}

	private Tl tool() {
		return host.currentTool;
	}

	/** Ctrl pressed or released: the tool is told at the pointer's last pixel. */
	private void ctrlChanged(boolean down) {
		if (ctrlDown != down) {
			ctrlDown = down;
			if (tool() != null && lastOpInfo.coord != null) tool().onCtrlChanged(lastOpInfo, down, lastOpInfo.coord);
		}
	}

	/** Sets the pixel under the pointer as the current point; null when no tool is chosen. */
	private Tl track(MouseEvent e) {
		lastOpInfo.coord = new PixelCoord(e.getX() - originX(), e.getY() - originY(), zoom);
		host.pixelPanel.updatePosition(image, lastOpInfo.coord.x, lastOpInfo.coord.y);
		host.pixelPanel.updateImage(image);
		Tl t = tool();
		if (t != null) setCursor(t.getCursor(lastOpInfo.coord));
		return t;
	}

	// ---- image ----

	/** Replaces the image and starts a new undo history; the tool drops what it kept of the old one. */
	final void setImage(BufferedImage img) {
		selectionArea.reset();
		replaceImage(img);
		restartHistory();
		modified = false;
		if (tool() != null) tool().refreshTool();
		host.updateUndoButtons();
	}

	private void replaceImage(BufferedImage img) {
		if (img.getType() != BufferedImage.TYPE_INT_RGB) img = ImUtils.paintedCopy(img, BufferedImage.TYPE_INT_RGB, host.paperColour);
		if (imageGraphics != null) imageGraphics.dispose();
		image = img;
		imageGraphics = img.createGraphics();
		setupGraphics(imageGraphics);
		undoBase = ImUtils.copyImage(img);
		revalidate();
		repaint();
	}

	public final BufferedImage getImage() {
		return image;
	}

	public final Graphics2D getImageGraphics() {
		return imageGraphics;
	}

	public final int getImageWidth() {
		return image.getWidth();
	}

	public final int getImageHeight() {
		return image.getHeight();
	}

	public final Rectangle getImageBounds() {
		return new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}

	public final boolean isInside(int x, int y) {
		return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
	}

	public final int getOffsetX() {
		return 0;
	}

	public final int getOffsetY() {
		return 0;
	}

	@Override
	final BufferedImage sourceImage() {
		return undoBase;
	}

	/** The selection while one is active, otherwise the canvas. */
	final PntOperable getActiveOperable() {
		return lastOpInfo.getOperable();
	}

	public final void saveState() {
	}

	public final void onNoChange() {
	}

	public final void onChangeFinished() {
	}

	public final boolean hasSelection() {
		return false;
	}

	public final BufferedImage getBackup() {
		return ImUtils.copyImage(image);
	}

	public final BufferedImage getOriginalImage() {
		return image;
	}

	public final BufferedImage getSubImage(int width, int height) {
		return ImUtils.createArgbImage(width, height);
	}

	/** Only an image of the canvas's size replaces it; its translucent pixels show the paper colour. */
	public final boolean drawImage(Image img) {
		if (img.getWidth(null) != image.getWidth() || img.getHeight(null) != image.getHeight()) return false;
		imageGraphics.drawImage(img, 0, 0, host.paperColour, null);
		commit();
		return true;
	}

	public final void drawOverlay(GraphOvrl overlay) {
		if (overlay != null && !overlay.isEmpty()) overlay.paintAt(image, imageGraphics, 0, 0);
	}

	/**
	 * The source (or the image) drawn through the transform becomes the image, at the target's
	 * size, or with no target at the size just covering the result (moved to the origin).
	 */
	public final boolean transformImage(AffineTransform transform, BufferedImage source, BufferedImage target) {
		BufferedImage src = source != null ? source : image;
		AffineTransform t = new AffineTransform(transform);
		if (target == null) {
			Rectangle b = Geo.transformedPixelBounds(t, src.getWidth(), src.getHeight());
			target = ImUtils.createArgbImage(b.width, b.height);
			t.preConcatenate(AffineTransform.getTranslateInstance(-b.x, -b.y));
		}
		Graphics2D g = target.createGraphics();
		setupGraphics(g);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, t, null);
		g.dispose();
		return pasteImage(target, false);
	}

	public final boolean transformInto(AffineTransform transform, BufferedImage target) {
		return transformImage(transform, null, target);
	}

	/** The image given replaces the canvas image, whatever its size, as one undo step. */
	public final boolean pasteImage(BufferedImage img, boolean reshape) {
		replaceImageKeepingBase(img);
		recordStep(null, true);
		if (tool() != null) tool().refreshTool();
		repaint();
		return true;
	}

	/**
	 * A new image of w x h is allowed when about eight copies of it (source, result, undo and
	 * conversions) fit the memory. Otherwise the user chooses to crop (when offered) or scale down
	 * to the largest size that fits, or to cancel.
	 */
	final CropOrScaleDownInfo checkSize(int w, int h, boolean offerCrop) {
		CropOrScaleDownInfo info = new CropOrScaleDownInfo();
		info.size = new Dimension(w, h);
		double fit = Math.sqrt(Runtime.getRuntime().maxMemory() / 32.0 / w / h);
		if (fit < 1) {
			info.size = new Dimension(Math.max(1, (int) (w * fit)), Math.max(1, (int) (h * fit)));
			String[] choices = offerCrop ? new String[] {"Crop", "Scale down", "Cancel"} : new String[] {"Scale down", "Cancel"};
			int c = JOptionPane.showOptionDialog(host, "The new image, " + w + " x " + h + " pixels, is too large for the memory available.\nIt can be "
					+ (offerCrop ? "cropped or " : "") + "scaled down to " + info.size.width + " x " + info.size.height + ".", "Image too large",
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, choices, choices[0]);
			String choice = c < 0 ? "Cancel" : choices[c];
			info.crop = choice.equals("Crop");
			info.scaleDown = choice.equals("Scale down");
			info.cancelled = choice.equals("Cancel");
		}
		return info;
	}

	private void replaceImageKeepingBase(BufferedImage img) {
		BufferedImage before = undoBase;
		replaceImage(img);
		undoBase = before;
	}

	// ---- operations and undo ----

	/**
	 * Ends an operation: the changed area (or, for a selection, its new pixels) becomes one undo
	 * step, and the selection's blend source is refreshed.
	 */
	final void finishOperation(boolean noRepaint, boolean unused) {
		if (selectionArea.isSelected()) selectionArea.updateCachedImage();
		recordStep(getAffectedArea().getArea(), false);
		getAffectedArea().reset();
		if (!noRepaint) repaint();
	}

	private void recordStep(Rectangle r, boolean whole) {
		modified = true;
		MainCanvasUndoRedoInfo ci = null;
		if (whole) {
			ci = new MainCanvasUndoRedoInfo(image, 0, 0, true, undoManager);
		} else if (r != null) {
			ci = new MainCanvasUndoRedoInfo(image.getSubimage(r.x, r.y, r.width, r.height), r.x, r.y, false, undoManager);
		}
		if (!undoDisabled) {
			SelectedAreaUndoRedoInfo si = selectionStep();
			if (ci != null || si != null || shownItem.selectionInfo != null) undoManager.push(shownItem = new UndoRedoItem(ci, si), undoBase);
		}
		if (whole) {
			undoBase = ImUtils.copyImage(image);
		} else if (r != null) {
			undoBase.getRaster().setRect(image.getRaster().createChild(r.x, r.y, r.width, r.height, r.x, r.y, null));
		}
		host.updateUndoButtons();
	}

	/** The Selected Area as an undo step; null when there is none. */
	private SelectedAreaUndoRedoInfo selectionStep() {
		return selectionArea.isSelected() ? new SelectedAreaUndoRedoInfo(new SelectedAreaUndoRedoInfo$UndoRedoSelectedAreaChangeInfo(selectionArea.getImage(), selectionArea.getOffsetX(), selectionArea.getOffsetY(), selectionArea, false, false), true, undoManager) : null;
	}

	/** Starts a new undo history at the image and Selected Area as they are now. */
	final void restartHistory() {
		undoManager.clear();
		undoManager.push(shownItem = new UndoRedoItem(null, selectionStep()), null);
	}

	final boolean canUndo() {
		return !undoDisabled && undoManager.canUndo();
	}

	final boolean canRedo() {
		return !undoDisabled && undoManager.canRedo();
	}

	final void undo() {
		if (canUndo()) {
			boolean whole = undoManager.canUndoPaintOp();
			restore(undoManager.undo(), whole);
		}
	}

	final void redo() {
		if (canRedo()) {
			boolean whole = undoManager.canRedoPaintOp();
			restore(undoManager.redo(), whole);
		}
	}

	/** Puts back the image and the selection that the item holds. */
	private void restore(UndoRedoItem item, boolean whole) {
		shownItem = item;
		if (item.canvasInfo != null) {
			BufferedImage img = item.canvasInfo.getImage();
			if (whole) {
				replaceImage(img);
			} else {
				imageGraphics.drawImage(img, item.canvasInfo.getX(), item.canvasInfo.getY(), null);
				undoBase = ImUtils.copyImage(image);
			}
		}
		SelectedAreaUndoRedoInfo si = item.selectionInfo;
		if (si != null && si.isActive() && si.hasChanges() && si.getOverlayData() != null) {
			boolean was = selectionArea.isSelected();
			ImGraphOvrl.ImageGraphicOverlayData d = si.getOverlayData();
			selectionArea.setImageOverlay(d, si.getChangedImage(), d.x, d.y, si.isPending());
			if (!was) {
				host.setSelectionEnabled(true);
			}
		} else {
			selectionArea.reset();
		}
		modified = true;
		// The tool drops what it kept of the image before, as after any change from outside it.
		if (tool() != null) tool().refreshTool();
		host.updateUndoButtons();
		repaint();
	}

	// ---- paint ----

	/** The paint that tools apply. */
	final Paint getSelectedPaint() {
		return precalcedPaint.paint;
	}

	final void setPaint(Paint paint, Object tag) {
		precalcedPaint.setPaint(paint);
		precalcedPaint.setTextureTag(tag);
		host.paintChanged();
	}

	/** A colour picked from the image becomes the paint. */
	final void setSelectedColour(Color colour, boolean exact) {
		setPaint(colour, null);
		if (host.colourChooser != null) host.colourChooser.setColour(colour, exact);
	}

	/** The antialiasing and quality hints of the Settings menu. */
	final void setupGraphics(Graphics2D g) {
		Object on = antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, on);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	// ---- view ----

	final float getZoom() {
		return zoom;
	}

	final void setZoom(float z) {
		zoom = Math.max(0.05f, Math.min(32f, z));
		revalidate();
		repaint();
	}

	/** The largest zoom at which the whole image fits the visible area. */
	final float fitZoom() {
		Rectangle v = getParent() != null ? getParent().getBounds() : getVisibleRect();
		return Math.min((float) v.width / image.getWidth(), (float) v.height / image.getHeight());
	}

	/** The image pixel under a point of the canvas. */
	final Point toImagePoint(int x, int y) {
		return new Point((int) Math.floor((x - originX()) / zoom), (int) Math.floor((y - originY()) / zoom));
	}

	private int originX() {
		return Math.max(0, (getWidth() - Math.round(image.getWidth() * zoom)) / 2);
	}

	private int originY() {
		return Math.max(0, (getHeight() - Math.round(image.getHeight() * zoom)) / 2);
	}

	public final Dimension getPreferredSize() {
		return new Dimension(Math.round(image.getWidth() * zoom), Math.round(image.getHeight() * zoom));
	}

	final void setSelectionShown(boolean shown) {
		repaint();
	}

	/** The overlay items drawn on the canvas: the current tool's tracked items. */
	final List getSelectionUi() {
		return tool() != null ? tool().trackedItems : noOverlays;
	}

	final List<WeakReference<Animatable>> getAnimatables() {
		List<WeakReference<Animatable>> list = new ArrayList<WeakReference<Animatable>>();
		for (Object o : getSelectionUi().toArray()) {
			list.add(new WeakReference<Animatable>((Animatable) o));
		}
		if (selectionArea.isSelected()) list.add(new WeakReference<Animatable>(selectionArea.getGraphOverlay()));
		return list;
	}

	final void repaintAnimated() {
		repaint();
	}

	/** Paints the floating selection over a printed image, in image coordinates. */
	final void paintOverImage(Graphics2D g) {
		selectionArea.paintOverlay(g);
	}

	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(originX(), originY());
		int w = Math.round(image.getWidth() * zoom), h = Math.round(image.getHeight() * zoom);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, zoom < 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.drawImage(image, 0, 0, w, h, null);
		Rectangle clip = g2.getClipBounds();
		if (showGrid && zoom >= 2) {
			g2.setColor(GRID_COLOUR);
			int x0 = Math.max(0, (int) (clip.x / zoom)), x1 = Math.min(image.getWidth(), (int) ((clip.x + clip.width) / zoom) + 1);
			int y0 = Math.max(0, (int) (clip.y / zoom)), y1 = Math.min(image.getHeight(), (int) ((clip.y + clip.height) / zoom) + 1);
			for (int x = x0; x <= x1; x++) g2.drawLine(Math.round(x * zoom), 0, Math.round(x * zoom), h);
			for (int y = y0; y <= y1; y++) g2.drawLine(0, Math.round(y * zoom), w, Math.round(y * zoom));
		}
		// Tracked selection images (such as the hole a cut leaves) go under the floating
		// selection, the tool's lines and points over it.
		Object[] items = getSelectionUi().toArray();
		for (Object o : items) {
			if (o instanceof ImGraphOvrl) ((GraphOvrl) o).layoutIn(g2, zoom, null, null, clip);
		}
		selectionArea.paintScaled(g2, zoom, null, null, clip);
		for (Object o : items) {
			if (!overlaysHidden && !(o instanceof ImGraphOvrl)) ((GraphOvrl) o).paintOn(null, g2);
		}
		if (items.length > 0 || selectionArea.isSelected()) animator.wakeIfSleeping();
		g2.dispose();
	}
}
