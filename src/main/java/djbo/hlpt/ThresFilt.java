/*
 * Implements a threshold filter that tints the active image with the current paint wherever pixels
 * are brighter or darker than a chosen brightness. createPanel builds the direction radio buttons
 * and a brightness bar, and its listeners replace the two-element settings array and request
 * previews. applyFilter reads that array, shifts the brightness into a non-negative threshold and
 * passes it to ImFs.applyThresholdTint, refreshing the tool image only when that call reports
 * true. The listeners share a one-element changed flag that decides whether a direction toggle
 * previews at once. createPanel must run before applyFilter, because settings is first assigned
 * there.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ThresFilt extends Filt {
	// { brightness threshold (Integer), paint-if-darker (Boolean) }
	private Object[] settings;

	ThresFilt(final ColEffTl tool) {
		super(tool);
	}

	@Override
        final String getName() {
		return "Threshold";
	}

	@Override
        final String getDescription() {
		return "Paint image where it is brighter or darker than threshold brightness";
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
        final void writeHelp(final StyledDocument document) {
		QG.appendRuns(document, new Object[][] {
			{"\n              "},
			{
				this.getIcon()
			},
			{
				"  "
			},
			{
				this.getName(), "regular_und"
			},
			{
				" - Paints the image with the selected paint, where it is brighter or darker"
			},
			{
				"\n              than a selected brightness."
			}
		});
	}

	@Override
        final String getIconFile() {
		return "threshold_filter.gif";
	}

	@Override
        final void saveSettings() {
		// Only the paint-if-darker choice is stored under this key, and createPanel reads it
		// back as a boolean. The brightness threshold is not stored.
		PFileManager.putString("col_eff_threshold_min", this.settings[1].toString());
	}

	@Override
        final JPanel createPanel() {
		final JRadioButton darkerButton = new JRadioButton("Paint if darker", false);
		darkerButton.setToolTipText("Paint the image where it is darker than selected brightness");
		this.owner.bindActions(darkerButton, null);
		final JRadioButton brighterButton = new JRadioButton("Paint if brighter", true);
		brighterButton.setToolTipText("Paint the image where it is brighter than selected brightness");
		this.owner.bindActions(brighterButton, null);
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(darkerButton);
		buttonGroup.add(brighterButton);
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(darkerButton);
		buttonPanel.add(brighterButton);
		// A stored true selects the darker button, and the button group then clears the brighter
		// one; when nothing is stored, the false default leaves brighter selected.
		if (PFileManager.getBoolean("col_eff_threshold_min", false)) {
			darkerButton.setSelected(true);
		}
		final ColChannelBar brightnessBar = ColChannelBFactory.createBlackWhiteBar(270, 18, true, -383.0, 383.0, 0.0, (byte)1, 1.0, null);
		brightnessBar.setToolTip("Brightness threshold");
		brightnessBar.setFocusTarget(this.owner);
		final JLabel label = new JLabel("Brightness: ");
		final JPanel barPanel;
		(barPanel = new JPanel()).add(label);
		barPanel.add(brightnessBar.getPanel());
		final JPanel rowsPanel;
		(rowsPanel = new JPanel(new GridLayout(2, 1))).add(buttonPanel);
		rowsPanel.add(barPanel);
		final JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mainPanel.add(rowsPanel);
		// Seeds settings from the initial control state, so applyFilter has values before any
		// listener has fired.
		this.settings = new Object[] { brightnessBar.getRoundedValue(), darkerButton.isSelected() };
		// set once the filter has been previewed with user-chosen settings
		final boolean[] changed = { false };
		final ChangeListener changeListener = new ChangeListener() {
			@Override
		public void stateChanged(final ChangeEvent changeEvent) {
			final Object source;
			// While the bar is being dragged, no settings or preview update happens; for example,
			// a drag from 0 to 50 previews once, after the drag ends. Events whose source is not a
			// ColChannelBar, such as the one forwarded from the radio buttons, always pass this
			// check.
			if (!((source = changeEvent.getSource()) instanceof ColChannelBar) || !((ColChannelBar)source).isDragging()) {
				ThresFilt.this.settings = new Object[] { brightnessBar.getRoundedValue(), darkerButton.isSelected() };
				updatePreview();
				changed[0] = true;
			}
		}
		};
		brightnessBar.setChangeListener(changeListener, true);
		brightnessBar.getTextField().addKeyListener(new KeyAdapter() {
			@Override
		public void keyPressed(final KeyEvent keyEvent) {
			// Before the first preview, Enter on a field reading "0" still starts a
			// preview at threshold 0.
			if (!changed[0]) {
				// Built from the key code and modifiers, so Shift+Enter or Ctrl+Enter does not
				// equal the plain Enter stroke and is ignored.
				final KeyStroke keyStroke = KeyStroke.getKeyStroke(keyEvent.getKeyCode(), keyEvent.getModifiers());
				if (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(keyStroke) && brightnessBar.getTextField() != null && "0".equals(brightnessBar.getTextField().getText())) {
					ThresFilt.this.settings = new Object[] { 0, darkerButton.isSelected() };
					updatePreview();
					changed[0] = true;
				}
			}
		}
		});
		final ActionListener actionListener = new ActionListener() {
			@Override
		public void actionPerformed(final ActionEvent actionEvent) {
			// The chosen direction is always recorded, but it is previewed only after an earlier
			// preview; before that, toggling changes settings silently. The event is re-sourced to
			// the button so that it passes the drag check.
			ThresFilt.this.settings = new Object[] { brightnessBar.getRoundedValue(), darkerButton.isSelected() };
			if (changed[0]) {
				changeListener.stateChanged(new ChangeEvent(actionEvent.getSource()));
			}
		}
		};
		darkerButton.addActionListener(actionListener);
		brighterButton.addActionListener(actionListener);
		this.addResetListener(new Filt.ResetFilterControlsListener() {
			@Override
		public final void resetControls() {
			// Acts only if the bar is off zero or a preview has run. Clearing changed means later
			// direction toggles stay silent until the next preview, and settings keeps the current
			// direction with the threshold back at the bar's rounded zero.
			if (brightnessBar.getValue() != 0.0 || changed[0]) {
				brightnessBar.setValue(0.0);
				changed[0] = false;
				ThresFilt.this.settings = new Object[] { brightnessBar.getRoundedValue(), darkerButton.isSelected() };
			}
		}
		});
		return mainPanel;
	}

	@Override
        final void applyFilter() {
		final Object[] settings = this.settings;
		// These casts unbox, so settings[0] must hold an Integer and settings[1] a Boolean, or a
		// ClassCastException is thrown before the try block.
		final int brightness = (int)settings[0];
		final boolean paintIfDarker = (boolean)settings[1];
		// shift the slider range (-383..383) to 0..766
		final int threshold = brightness + 383;
		final PntOperable operable = this.canvas.getActiveOperable();
		try {
			// For example, a brightness of -100 gives a threshold of 283. The operable's offsets
			// locate its image within the tool's pixels. Any exception from this call is reported
			// to the user by its message rather than being propagated.
			if (ImFs.applyThresholdTint(operable.getImage(), this.tool.getPixels(false), threshold, paintIfDarker, operable.getOffsetX(), operable.getOffsetY(), this.canvas.precalcedPaint)) {
				this.tool.refreshImage(true, true);
			}
		}
		catch (final Exception ex) {
			this.owner.showErrorMessage("Error running threshold filter: " + ex.getMessage());
		}
	}

	@Override
        final void onPaintChanged() {
		// Re-runs the preview so that the tint follows the newly selected paint.
		this.updatePreview();
	}
}
