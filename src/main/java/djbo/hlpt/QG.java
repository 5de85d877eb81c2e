/*
 * Builds and shows a read-only, scrollable help window whose text is put together at construction
 * time from the main frame's current state. Each palette tool writes its own entry, and the
 * toolbar, zoom and selection buttons supply their current icons and tooltips. Text reaches the
 * styled document through appendRuns, which takes an array of runs: each run is either a string
 * with an optional style name or an icon. addTextStyles must run on a document before appendRuns
 * or any tool's describe writes to it, because runs look up their styles by name. appendRuns is
 * package-visible so that tools and filters can write their help into the same document.
 */
package djbo.hlpt;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

final class QG extends JFrame {
    
    
    /**
     * Constructing the window also shows it: the constructor ends with pack, centring over
     * mainFrame, setVisible and toFront, so a caller needs only new QG(frame). mainFrame's
     * toolPalette, toolButtons, buttons and colourMenuItem must already exist, because their icons
     * and tooltips are read here. Closing disposes the frame, so showing the guide again means
     * constructing a new QG.
     */
    QG(HP mainFrame) {
        setTitle("Quick Guide");
        setIconImage(mainFrame.getIconImage());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        UIUtils.bindEscapeToClose(this);
        
        JTextPane guidePane = new JTextPane();
        guidePane.setEditable(false);
        StyledDocument doc = guidePane.getStyledDocument();
        // Styles go in before any text, because every later run, including the tools' describe
        // output, fetches its style by name from this document.
        addTextStyles(doc);
        guidePane.setSize(new Dimension(620, 450));
        
        JScrollPane guideScroller = new JScrollPane(guidePane);
        guideScroller.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        guideScroller.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        guideScroller.setPreferredSize(new Dimension(710, 450));
        
        // Reused for two icon tables below, the zoom controls and the top toolbar. Each row is
        // {button or {icon, name} pair, description} and is written by appendToolHelp.
        Object[][] runs;
        
        // Main tools
        appendRuns(doc, new String[][] {{"\n"}});
        appendRuns(doc, new Object[][] {{"Main Tools", "head2"}, {"\n\n"}});
        // Tool entries follow the palette's component order. Each component is cast to
        // JToggleButton and used as a key into toolButtons, and the matching tool writes its own
        // styled text with describe. Two newline runs then separate it from the next tool.
        int tools = mainFrame.toolPalette.getComponentCount();
        for (int i = 0; i < tools; i++) {
            JToggleButton toolButton = (JToggleButton)mainFrame.toolPalette.getComponent(i);
            Tl tool = mainFrame.toolButtons.get(toolButton);
            tool.describe(doc);
            appendRuns(doc, new String[][] {{"\n"}, {"\n"}});
        }
        
        // Colours and paints
        appendRuns(doc, new Object[][] {{"\n"},
                {"Colours and Paints", "head2"}, {"\n"},
                {"\n              Click the  "} , {mainFrame.colourMenuItem.getIcon()},
                {" button on the left panel to open the "},
                {"Colours and Paints", "regular_und"}, {" window."},
                {"\n              There are two types of paint: "},
                {"Normal Colour", "regular_und"}, {" and "},
                {"Texture Paint", "regular_und"}, {".\n\n              "},
                {"Normal Colour", "bold_und"},
                {"\n              This is plain coloured paint (red, green, blue, yellow etc)."},
                {"\n\n              With "}, {"Normal Colour", "regular_und"},
                {" selected, the tabs allow the colour to be changed by choosing"
                + " from preset colour "}, {"\n              "}, {"Swatches", "regular_und"},
                {", adjusting "}, {"HSB", "regular_und"}, {" (Hue, Saturation, Brightness) or"
                + " adjusting "}, {"RGB", "regular_und"}, {" (Red, Green, Blue)."},
                {"\n\n              The last tab allows the level of "},
                {"Transparency", "regular_und"}, {" in the paint to be changed. If a paint"
                + " with some transparency"}, {"\n              is painted (e.g. by using the paint"
                + " brush), then the colours underneath will 'shine through' the new paint."},
                {".\n\n              "}, {"Texture Paint", "bold_und"},
                {"\n              This is paint created from an image you download, have"
                + " on your computer or make with HeliosPaint."},
                {"\n              The image will usually be a pattern - wood grain,"
                + " metal, fire, water, grass, stone or brick for example."},
                {"\n              Using a "}, {"Texture Paint", "regular_und"},
                {" then lets you paint lines, shapes and letters in your chosen pattern."},
                {"\n\n              With " }, {"Texture Paint", "regular_und"},
                {" selected, the first tab allows a texture to be loaded from disk / saved to disk."},
                {"\n              You can also "}, {"Flip", "regular_und"}, {" and "},
                {"Rotate", "regular_und"}, {" your texture, paste in a texture image from the clipboard,"},
                {"\n              drag and drop in a texture image from a page on the internet"},
                {"\n              or copy one in from your HeliosPaint "}, {"Selected Area", "regular_und"},
                {"."},
                {"\n\n              The last tab allows the level of "}, {"Transparency", "regular_und"},
                {" in the paint to be changed."}});
        
        // Zoom controls
        appendRuns(doc, new Object[][] {
                {"\n\n\n"}, {"Zoom Controls", "head2"}, {"\n"},
                {"\n              To the right of the window there are controls for "
                + "setting the zoom level. Buttons include:"},
                {"\n\n"}});
        // Most zoom entries go through getHelpEntry, which appendToolHelp unpacks as an {icon,
        // name} pair. gridButton is passed as the button itself, so its icon and tooltip are read
        // directly.
        runs = new Object[][] {
                    {mainFrame.zoomNormalButton.getHelpEntry(),
                        "Changes the zoom level to normal (1:1 or 100%)."},
                    {mainFrame.zoomFitButton.getHelpEntry(),
                        "Zooms to fit the whole image in the current window."},
                    {mainFrame.gridButton,
                        "Displays a grid if the zoom level is 200% or more."},
                    {mainFrame.zoomInButton.getHelpEntry(), "Zoom in on the paint canvas."},
                    {mainFrame.zoomOutButton.getHelpEntry(), "Zoom out of paint canvas."}};
        // These rows take a deeper indent than the toolbar rows further down, which use eight
        // spaces.
        appendToolHelp(runs, doc, "               ");

        // Selected area controls
        appendRuns(doc, new Object[][] {{"\n\n"},
                {"Selected Area Controls", "head2"}, {"\n"},
                {"\n              When an image is pasted into HeliosPaint or the "},
                {"Area Selection & Movement Tool", "regular_und"},
                {" is used to select an area,"},
                {"\n              the Selected Area controls to the right of the window become available."},
                {"\n\n              The large "},
                {"Use selection as main image", "regular_und"},
                {" button makes the Selected Area image the main image."},
                {"\n              Tick the box to the left of it first, "},
                {"if you want the image behind to \"shine through\" any transparent pixels in the area."},
                {"\n\n              Click the  "},
                {mainFrame.selectionAreaButton.getSelectedIcon(), "sel area"},
                {"  button to deselect the Selected Area."},
                {"\n              Click the  "},
                {mainFrame.invertSelectionButton.getIcon(), "inv sel area"},
                {"  button to reverse the Selected Area so everything"
                    + " not currently in it is selected instead."},
                {"\n\n              Use the  "}, {"Transparency Slider", "regular_und"},
                {" to change how 'see through' the Selected Area is as it floats above"},
                {"\n              the main paint canvas.  This can be adjusted any time."}});

        // Top toolbar
        appendRuns(doc, new Object[][] {{"\n\n\n"}, {"Top Toolbar", "head2"}, {"\n\n"}});
        // Toolbar buttons are passed whole, so each row shows the button's current icon and uses
        // its tooltip text as the bold underlined label.
        runs = new Object[][] {
                    {mainFrame.newButton, "Create a new blank image with a specified"
                        + " width and height.  The current image is discarded."},
                    {mainFrame.openButton, "Open an image from file for editing.  The"
                        + " current image is discarded."},
                    {mainFrame.saveButton, "Save the current image to file."},
                    {mainFrame.printButton, "Print the current image."},
                    {mainFrame.undoButton, "Undo the last paint operation."},
                    {mainFrame.redoButton, "Redo the last paint operation."},
                    {mainFrame.cutButton, "Cut out the entire image, the selected"
                        + " area or text box to the clipboard."},
                    {mainFrame.copyButton, "Copy the entire image, the selected area"
                        + " or text box to the clipboard."},
                    {mainFrame.pasteButton, "Paste in an image or some text from the clipboard."}};
        appendToolHelp(runs, doc, "        ");
        
        // Top menu
        appendRuns(doc, new Object[][] {{"\n\n"}, {"Top Menu", "head2"}, {"\n\n"}});
        // Each string is one line of the menu summary. The runs of spaces line up the dash column
        // by eye, and the fifth entry has a blank label so it reads as a continuation of the
        // Settings line.
        Object[] menuHelp = new Object[] {
                    "File           -   New image. Opening and saving image files."
                        + " Export to PDF. Printing and print preferences.",
                    "Edit           -   Undo and redo. Cut, copy and paste."
                        + " Select all. Import selection. Export selection.",
                    "Tools        -   Select colour and transparency."
                        + " Set canvas size. Full screen view.",
                    "Settings   -   Use antialiasing (reduce jagged edges)."
                        + " Choose skin. Disable undo/redo.",
                    "                      Line animations. Set background colour.",
                    "Help         -   Quick Guide. HeliosPaint website."
                        + " Donate to support future development work. About HeliosPaint."};
        // Each line goes in as two regular runs: an eight-space indent, then the text with its
        // newline.
        for (int i = 0; i < menuHelp.length; i++) {
            appendRuns(doc, new Object[][] {{"        "}, {menuHelp[i] + "\n"}});
        }
        
        // Keyboard shortcut keys
        appendRuns(doc, new Object[][] {{"\n\n"},
            {"Keyboard Shortcut Keys", "head2"}, {"\n\n"}});
        // Pairs of key label and description. The F1 and Esc labels carry extra trailing spaces so
        // they line up with the longer Ctrl labels.
        String[][] keys = new String[][] {
                    {"[ Ctrl+A ]", "Select all."},
                    {"[ Ctrl+F ]", "Full screen view."},
                    {"[ Ctrl+N ]", "New image."},
                    {"[ Ctrl+O ]", "Open image from file."},
                    {"[ Ctrl+S ]", "Save current image to file."},
                    {"[ Ctrl+P ]", "Print the current image."},
                    {"[ Ctrl+X ]", "Cut out entire image, selected area or text"
                        + " box to clipboard."},
                    {"[ Ctrl+C ]", "Copy entire image, selected area or text"
                        + " box to clipboard."},
                    {"[ Ctrl+V ]", "Paste in image or text from clipboard."},
                    {"[ Ctrl+Z ]", "Undo the previous paint operation.  Hold down to"
                        + " fast rewind all changes."},
                    {"[ Ctrl+Y ]", "Redo the previous paint operation.  Hold down to"
                        + " fast forward wind all changes."},
                    {"[ F1 ]      ", "Hides animated lines / line points that may hide"
                        + " your view of the image.  Works when key held down."},
                    {"[ Esc ]    ", "Aborts the current paint operation or clears the"
                        + " selected area."}};
        // For example, the first pair gives the line "        [ Ctrl+A ]   -   Select all."
        // followed by a newline.
        for (int i = 0; i < keys.length; i++) {
            appendRuns(doc, new Object[][] {{"        "}, {keys[i][0] + "   -   " +
                    keys[i][1] + "\n"}});
        }

        // Image file types
        appendRuns(doc, new Object[][] {{"\n\n"},
                {"Supported Image File Types", "head2"}, {"\n\n"}});
        // Writes one line per save extension, in the iteration order of HP.saveExtensions, with
        // its description taken from HP.formatDescriptions. An extension "png" gives "        - "
        // then its description, then " (*.png)".
        for (String ext: HP.saveExtensions) {
            String desc = HP.formatDescriptions.get(ext);
            appendRuns(doc, new Object[][] {{"        - "}, {desc +
                " (*." + ext + ")\n"}});
        }
        appendRuns(doc, new Object[][] {{"\n        Note: A Selected Area can be exported"
            + " as a "},
            {"Transparent Gif", "regular_und"}, {" or "},
            {"Transparent Png", "regular_und"},
            {" using"},
            {"\n        'Edit' -> 'Export selection'.  When you use Export"
            + " Selection, tick the "}, {"Trim to area", "regular_und"},
            {"\n        option to tightly trim the image to the shape of the"
            + " Selected Area without leaving any margins."}});

        // Puts the caret back at offset 0 so the scroll pane opens at the top of the guide rather
        // than wherever appending left the caret.
        guidePane.setCaretPosition(0);

        setContentPane(guideScroller);
        setResizable(true);
        // pack sizes the frame from the scroller's preferred size of 710 by 450, since the frame's
        // content pane is that scroller.
        pack();
        setLocationRelativeTo(mainFrame);
        setVisible(true);
        toFront();
    }

    
    /**
     * Each icon needs its own named style because StyleConstants.setIcon stores the icon as an
     * attribute of a style. The style inherits from "regular", so it can only be created after
     * addTextStyles has run on this document.
     */
    private static void addIconStyle(StyledDocument doc, String name, Icon icon) {
        Style iconStyle = doc.addStyle(name, doc.getStyle("regular"));
        StyleConstants.setIcon(iconStyle, icon);
    }


