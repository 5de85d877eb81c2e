/*
 * A JColorChooser that keeps its panels in a tab pane, adds a Transparency tab for an outside
 * panel, and remembers both the chosen tab and the chosen color under keys suffixed with an id.
 * The chooser listens to its own selection model and passes each change on to the listeners added
 * here, in the order they were added. RGB comes from this chooser, while alpha always comes from
 * the ColChser passed in. savePreferences writes the values that the constructor reads back.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Color chooser with listeners and preferences support.
 */
final class NPntColChser extends JColorChooser implements ChangeListener {
		
	private JTabbedPane tabs;
	private ColChser colourChooser;
	private JPanel transparencyPanel;
	private List listeners = new ArrayList( 1);
	
	NPntColChser( Color c, ColChser colourChooser, String id) {
		// With no color given, the one last saved for this id is used, with black as the default.
		if (c == null) {
			c = PFileManager.getColor( "col_chooser_norm_col_"+ id, Color.black);
		}
	
		this.colourChooser = colourChooser;
		
		// Tabs
		if (getComponent( 0) instanceof JTabbedPane) {
			tabs = (JTabbedPane) getComponent ( 0);			
		}
		else {
			final Component cmp = getComponent ( 0);
			this.remove( 0);
			tabs = new JTabbedPane( JTabbedPane.TOP);
			tabs.addTab( "RGB / HSB", cmp);	
			tabs.setMnemonicAt( 0, KeyEvent.VK_R);
			this.add( tabs, 0);
		}
				
		// The tab count is taken before the Transparency tab is added, so it is that new tab's
		// index and the one that gets the T mnemonic.
		final int tabCount = tabs.getTabCount();
		transparencyPanel = new JPanel( new BorderLayout());
		tabs.addTab( "Transparency", transparencyPanel);	
		tabs.setMnemonicAt( tabCount, KeyEvent.VK_T);		
		// Restores the saved tab index, passing 0 and the last tab index as its bounds.
		tabs.setSelectedIndex( PFileManager.getIntClamped( "col_chooser_norm_tab_"+ id, 0, 0, tabs.getTabCount() -1));
		getSelectionModel().addChangeListener( this);			
		
		setColor( c);
	}
		
	final Color getColorWithAlpha() {
		final Color c = getColor();
		// RGB comes from this chooser; alpha always comes from the ColChser.
		return new Color( c.getRed(), c.getGreen(), c.getBlue(), colourChooser.getAlpha());
	}
	
	final void addToTransparencyTab( JPanel p) {
		transparencyPanel.add( p, BorderLayout.CENTER);
	}
	
	final void removeFromTransparencyTab( JPanel p) {
		transparencyPanel.remove( p);
	}
	
	final void addChangeListener( ChangeListener l) {
		listeners.add( l);
	}
	
	/**
	 * Called on each selection-model change and forwarded to every registered listener.
	 */
	public final void stateChanged( ChangeEvent event) {
		for (int x=0; x<listeners.size(); x++) {
			((ChangeListener) listeners.get( x)).stateChanged( event);
		}
	}
	
	/**
	 * The RGB of col is kept, but its alpha is replaced with the ColChser's alpha.
	 */
	final void setColorKeepAlpha( Color col) {
		this.setColor( new Color( col.getRed(), col.getGreen(), col.getBlue(), colourChooser.getAlpha()));
	}
	
	final void savePreferences( String id) {
		// The cast holds because the constructor leaves a JTabbedPane at child index 0.
		final JTabbedPane t = (JTabbedPane) getComponent( 0);
		PFileManager.putInt( "col_chooser_norm_tab_"+ id, t.getSelectedIndex());
		PFileManager.putColor( "col_chooser_norm_col_"+ id, getColorWithAlpha());
	}
	
}
