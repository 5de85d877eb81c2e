/*
 * Writes a BufferedImage to a file as an uncompressed TIFF with 8-bit red, green and blue samples
 * in a single strip, big-endian as DataOutputStream writes. The layout is fixed: an 8-byte header,
 * a directory of nine 12-byte entries, the three 16-bit sample sizes it points to, then the pixel
 * bytes. writeImage derives every offset from that layout before writing. The image reference is
 * dropped afterwards, so an instance can write only once.
 */
package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class TEn {
    private BufferedImage image;
    private int width;
    private int height;
    private int photometric;
    private int samplesPerPixel;
    private int entryCount;
    private int ifdSize;
    private long stripOffset;
    private int byteCount;

    TEn(BufferedImage image) {
        this.image = image;
    }

    final void write(File file) throws IOException {
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 2048));
            writeImage(stream);
            // Flushed here, so that a failure to write the last bytes is reported, not dropped by close.
            stream.flush();
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (Exception exception) {
                }
        }
    }

    private void writeImage(DataOutputStream stream) throws IOException {
        width = image.getWidth();
        height = image.getHeight();
        int pixels[] = new int[width * height];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
        }
        samplesPerPixel = 3;
        entryCount = 9;
        photometric = 2;
        byteCount = width * height * samplesPerPixel;
        // 2 bytes of entry count, 9 × 12 bytes of entries and 4 bytes of next-directory offset
        // give 114, so the sample sizes start at 122 and the pixels at 128.
        ifdSize = 2 + entryCount * 12 + 4;
        stripOffset = 8 + ifdSize + 6;
        int nextIfd = 0;
        writeHeader(stream);
        // A next-directory offset of 0 marks this as the only directory.
        writeIfd(stream, (int) stripOffset, nextIfd);
        writeBitsPerSample(stream);
        writePixels(stream, pixels);
        image = null;
    }

    private void writePixels(OutputStream out, int pixels[]) throws IOException {
        int total = width * height * samplesPerPixel;
        // Each buffer holds eight rows: a 100-pixel row is 300 bytes, so a chunk is 2400 bytes;
        // the last chunk is cut to what remains, and every chunk is a multiple of 3, so pixels
        // never straddle two writes.
        int chunk = width * (samplesPerPixel * 8);
        byte buffer[] = new byte[chunk];
        for (int k = 0; k < total;) {
            if (k + chunk > total)
                chunk = total - k;
            // Three bytes per pixel, so byte offset 2400 starts at pixel 800.
            int pixel = k / 3;
            for (int n = 0; n < chunk; n += samplesPerPixel) {
                // The alpha byte is dropped; each cast keeps the low 8 bits of the shifted
                // channel.
                buffer[n] = (byte) (pixels[pixel] >> 16);
                buffer[n + 1] = (byte) (pixels[pixel] >> 8);
                buffer[n + 2] = (byte) pixels[pixel];
                pixel++;
            }

            out.write(buffer, 0, chunk);
            k += chunk;
        }

    }

    private static void writeHeader(DataOutputStream stream) throws IOException {
        byte header[] = new byte[8];
        header[0] = 77;
        header[1] = 77;
        header[2] = 0;
        header[3] = 42;
        header[4] = 0;
        header[5] = 0;
        header[6] = 0;
        header[7] = 8;
        stream.write(header);
    }

    private static void writeEntry(DataOutputStream stream, int tag, int type,
            int count, int value) throws IOException {
        // Each entry is 12 bytes: tag and type as shorts, then count and value as ints; a single
        // width of 640 goes out as 0x02800000.
        stream.writeShort(tag);
        stream.writeShort(type);
        stream.writeInt(count);
        // a single SHORT value is left-justified in the 4-byte field
        if (count == 1 && type == 3)
            value <<= 16;
        stream.writeInt(value);
    }

    private void writeIfd(DataOutputStream stream, int stripOffset, int nextIfd) throws IOException {
        int bitsPerSampleOffset = 8 + ifdSize;
        stream.writeShort(entryCount);
        writeEntry(stream, 254, 4, 1, 0);
        writeEntry(stream, 256, 3, 1, width);
        writeEntry(stream, 257, 3, 1, height);
        // With three values the field holds an offset instead, pointing at the sample sizes
        // written right after the directory.
        writeEntry(stream, 258, 3, 3, bitsPerSampleOffset);
        writeEntry(stream, 262, 3, 1, photometric);
        writeEntry(stream, 273, 4, 1, stripOffset);
        writeEntry(stream, 277, 3, 1, samplesPerPixel);
        // Rows per strip equals the height, so all pixels form one strip.
        writeEntry(stream, 278, 3, 1, height);
        writeEntry(stream, 279, 4, 1, byteCount);
        stream.writeInt(nextIfd);
    }

    private static void writeBitsPerSample(DataOutputStream stream) throws IOException {
        stream.writeShort(8);
        stream.writeShort(8);
        stream.writeShort(8);
    }
}
