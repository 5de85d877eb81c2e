/*
 * Pairs the optional canvas and selection snapshots that one undoable action needs; either part
 * may be null, and releaseResources frees only the parts present.
 */
package djbo.hlpt;

/**
 * Remembers the state of an undo-able action.
 */
class UndoRedoItem {
    MainCanvasUndoRedoInfo canvasInfo;
    SelectedAreaUndoRedoInfo selectionInfo;

    UndoRedoItem(MainCanvasUndoRedoInfo canvasInfo) {
        this.canvasInfo = canvasInfo;
    }

    UndoRedoItem(SelectedAreaUndoRedoInfo selectionInfo) {
        this.selectionInfo = selectionInfo;
    }

    UndoRedoItem(MainCanvasUndoRedoInfo canvasInfo, SelectedAreaUndoRedoInfo selectionInfo) {
        this.canvasInfo = canvasInfo;
        this.selectionInfo = selectionInfo;
    }

    /**
     * URManager calls this whenever it drops or clears an item, so the stored snapshots are
     * released once the item leaves the history.
     */
    final void releaseResources() {
        if (canvasInfo != null)
            canvasInfo.release();
        if (selectionInfo != null)
            selectionInfo.release();
    }

}
