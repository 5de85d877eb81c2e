package djbo.hlpt;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/** PPM and PGM through PED, TIFF through TEn. */
public class FileFormatsTest {

    static BufferedImage sample(boolean grey) {
        BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++) {
                int v = x * 50 + y;
                img.setRGB(x, y, grey ? v << 16 | v << 8 | v : x * 50 << 16 | y * 90 << 8 | (x + y) * 20);
            }
        return img;
    }

    static void assertSamePixels(BufferedImage a, BufferedImage b) {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                assertEquals("pixel " + x + "," + y, a.getRGB(x, y), b.getRGB(x, y));
    }

    static BufferedImage toBuffered(java.awt.Image img) {
        BufferedImage out = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(img, 0, 0, null);
        return out;
    }

    @Test
    public void ppmAndPgmRoundTrip() throws IOException {
        File f = File.createTempFile("hpt", ".ppm");
        BufferedImage colour = sample(false);
        PED.writePpm(colour, f);
        assertSamePixels(colour, toBuffered(PED.readPpm(f)));
        BufferedImage grey = sample(true);
        PED.writePgm(grey, f);
        assertSamePixels(grey, toBuffered(PED.readPgm(f)));
        f.delete();
    }

    @Test
    public void tiffReadsBackThroughImageIO() throws IOException {
        File f = File.createTempFile("hpt", ".tif");
        BufferedImage img = sample(false);
        new TEn(img).write(f);
        assertSamePixels(img, ImageIO.read(f));
        f.delete();
    }
}
