/*
 * Collects static Swing helpers used across the editor: launching a browser, binding the Enter and
 * Escape keys, a modal message or yes/no dialog whose suppression is stored through PFileManager,
 * loading classpath images from the images folder into icons and icon buttons, and text fields
 * that veto edits that fail numeric checks. Image helpers chain readImage, then optional scaling
 * or colorizing, then toIcon, and give null icons when a read fails. Button factories size buttons
 * from their icon plus padding through setButtonSize. The dialog code reuses bindEscapeToClose and
 * bindEnterKey, which must be given a JFrame or JDialog and JButtons respectively.
 */
package djbo.hlpt;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class UIUtils {

    private UIUtils() {
    }

    /**
     * Opens the URI or path in the system browser. It first tries java.awt.Desktop and skips that
     * step when the specification version reads 1.5; any exception there falls through to an
     * OS-specific launch chosen by os.name. Failures in that fallback are shown in an ownerless
     * message dialog rather than thrown.
     */
    static void openInBrowser(String uriOrPath) {
        boolean openedInAWT = false;
        if (!"1.5".equals(System.getProperty("java.specification.version"))) {
            try {
                URI uri = new URI(uriOrPath);
                // Desktop is reached by reflection, so this class has no compile-time dependency
                // on it.
                Class clzDesktop = Class.forName("java.awt.Desktop");
                Object objDesktop = clzDesktop.getMethod("getDesktop").invoke(null);
                clzDesktop.getMethod("browse", new Class[]{URI.class}).invoke(objDesktop, uri);
                openedInAWT = true;
            } catch (Exception ignore) {
            }
        }
        if (!openedInAWT) {
            String osNameUC = System.getProperty("os.name").toUpperCase();
            try {
                // Matching uses the upper-cased os.name, so any name containing MAC OS takes the
                // FileManager route, which is also called by reflection.
                if (osNameUC.contains("MAC OS")) {
                    Class clzFileMgr = Class.forName("com.apple.eio.FileManager");
                    Method mthdOpenURL = clzFileMgr.getDeclaredMethod("openURL", new Class[]{String.class});
                    mthdOpenURL.invoke(null, uriOrPath);
                } else if (osNameUC.startsWith("WINDOWS")) {
                    // On Windows, run default browser via dll
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + uriOrPath);
                } else {
                    // Otherwise, find and run a browser (see if "which" can find firefox, opera, konqueror, etc.)
                    String[] browsers = new String[]{"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"};
                    String browser = null;
                    // Browsers are tried in array order, and each which probe is waited for; the
                    // loop stops at the first one that exits with status 0.
                    for (int i = 0; i < browsers.length && browser == null; i++) {
                        if (Runtime.getRuntime().exec(new String[]{"which", browsers[i]}).waitFor() == 0) {
                            browser = browsers[i];
                        }
                    }
                    // With no browser found, this exception lands in the catch below and is
                    // reported through the dialog.
                    if (browser == null)
                        throw new Exception("Could not find web browser");
                    Runtime.getRuntime().exec(new String[]{browser, uriOrPath});
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Error attempting to launch web browser\n" + e.getLocalizedMessage());
            }
        }
    }

    // So when a button is in focus and the user hits the Enter key,
    // that button will be 'pressed'
    private static final KeyListener enterKeyListener = new KeyAdapter() {
        // One shared instance serves every bound button. The source is cast to JButton, so it must
        // only be attached through bindEnterKey. Typing Enter calls doClick, which fires the
        // button's action listeners as a real click would.
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {
                ((JButton) e.getSource()).doClick();
            }
        }
    };

    static void bindEnterKey(JButton btn) {
        btn.addKeyListener(enterKeyListener);
    }

    // Make the Esc key close the window
    static void bindEscapeToClose(final Window window) {
        ActionListener escListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                window.setVisible(false);
                window.dispose();
            }
        };
        KeyStroke escKS = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Any Window that is not a JFrame is cast to JDialog, so only those two types may be
        // passed; the binding fires whenever the window holds focus, whatever child has it.
        if (window instanceof JFrame) {
            ((JFrame) window).getRootPane().registerKeyboardAction(escListener, escKS, JComponent.WHEN_IN_FOCUSED_WINDOW);
        } else { // is JDialog
            ((JDialog) window).getRootPane().registerKeyboardAction(escListener, escKS, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }

    static void showMessage(Frame owner, String prefKey, String title, String message, String suggestion, Icon icon) {
        showDialog(owner, prefKey, title, message, suggestion, icon, false);
    }

    /**
     * Returns true when the user declines; a suppressed confirm returns false, the same result as
     * pressing Yes.
     */
    static boolean showConfirmDialog(Frame owner, String prefKey, String title, String message, String suggestion, Icon icon) {
        return showDialog(owner, prefKey, title, message, suggestion, icon, true);
    }

    /**
     * Builds and shows a modal dialog and returns whether the user declined. If prefKey is already
     * stored as true, it returns false at once. The result starts as true and only the Yes or OK
     * button clears it, so No, Escape and the close box all count as declining. Because the dialog
     * is modal, setVisible(true) blocks until it closes, and the result is read afterwards.
     */
    private static boolean showDialog(Frame owner, final String prefKey, String title, String message, String suggestion, Icon icon, boolean yesOrNo) {
        boolean dontShow = PFileManager.getBoolean(prefKey, false);
        if (dontShow)
            return false;
        // A one-element array lets the anonymous listener write the result, since captured locals
        // must be final.
        final boolean[] declined = {true};
        final JDialog dialog = new JDialog(owner, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        bindEscapeToClose(dialog);
        // Three equal rows with an 8 pixel gap: a blank spacer, then the message, then the
        // suggestion with the optional icon.
        JPanel pnlMsg = new JPanel(new GridLayout(3, 1, 0, 8));
        {
            JPanel panelTop = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
            panelTop.add(new JLabel(" "));
            pnlMsg.add(panelTop);
        }
        {
            JPanel panelTop = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
            panelTop.add(new JLabel(message));
            pnlMsg.add(panelTop);
        }
        {
            JPanel panelTop = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
            panelTop.add(new JLabel(suggestion));
            if (icon != null)
                panelTop.add(new JLabel(icon));
            pnlMsg.add(panelTop);
        }
        // The choice is saved only when the dialog closes through Yes or OK; declining never
        // stores it.
        final JCheckBox chkNoShow = new JCheckBox("Do not show again");
        JPanel pnlChkNoShow = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        pnlChkNoShow.add(chkNoShow);
        JButton btnOK;
        {// South panel
            JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
            JButton btnYes;
            // btnOK and btnYes refer to the same button, and only its label depends on yesOrNo.
            if (yesOrNo) {
                btnOK = btnYes = new JButton("Yes");
            } else {
                btnOK = btnYes = new JButton("OK");
            }
            bindEnterKey(btnYes);
            btnYes.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    declined[0] = false;
                    dialog.setVisible(false);
                    dialog.dispose();
                    // The dialog is already closed when putBooleanAndSave stores prefKey, so later
                    // calls with this key return early.
                    if (chkNoShow.isSelected())
                        PFileManager.putBooleanAndSave(prefKey, true);
                }
            });
            southPanel.add(btnYes);
            if (yesOrNo) {
                JButton btnNo = new JButton("No");
                bindEnterKey(btnNo);
                btnNo.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                });
                southPanel.add(btnNo);
            }
            // A blank label row under the buttons adds bottom spacing, and the two rows are
            // wrapped in one grid panel that replaces southPanel.
            JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
            pnlSouth.add(new JLabel(" "));
            JPanel pnl = new JPanel(new GridLayout(2, 1, 0, 8));
            pnl.add(southPanel);
            pnl.add(pnlSouth);
            southPanel = pnl;
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout(0, 10));
            contentPane.add(pnlMsg, BorderLayout.NORTH);
            contentPane.add(pnlChkNoShow, BorderLayout.CENTER);
            contentPane.add(southPanel, BorderLayout.SOUTH);
        }
        dialog.setResizable(false);
        // pack runs after all content is added so the fixed, non-resizable size fits it; centring
        // on owner then uses that size.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        if (!yesOrNo) btnOK.requestFocus(); // don't focus on Yes by default
        dialog.setVisible(true);
        return declined[0];
    }

    /**
     * Reads the image, scales it to width by height only when its size differs, and wraps it; a
     * failed read yields null.
     */
    static ImageIcon loadIcon(String iconPath, int width, int height) {
        return toIcon(scaleImage(iconPath, width, height));
    }

    static ImageIcon loadImageIcon(String imagePath) {
        return toIcon(readImage(imagePath));
    }

    /**
     * Returns the image tinted by ImUtils.colorize with HP.accentColour.
     */
    static ImageIcon loadHintedIcon(String imagePath) {
        BufferedImage image = readImage(imagePath);
        BufferedImage image2 = ImUtils.colorize(image, HP.accentColour);
        return toIcon(image2);
    }

    /**
     * Null-safe wrapper, so each loader returns null instead of an icon with no image.
     */
    private static ImageIcon toIcon(Image image) {
        return (image != null) ? new ImageIcon(image) : null;
    }

    /**
     * The second image becomes the selected icon, shown while the toggle is on; if the second
     * image is missing, the default is left in place.
     */
    static JToggleButton createToggleButton(String imagePath, String imagePath2, int extraWidth, int extraHeight, String toolTip) {
        ImageIcon icon1 = loadImageIcon(imagePath);
        ImageIcon icon2 = loadImageIcon(imagePath2);
        return createToggleButton(icon1, icon2, extraWidth, extraHeight, toolTip);
    }

    static JToggleButton createToggleButton(Icon icon1, Icon icon2, int extraWidth, int extraHeight, String toolTip) {
        JToggleButton button = new JToggleButton(icon1);
        if (icon2 != null) {
            button.setSelectedIcon(icon2);
        }
        setButtonSize(button, extraWidth, extraHeight);
        button.setToolTipText(toolTip);
        return button;
    }

    /**
     * The selected icon is the same image colorized with HP.accentColour, so one file yields both
     * states.
     */
    static JToggleButton createToggleButton(BufferedImage image, int extraWidth, int extraHeight, String toolTip) {
        BufferedImage image2 = ImUtils.colorize(image, HP.accentColour);
        Icon icon1 = toIcon(image);
        Icon icon2 = toIcon(image2);
        return createToggleButton(icon1, icon2, extraWidth, extraHeight, toolTip);
    }

    static JToggleButton createToggleButton(String imagePath, int extraWidth, int extraHeight, String toolTip) {
        BufferedImage image = readImage(imagePath);
        return createToggleButton(image, extraWidth, extraHeight, toolTip);
    }

    static JToggleButton createToggleButton(String imagePath, int extraWidth, int extraHeight) {
        return createToggleButton(imagePath, extraWidth, extraHeight, "");
    }

    /**
     * Returns the read BufferedImage unchanged when it is null or already has the requested size;
     * otherwise it returns a smooth-scaled copy.
     */
    private static Image scaleImage(String fileName, int newWidth, int newHeight) {
        Image scaledImg;
        BufferedImage image = readImage(fileName);
        if (image != null && (image.getWidth() != newWidth || image.getHeight() != newHeight)) {
            scaledImg = image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
        } else {
            scaledImg = image;
        }
        return scaledImg;
    }

    /**
     * Resolves fileName under images/ relative to the HP class's package on the classpath. Null or
     * empty names return null without a lookup. A missing resource or an unreadable file is
     * caught, printed to stderr, logged only when HP.debugLog is set, and also gives null.
     */
    static BufferedImage readImage(String fileName) {
        BufferedImage image = null;
        if (fileName != null && fileName.length() > 0) {
            String path = "images/" + fileName;
            try {// to read image from classpath
                URL url = HP.class.getResource(path);
                image = ImageIO.read(url);
            } catch (Exception e) {
                String err = "Can't read image file: " + path;
                System.err.println(err);
                if (HP.debugLog)
                    ErrorLogger.logError(err, e);
            }
        }
        return image;
    }

    /**
     * DstOver draws the paint only beneath existing pixels, so transparent areas take the
     * background while opaque pixels stay. The image is modified in place and returned, and opaque
     * images skip this step.
     */
    static BufferedImage readImageWithBackground(String fileName, Paint bgrndPaint) {
        BufferedImage image = readImage(fileName);
        if (image != null && image.getTransparency() != Transparency.OPAQUE) {
            Graphics2D g = image.createGraphics();
            g.setComposite(AlphaComposite.DstOver);
            g.setPaint(bgrndPaint);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
        }
        return image;
    }

    /**
     * Sizing is left to HIconSingleClickBtn, which receives the padding directly instead of going
     * through setButtonSize.
     */
    static HIconSingleClickBtn createIconButton(String imagePath, String toolTip, int extraWidth, int extraHeight) {
        Icon icon = loadImageIcon(imagePath);
        return createIconButton(icon, toolTip, extraWidth, extraHeight);
    }

    static HIconSingleClickBtn createIconButton(Icon icon, String toolTip, int extraWidth, int extraHeight) {
        HIconSingleClickBtn button = new HIconSingleClickBtn(icon, extraWidth, extraHeight);
        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
        return button;
    }

    static JButton createButton(String imagePath, String toolTip, int extraWidth, int extraHeight) {
        Icon icon = loadImageIcon(imagePath);
        return createButton(icon, toolTip, extraWidth, extraHeight);
    }

    private static JButton createButton(Icon icon, String toolTip, int extraWidth, int extraHeight) {
        JButton button = new JButton(icon);
        setButtonSize(button, extraWidth, extraHeight);
        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
        return button;
    }

    /**
     * Unlike the toggle variant, the second image here is the disabled icon, shown while the
     * button is disabled.
     */
    static JButton createButton(String imagePath, String imagePath2, String toolTip, int extraWidth, int extraHeight) {
        Icon icon1 = loadImageIcon(imagePath);
        Icon icon2 = loadImageIcon(imagePath2);
        return createButton(icon1, icon2, toolTip, extraWidth, extraHeight);
    }

    private static JButton createButton(Icon icon1, Icon icon2, String toolTip, int extraWidth, int extraHeight) {
        JButton button = new JButton(icon1);
        if (icon2 != null) {
            button.setDisabledIcon(icon2);
        }
        setButtonSize(button, extraWidth, extraHeight);
        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
        return button;
    }

    /**
     * Minimum size is the icon size, and preferred size adds the padding; for a 16 by 16 icon with
     * padding 11 and 7, the preferred size is 27 by 23. A button without an icon keeps its sizes.
     */
    static void setButtonSize(AbstractButton button, int horizontalPadding, int verticalPadding) {
        Icon icon = button.getIcon();
        if (icon != null) {
            button.setMinimumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            button.setPreferredSize(new Dimension(icon.getIconWidth() + horizontalPadding, icon.getIconHeight() + verticalPadding));
        }
    }

    static JPanel createSizedPanel(int width, int height) {
        JPanel pnl = new JPanel();
        pnl.setPreferredSize(new Dimension(width, height));
        return pnl;
    }

    /**
     * A manager that returns -1 selects nothing, so typed keys do not change the selection while
     * the list is closed. The manager is removed while the popup is open and put back when it
     * closes, so typing can pick items only while the list is shown.
     */
    static void disableKeySelection(JComboBox cmb) {
        // Disable key selection to drop-down list box.
        final JComboBox.KeySelectionManager manager = new JComboBox.KeySelectionManager() {
            public int selectionForKey(char aKey, ComboBoxModel aModel) {
                return -1;
            }
        };
        // Hook up a popup menu listener so that the custom key selection manager is removed
        // while the popup is visible and restored when it is hidden.
        PopupMenuListener listener = new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                ((JComboBox) e.getSource()).setKeySelectionManager(null);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                ((JComboBox) e.getSource()).setKeySelectionManager(manager);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                // no action needed
            }
        };
        cmb.setKeySelectionManager(manager);
        cmb.addPopupMenuListener(listener);
    }

    /**
     * Returns null unless the spinner uses a JSpinner.NumberEditor; any other editor type yields
     * null.
     */
    static JTextField getSpinnerTextField(JSpinner spinner) {
        JFormattedTextField textField = null;
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.NumberEditor) {
            JSpinner.NumberEditor numberEditor = (JSpinner.NumberEditor) editor;
            textField = numberEditor.getTextField();
        }
        return textField;
    }

    static void useSmallFont(JComboBox comboBox) {
        final int fontStyle = Font.PLAIN;
        final int fontSize = 11;
        comboBox.setFont(comboBox.getFont().deriveFont(fontStyle, (float) fontSize));
    }

    /**
     * Only number editors are resized; other editor types are left alone without error.
     */
    static void setSpinnerColumns(JSpinner spinner, int colCount) {
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.NumberEditor) {
            JSpinner.NumberEditor numberEditor = (JSpinner.NumberEditor) editor;
            JFormattedTextField textField = numberEditor.getTextField();
            textField.setColumns(colCount);
        }
    }

    static HIconSingleClickBtn createRotateButton() {
        HIconSingleClickBtn btn = createIconButton("rotate.gif", "Apply rotation", 11, 13);
        btn.setCompact();
        return btn;
    }

    static HIconSingleClickBtn createEnterButton(String toolTip) {
        HIconSingleClickBtn btn = createIconButton("enter.gif", toolTip, 11, 13);
        btn.setCompact();
        return btn;
    }

    /**
     * The unlocked image shows while the toggle is deselected and the locked image while it is
     * selected.
     */
    static JToggleButton createLockButton() {
        String imgUnlocked = "unlocked_padlock.gif";
        String imgLocked = "locked_padlock.gif";
        return createToggleButton(imgUnlocked, imgLocked, 11, 7, "Lock aspect ratio?");
    }

    /**
     * Prints up to eight fraction digits with no trailing zeros or grouping, using the default
     * locale's symbols: 3.0 gives 3, 2.5 gives 2.5, and 1/3 gives 0.33333333.
     */
    static String formatNumber(double number) {
        String format = "0.########";
        DecimalFormat decimalFormat = new DecimalFormat(format);
        return decimalFormat.format(number);
    }

    /**
     * The label shows the text underlined in blue HTML, and a press opens the scheme, http or
     * https, followed by the raw text. Hovering changes the cursor of the whole given window, not
     * just the label, and leaving restores HP.defaultCursor.
     */
    static JLabel createLinkLabel(String text, boolean isHTTPS, final Window window) {
        String url = (isHTTPS) ? "https" : "http";
        url += "://" + text;
        text = "<html><u>" + text + "</u></html>";
        JLabel linkLabel = new JLabel(text);
        linkLabel.setBorder(null);
        linkLabel.setForeground(Color.blue);
        // A final copy is needed because the anonymous listener captures it.
        final String _url = url;
        linkLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                openInBrowser(_url);
            }

            public void mouseEntered(MouseEvent e) {
                window.setCursor(HP.handCursor);
            }

            public void mouseExited(MouseEvent e) {
                window.setCursor(HP.defaultCursor);
            }
        });
        return linkLabel;
    }

    /**
     * restrictInput is installed before setText, so the default value also passes the checks; a
     * default that fails them leaves the field empty.
     */
    static JTextField createValidatedField(String defaultValue, int columns, boolean wholeNumber,
                                           Double minValue, Double maxValue, char[] chars2Replace) {
        JTextField textField = new JTextField(columns);
        restrictInput(textField, wholeNumber, minValue, maxValue, chars2Replace);
        textField.setText(defaultValue);
        return textField;
    }

    /**
     * Replaces the field's document with one that vetoes any insertion whose resulting text breaks
     * the rules. The check builds the text that would result, trims it, caps its length at 20
     * characters or 8 for whole numbers, strips the chars2Replace characters, then parses and
     * range-checks it. Rejected inserts are dropped silently. Deletions are not checked, so
     * shortening or clearing the text is always allowed.
     */
    static void restrictInput(final JTextField textField, final boolean wholeNumber, final Double minValue,
                              final Double maxValue, final char[] chars2Replace) {
        textField.setDocument(new PlainDocument() {
            private final Double minVal = minValue;
            private final Double maxVal = maxValue;
            private final char[] replaceChars = chars2Replace;
            private boolean isWholeNumber = wholeNumber;

            public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
                String text = getText(0, getLength());
                // The inserted string is spliced into the current text at offset to test the
                // result; for example, with 12 present, typing 5 at offset 1 tests 152.
                text = text.substring(0, offset) + str + text.substring(offset, text.length());
                text = text.trim();
                // The length test runs on the trimmed text before any characters are stripped.
                boolean reject = (text.length() > 20 || isWholeNumber && text.length() > 8);
                // Listed characters are removed only from the test copy; the document still
                // receives str as typed.
                if (!reject)
                    if (replaceChars != null)
                        for (int i = 0; i < replaceChars.length; i++)
                            text = text.replaceAll(replaceChars[i] + "", "");
                if (reject) return;
                // a lone minus sign is accepted when there is no non-negative lower bound
                if ((minVal != null && minVal >= 0) || !"-".equals(text)) {
                    // Whole numbers go through Integer.parseInt, so 12.5 is rejected; decimals use
                    // the same pattern as formatNumber, and an empty result fails either parse.
                    double val = 0;
                    try {
                        if (isWholeNumber)
                            val = Integer.parseInt(text);
                        else {
                            String format = "0.########";
                            DecimalFormat decimalFormat = new DecimalFormat(format);
                            val = decimalFormat.parse(text).doubleValue();
                        }
                    } catch (NumberFormatException e) {
                        reject = true;
                    } catch (ParseException e) {
                        reject = true;
                    }
                    // Bounds are inclusive and compared as doubles; with min 0 and max 100, typing
                    // 5 after 10 tests 105, which is refused.
                    if (!reject)
                        if (minVal != null && val < minVal)
                            reject = true;
                        else if (maxVal != null && val > maxVal)
                            reject = true;
                }
                if (reject) return;

                // Only text that passed every check reaches the document, and it is inserted
                // unchanged.
                super.insertString(offset, str, a);
            }
        });
    }

}
