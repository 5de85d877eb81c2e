/*
 * Swing panel for choosing the image behind a TexturePaint, with a preview, open, save and paste
 * controls, rotate and flip buttons, and a second tab that holds a transparency panel supplied
 * from outside. Every change goes through setTexture, which rebuilds texturePaint, clears the
 * alpha cache, refreshes the label and preview, and can notify the listeners added with
 * addChangeListener. getPaint combines the texture with the alpha read from the colour chooser.
 * saveSettings stores the tab and paint under key-derived names that the constructor reads back.
 * For textures never saved to disk, it falls back to a temp file kept in a static map.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts both as a ChangeListener, so it can re-broadcast events, and as the ActionListener for all
 * nine buttons.
 */
final class TPntColChser extends JPanel implements ChangeListener, ActionListener {

	// The texture paint
	private TexturePaint texturePaint;

	// Cached paint at the chooser's alpha
	private TexturePaint cachedPaint;

	// Alpha the cached paint was made with
	private int cachedAlpha = -1;

	// The filename of the texture paint
	private String fileName;

	/**
	 * Preview area that tiles the current texture over a transparency pattern and accepts dropped
	 * images.
	 */
	private TPntPnl previewPanel;

	private JLabel sizeLabel;

	private JButton openButton;
	private JButton saveButton;
	private JButton saveAsButton;
	private JButton pasteButton;
	private JButton useSelectionButton;

	private JButton rotateLeftButton;
	private JButton rotateRightButton;
	private JButton flipHorizontalButton;
	private JButton flipVerticalButton;

	// Supplies the alpha for the paint
	private ColChser colourChooser;

	private JPanel transparencyPanel;
	
	private JTabbedPane tabbedPane;

	private HP host;

	/**
	 * Listeners notified by stateChanged, in the order they were added.
	 */
	private List changeListeners = new ArrayList(1);

	/**
	 * Temp files for unsaved textures, keyed by the chooser key. Because the map is static, every
	 * chooser instance shares it, and no code here ever removes an entry.
	 */
	private static Map tempFiles = new TreeMap();

