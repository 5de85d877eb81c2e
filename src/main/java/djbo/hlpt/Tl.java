/*
 * Serves as the base for canvas tools: it holds the owner, the canvas, that canvas's selection
 * area, a list of tracked items and an optional control panel. Most event and key hooks are empty
 * defaults for subclasses to override. A few defaults chain into others: dispatchPress calls
 * onPress, onEnterKey turns Enter into a synthetic KeyEvent for onKey, activate reaches
 * clearSelectionUi through onToolChanged, and refreshTool calls onImageChanged with the canvas's
 * last operation info.
 */
package djbo.hlpt;

import java.awt.Cursor;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.StyledDocument;

abstract class Tl {
	final HP owner;
	final SelAra selection;
	final List trackedItems;
	JComponent controlPanel;
	final ImCanv canvas;

	Tl(final HP owner, final ImCanv canvas) {
		this.trackedItems = new LinkedList();
		this.owner = owner;
		this.canvas = canvas;
		// The selection area is read once here, so if the canvas later points selectionArea at
		// another object, this field keeps the old one.
		this.selection = canvas.selectionArea;
	}

	abstract Icon getIcon();

	abstract String getTitle();

	abstract void describe(final StyledDocument doc);

	void onMove(final PaintOpInfo info) {
	}

	/**
	 * An override of this method can intercept a press before onPress sees it; the default simply
	 * forwards the press.
	 */
	void dispatchPress(final PaintOpInfo info, final boolean drag) {
		this.onPress(info, drag);
	}

	void onPress(final PaintOpInfo info, final boolean drag) {
	}

	void onRelease(final PaintOpInfo info) {
	}

	void onMouseExit() {
	}

	HPopupWin createPopup(final PaintOpInfo info) {
		return null;
	}

	/**
	 * Drops every tracked item and the control panel reference.
	 */
	void clearState(final PaintOpInfo info) {
		this.trackedItems.clear();
		this.controlPanel = null;
	}

	void finishWork(final PaintOpInfo info, final boolean keepSelection) {
	}

	void onDrag(final PaintOpInfo info) {
	}

	void onEnter(final PaintOpInfo info) {
	}

	boolean onKey(final KeyEvent keyEvent) {
		return false;
	}

	void setPaint(final Paint paint) {
	}

	void onImageChanged(final PaintOpInfo info) {
	}

	boolean isBusy() {
		return false;
	}

	boolean isActive() {
		return false;
	}

	void pasteText(final String text, final Paint paint, final Point coord) {
	}

	void floatImage(final BufferedImage image, final Point location) {
	}

	BufferedImage getCopyImage() {
		return null;
	}

	BufferedImage getCutImage() {
		return null;
	}

	void repaintCanvas() {
		this.canvas.repaint();
	}

	boolean onEnterKey(final PaintOpInfo info) {
		// Builds a synthetic Enter press with event id 0, timestamp 0 and no modifiers; the result
		// is whatever onKey returns, which is false unless a subclass handles the key.
		return this.onKey(new KeyEvent(this.canvas, 0, 0L, 0, KeyEvent.VK_ENTER, '\n'));
	}

	void onDeleteKey() {
	}

	void onCtrlChanged(final PaintOpInfo info, final boolean ctrlDown, final PixelCoord coord) {
	}

	void onActivate() {
	}

	void setActive(final boolean active) {
	}

	void activate() {
		// Activation passes true for keepSelection, but the default onToolChanged ignores that
		// value and clears the selection UI.
		this.onToolChanged(true);
	}

	void refreshTool() {
		// Tells the tool the image changed, with the canvas's last operation info.
		this.onImageChanged(this.canvas.lastOpInfo);
	}

	void onToolChanged(final boolean keepSelection) {
		this.clearSelectionUi();
	}

	void onLeftKey() {
	}

	void onRightKey() {
	}

	void onUpKey() {
	}

	void onDownKey() {
	}

	void clearSelectionUi() {
		this.canvas.getSelectionUi().clear();
	}

	void onDispose() {
	}

	Cursor getCursor(final PixelCoord pixelCoord) {
		return HP.defaultCursor;
	}

	void onResize() {
	}

	final void deselectIfActive() {
		// The comparison is by identity, so calling this on a tool that is not the owner's current
		// tool does nothing.
		if (this.owner.currentTool == this) {
			this.owner.deselectTool();
		}
	}
}
