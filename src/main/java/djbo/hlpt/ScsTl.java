/*
 * Implements the area selection tool: it builds a control panel with Cut, Copy and Delete choices
 * and four selection sub tools, sends each press to the active sub tool, and moves through a
 * four-value state held in state. Drags and releases draw a cut shape or move a selected area,
 * while arrow keys nudge either one. finishOperation, paintOverlay and resetState then commit,
 * keep or drop the selection and clear the shared flags and overlays. createPopup must run before
 * the other methods that touch the buttons, helpers or sub tools, since it creates them, and
 * clearState sets them back to null.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

final class ScsTl extends Tl {
	/**
	 * Receives every press through onPress; it is changed only by setActiveSubTool, which also
	 * shows and hides the sub tools' panels.
	 */
	SlTlSubTl activeSubTool;
	ScsSlTlSubTl shapeSubTool;
	WSlTlSubTl wandSubTool;
	LSlTlSubTl lassoSubTool;
	CSlTlSubTl colourSubTool;
	/**
	 * Holds the sub tools in the order shape, lasso, wand, colour, which sets the order of the
	 * toggle buttons and the help text; it is null outside createSubTools and clearSubTools.
	 */
	private List subTools;
	PxlGrbCChanHelper channelHelper;
	ScsTlShpHelper shapeHelper;
	/**
	 * Changed through setState, so the Delete button and the sub tool controls follow each new
	 * value.
	 */
	byte state;
	/**
	 * The area left behind by a cut; paintOverlay paints it onto the image before the selection is
	 * committed, and resetState drops it.
	 */
	private ImGraphOvrl holeOverlay;
	GhostDashLnShapeGraphOvrl ghostOverlay;
	GhostDashLnShapeGraphOvrl lastGhostOverlay;
	int anchorX;
	int anchorY;
	/**
	 * The last drag point after clamping; in state 3 each move is measured from it, so the
	 * selection moves by the step between two events.
	 */
	int lastX;
	int lastY;
	int startX;
	int startY;
	private JRadioButton cutButton;
	private JRadioButton copyButton;
	private HIconSingleClickBtn deleteButton;
	JToggleButton activeToggle;
	/**
	 * These four flags feed canAlterSelection, and resetState clears them all.
	 */
	boolean grabbed;
	boolean selectionMade;
	boolean pastedImage;
	boolean pointerReleased;
	/**
	 * The origin for Ctrl axis-locked moves; it is null whenever Ctrl is up or no move is in
	 * progress.
	 */
	private Point dragStart = null;

	ScsTl(HP owner, ImCanv canvas) {
		super(owner, canvas);
	}

	/**
	 * Compares by identity, so picking the active sub tool again does nothing; it needs subTools,
	 * shapeHelper and channelHelper to exist, so it is called only after createPopup has built
	 * them.
	 */
	final void setActiveSubTool(SlTlSubTl subTool) {
		if (subTool != this.activeSubTool) {
			Iterator iterator = this.subTools.iterator();

			while (iterator.hasNext()) {
				SlTlSubTl tool;
				if ((tool = (SlTlSubTl) iterator.next()) == subTool) {
					tool.show();
				} else {
					tool.hide();
				}
			}

			this.activeToggle = subTool.getToggleButton();
			this.activeSubTool = subTool;
			this.shapeHelper.updateControls();
			// the colour channel choice only applies to the lasso and the wand
			this.channelHelper
					.setPanelVisible(this.activeSubTool == this.lassoSubTool
							|| this.activeSubTool == this.wandSubTool);
		}
	}

	@Override
	final Icon getIcon() {
		return UIUtils.loadImageIcon("area_selection.gif");
	}

	@Override
	final String getTitle() {
		return "Area selection and movement";
	}

	@Override
	final void describe(StyledDocument document) {
		// the sub tools only exist while the tool is in use, so they are
		// built temporarily for the help text
		boolean temporary;
		if (temporary = this.subTools == null) {
			this.createSubTools();
		}

		int count;
		// count is assigned inside the string, so both numbers in that sentence are the same
		// subTools.size().
		QG.appendRuns(
				document,
				new Object[][] {
						{ "    " },
						{ this.getIcon() },
						{ "  " },
						{ "Area Selection & Movement Tool:", "bold_und" },
						{ "   Allows part of the image to be selected, cut, copied and moved." },
						{ "\n\n              After selecting the tool, simply drag out the shape you want to cut, copy or move." },
						{ "\n\n              Whenever an area is selected, the  " },
						{ this.owner.selectionAreaButton.getSelectedIcon() },
						{ "  button is switched on to the right of the window." },
						{ "\n              This means that all the tools can only paint inside the selected area." },
						{ "\n\n              There are " + (count = this.subTools
								.size()) + " buttons for the " + count
								+ " ways of selecting an area:" },
						{ "\n              " } });

		int index;
		SlTlSubTl tool;
		String text;
		// With four sub tools A to D, the runs are "A  ", "  , B  ", "  , C  " and "  and D  ",
		// followed by " ."; with a single sub tool, index 0 is also the last, so it gets the "
		// and " prefix.
		for (index = 0; index < this.subTools.size(); ++index) {
			text = (tool = (SlTlSubTl) this.subTools.get(index)).getTitle()
					+ "  ";
			if (index == this.subTools.size() - 1) {
				text = "  and " + text;
			} else if (index > 0) {
				text = "  , " + text;
			}

			QG.appendRuns(document,
					new Object[][] { { text },
							{ tool.getToggleButton().getSelectedIcon() } });
		}

		QG.appendRuns(document, new Object[][] { { " ." } });

		for (index = 0; index < this.subTools.size(); ++index) {
			tool = (SlTlSubTl) this.subTools.get(index);
			tool.appendHelp(document);
		}

		QG.appendRuns(
				document,
				new Object[][] {
						{ "\n\n              A " },
						{ "Cut shape", "regular_und" },
						{ " can be chosen before a selection is made with the "
								+ this.shapeSubTool.getTitle() + " or "
								+ this.lassoSubTool.getTitle() + "." },
						{ "\n              The cut line of the "
								+ this.shapeSubTool.getTitle() + " or "
								+ this.lassoSubTool.getTitle()
								+ " then follows the selected shape.  Note that cut shapes don't" },
						{ "\n              apply to the "
								+ this.wandSubTool.getTitle()
								+ " because it works by clicking on a single pixel and not by making a shape." },
						{ "\n              Some of the cut shapes have unique values that can be adjusted before an area is selected." },
						{ "\n              E.g. options to rotate the shape or specify the number of polygon sides or star points." },
						{ "\n              For the Freehand shape  " },
						{ UIUtils.loadImageIcon("freehand_icon.gif") },
						{ "  , two special buttons are provided.  The [ " },
						{ UIUtils.loadImageIcon("undo.gif") },
						{ " Back ] button undoes" },
						{ "\n              the last freehand line segment.  The [ " },
						{ UIUtils.loadImageIcon("green_tick.gif") },
						{ " Grab Area ] button completes the cut and grabs the pixels." },
						{ "\n              Using the Freehand cut shape, hold down the [ Ctrl ] key to draw straight lines at 45 or 90 degrees." },
						{ "\n              For all other cut shapes, hold down the [ Ctrl ] key to keep the shape's width and height equal." },
						{ "\n\n              The " },
						{ "Select by", "regular_und" },
						{ " choice affects how neighbouring pixels are grabbed by the "
								+ this.wandSubTool.getTitle()
								+ " or "
								+ this.lassoSubTool.getTitle()
								+ "." },
						{ " The options are as follows:\n              " },
						{ "RGB",
								"regular_und" },
						{ " - the standard choice for wand and lasso which finds pixels with similar colour shade,\n              " },
						{ "brightness and saturation.\n              " },
						{ "Hue", "regular_und" },
						{ " - finds pixels with similar colour shade but ignores brightness and saturation.\n              " },
						{ "E.g. able to select all greens if a shade of green is clicked on with the wand.\n              " },
						{ "Saturation",
								"regular_und" },
						{ " - finds pixels with similar colour saturation (strength of colour) but ignores\n              " },
						{ "the brightness and actual colour shade.\n              " },
						{ "Brightness",
								"regular_und" },
						{ " - finds pixels with similar brightness but ignores colour saturation and actual colour shade.\n              " },
						{ "Luminance",
								"regular_und" },
						{ " - finds pixels with similar luminance but ignores colour saturation and actual colour shade." },
						{ "\n\n              Shape corner " },
						{ "Rounding", "regular_und" },
						{ "  " },
						{ PolyAngRndCmbo._PolyAngRndComboRenderer
								.createRoundIcon(50, Color.black) },
						{ "  is available for some shapes." },
						{ "\n\n              The " },
						{ "Cut", "regular_und" },
						{ ", " },
						{ "Copy", "regular_und" },
						{ " and " },
						{ "Delete", "regular_und" },
						{ " radio buttons to the left do the following:\n              " },
						{ "Cut", "regular_und" },
						{ " -  cuts out the selected area on moving it. Use the selected area Transparency Slider on the right side\n              " },
						{ "to set how much is left behind.\n              " },
						{ "Copy", "regular_und" },
						{ " -  copies the selected area on moving it.\n              " },
						{ "Delete", "regular_und" },
						{ " -  deletes the selected area. Use the selected area Transparency Slider on the right side\n              " },
						{ " to set how much is deleted and how much is left behind." },
						{ "\n\n              Use the standard [ " },
						{ this.owner.cutButton.getIcon() },
						{ " cut ] and [ " },
						{ this.owner.copyButton.getIcon() },
						{ " copy ] buttons to cut or copy selected areas onto the clipboard." },
						{ "\n              Use the standard [ " },
						{ this.owner.pasteButton.getIcon() },
						{ " paste ] button to paste images directly from the clipboard into HeliosPaint." },
						{ "\n              Images can also be pasted into HeliosPaint by dragging and dropping an image file onto" },
						{ "\n              the paint canvas (e.g. from the desktop) or by using the " },
						{ this.owner.importSelectionMenuItem.getText().replace(
								'.', ' ').trim(), "regular_und" },
						{ " menu option." },
						{ "\n\n              When pixels in a selected area have been grabbed, the area can be moved by the mouse or arrow keys." },
						{ "\n              To move an area with the mouse, move the pointer over it until it turns into a hand, then drag the area." },
						{ "\n              Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right." },
						{ "\n\n              When an area is selected, the large " },
						{ "Use selection as main image", "regular_und" },
						{ " button on the right can be clicked." },
						{ "\n              See " },
						{ "Selected Area controls", "regular_und" },
						{ " for more information." } });
		// Dropping the temporary sub tools leaves subTools null again, as it was before the help
		// was built.
		if (temporary) {
			this.clearSubTools();
		}

	}

	@Override
	final void onDispose() {
		// Stores the Copy text when Copy is selected and the Cut text in every other case;
		// createPopup reads these keys back, matching the simple class name against each sub tool.
		PFileManager.putString("scissors_cut_type", (this.copyButton
				.isSelected() ? this.copyButton : this.cutButton).getText());
		PFileManager.putString("scissors_tool_selection",
				this.activeSubTool.getClass().getSimpleName());
		this.shapeHelper.savePreferences();
		this.channelHelper.savePreference();
		// This needs the buttons and sub tools to exist, which is why clearState calls onDispose
		// before setting them to null.
		Iterator iterator = this.subTools.iterator();

		while (iterator.hasNext()) {
			((SlTlSubTl) iterator.next()).savePreferences();
		}

	}

	@Override
	final void onPress(PaintOpInfo info, boolean drag) {
		// The drag flag is not used; the press is handled only by the active sub tool.
		this.activeSubTool.applyOperation(info);
	}

	/**
	 * Drives the drawing and moving states for each drag event. With clamping on, a point at (-5,
	 * 90) on a 100 by 80 image becomes (0, 79).
	 */
	final void handleDrag(PaintOpInfo info) {
		byte currentState = this.state;
		BufferedImage image;
		int width = (image = this.canvas.getImage()).getWidth();
		int height = image.getHeight();
		int x = info.coord.x;
		int y = info.coord.y;
		if (this.shapeHelper.clampsToImage()) {
			if (x < 0) {
				x = 0;
			} else if (x >= width) {
				x = width - 1;
			}

			if (y < 0) {
				y = 0;
			} else if (y >= height) {
				y = height - 1;
			}
		}

		// The first drag event starts a shape. A Freehand shape gets an empty Polygon to grow, and
		// anchor, start and last point all begin at the pressed pixel.
		if (currentState == 0) {
			boolean freehand = this.shapeHelper.isFreehand();
			this.ghostOverlay = new GhostDashLnShapeGraphOvrl(this.canvas, freehand);
			if (freehand) {
				this.ghostOverlay.setShape(new Polygon());
			}

			this.trackedItems.add(this.ghostOverlay);
			this.anchorX = x;
			this.anchorY = y;
			this.startX = x;
			this.startY = y;
			this.setState((byte) 1);
			this.shapeHelper.dragTo(width, height, x, y);
		} else if (currentState == 1) {
			this.shapeHelper.dragTo(width, height, x, y);
		} else if (currentState == 2) {
			// In the selected state, a drag that begins outside the selection ends the operation.
			// One that begins inside creates the hole overlay, where needed, and starts a move.
			if (this.selection.getOverlay() == null) {
				this.resetState(false, false);
			}

			// check if we're outside the selection
			if (!this.selection.hitsPoint(x, y)) {
				this.finishOperation(false, false, false, false);
			} else {
				this.ensureHoleOverlay();
				this.setState((byte) 3);
				// If Ctrl is already down when the move starts, the press point becomes the
				// axis-lock origin.
				if (this.canvas.ctrlDown) {
					this.dragStart = new Point(x, y);
				}
			}
		} else if (currentState == 3) {
			// When Ctrl is pressed during a move, the first event only records the origin, and
			// later events are projected by Geo.constrainToAxis relative to that origin.
			if (this.canvas.ctrlDown) {
				if (this.dragStart == null) {
					this.dragStart = new Point(x, y);
				} else {
					Point2D constrained = Geo.constrainToAxis(
							this.dragStart.x, this.dragStart.y, x, y);
					x = (int) Math.round(constrained.getX());
					y = (int) Math.round(constrained.getY());
				}
			}

			int dx = x - this.lastX;
			int dy = y - this.lastY;
			this.selection.translateOverlay(dx,
					dy);
		}

		this.lastX = x;
		this.lastY = y;
		// States 2 and 3 change image content, so the whole canvas is repainted. While a shape is
		// being drawn, the whole canvas is repainted too.
		if (this.state == 3 || this.state == 2) {
			this.canvas.repaint();
		} else {
			this.canvas.repaint();
		}

	}

	@Override
	final void onRelease(PaintOpInfo info) {
		// A release in state 1 finishes the shape at the last drag point, and a release in state 3
		// ends the move; other states ignore releases.
		byte currentState;
		if ((currentState = this.state) == 1) {
			if (this.shapeHelper.finishShape(
					this.canvas.getImage().getWidth(),
					this.canvas.getImage().getHeight(), this.lastX, this.lastY)) {
				// Only a finished shape notifies the sub tool, through a queued action.
				this.queueOverlayChanged(this.ghostOverlay);
			} else {
				this.canvas.repaint();
			}
		} else if (currentState == 3) {
			this.setState((byte) 2);
		}

	}

	/**
	 * Creates the hole overlay only once, and only for a Cut of a selection this tool made that
	 * has not been grabbed and is not floating. It is inserted at index 0 so it comes before the
	 * other tracked items, and the return value tells clearState whether an overlay was made.
	 */
	private boolean ensureHoleOverlay() {
		if (this.holeOverlay == null && this.selection.hasSelection()
				&& this.cutButton.isSelected() && this.selectionMade
				&& !this.grabbed && !this.selection.isFloating()) {
			this.holeOverlay = new ImGraphOvrl(this.selection.getOverlay(),
					this.owner.selectionAlpha(), this.owner.paperColour,
					this.canvas);
			this.holeOverlay.prepare();
			this.trackedItems.add(0, this.holeOverlay);
			return true;
		}
		return false;
	}

	/**
	 * The action reads activeSubTool when it runs, not when it is queued, while the overlay passed
	 * in is fixed by the final parameter.
	 */
	final void queueOverlayChanged(final GhostDashLnShapeGraphOvrl overlay) {
		this.owner.queueAction(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ScsTl.this.activeSubTool.onOverlayChanged(overlay);
			}
		}, null);
	}

	/**
	 * Called by the Delete button, onDeleteKey and getCutImage. It ends the operation with
	 * deleting set, so a selection holding pixels is committed through selection.commit(true).
	 */
	private void commitGrab() {
		// only act while an area is selected
		if (this.state == 2) {
			Rectangle bounds;
			// An empty or inverted bounds rectangle clears the selection UI instead of committing
			// anything.
			if ((bounds = this.selection.getImageBounds()).width <= 0 || bounds.height <= 0) {
				this.clearSelectionUi();
			} else {
				if (this.selectionMade) {
					if (!this.selection.isFloating()) {
						// Unlike ensureHoleOverlay, this does not check the Cut button, so
						// the overlay is made in Copy mode too.
						this.holeOverlay = new ImGraphOvrl(this.selection.getOverlay(),
								this.owner.selectionAlpha(),
								this.owner.paperColour, this.canvas);
					}

					// The overlay is removed after the hole overlay has been built from it, and
					// the final argument is passed as false.
					this.selection.setOverlay(null, false);
				}

				// With keepSelection false and deleting true, paintOverlay commits any selection
				// that remains through commit(true).
				this.finishOperation(false, false, false, true);
			}
		}

	}

	@Override
	final void clearState(PaintOpInfo info) {
		// ensureHoleOverlay runs as an argument, before finishOperation, so any hole overlay it
		// creates is painted while the tool closes, with the selection kept.
		this.shapeHelper.dispose();
		this.finishOperation(
				true,
				true,
				this.ensureHoleOverlay(),
				false);
		// Preferences are saved here, while the buttons and sub tools still exist; the lines after
		// this set them to null.
		this.onDispose();
		this.cutButton = null;
		this.copyButton = null;
		this.deleteButton = null;
		this.clearSubTools();
		this.channelHelper = null;
		this.shapeHelper = null;
		super.clearState(info);
	}

	@Override
	final void finishWork(PaintOpInfo info, boolean keepSelection) {
		this.finishOperation(keepSelection, false, false, false);
	}

	@Override
	final void onActivate() {
		this.finishOperation(false, false, false, false);
	}

	@Override
	final void setActive(boolean active) {
		if (active) {
			// setState does not reset the flags, so a tool made active again continues in the
			// selected state.
			this.setState((byte) 2);
		} else {
			this.setState((byte) 0);
		}

		this.refreshControls();
		this.shapeHelper.updateControls();
	}

	@Override
	final void refreshTool() {
		// With no Selected Area left, the tool is ready for a fresh press; with one, it holds it.
		if (!this.selection.hasSelection()) {
			this.clearSelectionUi();
			return;
		}
		this.setState((byte) 2);
		this.pointerReleased = true;
		this.lastGhostOverlay = null;
		this.refreshControls();
	}

	@Override
	final Cursor getCursor(PixelCoord coord) {
		// Shows a hand while moving, and in the selected state over a selection pixel; with the
		// wand active, it does so only when the wand reports an active selection.
		return this.state == 3
				? HP.handCursor
				: this.state == 2
						&& (this.activeSubTool != this.wandSubTool || this.wandSubTool
								.hasActiveSelection())
						&& this.selection.hitsPoint(coord.x,
								coord.y) ? HP.handCursor
						: HP.defaultCursor;
	}

	// 0 = idle, 1 = drawing a cut shape, 2 = area selected, 3 = moving the
	// selected area
	final void setState(byte newState) {
		this.state = newState;
		// Delete is enabled only while an area is selected or being moved.
		this.deleteButton.setEnabled(newState == 2 || newState == 3);
		if (newState == 2) {
			this.refreshControls();
		}

		this.shapeHelper.updateControls();
		// Entering the drawing state marks the selection as made here. canAlterSelection and
		// ensureHoleOverlay depend on this flag.
		if (newState == 1) {
			this.selectionMade = true;
		}

	}

	@Override
	final BufferedImage getCopyImage() {
		// Copying leaves the selection and the tool state unchanged.
		return this.selection.hasSelection() ? this.selection.getImage() : null;
	}

	@Override
	final BufferedImage getCutImage() {
		// The image is fetched before commitGrab, so the cut pixels are returned even though the
		// grab then deletes them from the canvas.
		BufferedImage image;
		if (this.selection.hasSelection()
				&& (image = this.selection.getImage()) != null) {
			// grabbed is set before commitGrab; it is one of the conditions that decide whether a
			// hole overlay is made.
			this.grabbed = true;
			this.commitGrab();
			return image;
		} else {
			return null;
		}
	}

	@Override
	final boolean isActive() {
		return true;
	}

	@Override
	final void floatImage(BufferedImage image, Point location) {
		// Any current operation is ended first, so an earlier selection is committed before the
		// new image floats.
		this.finishOperation(false, false, false, false);
		ImGraphOvrl overlay = new ImGraphOvrl(image, location.x, location.y,
				this.owner.selectionAlpha(), this.canvas);
		// The image is placed at the given location with the owner's selection alpha.
		this.selection.setOverlay(overlay);
		this.canvas.setSelectionShown(true);
		this.setState((byte) 2);
		this.grabbed = true;
		this.canvas.repaint();
	}

	// selects a copy of the whole image
	final void selectAll() {
		// The copy carries alpha. It is placed at 0, 0.
		ImGraphOvrl overlay = new ImGraphOvrl(ImUtils.convertImageType(
				this.canvas.getImage(), BufferedImage.TYPE_INT_ARGB), 0, 0,
				this.owner.selectionAlpha(), this.canvas);
		// selectionMade and pastedImage are set after setOverlay; setState(2) then refreshes the
		// controls with these flags in place.
		this.selection.setOverlay(overlay);
		this.selectionMade = true;
		this.pastedImage = true;
		this.setState((byte) 2);
		this.canvas.repaint();
	}

	@Override
	final void onDeleteKey() {
		this.commitGrab();
	}

	@Override
	final void onLeftKey() {
		this.nudgeBy(-1, 0);
	}

	@Override
	final void onRightKey() {
		this.nudgeBy(1, 0);
	}

	@Override
	final void onUpKey() {
		this.nudgeBy(0, -1);
	}

	@Override
	final void onDownKey() {
		this.nudgeBy(0, 1);
	}

	// moves the selected area or the shape being drawn by one step
	private void nudgeBy(int dx, int dy) {
		// In the selected state, a nudge passes through state 3 so setState runs for the move and
		// for its end; the hole overlay is made first, so the area left behind shows.
		if (this.state == 2) {
			this.ensureHoleOverlay();
			this.setState((byte) 3);
			this.selection.translateOverlay(dx, dy);
			this.setState((byte) 2);
			this.canvas.repaint();
		} else if (this.state == 1) {
			this.shapeHelper.nudge(dx, dy);
			this.canvas.repaint();
		}

	}

	@Override
	final void onDrag(PaintOpInfo info) {
		// Applies only to a selection this tool did not make; if it has changes or is floating, it
		// is committed into the image while the selection is kept.
		if (this.selection.hasSelection() && !this.selectionMade) {
			if (this.selection.hasChanges()
					|| this.selection.isFloating()) {
				this.finishOperation(true, false, false, false);
			}
		}

	}

	@Override
	final HPopupWin createPopup(PaintOpInfo info) {
		// With no saved value, equals returns false, so Cut starts selected.
		String cutType = PFileManager.getString("scissors_cut_type");
		this.copyButton = new JRadioButton("Copy", "Copy".equals(cutType));
		this.cutButton = new JRadioButton("Cut", !this.copyButton.isSelected());
		Font font = this.copyButton.getFont().deriveFont(Font.ITALIC);
		this.cutButton.setFont(font);
		this.cutButton
				.setToolTipText("<html>Select an area by cutting.<br>The selected pixels are <b>removed</b><br>from the background image.</html>");
		this.owner.bindActions(this.cutButton, null);
		this.copyButton.setFont(font);
		this.copyButton
				.setToolTipText("<html>Select an area by copying.<br>The selected pixels are copied to the Selected Area<br>and also <b>remain</b> on the background image.</html>");
		this.owner.bindActions(this.copyButton, null);
		ButtonGroup group = new ButtonGroup();
		group.add(this.cutButton);
		group.add(this.copyButton);
		this.deleteButton = UIUtils.createIconButton("delete.gif",
				"Delete pixels in selection", 8, 6);
		this.deleteButton.setEnabled(false);
		this.owner.bindActions(this.deleteButton.getButton(),
				null);
		this.deleteButton
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						ScsTl.this.commitGrab();
					}
				});
		JLabel deleteLabel;
		(deleteLabel = new JLabel("Delete")).setToolTipText(this.deleteButton.getToolTipText());
		deleteLabel.setFont(font);
		JPanel deletePanel;
		(deletePanel = new JPanel()).add(this.deleteButton.getButton());
		deletePanel.add(deleteLabel);
		deletePanel.setToolTipText(this.deleteButton.getToolTipText());
		// Three rows stacked vertically: Cut, Copy and the Delete panel.
		JPanel cutOptions = new JPanel(new GridLayout(3, 1, 10, 0));
		cutOptions.add(this.cutButton);
		cutOptions.add(this.copyButton);
		cutOptions.add(deletePanel);
		// The sub tools must exist before the panels below use them and before setActiveSubTool
		// runs.
		this.createSubTools();
		// One row of four cells, one for each sub tool's toggle button.
		JPanel togglePanel = new JPanel(new GridLayout(1, 4, 5, 0));
		ButtonGroup toggleGroup = new ButtonGroup();
		JPanel subToolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

		SlTlSubTl tool;
		for (Iterator iterator = this.subTools.iterator(); iterator.hasNext(); toggleGroup
				.add(tool.getToggleButton())) {
			subToolPanel.add((tool = (SlTlSubTl) iterator.next()).getMainPanel());
			this.owner.bindActions(tool.getToggleButton(),
					null);
			togglePanel.add(tool.getToggleButton());
		}

		JPanel toggleRow;
		(toggleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))).add(togglePanel);
		// The channel helper is created before setActiveSubTool, which sets whether its panel is
		// visible.
		this.channelHelper = new PxlGrbCChanHelper(this.owner,
				"Select by:", "Colour method used to choose pixels to grab", "scissors_col_channel");
		this.channelHelper.addChannelListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// Only SELECTED is acted on, so the sub tool reacts once per channel change rather
				// than also for the item being deselected.
				if (event.getStateChange() == ItemEvent.SELECTED) {
					ScsTl.this.activeSubTool.onChannelChanged();
				}

			}
		});
		JPanel selectPanel;
		(selectPanel = new JPanel(new BorderLayout(0, 2))).add(toggleRow,
				BorderLayout.NORTH);
		selectPanel.add(this.channelHelper.panel,
				BorderLayout.CENTER);
		selectPanel.add(subToolPanel, BorderLayout.SOUTH);
		// shapeHelper must exist before setActiveSubTool and setState, which both call
		// updateControls.
		this.shapeHelper = new ScsTlShpHelper(this.owner,
				this.canvas, this);
		this.controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		this.controlPanel.add(cutOptions);
		this.controlPanel.add(UIUtils.createSizedPanel(20, 1));
		this.controlPanel.add(selectPanel);
		this.controlPanel.add(UIUtils.createSizedPanel(20, 1));
		this.controlPanel.add(this.shapeHelper.getPanel());
		this.controlPanel.add(this.wandSubTool.getExtraPanel());
		this.controlPanel.add(this.colourSubTool.getExtraPanel());
		String savedTool = PFileManager.getString("scissors_tool_selection");

		// restore the sub tool that was used last
		SlTlSubTl selected = this.shapeSubTool;
		SlTlSubTl candidate;
		// The loop keeps the last sub tool whose simple class name equals the saved value; if none
		// match, or no value was saved, the shape sub tool is used.
		for (Iterator toolIterator = this.subTools.iterator(); toolIterator.hasNext(); selected = (candidate)
				.getClass().getSimpleName().equals(savedTool) ? candidate : selected) {
			candidate = (SlTlSubTl) toolIterator.next();
		}

		this.setActiveSubTool(selected);
		selected.getToggleButton().setSelected(true);
		// An existing selection is picked up in the selected state; otherwise the tool resets to
		// idle.
		if (!this.selection.hasSelection()) {
			this.clearSelectionUi();
		} else {
			this.refreshControls();
			this.shapeHelper.updateControls();
			this.setState((byte) 2);
		}

		// The controls are held in this.controlPanel, so no popup window is returned.
		return null;
	}

	private void createSubTools() {
		// Each sub tool gets this tool as a back reference, so it can call setState, handleDrag
		// and the other package-level methods.
		this.shapeSubTool = new ScsSlTlSubTl(this.owner, this.canvas,
				this);
		this.wandSubTool = new WSlTlSubTl(this.owner, this.canvas, this);
		this.lassoSubTool = new LSlTlSubTl(this.owner, this.canvas, this);
		this.colourSubTool = new CSlTlSubTl(this.owner, this.canvas, this);
		this.subTools = new ArrayList();
		this.subTools.add(this.shapeSubTool);
		this.subTools.add(this.lassoSubTool);
		this.subTools.add(this.wandSubTool);
		this.subTools.add(this.colourSubTool);
	}

	// the sub tools are recreated when the tool is next used
	private void clearSubTools() {
		this.shapeSubTool = null;
		this.wandSubTool = null;
		this.lassoSubTool = null;
		this.colourSubTool = null;
		this.subTools = null;
	}

	@Override
	final void onCtrlChanged(PaintOpInfo info, boolean modifierDown, PixelCoord coord) {
		// While drawing, if the shape helper reports that the modifier changes the shape, the drag
		// is replayed at the current point so the shape updates without pointer movement. The info
		// is copied so the caller's coord is not overwritten.
		if (this.state == 1 && this.shapeHelper.onModifierChanged(modifierDown)) {
			PaintOpInfo copy;
			(copy = info.copy()).coord = coord;
			this.handleDrag(copy);
		}

		if (modifierDown) {
			// Pressing Ctrl during a move starts the axis lock at the current point; releasing it
			// removes the lock.
			if (this.state == 3) {
				this.dragStart = new Point(coord.x, coord.y);
				return;
			}
		} else {
			this.dragStart = null;
		}

	}

	@Override
	final void repaintCanvas() {
		// The shape helper may take over canvas repainting; otherwise the base repaint runs.
		if (!this.shapeHelper.handlesRepaint()) {
			super.repaintCanvas();
		}
	}

	@Override
	final boolean onEnterKey(PaintOpInfo info) {
		return this.shapeHelper.onEnterKey();
	}

	@Override
	final void onToolChanged(boolean keepSelection) {
		// Ends the operation, then resets a second time with the same keepSelection choice.
		this.finishOperation(keepSelection, false, false, false);
		this.resetState(keepSelection, false);
	}

	/**
	 * keepSelection leaves the selection uncommitted, closing forces the state to idle,
	 * overlayCreated reports a hole overlay made by ensureHoleOverlay, and deleting is passed to
	 * selection.commit.
	 */
	final void finishOperation(boolean keepSelection, boolean closing, boolean overlayCreated,
			boolean deleting) {
		this.paintOverlay(this.canvas.getImage(), this.canvas.getImageGraphics(),
				keepSelection, closing, overlayCreated,
				deleting);
	}

	private void paintOverlay(BufferedImage image, Graphics2D graphics,
			boolean keepSelection, boolean closing, boolean overlayCreated, boolean deleting) {
		// In the idle state there is nothing to paint, so only the reset runs.
		if (this.state == 0) {
			this.resetState(false, closing);
		} else {
			boolean needsUpdate = false;
			boolean needsRepaint = false;
			if (this.holeOverlay != null) {
				// The hole overlay is painted directly into the canvas image, and its outline is
				// added to the affected area.
				this.holeOverlay.paintOn(image, graphics);
				this.canvas.getAffectedArea().add(this.holeOverlay.getOutline());
				// An update is requested when a newly made hole overlay closes with the tool, or
				// when no selection remains or it floats.
				if (this.holeOverlay != null
						&& (overlayCreated && closing || !this.selection
								.hasSelection()
								|| this.selection.isFloating())) {
					needsUpdate = true;
				}

				needsRepaint = true;
			}

			// A floating overlay this tool did not make also needs an update.
			if (!this.selectionMade
					&& this.selection.getOverlay() != null
					&& this.selection.isFloating()) {
				needsUpdate = true;
			}

			if (closing && this.selection.getOverlay() != null) {
				needsUpdate = true;
			}

			if (this.selection.hasChanges()) {
				needsUpdate = true;
			}

			// Without keepSelection, a selection is committed, and the commit replaces the update
			// request; with no selection, the ghost shape and the selection are dropped.
			if (!keepSelection) {
				if (this.selection.hasSelection()) {
					this.selection.commit(deleting);
					needsUpdate = false;
				} else {
					this.trackedItems.remove(this.ghostOverlay);
					this.ghostOverlay = null;
					this.selection.reset();
				}

				needsRepaint = true;
			}

			if (needsRepaint) {
				this.canvas.repaint();
			}

			if (needsUpdate) {
				// Runs only when one of the checks above asked for an update.
				this.canvas.finishOperation(false, true);
			}

			this.resetState(keepSelection, closing);
		}

	}

	@Override
	final void clearSelectionUi() {
		this.resetState(false, false);
	}

	private void resetState(boolean keepSelection, boolean closing) {
		// Tracked items are cleared first, so any overlay added to them is dropped; the selection
		// itself is reset only when keepSelection is false.
		this.trackedItems.clear();
		if (!keepSelection) {
			this.selection.reset();
		}

		// The state becomes 0 when no selection is left or the tool is closing, and 2 otherwise.
		if (!this.selection.hasSelection()) {
			this.setState((byte) 0);
		} else if (closing) {
			this.setState((byte) 0);
		} else {
			this.setState((byte) 2);
		}

		this.trackedItems.remove(this.ghostOverlay);
		this.ghostOverlay = null;
		this.shapeHelper.reset();
		this.refreshControls();
		this.lastGhostOverlay = null;
		this.holeOverlay = null;
		this.grabbed = false;
		this.selectionMade = false;
		this.pastedImage = false;
		this.pointerReleased = false;
		this.dragStart = null;
		this.lastX = 0;
		this.lastY = 0;
		this.startX = 0;
		this.startY = 0;
		this.anchorX = 0;
		this.anchorY = 0;
		// The affected area is reset last, after paintOverlay has added the hole overlay's outline
		// to it.
		this.canvas.getAffectedArea().reset();
	}

	/**
	 * True when no overlay exists. With an overlay, it is true only for a selection this tool made
	 * that has not been grabbed, is not floating and has not been marked released by refreshTool.
	 */
	final boolean canAlterSelection() {
		return this.selection.getOverlay() == null
				|| this.selectionMade && !this.grabbed
						&& !this.selection.isFloating()
						&& !this.pointerReleased;
	}

	/**
	 * The Cut and Copy buttons, the channel combo and each sub tool's controls are enabled or
	 * disabled together, following canAlterSelection.
	 */
	private void refreshControls() {
		boolean enabled = this.canAlterSelection();
		Iterator iterator = this.subTools.iterator();

		while (iterator.hasNext()) {
			((SlTlSubTl) iterator.next()).setControlsEnabled(enabled);
		}

		this.cutButton.setEnabled(enabled);
		this.copyButton.setEnabled(enabled);
		this.channelHelper.setComboEnabled(enabled);
	}

}
