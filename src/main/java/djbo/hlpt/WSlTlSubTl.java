/*
 * Implements the wand mode of the scissors selection tool. It builds the wand's option controls,
 * turns a canvas click into a per-pixel mask, and hands that mask to the parent tool as its
 * selection. A click reaches applyOperation, which either passes drags on to an existing selection
 * or queues selectAt. selectAt picks a search rectangle and runs either a breadth-first spread
 * from the clicked pixel (local) or a scan of every pixel in the rectangle (global), then installs
 * the resulting ImGraphOvrl. The click point and the filter shape are stored on the parent tool,
 * so refreshSelection can repeat the same selection when the strength, channel, neighbour rule or
 * mode changes. Both searches use one mask layout: one byte per pixel of the clamped rectangle,
 * row-major, where 1 means selected.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class WSlTlSubTl extends SlTlSubTl {

	/**
	 * Its rounded value is passed as the degree to every colour range helper. colorRegionSelect
	 * treats 255 as "select every pixel" without reading any colour.
	 */
	private ColChannelBar   strengthBar;
	/**
	 * Only visible in local mode. When selected, floodSelect also selects areas that are
	 * completely enclosed by the spread region.
	 */
	private JToggleButton   includeInsideButton;
	/**
	 * Both radios sit in one ButtonGroup, so exactly one is selected. Local runs floodSelect and
	 * global runs colorRegionSelect.
	 */
	private JRadioButton    localSelectRadio,
			globalSelectRadio;
	/**
	 * Selected means the spread visits eight neighbours, diagonals included; otherwise it visits
	 * four.
	 */
	private JToggleButton   neighbour8Button;

	WSlTlSubTl(HP host, ImCanv canvas, ScsTl tool) {
		super(host, canvas, tool);
	}

	@Override
	final String getTitle() {
		return "Wand";
	}

	@Override
	final void appendHelp(StyledDocument doc) {
		// Each inner array is one run: plain text, text with a second entry naming its style, or
		// an icon.
		QG.appendRuns(doc, new Object[][]{{"\n\n              "},
			{"Wand", "regular_und"},
			{" "}, {UIUtils.loadImageIcon("small_wand.gif")},
			{" :  This allows an area to be automatically grabbed by expanding out from the pixel clicked on."},
			{"\n              Use the "}, {"Local select", "regular_und"},
			{" option to grab only pixels that can be reached by expanding out from the one clicked on."},
			{"\n              Use the "}, {"Global select", "regular_und"},
			{" option to grab all pixels on the paint canvas similar to the colour clicked on."},
			{"\n              Use the "}, {"Wand selection strength", "regular_und"},
			{" slider to increase / decrease the selection of neighbouring colours "},
			{"\n              (only works up until the selected area is moved)."},
			{"\n              The "}, {"Neighbour rule", "regular_und"},
			{" lets you decide if the wand will also grab diagonally adjacent pixels (8 neighbours)"},
			{"\n              or only pixels up, down, left and right (4 neighbours)."},
			{"\n              If the  "}, {UIUtils.loadImageIcon("wandlass_ins.gif")},
			{"  button is filled then all pixels inside the borders of the area will be selected, "},
			{"\n              even if they are very different to the colour of the pixel clicked on."},
			{"\n              E.g. if the  "}, {UIUtils.loadImageIcon("wandlass_ins.gif")},
			{"  button is on and the body of a large black letter \""}, {"O", "bold"},
			{"\" is clicked on with the wand, "},
			{"\n              then the black body and the inner white pixels will be grabbed."},
			{"\n              If the  "}, {UIUtils.loadImageIcon("wandlass_no_ins.gif")},
			{"  button is hollow then only the black body will be selected."}});
	}

	@Override
	final JPanel createMainPanel() {
		// The starting strength is the saved "scissors_wand" value, or 0 if none is stored. The
		// bar spans 0.0 to 255.0.
		strengthBar = ColChannelBFactory.createHsbPixelBar(128, 15, true, 0.0, 255.0, PFileManager.getInt("scissors_wand", 0),
				(byte) 2, 1.0, new JLabel(UIUtils.loadImageIcon("small_wand.gif")));
		// The tooltip reads the bar's own lower and upper ends, so its text follows the bar's
		// actual range.
		strengthBar.setToolTip("<html>Wand selection strength.<br>Strength "
			+ strengthBar.getLowerInt() + " selects just the colour clicked on.<br>"
			+ "Strength " + strengthBar.getUpperInt() + " selects all colours.</html>");
		strengthBar.registerComponents(host);
		// Every strength change calls refreshSelection. That call does nothing unless a selection
		// exists and the parent tool still allows it to be altered.
		strengthBar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				refreshSelection();
			}
		}, false);
		ImageIcon on = UIUtils.loadImageIcon("wandlass_ins.gif");
		includeInsideButton = UIUtils.createToggleButton(UIUtils.loadImageIcon("wandlass_no_ins.gif"), on, 4, 4,
				"Optionally also select pixels inside area with wand");
		host.bindActions(includeInsideButton, null);
		// Inside filling is on by default when no preference has been saved.
		includeInsideButton.setSelected(PFileManager.getBoolean("scissors_wand_inc_inside", true));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(strengthBar.getPanel());
		panel.add(UIUtils.createSizedPanel(3, 1));
		panel.add(includeInsideButton);
		// Toggling inside filling recomputes the current selection, so the fill appears or
		// disappears at once.
		includeInsideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				refreshSelection();
			}
		});
		return panel;
	}

	@Override
	final JToggleButton createToggleButton() {
		JToggleButton button = UIUtils.createToggleButton("wand.gif", "wand_on.gif", 5, 4, "Select area with wand (expands out to area)");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Read before setActiveSubTool, so it still names the sub-tool that was active
				// before this click.
				JToggleButton previousToggle = parentTool.activeToggle;
				parentTool.setActiveSubTool(self);
				// A selection in progress (state 2) is finished unless the wand was reached
				// straight from the shape sub-tool while that selection was unfinished and not
				// floating, grabbed, pasted or released. In that case the operation stays open.
				if (parentTool.state == 2 && (parentTool.selection.isFloating() || parentTool.pointerReleased
					|| parentTool.grabbed || !parentTool.selectionMade || parentTool.pastedImage
					|| previousToggle != parentTool.shapeSubTool.getToggleButton())) {
					parentTool.finishOperation(false, false, false, false);
				} else if (parentTool.state == 1) {
					parentTool.clearSelectionUi();
					canvas.repaint();
				}
			}
		});
		return button;
	}

	@Override
	final JPanel createExtraPanel() {
		// Any value other than exactly "Global", including a missing preference, starts the wand
		// in local mode.
		String selType = PFileManager.getString("scissors_wand_sel_type");
		globalSelectRadio = new JRadioButton("Global select", "Global".equals(selType));
		Font font = globalSelectRadio.getFont().deriveFont(Font.ITALIC);
		host.bindActions(globalSelectRadio, null);
		globalSelectRadio.setFont(font);
		globalSelectRadio.setToolTipText("Grab all pixels with wand that are coloured like the pixel clicked on");
		// Given the opposite state to the global radio so that exactly one radio starts selected.
		localSelectRadio = new JRadioButton("Local select", !globalSelectRadio.isSelected());
		host.bindActions(localSelectRadio, null);
		localSelectRadio.setFont(font);
		localSelectRadio.setToolTipText("Grab pixels with wand expanding out from the pixel clicked on");
		ButtonGroup bg = new ButtonGroup();
		bg.add(localSelectRadio);
		bg.add(globalSelectRadio);
		JPanel radioPanel = new JPanel(new GridLayout(2, 1));
		radioPanel.add(localSelectRadio);
		radioPanel.add(globalSelectRadio);
		// includeInsideButton is created in createMainPanel, so that method must run before this
		// one. The inside fill and the neighbour rule only affect floodSelect, so both are hidden
		// in global mode.
		includeInsideButton.setVisible(localSelectRadio.isSelected());
		neighbour8Button = UIUtils.createToggleButton("neighbour4.gif", "neighbour8.gif", 5, 4,
			"Grab adjacent 4 or 8 pixels spreading out from the one clicked on");
		host.bindActions(neighbour8Button, null);
		neighbour8Button.setSelected(PFileManager.getBoolean("wand_neigh_8", false));
		final JPanel neighPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		neighPanel.add(new JLabel("Neighbour rule:"));
		neighPanel.add(neighbour8Button);
		neighPanel.setVisible(localSelectRadio.isSelected());
		// Switching radios fires DESELECTED on one and SELECTED on the other. Reacting only to
		// SELECTED runs the update once per switch, while the neighbour toggle reacts to both of
		// its states.
		ItemListener il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED || ie.getSource() == neighbour8Button) {
					includeInsideButton.setVisible(localSelectRadio.isSelected());
					neighPanel.setVisible(localSelectRadio.isSelected());
					refreshSelection();
				}
			}
		};
		localSelectRadio.addItemListener(il);
		globalSelectRadio.addItemListener(il);
		neighbour8Button.addItemListener(il);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));
		panel.add(radioPanel);
		panel.add(neighPanel);
		return panel;
	}

	@Override
	final void savePreferences() {
		// These four keys are the ones read back in createMainPanel and createExtraPanel.
		PFileManager.putInt("scissors_wand", strengthBar.getRoundedValue());
		PFileManager.putBoolean("scissors_wand_inc_inside", includeInsideButton.isSelected());
		PFileManager.putString("scissors_wand_sel_type", (localSelectRadio.isSelected() ? "Local" : "Global"));
		PFileManager.putBoolean("wand_neigh_8", neighbour8Button.isSelected());
	}

	@Override
	final void setControlsEnabled(boolean enabled) {
		// Only the strength bar follows the enabled flag; the other controls keep their state.
		strengthBar.setEnabled(enabled);
	}

	/**
	 * True when the parent tool holds anything a press should drag rather than replace: a
	 * selection, unconfirmed changes before any selection was made, a grabbed or pasted image, or
	 * a released pointer.
	 */
	final boolean hasActiveSelection() {
		return (parentTool.selection.hasSelection() || (!parentTool.selectionMade && parentTool.selection.hasChanges())
			|| parentTool.grabbed || parentTool.pastedImage || parentTool.pointerReleased);
	}

	@Override
	final void applyOperation(final PaintOpInfo info) {
		// With something already selected, the press goes to the parent tool's drag handling;
		// otherwise a new wand selection is made at the pressed point.
		if (hasActiveSelection()) {
			parentTool.handleDrag(info);
		} else {
			// The selection runs later through the host's action queue, using the coordinate
			// captured in info.
			host.queueAction(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					selectAt(info.coord.x, info.coord.y, parentTool.ghostOverlay);
				}
			}, null);
		}
	}

	final void selectAt(int clickX, int clickY, GhostDashLnShapeGraphOvrl filterGOvrl) {
		BufferedImage image = canvas.getImage();
		// The state is captured before anything changes, because a successful selection below
		// switches it to 2.
		byte tempState = parentTool.state;
		int canW = image.getWidth();
		int canH = image.getHeight();
		// Clicks outside the canvas are ignored and leave the current selection untouched.
		if (clickX < 0 || clickY < 0 || clickX >= canW || clickY >= canH) {
			return;
		}
		// Create temp graph to store result.
		ImGraphOvrl tempGOvrl;
		Rectangle regionBnds;
		// The search is limited to the ghost shape's bounds only when a selection is in progress
		// (state 2) and the click lands inside that shape. Otherwise the whole canvas is searched, with
		// no ghost filter.
		if (tempState != 2 || filterGOvrl == null || !filterGOvrl.containsPoint(clickX, clickY)) {
			regionBnds = new Rectangle(0, 0, canW, canH);
			filterGOvrl = null;
		} else {
			regionBnds = filterGOvrl.getBounds();
		}
		// The radio chosen now decides the search, so a refresh after switching modes reruns the
		// same click in the new mode.
		if (localSelectRadio.isSelected()) {
			tempGOvrl = floodSelect(image, clickX, clickY, strengthBar.getRoundedValue(),
				regionBnds, filterGOvrl, includeInsideButton.isSelected());
		} else {
			tempGOvrl = colorRegionSelect(image, clickX, clickY, strengthBar.getRoundedValue(),
				regionBnds, filterGOvrl);
		}
		// Now finish
		if (tempGOvrl == null) {
			// A null result clears the selection display instead of installing an empty overlay.
			parentTool.clearSelectionUi();
		} else { // selection complete
			// The ghost shape is dropped from the tracked items. The filter actually used, null
			// when the whole canvas was searched, is saved as lastGhostOverlay so refreshSelection
			// repeats the same restriction.
			parentTool.trackedItems.remove(parentTool.ghostOverlay);
			parentTool.ghostOverlay = null;
			parentTool.lastGhostOverlay = filterGOvrl;
			parentTool.selection.setOverlay(tempGOvrl);
			parentTool.selectionMade = true;
			parentTool.setState((byte) 2);
			canvas.setSelectionShown(true);
			// All six coordinates are set to the click, so refreshSelection reruns from the same
			// seed and later drags start from it.
			parentTool.startX = clickX;
			parentTool.startY = clickY;
			parentTool.lastX = clickX;
			parentTool.lastY = clickY;
			parentTool.anchorX = clickX;
			parentTool.anchorY = clickY;
			canvas.repaint();
		}
	}

	@Override
	final void onChannelChanged() {
		// Both searches read the comparison channel from channelHelper, so a channel change must
		// recompute the selection.
		refreshSelection();
	}

	final void refreshSelection() {
		// Reruns selectAt through the host queue with the seed and filter saved by the last
		// successful selection. Because state is then 2, a saved ghost filter is applied again
		// whenever the seed lies inside it.
		if (parentTool.selection.hasSelection() && parentTool.canAlterSelection()) {
			host.queueAction(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					selectAt(parentTool.startX, parentTool.startY, parentTool.lastGhostOverlay);
				}
			}, null);
		}
	}

	/**
	 * Breadth-first spread from the seed over neighbours whose colour falls within the seed's
	 * range on the chosen channel. Accepted pixels are marked 1, and pixels next to a rejected or
	 * out-of-bounds neighbour are recorded as edge points with bits naming the failing sides. The
	 * result is null only when the seed is outside the image.
	 */
	private ImGraphOvrl floodSelect(final BufferedImage image, final int sXimg, final int sYimg,
		int degree,
		final Rectangle regionBnds,
		final GhostDashLnShapeGraphOvrl ghostGraph, final boolean includeInside) {
		ImGraphOvrl tempGOvrl = null;
		final int canW = image.getWidth();
		final int canH = image.getHeight();
		if (sXimg < 0 || sYimg < 0 || sXimg >= canW || sYimg >= canH) {
			return tempGOvrl;
		}
		// Every neighbour is compared with ranges built from this seed colour, not with the pixel
		// it spreads from, so a slow gradient cannot carry the region beyond the seed's tolerance.
		final int seedRgb = image.getRGB(sXimg, sYimg);
		// Each row holds a neighbour's {X, Y} and the bits added to the
		// edge point when that neighbour is not taken into the area.
		boolean neigh8 = neighbour8Button.isSelected();
		final int neighbourCount = neigh8 ? 8 : 4;
		final int[][] neighbours = new int[neighbourCount][3];
		// Each orthogonal neighbour owns one bit, 1, 2, 4 or 8, so a pixel's edgeBits can record
		// any mix of failing sides.
		neighbours[0][2] = 1;
		neighbours[1][2] = 2;
		neighbours[2][2] = 4;
		neighbours[3][2] = 8;
		// Diagonal rows carry the bits of the two sides they touch rather than bits of their own.
		if (neigh8) {
			neighbours[4][2] = 5;
			neighbours[5][2] = 6;
			neighbours[6][2] = 9;
			neighbours[7][2] = 10;
		}

		// Clamp the region bounds to the image
		final int constrainXleft = regionBnds.x;
		final int constrainXright = regionBnds.x + regionBnds.width;
		final int constrainYtop = regionBnds.y;
		final int constrainYbott = regionBnds.y + regionBnds.height;
		final int constrainXleftSafe, constrainXrightSafe, constrainYtopSafe, constrainYbottSafe;
		int tempX, tempY;
		// Each bound is clamped into 0 to size-1. For a 640 by 480 canvas searched whole, the
		// right bound 640 becomes 639 and the bottom bound 480 becomes 479.
		constrainXleftSafe = ((tempX = (constrainXleft < 0 ? 0 : constrainXleft)) > canW - 1 ? canW - 1 : tempX);
		constrainXrightSafe = ((tempX = (constrainXright < 0 ? 0 : constrainXright)) > canW - 1 ? canW - 1 : tempX);
		constrainYtopSafe = ((tempY = (constrainYtop < 0 ? 0 : constrainYtop)) > canH - 1 ? canH - 1 : tempY);
		constrainYbottSafe = ((tempY = (constrainYbott < 0 ? 0 : constrainYbott)) > canH - 1 ? canH - 1 : tempY);

		// The right and bottom bounds are inclusive, hence the +1. In the 640 case the width is
		// 639-0+1=640. For ghost bounds x=10, width=20 on a larger canvas it is 30-10+1=21, so the
		// column at x+width is searched too.
		Rectangle regionBndsCropped = new Rectangle(constrainXleftSafe, constrainYtopSafe,
			constrainXrightSafe - constrainXleftSafe + 1,
			constrainYbottSafe - constrainYtopSafe + 1);
		final int rBW = regionBndsCropped.width;
		final int rBH = regionBndsCropped.height;
		final Point start = new Point(sXimg, sYimg);
		// The initial capacity is the rectangle's perimeter, a guess at how many edge points a
		// region yields.
		EdgePoints edges = new EdgePoints(new HashSet<Point>(rBW * 2 + rBH * 2));
		// A first-in first-out queue, which makes the spread breadth-first.
		final LinkedList<int[]> spreadPts = new LinkedList<int[]>(); // arrays are {X, Y}
		spreadPts.addLast(new int[]{start.x, start.y});
		// Mask values: 0 untouched, 1 selected. Values 2 and 3 appear only temporarily during the
		// inside fill.
		byte[] markedPix = new byte[rBW * rBH]; // zero initially
		// Codes handled below: 0 per-component RGB ranges, 1 hue, 2 saturation, 3 brightness, 4
		// lightness. Any other code leaves only the seed marked.
		int comparisonSpace = parentTool.channelHelper.getSelectedChannel();
		if (0 == comparisonSpace) {
			int[][] ranges = Cols.colourRanges(seedRgb, degree);
			final int RdnLimit = ranges[0][0];
			final int RupLimit = ranges[0][1];
			final int GdnLimit = ranges[1][0];
			final int GupLimit = ranges[1][1];
			final int BdnLimit = ranges[2][0];
			final int BupLimit = ranges[2][1];
			// The same loop shape repeats in every channel branch. A pixel may be queued several
			// times before its first visit, and the mark check on removal ensures each one is
			// processed once. Index example: with the rectangle at left 10, top 20 and rBW 50,
			// point (15,22) maps to 5+2*50=105.
			while (!spreadPts.isEmpty()) {
				final int[] pt = spreadPts.removeFirst();
				final int pX = pt[0];
				final int pY = pt[1];
				final int onImIndX = pX - constrainXleftSafe;
				final int onImIndY = pY - constrainYtopSafe;
				final int subIndex = onImIndX + (onImIndY * rBW);
				if (markedPix[subIndex] == 1) {
					continue;
				}
				markedPix[subIndex] = 1;
				Geo.fillNeighbours(neighbours, pX, pY, neigh8);
				byte edgeBits = 0;
				for (int n = 0; n < neighbourCount; n++) {
					final int pXa = neighbours[n][0];
					final int pYa = neighbours[n][1];
					// Neighbours outside the clamped rectangle or the ghost shape count as
					// boundary. Their bit is added and their colour is never read, which keeps
					// getRGB and the mask index inside range.
					if (pXa < constrainXleftSafe || pYa < constrainYtopSafe || pXa > constrainXrightSafe || pYa > constrainYbottSafe
						|| (ghostGraph != null ? !ghostGraph.containsPoint(pXa, pYa) : false)) {
						edgeBits |= neighbours[n][2];
						continue;
					}
					final int rgb = image.getRGB(pXa, pYa);
					final int redAval = (rgb >> 16) & 255;
					final int greenAval = (rgb >> 8) & 255;
					final int blueAval = (rgb) & 255;
					// A neighbour passes only when red, green and blue each lie within their own
					// seed range.
					if (redAval >= RdnLimit && redAval <= RupLimit
						&& greenAval >= GdnLimit && greenAval <= GupLimit
						&& blueAval >= BdnLimit && blueAval <= BupLimit) {
						// Accepted neighbours are queued even if already marked; the duplicates
						// are dropped when removed.
						spreadPts.addLast(new int[]{pXa, pYa});
					} else {
						edgeBits |= neighbours[n][2];
					}
				}
				// Only pixels with at least one failing side become edge points. The bits ride on
				// an anonymous Point subclass, and since each pixel is visited once it is added at
				// most once.
				if (edgeBits != 0) {
					final byte bits = edgeBits;
					edges.add(new Point(pX, pY) {
						byte edgeBits = bits;
					});
				}
			}
		} else if (3 == comparisonSpace) {
			// Same spread as the RGB branch, but with a single brightness range test.
			float[] ranges = Cols.brightnessRange(seedRgb, degree);
			final float brightnessDownLimit = ranges[0];
			final float brightnessUpLimit = ranges[1];
			while (!spreadPts.isEmpty()) {
				final int[] pt = spreadPts.removeFirst();
				final int pX = pt[0];
				final int pY = pt[1];
				final int onImIndX = pX - constrainXleftSafe;
				final int onImIndY = pY - constrainYtopSafe;
				final int subIndex = onImIndX + (onImIndY * rBW);
				if (markedPix[subIndex] == 1) {
					continue;
				}
				markedPix[subIndex] = 1;
				Geo.fillNeighbours(neighbours, pX, pY, neigh8);
				byte edgeBits = 0;
				for (int n = 0; n < neighbourCount; n++) {
					final int pXa = neighbours[n][0];
					final int pYa = neighbours[n][1];
					if (pXa < constrainXleftSafe || pYa < constrainYtopSafe || pXa > constrainXrightSafe || pYa > constrainYbottSafe
						|| (ghostGraph != null ? !ghostGraph.containsPoint(pXa, pYa) : false)) {
						edgeBits |= neighbours[n][2];
						continue;
					}
					final int rgb = image.getRGB(pXa, pYa);
					final float brightnessAval = ImUtils.getBrightness(rgb);
					if (brightnessAval >= brightnessDownLimit && brightnessAval <= brightnessUpLimit) {
						spreadPts.addLast(new int[]{pXa, pYa});
					} else {
						edgeBits |= neighbours[n][2];
					}
				}
				if (edgeBits != 0) {
					final byte bits = edgeBits;
					edges.add(new Point(pX, pY) {
						byte edgeBits = bits;
					});
				}
			}
		} else if (1 == comparisonSpace) {
			// A grey seed switches to the saturation branch that follows this chain; it is a
			// separate if, not an else-if. The degree is forced to 0 unless the strength is 255.
			// Example: strength 100 on a grey seed compares saturation with degree 0.
			if (Cols.isGrey(seedRgb)) {
				comparisonSpace = 2;
				if (degree < 255) {
					degree = 0;
				}
			} else {
				// Half the strength is used as the hue tolerance; strength 100 passes 50f. A
				// neighbour passes if its hue lies in any one of the three returned ranges.
				float[][] ranges = Cols.hueRanges(seedRgb, degree * 0.5f);
				final float hueADownlimit, hueAuplimit;
				final float hueBDownlimit, hueBuplimit;
				final float hueCDownlimit, hueCuplimit;
				hueADownlimit = ranges[0][0];
				hueAuplimit = ranges[0][1];
				hueBDownlimit = ranges[1][0];
				hueBuplimit = ranges[1][1];
				hueCDownlimit = ranges[2][0];
				hueCuplimit = ranges[2][1];
				while (!spreadPts.isEmpty()) {
					final int[] pt = spreadPts.removeFirst();
					final int pX = pt[0];
					final int pY = pt[1];
					final int onImIndX = pX - constrainXleftSafe;
					final int onImIndY = pY - constrainYtopSafe;
					final int subIndex = onImIndX + (onImIndY * rBW);
					if (markedPix[subIndex] == 1) {
						continue;
					}
					markedPix[subIndex] = 1;
					Geo.fillNeighbours(neighbours, pX, pY, neigh8);
					byte edgeBits = 0;
					for (int n = 0; n < neighbourCount; n++) {
						final int pXa = neighbours[n][0];
						final int pYa = neighbours[n][1];
						if (pXa < constrainXleftSafe || pYa < constrainYtopSafe || pXa > constrainXrightSafe || pYa > constrainYbottSafe
							|| (ghostGraph != null ? !ghostGraph.containsPoint(pXa, pYa) : false)) {
							edgeBits |= neighbours[n][2];
							continue;
						}
						final int rgb = image.getRGB(pXa, pYa);
						final float hueAval = ImUtils.getHue(rgb);
						// Grey neighbours are rejected unless the strength is 255, even when their
						// hue value lies within a range.
						if ((degree == 255
							|| !Cols.isGrey(rgb))
							&& ((hueAval >= hueBDownlimit && hueAval <= hueBuplimit)
							|| (hueAval >= hueCDownlimit && hueAval <= hueCuplimit)
							|| (hueAval >= hueADownlimit && hueAval <= hueAuplimit))) {
							spreadPts.addLast(new int[]{pXa, pYa});
						} else {
							edgeBits |= neighbours[n][2];
						}
					}
					if (edgeBits != 0) {
						final byte bits = edgeBits;
						edges.add(new Point(pX, pY) {
							byte edgeBits = bits;
						});
					}
				}
			}
		} else if (4 == comparisonSpace) {
			// Same spread again, testing each neighbour's lightness against the seed's range.
			float[] ranges = Cols.lightnessRange(seedRgb, degree);
			final float luminanceDownLimit = ranges[0];
			final float luminanceUpLimit = ranges[1];
			while (!spreadPts.isEmpty()) {
				final int[] pt = spreadPts.removeFirst();
				final int pX = pt[0];
				final int pY = pt[1];
				final int onImIndX = pX - constrainXleftSafe;
				final int onImIndY = pY - constrainYtopSafe;
				final int subIndex = onImIndX + (onImIndY * rBW);
				if (markedPix[subIndex] == 1) {
					continue;
				}
				markedPix[subIndex] = 1;
				Geo.fillNeighbours(neighbours, pX, pY, neigh8);
				byte edgeBits = 0;
				for (int n = 0; n < neighbourCount; n++) {
					final int pXa = neighbours[n][0];
					final int pYa = neighbours[n][1];
					if (pXa < constrainXleftSafe || pYa < constrainYtopSafe || pXa > constrainXrightSafe || pYa > constrainYbottSafe
						|| (ghostGraph != null ? !ghostGraph.containsPoint(pXa, pYa) : false)) {
						edgeBits |= neighbours[n][2];
						continue;
					}
					final int rgb = image.getRGB(pXa, pYa);
					final float luminanceAval = ImUtils.getLightness(rgb);
					if (luminanceAval >= luminanceDownLimit && luminanceAval <= luminanceUpLimit) {
						spreadPts.addLast(new int[]{pXa, pYa});
					} else {
						edgeBits |= neighbours[n][2];
					}
				}
				if (edgeBits != 0) {
					final byte bits = edgeBits;
					edges.add(new Point(pX, pY) {
						byte edgeBits = bits;
					});
				}
			}
		}
		// Reached when the saturation channel is chosen and also when the hue branch fell back on
		// a grey seed.
		if (2 == comparisonSpace) {
			float[] ranges = Cols.saturationRange(seedRgb, degree);
			final float saturationDownLimit = ranges[0];
			final float saturationUpLimit = ranges[1];
			while (!spreadPts.isEmpty()) {
				final int[] pt = spreadPts.removeFirst();
				final int pX = pt[0];
				final int pY = pt[1];
				final int onImIndX = pX - constrainXleftSafe;
				final int onImIndY = pY - constrainYtopSafe;
				final int subIndex = onImIndX + (onImIndY * rBW);
				if (markedPix[subIndex] == 1) {
					continue;
				}
				markedPix[subIndex] = 1;
				Geo.fillNeighbours(neighbours, pX, pY, neigh8);
				byte edgeBits = 0;
				for (int n = 0; n < neighbourCount; n++) {
					final int pXa = neighbours[n][0];
					final int pYa = neighbours[n][1];
					if (pXa < constrainXleftSafe || pYa < constrainYtopSafe || pXa > constrainXrightSafe || pYa > constrainYbottSafe
						|| (ghostGraph != null ? !ghostGraph.containsPoint(pXa, pYa) : false)) {
						edgeBits |= neighbours[n][2];
						continue;
					}
					final int rgb = image.getRGB(pXa, pYa);
					final float saturationAval = ImUtils.getSaturation(rgb);
					if (saturationAval >= saturationDownLimit && saturationAval <= saturationUpLimit) {
						spreadPts.addLast(new int[]{pXa, pYa});
					} else {
						edgeBits |= neighbours[n][2];
					}
				}
				if (edgeBits != 0) {
					final byte bits = edgeBits;
					edges.add(new Point(pX, pY) {
						byte edgeBits = bits;
					});
				}
			}
		}
		// Areas of unmarked pixels that stay within the edge points' bounding box, and inside the
		// ghost, are completely enclosed by the selection and get selected too.
		if (includeInside) {
			// The bounding box of all edge points limits both the hole search and the final
			// clean-up pass.
			int maxX = Integer.MIN_VALUE,
				maxY = Integer.MIN_VALUE,
				minX = Integer.MAX_VALUE,
				minY = Integer.MAX_VALUE;
			{
				Iterator<Point> it;
				for (it = edges.iterator(); it.hasNext();) {
					Point eg = it.next();
					if (eg.x < minX) {
						minX = eg.x;
					}
					if (eg.x > maxX) {
						maxX = eg.x;
					}
					if (eg.y < minY) {
						minY = eg.y;
					}
					if (eg.y > maxY) {
						maxY = eg.y;
					}
				}
			}
			// Look for fully enclosed areas:
			for (int Y = maxY; Y >= minY; Y--) {
				final int rowStart = (Y - constrainYtopSafe) * rBW;
				for (int X = maxX; X >= minX; X--) {
					final int startIndex = rowStart + (X - constrainXleftSafe);
					// Nonzero means selected (1), being explored (2) or already found open (3).
					if (markedPix[startIndex] != 0) { // not available or already checked
						continue;
					}
					// set when the area reaches past the edge bounds
					boolean foundArea = false;
					int maX = X;
					int miX = X;
					int miY = Y;
					int maY = Y;
					final LinkedList<int[]> holeSpreadPts = new LinkedList<int[]>(); // arrays are {X, Y}
					// Add start point position to list
					holeSpreadPts.addLast(new int[]{X, Y});
					while (!holeSpreadPts.isEmpty()) {
						final int[] pt = holeSpreadPts.removeFirst();
						final int X2 = pt[0];
						final int Y2 = pt[1];
						final int onImIndX = X2 - constrainXleftSafe;
						final int onImIndY = Y2 - constrainYtopSafe;
						final int subindex = onImIndX + (onImIndY * rBW);
						if (markedPix[subindex] != 0) {
							continue;
						}
						// Value 2 tags the pixel as part of the current candidate. The candidate's
						// own bounding box is kept so the relabel loops below only scan that box.
						markedPix[subindex] = 2;
						if (X2 < miX) {
							miX = X2;
						}
						if (X2 > maX) {
							maX = X2;
						}
						if (Y2 < miY) {
							miY = Y2;
						}
						if (Y2 > maY) {
							maY = Y2;
						}
						Geo.fillNeighbours(neighbours, X2, Y2, neigh8);
						for (int n = 0; n < neighbourCount; n++) {
							final int pXa = neighbours[n][0];
							final int pYa = neighbours[n][1];
							// A neighbour beyond the edge box or outside the ghost means the
							// candidate is open to the outside. The flood still continues, so the
							// whole candidate gets labelled and none of its pixels starts another
							// search.
							if (pXa < minX || pYa < minY || pXa > maxX || pYa > maxY
								|| (ghostGraph != null ? !ghostGraph.containsPoint(pXa, pYa) : false)) {
								foundArea = true;
								continue;
							}
							final boolean add;
							// Only unmarked neighbours are queued, so selected pixels act as walls
							// and open areas found earlier are not entered again.
							final int subindexA = (pXa - constrainXleftSafe) + ((pYa - constrainYtopSafe) * rBW);
							add = markedPix[subindexA] == 0;
							if (add) {
								holeSpreadPts.addLast(new int[]{pXa, pYa});
							}
						}
					}
					// Only the current candidate holds value 2 at this point, because every
					// earlier one was already relabelled. Scanning its box therefore changes just
					// its pixels: 3 if open, 1 if enclosed.
					if (foundArea) {
						for (int y = maY; y >= miY; y--) {
							int subYX = (y - constrainYtopSafe) * rBW;
							for (int x = maX; x >= miX; x--) {
								final int subindex = subYX + (x - constrainXleftSafe);
								if (markedPix[subindex] == 2) {
									markedPix[subindex] = 3;
								}
							}
						}
					} else {
						for (int y = maY; y >= miY; y--) {
							int subYX = (y - constrainYtopSafe) * rBW;
							for (int x = maX; x >= miX; x--) {
								final int subindex = subYX + (x - constrainXleftSafe);
								if (markedPix[subindex] == 2) {
									markedPix[subindex] = 1;
									// Once any enclosed area is filled, the edge set is dropped
									// and null is passed to ImGraphOvrl, as colorRegionSelect
									// always does.
									edges = null;
								}
							}
						}
					}
				}
			}
			// Open areas revert from 3 to 0, so the returned mask holds only 0 and 1.
			for (int Y = maxY; Y >= minY; Y--) {
				int rowStart = (Y - constrainYtopSafe) * rBW;
				for (int X = maxX; X >= minX; X--) {
					int startIndex = rowStart + (X - constrainXleftSafe);
					if (markedPix[startIndex] == 3) {
						markedPix[startIndex] = 0;
					}
				}
			}
		}
		// The mask is indexed by regionBndsCropped, so the overlay receives that rectangle with
		// it.
		tempGOvrl = new ImGraphOvrl(image, host.selectionAlpha(), markedPix, edges, regionBndsCropped, canvas);
		return tempGOvrl;
	}

	/**
	 * Global select marks every pixel in the clamped rectangle, and inside the ghost if given,
	 * whose colour matches the seed's range. Connectivity plays no part and no edge points are
	 * built. The result is null only when the seed is outside the image.
	 */
	private ImGraphOvrl colorRegionSelect(final BufferedImage image, final int sXimg, final int sYimg, int degree, final Rectangle regionBnds, final GhostDashLnShapeGraphOvrl ghostGraph) {

		ImGraphOvrl tempGOvrl = null;
		final int canW = image.getWidth();
		final int canH = image.getHeight();
		if (sXimg < 0 || sYimg < 0 || sXimg >= canW || sYimg >= canH) {
			return tempGOvrl;
		}
		final int seedRgb = image.getRGB(sXimg, sYimg);
		{
			final int constrainXleft = regionBnds.x;
			final int constrainXright = regionBnds.x + regionBnds.width;
			final int constrainYtop = regionBnds.y;
			final int constrainYbott = regionBnds.y + regionBnds.height;
			// constrainBounds ensures that anything outside the selection is ignored
			final int constrainXleftSafe, constrainXrightSafe, constrainYtopSafe, constrainYbottSafe;
			int tempX, tempY;
			// Same clamping as in floodSelect: each bound goes into 0 to size-1, and the right and
			// bottom bounds stay inclusive.
			if ((tempX = (constrainXleft < 0 ? 0 : constrainXleft)) > canW - 1) {
				constrainXleftSafe = canW - 1;
			} else {
				constrainXleftSafe = tempX;
			}
			if ((tempX = (constrainXright < 0 ? 0 : constrainXright)) > canW - 1) {
				constrainXrightSafe = canW - 1;
			} else {
				constrainXrightSafe = tempX;
			}
			if ((tempY = (constrainYtop < 0 ? 0 : constrainYtop)) > canH - 1) {
				constrainYtopSafe = canH - 1;
			} else {
				constrainYtopSafe = tempY;
			}
			if ((tempY = (constrainYbott < 0 ? 0 : constrainYbott)) > canH - 1) {
				constrainYbottSafe = canH - 1;
			} else {
				constrainYbottSafe = tempY;
			}
			Rectangle regionBndsCropped = new Rectangle(constrainXleftSafe, constrainYtopSafe,
				constrainXrightSafe - constrainXleftSafe + 1,
				constrainYbottSafe - constrainYtopSafe + 1);
			final int rBW = regionBndsCropped.width;
			final int rBH = regionBndsCropped.height;
			byte[] markedPix = new byte[rBW * rBH]; // zero initially
			// At 255 every pixel in the rectangle and ghost is marked without reading any colour,
			// whatever the channel.
			if (degree == 255) { // all pixels selectable
				int subIndex,
					subIndexBPart,
					subIndexStart;
				// The loops run x outer, y inner, but the mask index is still row-major: column
				// offset plus row times rBW.
				for (int x = constrainXleftSafe; x <= constrainXrightSafe; x++) {
					subIndex = x - constrainXleftSafe;
					for (int y = constrainYtopSafe; y <= constrainYbottSafe; y++) {
						if (ghostGraph != null && !ghostGraph.containsPoint(x, y)) {
							continue;
						}
						subIndexBPart = rBW * (y - constrainYtopSafe);
						subIndexStart = subIndex + subIndexBPart;
						markedPix[subIndexStart] = 1;
					}
				}
			} else {
				// The remaining branches apply floodSelect's per-channel tests to every pixel
				// instead of to neighbours.
				int comparisonSpace = parentTool.channelHelper.getSelectedChannel();
				int subIndexStart;
				if (0 == comparisonSpace) {
					int[][] ranges = Cols.colourRanges(seedRgb, degree);
					final int RdnLimit = ranges[0][0];
					final int RupLimit = ranges[0][1];
					final int GdnLimit = ranges[1][0];
					final int GupLimit = ranges[1][1];
					final int BdnLimit = ranges[2][0];
					final int BupLimit = ranges[2][1];
					{
						int onImIndX;
						int rgb;
						int redAval, greenAval, blueAval;
						for (int x = constrainXleftSafe; x <= constrainXrightSafe; x++) {
							onImIndX = x - constrainXleftSafe;
							for (int y = constrainYtopSafe; y <= constrainYbottSafe; y++) {
								if (!(ghostGraph == null || ghostGraph.containsPoint(x, y))) {
									continue;
								}
								rgb = image.getRGB(x, y);
								redAval = (rgb >> 16) & 255;
								greenAval = (rgb >> 8) & 255;
								blueAval = (rgb) & 255;
								if (redAval >= RdnLimit && redAval <= RupLimit
									&& greenAval >= GdnLimit && greenAval <= GupLimit
									&& blueAval >= BdnLimit && blueAval <= BupLimit) {
									subIndexStart = onImIndX + ((y - constrainYtopSafe) * rBW);
									markedPix[subIndexStart] = 1;
								}
							}
						}
					}
				} else if (3 == comparisonSpace) {
					int onImIndX;
					float[] ranges = Cols.brightnessRange(seedRgb, degree);
					final float brightnessDownLimit = ranges[0];
					final float brightnessUpLimit = ranges[1];
					int rgb;
					for (int x = constrainXleftSafe; x <= constrainXrightSafe; x++) {
						onImIndX = x - constrainXleftSafe;
						for (int y = constrainYtopSafe; y <= constrainYbottSafe; y++) {
							if (!(ghostGraph == null || ghostGraph.containsPoint(x, y))) {
								continue;
							}
							rgb = image.getRGB(x, y);
							final float brightnessAval = ImUtils.getBrightness(rgb);
							if (brightnessAval >= brightnessDownLimit && brightnessAval <= brightnessUpLimit) {
								subIndexStart = onImIndX + ((y - constrainYtopSafe) * rBW);
								markedPix[subIndexStart] = 1;
							}
						}
					}
				} else if (1 == comparisonSpace) {
					// Here the degree is always below 255 because of the enclosing else, so the
					// grey-seed fallback always compares saturation with degree 0.
					if (Cols.isGrey(seedRgb)) {
						comparisonSpace = 2;
						if (degree < 255) {
							degree = 0;
						}
					} else {
						float[][] ranges = Cols.hueRanges(seedRgb, degree * 0.5f);
						final float hueADownlimit, hueAuplimit;
						final float hueBDownlimit, hueBuplimit;
						final float hueCDownlimit, hueCuplimit;
						hueADownlimit = ranges[0][0];
						hueAuplimit = ranges[0][1];
						hueBDownlimit = ranges[1][0];
						hueBuplimit = ranges[1][1];
						hueCDownlimit = ranges[2][0];
						hueCuplimit = ranges[2][1];
						{
							int onImIndX;
							int rgb;
							for (int x = constrainXleftSafe; x <= constrainXrightSafe; x++) {
								onImIndX = x - constrainXleftSafe;
								for (int y = constrainYtopSafe; y <= constrainYbottSafe; y++) {
									if (!(ghostGraph == null || ghostGraph.containsPoint(x, y))) {
										continue;
									}
									rgb = image.getRGB(x, y);
									final float hueAval = ImUtils.getHue(rgb);
									// In this branch the degree is always below 255, so grey
									// pixels are never selected by hue here.
									if ((degree == 255
										|| !Cols.isGrey(rgb))
										&& ((hueAval >= hueBDownlimit && hueAval <= hueBuplimit)
										|| (hueAval >= hueCDownlimit && hueAval <= hueCuplimit)
										|| (hueAval >= hueADownlimit && hueAval <= hueAuplimit))) {
										subIndexStart = onImIndX + ((y - constrainYtopSafe) * rBW);
										markedPix[subIndexStart] = 1;
									}
								}
							}
						}
					}
				} else if (4 == comparisonSpace) {
					int onImIndX;
					float[] ranges = Cols.lightnessRange(seedRgb, degree);
					final float luminanceDownLimit = ranges[0];
					final float luminanceUpLimit = ranges[1];
					int rgb;
					for (int x = constrainXleftSafe; x <= constrainXrightSafe; x++) {
						onImIndX = x - constrainXleftSafe;
						for (int y = constrainYtopSafe; y <= constrainYbottSafe; y++) {
							if (!(ghostGraph == null || ghostGraph.containsPoint(x, y))) {
								continue;
							}
							rgb = image.getRGB(x, y);
							final float luminanceAval = ImUtils.getLightness(rgb);
							if (luminanceAval >= luminanceDownLimit && luminanceAval <= luminanceUpLimit) {
								subIndexStart = onImIndX + ((y - constrainYtopSafe) * rBW);
								markedPix[subIndexStart] = 1;
							}
						}
					}
				}
				// Reached when saturation is the chosen channel and also after the hue branch's
				// grey-seed fallback.
				if (2 == comparisonSpace) {
					int onImIndX;
					float[] ranges = Cols.saturationRange(seedRgb, degree);
					final float saturationDownLimit = ranges[0];
					final float saturationUpLimit = ranges[1];
					int rgb;
					for (int x = constrainXleftSafe; x <= constrainXrightSafe; x++) {
						onImIndX = x - constrainXleftSafe;
						for (int y = constrainYtopSafe; y <= constrainYbottSafe; y++) {
							if (!(ghostGraph == null || ghostGraph.containsPoint(x, y))) {
								continue;
							}
							rgb = image.getRGB(x, y);
							final float saturationAval = ImUtils.getSaturation(rgb);
							if (saturationAval >= saturationDownLimit && saturationAval <= saturationUpLimit) {
								subIndexStart = onImIndX + ((y - constrainYtopSafe) * rBW);
								markedPix[subIndexStart] = 1;
							}
						}
					}
				}
			}
			// Create temp graph to store result.
			tempGOvrl = new ImGraphOvrl(image, host.selectionAlpha(), markedPix, null, regionBndsCropped, canvas);
		}
		return tempGOvrl;
	}
}
