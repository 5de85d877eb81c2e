/*
 * Checks each filter of the colour and effects tool by painting a small image of known colours,
 * choosing the filter's entry in the tool's combo boxes, then setting a bar's spinner or pressing
 * Apply and reading pixels back. filter paints the pixels and then sets a copy as the canvas
 * image, so the filter starts from them. find walks the tool's control panel breadth-first and
 * keeps only showing components, which lets bar and press index just the chosen filter's controls.
 * resetGives checks that Reset restores the original; undoGives serves filters that show no Reset,
 * whose result only canvas undo takes back.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.Test;

/**
 * Each filter of the colour and effects tool, chosen in its combo and run by moving its control
 * (typing into the bar's field) or pressing Apply; Reset (or, for one-shot filters, Undo) puts the
 * image back.
 */
public class FiltersTest {

    /**
     * Opens a w x h image filled with rgb, then with each rectangle (x, y, w, h, rgb) of more,
     * and chooses the tool and the filter of that class.
     */
    private static void filter(Class<? extends Filt> type, int w, int h, int rgb, int... more) {
        fresh(w, h);
        fill(0, 0, w, h, rgb);
        // more is read five ints at a time, one rectangle each.
        for (int i = 0; i < more.length; i += 5) fill(more[i], more[i + 1], more[i + 2], more[i + 3], more[i + 4]);
        // The copy, not the painted fresh image, becomes the canvas image the filter starts from.
        onEdt(() -> hp.canvas.setImage(ImUtils.copyImage(image())));
        tool(ColEffTl.class);
        onEdt(() -> {
            for (JComboBox<?> c : find(JComboBox.class)) {
                // Every matching entry is selected in turn, so in each combo the last match wins.
                for (int i = 0; i < c.getItemCount(); i++) if (type.isInstance(c.getItemAt(i))) c.setSelectedIndex(i);
            }
        });
    }

