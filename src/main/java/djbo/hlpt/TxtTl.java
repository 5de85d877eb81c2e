/*
 * Provides the paint program's text tool. createPopup builds the font-and-style and rotation tabs
 * plus a Finish button, restores the saved settings, and creates a TxtGraphOvrl overlay that holds
 * the pending text and is registered in trackedItems for the canvas to draw. Mouse, key, clipboard
 * and control events then edit, restyle or move that overlay. commitText writes the overlay into
 * the image and clears it. createPopup must run before any other handler, because it creates the
 * overlay and controls those handlers use. clearState commits the text, saves the settings through
 * onDispose and then drops every reference.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;


// Text tool class
//
// Paints text with a choice of font, size, style and rotation
// ----------------------------------------------------------------------


final class TxtTl extends Tl implements ItemListener, ActionListener
{

   //
   // Variables
   //

   // Popup panel
   private JTabbedPane tabbedPane;
   /**
    * Filled with the local font family names. Its selection and the size box's selection are
    * combined into `font` by itemStateChanged.
    */
   private JComboBox fontNameBox;
   /**
    * Holds the strings "2" to "3000", which are turned back into a point size with
    * Integer.parseInt.
    */
   private JComboBox fontSizeBox;
   /**
    * Bold and italic are merged into the Font style bits in the last branch of actionPerformed.
    */
   private JToggleButton boldButton;
   private JToggleButton italicButton;
   private JToggleButton underlineButton;
   /**
    * Single and double strikethrough exclude each other: actionPerformed deselects one when the
    * other is selected.
    */
   private JToggleButton strikeButton;
   private JToggleButton doubleStrikeButton;
   /**
    * The three alignment toggles share a ButtonGroup. Their action commands "0", "1" and "2" are
    * parsed into the justify value given to the overlay.
    */
   private JToggleButton alignLeftButton;
   private JToggleButton alignCentreButton;
   private JToggleButton alignRightButton;
   /**
    * A line spacing multiplier from 0.5 to 10 in steps of 0.01, passed to the overlay as a float.
    */
   private JSpinner lineSpacingSpinner;
   private JToggleButton outlineButton;
   /**
    * The outline width as a percentage from 1 to 200; getOutlineRatio turns it into a fraction.
    */
   private JSpinner outlineWidthSpinner;
   /**
    * Enabled when characters, a newline or pasted text are inserted. Disabled when the text
    * becomes empty, is committed or is cut.
    */
   private JButton finishButton;
   /**
    * Its action events reach actionPerformed because createPopup registers this tool with
    * setListener.
    */
   private RotCtrlPl rotationPanel;

   // Class
   private TxtGraphOvrl graphOverlay;
   /**
    * The current font. itemStateChanged keeps its style bits, actionPerformed keeps its family and
    * size, and onDispose saves its style.
    */
   private Font font;
   /**
    * The pointer position the text was last moved to during a drag, or null when no drag is in
    * progress. It is set by a press over the text and cleared on release.
    */
   private Point anchorPoint = null;
   /**
    * The origin for the Ctrl axis lock during a drag. It is null until Ctrl is seen while
    * dragging, and is reset to null when Ctrl is released.
    */
   private Point lastPoint = null;


   /*
    * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    * Constructor
    * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    */

   TxtTl(HP owner, ImCanv canvas)
   {
      super(owner, canvas);
   }


   /*
    * - - - - - TOOL OVERRIDES - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    */

   @Override
   final Icon getIcon() { return UIUtils.loadImageIcon("text_icon.gif"); }

   @Override
   final String getTitle() { return "Text"; }

   @Override
   final void describe(StyledDocument doc)
   {
      // Each inner array is one run: a plain string, a string with a style name such as
      // "bold_und", or an icon. The owner's button icons are reused so the help matches the
      // toolbar.
      QG.appendRuns(doc, new Object[][]{
              {"    "}, {getIcon()}, {"  "},
              {"Text Tool:", "bold_und"}, {"   Paints text with choice of font, size, style and rotation."},
              {"\n\n              To begin typing text, click on the paint canvas.  To create a new line, press Enter.  To cancel the text,"},
              {"\n              press Escape.  To move the text with the mouse, move the pointer over it until it turns into a hand,"},
              {"\n              then drag the text.  Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right."},
              {"\n\n              To "}, {"Rotate", "regular_und"}, {" the text, enter a rotation in degrees or choose -90, 0, 180, 90 and click the [ "},
              {UIUtils.loadImageIcon("rotate.gif")}, {" ] button."},
              {"\n\n              When you have finished writing the text, click the [ "}, {UIUtils.loadImageIcon("green_tick.gif")}, {" Finish ] button. "},
              {"\n\n              If an area of the image is selected (the  "}, {owner.selectionAreaButton.getSelectedIcon()}, {"  button is on), then only that area can be painted."},
              {"\n\n              Use the standard [ "}, {owner.cutButton.getIcon()}, {" cut ] and [ "}, {owner.copyButton.getIcon()}, {" copy ] buttons to cut or copy an image of the text onto the clipboard."},
              {"\n              Use the standard [ "}, {owner.pasteButton.getIcon()}, {" paste ] button to paste text directly from the clipboard into HeliosPaint."},
              {"\n\n              Tip: ", "bold"}, {"When you use the standard cut and paste buttons to cut the text and paste it back in as an image,"},
              {"\n              the image of the text will become the Selected Area.  This means it can be worked on as "},
              {"\n              a Selected Area, e.g. flipped, skewed, sprayed on, perspective transformed, filtered, etc."},
              {"\n              To do this, first type in some text, next click the [ "},
              {owner.cutButton.getIcon()}, {" cut ] button, then finally click the [ "}, {owner.pasteButton.getIcon()}, {" paste ] button."}
      });
   }

   /**
    * Writes the current control state to preferences under "text_tool_*" keys, which createPopup
    * reads back. It reads the controls and the overlay, so it must run before clearState nulls
    * them.
    */
   @Override
   final void onDispose()
   {
      // Save preferences
      PFileManager.putString("text_tool_font_name", (String) fontNameBox.getSelectedItem());
      PFileManager.putString("text_tool_font_size", (String) fontSizeBox.getSelectedItem());
      // The style is stored as the Font bit mask. For example, bold plus italic is saved as 3 and
      // restored as both toggles on.
      PFileManager.putInt("text_tool_font_style", font.getStyle());
      PFileManager.putBoolean("text_tool_font_underlined", underlineButton.isSelected());
      PFileManager.putBoolean("text_tool_font_strike", strikeButton.isSelected());
      PFileManager.putBoolean("text_tool_font_strike2", doubleStrikeButton.isSelected());
      PFileManager.putBoolean("text_tool_font_outline", outlineButton.isSelected());
      PFileManager.putString("text_tool_outline_width", outlineWidthSpinner.getValue().toString());
      // The justify value is 0, 1 or 2, and createPopup reads it back clamped to that range.
      PFileManager.putInt("text_tool_justify", graphOverlay.getJustify());
      rotationPanel.savePreferences("text_tool_rotate_option", "text_tool_rotate");
      PFileManager.putFloat("text_tool_lnspace", graphOverlay.getLineSpacing());
      // The tab index is restored clamped to the tabs that exist, so a stale value cannot select a
      // missing tab.
      PFileManager.putInt("text_tool_tab_idx", tabbedPane.getSelectedIndex());
   }

   @Override
   final boolean isActive() { return true; }

   @Override
   final void onPress(PaintOpInfo op, boolean drag)
   {
      // A press falls into one of three cases: not dragging and away from the text, moving text
      // that is already being dragged, or pressing on the text, which starts a drag.
      int mouseX = op.coord.x;
      int mouseY = op.coord.y;
      PntOperable paintTarget = op.getOperable();
      boolean canvasDirty = false;

      // True when there is no text or the text is still empty
      String text = graphOverlay.getText();
      boolean insertText = ((text == null) || (text.length() == 0));

      // If no drag is in progress and the mouse isn't over the text...
      if ((anchorPoint == null) && (!graphOverlay.contains(mouseX, mouseY)))
      {
         // Existing text is painted first, then new text is started at the mouse position
         if ((!drag) && (!insertText))
         {
            // commitText paints the old text into the image and empties the overlay, so begin
            // starts a new text at the click. insertText becomes true because that new text is
            // empty.
            commitText(paintTarget);
            graphOverlay.begin(mouseX, mouseY, canvas.getSelectedPaint());
            canvasDirty = true;
            insertText = true;
         }
         // Otherwise start or reposition the text at the mouse position
         else if ((!drag) || (insertText))
         {
            // Reached on a click with no text to commit, or on a drag while the text is still
            // empty, so the empty start point follows the pointer. A drag outside non-empty text
            // matches neither branch and does nothing.
            graphOverlay.begin(mouseX, mouseY, canvas.getSelectedPaint());
            canvasDirty = true;
         }
      }
      // The text is being dragged
      else if (anchorPoint != null)
      {
         // Obtain the x,y-dist of the drag
         int xDist = mouseX - anchorPoint.x;
         // For example, with the anchor at (100,50) and the pointer at (110,48), the text moves by
         // (10,-2).
         int yDist = mouseY - anchorPoint.y;

         // If ctrl is held, limit movement to x or y-axis
         if (canvas.ctrlDown)
         {
            // The first Ctrl event during a drag only records the origin. Later events replace the
            // pointer with the point Geo.constrainToAxis returns for that origin and the pointer,
            // then recompute the distances from the anchor.
            if (lastPoint == null)
               lastPoint = new Point(mouseX, mouseY);
            else
            {
               Point2D p2 = Geo.constrainToAxis(lastPoint.x, lastPoint.y, mouseX, mouseY);
               mouseX = (int) Math.round(p2.getX());
               mouseY = (int) Math.round(p2.getY());
               xDist = mouseX - anchorPoint.x;
               yDist = mouseY - anchorPoint.y;
            }
         }

         // Move the text
         if ((xDist != 0) || (yDist != 0))
         {
            // The anchor moves to the pointer, so the next event measures only the new movement
            // and the moves do not pile up.
            graphOverlay.translate(xDist, yDist);
            anchorPoint.x = mouseX;
            anchorPoint.y = mouseY;
            canvasDirty = true;
         }
      }
      else
      {
         // The mouse is over the text, so a drag begins
         anchorPoint = new Point(mouseX, mouseY);
         if (canvas.ctrlDown) lastPoint = new Point(mouseX, mouseY);
      }

      // A repaint is requested only when the text was started or moved on this event.
      if (canvasDirty)
      {
         if (insertText) canvas.repaint();
         else canvas.repaint();
      }
   }

   private void commitText(PntOperable paintTarget)
   {
      // The caret is hidden before the overlay is drawn into the target.
      graphOverlay.setCaretVisible(false);
      String s = graphOverlay.getText();
      // With no text in progress nothing is painted, and only the Finish button is disabled. Empty
      // text is just cleared from the overlay.
      if (s != null)
      {
         if (s.length() == 0)
         {
            graphOverlay.clear();
            canvas.repaint();
         }
         else
         {
            // drawOverlay, markPainted and applyChanges must run in this order. The overlay is cleared
            // only after its pixels have been written.
            paintTarget.drawOverlay(graphOverlay);
            graphOverlay.markPainted(paintTarget);
            paintTarget.applyChanges();
            graphOverlay.clear();
            if (paintTarget == selection) canvas.repaint();
            else canvas.repaint();
            paintTarget.setOptions(false, false);
         }
      }
      // Disabled in every case, because after this call no text is left that could be finished.
      finishButton.setEnabled(false);
   }

   @Override
   final void finishWork(PaintOpInfo op, boolean keepSelection)
   {
      // Paints the pending text into the image
      commitText(op.getOperable());
   }

   /** Resets the origin used to restrict movement to one axis. */
   @Override
   final void onCtrlChanged(PaintOpInfo op, boolean ctrlDown, PixelCoord coord)
   {
      // When Ctrl goes down while the text is dragged, the axis-lock origin moves to the pointer's
      // point. When Ctrl goes up the origin is dropped.
      if (ctrlDown)
      {
         if (anchorPoint != null) lastPoint = new Point(coord.x, coord.y);
      }
      else lastPoint = null;
   }

   @Override
   final void onToolChanged(boolean keepSelection)
   {
      // Paint any pending text before the tool changes
      finishWork(canvas.lastOpInfo, true);

      super.onToolChanged(keepSelection);
   }

   @Override
   final void clearSelectionUi()
   {
      super.clearSelectionUi();
      // The canvas draws the tracked items: the overlay, emptied below, stays there for new text.
      if (!trackedItems.contains(graphOverlay)) trackedItems.add(graphOverlay);
      graphOverlay.clear();
      finishButton.setEnabled(false);
      // Clearing both points ends any drag and axis lock, so the next press is treated as a new
      // one.
      anchorPoint = null;
      lastPoint = null;
   }


   /*
    * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    * Create and setup controls
    * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    */

   @Override
   final HPopupWin createPopup(PaintOpInfo op)
   {
      // Builds the controls, restores every saved setting, creates and configures the overlay, and
      // only then attaches the font item listeners.
      tabbedPane = new JTabbedPane(JTabbedPane.TOP);

      // Each style toggle reports to actionPerformed, which tells them apart by comparing the
      // event source.
      boldButton = UIUtils.createToggleButton("bold_font.gif", 7, 6, "Bold font style");
      italicButton = UIUtils.createToggleButton("italic_font.gif", 7, 6, "Italic font style");
      underlineButton = UIUtils.createToggleButton("underline_font.gif", 7, 6, "Underline font style");
      boldButton.addActionListener(this);
      italicButton.addActionListener(this);
      underlineButton.addActionListener(this);
      owner.bindActions(boldButton, null);
      owner.bindActions(italicButton, null);
      owner.bindActions(underlineButton, null);

      strikeButton = UIUtils.createToggleButton("strikethru_font.gif", 7, 6, "Single strikethrough font style");
      doubleStrikeButton = UIUtils.createToggleButton("strikethru2_font.gif", 7, 6, "Double strikethrough font style");
      strikeButton.addActionListener(this);
      doubleStrikeButton.addActionListener(this);
      owner.bindActions(strikeButton, null);
      owner.bindActions(doubleStrikeButton, null);

      outlineButton = UIUtils.createToggleButton("outline_font.gif", 7, 6, "Outline font style");
      outlineButton.addActionListener(this);
      owner.bindActions(outlineButton, null);

      alignLeftButton = UIUtils.createToggleButton("justifyl.gif", 7, 6, "Align left");
      // The action command is the justify value that actionPerformed parses with Byte.parseByte.
      alignLeftButton.setActionCommand("0");
      alignCentreButton = UIUtils.createToggleButton("justifyc.gif", 7, 6, "Align centre");
      alignCentreButton.setActionCommand("1");
      alignRightButton = UIUtils.createToggleButton("justifyr.gif", 7, 6, "Align right");
      alignRightButton.setActionCommand("2");
      ButtonGroup justifyBtnGrp = new ButtonGroup();
      justifyBtnGrp.add(alignLeftButton);
      justifyBtnGrp.add(alignCentreButton);
      justifyBtnGrp.add(alignRightButton);
      alignLeftButton.addActionListener(this);
      alignCentreButton.addActionListener(this);
      alignRightButton.addActionListener(this);
      owner.bindActions(alignLeftButton, null);
      owner.bindActions(alignCentreButton, null);
      owner.bindActions(alignRightButton, null);

      finishButton = new JButton("Finish", UIUtils.loadImageIcon("green_tick.gif"));
      finishButton.setMargin(new Insets(4, 2, 3, 3));
      finishButton.setToolTipText("Paint text");
      owner.bindActions(finishButton, null);
      // Enter is bound to Finish. onEnterKey returns false while this button has focus, so Enter
      // finishes the text instead of adding a newline.
      UIUtils.bindEnterKey(finishButton);
      finishButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            // Commits into the target of the last paint operation, then returns focus to the
            // canvas so typing reaches the tool again.
            commitText(canvas.lastOpInfo.getOperable());
            canvas.repaint();
            canvas.requestFocusInWindow();
         }
      });

      // Rotation panel
      rotationPanel = new RotCtrlPl(PFileManager.getInt("text_tool_rotate_option", 0), PFileManager.getStringOrDefault("text_tool_rotate", ""), "    Text rotation: ", true, true, owner);
      // Created from the saved rotation option and value. Rotation changes arrive in
      // actionPerformed with this panel as the source.
      rotationPanel.setListener(this);

      JPanel topRightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
      topRightPanel.add(UIUtils.createSizedPanel(5,1));
      topRightPanel.add(new JLabel("Font: "));

      // Get list of all available fonts
      String[] fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

      fontNameBox = new JComboBox(fontList);
      // The renderer draws each family name in its own face, or adds sample glyphs for fonts
      // without lowercase letters.
      fontNameBox.setRenderer(new _FontComboRenderer());
      fontNameBox.setMaximumRowCount(15);
      owner.attachKeyHandler("UneditableJComboBox", fontNameBox);
      UIUtils.disableKeySelection(fontNameBox);
      topRightPanel.add(fontNameBox);

      // Default 25, range 1 to 200, step 1. The tooltip reads "Font outline width (1 to 200%)".
      SpinnerNumberModel sn = new SpinnerNumberModel(25, 1, 200, 1);
      outlineWidthSpinner = new JSpinner(sn);
      UIUtils.setSpinnerColumns(outlineWidthSpinner, 3);
      outlineWidthSpinner.setToolTipText("Font outline width ("+ sn.getMinimum()+" to "+ sn.getMaximum()+"%)");
      // The saved width is clamped into the spinner's range and falls back to 25 when missing.
      int outlineWidth = PFileManager.getIntClamped("text_tool_outline_width", 25, 1, 200);
      outlineWidthSpinner.setValue(new Integer(outlineWidth));
      owner.attachKeyHandler("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(outlineWidthSpinner));
      outlineWidthSpinner.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            // The new ratio is applied even when no text exists, so text typed later uses it. For
            // example, 50 becomes 0.5.
            graphOverlay.setOutline(outlineButton.isSelected(), getOutlineRatio());
            String s = graphOverlay.getText();
            if (s != null)
            {
               if ((outlineButton.isSelected()) && (graphOverlay.getText().length() > 0)) canvas.repaint();
               else canvas.repaint();
               canvas.requestFocusInWindow();
            }
         }
      });

      // Default 1.0, range 0.5 to 10, step 0.01. The saved value is clamped to the same range, so
      // setValue cannot go outside the model.
      SpinnerNumberModel sn2 = new SpinnerNumberModel(1.0, 0.5, 10.0, 0.01);
      lineSpacingSpinner = new JSpinner(sn2);
      UIUtils.setSpinnerColumns(lineSpacingSpinner, 3);
      lineSpacingSpinner.setToolTipText("Line spacing");
      float lineSpacing = PFileManager.getFloatClamped("text_tool_lnspace",1f, 0.5f, 10f);
      lineSpacingSpinner.setValue(new Double(lineSpacing));
      owner.attachKeyHandler("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(lineSpacingSpinner));
      lineSpacingSpinner.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            // The spinner holds a Double, which is parsed as a float through its string form.
            graphOverlay.setLineSpacing(Float.parseFloat(lineSpacingSpinner.getValue().toString()));
            String s = graphOverlay.getText();
            if (s != null)
            {
               if (graphOverlay.getText().length() > 0) canvas.repaint();
               else canvas.repaint();
               canvas.requestFocusInWindow();
            }
         }
      });
      JPanel topRightPanel3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      topRightPanel3.add(new JLabel("Spacing: "));
      topRightPanel3.add(lineSpacingSpinner);

      JPanel topRightPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
      topRightPanel2.add(UIUtils.createSizedPanel(5,1));
      topRightPanel2.add(new JLabel("Style: "));
      topRightPanel2.add(boldButton);
      topRightPanel2.add(italicButton);
      topRightPanel2.add(underlineButton);
      topRightPanel2.add(UIUtils.createSizedPanel(2, 1));
      topRightPanel2.add(strikeButton);
      topRightPanel2.add(doubleStrikeButton);
      topRightPanel2.add(UIUtils.createSizedPanel(18, 1));
      topRightPanel2.add(alignLeftButton);
      topRightPanel2.add(alignCentreButton);
      topRightPanel2.add(alignRightButton);
      topRightPanel2.add(UIUtils.createSizedPanel(18, 1));
      topRightPanel2.add(outlineButton);
      topRightPanel2.add(outlineWidthSpinner);
      topRightPanel2.add(UIUtils.createSizedPanel(18, 1));
      topRightPanel2.add(topRightPanel3);

      JPanel topRightPanel4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      topRightPanel4.add(new JLabel("Font size: "));
      // There are 2999 entries, and index i-2 holds the size i.
      String[] fontSizeList = new String[3000 - 1];
      for (int i=2; i<=3000; i++) fontSizeList[i - 2] = String.valueOf(i);
      fontSizeBox = new JComboBox(fontSizeList);
      UIUtils.useSmallFont(fontSizeBox);
      // Index 18 holds "20", the default size when no size was saved.
      fontSizeBox.setSelectedIndex(18);
      fontSizeBox.setMaximumRowCount(20);
      fontSizeBox.setToolTipText("Font size");
      owner.attachKeyHandler("UneditableJComboBox", fontSizeBox);
      UIUtils.disableKeySelection(fontSizeBox);
      topRightPanel4.add(fontSizeBox);

      topRightPanel.add(UIUtils.createSizedPanel(15, 1));
      topRightPanel.add(topRightPanel4);

      JPanel sizePanel = new JPanel(new BorderLayout());
      sizePanel.add(topRightPanel, BorderLayout.NORTH);
      sizePanel.add(topRightPanel2, BorderLayout.SOUTH);

      finishButton.setEnabled(false);

      tabbedPane.addTab(" Font & Style ", UIUtils.loadImageIcon("text_small_icon.gif"), sizePanel);
      tabbedPane.addTab(" Rotation ", UIUtils.loadImageIcon("rotate.gif"), rotationPanel);

      controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
      controlPanel.add(tabbedPane);
      controlPanel.add(UIUtils.createSizedPanel(25,1));
      controlPanel.add(finishButton);

      // The saved name and size are restored before the item listeners are added below, so these
      // selections do not run itemStateChanged.
      String keepSelectedFont = PFileManager.getString("text_tool_font_name");
      if (keepSelectedFont != null) fontNameBox.setSelectedItem(keepSelectedFont);
      keepSelectedFont = PFileManager.getString("text_tool_font_size");
      if (keepSelectedFont != null) fontSizeBox.setSelectedItem(keepSelectedFont);
      fontNameBox.setToolTipText((String) fontNameBox.getSelectedItem());
      int keepStyle = Font.PLAIN;
      String s;
      // With no saved style the font stays plain and the bold and italic toggles stay off.
      if ((s = PFileManager.getString("text_tool_font_style")) != null)
      {
         keepStyle = Integer.parseInt(s);
         boldButton.setSelected((keepStyle & Font.BOLD) == Font.BOLD);
         italicButton.setSelected((keepStyle & Font.ITALIC) == Font.ITALIC);
      }
      underlineButton.setSelected(PFileManager.getBoolean("text_tool_font_underlined", false));
      strikeButton.setSelected(PFileManager.getBoolean("text_tool_font_strike", false));
      doubleStrikeButton.setSelected(PFileManager.getBoolean("text_tool_font_strike2", false));
      outlineButton.setSelected(PFileManager.getBoolean("text_tool_font_outline", false));

      // The value is clamped to 0 to 2. A value of 0 selects left alignment.
      byte keepJustifyOption = PFileManager.getByteClamped("text_tool_justify", (byte) 0, (byte) 0, (byte) 2);
      if (keepJustifyOption == 1) alignCentreButton.setSelected(true);
      else if (keepJustifyOption == 2) alignRightButton.setSelected(true);
      else alignLeftButton.setSelected(true);

      // The font is built from the restored name, size and style, then passed to the overlay along
      // with every restored option.
      font = new Font((String) fontNameBox.getSelectedItem(), keepStyle, Integer.parseInt((String) fontSizeBox.getSelectedItem()));
      graphOverlay = new TxtGraphOvrl(canvas, font);
      graphOverlay.setUnderline(underlineButton.isSelected());
      graphOverlay.setStrike(strikeButton.isSelected());
      graphOverlay.setDoubleStrike(doubleStrikeButton.isSelected());
      graphOverlay.setJustify(keepJustifyOption);
      graphOverlay.setLineSpacing(lineSpacing);
      graphOverlay.setOutline(outlineButton.isSelected(), getOutlineRatio());
      graphOverlay.setRotation(rotationPanel.getRotation(false));
      // Registering the overlay in trackedItems is what makes the canvas draw the pending text.
      trackedItems.add(graphOverlay);

      fontNameBox.addItemListener(this);
      fontSizeBox.addItemListener(this);

      // With two tabs the saved index is clamped to 0 or 1.
      tabbedPane.setSelectedIndex(PFileManager.getIntClamped("text_tool_tab_idx", 0, 0, tabbedPane.getTabCount() - 1));

      // The controls are placed in controlPanel, and no popup window is returned.
      return null;
   }

   @Override
   final void clearState(PaintOpInfo op)
   {
      // The pending text is committed and the settings are saved first, because both need the
      // controls and the overlay that are nulled below.
      finishWork(op, true);
      onDispose();
      tabbedPane = null;
      graphOverlay = null;
      fontNameBox = null;
      fontSizeBox = null;
      lineSpacingSpinner = null;
      outlineWidthSpinner = null;
      font = null;
      anchorPoint = null;
      lastPoint = null;
      boldButton = null;
      italicButton = null;
      underlineButton = null;
      strikeButton = null;
      doubleStrikeButton = null;
      outlineButton = null;
      alignLeftButton = null;
      alignCentreButton = null;
      alignRightButton = null;
      rotationPanel = null;
      finishButton = null;

      super.clearState(op);
   }

   @Override
   final boolean onKey(KeyEvent e)
   {
      // Returns true only when the key changed the text. Keys pressed before any text has started
      // are never consumed.
      boolean consumed = false;
      String s = graphOverlay.getText();
      if (s != null)
      {
         char keyChar = e.getKeyChar();

         // Backspace, remove character
         if (keyChar == KeyEvent.VK_BACK_SPACE)
         {
            if (s.length() > 0)
            {
               // Deletes one character and disables Finish once the text becomes empty. Backspace
               // on empty text is not consumed.
               graphOverlay.deleteChars(1);
               canvas.repaint();
               if (graphOverlay.getText().length() == 0) finishButton.setEnabled(false);
               consumed = true;
            }
         }
         // Enter is handled separately, control characters are ignored
         else if (keyChar == KeyEvent.VK_ENTER);
         else if (TxtGraphOvrl.isControlChar(keyChar));
         else
         {
            // Only input characters are left. Add it to the text
            graphOverlay.insert(String.valueOf(keyChar));
            // Any character other than backspace, Enter or a control character is inserted at the
            // caret and enables Finish.
            canvas.repaint();
            finishButton.setEnabled(true);
            consumed = true;
         }
      }
      return consumed;
   }

   @Override
   final boolean onEnterKey(PaintOpInfo op)
   {
      // If neither the finish button nor the rotation input has focus, add a newline
      if ((!finishButton.hasFocus()) && (!rotationPanel.getAngleField().hasFocus()))
      {
         // Returns false, leaving Enter to other handlers, when there is no text or when Finish or
         // the rotation angle field has focus.
         if (graphOverlay.getText() != null)
         {
            graphOverlay.insert("\n");
            canvas.repaint();
            finishButton.setEnabled(true);
            return true;
         }
      }
      return false;
   }

   @Override
   final void onDeleteKey()
   {
      String s = graphOverlay.getText();
      // The caret must be before the end, so a character exists to its right.
      if ((s != null) && (graphOverlay.getCaretIndex() < s.length()))
      {
         // Delete the character to the right of the cursor
         graphOverlay.moveCaret(1);
         // Moving the caret one step right and then deleting one character removes the character
         // it passed over. For example, with "abc" and the caret at 1, the caret moves to 2 and
         // 'b' is removed.
         graphOverlay.deleteChars(1);
         canvas.repaint();
         if (graphOverlay.getText().length() == 0) finishButton.setEnabled(false);
      }
   }

   @Override
   final void onRelease(PaintOpInfo op)
   {
      // Ending the drag makes the next press test again whether it falls on the text.
      if (anchorPoint != null) anchorPoint = null;
   }

   @Override
   final void setPaint(Paint paint)
   {
      // The paint is stored even with no text, so the next text uses it. A repaint happens only
      // when there is visible text.
      graphOverlay.setPaint(paint);
      String s = graphOverlay.getText();
      if ((s != null) && (s.length() > 0)) canvas.repaint();
   }

   @Override
   final void repaintCanvas()
   {
      String s = graphOverlay.getText();
      if (s != null)
      {
         // When text is in progress, clearSelectionUi empties the overlay and resets the drag
         // state before the repaint. Otherwise the base class handles the repaint.
         clearSelectionUi();
         if (s.length() > 0) canvas.repaint();
         else canvas.repaint();
      }
      else super.repaintCanvas();
   }

   /**
    * Left and Right move the caret one character. Up and Down call moveToLineEdge with true and
    * false.
    */
   @Override
   final void onLeftKey() { graphOverlay.moveCaret(-1); }
   @Override
   final void onRightKey() { graphOverlay.moveCaret(1); }
   @Override
   final void onUpKey() { graphOverlay.moveToLineEdge(true); }
   @Override
   final void onDownKey() { graphOverlay.moveToLineEdge(false); }

   @Override
   final Cursor getCursor(PixelCoord coord)
   {
      // The hand cursor marks where a press starts a drag instead of beginning new text. The null
      // check covers calls before createPopup or after clearState.
      if ((graphOverlay != null) && (graphOverlay.contains(coord.x, coord.y))) return HP.handCursor;
      else return HP.defaultCursor;
   }

   /**
    * Converts the percentage to a fraction. For example, 25 becomes 0.25.
    */
   private float getOutlineRatio() { return Float.parseFloat(outlineWidthSpinner.getValue().toString())/100; }

   /** Executed when the font name or font size box is changed. Updates all text to the newly selected font.
    *  This happens EVEN IF THE USER DOESN'T ENTER ANY TEXT YET; this is so that the text they type
    *  in is immediately using the correct font. */
   public final void itemStateChanged(ItemEvent e)
   {
      // A combo box change fires DESELECTED for the old item and SELECTED for the new one, so this
      // filter rebuilds the font once per change.
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
         String fontName = (String) fontNameBox.getSelectedItem();
         // Takes the family and size from the boxes and keeps the current bold and italic bits.
         font = new Font(fontName, font.getStyle(), Integer.parseInt((String) fontSizeBox.getSelectedItem()));
         graphOverlay.setFont(font);
         fontNameBox.setToolTipText(fontName);

         // If we are typing over the canvas update the screen
         String text = graphOverlay.getText();
         if (text != null)
         {
            if (text.length() > 0) canvas.repaint();
            else canvas.repaint();
         }
         // Focus goes back to the canvas so typing continues after a box is used.
         canvas.requestFocusInWindow();
      }
   }

   /** Executed when a style, alignment or rotation control fires. */
   public final void actionPerformed(ActionEvent e)
   {
      // updateTextPreview decides whether focus is requested. canvasDirty suppresses the repaint
      // for underline, strike and alignment changes while the text is empty.
      boolean updateTextPreview = false;
      boolean canvasDirty = false;

      Object source = e.getSource();
      // Detect which control invoked this method
      if (source == underlineButton)
      {
         graphOverlay.setUnderline(underlineButton.isSelected());
         updateTextPreview = true;
         canvasDirty = true;
      }
      else if (source == strikeButton)
      {
         // Selecting single strike clears double strike, so at most one is on. Both states are
         // then sent to the overlay.
         if (strikeButton.isSelected()) doubleStrikeButton.setSelected(false);
         graphOverlay.setStrike(strikeButton.isSelected());
         graphOverlay.setDoubleStrike(doubleStrikeButton.isSelected());
         updateTextPreview = true;
         canvasDirty = true;
      }
      else if (source == doubleStrikeButton)
      {
         if (doubleStrikeButton.isSelected()) strikeButton.setSelected(false);
         graphOverlay.setStrike(strikeButton.isSelected());
         graphOverlay.setDoubleStrike(doubleStrikeButton.isSelected());
         updateTextPreview = true;
         canvasDirty = true;
      }
      else if (source == outlineButton)
      {
         graphOverlay.setOutline(outlineButton.isSelected(), getOutlineRatio());
         updateTextPreview = true;
      }
      else if (source == rotationPanel) graphOverlay.setRotation(rotationPanel.getRotation(true));
      else if ((source == alignLeftButton) || (source == alignCentreButton) || (source == alignRightButton))
      {
         // The action command "0", "1" or "2" becomes the justify value.
         graphOverlay.setJustify(Byte.parseByte(((JToggleButton) source).getActionCommand()));
         updateTextPreview = true;
         canvasDirty = true;
      }
      else
      {
         // Bold or italic
         int fontStyle = Font.PLAIN;
         // Any other source means bold or italic. Bold gives 1, and adding italic ORs in 2 to make
         // 3.
         if (boldButton.isSelected()) fontStyle = Font.BOLD;
         if (italicButton.isSelected()) fontStyle |= Font.ITALIC;
         font = new Font(font.getFamily(), fontStyle, font.getSize());
         graphOverlay.setFont(font);
         updateTextPreview = true;
      }
      // If we are typing over the canvas update the screen
      String text = graphOverlay.getText();
      if (text != null)
      {
         if (updateTextPreview) canvas.requestFocus();
         // For example, underline on empty text skips the repaint, while bold on empty text still
         // repaints.
         if ((!canvasDirty) || (text.length() > 0))
         {
            if (text.length() > 0) canvas.repaint();
            else canvas.repaint();
         }
      }
      canvas.requestFocusInWindow();
   }

   @Override
   final void pasteText(String text, Paint paint, Point coord)
   {
      if ((text != null) && (text.length() > 0))
      {
         String s = graphOverlay.getText();
         // With text in progress the pasted text is inserted at the caret. Otherwise a new text is
         // begun with the given paint.
         if (s != null) graphOverlay.insert(text);
         else
         {
            graphOverlay.begin(coord.x, coord.y, paint);
            graphOverlay.insert(text);

            Rectangle dim = graphOverlay.getBounds();
            // The text is shifted so the top-left of its bounds lands on coord. For example,
            // bounds at (95,80) with coord (100,100) give a shift of (5,20).
            graphOverlay.translate(coord.x - dim.x, coord.y - dim.y);
         }
         finishButton.setEnabled(true);
         canvas.repaint();
      }
   }
   /**
    * Returns null with no overlay or no text in progress. Otherwise it returns the overlay's image
    * and leaves the text in place.
    */
   @Override
   final BufferedImage getCopyImage() { return graphOverlay == null ||
        graphOverlay.getText() == null ? null : graphOverlay.toImage(); }
   /**
    * Like the copy image, but the overlay is cleared after the image is taken and Finish is
    * disabled, so the text leaves the canvas.
    */
   @Override
   final BufferedImage getCutImage()
   {
      if (graphOverlay == null) return null;
      String s = graphOverlay.getText();
      if (s != null)
      {
         BufferedImage img = graphOverlay.toImage();
         graphOverlay.clear();
         finishButton.setEnabled(false);
         if (s.length() > 0) canvas.repaint();
         else canvas.repaint();
         return img;
      }
      return null;
   }


   //
   // Private class
   //

   /** A cell renderer that shows the font being displayed by each item. */
   private class _FontComboRenderer extends JLabel implements ListCellRenderer
   {
      // Glyph codes drawn as a sample for fonts without lowercase letters
      private final int[][] glyphCodes = new int[][]{
            {4},
            {5},
            {6},
            {7},
            {8},
            {9},
            {11},
            {12},
      };

      /**
       * Opaque so the selection and background colours fill the cell. The 250 by 22 size matches
       * the image drawn for each row.
       */
      private _FontComboRenderer()
      {
         setOpaque(true);
         setHorizontalAlignment(SwingConstants.LEFT);
         setVerticalAlignment(SwingConstants.CENTER);
         setPreferredSize(new Dimension(250, 22));
      }

      /**
       * This method finds the image and text corresponding to the selected value and returns the label, set up
       * to display the text and image. It also displays the font in the actual font style.
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         // The list holds family name strings, so each value is cast to String.
         String fontName = (String) value;

         // Setup colors
         Color backColor, foreColor;
         if (isSelected)
         {
            backColor = list.getSelectionBackground();
            foreColor = list.getSelectionForeground();
         }
         else
         {
            backColor = list.getBackground();
            foreColor = list.getForeground();
         }
         // Shift the foreground colour slightly
         foreColor = Cols.adjustBrightness(foreColor, -30 , 0);

         // Background color
         setBackground(backColor);
         // These colours fill the label itself. The sample is drawn into a transparent image, so
         // the background shows through it.
         setForeground(foreColor);

         // Every sample is drawn at 15 points whatever size the tool uses.
         int fontSize = 15;
         Font font = new Font(fontName, Font.PLAIN, fontSize);

         // Draw the text into an image
         int[] dim = new int[]{250, 22};
         // The ARGB image is cleared to transparent first, so only the drawn text covers the label
         // background.
         BufferedImage img = ImUtils.createArgbImage(dim[0], dim[1]);
         Graphics2D gg = img.createGraphics();

         // Erase the entire image first
         gg.setColor(ImUtils.TRANSPARENT);
         gg.fillRect(0, 0, dim[0], dim[1]);

         // Write the font name in the same font as it displays
         gg.setColor(foreColor);
         gg.setFont(font);
         FontMetrics fm = gg.getFontMetrics(font);
         // 11 is half the 22-pixel row height, so the baseline sits half an ascent below the
         // middle. For example, an ascent of 14 gives y = 18.
         int y = 11 + fm.getAscent() / 2;
         int startX = 5;

         // If the font has both lowercase letters (a-z) then draw the
         // typeface as it is spelled
         if ((font.canDisplay('a')) && (font.canDisplay('z'))) gg.drawString(fontName, startX, y);
         else
         {
            // If one or more lowercase letter(s) is missing it may be a symbol font.

            // Show the font name in the current font
            gg.setFont(getFont());
            // For fonts that cannot show 'a' and 'z', the name is drawn in the label's own font so
            // it stays readable.
            gg.drawString(fontName + "  ", startX, y);

            // Now show the symbols in the desired font (i.e. right after the font name has
            // been drawn, draw a few symbols from the font being inspected).

            // Get the offset for the symbols
            fm = gg.getFontMetrics(getFont());
            // The samples start after the name and two spaces, measured in the label font that
            // drew them.
            startX += fm.stringWidth(fontName + "  ");

            // Set the font to the desired font
            gg.setFont(font);

            // The font render context is needed to measure each glyph vector in pixels
            FontRenderContext frc = gg.getFontRenderContext();

            // Paint a few symbols
            for (int i=0; i < glyphCodes.length; i++)
            {
               // createGlyphVector with an int array takes glyph codes of the font, so each entry
               // draws one glyph taken directly from the font.
               GlyphVector glyphVec = font.createGlyphVector(frc, glyphCodes[i]);

               gg.drawGlyphVector(glyphVec, startX, y);

               // Advance to the right by the symbol width plus 20%
               int symW = glyphVec.getPixelBounds(frc, 0f, 0f).width;
               // Each step is the glyph's pixel width plus 20 percent, rounded up. For example, a
               // width of 10 advances 12.
               startX += (int) Math.ceil(symW * 1.2f);
            }
         }
         // The graphics context is released once drawing is done.
         gg.dispose();

         // The renderer sets no text on the label, so the image is the whole cell content.
         setIcon(new ImageIcon(img));

         return this;
      }
   }

}
