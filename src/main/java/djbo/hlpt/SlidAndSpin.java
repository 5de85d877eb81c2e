/*
 * Combines a label, a JSlider and a JSpinner in one panel and keeps the slider and the spinner
 * showing the same number. Both controls share the double field value. Each control's listener
 * compares its new reading with value, stores it, updates the other control, and forwards the
 * original ChangeEvent to the registered listeners. The slider works in whole numbers, so its
 * comparisons round value, which stops a spinner-driven slider move from notifying the listeners a
 * second time.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SlidAndSpin {
    private JSlider slider;
    private JSpinner spinner;
    private JLabel label;
    private JPanel panel;
    /**
     * Filled by addChangeListener; each listener receives the slider's or the spinner's own
     * ChangeEvent, never one with this object as source.
     */
    private List listeners = new LinkedList();
    private boolean notifyWhileAdjusting = true;
    private double value;

    SlidAndSpin(int orientation, double min, double max, double initialValue, double stepSize) {
        // Slider bounds are rounded to ints, so min 0.5 and max 9.5 give a slider range of 1 to 10
        // while the spinner keeps the exact bounds.
        slider = new JSlider(orientation, (int) Math.round(min), (int) Math.round(max), (int) Math.round(initialValue));
        spinner = new JSpinner(new SpinnerNumberModel(initialValue, min, max, stepSize));
        value = initialValue;

        panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        label = new JLabel();
        panel.add(label);
        panel.add(slider);
        panel.add(spinner);

        slider.addChangeListener(new ChangeListener() { // Update text field when slider is dragged:
            @Override
            public void stateChanged(ChangeEvent event) {
                boolean adjusting = slider.getValueIsAdjusting();
                int sliderValue = slider.getValue();
                // Skips changes the spinner listener caused: after the spinner sets 4.6, the
                // slider moves to 5, and round(4.6) is 5, so nothing is repeated.
                if (sliderValue != (int) Math.round(value)) {
                    value = sliderValue;
                    // Only the spinner editor's text is replaced here; the spinner model is not
                    // set, so the spinner's own listener does not fire.
                    updateEditorText(String.valueOf(sliderValue));
                    if (notifyWhileAdjusting || !adjusting) {
                        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
                            ((ChangeListener) iterator.next()).stateChanged(event);
                    }
                }
            }
        });

        spinner.addChangeListener(new ChangeListener() { // Update the slider:
            @Override
            public void stateChanged(ChangeEvent event) {
                double spinnerValue = Double.parseDouble(spinner.getValue().toString());
                if (spinnerValue != value) {
                    value = spinnerValue;
                    // This fires the slider listener, which finds the rounded value unchanged and
                    // returns without notifying the listeners again.
                    slider.setValue((int) Math.round(spinnerValue));
                    for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
                        ((ChangeListener) iterator.next()).stateChanged(event);
                }
            }
        });
    }

    final void setIcon(String s) {
        label.setIcon(UIUtils.loadImageIcon(s));
    }

    final void setLabelText(String s) {
        label.setText(s);
    }

    final void setMajorTickSpacing(int i) {
        slider.setMajorTickSpacing(i);
    }

    final void setMinorTickSpacing(int i) {
        slider.setMinorTickSpacing(i);
    }

    final void setPaintTicks(boolean paint) {
        slider.setPaintTicks(paint);
    }

    final void setPaintLabels(boolean paint) {
        slider.setPaintLabels(paint);
    }

    /**
     * Keys are slider positions; the midpoint uses integer division, so a range of 1 to 10 puts
     * the middle label at 9 / 2 + 1 = 5.
     */
    final void setLabels(String minText, String middleText, String maxText) {
        Hashtable hashtable = new Hashtable(middleText == null ? 2 : 3);
        hashtable.put(slider.getMinimum(), new JLabel(minText));
        if (middleText != null)
            hashtable.put((slider.getMaximum() - slider.getMinimum()) / 2 + slider.getMinimum(), new JLabel(middleText));
        hashtable.put(slider.getMaximum(), new JLabel(maxText));
        slider.setLabelTable(hashtable);
    }

    final void setSnapToTicks(boolean snap) {
        slider.setSnapToTicks(snap);
    }

    final void setToolTipText(String s) {
        slider.setToolTipText(s);
        spinner.setToolTipText(s);
        if (spinner.getEditor() instanceof JSpinner.NumberEditor)
            ((JSpinner.NumberEditor) spinner.getEditor()).getTextField().setToolTipText(s);
        label.setToolTipText(s);
    }

    final void setLabelFont(Font font) {
        // Expects the slider to already have a label table, for example from setLabels; only
        // entries that are components get the font.
        Dictionary dictionary = slider.getLabelTable();
        Enumeration enumeration = dictionary.elements();
        while (enumeration.hasMoreElements()) {
            Object element = enumeration.nextElement();
            if (element instanceof JComponent)
                ((JComponent) element).setFont(font);
        }
    }

    final void addChangeListener(ChangeListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Lets a listener shared with other controls tell whether an event came from this pair's
     * slider or spinner.
     */
    final boolean isSource(EventObject event) {
        if (event.getSource() == slider || event.getSource() == spinner)
            return true;
        else
            return false;
    }

    final JPanel getPanel() {
        return panel;
    }

    final JSlider getSlider() {
        return slider;
    }

    final int getValue() {
        return (int) Math.round(value);
    }

    final JTextField getTextField() {
        return UIUtils.getSpinnerTextField(spinner);
    }

    private void updateEditorText(String s) {
        if (spinner.getEditor() instanceof JSpinner.NumberEditor)
            ((JSpinner.NumberEditor) spinner.getEditor()).getTextField().setText(s);
    }

    final void setValue(int i) {
        // Goes through the slider, so its listener updates value, the spinner text and the
        // listeners; setting the current rounded value changes nothing.
        slider.setValue(i);
    }
}
