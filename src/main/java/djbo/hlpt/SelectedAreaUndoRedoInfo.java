/*
 * Undo/redo record for the selected area. applyChangeInfo captures the area's image section and,
 * on the first active call, a snapshot of the overlay data and pending flag. getOverlayData,
 * isPending and getChangedImage later read these back. Recording an inactive state releases an
 * existing snapshot's overlay data.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JOptionPane;

class SelectedAreaUndoRedoInfo extends PaintOperableUndoRedoInfo {
   private boolean active;
   private SelectedAreaUndoRedoInfo.SelectedAreaChanges changes;

   SelectedAreaUndoRedoInfo(SelectedAreaUndoRedoInfo$UndoRedoSelectedAreaChangeInfo info, boolean active, URManager manager) {
      super(manager);
      if (info != null) {
         this.applyChangeInfo(info, active);
      }

   }

   /**
    * On an active record with an image, the first call builds the snapshot and later calls only
    * replace imageSection, passing the previous section to captureSection. If building the
    * snapshot fails, an error dialog is shown and changes stays null, so hasChanges reports false.
    */
   final void applyChangeInfo(SelectedAreaUndoRedoInfo$UndoRedoSelectedAreaChangeInfo info, boolean active) {
      this.active = active;
      if (active) {
         if (info.image != null) {
            if (this.changes == null) {
               PaintOperableUndoRedoInfo.ImageSection section = this.captureSection(null, info.image, info.x, info.y);

               try {
                  this.changes = new SelectedAreaUndoRedoInfo.SelectedAreaChanges(section, info.selectedArea, info.areaMoved, info.areaChanged);
               } catch (IOException e) {
                  JOptionPane.showMessageDialog(this.manager.editor, "Error recording selected area in undo/redo history: " + e.getMessage(), "Error recording undo/redo history", JOptionPane.ERROR_MESSAGE);
               }
            } else {
               this.imageSection = this.captureSection(this.imageSection, info.image, info.x, info.y);
            }
         }
      } else if (this.changes != null) {
         // Release only nulls the overlay data; changes itself remains, so hasChanges stays true.
         this.changes.release();
      }

   }

   final boolean isActive() {
      return this.active;
   }

   final boolean hasChanges() {
      return this.changes != null;
   }

   /**
    * Both this and isPending need a snapshot; check hasChanges first.
    */
   final ImGraphOvrl.ImageGraphicOverlayData getOverlayData() {
      return this.changes.overlayData;
   }

   final boolean isPending() {
      return this.changes.pending;
   }

   /**
    * Returns null unless both a snapshot and an image section exist.
    */
   final BufferedImage getChangedImage() {
      if (this.changes != null && this.imageSection != null) {
         return this.imageSection.getImage();
      } else {
         return null;
      }
   }

   @Override
   final void releaseChanges() {
      if (this.changes != null) {
         this.changes.release();
      }

   }

   // Snapshot of the selected area's overlay taken when the undo step is recorded.
   class SelectedAreaChanges {
      ImGraphOvrl.ImageGraphicOverlayData overlayData;
      boolean pending;

      /**
       * Stores the section on the outer record as a side effect. Overlay data is taken only when
       * the area has an overlay, so it can be null.
       */
      private SelectedAreaChanges(PaintOperableUndoRedoInfo.ImageSection section, SelAra area) throws IOException {
         SelectedAreaUndoRedoInfo.this.imageSection = section;
         ImGraphOvrl overlay;
         if ((overlay = area.getOverlay()) != null) {
            this.overlayData = overlay.createOverlayData();
         }

         this.pending = area.isPending();
      }

      final void release() {
         this.overlayData = null;
      }

      SelectedAreaChanges(PaintOperableUndoRedoInfo.ImageSection section, SelAra area, boolean areaMoved, boolean areaChanged) throws IOException {
         this(section, area);
      }
   }
}
