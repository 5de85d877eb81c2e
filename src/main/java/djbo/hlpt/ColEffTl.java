/*
 * Presents a fixed list of colour and effect filters in a combo box, shows the option panel of the
 * chosen filter, and applies it to the active image. createPopup builds the filters, each holding
 * a reference back to this tool, and then the controls. Filters such as ColFilt call getPixels and
 * refreshImage on this tool. pixelCache keeps a snapshot of the image's pixels that
 * restoreOriginal writes back, and it is dropped whenever the filter, image or selection changes.
 * The combo and buttons exist only between createPopup and clearState, and every method that
 * touches them needs that window.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.text.StyledDocument;

/** Colour and effects tool. */
final class ColEffTl extends Tl {

  /** Filters. */
  private Filt[] filters;
  /**
   * Filter shown last, kept so showSelectedFilter can deselect it once a different filter is
   * chosen.
   */
  private Filt currentFilter;
  /** Option panels of the filters, by filter index. */
  private List filterPanels;

  // CONTROLS
  ///////////

  /** Filters combo. */
  private JComboBox filterCombo;

  // MODES & STATES
  /////////////////

  /** Cached pixels of the image. */
  private int[] pixelCache;
  /** Updating filter change. */
  private boolean updating = false;

  /**
   * Both buttons are created in createPopup and nulled in clearState.
   */
  private JButton applyButton;
  private JButton resetButton;

  // CONSTRUCTOR
  //////////////

  ColEffTl(HP owner, ImCanv canvas) {
    super(owner, canvas);
  }

  // FILTERS
  //////////

  private int getSelectedIndex() {
    return filterCombo.getSelectedIndex();
  }

  private Filt getCurrentFilter() {
    // The combo is built from this same array, so a combo index is also an index into filters.
    return filters[getSelectedIndex()];
  }

  @Override
  final Icon getIcon() {
    return UIUtils.loadImageIcon("colour_and_effects.gif");
  }

  @Override
  final String getTitle() {
    return "Colour and effects filters";
  }

  @Override
  final void describe(StyledDocument doc) {
    QG.appendRuns(doc, new Object[][] {
      { "    " },
      { getIcon() },
      { "  " },
      { "Colour & Effects Tool:", "bold_und" },
      { "   Changes the main image or selected area using a range of colour & effect filters." },
      { "\n\n              If an area of the image is selected (the  " },
      { owner.selectionAreaButton.getSelectedIcon() },
      { "  button is on), then only the area the will be changed." },
      { "\n\n              The available filters are:" } });
    final boolean create;
    // Help can be written before any popup exists; the filters are then built only for this call
    // and dropped afterwards, so filters stays null as it was.
    if (create = this.filters == null) {
      createFilters();
    }
    for (final Filt filter : this.filters) {
      QG.appendRuns(doc, new Object[][] { { "\n", "small" } });
      filter.writeHelp(doc);
    }
    if (create) {
      this.filters = null;
    }
  }

  /** Saves the selected filter and the settings of all filters. */
  @Override
  final void onDispose() {
    // The saved index is read back in createPopup to restore the selection.
    PFileManager.putInt("col_eff_filter", this.filterCombo.getSelectedIndex());
    for (final Filt filter : this.filters) {
      filter.saveSettings();
    }
  }

  /** @return the cached image pixels, read from the image or, if fresh, a blank buffer when nothing is cached. */
  final int[] getPixels(final boolean fresh) {
    // Filled lazily on the first call after any clear; later calls return the same array whatever
    // fresh is. For a 100x50 image the array has 5000 entries in row-major order.
    if (this.pixelCache == null) {
      final BufferedImage image = this.canvas.getActiveOperable().getImage();
      if (fresh) {
        this.pixelCache = new int[image.getWidth() * image.getHeight()];
      } else {
        // Scan size is the width, so pixel (x, y) lands at index y * width + x, the layout
        // restoreOriginal writes back with setRGB.
        this.pixelCache = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
      }
    }
    return this.pixelCache;
  }

  // UI(S)
  ////////

  private void createFilters() {
    // Array order is the combo order and the meaning of the saved "col_eff_filter" index, so
    // reordering changes which filter a saved index restores.
    this.filters = new Filt[] {
      new RGBFilt(this),// basic colour adjustment
      new HSBFilt(this),
      new HSLFilt(this),
      new GammaFilt(this),
      new TTFilt(this),
      new ContrastFilt(this),
      new ThresFilt(this),
      new BnWFilt(this),
      new InvFilt(this),
      new GrayFilt(this),
      new ColFilt(this),
      new SepiaFilt(this),
      new SharpFilt(this),// effects
      new UnsharpFilt(this),
      new BlurFilt(this),
      new EdgeFthFilt(this),
      new EdgeDctFilt(this),
      new OilFilt(this),
      new EmbFilt(this),
      new ChromeFilt(this),
      new NoiseRedFilt(this),
    };
  }

