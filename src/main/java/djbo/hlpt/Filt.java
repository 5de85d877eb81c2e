package djbo.hlpt;

import java.awt.GridBagConstraints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * A filter of the colour and effects tool: its name, icon, help and options panel, and how it
 * changes the selected area or the image. Live filters run again from the tool's cached original
 * pixels each time a control settles, so Reset can put the original back.
 */
abstract class Filt {

  /** Puts a filter's controls back to their starting values. */
  interface ResetFilterControlsListener {
    void resetControls();
  }

  final ColEffTl tool;
  final HP owner;
  final ImCanv canvas;
  private final List<ResetFilterControlsListener> resetListeners = new ArrayList<ResetFilterControlsListener>();
  private Icon icon;

  Filt(final ColEffTl tool) {
    this.tool = tool;
    this.owner = tool.owner;
    this.canvas = tool.canvas;
  }

  abstract String getName();

  abstract String getDescription();

  /** Whether the tool shows Reset for this filter. */
  abstract boolean hasResetButton();

  /** Whether the tool shows Apply for this filter. */
  abstract boolean hasApplyButton();

  abstract void writeHelp(StyledDocument doc);

  /** The start of a help line: the filter's icon and underlined name. */
  final void writeHelpHead(final StyledDocument doc) {
    QG.appendRuns(doc, new Object[][] {{"\n              "}, {getIcon()}, {"  "}, {getName(), "regular_und"}});
  }

  abstract String getIconFile();

  abstract void applyFilter();

  final Icon getIcon() {
    if (this.icon == null) {
      this.icon = UIUtils.loadImageIcon(getIconFile());
    }
    return this.icon;
  }

  /** The options panel, or null for a filter without options. */
  JPanel createPanel() {
    return null;
  }

  void saveSettings() {}

  /** Another filter was chosen. */
  void deselect() {}

  void onPaintChanged() {}

  final void addResetListener(final ResetFilterControlsListener listener) {
    this.resetListeners.add(listener);
  }

  final void reset() {
    for (final ResetFilterControlsListener listener : this.resetListeners) {
      listener.resetControls();
    }
  }

  /** A control changed: the filter runs again, unless the tool is resetting the controls. */
  final void updatePreview() {
    if (!this.tool.isUpdating()) {
      applyFilter();
    }
  }

  /** Apply (or Enter on the filter combo): runs the filter under the busy guard. */
  final void applyAndCommit() {
    this.owner.queueAction(e -> applyFilter(), null);
  }

  /** Adds a labelled bar to the panel: its settled value runs the filter, Reset puts its start value back. */
  final ColChannelBar addBar(final JPanel panel, final String label, final ColChannelBar bar, final String tip) {
    final double start = bar.getValue();
    bar.setToolTip(tip);
    bar.setFocusTarget(this.owner);
    // In a GridBagLayout panel each bar gets a row, its label on the left.
    final GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.gridy = panel.getComponentCount() / 2;
    panel.add(new JLabel(label), c);
    panel.add(bar.getPanel(), c);
    bar.setChangeListener(e -> {
      if (!bar.isDragging()) {
        updatePreview();
      }
    }, true);
    addResetListener(() -> {
      if (bar.getValue() != start) {
        bar.setValue(start);
      }
    });
    return bar;
  }

  /**
   * Writes filter(original pixels) into the operable. A selection with transparency is filtered
   * over the canvas and keeps its own alpha, unless ownAlpha: then the filter gets the selection's
   * pixels alone and sets the alpha itself.
   */
  final void filterOriginal(final boolean ownAlpha, final UnaryOperator<BufferedImage> filter) {
    final PntOperable op = this.canvas.getActiveOperable();
    final int w = op.getImageWidth(), h = op.getImageHeight();
    final BufferedImage original = ImUtils.createArgbImage(w, h);
    original.setRGB(0, 0, w, h, this.tool.getPixels(false), 0, w);
    try {
      final boolean keepAlpha = !ownAlpha && op != this.canvas && ImUtils.hasTransparency(original);
      final BufferedImage result = filter.apply(ownAlpha ? original : ImUtils.compositeCanvas(op, original, this.canvas));
      if (keepAlpha) {
        ImUtils.applyAlphaMask(result, original);
      }
      op.getImage().setRGB(0, 0, w, h, result.getRGB(0, 0, w, h, null, 0, w), 0, w);
      this.tool.refreshImage(true, true);
    } catch (final Exception e) {
      this.owner.showErrorMessage("Error running " + getName() + " filter: " + e.getMessage());
    }
  }
}
