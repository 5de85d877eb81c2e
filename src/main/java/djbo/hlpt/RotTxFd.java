/*
 * Wraps a degree text field with its label and, optionally, a rotate icon button, and reports
 * edits to one ActionListener with the text field as the event source. The listener fires through
 * the icon button, which Enter in the field clicks; without a button it fires directly on Enter.
 * It can also fire when focus leaves the field. The object listens to its own field's focus:
 * gaining focus selects the text, and losing it rewrites the text in a plain number form.
 * getDegrees reads the current text as an angle.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class RotTxFd
    implements FocusListener
{

    RotTxFd(String labelText, String toolTip, boolean withButton, HP hp)
    {
        // Uses a horizontal gap of 2.
        this(labelText, toolTip, withButton, 2, hp);
    }

    /**
     * labelText and toolTip override the label and tooltip, withButton adds a dedicated rotate
     * button, and hgap is the horizontal gap in both flow layouts.
     */
    RotTxFd(String labelText, String toolTip, boolean withButton, int hgap, HP hp)
    {
        host = hp;
        textField = UIUtils.createValidatedField("0", 4, false, new Double(-999999D), new Double(999999D), null);
        // Registers this object so that focusGained and focusLost below handle the field's focus.
        textField.addFocusListener(this);
        textField.setToolTipText(toolTip == null ? "Rotation (0 to 360 degrees to the right)" : toolTip);
        hp.attachKeyHandler("EditableJComboBoxOrTextField", textField);
        label = new JLabel(labelText == null ? "Rotation: " : labelText);
        if(withButton)
        {
            iconButton  = UIUtils.createRotateButton();
            // With a button, the listener is never attached to the field. The button reads
            // listener at click time, so setActionListener can replace it at any point.
            iconButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionevent)
                {
                    if(listener != null)
                        listener.actionPerformed(new ActionEvent(textField, 0, ""));
                }

            }
);
            host.bindActions(iconButton.getButton(), null);
            // Enter in the field clicks the button, so both actions share one path.
            textField.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionevent)
                {
                    iconButton.doClick();
                }

            }
);
        }
        JPanel fieldPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
        fieldPanel.add(label);
        fieldPanel.add(textField);
        if(withButton)
        {
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
            panel.add(fieldPanel);
            panel.add(iconButton.getButton());
        } else
        {
            panel = fieldPanel;
        }
    }

    final void setValue(String text)
    {
        // null is ignored and leaves the text unchanged. Other text is normalised, so " 90.000 "
        // becomes "90". Text that does not start with a number is shown as given.
        if(text == null)
            return;
        try
        {
            DecimalFormat decimalformat = new DecimalFormat("0.########");
            double d = decimalformat.parse(text.trim()).doubleValue();
            textField.setText(decimalformat.format(d));
        }
        catch(ParseException parseexception)
        {
            textField.setText(text);
        }
    }

    final void setEnabledAll(boolean enabled)
    {
        textField.setEnabled(enabled);
        label.setEnabled(enabled);
        panel.setEnabled(enabled);
        if(iconButton != null)
            iconButton.setEnabled(enabled);
    }

    final void setVisibleAll(boolean visible)
    {
        textField.setVisible(visible);
        label.setVisible(visible);
        panel.setVisible(visible);
        if(iconButton != null)
            iconButton.setVisible(visible);
    }

    /**
     * Without the button, the listener is attached directly to the field. The previous one is
     * removed first so that Enter does not fire twice. fireOnFocusLost enables firing on focus
     * loss.
     */
    final void setActionListener(ActionListener actionlistener, boolean fireOnFocusLost)
    {
        if(iconButton == null)
        {
            if(listener != null)
                textField.removeActionListener(listener);
            textField.addActionListener(actionlistener);
        }
        // Stored in both cases, because focusLost and the icon button fire it from this field.
        listener = actionlistener;
        this.fireOnFocusLost = fireOnFocusLost;
    }

    final JTextField getTextField()
    {
        return textField;
    }

    final JPanel getPanel()
    {
        return panel;
    }

    /**
     * Empty text returns 0 without a dialog. Parsed values pass through Geo.normalizeAngle.
     * showError controls whether a parse failure shows the message; the value is 0 either way.
     */
    final double getDegrees(boolean showError)
    {
        String s = textField.getText();
        // The text is not trimmed here, and only its leading number is used, so "45abc" gives 45
        // before normalisation.
        if(s.length() > 0)
            try
            {
                DecimalFormat decimalformat = new DecimalFormat("0.########");
                double d = decimalformat.parse(s).doubleValue();
                return Geo.normalizeAngle(d);
            }
            catch(ParseException parseexception)
            {
                if(showError)
                    JOptionPane.showMessageDialog(host, "Please enter number of degrees e.g. 0 - 360", "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
            }
        return 0.0D;
    }

    public final void focusGained(FocusEvent focusevent)
    {
        textField.selectAll();
    }

    public final void focusLost(FocusEvent focusevent)
    {
        // No angle normalisation happens here: "7.50" becomes "7.5" and "400" stays "400". Text
        // that cannot be parsed becomes "0".
        String s = textField.getText();
        try
        {
            DecimalFormat decimalformat = new DecimalFormat("0.########");
            double d = decimalformat.parse(s.trim()).doubleValue();
            textField.setText(decimalformat.format(d));
        }
        catch(ParseException parseexception)
        {
            textField.setText("0");
        }
        // Fires only after the text is rewritten, so the listener sees the normalised value.
        if(fireOnFocusLost && listener != null)
            listener.actionPerformed(new ActionEvent(textField, 0, ""));
    }

    private JTextField textField;
    private JPanel panel;
    private JLabel label;
    private HIconSingleClickBtn iconButton;
    private ActionListener listener;
    private HP host;
    /**
     * Set by setActionListener and false until that call.
     */
    private boolean fireOnFocusLost;
}
