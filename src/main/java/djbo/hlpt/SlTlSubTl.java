/*
 * Base for sub-tools of a parent tool. The main panel, extra panel and toggle button are each
 * created once on first request, and both panels start hidden. show and hide switch their
 * visibility together. Subclasses supply the title, help text, toggle button and operation, while
 * the remaining hooks do nothing by default.
 */
package djbo.hlpt;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

abstract class SlTlSubTl {
   final HP host;
   final ImCanv canvas;
   final ScsTl parentTool;
   final SlTlSubTl self;
   JPanel mainPanel;
   JPanel extraPanel;
   JToggleButton toggle;

   SlTlSubTl(HP host, ImCanv canvas, ScsTl parentTool) {
      this.host = host;
      this.canvas = canvas;
      this.parentTool = parentTool;
      this.self = this;
   }

   final JPanel getMainPanel() {
      if (this.mainPanel == null) {
         this.mainPanel = this.createMainPanel();
         this.mainPanel.setVisible(false);
      }

      return this.mainPanel;
   }

   /**
    * Default main panel from UIUtils, which uses 44 instead of 45 under the Windows look and feel.
    */
   JPanel createMainPanel() {
      return UIUtils.createSizedPanel(1, HP.isWindowsLaf() ? 44 : 45);
   }

   final JPanel getExtraPanel() {
      if (this.extraPanel == null) {
         this.extraPanel = this.createExtraPanel();
         this.extraPanel.setVisible(false);
      }

      return this.extraPanel;
   }

   JPanel createExtraPanel() {
      return UIUtils.createSizedPanel(1, 1);
   }

   final JToggleButton getToggleButton() {
      if (this.toggle == null) {
         this.toggle = this.createToggleButton();
      }

      return this.toggle;
   }

   abstract String getTitle();

   abstract void appendHelp(StyledDocument document);

   abstract JToggleButton createToggleButton();

   /**
    * getMainPanel must have been called first, because mainPanel is only created there; the extra
    * panel is optional.
    */
   final void show() {
      this.mainPanel.setVisible(true);
      if (this.extraPanel != null) {
         this.extraPanel.setVisible(true);
      }

   }

   final void hide() {
      this.mainPanel.setVisible(false);
      if (this.extraPanel != null) {
         this.extraPanel.setVisible(false);
      }

   }

   abstract void applyOperation(PaintOpInfo info);

   void savePreferences() {
   }

   void onChannelChanged() {
   }

   void onOverlayChanged(GhostDashLnShapeGraphOvrl overlay) {
   }

   void setControlsEnabled(boolean enabled) {
   }
}
