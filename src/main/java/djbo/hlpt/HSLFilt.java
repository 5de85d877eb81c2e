package djbo.hlpt;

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

/**
 * hue, saturation, luminance
 */
final class HSLFilt extends Filt {
  
  /** The current settings - hue, saturation, luminance and scaled. */
  private Object[] savedValues;

  /*
   * Creates a new filter object for the filter tool with the specified manager
   * object set as the filter's manager.
   *
   * @param  filterManager the filter manager for this filter
   */
  HSLFilt(ColEffTl filterManager) {
    super(filterManager);
  }

  /*
   * Gets the name of this filter, i.e. "HSL".
   */
  @Override
  final String getName() {
    return "HSL";
  }

  /*
   * Gets the short description of this filter,
   * i.e. "Hue, saturation, luminance".
   */
  @Override
  final String getDescription() {
    return "Hue, saturation, luminance";
  }

  /*
   * Returns true: the tool shows Reset for this filter, which reruns from the
   * original pixels whenever a control changes.
   */
  @Override
  final boolean hasResetButton() {
    return true;
  }

  /*
   * Returns false: the tool hides Apply for this filter.
   */
  @Override
  final boolean hasApplyButton() {
    return false;
  }

  /*
   * Writes a description of this filter to the document specified.
   *
   * @param  doc the document to write to
   */
  @Override
  final void writeHelp(final StyledDocument doc) {
    QG.appendRuns(doc, new Object[][]{
          {"\n              "},

          // icon and name
          {getIcon()},
          {"  "},
          {getName(), "regular_und"},
          {" - Changes the colour "},

          // hue, saturation, luminance
          {"Hue", "regular_und"},
          {", colour "},
          {"Saturation", "regular_und"},
          {" and image "},
          {"Luminance", "regular_und"}, {"."},

          // additional description
          {"\n              Also known as HLS (hue, luminance, saturation).  " +
            "This filter's results are slightly different to the HSB filter."}
    });
  }

  /*
   * Returns the file name of this filter's icon.
   */
  @Override
  final String getIconFile() {
    return "hsb_filter.gif";
  }

  /*
   * Saves component settings.
   */
  @Override
  final void saveSettings() {
    // Only the Scaled flag (index 3) is persisted; the bar values are not. savedValues is null
    // until createPanel has run, so this must not be called before it.
    PFileManager.putString("col_eff_hsl_scaled", savedValues[3].toString());
  }

