/*
 * Shows the attached popup menu at the mouse point when a press or a release is the platform's
 * popup trigger; both are checked because platforms differ on which one it is.
 */
package djbo.hlpt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class UIUtils$PopupTriggerListener extends MouseAdapter {
    JPopupMenu menu;

    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
