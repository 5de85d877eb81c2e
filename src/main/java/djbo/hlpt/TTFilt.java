/*
 * Adjusts temperature and tint for each pixel inside the active operable. Each pixel is converted
 * with ImUtils.rgbToUv and located on a map image, which gives a row of a five-column table. The
 * pixel is then moved along the table by the temperature and sideways by the tint, and resampled
 * from a second map, keeping its relative brightness and original alpha. createPanel supplies two
 * bars whose values are copied into filterParams, which applyFilter reads.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Temperature and tint filter. The lookup table and the two map images are loaded on first use and
 * kept until the filter is deselected.
 */
final class TTFilt extends Filt {
	
	/**
	 * Current temperature and tint as Integer values. The bar listener replaces the whole array,
	 * so applyFilter reads both values from one snapshot.
	 */
	private Object[] filterParams;
	
	private BufferedImage tmImage;
	
	private BufferedImage rgbMax;
	
	/**
	 * Rows of five floats from lc.dat. Columns 0 and 1 are a position in the same space as
	 * rgbToUv's output, 2 is an angle, and 3 and 4 are the upper and lower bounds for the offset
	 * distance.
	 */
	private float[][] locusTable;

	TTFilt(ColEffTl tool) {

		super(tool);

	}

	@Override
	final String getName() {

		return "Temp & Tint";

	}

