/*
 * Drives the Transform tool through its tabs as a user would, on a 40 x 20 image split into four
 * coloured quarters, and checks the image size and chosen pixel colours after each step. Each test
 * resets the shared window with fresh, chooses the tool, selects a tab by index, then clicks
 * buttons, types into fields, drags on the canvas or presses Enter, all through the event thread.
 * Most tests then undo once and check that the step before comes back. The last two tests work on
 * a selection overlay instead of the whole image.
 */
package djbo.hlpt;

import static djbo.hlpt.TestHP.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The Transform tool's tabs on the image and on a selection, each undone in one step. */
public class TransformTest {

    /**
     * Plain 24-bit RGB values, comparable with TestHP.rgb, which masks off the alpha byte.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;

    /** Quarters red, green / blue, yellow. */
    static BufferedImage quarters(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        int[] c = {RED, GREEN, BLUE, YELLOW};
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(c[i]));
            // The column comes from i % 2 and the row from i / 2, so at 40 x 20 red covers x 0..19
            // and y 0..9, green x 20..39 and y 0..9, blue x 0..19 and y 10..19, and yellow x
            // 20..39 and y 10..19.
            g.fillRect(i % 2 * w / 2, i / 2 * h / 2, w / 2, h / 2);
        }
        return img;
    }

    /** A 40 x 20 quartered image with the Transform tool on that tab. */
    static TrnsTl open(int tab) {
        HP hp = fresh(40, 20);
        // Replaces the white image from fresh before the tool is chosen, so the tool starts on the
        // quarters.
        onEdt(() -> hp.canvas.setImage(quarters(40, 20)));
        TrnsTl t = tool(TrnsTl.class);
        // The tests use index 0 for size, 1 for flip, 2 for rotate, 3 for skew and 4 for
        // perspective.
        onEdt(() -> ((JTabbedPane) t.controlPanel).setSelectedIndex(tab));
        return t;
    }

    /** The control of the tool's options with that tooltip or text (any, for null). */
    static <T extends Component> T find(Container c, Class<T> type, String tip) {
        for (Component k : c.getComponents()) {
            // Matches a tooltip on any component of the type, or a button's text; a null tip takes
            // the first component of the type, depth first.
            if (type.isInstance(k) && (tip == null || tip.equals(((JComponent) k).getToolTipText()) || k instanceof AbstractButton && tip.equals(((AbstractButton) k).getText()))) return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type, tip) : null;
            if (t != null) return t;
        }
        return null;
    }

    static void click(TrnsTl t, String tip) {
        // The method reference runs find on the calling thread at once; only doClick runs on the
        // event thread.
        onEdt(find(t.controlPanel, AbstractButton.class, tip)::doClick);
    }

    static void type(TrnsTl t, String tip, String text) {
        onEdt(() -> find(t.controlPanel, JTextComponent.class, tip).setText(text));
    }

    static void enter() {
        // The '\n' character makes key send KEY_TYPED as well; Enter applies the pending
        // transform.
        key(KeyEvent.VK_ENTER, '\n', 0);
    }

    static void undo() {
        onEdt(hp.canvas::undo);
    }

    /**
     * xyRgb holds triples of x, y and expected colour; comparing strings and hex shows both sides
     * readably on failure.
     */
    static void assertImage(int w, int h, int... xyRgb) {
        assertEquals(w + " x " + h, image().getWidth() + " x " + image().getHeight());
        for (int i = 0; i < xyRgb.length; i += 3) assertEquals(Integer.toHexString(xyRgb[i + 2]), Integer.toHexString(rgb(xyRgb[i], xyRgb[i + 1])));
    }

    @Test
    public void sizeByDraggingTheCornerMarker() {
        TrnsTl t = open(0);
        assertEquals(4, t.trackedItems.stream().filter(o -> o instanceof GhostPointMarkerGraphOvrl).count()); // one a corner
        // Moving the corner from pixel (39, 19) to (20, 10) halves each side, so each quarter
        // becomes 10 x 5 and the points checked next sit at their centres.
        drag(39, 19, 30, 15, 20, 10);
        enter();
        assertImage(20, 10, 5, 2, RED, 15, 2, GREEN, 5, 7, BLUE, 15, 7, YELLOW);
        undo();
        assertImage(40, 20, 30, 5, GREEN, 10, 15, BLUE);
    }

    @Test
    public void flipHorizontallyThenVertically() {
        TrnsTl t = open(1);
        click(t, "Flip horizontally");
        assertImage(40, 20, 0, 0, GREEN, 39, 0, RED, 0, 19, YELLOW);
        click(t, "Flip vertically");
        assertImage(40, 20, 0, 0, YELLOW, 39, 19, RED);
        undo();
        // One undo takes back only the vertical flip: green returns to the top left and blue to
        // the bottom right.
        assertImage(40, 20, 0, 0, GREEN, 39, 19, BLUE);
    }

    @Test
    public void rotateRightAngleAndOther() {
        TrnsTl t = open(2);
        RotCtrlPl rot = find(t.controlPanel, RotCtrlPl.class, null);
        click(t, "90");
        onEdt(rot.getIconButton()::doClick);
        // A quarter turn clockwise moves the bottom-left blue to the top left and the top-left red
        // to the top right.
        assertImage(20, 40, 0, 0, BLUE, 19, 0, RED, 0, 39, YELLOW, 19, 39, GREEN);
        undo();
        assertImage(40, 20, 0, 0, RED);
        // 135° clockwise: the corners of the grown bounds are paper, red goes right, blue up
        onEdt(() -> {
            rot.getAngleField().setText("135");
            find(rot, AbstractButton.class, "Choose rotation (0 to 360 degrees to the right)").doClick();
            rot.getIconButton().doClick();
        });
        // The third argument is a delta of 1; the turned bounds are 40 cos 45° + 20 sin 45° = 60 x
        // 0.707 ≈ 42.4 on each side.
        assertEquals(43, image().getWidth(), 1);
        assertEquals(43, image().getHeight(), 1);
        assertImage(image().getWidth(), image().getHeight(), 0, 0, WHITE, 32, 18, RED, 18, 32, GREEN, 25, 11, BLUE, 11, 25, YELLOW);
        undo();
        assertImage(40, 20, 0, 0, RED);
        // after the undo the tool turns the restored image, not the undone one
        onEdt(rot.getIconButton()::doClick);
        // The angle field still holds 135, so one click turns the restored 40 x 20 image again.
        assertImage(image().getWidth(), image().getHeight(), 0, 0, WHITE, 32, 18, RED, 18, 32, GREEN, 25, 11, BLUE, 11, 25, YELLOW);
    }

    @Test
    public void skewBothWays() {
        TrnsTl t = open(3);
        // 30°: the top row moves right by 20 tan 30 = 11.5
        type(t, "Apply horizontal skew (-89 to 89 degrees)", "30");
        enter();
        // Width 52 is 40 plus the 11.5 shift rounded up; the bottom-right corner is left as paper.
        assertImage(52, 20, 0, 0, WHITE, 14, 1, RED, 50, 1, GREEN, 1, 18, BLUE, 51, 19, WHITE);
        undo();
        // A negative angle shifts the bottom row right instead, so the bottom-left corner becomes
        // paper.
        type(t, "Apply horizontal skew (-89 to 89 degrees)", "-30");
        enter();
        assertImage(52, 20, 1, 1, RED, 0, 19, WHITE, 14, 18, BLUE, 50, 18, YELLOW);
        undo();
        assertImage(40, 20, 0, 0, RED, 39, 19, YELLOW);
    }

    @Test
    public void perspectiveByDraggingACorner() {
        open(4);
        // Pulls the top-right corner inward to (30, 8), so the old corner at (38, 1) becomes paper
        // while the other three corners keep their colours.
        drag(39, 0, 35, 3, 30, 8);
        enter();
        assertImage(image().getWidth(), image().getHeight(), 38, 1, WHITE, 2, 2, RED, 2, 17, BLUE, 36, 17, YELLOW);
        undo();
        assertImage(40, 20, 38, 1, GREEN);
    }

    @Test
    public void perspectiveWithUnmovedCornersKeepsTheSizeAndPixels() {
        open(4);
        // Qualified because the class's own click methods hide the statically imported one;
        // pressing and releasing on one pixel leaves the corners where they were.
        TestHP.click(39, 0);
        enter();
        assertImage(40, 20, 0, 0, RED, 39, 0, GREEN, 0, 19, BLUE, 39, 19, YELLOW, 19, 9, RED, 20, 10, YELLOW);
    }

    @Test
    public void afterTheDeselectButtonTheWholeImageKeepsItsSize() {
        fresh(40, 20);
        onEdt(() -> hp.canvas.selectionArea.setOverlay(new ImGraphOvrl(quarters(10, 6), 5, 4, 1f, hp.canvas)));
        tool(TrnsTl.class);
        onEdt(hp.selectionAreaButton::doClick);
        enter();
        // The 10 x 6 overlay lands at (5, 4) through (14, 9) and the pixels beyond stay white,
        // with the image still 40 x 20.
        assertImage(40, 20, 5, 4, RED, 14, 9, YELLOW, 15, 10, WHITE);
    }

    @Test
    public void transformsTheSelectionOnly() {
        fresh(40, 20);
        onEdt(() -> {
            hp.canvas.selectionArea.setOverlay(new ImGraphOvrl(quarters(10, 6), 5, 4, 1f, hp.canvas));
            hp.canvas.finishOperation(false, true);
        });
        TrnsTl t = tool(TrnsTl.class);
        onEdt(() -> ((JTabbedPane) t.controlPanel).setSelectedIndex(1));
        click(t, "Flip horizontally");
        BufferedImage sel = hp.canvas.selectionArea.getImage();
        assertEquals(GREEN, sel.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(RED, sel.getRGB(9, 0) & 0xFFFFFF);
        // The flip changes the selection's own image, while the canvas under it at (5, 4) stays
        // white.
        assertImage(40, 20, 5, 4, WHITE);
        // the size tab scales it in place to the size typed
        onEdt(() -> ((JTabbedPane) t.controlPanel).setSelectedIndex(0));
        type(t, "New width", "20");
        type(t, "New height", "12");
        enter();
        // Scaling keeps the top-left corner at (5, 4); pixel (2, 10) lies in the doubled
        // bottom-left quarter, yellow after the flip.
        assertEquals(new java.awt.Rectangle(5, 4, 20, 12), hp.canvas.selectionArea.getImageBounds());
        assertEquals(YELLOW, hp.canvas.selectionArea.getImage().getRGB(2, 10) & 0xFFFFFF);
        // The first undo reverses only the scaling, leaving the flipped 10-wide image; the second
        // reverses the flip.
        undo();
        sel = hp.canvas.selectionArea.getImage();
        assertEquals(10, sel.getWidth());
        assertEquals(GREEN, sel.getRGB(0, 0) & 0xFFFFFF);
        undo();
        assertEquals(RED, hp.canvas.selectionArea.getImage().getRGB(0, 0) & 0xFFFFFF);
    }
}
