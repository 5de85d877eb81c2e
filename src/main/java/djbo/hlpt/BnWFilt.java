/*
 * Black-and-white filter for a ColEffTl. A bar from -383 to +383 sets a threshold offset, and each
 * settled change previews it. A one-element applied flag, shared by three listeners, tracks
 * whether any threshold has been previewed since the last reset. applyFilter shifts the offset and
 * passes it to ImFs.applyLumaAlpha with the tool's pixels, and refreshes only if that reports a
 * change.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BnWFilt extends Filt {

	/**
	 * Signed offset from the bar. Its range follows the bar: -383 to +383, with 0 as the start.
	 */
	private int threshold;

	BnWFilt(ColEffTl t) {
		super(t);
	}
	

	// ***** INFORMATION METHODS


	@Override
	final String getName() {
		return "Black and white";
	}

	@Override
	final String getDescription() {
		return "Convert to black and white image";
	}

	@Override
	final boolean hasResetButton() {
		return true;
	}

	@Override
	final boolean hasApplyButton() {
		return true;
	}

	@Override
	final void writeHelp(StyledDocument sd) {
		QG.appendRuns(sd, new Object[][] { 
				{ "\n              " },
				{ getIcon() },
				{ "  " },
				{ getName(), "regular_und" },
				{ " - Turns a colour image into a black and white image." }
			}
		);
	}

	@Override
	final String getIconFile() {
		return "bnw_filter.gif";
	}


	// ***** CONTROLS AND PREVIEW


	@Override
	final JPanel createPanel() {
		final ColChannelBar thresholdBar = ColChannelBFactory.createBlackWhiteBar(270, 18, true, -383.0, 383.0, 0.0,
				(byte) 1, 1.0, null);
		// The tooltip is built from the bar's own integer bounds, so it follows any change to the
		// range above.
		thresholdBar.setToolTip("Black to white threshold:  (" + thresholdBar.getLowerInt() + " all black, 0 normal, +"
				+ thresholdBar.getUpperInt() + " all white)");
		thresholdBar.setFocusTarget(owner);

		// Set the initial threshold value
		threshold = 0;
		JPanel controls = new JPanel(new BorderLayout());
		controls.add(new JLabel(" Threshold:"), BorderLayout.NORTH);
		controls.add(thresholdBar.getPanel(), BorderLayout.SOUTH);

		// applied records whether a threshold has been applied since the last reset. It is a
		// one-element array so that the anonymous listeners can change it.
		final boolean[] applied = new boolean[] { false };

		thresholdBar.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Object src = e.getSource();
				// While the bar is being dragged nothing happens. Only a settled value is stored,
				// previewed and marked as applied.
				if (!(src instanceof ColChannelBar) || !((ColChannelBar)src).isDragging()) {
					threshold = thresholdBar.getRoundedValue();
					updatePreview();
					applied[0] = true;
				}
			}
		}, true);

		thresholdBar.getTextField().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Covers a case the change listener above does not handle. If nothing has been
				// applied yet, pressing Enter with the text "0" previews threshold 0 and marks it
				// applied.
				if (!applied[0]) {
					KeyStroke ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers());
					if (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(ks)
							&& (thresholdBar.getTextField() != null)
							&& "0".equals(thresholdBar.getTextField().getText())) {
						threshold = 0;
						updatePreview();
						applied[0] = true;
					} 
				}
			}
		});

		addResetListener(new Filt.ResetFilterControlsListener() {
			public final void resetControls() {
				// Reset also runs when the slider already reads 0 but a threshold was applied, so
				// applied and threshold are cleared together.
				if ((thresholdBar.getValue() != 0.0) || applied[0]) {
					thresholdBar.setValue(0.0);
					applied[0] = false;
					threshold = 0;
				}
			}
		});

		return controls;
	}



	// ***** FILTER ACCESS


	@Override
	final void applyFilter() {
		PntOperable target = canvas.getActiveOperable();
		// Shifts the offset to the range 0 to 766. A slider value of 0 gives 383, and -383 gives
		// 0, which the tooltip calls all black.
		int t = threshold+383;
		try {
			// The image is only refreshed when the call reports that pixels changed.
			boolean changed = ImFs.applyLumaAlpha(target.getImage(), tool.getPixels(false), t);
			if (changed) tool.refreshImage(true, true);
		} catch (Exception e) {
			owner.showErrorMessage("Error running black and white filter: " + e.getMessage());
		}
	}

}
