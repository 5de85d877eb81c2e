/*
 * Provides the RGB colour effect: a panel with red, green and blue sliders from -100 to 100 and a
 * Scaled checkbox. The panel's listeners keep a four-element values array, {red, green, blue,
 * scaled}, up to date and ask for a preview. applyFilter reads that array and rewrites every pixel
 * inside the active selection, either multiplying each channel by an exponential factor or adding
 * a fixed offset. createPanel must run before applyFilter or saveSettings, because it creates
 * values and both of them read it.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class RGBFilt extends Filt {
    
    /**
     * The listeners in createPanel replace this array as a whole and never change it in place.
     * Slots 0 to 2 hold the Integer slider values and slot 3 holds the Boolean Scaled state. It is
     * null until createPanel runs.
     */
    private Object[] values;
    
    
    RGBFilt(ColEffTl colEffectTool) {
        super(colEffectTool);
    }
    
    
    @Override
    final String getName() {
        return "RGB";
    }
    

    @Override
    final String getDescription() {
        return "Red, green, blue";
    }

    
    @Override
    final boolean hasResetButton() {
        return true;
    }
    
    
    @Override
    final boolean hasApplyButton() {
        return false;
    }


    /**
     * Writes one indented help line: the icon, then the underlined name and a sentence. The
     * "regular_und" runs need a document that QG's addTextStyles has already styled.
     */
    @Override
    final void writeHelp(StyledDocument doc) {
        QG.appendRuns(doc, new Object[][] {{"\n              "},
            {getIcon()}, {"  "}, {getName(), "regular_und"}, {" - Changes the amount of "},
            {"Red", "regular_und"}, {", "}, {"Green", "regular_und"}, {" and "},
            {"Blue", "regular_und"}, {" in the image."}});
    }


    @Override
    final String getIconFile() {
        return "rgb_filter.gif";
    }
    
    
    @Override
    final void saveSettings() {
        // Only the Scaled state is saved, as "true" or "false", and createPanel reads it back.
        // The sliders always start at 0.
        PFileManager.putString("col_eff_rgb_scaled", values[3].toString());
    }

    
    @Override
    final JPanel createPanel() {
        // Create sliders.
        double maxAdj = 100; double minAdj = -maxAdj; double defAdj = 0;
        // All three bars share the range -100 to 100 with a default of 0, the value at which
        // applyFilter leaves a channel unchanged in both modes.
        ColChannelBar redBar = ColChannelBFactory.createTwoColorBar(200, 18,
                true, Color.black, Color.red, minAdj, maxAdj, defAdj, (byte)1,
                    1, null);
        redBar.setToolTip("Adjust amount of red"); redBar.setFocusTarget(owner);
        JLabel redLabel = new JLabel("Red: ");
        ColChannelBar greenBar = ColChannelBFactory.createTwoColorBar(200, 18,
                true, Color.black, Color.green, minAdj, maxAdj, defAdj, (byte)1,
                    1, null);
        greenBar.setToolTip("Adjust amount of green"); greenBar.setFocusTarget(owner);
        JLabel greenLabel = new JLabel("Green: ");
        ColChannelBar blueBar = ColChannelBFactory.createTwoColorBar(200, 18,
                true, Color.black, Color.blue, minAdj, maxAdj, defAdj, (byte)1,
                    1, null);
        blueBar.setToolTip("Adjust amount of blue"); blueBar.setFocusTarget(owner);
        JLabel blueLabel = new JLabel("Blue: ");
        JPanel sliders = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.gridx = 0; gbc.gridy = 0; sliders.add(redLabel, gbc);
        gbc.gridx = 1; sliders.add(redBar.getPanel(), gbc);
        gbc.gridx = 0; gbc.gridy = 1; sliders.add(greenLabel, gbc);
        gbc.gridx = 1; sliders.add(greenBar.getPanel(), gbc);
        gbc.gridx = 0; gbc.gridy = 2; sliders.add(blueLabel, gbc);
        gbc.gridx = 1; sliders.add(blueBar.getPanel(), gbc);
        
        // Scaled checkbox.
        JCheckBox scaledCheck = new JCheckBox("Scaled");
        // Scaled starts from the value saveSettings stored, or false when nothing has been saved.
        scaledCheck.setSelected(PFileManager.getBoolean("col_eff_rgb_scaled", false));
        scaledCheck.setToolTipText("Use relative scaling?");
        scaledCheck.setFont(scaledCheck.getFont().deriveFont(9f));
        owner.bindActions(scaledCheck, null);
        
        JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainPanel.add(sliders);
        mainPanel.add(UIUtils.createSizedPanel(2, 1)); // Spacer
        mainPanel.add(scaledCheck);
        mainPanel.add(UIUtils.createSizedPanel(2, 1)); // Spacer
        
        // Seeds values from the new controls so applyFilter has a complete snapshot even if the
        // user never moves anything.
        values = new Object[] {redBar.getRoundedValue(), greenBar.getRoundedValue(),
            blueBar.getRoundedValue(), scaledCheck.isSelected()};
        // Every accepted change rebuilds the whole array before calling updatePreview, so a reader
        // holding the old array still sees a consistent set. Events from a bar that reports it is
        // still being dragged are skipped. Events from any other source, such as the checkbox,
        // always pass.
        ChangeListener sliderListener = new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                Object src = e.getSource();
                if (!(src instanceof ColChannelBar &&
                        ((ColChannelBar)src).isDragging())) {
                    values = new Object[] {
                        redBar.getRoundedValue(), greenBar.getRoundedValue(),
                            blueBar.getRoundedValue(), scaledCheck.isSelected()};
                    updatePreview();
                }
            }
        };
        redBar.setChangeListener(sliderListener, true);
        greenBar.setChangeListener(sliderListener, true);
        blueBar.setChangeListener(sliderListener, true);
        scaledCheck.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                // With all sliders at 0, both modes leave pixels unchanged (the factor is e^0 = 1
                // and the offset is 0), so toggling Scaled only records the new state without a
                // preview. Otherwise it reuses the slider listener, whose drag test passes because
                // the event source is the checkbox.
                if (redBar.getRoundedValue() == 0 && greenBar.getRoundedValue() == 0
                        && blueBar.getRoundedValue() == 0) {
                    values = new Object[] {
                        redBar.getRoundedValue(), greenBar.getRoundedValue(),
                            blueBar.getRoundedValue(), scaledCheck.isSelected()};
                } else {
                    sliderListener.stateChanged(new ChangeEvent(e.getSource()));
                }
            }
        });
        
        // Reset returns only the three sliders to 0; the Scaled checkbox keeps its state.
        addResetListener(new ResetFilterControlsListener() {
            public void resetControls() {
                if (redBar.getValue() != 0) redBar.setValue(0.0);
                if (greenBar.getValue() != 0) greenBar.setValue(0.0);
                if (blueBar.getValue() != 0) blueBar.setValue(0.0);
            }
        });
        
        return mainPanel;
    }

    
    @Override
    final void applyFilter() {
        // Reads values once, so all four settings come from the same array even if a listener
        // replaces it during the loop.
        Object[] snapshot = values;
        PntOperable selection = canvas.getActiveOperable();
        BufferedImage image = selection.getImage();
        int iw = image.getWidth(), ih = image.getHeight();
        // Source colours come from this array, read row by row as x + y*iw, while results go to
        // the image through setRGB. The array must therefore cover iw*ih pixels in the same layout
        // as the image.
        int[] pixels = tool.getPixels(false);
        int redMod = (Integer)snapshot[0], greenMod = (Integer)snapshot[1],
                blueMod = (Integer)snapshot[2];
        boolean scaled = (Boolean)snapshot[3];
        // If using scaled RGB:
        if (scaled) {
            // Scale factor is e^(value/62.13349).
            float[] factors = new float[] {redMod, greenMod, blueMod};
            // Dividing by 62.13349 maps the slider ends to factors of about 5 and 0.2:
            // 100/62.13349 is about 1.609, and e^1.609 is about 5. At 0 the factor is exactly 1.
            float d = 62.13349f;
            for (int i = 0; i < 3; i++) {
                factors[i] = factors[i]/d;
                factors[i] = (float)Math.exp(factors[i]);
            }
            float redFactor = factors[0], greenFactor = factors[1], blueFactor = factors[2];
            for (int y = 0, rowStart; y < ih; y++) {
                rowStart = y*iw;
                for (int x = 0; x < iw; x++) {
                    // Pixels outside the selection shape are left untouched, and alpha is carried
                    // over unchanged in both modes.
                    if (selection.isInside(x, y)) {
                        // Apply scaling directly to colour values.
                        int rgb = pixels[x + rowStart],
                            a = (rgb >> 24) & 0xFF,
                            r = (rgb >> 16) & 0xFF,
                            g = (rgb >> 8)  & 0xFF,
                            b =  rgb        & 0xFF;
                        // Scale colours.
                        r = Math.round(r * redFactor);
                        // For example, a red of 100 with the slider at 100 becomes 500 and is
                        // clamped to 255; with the slider at -100 it becomes 20.
                        g = Math.round(g * greenFactor);
                        b = Math.round(b * blueFactor);
                        // Fit values between 0-255.
                        if (r < 0) r = 0; else if (r > 255) r = 255;
                        // Clamping before the shifts keeps each channel within its own 8 bits; an
                        // unclamped red of 500 would spill into the alpha byte.
                        if (g < 0) g = 0; else if (g > 255) g = 255;
                        if (b < 0) b = 0; else if (b > 255) b = 255;
                        // Write new colours.
                        image.setRGB(x, y, (a << 24) | (r << 16) |
                                (g << 8) | b);
                    }
                }
            }
        } else {
            // 0xFF serves both as the channel mask and as the upper clamp.
            int maxValue = 0xFF;
            // Modify colours by specified amounts.
            int redOffset = Math.round(1f * redMod / 100f * 255f);
            // The 1f factor keeps the arithmetic in float; in int, 50/100 would be 0. For example,
            // a slider at 50 gives round(127.5) = 128, so a channel of 200 becomes 328 and is
            // clamped to 255. At -100 the offset is -255, which takes any channel to 0.
            int greenOffset = Math.round(1f * greenMod / 100f * 255f);
            int blueOffset = Math.round(1f * blueMod / 100f * 255f);
            for (int y = 0, rowStart; y < ih; y++) {
                rowStart = y*iw;
                for (int x = 0; x < iw; x++) {
                    if (selection.isInside(x, y)) {
                        int rgb = pixels[x + rowStart],
                            a = (rgb >> 24) & maxValue,
                            r = (rgb >> 16) & maxValue,
                            g = (rgb >> 8)  & maxValue,
                            b =  rgb        & maxValue;
                        // Modify colours.
                        r += redOffset;
                        g += greenOffset;
                        b += blueOffset;
                        // Fit new colour values between 0-255.
                        if (r < 0) r = 0; else if (r > maxValue) r = maxValue;
                        if (g < 0) g = 0; else if (g > maxValue) g = maxValue;
                        if (b < 0) b = 0; else if (b > maxValue) b = maxValue;
                        // Write new colours.
                        image.setRGB(x, y, (a << 24) | (r << 16) |
                                (g << 8) | b);
                    }
                }
            }
        }
        // Runs once, after every selected pixel has been written.
        tool.refreshImage(true, true);
    }
    
}
