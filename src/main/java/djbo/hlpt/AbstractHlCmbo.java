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

	AbstractHlCmbo(HP hl, int h) {
		this(hl, h, null);
	}

	AbstractHlCmbo(HP hl, String tip) {
		this(hl, 2, tip);
	}
	
	/**
	 * getItems, getRenderer, getMaxRowCount, getLabelText and getDefaultTooltip are called here,
	 * before any subclass fields are initialised, so they must not depend on those fields. h is
	 * the horizontal gap in the panel's FlowLayout; the other constructors pass 2.
	 */
	AbstractHlCmbo(HP hl, int h, String tip) {
		comboBox = new JComboBox(getItems());
		UIUtils.useSmallFont(comboBox);
		comboBox.setRenderer(getRenderer());
		comboBox.setMaximumRowCount(getMaxRowCount());
		hl.attachKeyHandler("UneditableJComboBox", comboBox);

		String lText = getLabelText();
		// A null label text leaves the panel holding only the combo box.
		if (lText != null) label = new JLabel(lText);

		// Set up the label and the combobox in a panel
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, h, 0));
		if (label != null) panel.add(label);
		panel.add(comboBox);

		// An explicit tip takes precedence over the default one.
		if (tip == null) tip = getDefaultTooltip();
		setToolTip(tip);
	}

	
	final void setToolTip(String c) {
		comboBox.setToolTipText(c);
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

	final int getSelectedIndex2() {
		return comboBox.getSelectedIndex();
	}

	final void addItemListener(ItemListener aListener) {
		comboBox.addItemListener(aListener);
	}
	
	final JPanel getPanel() {
		return panel;
	}

	
	// ***** METHODS FOR THE COMPOUND COMPONENT
	

	final void setEnabled(boolean ze) {
		comboBox.setEnabled(ze);
		if (label != null) label.setEnabled(ze);
		panel.setEnabled(ze);
	}

	final void setVisible(boolean ze) {
		comboBox.setVisible(ze);
		if (label != null) label.setVisible(ze);
		panel.setVisible(ze);
	}

	final JComboBox getComboBox() {
		return comboBox;
	}

}
