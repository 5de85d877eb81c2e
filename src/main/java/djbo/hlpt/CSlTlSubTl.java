/*
 * Builds a selection from colour for the scissors tool. With nothing selected, a click queues
 * selectAt. selectAt tests each pixel's red, green and blue against the ranges that
 * Cols.colourRanges gives for the clicked colour and the tolerance. The matching pixels become a
 * whole-image mask overlay on the parent tool's selection. Once an area is selected, presses go to
 * the parent tool's drag handling instead. The tolerance bar reruns selectAt at the stored start
 * point while the selection can still change, and its value is saved under the scissors_colour
 * preference.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

/**
 * Colour sub-tool of the scissors tool: a click selects every pixel of the image whose colour is
 * within the tolerance of the clicked one, connected or not.
 */
final class CSlTlSubTl extends SlTlSubTl {
	private ColChannelBar toleranceBar;

	CSlTlSubTl(HP host, ImCanv canvas, ScsTl tool) {
		super(host, canvas, tool);
	}

	@Override
	final String getTitle() {
		return "Colour select";
	}

	@Override
	final void appendHelp(StyledDocument doc) {
		QG.appendRuns(doc, new Object[][] {{"\n\n              "}, {"Colour select", "regular_und"}, {" "},
				{UIUtils.loadImageIcon("colour_cube.gif")},
				{" :  This grabs every pixel of the image coloured like the pixel clicked on, wherever it is."},
				{"\n              Use the "}, {"Colour tolerance", "regular_und"},
				{" slider to also grab colours whose red, green and blue differ by up to that much"},
				{"\n              (only works up until the selected area is moved)."}});
	}

	@Override
	final JToggleButton createToggleButton() {
		JToggleButton button = UIUtils.createToggleButton("colour_cube.gif", 5, 4, "Select area by colour (grabs all pixels of the colour clicked on)");
		// Pressing the button makes this the active sub-tool and ends any operation in progress on
		// the parent tool.
		button.addActionListener(e -> {
			parentTool.setActiveSubTool(self);
			parentTool.finishOperation(false, false, false, false);
		});
		return button;
	}

	/** The tolerance slider, shown only while this sub-tool is active. */
	@Override
	final JPanel createExtraPanel() {
		// The bar runs from 0 to 255 and starts at the stored scissors_colour setting.
		toleranceBar = ColChannelBFactory.createHsbPixelBar(128, 15, true, 0.0, 255.0, PFileManager.getInt("scissors_colour", 0),
				(byte) 2, 1.0, new JLabel(UIUtils.loadImageIcon("colour_cube.gif")));
		toleranceBar.setToolTip("<html>Colour tolerance.<br>Tolerance " + toleranceBar.getLowerInt()
				+ " selects just the colour clicked on.<br>Tolerance " + toleranceBar.getUpperInt() + " selects all colours.</html>");
		toleranceBar.registerComponents(host);
		toleranceBar.setChangeListener(e -> {
			// re-runs at the first click while the selection may still change
			if (parentTool.selection.hasSelection() && parentTool.canAlterSelection()) {
				// It is queued through the host, like a click, and reuses the click point that
				// selectAt stored in startX and startY.
				host.queueAction(ae -> selectAt(parentTool.startX, parentTool.startY), null);
			}
		}, false);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(toleranceBar.getPanel());
		return panel;
	}

	@Override
	final void savePreferences() {
		PFileManager.putInt("scissors_colour", toleranceBar.getRoundedValue());
	}

	@Override
	final void setControlsEnabled(boolean enabled) {
		toleranceBar.setEnabled(enabled);
	}

	/** While an area is selected a press moves or commits it, as with the wand. */
	@Override
	final void applyOperation(final PaintOpInfo info) {
		if (parentTool.selection.hasSelection()) {
			parentTool.handleDrag(info);
		} else {
			host.queueAction(ae -> selectAt(info.coord.x, info.coord.y), null);
		}
	}

	private void selectAt(int x, int y) {
		BufferedImage img = canvas.getImage();
		int w = img.getWidth(), h = img.getHeight();
		// A click outside the image selects nothing and leaves the current selection and state as
		// they are.
		if (x < 0 || y < 0 || x >= w || y >= h) return;
		// r holds a [min, max] pair for red, green and blue at indices 0, 1 and 2, as the test
		// below reads them.
		int[][] r = Cols.colourRanges(img.getRGB(x, y), toleranceBar.getRoundedValue());
		byte[] mask = new byte[w * h];
		int[] row = new int[w];
		// Rows are read one at a time into a reused buffer. The mask is row-major at index j * w +
		// i, holding 1 where all three channels fall in range. Alpha is not tested, so a matching
		// colour is taken whatever its transparency.
		for (int j = 0; j < h; j++) {
			img.getRGB(0, j, w, 1, row, 0, w);
			for (int i = 0; i < w; i++) {
				int p = row[i], red = p >> 16 & 255, green = p >> 8 & 255, blue = p & 255;
				if (red >= r[0][0] && red <= r[0][1] && green >= r[1][0] && green <= r[1][1] && blue >= r[2][0] && blue <= r[2][1]) {
					mask[j * w + i] = 1;
				}
			}
		}
		// The ghost overlay is dropped from the tracked items before the new mask overlay,
		// covering the whole image, becomes the selection.
		parentTool.trackedItems.remove(parentTool.ghostOverlay);
		parentTool.ghostOverlay = null;
		parentTool.selection.setOverlay(new ImGraphOvrl(img, host.selectionAlpha(), mask, null, new Rectangle(w, h), canvas));
		parentTool.selectionMade = true;
		// The click point is stored as both start and last position, which the tolerance bar's
		// rerun depends on.
		parentTool.setState((byte) 2);
		parentTool.startX = parentTool.lastX = x;
		parentTool.startY = parentTool.lastY = y;
		canvas.repaint();
	}
}
