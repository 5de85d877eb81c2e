package djbo.hlpt;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Fast lossless image dump for temp and swap files: magic and version, type, width, height, then
 * the raw raster data row by row (ints, shorts or bytes, as the type stores them).
 */
final class HFastEncDec {

    /** "HFE" and format version 1. */
    private static final int MAGIC = 0x48464501;

    private HFastEncDec() {}

    /** Overwrites f with the encoded image. */
    static void encode(BufferedImage im, File f) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            encode(im, out);
        }
    }

    /**
     * The type is kept, except that custom and palette images are stored as INT_ARGB, or INT_RGB
     * when they have no alpha. Flushes but does not close out.
     */
    static void encode(BufferedImage im, DataOutputStream out) throws IOException {
        int w = im.getWidth(), h = im.getHeight(), t = im.getType();
        if (t == BufferedImage.TYPE_CUSTOM || t == BufferedImage.TYPE_BYTE_BINARY
                || t == BufferedImage.TYPE_BYTE_INDEXED) {
            BufferedImage c = new BufferedImage(w, h, im.getColorModel().hasAlpha()
                    ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            c.setRGB(0, 0, w, h, im.getRGB(0, 0, w, h, null, 0, w), 0, w);
            im = c;
            t = c.getType();
        }
        out.writeInt(MAGIC);
        out.writeInt(t);
        out.writeInt(w);
        out.writeInt(h);
        WritableRaster r = im.getRaster();
        Object row = null;
        ByteBuffer b = null;
        for (int y = 0; y < h; y++) {
            row = r.getDataElements(0, y, w, 1, row);
            if (row instanceof byte[]) {
                out.write((byte[]) row);
                continue;
            }
            if (b == null) { b = ByteBuffer.allocate(rowBytes(r, row)); }
            if (row instanceof int[]) { b.asIntBuffer().put((int[]) row); }
            else { b.asShortBuffer().put((short[]) row); }
            out.write(b.array());
        }
        out.flush();
    }

    /** Reads one image written by encode; bad or stale data gives an IOException. */
    static BufferedImage decode(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) { throw new IOException("Not a fast image, or an old format"); }
        int t = in.readInt(), w = in.readInt(), h = in.readInt();
        if (t < BufferedImage.TYPE_INT_RGB || t > BufferedImage.TYPE_USHORT_GRAY || w < 1 || h < 1
                || (long) w * h > Integer.MAX_VALUE / 4) {
            throw new IOException("Bad fast image header");
        }
        BufferedImage im = new BufferedImage(w, h, t);
        WritableRaster r = im.getRaster();
        Object row = r.getDataElements(0, 0, w, 1, null);
        byte[] b = row instanceof byte[] ? (byte[]) row : new byte[rowBytes(r, row)];
        for (int y = 0; y < h; y++) {
            in.readFully(b);
            if (row instanceof int[]) { ByteBuffer.wrap(b).asIntBuffer().get((int[]) row); }
            else if (row instanceof short[]) { ByteBuffer.wrap(b).asShortBuffer().get((short[]) row); }
            r.setDataElements(0, y, w, 1, row);
        }
        return im;
    }

    private static int rowBytes(WritableRaster r, Object row) {
        return Array.getLength(row) * DataBuffer.getDataTypeSize(r.getTransferType()) / 8;
    }
}