	/**
	 *
	 * @param colourChooser The colour chooser
	 * @param key Unique key for loading/saving tab data
	 */
	TPntColChser(ColChser colourChooser, String key, final HP host) {

		// Builds the controls first, then restores the texture, then lays out the tabs. sizeLabel,
		// previewPanel and the save buttons must exist before the restore step, because setTexture
		// updates all of them.
		this.host = host;

		this.colourChooser = colourChooser;

		openButton = new JButton("Open", UIUtils.loadImageIcon("file_open.gif"));
		openButton.setToolTipText("Replace the texture paint with one you have saved");

		saveButton = new JButton("Save", UIUtils.loadImageIcon("save.gif"));
		saveButton.setToolTipText("Save the current texture paint");
		saveButton.setEnabled(false);

		saveAsButton = new JButton("Save As", UIUtils.loadImageIcon("save.gif"));
		saveAsButton.setEnabled(false);

		pasteButton = new JButton("Paste", UIUtils.loadImageIcon("paste.gif"));
		pasteButton.setToolTipText("Paste in image to create a new texture");

		useSelectionButton = new JButton("Use Selection", UIUtils.loadImageIcon("selected_area.gif"));
		useSelectionButton.setToolTipText("Make your Selected Area the texture");
		// Enabled only if a selection exists at construction; setUseSelectionEnabled keeps it
		// current afterwards.
		useSelectionButton.setEnabled(host.canvas.selectionArea.isSelected());

		BufferedImage icon = UIUtils.readImage("rotate.gif");

		// The left-rotate icon is the rotate image flipped the same way as the Flip vertically
		// button. The right-rotate icon flips that result the other way, so one image file serves
		// both buttons.
		BufferedImage invertedIcon = ImUtils.flip(icon, false, true);

		rotateLeftButton = new JButton(new ImageIcon(invertedIcon));
		rotateLeftButton.setToolTipText("Rotate left");

		invertedIcon = ImUtils.flip(invertedIcon, true, false);

		rotateRightButton = new JButton(new ImageIcon(invertedIcon));
		rotateRightButton.setToolTipText("Rotate right");

		flipHorizontalButton = new JButton(UIUtils.loadImageIcon("flip_horiz.gif"));
		flipHorizontalButton.setToolTipText("Flip horizontally");

		flipVerticalButton = new JButton(UIUtils.loadImageIcon("flip_vert.gif"));
		flipVerticalButton.setToolTipText("Flip vertically");

		sizeLabel = new JLabel();


		previewPanel = new TPntPnl();

		String fullKey = "col_chooser_text_col_" + key;

		if (PFileManager.hasKey(fullKey)) {

			PrecalcedPnt pntTemplate = PFileManager.getPaint(fullKey, null, false, 255, host);

			texturePaint = pntTemplate.getTexturePaint();

			fileName = pntTemplate.textureTag;

		}

		// A missing file name means the texture was either absent or never saved to disk, so a
		// temp file written by saveSettings for this key may hold it.
		if (fileName == null) {

			File tempFile;

			if ((tempFile = (File) tempFiles.get(key)) != null) {

				BufferedImage b = null;

				try {

					b = HP.readFastImage(tempFile);

				} catch (Exception e1) {

					if (HP.debugLog) {
						ErrorLogger.logError("Error loading temp texture", e1);
					}

				}

				if (b != null) {

					// changed is true so Save stays enabled and saveSettings keeps writing the
					// temp file. No change event is fired during construction.
					setTexture(b, null, true, false);

				}

			}

		} else {

			// A restored file name gives Save As something to work from; Save stays disabled until
			// an edit.
			saveAsButton.setEnabled(true);

		}

		// Fallback when nothing was restored, so texturePaint is never null once construction
		// ends; updateLabel and the preview both read it.
		if (texturePaint == null) {

			texturePaint = PFactory.getDefaultTexture(255);

		}

		JPanel leftPnl = new JPanel(new BorderLayout());
		{

			// Centre panel
			JPanel cPnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			cPnl.add(sizeLabel);
			leftPnl.add(cPnl, BorderLayout.NORTH);
			leftPnl.add(previewPanel, BorderLayout.CENTER);

		}

		// Save and load buttons panel
		JPanel loadSavePnl = new JPanel(new GridLayout(4, 1, 1, 1));
		loadSavePnl.add(openButton);
		loadSavePnl.add(saveButton);
		loadSavePnl.add(saveAsButton);
		loadSavePnl.add(pasteButton);

		// Right side panel *****

		JPanel rotPnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		rotPnl.add(rotateLeftButton);
		rotPnl.add(rotateRightButton);

		JPanel flipPnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		flipPnl.add(flipHorizontalButton);
		flipPnl.add(flipVerticalButton);

		JPanel addRotFlipPnl = new JPanel(new GridLayout(3, 1, 1, 5));
		addRotFlipPnl.add(useSelectionButton);
		addRotFlipPnl.add(rotPnl);
		addRotFlipPnl.add(flipPnl);

		// Right panel 4
		JPanel textControlsRightMiddlePnl = new JPanel(new BorderLayout());
		textControlsRightMiddlePnl.add(loadSavePnl, BorderLayout.NORTH);
		textControlsRightMiddlePnl.add(UIUtils.createSizedPanel(1, 8), BorderLayout.CENTER);
		textControlsRightMiddlePnl.add(addRotFlipPnl, BorderLayout.SOUTH);

		// Right panel 3
		JPanel textControlsRightPnl_3 = new JPanel();
		textControlsRightPnl_3.add(textControlsRightMiddlePnl);

		// Right panel 2
		JPanel textControlsRightPnl_2 = new JPanel(new BorderLayout());
		textControlsRightPnl_2.add(UIUtils.createSizedPanel(1, 20), BorderLayout.NORTH);
		textControlsRightPnl_2.add(textControlsRightPnl_3, BorderLayout.CENTER);

		// Middle panel
		JPanel mPnl = new JPanel(new BorderLayout());
		mPnl.add(UIUtils.createSizedPanel(1, 5), BorderLayout.NORTH);
		mPnl.add(leftPnl, BorderLayout.CENTER);
		mPnl.add(textControlsRightPnl_2, BorderLayout.EAST);

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);

