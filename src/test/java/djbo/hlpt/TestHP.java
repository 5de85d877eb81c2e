package djbo.hlpt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** One main window for all tests, with its settings in a temporary folder, driven as a user would. */
final class TestHP {

    static HP hp;

    /** The window, showing a new white w x h image at zoom 1, painting black, with no tool chosen. */
    static HP fresh(int w, int h) {
        onEdt(() -> {
            if (hp == null) {
                try {
                    HP.tempDir = Files.createTempDirectory("hpt").toFile();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                PFileManager.loadProperties();
                // the information boxes that offer "Do not show again" would stop the tests
                PFileManager.putBoolean("dont_show_sel_area_nochange", true);
                PFileManager.putBoolean("dont_show_sel_area_float_trans", true);
                hp = new HP();
                hp.setVisible(true);
            }
            hp.deselectTool();
            hp.canvas.selectionArea.reset();
            hp.canvas.setImage(hp.blankImage(w, h));
            hp.canvas.setZoom(1f);
            hp.canvas.setPaint(java.awt.Color.black, null);
            hp.validate();
        });
        return hp;
    }

    static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** Chooses the palette's tool of that class. */
    static <T extends Tl> T tool(Class<T> type) {
        Object[] found = new Object[1];
        onEdt(() -> found[0] = hp.chooseTool(type));
        return type.cast(found[0]);
    }

    /** A mouse event of the canvas at the centre of image pixel (x, y). */
    static void mouse(int id, int x, int y) {
        onEdt(() -> {
            ImCanv c = hp.canvas;
            float z = c.getZoom();
            int ox = Math.max(0, (c.getWidth() - Math.round(c.getImageWidth() * z)) / 2);
            int oy = Math.max(0, (c.getHeight() - Math.round(c.getImageHeight() * z)) / 2);
            int mods = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, ox + (int) ((x + 0.5f) * z),
                    oy + (int) ((y + 0.5f) * z), 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Press at the first point, drag through the others, release at the last. */
    static void drag(int... xy) {
        mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
        mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static void click(int x, int y) {
        drag(x, y);
    }

    /** A key pressed (and released) on the canvas; ch is KeyEvent.CHAR_UNDEFINED for non-text keys. */
    static void key(int code, char ch, int mods) {
        onEdt(() -> {
            ImCanv c = hp.canvas;
            long t = System.currentTimeMillis();
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, code, ch));
            if (ch != KeyEvent.CHAR_UNDEFINED) c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, ch));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, mods, code, ch));
        });
    }

    /** Ctrl pressed or released on the canvas. */
    static void ctrl(boolean down) {
        onEdt(() -> hp.canvas.dispatchEvent(new KeyEvent(hp.canvas, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
                System.currentTimeMillis(), down ? InputEvent.CTRL_DOWN_MASK : 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED)));
    }

    /** The first component of that type that p accepts: c or one inside it, depth first. */
    static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
        if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T f = find(k, type, p);
                if (f != null) return f;
            }
        }
        return null;
    }

    static AbstractButton button(Component c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static int rgb(int x, int y) {
        return hp.canvas.getImage().getRGB(x, y) & 0xFFFFFF;
    }

    static BufferedImage image() {
        return hp.canvas.getImage();
    }
}
