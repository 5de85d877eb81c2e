/*
 * Keeps the undo history as a list of UndoRedoItem entries plus a cursor, currentIndex, that
 * counts how many are applied; the item at currentIndex - 1 describes the current state. push
 * stores the pre-change image in the previous item, discards any redo tail and appends the new
 * item, while undo and redo move the cursor and hand back the item to restore. While
 * HP.memoryUsedFraction exceeds 0.35, the oldest items are released and removed.
 * composeHistoryImage rebuilds earlier canvas states from the stored images without moving the
 * cursor.
 */
package djbo.hlpt;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages the list of undo/redo items.
 */
final class URManager {

    private List undoItems = new LinkedList();
    private int currentIndex;

    final HP editor;
    final ImCanv canvas;

    URManager(HP editor, ImCanv imCanv) {
        this.editor = editor;
        this.canvas = imCanv;
    }

    /**
     * Steps run in this order: trim memory, save origImage into the previous item, drop redo
     * entries from the cursor onward, trim again, append. The save is skipped for the first item,
     * for items without canvasInfo, and when origImage is null.
     */
    final void push(UndoRedoItem item, BufferedImage origImage) {
        System.gc();
        trimHistory();
        final int index = currentIndex;
        if (index > 0 && item.canvasInfo != null && origImage != null) {

            PaintOperableUndoRedoInfo canvasInfo = item.canvasInfo;

            // Save the original image (or the affected region of it) into the previous item
            UndoRedoItem prevItem = (UndoRedoItem) undoItems.get(index - 1);
            PaintOperableUndoRedoInfo prevCI = prevItem.canvasInfo;
            if (prevCI == null) {
                // Paint operations keep the whole image; other operations keep only the new item's
                // bounds, cropped from origImage and stored with their x and y.
                if (canvasInfo.paintOp) {
                    prevItem.canvasInfo = new MainCanvasUndoRedoInfo(origImage, 0, 0, false, this);
                } else {
                    Rectangle bounds = canvasInfo.getBounds();
                    BufferedImage croppedImage = ImUtils.cropImage(origImage, bounds);
                    prevItem.canvasInfo = new MainCanvasUndoRedoInfo(croppedImage, bounds.x, bounds.y, false, this);
                }
            } else {
                if (canvasInfo.paintOp)
                    prevCI.setImage(origImage, 0, 0);
                else {
                    Rectangle prevBounds = prevCI.getBounds();
                    Rectangle bounds = canvasInfo.getBounds();
                    // If the stored region already covers the new bounds, it is kept as is;
                    // otherwise it grows to the union, e.g. stored 0,0 10x10 and new 5,5 10x10
                    // give 0,0 15x15.
                    if (!prevBounds.contains(bounds)) {
                        Rectangle union = prevBounds.union(bounds);
                        BufferedImage croppedImage = origImage.getSubimage(union.x, union.y, union.width, union.height);
                        // getSubimage shares the source raster, so the pixels are copied into a
                        // fresh RGB image before being stored.
                        BufferedImage unionImage = ImUtils.createRgbImage(union.width, union.height);
                        unionImage.setData(croppedImage.getData());
                        prevCI.setImage(unionImage, union.x, union.y);
                    }
                }
            }
        }
        // Items from the cursor to the end are redo states that a new action makes unreachable;
        // they are removed from the end backwards and their resources released.
        if (index < undoItems.size()) {
            for (int i = undoItems.size() - 1; i >= 0 && i >= index; i--) {
                UndoRedoItem urItem = (UndoRedoItem) undoItems.remove(i);
                urItem.releaseResources();
            }
        }

        // check memory again
        trimHistory();
        undoItems.add(item);
        // Appending and then incrementing keeps the new item at currentIndex - 1.
        currentIndex++;
    }

    /**
     * Removes the oldest items one at a time while memory use exceeds 35 percent, forcing a
     * collection after each. currentIndex drops with each removal so it still points just past the
     * same item.
     */
    private void trimHistory() {
        if (!undoItems.isEmpty() && HP.memoryUsedFraction() > 0.35) {
            ((UndoRedoItem) undoItems.remove(0)).releaseResources(); // delete the oldest item
            System.gc();
            currentIndex--;
            while (!undoItems.isEmpty() && HP.memoryUsedFraction() > 0.35) {
                UndoRedoItem oldest = (UndoRedoItem) undoItems.remove(0); // delete the oldest item
                oldest.releaseResources();
                System.gc();
                currentIndex--;
            }
        }
    }

    /**
     * Moves the cursor back one and returns the item now at currentIndex - 1, which is the state
     * to restore; with 3 items applied it returns the second. When only one item is applied, it
     * moves nothing and returns null.
     */
    final UndoRedoItem undo() {
        UndoRedoItem item = null;
        if (currentIndex > 1) {
            currentIndex--;
            item = (UndoRedoItem) undoItems.get(currentIndex - 1);
        }
        return item;
    }

