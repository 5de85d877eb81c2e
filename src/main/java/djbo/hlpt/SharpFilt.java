/*
 * Sharpen filter for the colour-effect tool. Strength runs from 0 to 200 percent according to the
 * help text, and the bar's change listener keeps it current. applyFilter turns the strength into a
 * 3x3 convolution kernel for applyConvolution. The filter offers a reset button but no apply
 * button.
 */
package djbo.hlpt;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class SharpFilt extends KernelBasedFilt {
   private int strength;

   SharpFilt(ColEffTl tool) {
      super(tool);
   }

   @Override
   final String getName() {
      return "Sharpen image";
   }

   @Override
   final String getDescription() {
      return "Sharpen image a little";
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
   final void writeHelp(StyledDocument document) {
      QG.appendRuns(document, new Object[][]{{"\n              "}, {this.getIcon()}, {"  "}, {this.getName(), "regular_und"}, {" - Sharpens the edges in the image a little,"}, {"\n              with a choice of strength from 0 (none) to 200 (highest)."}});
   }

   @Override
   final String getIconFile() {
      return "sharpen.gif";
   }

   @Override
   final JPanel createPanel() {
      final ColChannelBar bar = ColChannelBFactory.createGradientGridBar(270, 18, true, new Color[]{Color.gray, Color.gray}, new Color[]{Color.lightGray, Color.darkGray}, 0.0D, 200.0D, 0.0D, (byte)1, 1.0D, null);
      bar.setFocusTarget(this.owner);
      JLabel label = new JLabel("Strength: ");
      bar.setToolTip("Sharpen strength (" + bar.getLowerInt() + " to " + bar.getUpperInt() + "%)");
      JPanel panel = new JPanel();
      panel.add(label);
      panel.add(bar.getPanel());
      // Taken from the bar so that strength starts at the bar's initial value.
      this.strength = bar.getRoundedValue();
      bar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            Object source;
            // Skips events from a bar that is being dragged, so the preview updates when the drag
            // ends rather than at every step.
            if (!((source = event.getSource()) instanceof ColChannelBar) || !((ColChannelBar)source).isDragging()) {
               SharpFilt.this.strength = bar.getRoundedValue();
               SharpFilt.this.updatePreview();
            }

         }
      }, true);
      this.addResetListener(new Filt.ResetFilterControlsListener() {
         public final void resetControls() {
            // setValue is skipped when the bar is already at 0.
            if (bar.getValue() != 0.0D) {
               bar.setValue(0.0D);
            }

         }
      });
      return panel;
   }

   @Override
   final void applyFilter() {
      // For example, strength 50 gives amount 0.5: the eight neighbours weigh -0.5 and the centre
      // 5.0. The weights sum to 1, so flat areas keep their brightness, and strength 0 gives the
      // identity kernel.
      float amount = this.strength / 100.0F;
      float weight = -amount;
      // 3x3 sharpening kernel: neighbours subtract the amount, the centre adds it eight times on top of the pixel.
      this.applyConvolution(new float[]{weight, weight, weight, weight, weight * -8.0F + 1.0F, weight, weight, weight, weight}, "sharpen");
   }
}