  @Override
  final HPopupWin createPopup(final PaintOpInfo operation) {
    // New filter instances are made each time the popup is built.
    createFilters();

    // UI
    this.applyButton = new JButton("Apply", UIUtils.loadImageIcon("green_tick.gif"));
    this.applyButton.setToolTipText("Apply filter");
    this.owner.bindActions(this.applyButton, null);
    this.applyButton.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        ColEffTl.this.getCurrentFilter().applyAndCommit();
      }

    });
    this.resetButton = new JButton("Reset", UIUtils.loadImageIcon("undo.gif"));
    this.resetButton.setToolTipText("Discard changes");
    // Reset starts disabled; refreshImage(true, ...) or setResetEnabled(true) turns it on after a
    // change.
    this.resetButton.setEnabled(false);
    this.owner.bindActions(this.resetButton, null);
    this.resetButton.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        ColEffTl.this.confirmReset();
      }

    });

    // filterCombo

    this.filterCombo = new JComboBox(this.filters);
    this.filterCombo.setRenderer(new _FilterComboRenderer());
    this.filterCombo.setMaximumRowCount(15);
    this.filterCombo.addItemListener(new ItemListener() {

      public void itemStateChanged(final ItemEvent e) {
        // Changing the selection fires a DESELECTED event and then a SELECTED one; only SELECTED
        // is handled so the filter is shown once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          ColEffTl.this.showSelectedFilter();
        }
      }

    });
    this.owner.attachKeyHandler("UneditableJComboBox", this.filterCombo);

    // filter selector
    final JPanel selectorPan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    selectorPan.add(new JLabel("Filter:  "));
    selectorPan.add(this.filterCombo);

    // reset & apply
    final JPanel resetApplyPan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    resetApplyPan.add(this.resetButton);
    resetApplyPan.add(this.applyButton);

    // combination
    final JPanel topPan = new JPanel(new BorderLayout());
    topPan.add(selectorPan, BorderLayout.NORTH);
    topPan.add(UIUtils.createSizedPanel(1, 5), BorderLayout.CENTER);
    topPan.add(resetApplyPan, BorderLayout.SOUTH);

    // bottom
    final JPanel bottomPan = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    // Parallel to filters: entry i is filter i's panel, or null when that filter has no options,
    // so showSelectedFilter can look a panel up by combo index.
    this.filterPanels = new ArrayList();
    for (final Filt filter : this.filters) {
      final JPanel filterPan = filter.createPanel();
      this.filterPanels.add(filterPan);
      if (filterPan != null) {
        // All panels start hidden; showSelectedFilter makes only the chosen one visible.
        filterPan.setVisible(false);
        bottomPan.add(filterPan);
      }
    }

    // FINISH
    final int filterIndex = PFileManager.getIntClamped("col_eff_filter", 0, 0, this.filters.length - 1);
    this.filterCombo.setSelectedIndex(filterIndex);
    // A JComboBox built from a non-empty array already selects item 0, so setting index 0 fires no
    // event; this explicit call makes sure a panel is shown in that case.
    showSelectedFilter();

    // combine
    (this.controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2))).add(topPan);
    this.controlPanel.add(UIUtils.createSizedPanel(20, 1));
    this.controlPanel.add(bottomPan);
    // Any snapshot from an earlier popup is discarded.
    this.pixelCache = null;
    return null;
  }

  // CLEAR

  @Override
  final void clearState(final PaintOpInfo operation) {
    // Filters are reset and onDispose saves settings before the references are nulled, because
    // onDispose reads filterCombo and filters.
    this.pixelCache = null;
    resetAllFilters();
    // guarantee all params are saved
    onDispose();
    this.filters = null;
    this.currentFilter = null;
    this.filterPanels = null;
    this.filterCombo = null;
    this.applyButton = this.resetButton = null;
    super.clearState(operation);
  }

  // INTERACTION
  //////////////

  // ACTIVATE / IMAGE CHANGED

  @Override
  final void activate() {}

  @Override
  final void onImageChanged(final PaintOpInfo currentOperation) {
    // A new or changed image discards cached pixels and filter state, and disables Reset.
    this.pixelCache = null;
    resetAllFilters();
    this.resetButton.setEnabled(false);
  }

  // KEY

  @Override
  final boolean onEnterKey(final PaintOpInfo operation) {
    // Enter applies only while the combo has focus; returning false leaves the key to other
    // handlers.
    if (this.filterCombo.hasFocus()) {
      clickApply();
      return true;
    }
    return false;
  }

  private void clickApply() {
    // Apply is hidden for filters whose hasApplyButton is false, so a hidden or disabled button is
    // never clicked.
    if (this.applyButton.isVisible() && this.applyButton.isEnabled()) {
      this.applyButton.doClick();
    }
  }

  // PAINT

  private void showSelectedFilter() {
    final int index = getSelectedIndex();
    final JPanel filterPan = (JPanel) this.filterPanels.get(index);
    final Filt newFilter = getCurrentFilter();
    // deselect runs only when the choice really changes, not when the same filter is shown again.
    if (this.currentFilter != newFilter) {
      if (this.currentFilter != null) {
        this.currentFilter.deselect();
      }
      this.currentFilter = newFilter;
    }
    this.filterCombo.setToolTipText(newFilter.getDescription());
    for (final Object entry : this.filterPanels) {
      final JPanel pan;
      // Null entries belong to filters with no option panel and are skipped.
      if ((pan = (JPanel) entry) != null && pan != filterPan) {
        pan.setVisible(false);
      }
    }
    // The newly shown filter starts from a new snapshot of the image.
    this.pixelCache = null;
    if (filterPan != null) {
      filterPan.setVisible(true);
    }
    // Resets every filter, not only the new one, and disables Reset.
    resetAllFilters();
    // Reset is shown only for filters that ask for it.
    this.resetButton.setVisible(newFilter.hasResetButton());
    this.applyButton.setVisible(newFilter.hasApplyButton());
  }

  @Override
  final void setPaint(final Paint paint) {
    // Only the current filter is told about the paint change.
    getCurrentFilter().onPaintChanged();
  }

  private void resetAllFilters() {
    // isUpdating reports true while the reset loop runs.
    this.updating = true;
    this.resetButton.setEnabled(false);
    for (final Filt filter : this.filters) {
      filter.reset();
    }
    this.updating = false;
  }

  final boolean isUpdating() {
    return this.updating;
  }

  // CLEAR

  @Override
  final void clearSelectionUi() {
    super.clearSelectionUi();
    this.pixelCache = null;
    resetAllFilters();
    this.resetButton.setEnabled(false);
  }

  // COMMIT

  final void refreshImage(final boolean isMod, final boolean updateUi) {
    // update image
    if (!isMod) {
      // An unmodified result such as a restore also resets every filter; with isMod true the
      // filter state is kept and Reset is enabled.
      resetAllFilters();
    }
    if (updateUi) {
      this.canvas.repaint();
    }
    // update op
    final PntOperable op = this.canvas.getActiveOperable();
    op.commit();
    op.applyChanges();
    op.setOptions(false, false);
    // Reset ends up enabled exactly when isMod is true.
    this.resetButton.setEnabled(isMod);
  }

  final void setResetEnabled(final boolean enabled) {
    this.resetButton.setEnabled(enabled);
  }

  // RESET

  private void confirmReset() {
    // The restore is queued through the owner rather than run here directly.
    this.owner.queueAction(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        ColEffTl.this.restoreOriginal();
      }

    }, null);
  }

  private void restoreOriginal() {
    final PntOperable op = this.canvas.getActiveOperable();
    // getPixels(false) returns the stored snapshot; if nothing is cached it copies the current
    // image, so writing it back leaves the image unchanged.
    op.getImage().setRGB(0, 0, op.getImageWidth(), op.getImageHeight(), getPixels(false), 0, op.getImageWidth());
    // false resets every filter and disables Reset; true repaints the canvas.
    refreshImage(false, true);
  }

  // CELL RENDERER
  ////////////////

  private static class _FilterComboRenderer extends JLabel implements ListCellRenderer {

    // CONSTRUCTOR

    _FilterComboRenderer() {
      setOpaque(true);
      setHorizontalAlignment(LEFT);
      setVerticalAlignment(CENTER);
      // Every row has the same 130 by 29 preferred size.
      setPreferredSize(new Dimension(130, 29));
    }

    // RENDERER

    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
      final boolean cellHasFocus) {
      // Items are Filt objects because the combo is built from the filters array.
      final Filt filt = (Filt) value;
      // Selected rows take the list's selection colours, others its normal colours.
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setIcon(filt.getIcon());
      setText(filt.getName());
      setFont(list.getFont());
      return this;
    }

  }

}
