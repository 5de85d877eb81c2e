/*
 * Shows a file chooser preview: an inner component listens for selected-file changes, loads the
 * chosen file later on the event queue and paints a thumbnail with its pixel size and modification
 * date and time. Below it, an optional "Save Options" area can hold a trim checkbox and a JPEG
 * quality combo, built only when the constructor flags ask for them. The combo keeps `quality` in
 * step with the chosen index into HP.jpegQualityLevels(). The quality panel starts hidden;
 * setQualityVisible toggles it and then recomputes whether the heading shows.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class ImgPrw extends JPanel {
    private JCheckBox trimCheck;
    /**
     * JPEG quality from the combo; starts at the first entry of HP.jpegQualityLevels() and stays 0
     * when no quality controls were built.
     */
    private float quality;
    private JPanel qualityPanel;
    private JLabel saveLabel;

    
    ImgPrw(JFileChooser fileChooser,  HP hp, boolean showCheckBox, boolean showQualityLevels ) {
        setLayout( new BorderLayout() );
        
        PreviewComponent previewComponent = new PreviewComponent(fileChooser,  hp);
        
        add( previewComponent, BorderLayout.CENTER );
        JPanel panel = null;
        if( showCheckBox ) {
            // The checkbox starts from the stored "ex_sa_trim" preference, checked by default.
            boolean checkSelected = PFileManager.getBoolean("ex_sa_trim", true);
            trimCheck = new JCheckBox("Trim to area", checkSelected);
            trimCheck.setToolTipText("Trim to fit the shape of the Selected Area?");
            panel = new JPanel( new BorderLayout() );
            panel.add(trimCheck, BorderLayout.CENTER );
        }
        if( showQualityLevels ) {
            final float[] qualityLevels = HP.jpegQualityLevels();
            // This matches the combo, which selects the first item added to it, so getQuality is
            // correct before any change event.
            this.quality = qualityLevels[0];
            qualityPanel = new JPanel();
            qualityPanel.add(new JLabel("Quality: "));
            final JComboBox qualityCombo = new JComboBox();
            qualityPanel.add( qualityCombo );
            
            for( int i=0; i<qualityLevels.length; i++ ) {
                // The cast truncates rather than rounds; a level of 0.5 becomes "50%".
                int qualityPercent = (int) (qualityLevels[i] * 100);
                String  qualityText = qualityPercent + "%";
                // The tooltip is set once, from the first entry, which its text calls the best
                // quality.
                if( i == 0 ) {
                    qualityCombo.setToolTipText("<html>"+"JPEG Format Save Quality. Best quality is "+qualityText+
                    	    	".<br>Better quality results in a bigger file size.</html>");
                }
                qualityCombo.addItem( qualityText );
            }
            qualityCombo.addItemListener( new ItemListener() {
                public void itemStateChanged( ItemEvent e ) {
                    // A change also fires DESELECTED for the old item, so only SELECTED updates
                    // quality. The index reads the same array the items came from, so both must
                    // keep the same order.
                    if( e.getStateChange() == ItemEvent.SELECTED ) {
                        JComboBox source = (JComboBox) e.getSource();
                        quality = qualityLevels[source.getSelectedIndex()];
                    }
                }
            });
            // Stays hidden until setQualityVisible(true) is called.
            qualityPanel.setVisible( false );
            if(panel==null)  panel = new JPanel( new BorderLayout() );
            panel.add(qualityPanel, BorderLayout.SOUTH);
        }
        // The heading exists only when at least one option was built, and it starts hidden until
        // updateLabelVisibility runs.
        if( panel != null ) {
            saveLabel = new JLabel("<html><u>Save Options:</u></html>");
            saveLabel.setFont( saveLabel.getFont().deriveFont(Font.ITALIC, 11f) );
            saveLabel.setVisible(false);
            JPanel saveOptionsPanel = new JPanel(new BorderLayout());
            saveOptionsPanel.add(UIUtils.createSizedPanel(1,8), BorderLayout.NORTH);
            saveOptionsPanel.add(saveLabel, BorderLayout.CENTER);
            saveOptionsPanel.add(panel, BorderLayout.SOUTH);
            add( saveOptionsPanel, BorderLayout.SOUTH );
        }
    }
    
    final boolean isTrimSelected() {
        if( trimCheck != null )
            if( trimCheck.isSelected() )
                return true;
        return false;
    }
    
    final void setQualityVisible(boolean visible) {
        if( qualityPanel != null )
        qualityPanel.setVisible(visible);
        updateLabelVisibility();
    }
    
    final float getQuality() {
        return quality;
    }
    
    private void updateLabelVisibility() {
        // The heading shows whenever the trim checkbox exists, or when the quality panel exists
        // and is visible.
        boolean visible = (qualityPanel != null && qualityPanel.isVisible()) || (trimCheck != null);
        saveLabel.setVisible(visible);
    }
    
    
    
    class PreviewComponent extends JComponent implements PropertyChangeListener {
        
        private ImageIcon icon;
        private String sizeText;
        private String[] dateTexts;
        private HP hp;

        PreviewComponent( JFileChooser fileChooser, HP hp) {
            this.hp = hp;
            setPreferredSize(new Dimension(100,50));
            fileChooser.addPropertyChangeListener(this);
        }
        
        /**
         * Latest selection still waiting to load; propertyChange overwrites it and the queued
         * runnable takes it and clears it.
         */
        File pendingFile = null;
        
        final void loadPreview( File f ) {
            
            // A null file, or a file that yields no image, clears all three fields, so
            // paintComponent draws nothing.
            if( f == null ) {
                icon = null;
                sizeText = null;
                dateTexts = null;
                return;
            }
            
			Image img = null;
			Date imgDate = null;
			// Any exception from loading is swallowed, leaving img null so the clearing branch
			// below runs.
			try {
				img = hp.loadImage(f, false, false);
	
				imgDate = new Date(f.lastModified());
	
				
			} catch (Exception e) {
			}
			
			if (img==null) {
				icon = null;
				sizeText = null;
				dateTexts = null;
				return;
			}

			if (imgDate!=null) {
				dateTexts = new String[2];
				dateTexts[0] = new SimpleDateFormat("d MMM yyyy"
						).format(imgDate);
				dateTexts[1] = new SimpleDateFormat("HH:mm"
						).format(imgDate);
			}
			//getting the dimensions of the image
			int imW = img.getWidth(hp);
			int imH = img.getHeight(hp);
			sizeText = imW+" x "+imH;
            
            
            // Wide images are scaled to 90 pixels wide with aspect kept, so 360 x 240 becomes 90 x
            // 60. The 150 height cap applies only when the width is already at most 90, so 100 x
            // 1000 becomes 90 x 900.
            if( imW > 90 ) {
                final Image scaled = img.getScaledInstance( 90, -1, Image.SCALE_FAST );
                icon = new ImageIcon(scaled );
            } else	if( imH > 150 ) {
                final Image scaled = img.getScaledInstance( -1, 150, Image.SCALE_FAST );
                icon = new ImageIcon(scaled );
            } else
                icon = new ImageIcon( img );
        }
        
        public void propertyChange( PropertyChangeEvent e ) {
            String prop = e.getPropertyName();
            if( JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop) ) {
               	Object newValue = e.getNewValue();
                // The old preview is cleared at once, so a stale thumbnail is never painted for
                // the new selection.
                icon = null;
                sizeText = null;
                dateTexts = null;
                if( newValue instanceof File ) {
                    pendingFile = (File) newValue;
                    // Loading is deferred. If several selections arrive before it runs, the first
                    // queued runnable loads only the latest file and clears pendingFile, and later
                    // runnables find null and do nothing.
                    EventQueue.invokeLater( new Runnable() {
                        public void run() {
                            File f = pendingFile;
                            pendingFile = null;
                            if( f != null ) {
                                loadPreview( f );
                                if( isShowing() ) repaint();
                            }
                        }
                    });
                }
                else {
                    // A null or non-File value drops any pending load, so a queued runnable finds
                    // null, and the now empty preview is repainted.
                    pendingFile = null;
                    repaint();
                }
            }
        }
        
        @Override
        public void paintComponent( Graphics g ) {
            if( icon != null ) {
                final FontMetrics fm = g.getFontMetrics();
                final int dy = fm.getHeight();
                final int halfIconWidth = icon.getIconWidth()/2;
                final int iconHeight = icon.getIconHeight();
                // The icon is centred, then raised by two text lines to leave room for the text.
                // With height 200, a 60-pixel icon and dy 15, y is 100 - 30 - 30 = 40, and the
                // size baseline is 40 + 60 + 15 = 115.
                int x = getWidth()/2 - halfIconWidth;
                int y = getHeight()/2 - iconHeight/2 - dy*2;
                if( y < 0 ) y = 0;
                if( x < 5 ) x = 5;
                icon.paintIcon( this, g, x, y );
                if( sizeText != null ) {
                    g.setColor(Color.BLACK);
                    y += iconHeight;
                    g.drawString(sizeText,
                            x + halfIconWidth - fm.stringWidth(sizeText)/2, y + dy);
                    if(dateTexts!=null){
                    	// The compound assignment truncates the double back to int; with dy 15 the
                    	// date block moves down 27, to baselines 142 and 157 in the example above.
                    	y += 1.8*dy;
                    g.drawString(dateTexts[0],
                            x + halfIconWidth - fm.stringWidth(dateTexts[0])/2, y + dy);
                    g.drawString(dateTexts[1],
                            x + halfIconWidth - fm.stringWidth(dateTexts[1])/2, y + dy+dy);
                    }
                }
            }
        }
    }
}
