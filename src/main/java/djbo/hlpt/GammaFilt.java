/*
 * Lets the user adjust gamma per colour channel with three sliders and shows the result on the
 * active image. createPanel builds the sliders and a lock toggle and keeps the shared settings
 * array current as {red, green, blue, locked}. applyFilter reads that array, maps each slider
 * value to a gamma factor and runs the Jimi Gamma filter over the image. Slider moves refresh the
 * settings and call updatePreview only once a drag ends, and the reset listener returns all three
 * sliders to zero. Only the lock state is written to the preferences file.
 */
package djbo.hlpt;

import com.sun.jimi.core.filters.Gamma;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class GammaFilt extends Filt {

    GammaFilt(final ColEffTl tl) {
        super(tl);
    }

    @Override
    final String getName() {
        return "Gamma";
    }

    @Override
    final String getDescription() {
        return "Gamma level (luminance)";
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
    final void writeHelp(final StyledDocument doc) {

        QG.appendRuns(doc, new Object[][]{
                {"\n              "}, {getIcon()}, {"  "}, {getName(), "regular_und"},
                {" - Changes image "}, {"Gamma", "regular_und"}, {" level (luminance) in red, green and/or blue."}
        });
    }

    @Override
    final String getIconFile() {
        return "gamma.gif";
    }

    /**
     * Only index 3, the lock state, is persisted; createPanel reads it back with a default of
     * true, while the slider values are not saved.
     */
    @Override
    final void saveSettings() {

        //save the settings to the preferences file
        PFileManager.putAndSave("col_eff_gamma_all", settings[3].toString());
    }

    /**
     * Holds the red, green and blue slider values as boxed integers plus the lock state as a
     * Boolean. Each change replaces the whole array rather than editing it.
     */
    private Object[] settings;

    /**
     * The -75 and 75 passed to each bar match the divisor 75 used in applyFilter, so the bar ends
     * map to gamma exponents of -3 and 3.
     */
    @Override
    final JPanel createPanel() {

        // Red control bar
        final ColChannelBar redBar;

        (redBar = ColChannelBFactory.createTwoColorBar(200, 18, true,
                new Color(50, 0, 0), new Color(255, 80, 80), -75.0, 75.0, 0.0, (byte) 1, 1.0,
                null)).setToolTip("Adjust gamma (red channel)");
        redBar.registerComponents(owner);

        final JLabel redLabel = new JLabel("Red: ");


        // Green control bar
        final ColChannelBar greenBar;

        (greenBar = ColChannelBFactory.createTwoColorBar(200, 18, true,
                new Color(0, 50, 0), new Color(80, 255, 80), -75.0, 75.0, 0.0, (byte) 1, 1.0,
                null)).setToolTip("Adjust gamma (green channel)");
        greenBar.registerComponents(owner);

        final JLabel greenLabel = new JLabel("Green: ");


        // Blue control bar
        final ColChannelBar blueBar;

        (blueBar = ColChannelBFactory.createTwoColorBar(200, 18, true,
                new Color(0, 0, 50), new Color(80, 80, 255), -75.0, 75.0, 0.0, (byte) 1, 1.0,
                null)).setToolTip("Adjust gamma (blue channel)");
        blueBar.registerComponents(owner);

        final JLabel blueLabel = new JLabel("Blue: ");


        // Panel containing the three sliders
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints cs = new GridBagConstraints();

        // Each label sits in column 0 and its bar in column 1 of rows 0 to 2; the fill and 1-pixel
        // insets apply to all six cells because cs is reused.
        cs.fill = GridBagConstraints.HORIZONTAL;
        cs.anchor = GridBagConstraints.WEST;
        cs.insets = new Insets(1, 1, 1, 1);

        cs.gridx = 0;
        cs.gridy = 0;
        panel.add(redLabel, cs);

        cs.gridx = 1;
        panel.add(redBar.getPanel(), cs);

        cs.gridx = 0;
        cs.gridy = 1;
        panel.add(greenLabel, cs);

        cs.gridx = 1;
        panel.add(greenBar.getPanel(), cs);

        cs.gridx = 0;
        cs.gridy = 2;
        panel.add(blueLabel, cs);

        cs.gridx = 1;
        panel.add(blueBar.getPanel(), cs);


        // Lock toggle button
        final JToggleButton lockButton;

        (lockButton = UIUtils.createLockButton()).setSelected(PFileManager.getBoolean("col_eff_gamma_all", true));
        lockButton.setToolTipText("Lock red, green and blue together?");
        owner.bindActions(lockButton, null);

        // Toggling the lock only refreshes the settings array; it neither aligns the sliders nor
        // redraws the preview.
        lockButton.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                settings = new Object[]{redBar.getRoundedValue(), greenBar.getRoundedValue(),
                        blueBar.getRoundedValue(), lockButton.isSelected()};
            }
        });

        // The slider grid and the lock button sit side by side, left aligned.
        final JPanel sliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        sliderPanel.add(panel);
        sliderPanel.add(lockButton);


        // Assemble the settings
        settings = new Object[]{redBar.getRoundedValue(), greenBar.getRoundedValue(),
                blueBar.getRoundedValue(), lockButton.isSelected()};


        // Create an anonymous change listener for all three color bars
        final ChangeListener sliderListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {

                final Object source;

                if ((source = e.getSource()) instanceof ColChannelBar) {

                    final ColChannelBar sourceBar = (ColChannelBar) source;

                    // When locked, the moved bar's value is copied onto the other two so all three
                    // channels share one gamma.
                    if (lockButton.isSelected()) {

                        // need to set the corresponding slider positions to the same

                        if (source == redBar) {
                            greenBar.setValue(sourceBar.getRoundedValue());
                            blueBar.setValue(sourceBar.getRoundedValue());
                        } else if (source == greenBar) {
                            redBar.setValue(sourceBar.getRoundedValue());
                            blueBar.setValue(sourceBar.getRoundedValue());
                        } else if (source == blueBar) {
                            redBar.setValue(sourceBar.getRoundedValue());
                            greenBar.setValue(sourceBar.getRoundedValue());
                        }
                    }
                }

                // Settings and preview are rebuilt only when the source is not a bar or its drag
                // has finished, so a drag does not refilter the image on every step.
                if (!(source instanceof ColChannelBar) || !((ColChannelBar) source).isDragging()) {

                    settings = new Object[]{redBar.getRoundedValue(), greenBar.getRoundedValue(),
                            blueBar.getRoundedValue(), lockButton.isSelected()};

                    updatePreview();
                }
            }
        };


        // Add listener to all three sliders
        redBar.setChangeListener(sliderListener, true);
        greenBar.setChangeListener(sliderListener, true);
        blueBar.setChangeListener(sliderListener, true);


        // Add listener to caller for when reset button is pressed
        addResetListener(new ResetFilterControlsListener() {
            public final void resetControls() {

                // Bars already at zero are left alone, so only bars that differ are set.
                if (redBar.getValue() != 0.0) {
                    redBar.setValue(0.0);
                }

                if (greenBar.getValue() != 0.0) {
                    greenBar.setValue(0.0);
                }

                if (blueBar.getValue() != 0.0) {
                    blueBar.setValue(0.0);
                }
            }
        });

        return sliderPanel;
    }

    @Override
    final void applyFilter() {

        // Reads the settings array once into a local, so a listener replacing it during this run
        // cannot mix values from two states.
        final Object[] snapshot = settings;
        final PntOperable op = canvas.getActiveOperable();
        final int[] undoData = tool.getPixels(false);
        final int r = (Integer) snapshot[0], g = (Integer) snapshot[1], b = (Integer) snapshot[2];
        boolean isError = false;

        try {

            double red, green, blue;

            // Each value v in -75..75 becomes exp(v / 75 * 3), a factor from about 0.05 to 20.1: v
            // = 25 gives exp(1) ≈ 2.72, and v = 0 gives gamma 1.0.
            red = 1.0 * r / 75.0 * 3.0;
            green = 1.0 * g / 75.0 * 3.0;
            blue = 1.0 * b / 75.0 * 3.0;

            red = Math.exp(red);
            green = Math.exp(green);
            blue = Math.exp(blue);


            // Writes the pixels from tool.getPixels back into the image before filtering, so each
            // run starts from those pixels rather than the previous run's output and gamma changes
            // do not stack.
            op.getImage().setRGB(0, 0, op.getImageWidth(), op.getImageHeight(), undoData, 0, op.getImageWidth());

            // Apply the Jimi Gamma filter
            final ImageProducer imgProd = op.getImage().getSource();
            // The Jimi Gamma filter takes the three per-channel factors; owner.createImage turns
            // the filtered source into an Image that is drawn over the image at the origin.
            final Gamma gamma = new Gamma(imgProd, red, green, blue);
            final FilteredImageSource filteredSrc = new FilteredImageSource(imgProd, gamma);
            final Image filtImage = owner.createImage(filteredSrc);

            //draw the filtered image
            op.getImageGraphics().drawImage(filtImage, 0, 0, null);

        } catch (final Exception e) {
            // Any exception is reported to the user and skips the refresh below.
            isError = true;
            owner.showErrorMessage("Error running gamma filter: " + e.getMessage());
        }

        if (!isError) tool.refreshImage(true, true);
    }
}