  /*
   * Creates the control panel the user will first be presented with this
   * filter.
   */
  @Override
  final JPanel createPanel() {
    // create bars
    final ColChannelBar hueBar = ColChannelBFactory.createHueStripBar (200,  18,  true, -100.0,  100.0,    0.0,   (byte)1, 1.0, null); hueBar.setToolTip("Adjust colour hue");
    // All three bars run from -100 to 100 and start at 0, the range applyFilter() converts into
    // hue, saturation and luminance amounts.
    hueBar.setFocusTarget(owner); JLabel hueLabel = new JLabel("Hue: ");
    final ColChannelBar satBar = ColChannelBFactory.createHsbPixelBar (200,  18,  true, -100.0,  100.0,    0.0,   (byte)1, 1.0, null); satBar.setToolTip("Adjust colour saturation");
    satBar.setFocusTarget(owner); JLabel satLabel = new JLabel("Saturation: ");
    final ColChannelBar lumBar = ColChannelBFactory.createBlackWhiteBar(200,  18,  true, -100.0,  100.0,    0.0,   (byte)1, 1.0, null); lumBar.setToolTip("Adjust luminance");
    lumBar.setFocusTarget(owner); JLabel lumLabel = new JLabel("Luminance: ");
    // create controls
    // 1) bars
    JPanel controlsPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(1, 1, 1, 1);
    c.gridx = 0; c.gridy = 0; controlsPanel.add(hueLabel, c);
    c.gridx = 1; controlsPanel.add(hueBar.getPanel(), c);
    c.gridx = 0; c.gridy = 1; controlsPanel.add(satLabel, c);
    c.gridx = 1; controlsPanel.add(satBar.getPanel(), c);
    c.gridx = 0; c.gridy = 2; controlsPanel.add(lumLabel, c);
    c.gridx = 1; controlsPanel.add(lumBar.getPanel(), c);
    // 2) other controls
    final JCheckBox scaledBox = new JCheckBox("Scaled");
    // Uses the same preference key that saveSettings writes, defaulting to unscaled.
    scaledBox.setSelected(PFileManager.getBoolean("col_eff_hsl_scaled", false));
    scaledBox.setToolTipText("Use relative scaling for saturation and luminance?");
    scaledBox.setFont(scaledBox.getFont().deriveFont(9.0f));
    owner.bindActions(scaledBox, null);
    // 3) panel
    JPanel rootPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    rootPanel.add(controlsPanel);
    rootPanel.add(UIUtils.createSizedPanel(2, 1));
    rootPanel.add(scaledBox);
    rootPanel.add(UIUtils.createSizedPanel(2, 1));
    // add listeners
    savedValues = new Object[]{hueBar.getRoundedValue(), satBar.getRoundedValue(), lumBar.getRoundedValue(), scaledBox.isSelected()};
    final ChangeListener listener = new ChangeListener() {
      public void stateChanged(final ChangeEvent event) {
        // update image
        // --do not update while sliders are being dragged
        Object source = event.getSource();
        // Bar events are ignored while the bar is being dragged. Any other source, such as the
        // checkbox, always triggers a refresh.
        if ( (!(source instanceof ColChannelBar)) || (!((ColChannelBar)source).isDragging()) ) {
          // save settings
          savedValues = new Object[]{hueBar.getRoundedValue(), satBar.getRoundedValue(), lumBar.getRoundedValue(), scaledBox.isSelected()};
          // A fresh array is built rather than edited in place, and applyFilter() takes the
          // reference once, so it reads one consistent set of four values.
          updatePreview();
        }
      }
    };
    hueBar.setChangeListener(listener, true); satBar.setChangeListener(listener, true); lumBar.setChangeListener(listener, true);
    scaledBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent event) {
        // With all bars at 0, toggling Scaled changes nothing: exp(0) = 1 multiplies and 0 adds.
        // So only the flag is stored and no preview is made.
        if ( (hueBar.getRoundedValue() != 0) || (satBar.getRoundedValue() != 0) || (lumBar.getRoundedValue() != 0) ) {
          listener.stateChanged(new ChangeEvent(event.getSource()));
        } else {
          // save settings
          savedValues = new Object[]{hueBar.getRoundedValue(), satBar.getRoundedValue(), lumBar.getRoundedValue(), scaledBox.isSelected()};
        }
      }
    });
    addResetListener(new ResetFilterControlsListener() {
      public final void resetControls() {
         // Only bars away from zero are set. The Scaled checkbox is left as it is.
         if (hueBar.getValue() != 0) hueBar.setValue(0.0);
         if (satBar.getValue() != 0) satBar.setValue(0.0);
         if (lumBar.getValue() != 0) lumBar.setValue(0.0);
      }
    });
    // all done
    return rootPanel;
  }

  /*
   * Applies this filter to the current paintable operable and refreshes the
   * whole component.
   */
  @Override
  final void applyFilter() {
    // get values
    Object[] values = savedValues;

    // get paintable and image
    PntOperable op = canvas.getActiveOperable();
    BufferedImage image = op.getImage();
    int imageWidth = image.getWidth(), imageHeight = image.getHeight();
    int[] pixels = tool.getPixels(false);

    // get hue, saturation, etc.
    int h = (Integer)values[0], s = (Integer)values[1], b = (Integer)values[2];
    boolean scaledHSL = (Boolean)values[3];
    if (scaledHSL) {
      // saturation and luminance are scaled exponentially: y = exp(x/62.13349)
      final float saturationMaxLog = 62.13349f;
      float[] sb = new float[]{s, b};
      float exponent;
      for (int i = 0; i < 2; i++) {
        exponent = sb[i]/saturationMaxLog;
        sb[i] = (float)Math.exp(exponent);
      }
      // now convert them to floats
      float hFloat = h/200.0f; // divide by 200 (-100 to 100 converted to -0.5 to 0.5)
      float sFloat = sb[0]; // saturation scale factor
      float bFloat = sb[1]; // luminance scale factor
      float frac;
      // create an array of floats for the hsl from the rgb value
      float[] hsl = new float[3];
      // loop through all pixels
      int x = 0, y = 0, index = 0, i, a;
      while (y < imageHeight) {
        // Assumes pixels is row-major with a row length of imageWidth. Colours are read from
        // pixels and written to image through setRGB.
        index = y*imageWidth;
        while (x < imageWidth) {
          // Only pixels inside the operable's area are changed; the rest keep their colour.
          if (op.isInside(x, y)) {
            // get hue, saturation and luminance
            a = ( (pixels[x + index] >> 24) & 0xFF ); // alpha
            ImUtils.rgbToHsl(pixels[x + index], hsl);
            // apply hue value
            frac = hsl[0]; hsl[0] = frac - (float)Math.floor(frac); // strip integers
            hsl[0] = hsl[0] + hFloat;
            hsl[0] = hsl[0] - (float)Math.floor(hsl[0]); // strip integers
            // apply saturation value
            hsl[1] = hsl[1]*sFloat;
            // apply luminance value
            hsl[2] = hsl[2]*bFloat;
            // check values and limit
            for (i = 0; i < 3; i++) {
              // Hue is already in [0, 1), so this clamp only takes effect for saturation and
              // luminance.
              if (hsl[i] < 0) hsl[i] = 0.0f;
              else if (hsl[i] > 1) hsl[i] = 1.0f; // make sure it is still within the 0-1 limits
            }
            // apply the new pixel color to the image
            image.setRGB(x, y, ImUtils.hslToArgb(hsl, a));
          }
          x++;
        }
        // x must be reset at the end of each row or only the first row would be processed.
        x = 0;
        y++;
      }
    } else {
      // normal hue, saturation and luminance adjustment
      // now convert them to floats
      float hFloat = h/200.0f   ; // divide by 200 (-100 to 100 converted to -0.5 to 0.5)
      // In unscaled mode the amounts are added, not multiplied. At s = 50, a saturation of 0.4
      // becomes 0.9, while 0.7 becomes 1.2 and is clamped to 1.
      float sFloat = s*1.0f/100.0f; // divide by 100 (-100 to 100 converted to -1.0 to 1.0)
      float bFloat = b*1.0f/100.0f; // see above
      // create an array of floats for the hsl from the rgb value
      float[] hsl = new float[3];
      // loop through all pixels
      int x = 0, y = 0, index = 0, i, a;
      while (y < imageHeight) {
        index = y*imageWidth;
        while (x < imageWidth) {
          if (op.isInside(x, y)) {
            // get hue, saturation and luminance
            a = ( (pixels[x + index] >> 24) & 0xFF ); // alpha
            ImUtils.rgbToHsl(pixels[x + index], hsl);
            // apply hue value
            hsl[0] = hsl[0] - (float)Math.floor(hsl[0]); // strip integers
            hsl[0] = hsl[0] + hFloat;
            hsl[0] = hsl[0] - (float)Math.floor(hsl[0]); // strip integers
            // apply saturation value
            hsl[1] = hsl[1] + sFloat;
            // apply luminance value
            hsl[2] = hsl[2] + bFloat;
            // check values and limit
            for (i = 0; i < 3; i++) {
              if (hsl[i] < 0) hsl[i] = 0.0f;
              else if (hsl[i] > 1) hsl[i] = 1.0f; // make sure it is still within the 0-1 limits
            }
            // apply the new pixel color to the image
            image.setRGB(x, y, ImUtils.hslToArgb(hsl, a));
          }
          x++;
        }
        x = 0;
        y++;
      }
    }
    // The refresh is done once, after every pixel has been written.
    tool.refreshImage(true, true);
  }

}
