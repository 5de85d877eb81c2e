/*
 * Blur filter for a ColEffTl. A slider from 0 to 50 sets a box-blur radius, and each settled
 * slider change stores the radius and calls updatePreview. applyFilter always starts from the
 * pixels held by the tool. At radius 0 it copies them back into the active image. Otherwise it
 * blurs a composite of that image over the canvas into the active image, then puts back the alpha
 * of a transparent layer.
 */
package djbo.hlpt;

import com.jhlabs.image.BoxBlurFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class BlurFilt extends Filt {

	/**
	 * Blur radius in pixels taken from the slider; 0 means no blur. createPanel sets it back to 0.
	 */
	private int radius;

	BlurFilt(ColEffTl tl) {
		super(tl);
	}
	

	// ***** INFORMATION METHODS


	@Override
	final String getName() {
		return "Blur image";
	}

	@Override
	final String getDescription() {
		return "Blur image";
	}

	@Override
	final boolean hasResetButton() {
		return true;
	}

	@Override
	final boolean hasApplyButton() {
		return false;
	}

	@Override
	final void writeHelp(StyledDocument sd) {
		QG.appendRuns(sd, new Object[][] { 
				{ "\n              " },
				{ getIcon() },
				{ "  " },
				{ getName(), "regular_und" },
				{ " - Blurs the image, with a choice of strength from 0 (none) to 50 (highest)." }
			}
		);
	}

	@Override
	final String getIconFile() {
		return "blur.gif";
	}


	// ***** CONTROLS AND PREVIEW


	@Override
	final JPanel createPanel() {
		final ColChannelBar rangeSlider = ColChannelBFactory.createGradientGridBar( 200, 18, true,
				new Color[] { Color.darkGray, Color.lightGray, Color.darkGray },
				new Color[] { Color.gray, Color.gray, Color.gray }, 0.0, 50.0, 0.0, (byte) 1, 1.0, null);
		rangeSlider.setToolTip("Blur strength (0 to 50)");
		rangeSlider.setFocusTarget(owner);
		JLabel label = new JLabel("Strength: ");
		JPanel controls = new JPanel();

		controls.add(label);
		controls.add(rangeSlider.getPanel());
		// Set the initial level
		radius = 0;
		rangeSlider.setChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Object src = e.getSource();
				// Events from a bar that is still being dragged are ignored. The whole-image blur
				// therefore runs once, when the value settles, and not on every mouse move.
				if (!(src instanceof ColChannelBar) || !((ColChannelBar)src).isDragging()) {
					radius = rangeSlider.getRoundedValue();
					updatePreview();
				}
			}
		}, true);
		addResetListener(new Filt.ResetFilterControlsListener() {
			public final void resetControls() {
				// The value is only set when it differs from 0, so a reset on an untouched slider
				// leaves the slider alone.
				if (rangeSlider.getValue() != 0.0) rangeSlider.setValue(0.0);
			}
		});
		return controls;
	}

	// ***** FILTER ACCESS


	@Override
	final void applyFilter() {
		PntOperable target = canvas.getActiveOperable();
		BufferedImage targetImage = target.getImage();
		int w = target.getImageWidth(),
			h = target.getImageHeight(), 
			r = radius;
		// Each preview starts from these pixels, so blurs do not stack. For example, moving to 10
		// and then to 20 blurs these pixels by 20, not by 10 and then 20.
		int[] pixels = tool.getPixels(false);
		// Just restore
		if (r == 0) {
			// Copies the pixels back row by row with a scan width of w and disables reset, because
			// nothing is blurred.
			targetImage.setRGB(0, 0, w, h, pixels, 0, w);
			tool.refreshImage(true, true);
			tool.setResetEnabled(false);
			return;
		}
		
		BufferedImage original = ImUtils.createArgbImage(w, h);
		original.setRGB(0, 0, w, h, pixels, 0, w);
		// The blur reads from this composite of the target and the canvas, and writes its result
		// into targetImage.
		BufferedImage composite = ImUtils.compositeCanvas(target, original, canvas);
		try {
			// Only applies to a layer other than the canvas that has transparency. The original
			// alpha is then reapplied to the result, so the blur of the composite does not fill
			// transparent parts of the layer.
			boolean keepAlpha = (target != canvas) && ImUtils.hasTransparency(original);
			// JH Labs box blur with horizontal and vertical radius r and one iteration.
			new BoxBlurFilter(r, r, 1).filter(composite, targetImage);
			if (keepAlpha) ImUtils.applyAlphaMask(targetImage, original);
			tool.refreshImage(true, true);
		} catch (Exception e) {
			owner.showErrorMessage("Error running blur filter: " + e.getMessage());
		}
	}

}
