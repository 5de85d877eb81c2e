/*
 * A line-width control made of a label, a small preview panel and a spinner that takes fractional
 * widths from 0.25 to 100 in steps of 0.25. Each spinner change repaints the preview and is then
 * passed on to the single listener set through setChangeListener, if there is one. The preview
 * draws a horizontal black line at the current width, capped at the panel height. getPanel returns
 * the assembled row for placement.
 */
package djbo.hlpt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Line thickness spinner with line preview.
 */
final class LnThickSpinner {
	
	private JSpinner widthSpinner;
	private JLabel label;
	private JPanel panel;
	private JPanel preview;
	private ChangeListener changeListener;
	
	LnThickSpinner( HP hp) {
		// The spinner starts at 1, with a minimum of 0.25, a maximum of 100 and a step of 0.25.
		widthSpinner = new JSpinner( new SpinnerNumberModel( 1d, 0.25d, 100d, 0.25d));
		widthSpinner.setToolTipText( "Line width in pixels ("+ UIUtils.formatNumber( 0.25) + " to "+ 100 + ")");	
		hp.attachKeyHandler( "EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField( widthSpinner));
		// The preview is repainted before the outside listener runs; the listener may be null and
		// is then skipped.
		widthSpinner.addChangeListener( new ChangeListener(){
			public final void stateChanged( ChangeEvent event){
				preview.repaint();
				
				if (changeListener != null) {
					changeListener.stateChanged( event);
				}
			}
		});	
		
		label = new JLabel( "Width: ");
		
		preview = new JPanel() {
			{
				setPreferredSize( new Dimension(30, 15));
				setFocusable( false);
			}
			@Override
			protected void paintComponent( Graphics g) {		    	
				final int HEIGHT = getHeight();
		    	final int WIDTH = getWidth();
		    	final float yc = HEIGHT *.5f;	    	
		    	final Graphics2D g2 = (Graphics2D) g;
		    	g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);	    			    			
				g2.setRenderingHint( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);   	    	    			    	
	    		float w = getLineWidth();
	    		
	    		// The width is capped at the panel height so the line stays inside it; with the
	    		// 15-pixel preferred height, a width of 20 is drawn as 15.
	    		if (w > HEIGHT) {
	    			w = HEIGHT;
	    		}
	    		
	    		// Clear
	    		g2.setColor( this.getBackground());
	    		g2.fillRect( 0, 0, WIDTH, HEIGHT);
	    		
	    		// Line
	    		g2.setColor( Color.black);
	    		g2.setStroke( new BasicStroke( w));
	    		g2.draw( new Line2D.Float( 0, yc, WIDTH, yc));
		    }
		};
		
		preview.setToolTipText( widthSpinner.getToolTipText());
		
		// A left-aligned flow with a 2-pixel horizontal gap and no vertical gap keeps the label,
		// preview and spinner in that order on one row.
		panel = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0));	
		panel.add( label);
		panel.add( preview);
		panel.add( widthSpinner);
	}
	
	/**
	 * Spinner value should be positive.
	 */
	final float getLineWidth() {
		// Parses the spinner value's string form and returns 1 if that text is not a valid float.
		try {
			return Float.parseFloat( "" + widthSpinner.getValue());
		} 
		catch (NumberFormatException e) {
			return 1f;
		}	 	 	 	 
	}
	
	final void setWidth( double w) {
		// Clamps to the spinner's own bounds before setting the value; for example, 0.1 becomes
		// 0.25 and 150 becomes 100.
		if (w > 100) {
			w = 100;
		}
		else if (w < 0.25) {
			w = 0.25;
		}
		
		widthSpinner.setValue( Double.valueOf( w));
	}
	
	final JPanel getPanel() {
		return panel;
	}
	
	final void setPanelVisible( boolean b) {
		panel.setVisible( b);
	}
	
	final void setChangeListener( ChangeListener l) {
		changeListener = l;
	}
	
}
