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

    RotTxFd(String s, String s1, boolean flag, HP hp)
    {
        this(s, s1, flag, 2, hp);
    }

    /**
     * s and s1 override the label and tooltip, flag adds a dedicated rotate button, and i is the
     * horizontal gap in both flow layouts.
     */
    RotTxFd(String s, String s1, boolean flag, int i, HP hp)
    {
        host = hp;
        textField = UIUtils.createValidatedField("0", 4, false, new Double(-999999D), new Double(999999D), null);
        textField.addFocusListener(this);
        textField.setToolTipText(s1 == null ? "Rotation (0 to 360 degrees to the right)" : s1);
        hp.attachKeyHandler("EditableJComboBoxOrTextField", textField);
        label = new JLabel(s == null ? "Rotation: " : s);
        if(flag)
        {
            iconButton  = UIUtils.createRotateButton();
            iconButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionevent)
                {
                    if(listener != null)
                        listener.actionPerformed(new ActionEvent(textField, 0, ""));
                }

            }
);
            host.bindActions(iconButton.getButton(), null);
            // With the button present, Enter in the field clicks it, so the listener is reached
            // through the button only.
            textField.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionevent)
                {
                    iconButton.doClick();
                }

            }
);
        }
        JPanel jpanel;
        (jpanel = new JPanel(new FlowLayout(FlowLayout.LEFT, i, 0))).add(label);
        jpanel.add(textField);
        if(flag)
        {
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT, i, 0));
            panel.add(jpanel);
            panel.add(iconButton.getButton());
        } else
        {
            panel = jpanel;
        }
    }

    /**
     * Text that parses is reformatted. DecimalFormat parses a leading number, so "12abc" becomes
     * "12". Text that does not start with a number is kept as given.
     */
    final void setValue(String s)
    {
        if(s == null)
            return;
        try
        {
            DecimalFormat decimalformat = new DecimalFormat("0.########");
            Number number = decimalformat.parse(s.trim());
            double d = number.doubleValue();
            textField.setText(decimalformat.format(d));
        }
        catch(ParseException parseexception)
        {
            textField.setText(s);
        }
    }

    final void setEnabledAll(boolean flag)
    {
        textField.setEnabled(flag);
        label.setEnabled(flag);
        panel.setEnabled(flag);
        if(iconButton != null)
            iconButton.setEnabled(flag);
    }

    final void setVisibleAll(boolean flag)
    {
        textField.setVisible(flag);
        label.setVisible(flag);
        panel.setVisible(flag);
        if(iconButton != null)
            iconButton.setVisible(flag);
    }

    /**
     * Without the button, the listener is attached directly to the field. The previous one is
     * removed first so that Enter does not fire twice. flag enables firing on focus loss.
     */
    final void setActionListener(ActionListener actionlistener, boolean flag)
    {
        if(iconButton == null)
        {
            if(listener != null)
                textField.removeActionListener(listener);
            textField.addActionListener(actionlistener);
        }
        listener = actionlistener;
        fireOnFocusLost = flag;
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
     * Empty text returns 0 without a dialog. Parsed values pass through Geo.normalizeAngle. flag
     * controls whether a parse failure shows the message; the value is 0 either way.
     */
    final double getDegrees(boolean flag)
    {
        String s;
        if((s = textField.getText()).length() > 0)
            try
            {
                DecimalFormat decimalformat = new DecimalFormat("0.########");
                double d = decimalformat.parse(s).doubleValue();
                return Geo.normalizeAngle(d);
            }
            catch(ParseException parseexception)
            {
                if(flag)
                    JOptionPane.showMessageDialog(host, "Please enter number of degrees e.g. 0 - 360", "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
            }
        return 0.0D;
    }

    public final void focusGained(FocusEvent focusevent)
    {
        textField.selectAll();
    }

    /**
     * Unparseable text is reset to "0" before the listener fires, so it never sees text that does
     * not parse.
     */
    public final void focusLost(FocusEvent focusevent)
    {
        String s = textField.getText();
        try
        {
            DecimalFormat decimalformat = new DecimalFormat("0.########");
            Number number = decimalformat.parse(s.trim());
            double d = number.doubleValue();
            textField.setText(decimalformat.format(d));
        }
        catch(ParseException parseexception)
        {
            textField.setText("0");
        }
        if(fireOnFocusLost && listener != null)
            listener.actionPerformed(new ActionEvent(textField, 0, ""));
    }

    private JTextField textField;
    private JPanel panel;
    private JLabel label;
    private HIconSingleClickBtn iconButton;
    private ActionListener listener;
    private HP host;
    private boolean fireOnFocusLost;
}
