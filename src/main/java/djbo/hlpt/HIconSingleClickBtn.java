package djbo.hlpt;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.Timer;

/** Icon push button. Its action events carry the button itself as source. */
final class HIconSingleClickBtn extends JButton {

    /** The preferred size is the icon plus extraW by extraH. */
    HIconSingleClickBtn(Icon icon, int extraW, int extraH) {
        super(icon);
        UIUtils.setButtonSize(this, extraW, extraH);
    }

    /** No margin and no focus ring, for a small button beside a field. */
    final void setCompact() {
        setMargin(new Insets(0, 0, 0, 0));
        setFocusPainted(false);
    }

    /** Toolbar look: the button face shows only under the mouse. */
    final void applyIconStyle() {
        final ButtonModel m = getModel();
        setRolloverEnabled(true);
        setContentAreaFilled(false);
        m.addChangeListener(e -> setContentAreaFilled(m.isRollover() || m.isPressed()));
    }

    /** While held, fires the action every 100 ms after a 400 ms wait; the release still clicks once. */
    final void enableRepeat() {
        final ButtonModel m = getModel();
        final Timer t = new Timer(100, e -> {
            if (m.isArmed()) {
                fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
            }
        });
        t.setInitialDelay(400);
        m.addChangeListener(e -> {
            if (!m.isPressed()) { t.stop(); } else if (!t.isRunning()) { t.start(); }
        });
    }

    /** The button itself, for callers that place or bind it. */
    final AbstractButton getButton() {
        return this;
    }

    /** {icon, tooltip} for the help guide (QG). */
    final Object[] getHelpEntry() {
        return new Object[] {getIcon(), getToolTipText()};
    }
}
