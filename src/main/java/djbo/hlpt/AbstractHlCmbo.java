package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * <p>
 * An abstract helper class for making comboboxes plus labels and panels.
 *
 */
abstract class AbstractHlCmbo {

	private JComboBox comboBox;
	private JLabel label;
	private JPanel panel;

	AbstractHlCmbo(HP hl) {
		this(hl, 2, null);
	}

	AbstractHlCmbo(HP hl, int hgap) {
		this(hl, hgap, null);
	}

	AbstractHlCmbo(HP hl, String tip) {
		this(hl, 2, tip);
	}
	
	/**
	 * getItems, getRenderer, getMaxRowCount, getLabelText and getDefaultTooltip are called here,
	 * before any subclass fields are initialised, so they must not depend on those fields. hgap is
	 * the horizontal gap in the panel's FlowLayout; the other constructors pass 2.
	 */
	AbstractHlCmbo(HP hl, int hgap, String tip) {
		comboBox = new JComboBox(getItems());
		UIUtils.useSmallFont(comboBox);
		comboBox.setRenderer(getRenderer());
		comboBox.setMaximumRowCount(getMaxRowCount());
		hl.attachKeyHandler("UneditableJComboBox", comboBox);

		String lText = getLabelText();
		// A null label text leaves the panel holding only the combo box.
		if (lText != null) label = new JLabel(lText);

		// Set up the label and the combobox in a panel
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
		if (label != null) panel.add(label);
		panel.add(comboBox);

		// An explicit tip takes precedence over the default one.
		if (tip == null) tip = getDefaultTooltip();
		setToolTip(tip);
	}

	
	final void setToolTip(String tip) {
		comboBox.setToolTipText(tip);
	}
	
	// ----- Abstract Helper methods for the component

	abstract String getDefaultTooltip();

	abstract String getLabelText();

	abstract int getMaxRowCount();

	abstract ListCellRenderer getRenderer();
	
	abstract Object[] getItems();

	
	// ***** GETTERS + SETTERS


	final void setSelectedIndex(int i) {
		comboBox.setSelectedIndex(i);
	}

	final int getSelectedIndex() {
		return comboBox.getSelectedIndex();
	}

	final void addItemListener(ItemListener aListener) {
		comboBox.addItemListener(aListener);
	}
	
	final JPanel getPanel() {
		return panel;
	}

	
	// ***** METHODS FOR THE COMPOUND COMPONENT
	

	final void setEnabled(boolean enabled) {
		comboBox.setEnabled(enabled);
		if (label != null) label.setEnabled(enabled);
		panel.setEnabled(enabled);
	}

	final void setVisible(boolean visible) {
		comboBox.setVisible(visible);
		if (label != null) label.setVisible(visible);
		panel.setVisible(visible);
	}

	final JComboBox getComboBox() {
		return comboBox;
	}

}
