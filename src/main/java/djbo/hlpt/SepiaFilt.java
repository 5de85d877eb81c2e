/*
 * Sepia filter for the colour-effect tool. A strength bar, defaulting to 30, sets the strength
 * field and refreshes the preview. applyFilter runs the sepia conversion on the active operable's
 * image with that strength, and refreshes the tool only when the conversion reports a change.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class SepiaFilt extends Filt {
   private int strength;

   SepiaFilt(ColEffTl tool) {
      super(tool);
   }

   @Override
   final String getName() {
      return "Sepia tone";
   }

   @Override
   final String getDescription() {
      return "Convert to sepia toned image";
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
   final void writeHelp(StyledDocument document) {
      QG.appendRuns(document, new Object[][]{{"\n              "}, {this.getIcon()}, {"  "}, {this.getName(), "regular_und"}, {" - Turns a colour or gray image into a 'time old' sepia toned image."}});
   }

   @Override
   final String getIconFile() {
      return "sepia_filter.gif";
   }

   @Override
   final JPanel createPanel() {
      final ColChannelBar bar = ColChannelBFactory.createTwoColorBar(270, 18, true, Color.white, Color.yellow, 0.0D, 255.0D, 30.0D, (byte)1, 1.0D, null);
      bar.setFocusTarget(this.owner);
      // Matches the bar's starting value so applyFilter has a strength before any bar event
      // arrives.
      this.strength = 30;
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(new JLabel(" Strength:"), BorderLayout.NORTH);
      panel.add(bar.getPanel(), BorderLayout.SOUTH);
      // Set once a strength has been applied, so a reset also restores the default.
      final boolean[] changed = new boolean[]{false};
      bar.setChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            Object source;
            // Updates only when the event does not come from a bar being dragged, so the preview
            // is not recomputed at every step of a drag.
            if (!((source = event.getSource()) instanceof ColChannelBar) || !((ColChannelBar)source).isDragging()) {
               SepiaFilt.this.strength = bar.getRoundedValue();
               SepiaFilt.this.updatePreview();
               changed[0] = true;
            }

         }
      }, true);
      bar.getTextField().addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent event) {
            // Enter is checked only before any strength has been applied, since the bar's change
            // listener handles later values.
            if (!changed[0]) {
               KeyStroke keyStroke = KeyStroke.getKeyStroke(event.getKeyCode(), event.getModifiers());
               // Enter on the unchanged default value still applies the filter.
               if (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(keyStroke) && bar.getTextField() != null && "30".equals(bar.getTextField().getText())) {
                  SepiaFilt.this.strength = 30;
                  SepiaFilt.this.updatePreview();
                  changed[0] = true;
               }
            }

         }
      });
      this.addResetListener(new Filt.ResetFilterControlsListener() {
         public final void resetControls() {
            // Resets only when the bar has moved off 30 or a strength was applied, then clears
            // changed so that Enter on 30 applies again.
            if (bar.getValue() != 30.0D || changed[0]) {
               bar.setValue(30.0D);
               changed[0] = false;
               SepiaFilt.this.strength = 30;
            }

         }
      });
      return panel;
   }

   @Override
   final void applyFilter() {
      PntOperable operable = this.canvas.getActiveOperable();

      try {
         // The tool image is refreshed only when applySepia returns true.
         if (ImFs.applySepia(operable.getImage(), this.tool.getPixels(false), this.strength)) {
            this.tool.refreshImage(true, true);
         }
      } catch (Exception e) {
         this.owner.showErrorMessage("Error running sepia filter: " + e.getMessage());
      }

   }
}
