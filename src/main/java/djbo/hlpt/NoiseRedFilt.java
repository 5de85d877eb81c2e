/*
 * A filter that smooths single-pixel noise in the active image. It offers an Apply button but no
 * Reset. applyFilter runs the noise reduction on the active layer's image and draws the result
 * back into it. When that draw succeeds, it copies the new pixels into the tool's pixel buffer and
 * refreshes the view. Any exception on the way is shown as an error message.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;

import javax.swing.text.StyledDocument;

/**
 * Smooth-out single pixel noise/graininess. 
 */
final class NoiseRedFilt extends Filt {
	
	NoiseRedFilt( ColEffTl tl) {
		super( tl);
	}
	
	@Override
	final String getName() {
		return "Noise reduce";
	}

	@Override
	final String getDescription() {
		return "Reduce single pixel noise";
	}

	@Override
	final boolean hasResetButton() {
		return false;
	}

	@Override
	final boolean hasApplyButton() {
		return true;
	}

	@Override
	final void writeHelp( StyledDocument doc) {
		// The help entry is a row of runs: indent, icon, the underlined name and a one-line
		// description.
		QG.appendRuns(
			doc, 
			new Object[][] {
				{ "\n              "},
				{ getIcon()},
				{ "  "},
				{ getName(), "regular_und"},
				{ " - Reduces single pixel noise or graininess in the image."}
			}
		);
	}
	
	@Override
	final String getIconFile() {
		return "noise_red_filter.gif";
	}

	@Override
	final void applyFilter() {
		final PntOperable content = canvas.getActiveOperable();
		
		try {
			final BufferedImage image = content.getImage();
			final BufferedImage destImage = ImFs.applyNoiseReduction( image, null);
		
			// The tool's pixel buffer is refilled only if the draw succeeds; otherwise the buffer
			// and view are left as they were.
			if (content.drawImage( destImage)) {					
				content.getImage().getRGB( 0, 0, content.getImageWidth(), content.getImageHeight(), tool.getPixels( true), 0, content.getImageWidth());
				tool.refreshImage( false, false);	
			}
		}
		catch (Exception e) {
			owner.showErrorMessage( "Error running noise reduce filter: " + e.getMessage());
		}
	}

}