		tabbedPane.addTab("Texture", mPnl);

		transparencyPanel = new JPanel(new BorderLayout());

		tabbedPane.addTab("Transparency", transparencyPanel);

		tabbedPane.setMnemonicAt(0, KeyEvent.VK_P);
		tabbedPane.setMnemonicAt(1, KeyEvent.VK_T);

		// Action listeners
		openButton.addActionListener(this);
		useSelectionButton.addActionListener(this);
		saveButton.addActionListener(this);
		saveAsButton.addActionListener(this);
		pasteButton.addActionListener(this);
		rotateLeftButton.addActionListener(this);
		rotateRightButton.addActionListener(this);
		flipHorizontalButton.addActionListener(this);
		flipVerticalButton.addActionListener(this);

		this.host.bindActions(openButton, null);
		this.host.bindActions(useSelectionButton, null);
		this.host.bindActions(saveButton, null);
		this.host.bindActions(saveAsButton, null);
		this.host.bindActions(pasteButton, null);
		this.host.bindActions(rotateLeftButton, null);
		this.host.bindActions(rotateRightButton, null);
		this.host.bindActions(flipHorizontalButton, null);
		this.host.bindActions(flipVerticalButton, null);

		// Restores the last selected tab, clamped into the range of valid tab indices.
		tabbedPane.setSelectedIndex(PFileManager.getIntClamped("col_chooser_text_tab_" + key, 0, 0, tabbedPane.getTabCount() - 1));

		setLayout(new BorderLayout());

		add(tabbedPane, BorderLayout.CENTER);

