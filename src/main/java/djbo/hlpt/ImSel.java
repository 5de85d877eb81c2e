package djbo.hlpt;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Custom clipboard handler for images with transparency.  Transparent images
 * are flattened to the current paper colour for the "system clipboard", but
 * are also stored in a file so they can be read back later without losing
 * their transparency.
 */
final class ImSel implements Transferable {

    private Image image;

    /**
     * Export an image to the application's "system clipboard".
     * The image is put into the system clipboard, and if it has transparency
     * it is also written to a file via {@link HFastEncDec} to prevent loss of
     * the transparency details.
     *
     * @param image source image
     * @param hp    main HP instance
     */
    static void exportToClipboard(BufferedImage image, HP hp) {
        // A null image is ignored and leaves the clipboard untouched.
        if (image != null) {
            BufferedImage clipboardImage = image;
            if (ImUtils.hasTransparency(image)) {
                Color pColour = hp.paperColour;
                File secretFile;
                DataOutputStream out = null;
                try {
                    // The file holds width, height and paper colour, then the encoded image.
                    // importFromClipboard reads them in that order.
                    if ((secretFile = HP.fileInSwapDir("hp.cb", false)) != null) {
                        out = new DataOutputStream(new BufferedOutputStream(
                                new FileOutputStream(secretFile), 2048));
                        out.writeInt(image.getWidth());
                        out.writeInt(image.getHeight());
                        out.writeInt(pColour.getRGB());
                        HFastEncDec.encode(image, out);
                    }
                } catch (IOException ioE) {
                    // A failed write is only logged, and the flattened copy still goes to the
                    // clipboard.
                    if (HP.debugLog) {
                        ErrorLogger.logError("Secret clipboard write", ioE);
                    }
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ioE0) {
                            // Ignore
                        }
                    }
                }
                // The system clipboard gets the image painted over the paper colour, so it carries
                // no transparency there.
                clipboardImage = ImUtils.paintedCopy(image, BufferedImage.TYPE_INT_ARGB, hp.paperColour);
            } else {
                // Cleanup the secret clipboard.
                File secretFile;
                // An opaque copy deletes any earlier file, so a later paste cannot restore an
                // older transparent image.
                if ((secretFile = HP.fileInSwapDir("hp.cb", false)) != null) {
                    secretFile.delete();
                }
            }
            ImSel imageSelection;
            imageSelection = new ImSel(clipboardImage);
            Toolkit kit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = kit.getSystemClipboard();
            // No owner is registered, so losing clipboard ownership is not reported.
            clipboard.setContents(imageSelection, null);
        }
    }

    /**
     * Reconcile an image pasted from the system clipboard with the secret
     * file if the clipboard data came from this application.
     *
     * @param inImage source image
     * @param hp       main HP instance
     * @return the image with transparency retained if applicable
     */
    static BufferedImage importFromClipboard(BufferedImage inImage, HP hp) {
        BufferedImage tempIm = null;
        boolean useSecret;
        int rgb = 0;
        int alph;
        int width = inImage.getWidth();
        int height = inImage.getHeight();
        int pColorRGB = hp.paperColour.getRGB();
        DataInputStream in = null;
        File secretFile = null;
        // The file is read only if it exists. Its width and height must match the pasted image,
        // otherwise nothing is decoded.
        if (((secretFile = HP.fileInSwapDir("hp.cb", false)) != null)
                && (secretFile.exists())) {
            useSecret = true;
        } else {
            useSecret = false;
        }
        try {
            if (useSecret) {
                in = new DataInputStream(
                        new BufferedInputStream(
                        new FileInputStream(secretFile), 2048));
                int w = in.readInt();
                int h = in.readInt();
                if ((width == w) && (height == h)) {
                    // Matching uses the paper colour stored at export, not the current one.
                    pColorRGB = in.readInt();
                    tempIm = HFastEncDec.decode(in);
                }
            }
        } catch (IOException ioE) {
            if (HP.debugLog) {
                ErrorLogger.logError("Secret clipboard read", ioE);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ioE0) {
                    // Ignore
                }
            }
        }
        boolean hasContent = false;
        // Only a translucent decoded image is checked. Anything else is rejected.
        if ((tempIm != null) && (tempIm.getColorModel().getTransparency() == Transparency.TRANSLUCENT)) {
            // If we have a translucent image then we may want to check it
            // for content.  It is possible that we received a translucent
            // image from a really funky source but if the image perfectly
            // matches the data we received previously then we can be fairly
            // certain that we can use it.  If it does not match, it's fairly
            // safe to assume that it's not the same image.
            int x, y;
            int i, j;
            i = width - 1;
            j = height - 1;
            hasContent = true;
            for (x = i; x >= 0; x--) {
                for (y = j; y >= 0; y--) {
                    // Clear pixels (value exactly 0) must match the paper colour in the pasted
                    // image, and fully opaque pixels must match exactly. Partly transparent pixels
                    // are not checked. Any mismatch rejects the file.
                    rgb = tempIm.getRGB(x, y);
                    int oRGB = inImage.getRGB(x, y);
                    if (rgb == 0) {
                        if (oRGB != pColorRGB) {
                            hasContent = false;
                            break;
                        }
                    } else {
                        alph = ((rgb) >> 24) & 255;
                        if ((alph == 255) && (oRGB != rgb)) {
                            hasContent = false;
                            break;
                        }
                    }
                }
                if (!hasContent) {
                    break;
                }
            }
        }
        // A file that exists but is rejected is deleted, so it is not tried again.
        if (hasContent) {
            inImage = tempIm;
        } else if (useSecret) {
            // The file was no good
            secretFile.delete();
        }
        return inImage;
    }

    /**
     * Construct a new ImSel to hold the given image
     *
     * @param image initial image set to this property
     */
    private ImSel(Image image) {
        this.image = image;
    }

    /**
     * Get the image stored in this ImSel, if the data flavor matches
     */
    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Only the image flavor is offered, and any other request throws.
        if (!flavor.equals(DataFlavor.imageFlavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }

    /**
     * Check whether the given flavor is supported
     */
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(DataFlavor.imageFlavor);
    }

    /**
     * Get a list of all supported flavors
     */
    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.imageFlavor};
    }
}