	@Override
	final String getDescription() {

		return "Temperature and tint";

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
	final void writeHelp(StyledDocument doc) {

		QG.appendRuns(doc, new Object[][]{

				{"\n              "},
				{getIcon()},
				{"  "},
				{getName(), "regular_und"},
				{" - Changes the colour "},
				{"Temperature", "regular_und"},
				{" and "},
				{"Tint", "regular_und"},
				{"."},

				{"\n\n", "small"},

				{"              "},
				{"Temperature", "regular_und"},
				{" is used to make the image look colder or hotter."},

				{"\n              You can \'warm-up\' or \'cool-down\' the image colours by changing the temperature."},

				{"\n              Small temperature increases (e.g. 0 to 50) can help make a photo look more sunny."},

				{"\n              Small temperature decreases (e.g. -0 to -50) can help make a photo look less sunny."},

				{"\n\n", "small"},

				{"              "},
				{"Tint", "regular_und"},
				{" is used to add or remove green or purple colour tints in the image."},

		});
	}

	@Override
	final String getIconFile() {

		return "cbal.gif";

	}

	/**
	 * Both bars run from -1000 to 1000, starting at 0.
	 */
	@Override
	final JPanel createPanel() {

		final ColChannelBar tempBar = ColChannelBFactory.createMultiColorBar(270, 18, true, new Color[]{

				new Color(114, 165, 255),
				new Color(175, 205, 255),
				Color.WHITE,
				new Color(255, 138, 6),
				new Color(237, 0, 0)

		}, -1000, 1000, 0, (byte) 1, 1, null);

		tempBar.setToolTip("Adjust colour temperature (Kelvin)");

		tempBar.setFocusTarget(owner);

		JLabel tempLabel = new JLabel("Temperature: ");

		//Tint bar
		final ColChannelBar tintBar = ColChannelBFactory.createMultiColorBar(270, 18, true, new Color[]{

				new Color(0, 255, 0),
				Color.WHITE,
				new Color(255, 0, 255)

		}, -1000, 1000, 0, (byte) 1, 1, null);

		tintBar.setToolTip("Adjust colour tint");

		tintBar.setFocusTarget(owner);

		JLabel tintLabel = new JLabel("       Tint: ");

		//Main panel
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;

		gridBagConstraints.insets = new Insets(1, 1, 1, 1);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		panel.add(tempLabel, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		panel.add(tempBar.getPanel(), gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		panel.add(tintLabel, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		panel.add(tintBar.getPanel(), gridBagConstraints);

		// Seeded from the bars' starting values, so applyFilter has parameters before any change.
		filterParams = new Object[]{
				tempBar.getRoundedValue(),
				tintBar.getRoundedValue()
		};

		//Listener
		ChangeListener listener = new ChangeListener() {

			// Recomputes only when the event does not come from a bar still being dragged, so the
			// preview updates once per drag rather than on every move.
			public final void stateChanged(ChangeEvent e) {

				Object source = e.getSource();

				//If not slider that is firing the event or it is slider that has stopped being dragged
				if (!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging()) {

					filterParams = new Object[]{
							tempBar.getRoundedValue(),
							tintBar.getRoundedValue()
					};

					updatePreview();

				}

			} //stateChanged method

		}; //listener

		tempBar.setChangeListener(listener, true);
		tintBar.setChangeListener(listener, true);

		addResetListener(new ResetFilterControlsListener() {

			public final void resetControls() {

				// Each bar is set only if it is not already 0.
				if (tempBar.getValue() != 0) {

					tempBar.setValue(0);

				}

				if (tintBar.getValue() != 0) {

					tintBar.setValue(0);

				}

			}

		});

		return panel;

	}

	/**
	 * Dropping the references makes the next applyFilter load the table and images again.
	 */
	@Override
	final void deselect() {

		tmImage = null;
		rgbMax = null;
		locusTable = null;

	}

	@Override
	final void applyFilter() {

		Object[] params = filterParams;

		PntOperable op;

		BufferedImage image;

		int width = (image = (op = canvas.getActiveOperable()).getImage()).getWidth();
		int height = image.getHeight();

		// Source pixels come from the tool; results are written into the active operable's image.
		int[] pixels = tool.getPixels(false);

		int temp = (Integer) params[0];
		int tint = (Integer) params[1];

		// With both values 0, the source pixels are copied back over the whole image unchanged.
		if (temp == 0 && tint == 0) {

			image.setRGB(0, 0, width, height, pixels, 0, width);

		} else {

			// The table and both maps are loaded on demand and kept in fields until deselect.
			float[][] table = locusTable;

			if (table == null) {

				table = loadLocusTable();

				locusTable = table;

			}

			BufferedImage tmImage = this.tmImage;

			if (tmImage == null) {

				tmImage = UIUtils.readImage("tm.png");

				this.tmImage = tmImage;

			}

			BufferedImage rgbMax = this.rgbMax;

			if (rgbMax == null) {

				rgbMax = UIUtils.readImage("rgbmaxb.png");

				this.rgbMax = rgbMax;

			}

			// Tint becomes a signed distance offset: tint 1000 gives about -0.309, and tint -1000
			// about +0.309.
			final float factor = -tint * 309.29895E-6f;

			float[] hsb = new float[3];

			float[] xy = new float[3];

			for (int y = 0; y < height; y++) {

				int rowIdx = y * width;

				for (int x = 0; x < width; x++) {

					// Pixels outside the operable keep whatever the image already holds.
					if (op.isInside(x, y)) {

						int rgb;

						ImUtils.rgbToUv(rgb = pixels[x + rowIdx], xy);

						float xU = xy[0];
						float yV = xy[1];

						// The rgbToUv coordinates are scaled by 1801 to map pixel positions, then
						// rounded to the nearest pixel for the index lookup.
						float mapX = xU * 1801;
						float mapY = yV * 1801;

						rgb = tmImage.getRGB((int) (mapX + 0.5f), (int) (mapY + 0.5f));

						// Table row is encoded in the blue and green bytes of the map
						int index = (((rgb >> 8) & 0xff) + 256 * (rgb & 0xff));

						// Subtracting 513 makes index a signed position: green 10 and blue 2 give
						// 522, so index is 9. The table row is still table[522], because index +
						// 513 undoes the shift.
						index -= 513;

						// Brightest colour available at the pixel's own map position, sampled
						// bilinearly.
						int maxRgb = ImUtils.bilinearSample(mapX, mapY, rgbMax);

						float[] row = table[index + 513];

						float rowX = row[0];
						float rowY = row[1];

						// Distance from the pixel to its row's point; the sign set below records
						// which side of that point the pixel lies on.
						float dist = (float) Math.sqrt((rowX - xU) * (rowX - xU) + (rowY - yV) * (rowY - yV));

						// Negative when xU is not below rowX, or when index is positive and yV is
						// below rowY.
						if (!(xU < rowX) || ((index > 0) && (yV < rowY))) {

							dist = -dist;

						}

						// Temperature moves the row, and the result is held to 0..1000. An index
						// already outside that range is kept rather than pushed further out. For
						// example, index 400 with temp 700 gives 1000, and index -10 with temp -50
						// stays -10.
						int newIndex = index + temp;

						if (newIndex < 0) {

							if (newIndex < index) {

								newIndex = index < 0 ? index : 0;

							}

						} else if (newIndex > 1000) {

							if (newIndex > index) {

								newIndex = index > 1000 ? index : 1000;

							}

						}

						row = table[newIndex + 513];

						float angle = row[2];
						float maxDist = row[3];
						float minDist = row[4];

						// The offset distance is limited to the target row's bounds [minDist, maxDist].
						float shifted = dist + factor;

						if (shifted > maxDist) {

							shifted = maxDist;

						} else if (shifted < minDist) {

							shifted = minDist;

						}

						// The offset follows the target row's angle, with the x component negated.
						// Adding it to the row's point and scaling by 1801 gives the map position
						// of the new colour.
						float dx = -(float) Math.cos(angle) * shifted;
						float dy = (float) Math.sin(angle) * shifted;

						rgb = ImUtils.bilinearSample((row[0] + dx) * 1801, (row[1] + dy) * 1801, rgbMax);

						float bright = ImUtils.getBrightness(pixels[x + rowIdx]);

						float maxBright = ImUtils.getBrightness(maxRgb);

						Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, hsb);

						// Keep the pixel's brightness relative to the brightest colour at its position
						float newBrightness = (bright * (hsb[2] / maxBright));

						// The result is never brighter than the new colour itself. For example,
						// bright 0.4, maxBright 0.8 and new brightness 0.9 give 0.45.
						if (newBrightness > hsb[2]) {

							newBrightness = hsb[2];

						}

						hsb[2] = newBrightness;

						// Keeps the source pixel's original alpha.
						image.setRGB(x, y, ImUtils.hsvToArgb(hsb, (pixels[x + rowIdx] >> 24) & 0xff));

					}

				}

			}

		}

		// Runs after both branches, so the unchanged copy is also shown.
		tool.refreshImage(true, true);

	}

	/**
	 * Parses lc.dat from HP's class resources, one row per line, using the first five
	 * comma-separated floats. On any error the message is shown and the table is returned as
	 * filled so far, with the remaining rows left at zero.
	 */
	private float[][] loadLocusTable() {

		BufferedReader reader = null;

		float[][] table = new float[1614][5];

		try {

			reader = new BufferedReader(new InputStreamReader(HP.class.getResourceAsStream("lc.dat")));

			String line;

			int lineIndex = 0;

			while ((line = reader.readLine()) != null) {

				String[] split = line.split(",");

				for (int idx = 0; idx < 5; idx++) {

					table[lineIndex][idx] = Float.valueOf(split[idx]);

				}

				lineIndex++;

			}

		} catch (Exception e) {

			String msg = "Problem reading data file";

			if (HP.debugLog) {

				ErrorLogger.logError(msg + " lc.dat", e);

			}

			owner.showErrorMessage(msg);

		} finally {

			try {

				if (reader != null) {

					reader.close();

				}

			} catch (Exception e1) {

				if (HP.debugLog) {

					ErrorLogger.logError(null, e1);

				}

			}

		}

		return table;

	}

}
