/*
 * Inverts the chosen red, green and blue channels of the active operable's image, only where the
 * operable reports a pixel inside its area. createPanel reads the saved channel letters (default
 * "rgb") into three checkboxes, and each click rebuilds `channels` from them. saveSettings writes
 * the same string back. applyFilter turns the letters into bit masks, rewrites pixels in place,
 * copies the result into the tool's pixel array and refreshes.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class InvFilt extends Filt {
    /**
     * Holds a subset of "rgb". Set only when createPanel runs, so applyFilter depends on
     * that having happened first.
     */
    private String channels;
    
    InvFilt(ColEffTl tool) {
        super(tool);
    }
    
    @Override
    final String getName() {
        return "Invert colours";
    }
    
    
    @Override
    final String getDescription() {
        return "Invert image colours (negative of image if all 3 chosen)";
    }
    
    @Override
    final boolean hasResetButton() {
        return false;
    }
    
    @Override
    final boolean hasApplyButton() {
        return true;
    }
    
    @Override
    final void writeHelp(StyledDocument doc) {
        QG.appendRuns(doc, new Object[][] { 
                { "\n              " }, 
                { getIcon() }, { "  " }, 
                { getName(), "regular_und" }, 
                { " - Inverts red, green and / or blue colours in the image.  If all three colours are selected," }, 
                { "\n              then inverting gives the photographic \"negative\" of the image." } 
        });
    }
    
    
    @Override
    final String getIconFile() {
        return "invert.gif";
    }
    
    @Override
    final void saveSettings() {
        // Stores the current letters, for example "rb", under "col_eff_inv"; createPanel reads
        // them back with "rgb" as the default.
        PFileManager.putString("col_eff_inv", channels);
    }
    
    @Override
    final JPanel createPanel() {
        
        final String savedPrefs = PFileManager.getStringOrDefault("col_eff_inv", "rgb");
        channels = savedPrefs;
        
        final JCheckBox redCheck = new JCheckBox("Red");
        final JCheckBox greenCheck = new JCheckBox("Green");
        final JCheckBox blueCheck = new JCheckBox("Blue");
        redCheck.setForeground(Color.red);
        greenCheck.setForeground(Color.green.darker().darker());
        blueCheck.setForeground(Color.blue);
        // A box is checked when its letter appears anywhere in the string, so letter order does
        // not matter.
        redCheck.setSelected((savedPrefs.indexOf('r') != -1));
        greenCheck.setSelected((savedPrefs.indexOf('g') != -1));
        blueCheck.setSelected((savedPrefs.indexOf('b') != -1));
        redCheck.setToolTipText("Invert red");
        greenCheck.setToolTipText("Invert green");
        blueCheck.setToolTipText("Invert blue");
        
        final ActionListener checkListener = new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // Rebuilt from all three boxes on every click, always in r, g, b order; with none
                // checked it becomes empty, which applyFilter refuses.
                channels = "" + (redCheck.isSelected() ? "r" : "") + 
                (greenCheck.isSelected() ? "g" : "") + (blueCheck.isSelected() ? "b" : "");
            }
        };
        
        final JPanel panel = new JPanel(new GridLayout(1,4));
        final JCheckBox [] checks = { redCheck, greenCheck, blueCheck };
        
        for( int i=0; i<checks.length; i++ ) {
            final JCheckBox check = checks[i];
            check.addActionListener( checkListener );
            owner.bindActions(check, null );
            panel.add(check);
        }
        return panel;
    }
    
    @Override
    final void applyFilter() {
        final PntOperable op = canvas.getActiveOperable();
        final BufferedImage image = op.getImage();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final String str = channels;
        
        // Each selected letter turns on its 8-bit channel, so "rg" gives 0xffff00.
        int inputMask = 0;
        if( str.indexOf('r') != -1 ) inputMask |= 0xff0000;
        if( str.indexOf('g') != -1 ) inputMask |= 0xff00;
        if( str.indexOf('b') != -1 ) inputMask |= 0xff;
        
        // With no channel selected there is nothing to invert, so the user is told and the image
        // is left unchanged.
        if( inputMask == 0 ) {
            JOptionPane.showMessageDialog(owner,
                    "Please select any of red, green or blue", "HeliosPaint", 
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // keeps alpha and the channels that are not inverted
        int outputMask = 0xff000000 | (~inputMask) & 0xffffff;
        
        
        for( int j=0; j<height; j++ ) {
            for( int i=0; i<width; i++ ) {
                // Pixels outside the operable's area are left as they were.
                if( op.isInside(i,j) ) {
                    final int pixel = image.getRGB(i, j);
                    // For "rg", outputMask is 0xff0000ff. Pixel 0x80102030 keeps 0x80000030 and
                    // gains (~pixel) & 0xffff00 = 0x00efdf00, giving 0x80efdf30.
                    image.setRGB(i, j, (pixel & outputMask) | ((~pixel) & inputMask) );
                }
            }
        } 
        
        // Copies the whole edited image into the tool's pixel array (width*height entries, row
        // stride width), so that copy matches before the refresh.
        image.getRGB(0, 0, width, height, tool.getPixels(true), 0, width);
        tool.refreshImage(false, true);
    }
}
