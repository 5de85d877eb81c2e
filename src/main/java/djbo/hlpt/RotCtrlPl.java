/*
 * A row of rotation choices: preset radio buttons for 90, 180 and -90 degrees, an optional 0, and
 * a custom button paired with a degree field and a rotate icon button. Every user action is
 * reported to one ActionListener, set later through setListener, with this panel as the event
 * source. With fireOnSelect, a report happens on each selection; without it, a report comes only
 * through the icon button, Enter, or the field. getRotation turns the current choice into
 * clockwise degrees, and savePreferences stores the choice with the same option codes the
 * constructor reads.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class RotCtrlPl extends JPanel
{

    private HP host;
    private JRadioButton rot90Button;
    private JRadioButton rot180Button;
    private JRadioButton counterClockwiseButton;
    private JRadioButton customButton;
    private JRadioButton zeroButton;
    private RotTxFd angleField;
    private HIconSingleClickBtn iconButton;
    /**
     * Null until setListener is called. Every forwarding path checks it first, so events before
     * that call are dropped.
     */
    private ActionListener listener;

    /**
     * option picks the initial button (1 = 90, 2 = 180, 3 = -90, 4 = custom) and customValue is
     * the initial custom text. label overrides the label. fireOnSelect makes each selection fire
     * the listener at once; otherwise Enter triggers the icon button. withZeroButton adds a "0"
     * button.
     */
    RotCtrlPl(int option, String customValue, String label, boolean fireOnSelect, boolean withZeroButton, HP hlpt)
    {
        // Inside the anonymous listeners, this would refer to the listener object, so the panel is
        // captured here to serve as the event source.
        final RotCtrlPl self = this;
        host = hlpt;
        rot90Button = new JRadioButton("90", option == 1);
        rot180Button = new JRadioButton("180", option == 2);
        counterClockwiseButton = new JRadioButton("-90", option == 3);
        customButton = new JRadioButton("", option == 4);
        // When option matches none of 1 to 4, the zero button is selected if it exists; otherwise
        // 90 becomes the fallback. Either way exactly one button ends up selected.
        if(withZeroButton)
            zeroButton = new JRadioButton("0", !rot90Button.isSelected() && !rot180Button.isSelected() && !counterClockwiseButton.isSelected() && !customButton.isSelected());
        else
            rot90Button.setSelected(!rot180Button.isSelected() && !counterClockwiseButton.isSelected() && !customButton.isSelected());
        rot90Button.setToolTipText("Rotate 90 degrees (to the right)");
        rot180Button.setToolTipText("Rotate 180 degrees");
        counterClockwiseButton.setToolTipText("Rotate -90 degrees (to the left)");
        customButton.setToolTipText("Choose rotation (0 to 360 degrees to the right)");
        if(zeroButton != null)
            zeroButton.setToolTipText("No rotation");
        if(fireOnSelect)
        {
            ItemListener itemlistener = new ItemListener() {

                public void itemStateChanged(ItemEvent itemevent)
                {
                    // Only the newly selected button fires, not the one the group deselects, so
                    // one change gives one event.
                    if(itemevent.getStateChange() == ItemEvent.SELECTED && listener != null)
                        listener.actionPerformed(new ActionEvent(self, 0, ""));
                }

            }
;
            rot90Button.addItemListener(itemlistener);
            rot180Button.addItemListener(itemlistener);
            counterClockwiseButton.addItemListener(itemlistener);
            customButton.addItemListener(itemlistener);
            if(zeroButton != null)
                zeroButton.addItemListener(itemlistener);
        } else
        {
            // Without fireOnSelect, choosing a button reports nothing by itself. Pressing Enter on
            // a button clicks the icon button, and that click reports the choice.
            KeyAdapter keyadapter = new KeyAdapter() {

                @Override
                public final void keyTyped(KeyEvent keyevent)
                {
                    if(keyevent.getKeyChar() == '\n')
                        iconButton.doClick();
                }

            }
;
            rot90Button.addKeyListener(keyadapter);
            rot180Button.addKeyListener(keyadapter);
            counterClockwiseButton.addKeyListener(keyadapter);
            customButton.addKeyListener(keyadapter);
            if(zeroButton != null)
                zeroButton.addKeyListener(keyadapter);
        }
        hlpt.bindActions(rot90Button, null);
        hlpt.bindActions(rot180Button, null);
        hlpt.bindActions(counterClockwiseButton, null);
        hlpt.bindActions(customButton, null);
        if(zeroButton != null)
            hlpt.bindActions(zeroButton, null);
        ButtonGroup buttongroup = new ButtonGroup();
        buttongroup.add(rot90Button);
        buttongroup.add(rot180Button);
        buttongroup.add(counterClockwiseButton);
        buttongroup.add(customButton);
        if(zeroButton != null)
            buttongroup.add(zeroButton);
        iconButton = UIUtils.createRotateButton();
        // Shared by the icon button and the degree field, so both report through listener with the
        // panel as the source.
        ActionListener actionlistener = new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                if(listener != null)
                    listener.actionPerformed(new ActionEvent(self, 0, ""));
            }

        }
