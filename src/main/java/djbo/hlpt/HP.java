package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window: the tool palette and colour button on the left, the menus, toolbar and the
 * current tool's options on top, the canvas in the middle, and the zoom, Selected Area controls
 * and pixel magnifier on the right. main starts the program.
 */
final class HP extends JFrame implements DropTargetListener {

	static boolean debugLog;
	static final Cursor defaultCursor = Cursor.getDefaultCursor();
	static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	static final Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	static Color accentColour = new Color(50, 110, 200);
	/** The Save formats in the order the file chooser and the Quick Guide list them. */
	static final List<String> saveExtensions = Arrays.asList("png", "jpg", "gif", "bmp", "wbmp", "tif", "ppm", "pgm");
	static final Map<String, String> formatDescriptions = new HashMap<String, String>();
	static {
		String[] d = {"PNG image", "JPEG image", "GIF image (256 colours at most)", "Windows bitmap",
				"Wireless bitmap (black and white)", "TIFF image", "Portable pixmap", "Portable graymap (grey images)"};
		for (int i = 0; i < d.length; i++) formatDescriptions.put(saveExtensions.get(i), d[i]);
	}
	/** The -tempdir folder given at start: it then holds the settings and the swap files. */
	static File tempDir;

	ImCanv canvas;
	Tl currentTool;
	Color paperColour;
	final JPanel toolPalette = new JPanel(new GridLayout(0, 2, 2, 2));
	final Map<JToggleButton, Tl> toolButtons = new HashMap<JToggleButton, Tl>();
	JCheckBoxMenuItem colourMenuItem;
	/** The Colours and Paints window; null while it is closed. */
	PrScColChser colourChooser;
	AbstractButton newButton, openButton, saveButton, printButton, undoButton, redoButton, cutButton, copyButton, pasteButton;
	AbstractButton gridButton, selectionAreaButton, invertSelectionButton, useSelectionButton;
	JMenuItem importSelectionMenuItem = new JMenuItem("Import selection..."), exportSelectionMenuItem = new JMenuItem("Export selection...");
	HIconSingleClickBtn zoomNormalButton, zoomFitButton, zoomInButton, zoomOutButton;
	ColChannelBar floatTransBar;
	final PxPosPl pixelPanel = new PxPosPl(9, 9, 9);

	private final ButtonGroup toolGroup = new ButtonGroup();
	private final JButton colourButton = new JButton();
	private final JCheckBox useSelectionTick = new JCheckBox();
	private final JPanel optionsHolder = new JPanel(new BorderLayout());
	private final ProgramBusyController busyController = new ProgramBusyController(this);
	private PrtHelper printHelper;
	/** The file the image was opened from or last saved to, or null. */
	private File imageFile;
	private float jpegQuality = jpegQualityLevels()[0];
	private final Map<KeyStroke, Action> shortcuts = new LinkedHashMap<KeyStroke, Action>();
	private boolean lineAnimations = PFileManager.getBoolean("line_animations", true);

