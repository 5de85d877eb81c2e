/*
 * Gives subclasses one 3x3 convolution step. It rebuilds the tool's pixel array as an ARGB image
 * and composites it for the operable. It then convolves that composite into the operable's own
 * image, puts back the original alpha where needed, and refreshes. Any failure becomes an error
 * message naming the filter.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

abstract class KernelBasedFilt extends Filt {
    
    KernelBasedFilt(ColEffTl tool) {
        super(tool);
    }
    
    
    
    /**
     * kernelArray needs at least 9 values. Kernel rejects fewer, and that error is reported
     * through showErrorMessage.
     */
    final void applyConvolution( float [] kernelArray, String filterName ) {
        
        final PntOperable op = canvas.getActiveOperable();
        BufferedImage dest = op.getImage();
        final int width = op.getImageWidth();
        final int height = op.getImageHeight();
        
        int [] origPixels = tool.getPixels( false );
        
        BufferedImage origImg = ImUtils.createArgbImage(width,height);
        origImg.setRGB(0, 0, width,height, origPixels, 0, width);
        
        BufferedImage compositeImg = ImUtils.compositeCanvas( op, origImg, canvas );
        try {
            
            // Alpha is restored only for an operable other than the canvas whose original pixels
            // contain transparency.
            final boolean hasTrans = (op != canvas && ImUtils.hasTransparency(origImg));
            
            // EDGE_NO_OP copies the one-pixel border unchanged, because a 3x3 kernel has no full
            // neighbourhood there.
            ConvolveOp convolveOp = new ConvolveOp(new Kernel(3,3,kernelArray), 
                    ConvolveOp.EDGE_NO_OP, null );
            
            convolveOp.filter( compositeImg, dest );
            
            if( hasTrans ) ImUtils.applyAlphaMask(dest, origImg);
            
            tool.refreshImage(true, true);
        }
        catch( Exception ex ) {
            owner.showErrorMessage( "Error running "+filterName+" filter: "+ex.getMessage() );
        }
    }
}
