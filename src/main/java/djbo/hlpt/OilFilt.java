/*
 * Implements the oil-painting colour effect. createPanel loads the saved strength, clamped to 1–5,
 * into a field and keeps that field in step with a slider. saveSettings writes the field back to
 * the properties. applyFilter runs the Jimi Oil filter over the composited active operable, draws
 * the result back into it, and copies its pixels into the tool's buffer before a refresh.
 * createPanel must run before applyFilter, because until then strength keeps its default of 0.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.Oil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class OilFilt extends Filt {

	private int strength;

	OilFilt(ColEffTl tl) {
		super(tl);
	}


	@Override
	final String getName() { return "Oil painting"; }
	@Override
	final String getDescription() { return "Oil painted picture effect"; }
	@Override
	final boolean hasResetButton() { return false; }

	@Override
	final boolean hasApplyButton() { return true; }

	@Override
	final void writeHelp(StyledDocument doc) {
		// Each row is one run: a text or the icon, with an optional style name as its second
		// element.
		QG.appendRuns(doc, new Object[][] {
				{ "\n              " },
				{ getIcon() },
				{ "  " },
				{ getName(), "regular_und" },
				{ " - Changes the image so it looks more like an oil painted picture, with a choice of" },
				{ "\n              strength from 1 (lowest) to 5 (highest).  Works best on pictures / photos rather than simple drawings." },
				{ "\n              Please note that this takes a minute or two to run with very large images." }
				});
	}

	@Override
	final String getIconFile() { return "oil_effect.gif"; }

	@Override
	final void saveSettings() {
		PFileManager.putInt("col_eff_oil_str", strength);
	}


	@Override
	final JPanel createPanel() {

		int initial = 1;
		// A missing or unparsable value gives 1, and a stored 9 is clamped to 5, so strength
		// always starts inside the slider's range.
		initial = PFileManager.getIntClamped(
				"col_eff_oil_str", initial, 1, 5);
		// Set here so applyFilter uses the loaded value even if the slider is never moved.
		strength = initial;

		final SlidAndSpin slider = new SlidAndSpin(0, 1.0, 5.0, initial, 1.0);
		slider.setMajorTickSpacing(1);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setLabels("min", null, "max");
		slider.setSnapToTicks(true);
		slider.setLabelFont(owner.getFont().deriveFont(9f));
		slider.setToolTipText("Oil strength (1 to 5)");
		owner.attachKeyHandler(
				"EditableJComboBoxOrTextField", slider.getTextField());

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				strength = slider.getValue();
			}});

		owner.bindActions(slider.getSlider(), null);

		return slider.getPanel();
	}

	@Override
	final void applyFilter() {

		PntOperable op = canvas.getActiveOperable();
		BufferedImage sel = ImUtils.compositeCanvas(op, null, canvas);
		try {
			ImageProducer prod = sel.getSource();
			Oil filter = new Oil(prod, strength);
			// Chains the composite's producer through the Oil filter; no filtered pixels are
			// computed until the image built from it is drawn.
			ImageProducer fprod =
				new FilteredImageSource(prod, filter);
			Image img = owner.createImage(fprod);
			// Pixels go back into the raster only when drawImage returns true. The buffer from
			// tool.getPixels(true) must hold width * height ints, with a row stride of the image
			// width.
			if (op.drawImage(img)) {
				op.getImage().getRGB(0, 0, op.getImageWidth(), op.getImageHeight(),
						tool.getPixels(true), 0, op.getImageWidth());
				tool.refreshImage(false, false);
			}
		} catch (Exception e) {
			// Any exception from compositing, filtering or copying is shown as a message rather
			// than thrown to the caller.
			owner.showErrorMessage("Error running oil effect filter: " + e.getMessage());
		}
	}
}
