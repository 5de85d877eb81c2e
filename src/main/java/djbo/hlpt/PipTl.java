/*
 * Shows and picks colours from the image. Pointer events feed the pixel under the mouse through
 * sampleColour into updateDisplay, which fills the right-hand "Pixel Colour" half of the control
 * panel. A click also copies that colour, with the current paint's alpha, to the canvas as the
 * selected colour. setPaint fills the left-hand "Selected Paint" half. createPopup builds both
 * halves into controlPanel, and clearState drops them again.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.text.StyledDocument;

final class PipTl extends Tl {

  /**
   * createPopup creates these widgets and clearState sets them to null. updateDisplay dereferences
   * them, so it may only run between those two calls.
   */
  private SimplePntPnl selectedSwatch, pixelSwatch;
  private JLabel selectedHsbLabel, selectedRgbLabel, selectedHexLabel;
  private JLabel pixelHsbLabel, pixelRgbLabel, pixelHexLabel;

  PipTl(HP owner, ImCanv canvas) {
    super(owner, canvas);
  }

  @Override
  final Icon getIcon() {
    return UIUtils.loadImageIcon("pipette.gif");
  }

  @Override
  final String getTitle() {
    return "Colour grabber";
  }

  @Override
  final void describe(StyledDocument doc) {
    QG.appendRuns(doc, new Object[][]{
      {"    "}, {getIcon()}, {"  "},
      {"Colour Grabber Tool:", "bold_und"},
      {"   Grabs a colour wherever you click and makes it the chosen colour."},
      {"\n\n              To preview a "},
      {"Pixel Colour", "regular_und"},
      {", hover the mouse pointer over the pixel on the main paint canvas."},
      {"\n              Click anywhere on the main paint canvas to select the colour at that location."},
      {"\n              The colour is then copied to the [ "},
      {owner.colourMenuItem.getIcon()},
      {" "},
      {"Colour and transparency", "regular_und"},
      {" ] button on the left panel."},
      {"\n              The colour can then be used in another tool (e.g. pencil) or edited first by clicking on the"},
      {"\n              [ "},
      {owner.colourMenuItem.getIcon()},
      {" "},
      {"Colour and transparency", "regular_und"},
      {" ] button."}
    });
  }

  @Override
  final HPopupWin createPopup(PaintOpInfo pInfo) {
    // - - Selected colour panel - -.

    JPanel selectedSwatchPnl, selectedInfoPnl;

    // Two rows with a 5 px gap: the bold title above the swatch.
    JPanel selectedSwatchLblSwPnl = new JPanel(new GridLayout(2, 1, 0, 5));
    // Label.
    JLabel selLbl;
    Font titleFnt = (selLbl = new JLabel("Selected Paint")).getFont().deriveFont(Font.BOLD);
    selLbl.setFont(titleFnt);
    selectedSwatchLblSwPnl.add(selLbl);
    // Colour swatch.
    selectedSwatch = new SimplePntPnl();
    selectedSwatch.setPreferredSize(new Dimension(90, 18));
    selectedSwatchLblSwPnl.add(selectedSwatch);

    // Colour info labels RGB etc.
    selectedInfoPnl = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    selectedHsbLabel = new JLabel();
    selectedRgbLabel = new JLabel();
    selectedHexLabel = new JLabel();
    JLabel spacerLbl = new JLabel();
    // A GridBagLayout column is as wide as its widest cell, so this spacer keeps the selected info
    // column at least 130 px wide.
    spacerLbl.setPreferredSize(new Dimension(130, 1));
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(1, 0, 1, 0);
    selectedInfoPnl.add(selectedHsbLabel, gbc);
    gbc.gridy = 1;
    selectedInfoPnl.add(selectedRgbLabel, gbc);
    gbc.gridy = 2;
    selectedInfoPnl.add(selectedHexLabel, gbc);
    gbc.gridy = 3;
    selectedInfoPnl.add(spacerLbl, gbc);

    // Group the selected colour panels.
    selectedSwatchPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 0));
    selectedSwatchPnl.add(selectedSwatchLblSwPnl);
    selectedSwatchPnl.add(selectedInfoPnl);

    // - - Pixel colour panel - -.

    JPanel pixelSwatchPnl, pixelInfoPnl;

    JPanel pixelSwatchLblSwPnl = new JPanel(new GridLayout(2, 1, 0, 5));
    // Label.
    JLabel pixelLbl;
    (pixelLbl = new JLabel("Pixel Colour")).setFont(titleFnt);
    pixelSwatchLblSwPnl.add(pixelLbl);
    // Colour swatch.
    pixelSwatch = new SimplePntPnl();
    // Gives the pixel swatch the same 90 x 18 size as the selected swatch.
    pixelSwatch.setPreferredSize(selectedSwatch.getPreferredSize());
    pixelSwatchLblSwPnl.add(pixelSwatch);

    // Colour info labels RGB etc.
    pixelInfoPnl = new JPanel(new GridBagLayout());
    pixelHsbLabel = new JLabel();
    pixelRgbLabel = new JLabel();
    pixelHexLabel = new JLabel();
    // The constraints are reused from the selected panel, so gridx 0, the WEST anchor and the 1 px
    // insets carry over and only gridy is reset. This panel has no spacer row.
    gbc.gridy = 0;
    pixelInfoPnl.add(pixelHsbLabel, gbc);
    gbc.gridy = 1;
    pixelInfoPnl.add(pixelRgbLabel, gbc);
    gbc.gridy = 2;
    pixelInfoPnl.add(pixelHexLabel, gbc);

    // Group the pixel colour panels.
    pixelSwatchPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 0));
    pixelSwatchPnl.add(pixelSwatchLblSwPnl);
    pixelSwatchPnl.add(pixelInfoPnl);

    // - - Everything together - -

    JPanel leftPanel;
    (leftPanel = new JPanel(new BorderLayout(0, 4))).add(selectedSwatchPnl, BorderLayout.WEST);
    JSeparator changeSep;
    (changeSep = new JSeparator(JSeparator.VERTICAL)).setPreferredSize(new Dimension(2, 50));
    leftPanel.add(changeSep, BorderLayout.CENTER);

    controlPanel = new JPanel(new BorderLayout());
    controlPanel.add(leftPanel, BorderLayout.WEST);
    controlPanel.add(pixelSwatchPnl, BorderLayout.CENTER);

    // Both halves must be filled after their labels exist. The selected half shows the canvas's
    // current paint, and the pixel half starts with bare prefixes because no pixel has been
    // sampled yet.
    updateDisplay(canvas.getSelectedPaint(), true);
    updateDisplay(null, false);

    // No popup window is returned; the panels go into controlPanel instead.
    return null;
  }

  @Override
  final void clearState(PaintOpInfo pInfo) {
    // After this, updateDisplay would fail until createPopup builds new widgets.
    selectedSwatch = null;
    selectedHsbLabel = null;
    selectedRgbLabel = null;
    selectedHexLabel = null;
    pixelSwatch = null;
    pixelHsbLabel = null;
    pixelRgbLabel = null;
    pixelHexLabel = null;
    super.clearState(pInfo);
  }

  @Override
  final void onPress(PaintOpInfo pInfo, boolean drag) {
    Color col;
    // sampleColour returns null off the image, so a click there leaves both the display and the
    // selected colour unchanged.
    if ((col = sampleColour(pInfo)) != null) {
      updateDisplay(col, false);
      // The sampled colour is always opaque. It is rebuilt with the current paint's alpha so that
      // grabbing keeps the chosen transparency; for example, a sampled (200, 50, 10) with alpha
      // 128 becomes (200, 50, 10, 128).
      col = new Color(col.getRed(), col.getGreen(), col.getBlue(), canvas.precalcedPaint.alpha);
      canvas.setSelectedColour(col, true);
    }
  }

  @Override
  final void onMove(PaintOpInfo pInfo) {
    // Each hover, entry and image change re-samples under the pointer, so the pixel half follows
    // the mouse.
    updateDisplay(sampleColour(pInfo), false);
  }

  @Override
  final void onMouseExit() {
    // A null paint blanks the pixel half to its bare prefixes.
    updateDisplay(null, false);
  }

  @Override
  final void setPaint(Paint p) {
    // The true flag routes the paint to the selected half instead of the pixel half.
    updateDisplay(p, true);
  }

  @Override
  final void onImageChanged(PaintOpInfo pInfo) {
    updateDisplay(sampleColour(pInfo), false);
  }

  @Override
  final void onEnter(PaintOpInfo pInfo) {
    updateDisplay(sampleColour(pInfo), false);
  }

  /**
   * Returns null when the coordinate is null or outside 0..width-1 by 0..height-1. Otherwise it
   * reads the pixel from whichever operable getOperableAndCoord picks, at that operable's own
   * coordinates opAC.x and opAC.y.
   */
  private Color sampleColour(PaintOpInfo pInfo) {
    Color col = null;
    if (pInfo.coord != null && pInfo.coord.x >= 0 && pInfo.coord.y >= 0
            && pInfo.coord.x < canvas.getImageWidth() && pInfo.coord.y < canvas.getImageHeight()) {
      PaintOperableAndCoord opAC = pInfo.getOperableAndCoord();

      int rgb = opAC.operable.getImage().getRGB(opAC.x, opAC.y);

      // A pixel read from the floating selection must be adjusted for that selection's opacity and
      // for the canvas pixel beneath it. A pixel read directly from the canvas is used as read.
      if (opAC.operable == selection) {

        // Account for canvas alpha and alpha of selection area.
        int alpha = (rgb >> 24) & 0xFF;
        float sAlpha = selection.getOpacity();
        // A fully opaque selection pixel at full opacity skips the blending.
        if ((alpha < 255) || (sAlpha < 1.0f)) {

          // Account for selection alpha.
          if (sAlpha < 1.0f) {
            // The opacity scales only the alpha byte; for example, alpha 200 at opacity 0.6
            // becomes 120. The red, green and blue bytes are repacked unchanged.
            alpha = Math.round(alpha * sAlpha);
            rgb = (alpha << 24)
                    | (((rgb >> 16) & 0xff) << 16)
                    | (((rgb >> 8) & 0xff) << 8)
                    | (rgb & 0xff);
          }

          // Account for canvas alpha.
          int canvRgb = pInfo.canvas.getImage().getRGB(pInfo.coord.x, pInfo.coord.y);
          rgb = Cols.blendOver(canvRgb, rgb);
        }
      }
      // Color(int) ignores the alpha byte, so the returned colour is always opaque.
      col = new Color(rgb);
    }
    return col;
  }

  /**
   * Builds the three text lines and then writes them to the half chosen by selectedColour. A null
   * paint leaves only the prefixes and gives the swatch the label's background. A non-Color paint
   * also leaves only the prefixes, and the swatch gets that paint unchanged.
   */
  private void updateDisplay(Paint p, boolean selectedColour) {

    String hsbStr = "HSB:   ";
    String rgbStr = "RGB:   ";
    String hexStr = "RGB (HEX):   ";

    if (p == null) {
      p = selectedHsbLabel.getBackground();
    } else if (p instanceof Color) {
      Color c = (Color) p;
      int[] comps = new int[]{c.getRed(), c.getGreen(), c.getBlue()};
      String h = "";

      // Pads each component to two upper-case hex digits; for example, (255, 10, 0) gives "FF",
      // "0A", "00", so the hex line ends in "FF0A00".
      for (int i = 0; i < 3; i++) {
        String hCol = Integer.toHexString(comps[i]).toUpperCase();
        if (hCol.length() == 0) {
          hCol = "00";
        } else if (hCol.length() == 1) {
          hCol = "0" + hCol;
        }
        h += hCol;
      }

      float[] hsbRat = new float[3];
      Color.RGBtoHSB(comps[0], comps[1], comps[2], hsbRat);

      // Hue is scaled by 359, and saturation and brightness by 100. Pure red (255, 0, 0) shows "0
      // 100  100".
      hsbStr += Math.round(hsbRat[0] * 359) + "  "
              + Math.round(hsbRat[1] * 100) + "  "
              + Math.round(hsbRat[2] * 100);
      rgbStr += comps[0] + "  " + comps[1] + "  " + comps[2];
      hexStr += h;
      // Drops any alpha, so the swatch always shows the opaque colour.
      p = new Color(comps[0], comps[1], comps[2]);
    }
    if (selectedColour) {
      selectedHsbLabel.setText(hsbStr);
      selectedRgbLabel.setText(rgbStr);
      selectedHexLabel.setText(hexStr);
      selectedSwatch.setOverlayPaint(p);
    } else {
      pixelHsbLabel.setText(hsbStr);
      pixelRgbLabel.setText(rgbStr);
      pixelHexLabel.setText(hexStr);
      pixelSwatch.setOverlayPaint(p);
    }
  }
}
