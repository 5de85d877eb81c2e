package djbo.hlpt;

import java.awt.image.BufferedImage;

/**
 * What the canvas hands to SelectedAreaUndoRedoInfo when the selection changes: the selection's
 * image at x, y and the area it came from.
 */
class SelectedAreaUndoRedoInfo$UndoRedoSelectedAreaChangeInfo {
    BufferedImage image;
    int x, y;
    SelAra selectedArea;
    boolean areaMoved, areaChanged;

    SelectedAreaUndoRedoInfo$UndoRedoSelectedAreaChangeInfo(BufferedImage image, int x, int y, SelAra selectedArea, boolean areaMoved, boolean areaChanged) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.selectedArea = selectedArea;
        this.areaMoved = areaMoved;
        this.areaChanged = areaChanged;
    }
}
