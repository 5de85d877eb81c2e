/*
 * Converts between BufferedImages and binary Netpbm files. The writers pack each pixel into one
 * byte (P5) or three bytes (P6) after a text header: the magic line, an empty '#' comment line,
 * "width height", then "255". The readers parse that header through HeaderReader, check the stated
 * size against the file length with pixelCount, and rebuild opaque ARGB ints for a
 * MemoryImageSource. Their fixed call order of matches, skipComments, readInt, skipLine,
 * skipComments and skipLine depends on each header field ending its own line. Alpha is dropped on
 * write, and both readers set alpha to 0xFF.
 */
package djbo.hlpt;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes binary Netpbm image files: PGM (greyscale) and
 * PPM (full colour).
 */
final class PED {
	

    static void writePpm(BufferedImage source, File file) throws IOException {

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        int[] sourceRgbs = source.getRGB(
        	0,	//startX
        	0,	//startY
        	sourceWidth,
        	sourceHeight,
            null, 0, sourceWidth);

        byte[] destData = new byte[3 * sourceRgbs.length];
        int destIndex = 0;

        // Splits each ARGB int into red, green and blue bytes and drops alpha; for example,
        // 0xFF336699 writes 0x33, 0x66 and 0x99.
        for (int s = 0; s < sourceRgbs.length; s++) {
            destData[destIndex++] = (byte)(
                (sourceRgbs[s] >> 16) & 0xFF);	//red
            destData[destIndex++] = (byte)(
                (sourceRgbs[s] >> 8) & 0xFF);	//green
            destData[destIndex++] = (byte)(
                sourceRgbs[s] & 0xFF);			//blue
        }

        FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
	        out.write("P6\n".getBytes());
	        out.write("#\n".getBytes());
	        out.write((sourceWidth + " " + sourceHeight + "\n255\n").getBytes());
	        out.write(destData);
        } finally {
			if (out != null) {try { out.close(); } catch (Exception e2) {}}}
    }

    static void writePgm(BufferedImage source, File file)
    	throws IOException {

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        int[] sourceRgbs = source.getRGB(
        	0,	//startX
        	0,	//startY
        	sourceWidth,
        	sourceHeight,
            null, 0, sourceWidth);

        byte[] destData = new byte[sourceRgbs.length];
        int destIndex = 0;

        // Only the low (blue) byte is kept, which equals the grey level when red, green and blue
        // are equal.
        for (int s = 0; s < sourceRgbs.length; s++) {
            //(works with greyscales, anyway)
            destData[destIndex++] = (byte)(sourceRgbs[s] & 0xFF);}	//blue

        FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
	        out.write("P5\n".getBytes());
	        out.write("#\n".getBytes());
	        out.write((sourceWidth + " " + sourceHeight + "\n255\n").getBytes());
	        out.write(destData);
        } finally {
			if (out != null) {try { out.close(); } catch (Exception e2) {}}}
    }


    static Image readPpm(File file) throws IOException {

    	HeaderReader in = null;
    	byte[] bufferR = null, bufferG = null, bufferB = null;
    	int width = 0, height = 0, vals = 0;
    	try {
	        in = new HeaderReader(file);
	        if (in.matches("P6\n")) {
	        	in.skipComments('#');
	            width = in.readInt();
	            height = in.readInt();
	            vals = pixelCount(width, height, 3, file);
	            // For the header P6, #, "4 2", 255, the second readInt leaves current on the
	            // newline, so this skipLine does nothing. skipComments then reads the '2' of 255,
	            // and the next skipLine consumes the rest of that line, which leaves the stream at
	            // the first raster byte.
	            in.skipLine();
	            in.skipComments('#');
	            in.skipLine();
	            byte buffer[] = in.readBytes(3 * vals);
	            bufferR = deinterleaveChannel(0, buffer, vals);
	            bufferG = deinterleaveChannel(1, buffer, vals);
	            bufferB = deinterleaveChannel(2, buffer, vals);
	        } else {
	        	throw new IOException(file.getAbsolutePath() + ": unexpected number in header for PPM"); }
    	} finally {
    		if (in != null) { try { in.close(); } catch (Exception e) {}}}


        int[] rgbs = new int[vals];

        for (int r = 0; r < rgbs.length; r++) {
            // Each byte is widened through unsignedByte before shifting, so 0xC8 gives 200 rather
            // than a negative int whose sign bits would overwrite the alpha.
            rgbs[r] = 0xFF000000 +
                (unsignedByte(bufferR[r]) << 16 |
                 unsignedByte(bufferG[r]) << 8 |
                 unsignedByte(bufferB[r]));}

        MemoryImageSource mSrc = new MemoryImageSource(
        	width, height, rgbs, 0, width);

        return Toolkit.getDefaultToolkit().createImage(mSrc);
    }


    static Image readPgm(File file) throws IOException {

    	HeaderReader in = null;
    	int width = 0, height = 0, vals = 0;
    	byte[] greys = null;
    	try {
	        in = new HeaderReader(file);
	        if (in.matches("P5\n")) {	// "P5\n" for PGM "P6\n" for PPM
	        	in.skipComments('#');
	            width = in.readInt();
	            height = in.readInt();
	            vals = pixelCount(width, height, 1, file);
	            in.skipLine();
	            in.skipComments('#');
	            in.skipLine();
	            greys = in.readBytes(3 * vals);
	        } else {
	        	throw new IOException(file + " : unexpected number in header for PGM"); }
    	} finally {
    		if (in != null) { try { in.close(); } catch (Exception e) {}}}

        int[] rgbs = new int[vals];
        for (int r = 0; r < rgbs.length; r++) {
            rgbs[r] = 0xFF000000 +
                //(works with greyscales, anyway)
                (unsignedByte(greys[r]) * 0x010101);}

        MemoryImageSource mSrc = new MemoryImageSource(
        	width, height, rgbs, 0, width);

        return Toolkit.getDefaultToolkit().createImage(mSrc);
    }


    private static final class HeaderReader extends FileInputStream {

        private char current;

        HeaderReader(File file) throws IOException {
        	super(file);
        }

        private boolean matches(String str) throws IOException {
            byte b[] = new byte[str.length()];
            read(b, 0, str.length());
            if (str.compareTo(new String(b)) == 0) {
                return true;
            } else {
                return false; }
        }
        /** The end of the file, read before the header is done, is an error, not a character. */
        private void advance() throws IOException {
            // Without this check, -1 would be cast to char 0xFFFF, which is neither a newline nor
            // a space char, so skipLine and readInt would never stop.
            int c = read();
            if (c < 0) { throw new EOFException(); }
            current = (char)c;
        }
        /**
         * Skips spaces, then collects characters up to the next space or newline and leaves
         * current on that delimiter. A token with no digits makes parseInt throw
         * NumberFormatException.
         */
        private int readInt() throws IOException {
            String str = "";
            while ((current != '\n') &&
                (Character.isSpaceChar(current))) { advance(); }
            while ((current != '\n') &&
                (!Character.isSpaceChar(current))) { str += current;
                advance(); }
            return Integer.parseInt(str);
        }
        private void skipLine() throws IOException {
            while (current != '\n') { advance(); }
        }
        /**
         * Each pass reads a new character first, so on return current holds the first character of
         * the first line that does not start with commentStart.
         */
        private void skipComments(char commentStart) throws IOException {
            while (true) {
            	advance();
            	if (current != commentStart) { return; }
            	skipLine();
            }
        }
        private byte[] readBytes(int size) throws IOException {
            byte b[] = new byte[size];
            read(b, 0, size);
            return b;
        }

        @Override
        public void close() {
        	try { super.close(); }
        	catch(IOException ioe) { }
        }
	}

    private static byte[] deinterleaveChannel(
    	int channel, byte[] buffer, int count) {

        byte[] res = new byte[count];

        // Takes every third byte, starting at the channel offset; channel 1 of R,G,B,R,G,B takes
        // bytes 1 and 4.
        for (int r = channel, i = 0; r < buffer.length;
             r+=3, i++) {
            res[i] = buffer[r]; }

        return res;
    }

    private static int pixelCount(int width, int height,
    	int bytesPerPixel, File file) throws IOException {
        if (width < 0 || height < 0) {
        	throw new IOException(file + ": invalid image size in header"); }
        // The product is taken as a long so that a size such as 50000 x 50000 does not overflow
        // int.
        long pixels = (long) width * height;
        // The 3x bound keeps readPpm's 3 * vals buffer within int range. The file-length bound
        // rejects a header that claims more pixel data than the whole file holds.
        if (3L * pixels > Integer.MAX_VALUE
        		|| pixels * bytesPerPixel > file.length()) {
        	throw new IOException(file + ": image size in header exceeds file data"); }
        return (int) pixels;
    }

    private static int unsignedByte(byte b) {
        // Maps -128..-1 to 128..255; for example, -1 gives 255.
        if (b < 0) { return b + 256; } else { return b; }}
}