		updateLabel();

	}

	/**
	 * Central setter: changed enables Save, Save As always becomes available, and the file name is
	 * replaced even when the new one is null. Clearing cachedPaint forces getPaint to rebuild at
	 * the current alpha. fireStateChangedEvent is false only for the call from the constructor.
	 */
	private void setTexture(BufferedImage i, String fileNameNext, boolean changed, boolean fireStateChangedEvent) {

		saveButton.setEnabled(changed);
		saveAsButton.setEnabled(true);
		this.fileName = fileNameNext;

		texturePaint = new TexturePaint(i, new Rectangle2D.Float(0, 0, i.getWidth(), i.getHeight()));

		cachedPaint = null;

		updateLabel();

		previewPanel.repaint();

		if (fireStateChangedEvent) {

			stateChanged(new ChangeEvent(this));

		}

	}

	/**
	 * Only the first image in the array is used, and its slot is set to null in the caller's
	 * array. Clipboard images first pass through ImSel.importFromClipboard. The Texture tab is
	 * selected so the new texture is visible.
	 */
	private void setTextureFromImages(Image[] i, boolean fromClipboard, String fileNameNext, boolean changed) {

		BufferedImage b = ImUtils.convertImageType(i[0], BufferedImage.TYPE_INT_ARGB);

		i[0] = null;

		if (fromClipboard) {

			b = ImSel.importFromClipboard(b, host);

		}

		if (tabbedPane.getSelectedIndex() != 0) {

			tabbedPane.setSelectedIndex(0);

		}

		setTexture(b, fileNameNext, changed, true);

	}

	/**
	 * The label reads e.g. "Texture 'wood.png'  (64 x 64)" when a file is known, or "Texture (64 x
	 * 64)" otherwise. Only the file's name is shown, not its path.
	 */
	private void updateLabel() {

		String fileName = "";

		if (this.fileName != null) {

			fileName = " '" + new File(this.fileName).getName() + "' ";

		}

		sizeLabel.setText("Texture" + fileName + " (" + texturePaint.getImage().getWidth() + " x " + texturePaint.getImage().getHeight() + ")");

	}

	/**
	 * The cache is rebuilt only when none exists or the chooser's alpha differs from cachedAlpha.
	 * At 255 the raw texturePaint is returned. Otherwise the image is re-rendered at alpha/255
	 * opacity, e.g. alpha 128 gives about 0.502.
	 */
	final Paint getPaint() {

		int alpha = colourChooser.getAlpha();

		if (cachedPaint == null || cachedAlpha != alpha) {

			if (alpha == 255) {

				cachedPaint = texturePaint;

			} else {

				BufferedImage image = texturePaint.getImage();

				int width = image.getWidth();
				int height = image.getHeight();

				cachedPaint = new TexturePaint(ImUtils.renderLayer(width, height, image, 0, 0, null, true, alpha / 255f, null, null), new Rectangle2D.Float(0, 0, width, height));

			}

			cachedAlpha = alpha;

		}

		return cachedPaint;

	}

	final String getFileName() {

		return fileName;

	}

	/**
	 * Returns the texture without the chooser's alpha, unlike getPaint.
	 */
	final Paint getTexture() {

		return texturePaint;

	}

	/**
	 * Puts the given panel in the centre of the Transparency tab; removeTransparencyPanel takes it
	 * out again.
	 */
	final void addTransparencyPanel(JPanel transparencyPanel) {

		this.transparencyPanel.add(transparencyPanel, BorderLayout.CENTER);

	}

	final void removeTransparencyPanel(JPanel transparencyPanel) {

		this.transparencyPanel.remove(transparencyPanel);

	}

	public final void addChangeListener(ChangeListener listener) {

		changeListeners.add(listener);

	}

	/**
	 * Forwards the event unchanged to each registered listener. setTexture and the save path call
	 * this directly with a new event whose source is this chooser.
	 */
	public final void stateChanged(ChangeEvent e) {

		for (int i = 0; i < changeListeners.size(); i++) {

			((ChangeListener) changeListeners.get(i)).stateChanged(e);

		}

	}

	/**
	 * Rotate and flip keep the file name but mark the texture changed, so Save then writes over
	 * that file. Use Selection copies the selection image and clears the file name. Paste is
	 * handed to the host's paste action.
	 */
	public final void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		if (source == useSelectionButton) {

			setTexture(ImUtils.copyImage(host.canvas.selectionArea.getImage()), null, true, true);

		} else if (source == rotateLeftButton) {

			setTexture(ImUtils.rotate(texturePaint.getImage(), 270), fileName, true, true);

		} else if (source == rotateRightButton) {

			setTexture(ImUtils.rotate(texturePaint.getImage(), 90), fileName, true, true);

		} else if (source == flipHorizontalButton) {

			setTexture(ImUtils.flip(texturePaint.getImage(), true, false), fileName, true, true);

		} else if (source == flipVerticalButton) {

			setTexture(ImUtils.flip(texturePaint.getImage(), false, true), fileName, true, true);

		} else if (source == pasteButton) {

			host.pasteAction(true);

		} else if (source == saveButton || source == saveAsButton) {

			// Save behaves like Save As when the texture has no file yet. Save As always starts
			// the dialog with no file.
			boolean saveAs = source == saveAsButton || fileName == null;

			File file = null;

			if (saveAs) {

				file = host.saveImageTo("Save Texture Paint", texturePaint.getImage(), file, true, false);

			} else {

				file = host.saveImageTo("Save Texture Paint", texturePaint.getImage(), fileName == null ? null : new File(fileName), true, false);

			}

			// Only a returned file updates the name and disables Save; a null result leaves
			// everything as it was.
			if (file != null) {

				fileName = file.getAbsolutePath();

				saveButton.setEnabled(false);

				updateLabel();

				// The listeners take up the new file name, which keeps the paint between runs.
				stateChanged(new ChangeEvent(this));

			}

		} else if (source == openButton) {

			// One-element array that the dialog fills with the chosen file; that file's path
			// becomes the texture's file name.
			File[] f = new File[1];

			Image i = host.openImageDialog(f, "Open");

			if (i != null) {

				if (!(i instanceof BufferedImage)) {

					i = ImUtils.convertImageType(i, BufferedImage.TYPE_INT_ARGB);

				}

				// changed is false because the texture matches the file just opened.
				setTextureFromImages(new Image[]{i}, false, f[0].getAbsolutePath(), false);

			}

		}

	}

	final void setUseSelectionEnabled(boolean enabled) {

		useSelectionButton.setEnabled(enabled);

	}

	/**
	 * The result has no file name and counts as changed. fromClipboard routes the image through
	 * the clipboard import step.
	 */
	final void setImages(Image[] images, boolean fromClipboard) {

		setTextureFromImages(images, fromClipboard, null, true);

	}

	/**
	 * Marks the texture changed and notifies listeners.
	 */
	final void setTextureFromImage(BufferedImage image, String fileName) {

		setTexture(image, fileName, true, true);

	}

	//Saves settings.
	final void saveSettings(String name) {

		// Component 0 is the tabbed pane, the only child added in the constructor.
		JTabbedPane tabPane = (JTabbedPane) getComponent(0);

		PFileManager.putInt("col_chooser_text_tab_" + name, tabPane.getSelectedIndex());

		// The stored paint is the alpha-adjusted one from getPaint, tagged with the file name,
		// which is null when unsaved.
		PrecalcedPnt pntTemplate;

		(pntTemplate = new PrecalcedPnt()).setPaint(getPaint());

		pntTemplate.setTextureTag(fileName);

		PFileManager.putPaint("col_chooser_text_col_" + name, pntTemplate);

		// An unsaved texture is kept in a temp file between sessions
		File tempFile;

		// Only an edited texture with no file needs a temp copy. An existing entry for this name
		// is overwritten in place; otherwise a new temp file is created and recorded.
		if ((fileName == null) && saveButton.isEnabled()) {

			try {

				if ((tempFile = (File) tempFiles.get(name)) != null) {

					HFastEncDec.encode(texturePaint.getImage(), tempFile);

				} else {

					tempFile = host.tempImageFile(texturePaint.getImage());

					tempFiles.put(name, tempFile);

				}

			} catch (Exception e1) {

				// Failures are logged only in debug mode. The paint settings above are already
				// stored either way.
				if (HP.debugLog) {

					ErrorLogger.logError("Error saving temp texture", e1);

				}

			}

		}

	}

	/**
	 * Inner class that reads the enclosing texturePaint on each repaint and passes dropped images
	 * to host.
	 */
	private final class TPntPnl extends JPanel {

		TPntPnl() {

			// Create drop target so user can drop in image
			new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, host);

		}

		/**
		 * Draws a one-pixel black border, fills the inside with the transparency pattern, then
		 * paints the texture over it. Translucent parts of the texture therefore show the pattern
		 * through.
		 */
		@Override
		protected final void paintComponent(Graphics g) {

			int width = getWidth();
			int height = getHeight();

			Graphics2D g2 = (Graphics2D) g;

			TexturePaint alphaBackground = PFactory.createTransparencyPattern();

			g2.setColor(Color.black);
			g2.drawRect(0, 0, width - 1, height - 1);
			g2.setPaint(alphaBackground);
			g2.fillRect(1, 1, width - 2, height - 2);

			g2.setPaint(texturePaint);
			g2.fillRect(1, 1, width - 2, height - 2);

		}

	}

}