    final boolean canUndo() {
        return currentIndex > 1;
    }

    /**
     * Returns the item just past the cursor and steps over it, or null when nothing is ahead.
     */
    final UndoRedoItem redo() {
        UndoRedoItem item = null;
        if (currentIndex < undoItems.size()) {
            item = (UndoRedoItem) undoItems.get(currentIndex);
            currentIndex++;
        }
        return item;
    }

    final boolean canRedo() {
        return currentIndex < undoItems.size();
    }

    final boolean isHistoryEmpty() {
        return undoItems.isEmpty();
    }

    /**
     * Checks the current item, the one an undo would revert; canRedoPaintOp checks the next one.
     */
    final boolean canUndoPaintOp() {
        boolean can = false;
        if (currentIndex > 0) {
            UndoRedoItem item = (UndoRedoItem) undoItems.get(currentIndex - 1);
            if (item.canvasInfo != null && item.canvasInfo.paintOp)
                can = true;
        }
        return can;
    }

    final boolean canRedoPaintOp() {
        boolean can = false;
        if (currentIndex < undoItems.size()) {
            UndoRedoItem item = (UndoRedoItem) undoItems.get(currentIndex);
            if (item.canvasInfo != null && item.canvasInfo.paintOp)
                can = true;
        }
        return can;
    }

    /**
     * Releases every item before clearing so stored images are freed, then resets the cursor to 0.
     */
    final void clear() {
        for (Iterator itr = undoItems.iterator(); itr.hasNext();) {
            UndoRedoItem urItem = (UndoRedoItem) itr.next();
            urItem.releaseResources();
        }
        undoItems.clear();
        currentIndex = 0;
        System.gc();
    }

    /**
     * Rebuilds the canvas as it stood iterations steps back. It starts from a copy of the live
     * canvas and walks backwards from the newest applied item, each time applying the state saved
     * in the item before it: after a paint operation the stored full image is swapped in,
     * otherwise the stored region is painted at its x and y. For example, with currentIndex 4 and
     * iterations 2, it uses list positions 2 then 1. Returns null when fewer than two items are
     * applied or iterations is below 1.
     */
    final BufferedImage composeHistoryImage(int iterations) {
        BufferedImage historyFrame = null;
        if (currentIndex > 1) {
            // Clamping keeps i - 2 at or above 0: with currentIndex 4 and iterations 9, the walk
            // stops at i equal to 2.
            int maxIterations = currentIndex - 1;
            if (iterations > maxIterations)
                iterations = maxIterations;
            int lastIndex = currentIndex;
            int firstIndex = currentIndex - (iterations - 1);
            for (int i = lastIndex; i >= firstIndex; i--) {
                UndoRedoItem urItem = (UndoRedoItem) undoItems.get(i - 2);
                if (urItem == null) continue;
                if (i == lastIndex)
                    historyFrame = ImUtils.copyImage(canvas.getImage()); // initialize with the most recent state
                boolean isPaintOp = false;
                // Whether the item being undone, at i - 1, was a paint operation decides how the
                // saved state is applied.
                UndoRedoItem currItem = (UndoRedoItem) undoItems.get(i - 1/*current item*/);
                if (currItem.canvasInfo != null && currItem.canvasInfo.paintOp)
                    isPaintOp = true;
                if (urItem.canvasInfo != null) {
                    MainCanvasUndoRedoInfo canvasState = urItem.canvasInfo;
                    if (isPaintOp)
                        historyFrame = canvasState.getImage();
                    else {
                        BufferedImage image = canvasState.getImage();
                        if (image != null) {
                            Graphics2D g = historyFrame.createGraphics();
                            g.drawImage(image, canvasState.getX(), canvasState.getY(), null);
                            g.dispose();
                        }
                    }
                }
                // Only at the oldest step is a changed, active selection drawn on top, at its
                // overlay position plus its offset.
                if (i == firstIndex
                        && urItem.selectionInfo != null
                        && urItem.selectionInfo.isActive()) {
                    SelectedAreaUndoRedoInfo selInfo = urItem.selectionInfo;
                    BufferedImage changedSelection = selInfo.getChangedImage();
                    if (changedSelection != null) {
                        ImGraphOvrl.ImageGraphicOverlayData data = selInfo.getOverlayData();
                        int x = data.x + data.offsetX;
                        int y = data.y + data.offsetY;
                        Graphics2D g = historyFrame.createGraphics();
                        g.drawImage(changedSelection, x, y, null);
                        g.dispose();
                    }
                }
            }
        }
        return historyFrame;
    }
}