	HP() {
		super("Paint");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setFont(new Font("SansSerif", Font.PLAIN, 12));
		paperColour = PFileManager.getColor("paper_colour", Color.white);
		buildControls();
		canvas = new ImCanv(this, blankImage(PFileManager.getInt("new_width", 640), PFileManager.getInt("new_height", 480)));
		canvas.antialias = PFileManager.getBoolean("antialias", true);
		canvas.undoDisabled = PFileManager.getBoolean("undo_disabled", false);
		printHelper = new PrtHelper(canvas);
		canvas.animationPaused = !lineAnimations;
		addTool(new ScsTl(this, canvas));
		addTool(new TrnsTl(this, canvas));
		addTool(new PlTl(this, canvas));
		addTool(new PntBrshTl(this, canvas));
		addTool(new SpCnTl(this, canvas));
		addTool(new PntCnTl(this, canvas));
		addTool(new PipTl(this, canvas));
		addTool(new TxtTl(this, canvas));
		addTool(new LnShpTl(this, canvas));
		addTool(new ColEffTl(this, canvas));
		bindShortcuts();
		new DropTarget(canvas, DnDConstants.ACTION_COPY_OR_MOVE, this);
		layOut();
		updateUndoButtons();
		paintChanged();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		setSize(1024, 740);
		setLocationByPlatform(true);
	}

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-debug".equals(args[i])) debugLog = true;
			else if ("-tempdir".equals(args[i]) && i + 1 < args.length) tempDir = new File(args[++i]);
		}
		PFileManager.loadProperties();
		applySkin(PFileManager.getStringOrDefault("skin", UIManager.getLookAndFeel().getClass().getName()));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new HP().setVisible(true);
			}
		});
	}

	// ---- building ----

	private void buildControls() {
		newButton = UIUtils.createButton("new.gif", "New", 6, 6);
		openButton = UIUtils.createButton("file_open.gif", "Open", 6, 6);
		saveButton = UIUtils.createButton("save.gif", "Save", 6, 6);
		printButton = UIUtils.createButton("print.gif", "Print", 6, 6);
		undoButton = UIUtils.createIconButton("undo.gif", "Undo", 6, 6);
		redoButton = UIUtils.createIconButton("redo.gif", "Redo", 6, 6);
		cutButton = UIUtils.createButton("cut.gif", "Cut", 6, 6);
		copyButton = UIUtils.createButton("copy.gif", "Copy", 6, 6);
		pasteButton = UIUtils.createButton("paste.gif", "Paste", 6, 6);
		// Held down, undo and redo repeat: a fast rewind or forward through the history.
		((HIconSingleClickBtn) undoButton).enableRepeat();
		((HIconSingleClickBtn) redoButton).enableRepeat();
		undoButton.addActionListener(e -> canvas.undo());
		redoButton.addActionListener(e -> canvas.redo());

		zoomNormalButton = zoomButton("zoom_normal.gif", "Zoom 1:1", 0f);
		zoomFitButton = zoomButton("zoom_to_fit.gif", "Zoom to fit", -1f);
		zoomInButton = zoomButton("zoom_in.gif", "Zoom in", 2f);
		zoomOutButton = zoomButton("zoom_out.gif", "Zoom out", 0.5f);
		gridButton = UIUtils.createToggleButton("grid.gif", 6, 6, "Grid");
		gridButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.showGrid = gridButton.isSelected();
				canvas.repaint();
			}
		});

		selectionAreaButton = UIUtils.createToggleButton("area_selection.gif", "selected_area.gif", 6, 6, "Deselect the Selected Area");
		selectionAreaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deselect();
			}
		});
		invertSelectionButton = UIUtils.createButton("invert_selection.gif", "Invert the Selected Area", 6, 6);
		invertSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.selectionArea.invertSelection();
			}
		});
		useSelectionButton = new JButton("Use selection as main image");
		useSelectionTick.setToolTipText("Let the image behind show through the transparent pixels of the Selected Area");
		useSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SelAra s = canvas.selectionArea;
				finishToolWork();
				BufferedImage img = s.getCompositedImage(canvas.getImage(), useSelectionTick.isSelected());
				s.reset();
				canvas.pasteImage(img, false);
			}
		});
		floatTransBar = ColChannelBFactory.createAlphaBar(110, 15, true, true, 0, 100, 0, (byte) 0, 1, new JLabel("Transparency"));
		floatTransBar.setToolTip("How much the Selected Area lets the image below show through");
		floatTransBar.setChangeListener(e -> {
			if (canvas.selectionArea.isSelected()) {
				canvas.selectionArea.setOpacity(selectionAlpha());
				canvas.repaint();
			}
		}, false);
		floatTransBar.registerComponents(this);
		setSelectionEnabled(false);

		colourMenuItem = new JCheckBoxMenuItem("Select colour and transparency");
		Icon swatch = new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.black);
				g.drawRect(x, y, 23, 15);
				((java.awt.Graphics2D) g).setPaint(canvas.getSelectedPaint());
				g.fillRect(x + 1, y + 1, 22, 14);
			}

			public int getIconWidth() {
				return 24;
			}

			public int getIconHeight() {
				return 16;
			}
		};
		colourMenuItem.setIcon(swatch);
		colourButton.setIcon(swatch);
		colourButton.setToolTipText("Colours and Paints");
		colourMenuItem.addActionListener(e -> {
			if (colourMenuItem.isSelected()) {
				colourChooser = new PrScColChser(this);
			} else if (colourChooser != null) {
				colourChooser.dispose();
				colourChooser = null;
			}
		});
		colourButton.addActionListener(e -> colourMenuItem.doClick());
	}

	private HIconSingleClickBtn zoomButton(String icon, String tip, final float factor) {
		HIconSingleClickBtn b = UIUtils.createIconButton(icon, tip, 6, 6);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.setZoom(factor == 0 ? 1f : factor < 0 ? canvas.fitZoom() : canvas.getZoom() * factor);
			}
		});
		return b;
	}

	private void addTool(final Tl tool) {
		JToggleButton b = new JToggleButton(tool.getIcon());
		b.setToolTipText(tool.getTitle());
		UIUtils.setButtonSize(b, 8, 8);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTool(tool);
			}
		});
		toolGroup.add(b);
		toolPalette.add(b);
		toolButtons.put(b, tool);
	}

	private void layOut() {
		String[] keys = {"ctrl N", "ctrl O", "ctrl S", "ctrl P", "ctrl X", "ctrl C", "ctrl V"};
		AbstractButton[] buttons = {newButton, openButton, saveButton, printButton, cutButton, copyButton, pasteButton};
		for (int i = 0; i < keys.length; i++) buttons[i].addActionListener(shortcuts.get(KeyStroke.getKeyStroke(keys[i])));
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		for (AbstractButton b : new AbstractButton[] {newButton, openButton, saveButton, printButton, null, undoButton, redoButton, null, cutButton, copyButton, pasteButton}) {
			if (b == null) bar.addSeparator();
			else bar.add(b);
		}
		JPanel top = new JPanel(new BorderLayout());
		top.add(bar, BorderLayout.NORTH);
		top.add(optionsHolder, BorderLayout.CENTER);

		JPanel left = new JPanel(new BorderLayout(0, 8));
		left.add(toolPalette, BorderLayout.NORTH);
		left.add(colourButton, BorderLayout.CENTER);
		JPanel leftHolder = new JPanel(new BorderLayout());
		leftHolder.add(left, BorderLayout.NORTH);

		JPanel zoom = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		for (AbstractButton b : new AbstractButton[] {zoomNormalButton, zoomFitButton, gridButton, zoomInButton, zoomOutButton}) {
			zoom.add(b);
		}
		JPanel sel = new JPanel();
		sel.setLayout(new BoxLayout(sel, BoxLayout.Y_AXIS));
		sel.setBorder(BorderFactory.createTitledBorder("Selected Area"));
		JPanel use = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		use.add(useSelectionTick);
		use.add(useSelectionButton);
		JPanel selButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		selButtons.add(selectionAreaButton);
		selButtons.add(invertSelectionButton);
		sel.add(use);
		sel.add(selButtons);
		sel.add(floatTransBar.getPanel());
		JPanel right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		right.add(zoom);
		right.add(sel);
		right.add(Box.createVerticalStrut(10));
		right.add(pixelPanel);
		JPanel rightHolder = new JPanel(new BorderLayout());
		rightHolder.add(right, BorderLayout.NORTH);

		JPanel main = new JPanel(new BorderLayout());
		main.add(top, BorderLayout.NORTH);
		main.add(leftHolder, BorderLayout.WEST);
		main.add(new JScrollPane(canvas), BorderLayout.CENTER);
		main.add(rightHolder, BorderLayout.EAST);
		setContentPane(main);

		JMenuBar menus = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(menuItem("New...", "ctrl N"));
		file.add(menuItem("Open...", "ctrl O"));
		file.add(menuItem("Save", "ctrl S"));
		item(file, "Save as...", () -> saveImageTo("Save as", canvas.getImage(), null, true, true));
		file.addSeparator();
		file.add(menuItem("Print...", "ctrl P"));
		item(file, "Print preferences...", () -> printHelper.showPreferencesDialog(this));
		file.addSeparator();
		item(file, "Exit", this::exit);
		JMenu edit = new JMenu("Edit");
		edit.add(menuItem("Undo", "ctrl Z"));
		edit.add(menuItem("Redo", "ctrl Y"));
		edit.addSeparator();
		edit.add(menuItem("Cut", "ctrl X"));
		edit.add(menuItem("Copy", "ctrl C"));
		edit.add(menuItem("Paste", "ctrl V"));
		edit.addSeparator();
		edit.add(menuItem("Select all", "ctrl A"));
		importSelectionMenuItem.addActionListener(e -> {
			Image img = openImageDialog(new File[1], "Import selection");
			if (img != null) floatImage(ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB), null);
		});
		edit.add(importSelectionMenuItem);
		exportSelectionMenuItem.addActionListener(e -> exportSelection());
		edit.add(exportSelectionMenuItem);
		JMenu tools = new JMenu("Tools");
		tools.add(colourMenuItem);
		item(tools, "Change colours and transparency using gradients...", () -> new TrDialog(canvas.getActiveOperable(), this).initDialog());
		item(tools, "Set canvas size...", this::setCanvasSize);
		tools.add(menuItem("Full screen", "ctrl F"));
		JMenu settings = new JMenu("Settings");
		setting(settings, "Use antialiasing (reduce jagged edges)", "antialias", canvas.antialias, on -> {
			canvas.antialias = on;
			canvas.setupGraphics(canvas.getImageGraphics());
		});
		JMenu skins = new JMenu("Skin");
		ButtonGroup skinGroup = new ButtonGroup();
		for (final UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
			JRadioButtonMenuItem skin = new JRadioButtonMenuItem(laf.getName(), laf.getClassName().equals(UIManager.getLookAndFeel().getClass().getName()));
			skin.addActionListener(e -> {
				applySkin(laf.getClassName());
				SwingUtilities.updateComponentTreeUI(this);
			});
			skinGroup.add(skin);
			skins.add(skin);
		}
		settings.add(skins);
		setting(settings, "Disable undo/redo", "undo_disabled", canvas.undoDisabled, on -> {
			canvas.undoDisabled = on;
			// The history starts from what is shown: the tool paints in its work first, the hole a moved area left too.
			if (currentTool != null) currentTool.finishWork(canvas.lastOpInfo, true);
			canvas.restartHistory();
			updateUndoButtons();
		});
		setting(settings, "Line animations", "line_animations", lineAnimations, on -> {
			lineAnimations = on;
			canvas.animationPaused = !on;
		});
		item(settings, "Set background colour...", () -> {
			Color c = JColorChooser.showDialog(this, "Background colour", paperColour);
			if (c != null) {
				paperColour = new Color(c.getRGB());
				PFileManager.putColor("paper_colour", paperColour);
			}
		});
		JMenu help = new JMenu("Help");
		item(help, "Quick Guide", () -> new QG(this));
		item(help, "About", () -> JOptionPane.showMessageDialog(this, "A raster paint program.\nJava " + System.getProperty("java.version"), "About", JOptionPane.INFORMATION_MESSAGE));
		for (JMenu m : new JMenu[] {file, edit, tools, settings, help}) {
			menus.add(m);
		}
		setJMenuBar(menus);
	}

	private JMenuItem item(JMenu menu, String text, Runnable r) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> r.run());
		menu.add(item);
		return item;
	}

	/** A ticked Settings item, kept between runs under key. */
	private void setting(JMenu menu, String text, final String key, boolean on, final java.util.function.Consumer<Boolean> apply) {
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, on);
		item.addActionListener(e -> {
			apply.accept(item.isSelected());
			PFileManager.putBoolean(key, item.isSelected());
		});
		menu.add(item);
	}

	/** A menu item running the shortcut of that key. */
	private JMenuItem menuItem(String text, String key) {
		KeyStroke k = KeyStroke.getKeyStroke(key);
		JMenuItem item = new JMenuItem(shortcuts.get(k));
		item.setText(text);
		item.setAccelerator(k);
		return item;
	}

	// ---- keys ----

	private void shortcut(String key, final Runnable r) {
		shortcuts.put(KeyStroke.getKeyStroke(key), new AbstractAction(key) {
			public void actionPerformed(ActionEvent e) {
				r.run();
			}
		});
	}

	private void bindShortcuts() {
		shortcut("ctrl N", this::newImage);
		shortcut("ctrl O", this::open);
		shortcut("ctrl S", () -> saveImageTo("Save", canvas.getImage(), imageFile, true, true));
		shortcut("ctrl P", this::print);
		shortcut("ctrl X", () -> copy(true));
		shortcut("ctrl C", () -> copy(false));
		shortcut("ctrl V", () -> pasteAction(false));
		shortcut("ctrl A", () -> chooseTool(ScsTl.class).selectAll());
		shortcut("ctrl F", () -> {
			GraphicsDevice screen = getGraphicsConfiguration().getDevice();
			screen.setFullScreenWindow(screen.getFullScreenWindow() == this ? null : this);
		});
		shortcut("ctrl Z", new Runnable() {
			public void run() {
				canvas.undo();
			}
		});
		shortcut("ctrl Y", new Runnable() {
			public void run() {
				canvas.redo();
			}
		});
		// Esc aborts the tool's operation, then clears the Selected Area.
		shortcut("ESCAPE", () -> {
			if (currentTool != null) currentTool.repaintCanvas();
			deselect();
		});
		// F1 hides the tool's lines and points while it is held.
		shortcut("F1", new Runnable() {
			public void run() {
				canvas.overlaysHidden = canvas.animationPaused = true;
				canvas.repaint();
			}
		});
		shortcut("released F1", new Runnable() {
			public void run() {
				canvas.overlaysHidden = false;
				canvas.animationPaused = !lineAnimations;
				canvas.repaint();
			}
		});
		JComponent root = getRootPane();
		for (Map.Entry<KeyStroke, Action> e : shortcuts.entrySet()) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(e.getKey(), e.getKey());
			root.getActionMap().put(e.getKey(), e.getValue());
		}
	}

	/** Gives a control the main window's shortcuts, so that a focused control does not take them. */
	void bindActions(JComponent c, Object unused) {
		bindKeys(c, true);
	}

	/** As bindActions; an editable field keeps its own Ctrl+A, C, V and X. */
	void attachKeyHandler(String kind, JComponent c) {
		bindKeys(c, !kind.startsWith("Editable"));
	}

	private void bindKeys(JComponent c, boolean textKeysToo) {
		InputMap im = c.getInputMap(JComponent.WHEN_FOCUSED);
		for (Map.Entry<KeyStroke, Action> e : shortcuts.entrySet()) {
			KeyStroke k = e.getKey();
			boolean textKey = "ACVX".indexOf(k.getKeyCode()) >= 0 && k.equals(KeyStroke.getKeyStroke(k.getKeyCode(), InputEvent.CTRL_DOWN_MASK));
			if (textKeysToo || !textKey) {
				im.put(k, k);
				c.getActionMap().put(k, e.getValue());
			}
		}
	}

	// ---- tools ----

	final void selectTool(Tl tool) {
		if (tool == currentTool) return;
		leaveTool();
		currentTool = tool;
		HPopupWin popup = tool.createPopup(canvas.lastOpInfo);
		if (popup != null) popup.initDialog();
		if (tool.controlPanel != null) optionsHolder.add(tool.controlPanel, BorderLayout.CENTER);
		// The options row only grows, so the palette and canvas below do not jump from tool to tool.
		int h = optionsHolder.getHeight();
		optionsHolder.setPreferredSize(null);
		optionsHolder.setPreferredSize(new Dimension(0, Math.max(h, optionsHolder.getPreferredSize().height)));
		tool.activate();
		optionsHolder.revalidate();
		optionsHolder.repaint();
		canvas.repaint();
		canvas.requestFocusInWindow();
	}

	/** The current tool finishes and drops its state and options panel; a Selected Area stays for the next tool. */
	private void leaveTool() {
		if (currentTool != null) {
			// The selection tool's clearState finishes its operation itself, cutting the hole that Cut leaves.
			if (!(currentTool instanceof ScsTl)) currentTool.onToolChanged(true);
			currentTool.clearState(canvas.lastOpInfo);
		}
		currentTool = null;
		optionsHolder.removeAll();
	}

	/** Leaves no tool chosen. */
	final void deselectTool() {
		leaveTool();
		toolGroup.clearSelection();
		optionsHolder.revalidate();
		optionsHolder.repaint();
		canvas.repaint();
	}

	/** Finishes the tool's operation and paints the Selected Area into the image; the tool is told. */
	final void deselect() {
		if (currentTool != null) currentTool.finishWork(canvas.lastOpInfo, false);
		if (canvas.selectionArea.isSelected()) {
			canvas.selectionArea.commit(false);
			if (currentTool != null) currentTool.refreshTool();
		}
		canvas.repaint();
	}

	/** The paint changed: the colour button shows it and the tool is told. */
	final void paintChanged() {
		colourButton.repaint();
		if (currentTool != null) currentTool.setPaint(canvas.getSelectedPaint());
	}

	final void updateUndoButtons() {
		if (canvas != null) {
			undoButton.setEnabled(canvas.canUndo());
			redoButton.setEnabled(canvas.canRedo());
			shortcuts.get(KeyStroke.getKeyStroke("ctrl Z")).setEnabled(undoButton.isEnabled());
			shortcuts.get(KeyStroke.getKeyStroke("ctrl Y")).setEnabled(redoButton.isEnabled());
		}
	}

	/** The Selected Area controls work only while there is a selection. */
	final void setSelectionEnabled(boolean on) {
		selectionAreaButton.setSelected(on);
		for (Component c : new Component[] {selectionAreaButton, invertSelectionButton, useSelectionButton, useSelectionTick, exportSelectionMenuItem}) {
			c.setEnabled(on);
		}
		floatTransBar.setEnabled(on);
		if (on) canvas.selectionArea.setOpacity(selectionAlpha());
		if (colourChooser != null) colourChooser.setUseSelectionEnabled(on);
	}

	/** The Selected Area's opacity, 0 to 1, from the transparency slider. */
	final float selectionAlpha() {
		return 1f - (float) floatTransBar.getValue() / 100f;
	}

	// ---- running actions ----

	final boolean queueAction(ActionListener l, ActionEvent e) {
		return busyController.queueAction(l, e);
	}

	final boolean queueActionIn(Window w, ActionListener l, ActionEvent e, int ms) {
		return busyController.queueActionIn(w, l, e, ms);
	}

	/** Runs the action; whatever it throws is logged and shown, so the program stays usable. */
	final void runGuarded(ActionListener l, ActionEvent e) {
		try {
			l.actionPerformed(e);
		} catch (Throwable t) {
			if (debugLog) ErrorLogger.logError("Action failed", new Exception(t));
			JOptionPane.showMessageDialog(this, "The operation failed: " + t, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	final void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	private void exit() {
		if (keepChanges()) return;
		if (currentTool != null) currentTool.clearState(canvas.lastOpInfo);
		printHelper.savePreferences();
		if (colourChooser != null) colourChooser.dispose();
		PFileManager.putPaint("paint", canvas.precalcedPaint);
		PFileManager.saveProperties();
		pixelPanel.clearImage();
		dispose();
		System.exit(0);
	}

	/** The look and feel of that class, kept between runs; selected icons take its highlight. */
	static void applySkin(String className) {
		try {
			UIManager.setLookAndFeel(className);
			PFileManager.putString("skin", className);
			Color c = UIManager.getColor("textHighlight");
			if (c != null) accentColour = c;
		} catch (Exception e) {
			if (debugLog) ErrorLogger.logError("Skin " + className, e);
		}
	}

	// ---- files ----

	/** Paints in the tool's unfinished text or figure where it is shown; the Area selection tool keeps its Selected Area as it is. */
	private void finishToolWork() {
		if (currentTool != null && !(currentTool instanceof ScsTl)) currentTool.finishWork(canvas.lastOpInfo, true);
	}

	/** True when there are unsaved changes (the tool's unfinished work and a floating Selected Area too) and the user declines to lose them. */
	final boolean keepChanges() {
		finishToolWork();
		return (canvas.modified || canvas.selectionArea.isFloating()) && UIUtils.showConfirmDialog(this, "dont_ask_discard", "Unsaved changes",
				"The image has changes that are not saved.", "Discard them?", null);
	}

	private void showImageFile(File f) {
		imageFile = f;
		setTitle((f == null ? "Untitled" : f.getName()) + " - Paint");
	}

	private void newImage() {
		if (keepChanges()) return;
		Dimension d = askSize("New image", new Dimension(PFileManager.getInt("new_width", 640), PFileManager.getInt("new_height", 480)));
		if (d != null) {
			PFileManager.putInt("new_width", d.width);
			PFileManager.putInt("new_height", d.height);
			canvas.setImage(blankImage(d.width, d.height));
			showImageFile(null);
		}
	}

	/** Asks for a width and height of 1 to 20000; null when cancelled. */
	private Dimension askSize(String title, Dimension d) {
		JTextField w = UIUtils.createValidatedField(String.valueOf(d.width), 5, true, 1d, 20000d, null);
		JTextField h = UIUtils.createValidatedField(String.valueOf(d.height), 5, true, 1d, 20000d, null);
		JPanel p = new JPanel(new GridLayout(2, 2, 4, 4));
		p.add(new JLabel("Width:"));
		p.add(w);
		p.add(new JLabel("Height:"));
		p.add(h);
		if (JOptionPane.showConfirmDialog(this, p, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null;
		try {
			return new Dimension(Integer.parseInt(w.getText().trim()), Integer.parseInt(h.getText().trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Tools, Set canvas size: the image keeps its top left corner; new area takes the paper colour. */
	private void setCanvasSize() {
		Dimension d = askSize("Set canvas size", new Dimension(canvas.getImageWidth(), canvas.getImageHeight()));
		if (d != null) {
			canvas.selectionArea.commit(false);
			BufferedImage img = blankImage(d.width, d.height);
			java.awt.Graphics2D g = img.createGraphics();
			g.drawImage(canvas.getImage(), 0, 0, null);
			g.dispose();
			canvas.pasteImage(img, false);
		}
	}

	private void open() {
		if (keepChanges()) return;
		File[] f = new File[1];
		Image img = openImageDialog(f, "Open");
		if (img != null) {
			canvas.setImage(ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB));
			showImageFile(f[0]);
		}
	}

	private JFileChooser chooser(String title) {
		JFileChooser fc = new JFileChooser(PFileManager.getStringOrDefault("last_dir", System.getProperty("user.home")));
		fc.setDialogTitle(title);
		return fc;
	}

	/** A chooser offering only the formats exts, each under its description; the first is chosen. */
	private JFileChooser formatChooser(String title, List<String> exts) {
		JFileChooser fc = chooser(title);
		fc.setAcceptAllFileFilterUsed(false);
		for (String ext : exts) fc.addChoosableFileFilter(new FileNameExtensionFilter(formatDescriptions.get(ext) + " (*." + ext + ")", ext));
		fc.setFileFilter(fc.getChoosableFileFilters()[0]);
		return fc;
	}

	/** An open dialog with a preview; the file chosen goes to out[0]. Null when cancelled or unreadable. */
	final Image openImageDialog(File[] out, String title) {
		JFileChooser fc = chooser(title);
		fc.setAccessory(new ImgPrw(fc, this, false, false));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
		out[0] = fc.getSelectedFile();
		PFileManager.putString("last_dir", out[0].getParent());
		try {
			Image img = loadImage(out[0], false, false);
			if (img != null) return img;
		} catch (IOException e) {
			if (debugLog) ErrorLogger.logError("Open " + out[0], e);
		}
		JOptionPane.showMessageDialog(this, "Can't read " + out[0].getName() + " as an image.", title, JOptionPane.ERROR_MESSAGE);
		return null;
	}

	/**
	 * Saves img to file, or, with no file, to one chosen in a Save dialog with a filter per format
	 * and the JPEG quality. Returns the file written, or null when cancelled or refused.
	 */
	final File saveImageTo(String title, BufferedImage img, File file, boolean unused1, boolean unused2) {
		if (file == null) {
			final JFileChooser fc = formatChooser(title, saveExtensions);
			final ImgPrw preview = new ImgPrw(fc, this, false, true);
			fc.setAccessory(preview);
			fc.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, e -> preview.setQualityVisible(extension(fc.getFileFilter()).equals("jpg")));
			if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return null;
			file = fc.getSelectedFile();
			if (!saveExtensions.contains(extension(file))) file = new File(file.getPath() + "." + extension(fc.getFileFilter()));
			if (file.exists() && UIUtils.showConfirmDialog(this, "dont_ask_overwrite", title, file.getName() + " exists already.", "Replace it?", null)) return null;
			jpegQuality = preview.getQuality();
			PFileManager.putString("last_dir", file.getParent());
		}
		String refused;
		// What is saved is what is shown: the tool's operation and a Selected Area are painted in first.
		if (img == canvas.getImage()) deselect();
		try {
			writeImage(img, file, jpegQuality, this);
			if (img == canvas.getImage()) {
				canvas.modified = false;
				showImageFile(file);
			}
			return file;
		} catch (MoreThan256Ex e) {
			refused = "A GIF image can hold 256 colours at most, and this one has more.";
		} catch (NotBlackAndWhiteEx e) {
			refused = "A WBMP image can hold only black and white, and this one has other colours.";
		} catch (NotGrayscaleEx e) {
			refused = "A PGM image can hold only greys, and this one has colours.";
		} catch (IOException e) {
			refused = "Can't write " + file + ": " + e.getMessage();
		}
		JOptionPane.showMessageDialog(this, refused, "Not saved", JOptionPane.ERROR_MESSAGE);
		return null;
	}

	private static String extension(Object fileOrFilter) {
		String name = fileOrFilter instanceof FileNameExtensionFilter ? ((FileNameExtensionFilter) fileOrFilter).getExtensions()[0] : ((File) fileOrFilter).getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return ext.equals("jpeg") ? "jpg" : ext.equals("tiff") ? "tif" : ext;
	}

	/** Writes img in the format its extension names; the format's limits are checked first. */
	static void writeImage(BufferedImage img, File f, float quality, Component c) throws IOException, MoreThan256Ex, NotBlackAndWhiteEx, NotGrayscaleEx {
		String ext = extension(f);
		if (ext.equals("gif")) {
			// Only the check: the writer keeps 256 colours or fewer as they are, with any transparency.
			ImUtils.toIndexedImage(img, c);
		} else if (ext.equals("wbmp")) {
			if (Cols.classifyGreyscale(img) != 0) throw new NotBlackAndWhiteEx();
			img = ImUtils.convertImageType(img, BufferedImage.TYPE_BYTE_BINARY);
		} else if (ext.equals("pgm")) {
			if (Cols.classifyGreyscale(img) == 2) throw new NotGrayscaleEx();
			PED.writePgm(img, f);
			return;
		} else if (ext.equals("ppm")) {
			PED.writePpm(img, f);
			return;
		} else if (ext.equals("tif")) {
			new TEn(img).write(f);
			return;
		} else if (ext.equals("jpg")) {
			ImageWriter w = ImageIO.getImageWritersByFormatName("jpg").next();
			ImageWriteParam p = w.getDefaultWriteParam();
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionQuality(quality);
			f.delete();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
				w.setOutput(out);
				w.write(null, new IIOImage(ImUtils.convertImageType(img, BufferedImage.TYPE_INT_RGB), null, null), p);
			} finally {
				w.dispose();
			}
			return;
		}
		if (!ImageIO.write(img, ext, f)) throw new IOException("no writer for " + ext);
	}

	/** The palette's tool of that class, chosen; null when the palette has none. */
	final <T extends Tl> T chooseTool(Class<T> type) {
		for (Map.Entry<JToggleButton, Tl> e : toolButtons.entrySet()) {
			if (type.isInstance(e.getValue())) {
				e.getKey().setSelected(true);
				selectTool(e.getValue());
				return type.cast(e.getValue());
			}
		}
		return null;
	}

	/**
	 * Copy or cut: the tool's text box or Selected Area, else the whole image, goes to the
	 * clipboard. A Selected Area is handed to the selection tool; cutting the whole image leaves
	 * it in the paper colour.
	 */
	private void copy(boolean cut) {
		if (canvas.selectionArea.isSelected() && !(currentTool instanceof ScsTl) && !(currentTool instanceof TxtTl)) chooseTool(ScsTl.class);
		BufferedImage img = currentTool == null ? null : cut ? currentTool.getCutImage() : currentTool.getCopyImage();
		if (img == null) {
			img = ImUtils.copyImage(canvas.getImage());
			if (cut) canvas.pasteImage(blankImage(img.getWidth(), img.getHeight()), false);
		}
		ImSel.exportToClipboard(img, this);
		canvas.repaint();
	}

	/** The image floats as a Selected Area at p (the top left of the view when null), with the selection tool chosen. */
	final void floatImage(BufferedImage img, Point p) {
		chooseTool(ScsTl.class).floatImage(img, p != null ? p : viewTopLeft());
	}

	/** The image pixel at the top left of what the view shows. */
	private Point viewTopLeft() {
		Rectangle v = canvas.getVisibleRect();
		Point p = canvas.toImagePoint(v.x, v.y);
		p.move(Math.max(0, p.x), Math.max(0, p.y));
		return p;
	}

	/** Edit, Export selection: the Selected Area to a transparent PNG or GIF, trimmed to its shape if asked. */
	private void exportSelection() {
		if (!canvas.selectionArea.isSelected()) return;
		JFileChooser fc = formatChooser("Export selection", Arrays.asList("png", "gif"));
		ImgPrw preview = new ImgPrw(fc, this, true, false);
		fc.setAccessory(preview);
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File f = fc.getSelectedFile();
		String ext = extension(fc.getFileFilter());
		if (!extension(f).equals(ext)) f = new File(f.getPath() + "." + ext);
		PFileManager.putBoolean("ex_sa_trim", preview.isTrimSelected());
		saveImageTo("Export selection", selectionImage(preview.isTrimSelected()), f, true, true);
	}

	/** The Selected Area's pixels, with their transparency; trimmed to the pixels that show. */
	final BufferedImage selectionImage(boolean trim) {
		BufferedImage img = canvas.selectionArea.getImage();
		return trim ? ImUtils.trimImage(img).image : img;
	}

	private void print() {
		try {
			printHelper.print(canvas.getImage(), currentTool != null ? currentTool.trackedItems : null, getTitle());
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(this, "Printing failed: " + e.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
		}
	}

	static File getTempDir() {
		return tempDir;
	}

	/** The swap folder: the -tempdir folder, or else the system's temporary folder. */
	private static File swapDir() {
		return tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));
	}

	static File fileInSwapDir(String name, boolean unused) {
		return new File(swapDir(), name);
	}

	/** Keeps the image in a new swap file, deleted on exit; readFastImage reads it back. */
	final File tempImageFile(BufferedImage img) throws IOException {
		File f = File.createTempFile("hpimg", ".img", swapDir());
		f.deleteOnExit();
		HFastEncDec.encode(img, f);
		return f;
	}

	static BufferedImage readFastImage(File f) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			return HFastEncDec.decode(in);
		}
	}

	/** Reads PPM and PGM through PED and the rest through ImageIO; null when unreadable. */
	final Image loadImage(File f, boolean unused1, boolean unused2) throws IOException {
		String name = f.getName().toLowerCase();
		if (name.endsWith(".ppm")) return PED.readPpm(f);
		if (name.endsWith(".pgm")) return PED.readPgm(f);
		return ImageIO.read(f);
	}

	/** A new image in the paper colour. */
	final BufferedImage blankImage(int w, int h) {
		return ImUtils.createPaintedImage(w, h, paperColour);
	}

	static float[] jpegQualityLevels() {
		return new float[] {1f, 0.9f, 0.8f, 0.7f, 0.5f, 0.3f};
	}

	static double memoryUsedFraction() {
		Runtime rt = Runtime.getRuntime();
		return (double) (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
	}

	static boolean isWindowsLaf() {
		return UIManager.getLookAndFeel().getClass().getName().contains("Windows");
	}

	/** Pastes the clipboard image; toTexture makes it the colour window's texture. */
	final void pasteAction(boolean toTexture) {
		Image img;
		try {
			img = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		} catch (Exception e) {
			img = null;
		}
		if (toTexture) {
			// true: the texture gets back the transparency a copy from here kept (ImSel).
			if (colourChooser != null && img != null) colourChooser.setImages(new Image[] {img}, true);
		} else {
			try {
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				if (img != null) {
					floatImage(ImSel.importFromClipboard(ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB), this), null);
				} else if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
					chooseTool(TxtTl.class).pasteText((String) cb.getData(DataFlavor.stringFlavor), canvas.getSelectedPaint(), viewTopLeft());
				}
			} catch (Exception e) {
				if (debugLog) ErrorLogger.logError("Paste", e);
			}
		}
	}

	// ---- drag and drop ----

	public void dragEnter(DropTargetDragEvent e) {
	}

	public void dragOver(DropTargetDragEvent e) {
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	public void dragExit(DropTargetEvent e) {
	}

	public void drop(DropTargetDropEvent e) {
		// An image file dropped on the texture preview of the colour window becomes the texture.
		TPntColChser texture = (TPntColChser) SwingUtilities.getAncestorOfClass(TPntColChser.class, e.getDropTargetContext().getComponent());
		if (texture != null) {
			File[] f = new File[1];
			Image img = droppedImage(e, f);
			if (img != null) texture.setTextureFromImage(ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB), f[0].getAbsolutePath());
			return;
		}
		// One dropped on the canvas floats there as a Selected Area.
		Image img = droppedImage(e, new File[1]);
		if (img != null) floatImage(ImUtils.convertImageType(img, BufferedImage.TYPE_INT_ARGB), canvas.toImagePoint(e.getLocation().x, e.getLocation().y));
	}

	/** The image of the first file dropped, the file going to out[0]; null if unreadable. Completes the drop. */
	private Image droppedImage(DropTargetDropEvent e, File[] out) {
		Image img = null;
		try {
			e.acceptDrop(DnDConstants.ACTION_COPY);
			out[0] = (File) ((List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)).get(0);
			img = loadImage(out[0], false, false);
		} catch (Exception ex) {
		}
		e.dropComplete(img != null);
		return img;
	}
}