    private static void fill(int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) for (int j = y; j < y + h; j++) image().setRGB(i, j, rgb);
    }

    /** The showing components of that type in the tool's options, in order. */
    private static <T extends Component> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<T>();
        List<Component> all = new ArrayList<Component>();
        all.add(hp.currentTool.controlPanel);
        // all grows while it is scanned, so the index loop also visits children added during the
        // scan, breadth-first and without recursion.
        for (int i = 0; i < all.size(); i++) {
            Component c = all.get(i);
            if (c instanceof Container) for (Component k : ((Container) c).getComponents()) all.add(k);
            // Hidden components, such as other filters' controls, are skipped, so indexes count
            // only what the chosen filter shows.
            if (type.isInstance(c) && c.isShowing()) found.add(type.cast(c));
        }
        return found;
    }

    /** Types v into the field of the filter's i-th bar. */
    private static void bar(int i, double v) {
        // The spinner is the typed field beside each bar; i follows find's breadth-first order.
        onEdt(() -> find(JSpinner.class).get(i).setValue(v));
    }

    /** Clicks Apply or Reset, which must be shown and enabled. */
    private static void press(String text) {
        onEdt(() -> {
            // get() throws if no showing button has that text, which fails the test.
            JButton b = find(JButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
            assertTrue(text + " enabled", b.isEnabled());
            // doClick(0) presses the button with no hold time.
            b.doClick(0);
        });
    }

    private static void resetGives(int x, int y, int rgb) {
        press("Reset");
        assertEquals(rgb, rgb(x, y));
    }

    private static void undoGives(int x, int y, int rgb) {
        // One-shot filters show no Reset button, so the image can only come back through undo.
        assertTrue(find(JButton.class).stream().noneMatch(b -> "Reset".equals(b.getText())));
        onEdt(hp.canvas::undo);
        assertEquals(rgb, rgb(x, y));
    }

    @Test
    public void rgbAddsToRed() {
        filter(RGBFilt.class, 4, 4, 0x646464);
        bar(0, 50);
        // A bar value of 50 takes red 0x64 (100) to 0xE4 (228), an add of 128.
        assertEquals(0xE46464, rgb(1, 1));
        resetGives(1, 1, 0x646464);
    }

    @Test
    public void aNewImageIsFilteredNotThePixelsOfTheOld() {
        filter(RGBFilt.class, 4, 4, 0x646464);
        bar(0, 50);
        onEdt(() -> hp.canvas.setImage(ImUtils.createPaintedImage(6, 5, new Color(0x000064))));
        bar(0, 25);
        // Both (5, 4), outside the old 4x4 size, and (0, 0) get red 0x40 from a bar of 25, so the
        // new dark-blue pixels were filtered, not the old grey.
        assertEquals(0x400064, rgb(5, 4));
        assertEquals(0x400064, rgb(0, 0));
    }

    @Test
    public void hsbTurnsTheHue() {
        filter(HSBFilt.class, 4, 4, 0xFF0000);
        bar(0, 100);
        // A value of 100 on the hue bar turns pure red to cyan, half a turn of hue.
        assertEquals(0x00FFFF, rgb(1, 1));
        resetGives(1, 1, 0xFF0000);
    }

    @Test
    public void hslLightens() {
        filter(HSLFilt.class, 4, 4, 0x808080);
        bar(2, 100);
        // At 100 on the third bar mid-grey becomes white.
        assertEquals(0xFFFFFF, rgb(1, 1));
        resetGives(1, 1, 0x808080);
    }

    @Test
    public void gammaLockedBrightensAllChannels() {
        filter(GammaFilt.class, 4, 4, 0x808080);
        bar(0, 25);
        int c = rgb(1, 1);
        assertTrue((c & 0xFF) > 0xB0);
        // With the channels locked all three move together: blue rises above 0xB0 and red equals
        // it.
        assertEquals(c & 0xFF, c >> 16);
        resetGives(1, 1, 0x808080);
    }

    @Test
    public void temperatureWarmsAndTintTurnsMagenta() {
        filter(TTFilt.class, 4, 4, 0xC0C0C0);
        bar(0, 100);
        Color c = new Color(rgb(1, 1));
        // Warm means red above green above blue.
        assertTrue(c.getRed() > c.getGreen() && c.getGreen() > c.getBlue());
        // Temperature goes back to 0 first so only the tint acts next.
        bar(0, 0);
        bar(1, 500);
        c = new Color(rgb(1, 1));
        // The magenta tint pulls green at least 20 below both red and blue.
        assertTrue(c.getGreen() < c.getRed() - 20 && c.getGreen() < c.getBlue() - 20);
        resetGives(1, 1, 0xC0C0C0);
    }

    @Test
    public void contrastSpreadsFromMidGrey() {
        // The left half is 0x606060 and the right half, from x 2, is 0xA0A0A0, one on each side of
        // mid-grey.
        filter(ContrastFilt.class, 4, 4, 0x606060, 2, 0, 2, 4, 0xA0A0A0);
        bar(0, 50);
        assertEquals(0x424242, rgb(0, 0));
        // Contrast 50 moves the two greys outward, 0x60 to 0x42 and 0xA0 to 0xBF.
        assertEquals(0xBFBFBF, rgb(3, 0));
        resetGives(3, 0, 0xA0A0A0);
    }

    @Test
    public void thresholdPaintsWhereBrighter() {
        filter(ThresFilt.class, 4, 4, 0x202020, 2, 0, 2, 4, 0xE0E0E0);
        press("Apply");
        assertEquals(0x202020, rgb(0, 0));
        // The dark half keeps its colour and the brighter half is painted, here to 0.
        assertEquals(0, rgb(3, 0));
        resetGives(3, 0, 0xE0E0E0);
    }

    @Test
    public void blackAndWhiteSplitsAtMidGrey() {
        filter(BnWFilt.class, 4, 4, 0x404040, 2, 0, 2, 4, 0xC0C0C0);
        press("Apply");
        assertEquals(0, rgb(0, 0));
        // 0x40 falls below mid-grey and goes to black, 0xC0 above and goes to white.
        assertEquals(0xFFFFFF, rgb(3, 0));
        resetGives(3, 0, 0xC0C0C0);
    }

    @Test
    public void invertIsUndone() {
        filter(InvFilt.class, 4, 4, 0x102030);
        press("Apply");
        // Each channel is taken from 255: 0x10 to 0xEF, 0x20 to 0xDF, 0x30 to 0xCF.
        assertEquals(0xEFDFCF, rgb(1, 1));
        undoGives(1, 1, 0x102030);
    }

    @Test
    public void grayKeepsTheBrightness() {
        filter(GrayFilt.class, 4, 4, 0xC08040);
        press("Apply");
        // The expected 0x8C (140) agrees with 0.299 R + 0.587 G + 0.114 B for 0xC08040: 57.4 +
        // 75.1 + 7.3.
        assertEquals(0x8C8C8C, rgb(1, 1));
        resetGives(1, 1, 0xC08040);
    }

    @Test
    public void colourFilterDarkensThroughThePaint() {
        filter(ColFilt.class, 4, 4, 0xFFFFFF);
        onEdt(() -> hp.canvas.setPaint(Color.red, null));
        press("Apply");
        // Red paint over white keeps only the red channel.
        assertEquals(0xFF0000, rgb(1, 1));
        undoGives(1, 1, 0xFFFFFF);
    }

    @Test
    public void sepiaTones() {
        filter(SepiaFilt.class, 4, 4, 0x808080);
        press("Apply");
        Color c = new Color(rgb(1, 1));
        assertTrue(c.getRed() > c.getGreen() && c.getGreen() > c.getBlue());
        resetGives(1, 1, 0x808080);
    }

    @Test
    public void sharpenDarkensAGreyDot() {
        filter(SharpFilt.class, 5, 5, 0xFFFFFF, 2, 2, 1, 1, 0x808080);
        bar(0, 100);
        // At 100 the grey dot on white is pushed all the way to black.
        assertEquals(0, rgb(2, 2));
        resetGives(2, 2, 0x808080);
    }

    @Test
    public void unsharpMaskDarkensAGreyDot() {
        filter(UnsharpFilt.class, 9, 9, 0xFFFFFF, 4, 4, 1, 1, 0x808080);
        bar(0, 200);
        // The grey dot at the centre of 9x9 white gets darker than 0x60.
        assertTrue((rgb(4, 4) & 0xFF) < 0x60);
        resetGives(4, 4, 0x808080);
    }

    @Test
    public void blurSpreadsADot() {
        filter(BlurFilt.class, 9, 9, 0xFFFFFF, 4, 4, 1, 1, 0);
        bar(0, 1);
        assertNotEquals(0, rgb(4, 4));
        // Radius 1 lightens the black dot and greys its right neighbour.
        assertNotEquals(0xFFFFFF, rgb(5, 4));
        resetGives(4, 4, 0);
    }

    @Test
    public void edgeFeatherFadesTheBorderIntoThePaint() {
        filter(EdgeFthFilt.class, 20, 20, 0xFFFFFF);
        bar(0, 5);
        // The border column at x 0 ends darker than x 3, while the centre stays white.
        assertTrue((rgb(0, 10) & 0xFF) < (rgb(3, 10) & 0xFF));
        assertEquals(0xFFFFFF, rgb(10, 10));
        resetGives(0, 10, 0xFFFFFF);
    }

    @Test
    public void edgeDetectBlackensFlatAreas() {
        filter(EdgeDctFilt.class, 9, 9, 0xFFFFFF, 3, 3, 3, 3, 0);
        press("Apply");
        assertEquals(0, rgb(1, 1));
        // Flat white at (1, 1) goes black, while (2, 4), just left of the square at 3..5, sits on
        // the edge and goes white.
        assertEquals(0xFFFFFF, rgb(2, 4));
        resetGives(1, 1, 0xFFFFFF);
    }

    @Test
    public void oilPaintingRemovesAThinLine() {
        filter(OilFilt.class, 9, 9, 0xFFFFFF, 4, 0, 1, 9, 0);
        press("Apply");
        // The one-pixel black column at x 4 is replaced by the white around it.
        assertEquals(0xFFFFFF, rgb(4, 4));
        undoGives(4, 4, 0);
    }

    @Test
    public void embossMakesFlatAreasMidGrey() {
        filter(EmbFilt.class, 9, 9, 0xFFFFFF, 3, 3, 3, 3, 0);
        press("Apply");
        assertEquals(0x808080, rgb(1, 1));
        // Flat areas give mid-grey, while the square's corner at (3, 3) does not.
        assertNotEquals(0x808080, rgb(3, 3));
        resetGives(1, 1, 0xFFFFFF);
    }

    @Test
    public void chromeTurnsGrey() {
        filter(ChromeFilt.class, 8, 8, 0xFFFFFF);
        press("Apply");
        int c = rgb(4, 4);
        assertNotEquals(0xFFFFFF, c);
        // The result is darker than white, with red equal to blue.
        assertEquals(c & 0xFF, c >> 16);
        resetGives(4, 4, 0xFFFFFF);
    }

    @Test
    public void noiseReduceRemovesASinglePixel() {
        filter(NoiseRedFilt.class, 9, 9, 0xFFFFFF, 4, 4, 1, 1, 0);
        press("Apply");
        // A lone black pixel in white is removed.
        assertEquals(0xFFFFFF, rgb(4, 4));
        undoGives(4, 4, 0);
    }
}