    /**
     * Appends runs in order at the end of the document. A run whose first element is an Icon
     * becomes a single space carrying an icon style, which the text pane draws as the icon;
     * anything after the icon in that run, such as the "sel area" label, is never read. A text run
     * uses its second element as the style name, or "regular" when it has none.
     */
    static void appendRuns(StyledDocument doc, Object[][] runs) {
        // The counter for icon style names starts at the document length, and each icon adds at
        // least one character, so names never repeat within a document. For example, at length 40
        // two icons become "ico41" and "ico42"; the length is then at least 42, so the next call
        // starts from "ico43" or later.
        int iconCount = doc.getLength();
        // A BadLocationException ends the call without any signal: runs inserted so far stay in
        // the document and the remaining runs are dropped.
        try {
            for (int i = 0; i < runs.length; i++) {
                Object[] run = runs[i];
                if (run[0] instanceof Icon) {
                    Icon icon = (Icon)run[0];
                    String iconStyleName = "ico" + (++iconCount);
                    addIconStyle(doc, iconStyleName, icon);
                    // Every insert goes at the current length, so each run lands directly after
                    // the one before it.
                    doc.insertString(doc.getLength(), " ", doc.getStyle(iconStyleName));
                } else {
                    String style = run.length > 1 ? (String)run[1] : "regular";
                    doc.insertString(doc.getLength(), (String)run[0], doc.getStyle(style));
                }
            }
        } catch (BadLocationException ble) {}
    }

    
    /**
     * Defines the named styles that every help writer uses: "regular", its underlined, italic and
     * bold variants and their combinations, "small" at 10 points, "large" at 16, and the "head2"
     * heading, bold and underlined at 16. Every one is a child of "regular", so each inherits the
     * SansSerif 12 base unless it overrides it.
     */
    private static void addTextStyles(StyledDocument doc) {
        Style defaultStyle, regular;
        // The default style comes from the shared default StyleContext, not from this document, so
        // the alignment and font set on it below are applied to that shared style.
        defaultStyle = StyleContext.getDefaultStyleContext().getStyle(
                StyleContext.DEFAULT_STYLE);
        StyleConstants.setAlignment(defaultStyle, StyleConstants.ALIGN_LEFT);
        
        // "regular" resolves missing attributes through its parent defaultStyle. The font family
        // and size set on defaultStyle below still reach "regular" and all its children, even
        // though they are set after this line.
        regular = doc.addStyle("regular", defaultStyle);
        StyleConstants.setFontFamily(defaultStyle, "SansSerif");
        StyleConstants.setFontSize(defaultStyle, 12);

        // Filter and tool help text, such as RGBFilt.writeHelp, uses these names, so renaming a
        // style here breaks those callers.
        StyleConstants.setUnderline(doc.addStyle("regular_und", regular), true);

        StyleConstants.setItalic(doc.addStyle("italic", regular), true);

        StyleConstants.setBold(doc.addStyle("bold", regular), true);

        Style boldItalic = doc.addStyle("bold_itl", regular);
        StyleConstants.setBold(boldItalic, true);
        StyleConstants.setItalic(boldItalic, true);

        Style boldUnderline = doc.addStyle("bold_und", regular);
        StyleConstants.setBold(boldUnderline, true);
        StyleConstants.setUnderline(boldUnderline, true);

        Style boldItalicUnderline = doc.addStyle("bold_itl_und", regular);
        StyleConstants.setBold(boldItalicUnderline, true);
        StyleConstants.setItalic(boldItalicUnderline, true);
        StyleConstants.setUnderline(boldItalicUnderline, true);

        StyleConstants.setFontSize(doc.addStyle("small", regular), 10);

        StyleConstants.setFontSize(doc.addStyle("large", regular), 16);

        // "head2" marks each section title in the constructor.
        Style heading = doc.addStyle("head2", regular);
        StyleConstants.setBold(heading, true);
        StyleConstants.setUnderline(heading, true);
        StyleConstants.setFontSize(heading, 16);
    }
    
    
    /**
     * Writes one line per row: the prefix, the icon, two spaces, the name plus a colon in
     * "bold_und", then three spaces, the description and a newline. Column 0 must be either an
     * AbstractButton, whose icon and tooltip supply the picture and name, or an Object[] holding
     * an Icon and a String, since every other value goes through the cast in the else branch.
     */
    private static void appendToolHelp(Object[][] tools, StyledDocument doc, String prefix) {
        int tl = tools.length;
        String name; Icon icon;
        for (int i = 0; i < tl; i++) {
            if (tools[i][0] instanceof AbstractButton) {
                AbstractButton b = (AbstractButton)tools[i][0];
                icon = b.getIcon(); name = b.getToolTipText();
            } else {
                // Entry is an {icon, name} pair.
                Object[] tinfo = (Object[])tools[i][0];
                icon = (Icon)tinfo[0]; name = (String)tinfo[1];
            }
            appendRuns(doc, new Object[][] {{prefix}, {icon}, {"  "},
                {name + ":", "bold_und"}, {"   " + tools[i][1] + "\n"}});
        }
    }
    
}
