/*
 * Copies the trimmed text of the attached text component to the system clipboard when an action
 * fires, and textComponent must be set before the first event.
 */
package djbo.hlpt;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;

class UIUtils$CopyToClipboardListener implements ActionListener {
    JTextComponent textComponent;

    public void actionPerformed(ActionEvent e) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String txtValue = textComponent.getText();
        // Whitespace is trimmed only in the copy, so the component keeps its text unchanged.
        txtValue = txtValue.trim();
        StringSelection stringSelection = new StringSelection(txtValue);
        clipboard.setContents(stringSelection, null);
    }
}
