package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The colour chooser: a plain colour tab and a texture tab. Both share one transparency setting,
 * whose panel moves to the Transparency tab of the tab shown. Any change of colour, texture,
 * transparency or tab is passed on to the listeners.
 */
final class ColChser extends JPanel implements ChangeListener {

	private final JTabbedPane tabs = new JTabbedPane();
	private final NPntColChser colourTab;
	private final TPntColChser textureTab;
	private final ColChannelBar alphaBar;
	private final PntTransBarPanel preview = new PntTransBarPanel(120, 60, 3, 1);
	private final JPanel transPanel = new JPanel(new BorderLayout());
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/** A texture paint shows the texture tab, a colour the colour tab with the colour's alpha. */
	ColChser(PrecalcedPnt initial, String key, HP host) {
		super(new BorderLayout());
		Color c = initial.getColor();
		int alpha = c != null ? c.getAlpha() : PFileManager.getIntClamped("col_chooser_alpha_" + key, 255, 0, 255);
		alphaBar = ColChannelBFactory.createAlphaBar(255, 18, true, false, 0, 255, alpha, (byte) 1, 1, new JLabel("Opacity  "));
		alphaBar.setToolTip("0 is clear, 255 is solid");
		alphaBar.registerComponents(host);
		colourTab = new NPntColChser(c, this, key);
		// The transparency has its own tab, so the chooser's own alpha controls are hidden.
		for (AbstractColorChooserPanel p : colourTab.getChooserPanels()) p.setColorTransparencySelectionEnabled(false);
		textureTab = new TPntColChser(this, key, host);
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 20));
		bar.add(alphaBar.getPanel());
		JPanel pre = new JPanel();
		pre.add(preview);
		transPanel.add(bar, BorderLayout.NORTH);
		transPanel.add(pre, BorderLayout.CENTER);
		tabs.addTab("Colour", colourTab);
		tabs.addTab("Texture", textureTab);
		tabs.setSelectedIndex(c != null ? 0 : 1);
		moveTransparencyPanel();
		preview.setPaint(getChosenPaint());
		add(tabs, BorderLayout.CENTER);
		colourTab.addChangeListener(this);
		textureTab.addChangeListener(this);
		alphaBar.setChangeListener(this, false);
		tabs.addChangeListener(this);
	}

	private boolean textureShown() {
		return tabs.getSelectedComponent() == textureTab;
	}

	private void moveTransparencyPanel() {
		if (textureShown()) {
			colourTab.removeFromTransparencyTab(transPanel);
			textureTab.addTransparencyPanel(transPanel);
		} else {
			textureTab.removeTransparencyPanel(transPanel);
			colourTab.addToTransparencyTab(transPanel);
		}
	}

	public final void stateChanged(ChangeEvent e) {
		if (e.getSource() == tabs) moveTransparencyPanel();
		preview.setPaint(getChosenPaint());
		for (ChangeListener l : listeners) l.stateChanged(e);
	}

	final void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/** The colour at the chosen alpha, or the texture at it. */
	final Paint getChosenPaint() {
		return textureShown() ? textureTab.getPaint() : colourTab.getColorWithAlpha();
	}

	/** The texture's file name; null for a colour or an unsaved texture. */
	final String getChosenTag() {
		return textureShown() ? textureTab.getFileName() : null;
	}

	final int getAlpha() {
		return alphaBar.getRoundedValue();
	}

	/** Shows the colour tab with the colour; exact also takes the colour's alpha. */
	final void setColour(Color colour, boolean exact) {
		tabs.setSelectedIndex(0);
		if (exact) alphaBar.setValue(colour.getAlpha());
		colourTab.setColorKeepAlpha(colour);
	}

	/** Whether there is a Selected Area the texture tab can use. */
	final void setUseSelectionEnabled(boolean enabled) {
		textureTab.setUseSelectionEnabled(enabled);
	}

	/** The texture tab is the one chosen. */
	final boolean isTextureChosen() {
		return textureShown();
	}

	/** The first image becomes the texture; fromClipboard restores the alpha a copy kept. */
	final void setImages(Image[] images, boolean fromClipboard) {
		tabs.setSelectedIndex(1);
		textureTab.setImages(images, fromClipboard);
	}

	final void saveState(String key) {
		colourTab.savePreferences(key);
		textureTab.saveSettings(key);
		PFileManager.putInt("col_chooser_alpha_" + key, getAlpha());
	}

	/** Called on closing: no further changes reach the canvas. */
	final void cleanup() {
		listeners.clear();
	}
}