;
        iconButton.addActionListener(actionlistener);
        // The field reuses the custom button's tooltip. fireOnSelect is passed on as the field's
        // fire-on-focus-lost setting.
        angleField = new RotTxFd("", customButton.getToolTipText(), false, host);
        // The field has no button of its own, so this call attaches actionlistener directly to the
        // text field, and Enter in the field also reports.
        angleField.setActionListener(actionlistener, fireOnSelect);
        hlpt.bindActions(iconButton.getButton(), null);
        // Normalises the saved text, so "45.50" becomes "45.5". DecimalFormat parses only a
        // leading number, so "30x" gives "30". On a parse failure, the field keeps the text it was
        // created with.
        try
        {
            DecimalFormat decimalformat = new DecimalFormat("0.########");
            double d = decimalformat.parse(customValue).doubleValue();
            angleField.setValue(decimalformat.format(d));
        }
        catch(ParseException parseexception) { }
        JPanel customPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
        customPanel.add(customButton);
        customPanel.add(angleField.getPanel());
        
        // Entering the field implies the custom choice, so gaining focus selects the custom
        // button. With fireOnSelect, that selection also fires the listener.
        angleField.getTextField().addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent focusevent)
            {
                customButton.setSelected(true);
            }

        }
);
        // With the row count fixed at 1, GridLayout adds one column per button. Four buttons
        // therefore still share one row, in the order -90, 0, 90, 180.
        JPanel presetPanel = new JPanel(new GridLayout(1, 3));
        presetPanel.add(counterClockwiseButton);
        if(zeroButton != null)
            presetPanel.add(zeroButton);
        presetPanel.add(rot90Button);
        presetPanel.add(rot180Button);
        JPanel customRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        customRowPanel.add(customPanel);
        customRowPanel.add(iconButton.getButton());
        JPanel stackPanel = new JPanel(new BorderLayout());
        stackPanel.add(presetPanel, "North");
        stackPanel.add(customRowPanel, "South");
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(new JLabel(label == null ? "  Rotate: " : label));
        add(stackPanel);
    }

    final HIconSingleClickBtn getIconButton()
    {
        return iconButton;
    }

    /** The field where the degrees are typed. */
    final JTextField getAngleField()
    {
        return angleField.getTextField();
    }

    /**
     * Degrees clockwise, with -90 reported as 270. Returns NaN when no button is selected.
     * showError is passed to getDegrees and controls its error dialog.
     */
    final double getRotation(boolean showError)
    {
        if(rot90Button.isSelected())
            return 90D;
        if(rot180Button.isSelected())
            return 180D;
        if(counterClockwiseButton.isSelected())
            return 270D;
        // This is getDegrees' value, which is 0 rather than NaN when the field is empty or cannot
        // be parsed.
        if(customButton.isSelected())
            return angleField.getDegrees(showError);
        if(zeroButton != null && zeroButton.isSelected())
            return 0.0D;
        else
            return Double.NaN;
    }

    final void setListener(ActionListener actionlistener)
    {
        listener = actionlistener;
    }

    final void savePreferences(String optionKey, String customValueKey)
    {
        // The option codes match the constructor: 1 = 90, 2 = 180, 3 = -90, 4 = custom. A selected
        // zero button stays 0, and on reload 0 selects the zero button again, or 90 if the panel
        // has no zero button.
        int option = 0;
        if(rot90Button.isSelected())
            option = 1;
        else
        if(rot180Button.isSelected())
            option = 2;
        else
        if(counterClockwiseButton.isSelected())
            option = 3;
        else
        if(customButton.isSelected())
            option = 4;
        PFileManager.putInt(optionKey, option);
        // The raw field text is stored, not the parsed value; the constructor normalises it when
        // it is read back.
        PFileManager.putString(customValueKey, angleField.getTextField().getText());
    }
}
